package com.obderex.preference;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference that holds and persists its value as a float. onSetInitialValue chooses
 * the stored or default value, and setFloat stores it, shows it in the edit text and persists it.
 * It also tells dependents when their disabled state changes. The dialog parses the typed text on
 * OK, and SavedState carries the value across recreation only for non-persistent preferences.
 */
public final class FloatEditTextPreference extends EditTextPreference {

	private float mInitialValue;
	private float mFloat;

	public FloatEditTextPreference(final Context pContext) {
		this(pContext, null);
	}

	public FloatEditTextPreference(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setFloat(float mFloat) {
		// The state is sampled before and after the update so dependents are notified only when it
		// actually flips.
		final boolean wasBlocking = shouldDisableDependents();
		this.mFloat = mFloat;
		getEditText().setText(String.valueOf(mFloat));
		persistFloat(mFloat);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	public String getText() {
		// The text is derived from the float, so 1.5f gives "1.5".
		return String.valueOf(mFloat);
	}

	public float getFloat() {
		return mFloat;
	}

	@Override
	protected void onSetInitialValue(final boolean pRestoreValue, final Object pDefaultValue) {
		if (pRestoreValue) {
			// Before any value is set mFloat is 0, so that is the fallback when nothing is stored.
			mInitialValue = getPersistedFloat(mFloat);
		} else {
			try {
				// The default comes in as a string, for example "2.5" gives 2.5; a non-numeric
				// default falls back to the stored value.
				mInitialValue = Float.parseFloat((String) pDefaultValue);
			} catch (NumberFormatException e) {
				mInitialValue = getPersistedFloat(mFloat);
			}
		}

		setFloat(mInitialValue);
	}

	@Override
	protected void onDialogClosed(final boolean pPositiveResult) {
		if (pPositiveResult) {
			// Text that does not parse, such as "abc", yields mInitialValue, the value chosen at
			// initialisation and not the latest one; the change listener can still veto it.
			Float val = mInitialValue;
			try {
				val = Float.parseFloat(getEditText().getText().toString());
			} catch (NumberFormatException e) {
			}
			if (callChangeListener(val)) {
				setFloat(val);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Persistent preferences are reloaded from storage, so no extra state is written.
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.floatValue = getFloat();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(final Parcelable pState) {
		if ((pState == null) || !pState.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(pState);
			return;
		}

		final SavedState myState = (SavedState) pState;
		super.onRestoreInstanceState(myState.getSuperState());
		setFloat(myState.floatValue);
	}

	static class SavedState extends BaseSavedState {
		/**
		 * The float is written right after the superclass state, and the parcel constructor must
		 * read it back in that same order.
		 */
		Float floatValue;

		public SavedState(final Parcel pSource) {
			super(pSource);
			floatValue = pSource.readFloat();
		}

		@Override
		public void writeToParcel(final Parcel pDestination, final int pFlags) {
			super.writeToParcel(pDestination, pFlags);
			pDestination.writeFloat(floatValue);
		}

		public SavedState(final Parcelable pSuperState) {
			super(pSuperState);
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){
			@Override
			public SavedState createFromParcel(final Parcel pSource) {
				return new SavedState(pSource);
			}

			@Override
			public SavedState[] newArray(final int pSize) {
				return new SavedState[pSize];
			}
		};
	}
}
