/*
 * Shows a changelog page through the WebViewDialog base, titled with the release and closed by an
 * OK button. newInstance builds the page address from a host, the encoded release string and a
 * theme segment, and hands it with the dark flag to createBundle.
 */
package com.obderex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import com.obderex.R;

public final class WhatsNewDialog extends WebViewDialog {

    public static WhatsNewDialog newInstance(boolean isDark) {
        WhatsNewDialog dialog = new WhatsNewDialog();
        
        // The positional specifiers reorder the arguments: the host (2$) comes first, then the
        // release (1$), then "dark" or "light" (3$), giving host/changelog/release/theme.
        String url = String.format("%2$s/changelog/%1$s/%3$s", Uri.encode("4.0"),
        		"http://www.chatclient.example", (isDark) ? "dark" : "light");
        dialog.setArguments(createBundle(url, isDark));
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
    	dialog.setTitle(getActivity().getString(R.string.dialog_title_whatsnew, "4.0"));
        dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
        });
        return dialog;
    }

}
