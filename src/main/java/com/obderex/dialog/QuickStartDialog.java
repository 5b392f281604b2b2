/*
 * Shows the quick start page in a web view dialog. Its address is built from a fixed version
 * string, the current locale, a base address and the chosen theme. The base dialog is reused, and
 * two buttons are added: OK only dismisses, and the neutral button opens the privacy policy in a
 * browser and then dismisses.
 */
package com.obderex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obderex.R;
import com.obderex.utils.Utilities;

public final class QuickStartDialog extends WebViewDialog {
	
	public static QuickStartDialog newInstance(boolean darkTheme)
	{
		QuickStartDialog dialog = new QuickStartDialog();
		// The positional format arguments order the path as base, quickstart, version, locale and
		// theme. Version and locale are URI-encoded.
		Bundle b = createBundle(String.format("%3$s/quickstart/%1$s/%2$s/%4$s", Uri.encode("4.0"), 
			Uri.encode(Utilities.getCurrentLocale()), "http://www.chatclient.example", (darkTheme ? "dark" : "light")), darkTheme);
		dialog.setArguments(b);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The cast assumes that the parent dialog builds an AlertDialog, so setButton can add the
		// extra buttons.
		AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
		
	    dialog.setTitle(R.string.menu_quick_start);
	    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new OkClickListener(this));
	    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getActivity().getText(R.string.menu_quick_start_more), new PrivacyPolicyClickListener(this));
		
		return dialog;
	}

	static class OkClickListener implements DialogInterface.OnClickListener
	{
		final QuickStartDialog dialog;
	
		OkClickListener(QuickStartDialog dialog)
		{
			this.dialog = dialog;
		}
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			this.dialog.dismiss();
		}
	
	}

	static class PrivacyPolicyClickListener implements DialogInterface.OnClickListener
	{
		final QuickStartDialog dialog;
	
		PrivacyPolicyClickListener(QuickStartDialog dialog)
		{
			this.dialog = dialog;
		}
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The address comes from a string resource. An ACTION_VIEW intent hands it to whatever
			// app handles it.
			Uri webpage = Uri.parse(this.dialog.getActivity().getString(R.string.in_app_url_privacy_url));
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			this.dialog.getActivity().startActivity(intent);
			// The dialog is dismissed after the activity has started, using the fragment reference
			// held by this listener.
			this.dialog.dismiss();
		}
	}
}
