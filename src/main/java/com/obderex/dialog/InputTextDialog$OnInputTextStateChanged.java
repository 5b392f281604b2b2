package com.obderex.dialog;

import android.os.Bundle;

/**
 * onValidate returns true to close the dialog; any text written to error is shown on the input.
 */
public interface InputTextDialog$OnInputTextStateChanged {
	public boolean onValidate(int requestCode, Bundle extra, CharSequence text, StringBuilder error);
	public void onCancel(int requestCode, Bundle extra);
}
