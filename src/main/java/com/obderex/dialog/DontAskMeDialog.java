/*
 * Base for a confirmation dialog with a "don't ask me again" checkbox. Subclasses supply the two
 * button labels and the positive and negative actions. The "id" argument is used as the key of a
 * boolean in the default shared preferences. show(context, manager, tag) checks that flag: when it
 * is set, the positive action runs at once and no dialog appears. The shared ButtonClickListener
 * writes the checkbox state back only when the positive button is pressed.
 */
package com.obderex.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.obderex.R;

public abstract class DontAskMeDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The "id" argument must be set before the dialog is created, because it becomes the
		// preference key.
		mId = getArguments().getString("id");
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCheckBox = (CheckBox) inflater.inflate(R.layout.check_box_dont_ask_me_again, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// One listener serves both buttons and tells them apart by the "which" value.
		builder.setView(mCheckBox).setPositiveButton(getButton1Id(), mListener).setNegativeButton(getButton2Id(), mListener);
		return builder.create();
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onStart() {
	    super.onStart();
	    // Clears the minimum height of the custom view's container so that the single checkbox is
	    // not padded out.
	    final View customView = getDialog().findViewById(android.R.id.custom);
	    if ((null != customView) && (null != customView.getParent()))
	    {
	    	((View)customView.getParent()).setMinimumHeight(0);
	    }
	}
	
	/**
	 * Use this overload rather than the plain show. It is the only path that honours a saved
	 * "don't ask" flag. It also sets mId before the dialog exists.
	 */
	public void show(Context context, FragmentManager manager, String tag) {
		mId = getArguments().getString("id");
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(mId, false)) {
			onPositiveButtonClick();
		} else {
			show(manager, tag);
		}
	}
	
	private DialogInterface.OnClickListener mListener = new ButtonClickListener(this);
	
	protected abstract void onPositiveButtonClick();
	protected abstract void onNegativeButtonClick();
	
	public abstract int getButton2Id();

	public abstract int getButton1Id();

	CheckBox mCheckBox;
	String mId;

	static class ButtonClickListener implements DialogInterface.OnClickListener
	{
		final DontAskMeDialog dialog;
	
		ButtonClickListener(DontAskMeDialog dialog)
		{
			this.dialog = dialog;
		}
	
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// The listener dismisses the dialog first and only then runs the subclass action.
			dialog.dismiss();
			if(DialogInterface.BUTTON_POSITIVE == which) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(dialog.getActivity()).edit();
				// Only a positive answer stores the checkbox state. So the checkbox suppresses
				// future dialogs only when it is ticked and the user confirms.
				editor.putBoolean(dialog.mId, dialog.mCheckBox.isChecked());
				editor.apply();
			}
			if(DialogInterface.BUTTON_POSITIVE == which) {
		    	dialog.onPositiveButtonClick();
		    }
		    else {
		    	dialog.onNegativeButtonClick();
		    }
		}
	
	}
}
