package com.obderex.dialog;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Writes straight into the private mMap field of Bundle through reflection.
 */
class BundleWrapper$BeforeFroyoImpl implements BundleWrapper$Wrapper {
	public static Field mMap;

	static {
		try {
			// If the field does not exist, mMap stays null and later calls throw
			// NullPointerException.
			mMap = Bundle.class.getDeclaredField("mMap");
			mMap.setAccessible(true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void putCharSequenceArray(Bundle b, String key,
			CharSequence[] value) {

		// Must run before reading mMap, because a parcelled Bundle has not populated its map yet.
		b.size(); /* make sure the Bundle has been unparcelled */
		try {
			Map<String, Object> map = (Map<String, Object>) mMap.get(b);
			map.put(key, value);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	@Override
	public CharSequence[] getCharSequenceArray(Bundle b, String key) {

		b.size(); /* make sure the Bundle has been unparcelled */
		CharSequence[] seq = null;
		try {
			Map<String, Object> map = (Map<String, Object>) mMap.get(b);
			seq = (CharSequence[]) map.get(key);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return seq;
	}
}
