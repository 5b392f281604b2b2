/*
 * Turns DontAskMeDialog into a yes/no question: the title resource and message come from the
 * arguments, the buttons use the yes and no strings, and only a Yes click is reported. The report
 * goes to an OnYesButtonClickListener, looked up on the target fragment first and the activity
 * second, and carries the request code given to newInstance plus the optional extra bundle. A No
 * click does nothing here.
 */
package com.obderex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.obderex.R;

public class YesNoDontAskMeDialog extends DontAskMeDialog {
	
	public static YesNoDontAskMeDialog newInstance(Fragment target, int requestCode,
			String id, int title, CharSequence message, Bundle extra) {
		YesNoDontAskMeDialog dialog = new YesNoDontAskMeDialog();
		
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putInt("title", title);
		args.putCharSequence("message", message);
        
        // The extra is stored only when given; otherwise getBundle("extra") yields null and the
        // listener receives null.
        if (extra != null)
        	args.putBundle("extra", extra);
        
        dialog.setArguments(args);
        dialog.setTargetFragment(target, requestCode);
        return dialog;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Only the title and message are set here, on the AlertDialog the base class builds.
    	AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
    	
    	Bundle args = getArguments();
    	dialog.setTitle(args.getInt("title"));
    	dialog.setMessage(args.getCharSequence("message"));
    	
        return dialog;
    }

	@Override
	protected void onPositiveButtonClick() {
		// The request code is the one passed to setTargetFragment in newInstance.
		getListener().onYesButtonClick(getTargetRequestCode(), getArguments().getBundle("extra"));
	}
	
	@Override
	protected void onNegativeButtonClick() {
	}

	@Override
	public int getButton1Id() {
		return R.string.yes;
	}

	@Override
	public int getButton2Id() {
		return R.string.no;
	}
	
	private OnYesButtonClickListener getListener() {
		Fragment target = getTargetFragment();
		if (target != null && target instanceof OnYesButtonClickListener) {
			return (OnYesButtonClickListener)target;
		}
		
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof OnYesButtonClickListener) {
			return (OnYesButtonClickListener)activity;
		}
		
		throw new IllegalStateException(
				"You must either set a target fragment which implements OnYesButtonClickListener"
				+ ", or make the Activity implements OnYesButtonClickListener");
	}
	
	public static interface OnYesButtonClickListener {
		
		public void onYesButtonClick(int requestCode, Bundle extra);
		
	}
    
}
