package com.obderex.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.obderex.R;

/**
 * An EditTextPreference whose OK button accepts only text that passes validation. Empty text is
 * checked first against the allowEmpty attribute, and then the validateText hook that subclasses
 * override. Rejected input leaves the dialog open with an error on the field.
 */
public class ValidatingEditTextPreference extends EditTextPreference {
	/**
	 * The one-argument constructor reads no attributes, so there this stays false and empty text
	 * is rejected.
	 */
	private boolean mAllowEmptyValue;

	public ValidatingEditTextPreference(Context context) {
		super(context);
	}

	public ValidatingEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ValidatingEditTextPreference);
		mAllowEmptyValue = a.getBoolean(R.styleable.ValidatingEditTextPreference_allowEmpty, true);
		a.recycle();
	}

	@Override
	protected void showDialog(Bundle state) {
		// super.showDialog must run first so the dialog and its button exist before the button's
		// default click handling is replaced.
		super.showDialog(state);

		Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The positive click is recorded only for valid text, so onDialogClosed sees it as a
				// positive result once the dialog is dismissed.
				if (validate(getEditText().getText().toString())) {
					ValidatingEditTextPreference.this.onClick(null, DialogInterface.BUTTON_POSITIVE);
					getDialog().dismiss();
				}
			}
		});
	}

	final boolean validate(String text) {
		// With allowEmpty false, "" fails here with error_empty, so validateText never receives
		// empty text in that case.
		if (!mAllowEmptyValue && TextUtils.isEmpty(text)) {
			getEditText().setError(getContext().getText(R.string.error_empty));
			return false;
		} else {
			return validateText(text);
		}
	}

	/**
	 * The default hook accepts any text.
	 */
	protected boolean validateText(String text) {
		return true;
	}
}
