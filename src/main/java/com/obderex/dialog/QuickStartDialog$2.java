package com.obderex.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obderex.R;

class QuickStartDialog$2 implements DialogInterface.OnClickListener
{
	final QuickStartDialog dialog;
	
	QuickStartDialog$2(QuickStartDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Opens the URL from the string resource in an outside app, then closes the dialog.
		Uri webpage = Uri.parse(this.dialog.getActivity().getString(R.string.in_app_url_privacy_url));
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		this.dialog.getActivity().startActivity(intent);
		this.dialog.dismiss();
	}
}
