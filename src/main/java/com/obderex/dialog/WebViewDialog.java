package com.obderex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

/**
 * A dialog showing a web page. Subclasses set the title and the buttons of the AlertDialog it
 * returns.
 */
public class WebViewDialog extends DialogFragment {

	/**
	 * Builds the arguments of the dialog.
	 * 
	 * @param url the page to show
	 * @param darkTheme true if the page has a dark background
	 * @return the arguments to give to setArguments
	 */
	public static Bundle createBundle(String url, boolean darkTheme) {
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putBoolean("dark_theme", darkTheme);
		return b;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments from createBundle must be set before the dialog is shown. Without them
		// getArguments() is null.
		WebView webView = new WebView(getActivity());
		// The view is painted like the page while it loads.
		webView.setBackgroundColor(getArguments().getBoolean("dark_theme") ? Color.BLACK : Color.WHITE);
		webView.loadUrl(getArguments().getString("url"));

		// No title or buttons are set here, so this class alone gives a bare dialog.
		return new AlertDialog.Builder(getActivity()).setView(webView).create();
	}
}
