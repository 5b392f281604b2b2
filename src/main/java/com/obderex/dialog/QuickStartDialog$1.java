package com.obderex.dialog;

import android.content.DialogInterface;

class QuickStartDialog$1 implements DialogInterface.OnClickListener
{
	final QuickStartDialog dialog;
	
	QuickStartDialog$1(QuickStartDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only closes the dialog.
		this.dialog.dismiss();
	}
	
}
