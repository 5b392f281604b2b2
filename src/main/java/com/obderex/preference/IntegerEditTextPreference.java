/*
 * Keeps an integer setting behind a text-editing preference. onSetInitialValue picks the start
 * value from the stored int or the default text, and onDialogClosed parses what the user typed.
 * Both go through setInteger, which updates the field, the edit box and the stored int together,
 * and tells dependent preferences when their blocked state flips.
 */
package com.obderex.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Stores the value with persistInt and keeps the shown text in step with it.
 */
public final class IntegerEditTextPreference extends EditTextPreference {

	private int mInitialValue;
	private int mInteger;

	public IntegerEditTextPreference(final Context pContext) {
		this(pContext, null);
	}

	public IntegerEditTextPreference(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setInteger(int mInteger) {
		// Read before and after the write, so dependents are told only when blocking really
		// changes.
		final boolean wasBlocking = shouldDisableDependents();
		this.mInteger = mInteger;
		getEditText().setText(String.valueOf(mInteger));
		persistInt(mInteger);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	public String getText() {
		return String.valueOf(mInteger);
	}

	public int getInteger() {
		return mInteger;
	}

	@Override
	protected void onSetInitialValue(final boolean pRestoreValue, final Object pDefaultValue) {
		if (pRestoreValue) {
			// mInteger is still 0 at this point, so the fallback when nothing is persisted is 0.
			mInitialValue = getPersistedInt(mInteger);
		} else {
			try {
				mInitialValue = Integer.parseInt((String) pDefaultValue);
			} catch (NumberFormatException e) {
				mInitialValue = getPersistedInt(mInteger);
			}
		}

		setInteger(mInitialValue);
	}

	@Override
	protected void onDialogClosed(final boolean pPositiveResult) {
		if (pPositiveResult) {
			// Text that isn't a number falls back to the start value, not the last saved one:
			// start at 5, save 8, then enter "abc", and 5 is stored again.
			Integer val = mInitialValue;
			try {
				val = Integer.parseInt(getEditText().getText().toString());
			} catch (NumberFormatException e) {
			}
			if (callChangeListener(val)) {
				setInteger(val);
			}
		}
	}
}
