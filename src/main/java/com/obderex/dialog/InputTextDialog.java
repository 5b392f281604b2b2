/*
 * Dialog fragment with a header and a single text field. Title, header and input type come from
 * arguments set in newInstance and are read back in onCreate. Whether the text is accepted is left
 * to a listener: first the target fragment, otherwise the hosting activity. The listener gets the
 * request code, an optional extra bundle and the text. Pressing the button or the keyboard's Done
 * action runs the same validateInput path. The dialog closes only when the listener accepts, and
 * cancellation is reported to the listener as well.
 */
package com.obderex.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obderex.R;

public final class InputTextDialog extends DialogFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	
	public static InputTextDialog newInstance(Fragment target, int requestCode, int title, int header, int flag)
	{
		return newInstance(target, requestCode, title, header, flag, null);
	}
	
    /**
     * The request code is stored as the target request code and passed to every listener callback.
     * The extra bundle is stored only when non-null.
     */
    public static InputTextDialog newInstance(Fragment target, int requestCode, int title, int header, int flag, Bundle extra)
    
    {
    	InputTextDialog dialog = new InputTextDialog();
    	Bundle args = new Bundle();
    	args.putInt("titleId", title);
        args.putInt("headerId", header);
        args.putInt("flags", flag);
        if (extra != null)
        	args.putBundle("extra", extra);
        dialog.setArguments(args);
        dialog.setTargetFragment(target, requestCode);
        return dialog;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments are copied into fields here because onCreateView needs them later.
		mTitleId = getArguments().getInt("titleId");
		mHeaderId = getArguments().getInt("headerId");
		mFlags = getArguments().getInt("flags");
		
		setCancelable(true); 
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(mTitleId);
		
		View v = inflater.inflate(R.layout.dialog_input_text, container, false);
		
		TextView header = (TextView) v.findViewById(R.id.input_text_header);
		header.setText(mHeaderId);
		
		mInputText = (EditText) v.findViewById(R.id.input_text_input);
		// The flags value is used directly as the EditText input type, for example a password or
		// number type.
		mInputText.setInputType(mFlags);
		
		Button button = (Button) v.findViewById(R.id.input_text_button);
		button.setOnClickListener(this);
		// The Done action is routed to onEditorAction, so pressing Enter on the keyboard submits
		// just like the button does.
		mInputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mInputText.setOnEditorActionListener(this);
		
		// Focuses the field and asks for the soft keyboard as the dialog opens.
		requestFocus(true);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		validateInput();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The extra is null when newInstance got no extra bundle.
		getListener().onCancel(getTargetRequestCode(), getArguments().getBundle("extra"));
	}

	@Override
	public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
		// Other editor actions are not consumed, so the default handling still applies to them.
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			validateInput();
			return true;
		}
		return false;
	}
	
	private void validateInput()
	{
		StringBuilder error = new StringBuilder();
		// The listener fills the error builder when it rejects the input.
		if (getListener().onValidate(getTargetRequestCode(), getArguments().getBundle("extra"), mInputText.getText(), error))
		{
			dismiss();
		}
		else
		{
			// A rejection with an empty error message leaves the dialog open and shows nothing.
			if (error.length() > 0)
			{
				// The field is only refocused here, without forcing the keyboard, before the error
				// is shown on it.
				requestFocus(false);
				mInputText.setError(error);
			}
		}
	}
	
	private void requestFocus(boolean show)
	{
		mInputText.requestFocus();
		if (show)
			getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * The target fragment is preferred over the activity. If neither implements the interface, any
	 * callback throws IllegalStateException.
	 */
	private OnInputTextStateChanged getListener() {
		final Fragment target = getTargetFragment();
		if (target != null && target instanceof OnInputTextStateChanged)
		{
			return (OnInputTextStateChanged) target;
		}
		final FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof OnInputTextStateChanged)
		{
			return (OnInputTextStateChanged) activity;
		}
		throw new IllegalStateException("You must either set a target fragment which implements OnInputTextStateChanged, or make the Activity implements OnInputTextStateChanged");
	}
    
	private EditText mInputText;
	private int mTitleId;
	private int mHeaderId;
	private int mFlags;

	public interface OnInputTextStateChanged {
		public boolean onValidate(int requestCode, Bundle extra, CharSequence text, StringBuilder error);
		public void onCancel(int requestCode, Bundle extra);
	}
}
