package com.obderex.dialog;

import android.annotation.TargetApi;
import android.os.Bundle;

/**
 * Only selected at API level 8 or above, where the Bundle CharSequence array accessors are used
 * directly.
 */
@TargetApi(8)
class BundleWrapper$FroyoImpl implements BundleWrapper$Wrapper {
	@Override
	public void putCharSequenceArray(Bundle b, String key,
			CharSequence[] value) {
		b.putCharSequenceArray(key, value);
	}

	@Override
	public CharSequence[] getCharSequenceArray(Bundle b, String key) {
		return b.getCharSequenceArray(key);
	}
}
