package com.obderex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.obderex.R;
import com.obderex.view.ColorPickerView;

import java.util.regex.Pattern;

public class ColorPickerDialog extends DialogFragment implements View.OnClickListener {
	
    public static ColorPickerDialog newInstance(Fragment target, int id)
    {
    	ColorPickerDialog dialog = new ColorPickerDialog();
    	dialog.setTargetFragment(target, 0);
    	Bundle args = new Bundle();
    	args.putInt("id", id);
    	dialog.setArguments(args);
    	return dialog;
    }
    
    public void enableBackgroundColor(boolean enabled)
    {
    	mEnableBackgroundColor = enabled;
    	if (mBackgroundColorPicker != null)
    		mBackgroundColorPicker.setEnabled(enabled);
    }
    
    public void shouldEnableBackgroundColor(String text)
    {
    	if (text.length() < 2)
    	{
    		enableBackgroundColor(false);
    		return;
    	}
    	
    	int i = text.lastIndexOf(3);
    	
    	if (i < 0)
    	{
    		enableBackgroundColor(false);
    		return;
    	}
    	
    	text = text.substring(i);
    	
    	if (text.length() < 2)
    	{
    		enableBackgroundColor(false);
    	}
    	else if (mPattern.matcher(text).find())
    	{
    		enableBackgroundColor(true);
    	}
    	else
    	{
    		enableBackgroundColor(false);
    	}
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
	    
	    LayoutInflater li = getActivity().getLayoutInflater();
	    
	    View v = li.inflate(R.layout.chat_color_picker, null);

	    ColorPickerView colorPicker = ((ColorPickerView)v.findViewById(R.id.chat_color_picker));
	    colorPicker.setOnColorSelectedListener(new ColorSelectedListener(this));
	    mBackgroundColorPicker = ((ColorPickerView)v.findViewById(R.id.chat_background_color_picker));
	    mBackgroundColorPicker.setOnColorSelectedListener(new BackgroundColorSelectedListener(this));
	    
	    ImageButton imageButton = (ImageButton)v.findViewById(R.id.chat_bold_add);
	    imageButton.setOnClickListener(this);

	    imageButton = (ImageButton)v.findViewById(R.id.chat_italic_add);
	    imageButton.setOnClickListener(this);

	    imageButton = (ImageButton)v.findViewById(R.id.chat_underline_add);
	    imageButton.setOnClickListener(this);
	    
	    imageButton = (ImageButton)v.findViewById(R.id.chat_reset_add);
	    imageButton.setOnClickListener(this);
	    
	    enableBackgroundColor(mEnableBackgroundColor);
	    
	    ad.setTitle(R.string.chat_color_picker_title);
	    ad.setIcon(R.drawable.yes_no_alert_dialog_icon);
	    ad.setView(v);
		return ad.create();
	}

	@Override
	public void onClick(View v) {
		getListener().formatterSelected(getFormatterFromId(v.getId()), getArguments().getInt("id"));
		enableBackgroundColor(false);
	}
	
	private int getFormatterFromId(int id)
	{
		switch (id)
		{
		case R.id.chat_italic_add:
			return 2;
		case R.id.chat_underline_add:
			return 1;
		case R.id.chat_reset_add:
			return 3;
		default:
			return 0;
		}
	}
	
	final OnItemSelectedListener getListener() {
		final Fragment target = getTargetFragment();
		if (target != null && target instanceof OnItemSelectedListener)
		{
			return (OnItemSelectedListener) target;
		}
		final FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof OnItemSelectedListener)
		{
			return (OnItemSelectedListener) activity;
		}
		throw new IllegalStateException("You must either set a target fragment which implements OnItemSelectedListener, or make the Activity implements OnItemSelectedListener");
	}
	
	private ColorPickerView mBackgroundColorPicker;
	private boolean mEnableBackgroundColor = false;
	private Pattern mPattern = Pattern.compile("^\u0003[0-9]{1,2}$");

	/**
	 * The id passed back is the "id" argument the dialog was created with.
	 */
	public interface OnItemSelectedListener {
		public void formatterSelected(int formatter, int id);
		public void colorSelected(int color, int id);
		public void backgroundColorSelected(int color, int id);
	}

	static class ColorSelectedListener implements ColorPickerView.OnColorSelectedListener
	{
		final ColorPickerDialog dialog;
		
		ColorSelectedListener(ColorPickerDialog dialog)
		{
			this.dialog = dialog;
		}
		
		@Override
		public void colorSelected(int color) {
			// Once a foreground colour has been picked, a background colour may follow, so the
			// background picker is enabled.
			dialog.getListener().colorSelected(color, dialog.getArguments().getInt("id"));
			dialog.enableBackgroundColor(true);
		}
		
	}

	static class BackgroundColorSelectedListener implements ColorPickerView.OnColorSelectedListener
	{
		final ColorPickerDialog dialog;
		
		BackgroundColorSelectedListener(ColorPickerDialog dialog)
		{
			this.dialog = dialog;
		}
		
		@Override
		public void colorSelected(int color) {
			// After a background colour the colour code is complete, so the background picker is
			// disabled again.
			dialog.getListener().backgroundColorSelected(color, dialog.getArguments().getInt("id"));
			dialog.enableBackgroundColor(false);
		}
		
	}
}
