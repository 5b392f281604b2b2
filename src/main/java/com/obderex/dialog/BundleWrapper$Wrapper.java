package com.obderex.dialog;

import android.os.Bundle;

/**
 * Hides whether CharSequence arrays go through the Bundle API or through reflection.
 */
interface BundleWrapper$Wrapper
{
	public void putCharSequenceArray(Bundle b, String key, CharSequence[] value);
	public CharSequence[] getCharSequenceArray(Bundle b, String key);
}
