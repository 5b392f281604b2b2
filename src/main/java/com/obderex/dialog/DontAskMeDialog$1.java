package com.obderex.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class DontAskMeDialog$1 implements DialogInterface.OnClickListener
{
	final DontAskMeDialog dialog;
	
	DontAskMeDialog$1(DontAskMeDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Dismisses before running the action so the callback sees the dialog already closed.
		dialog.dismiss();
		if(DialogInterface.BUTTON_POSITIVE == which) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(dialog.getActivity()).edit();
			// Only a positive answer stores the checkbox state, so a negative one never suppresses
			// later prompts.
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
