package com.obderex.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.obderex.R;
import com.obderex.utils.Utilities;

/**
 * Accepts only text that Utilities.isValidDomainName approves and shows the invalid_ip error on
 * the field otherwise; the base class's empty check runs first.
 */
public class IPEditTextPreference extends ValidatingEditTextPreference {
	public IPEditTextPreference(Context context) {
		super(context);
	}

	public IPEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean validateText(String text) {
		if (!Utilities.isValidDomainName(text)) {
			getEditText().setError(getContext().getText(R.string.invalid_ip));
			return false;
		} else {
			return true;
		}
	}
}
