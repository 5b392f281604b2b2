/*
 * Stores and reads CharSequence arrays in a Bundle. The implementation is chosen once, in a static
 * block, by API level. From level 8 it calls Bundle's own methods. Below that it writes to and
 * reads from Bundle's private mMap field through reflection. Callers use the shared IMPL instance.
 */
package com.obderex.dialog;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.Map;

class BundleWrapper
{
	/**
	 * Set exactly once, when the class is loaded. It is never null afterwards.
	 */
	static Wrapper IMPL;
	
	static {
		final int version = Build.VERSION.SDK_INT;
		if (version >= 8) {
			IMPL = new FroyoImpl();
		}
		else
		{
			IMPL = new BeforeFroyoImpl();
		}
	}
	
	interface Wrapper
	{
		public void putCharSequenceArray(Bundle b, String key, CharSequence[] value);
		public CharSequence[] getCharSequenceArray(Bundle b, String key);
	}

	@TargetApi(8)
	static class FroyoImpl implements Wrapper {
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

	/**
	 * Fallback for API levels below 8. It relies on Bundle's private map field.
	 */
	static class BeforeFroyoImpl implements Wrapper {
		public static Field mMap;

		static {
			try {
				// If the field does not exist, the exception is only printed and mMap stays null.
				mMap = Bundle.class.getDeclaredField("mMap");
				mMap.setAccessible(true);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void putCharSequenceArray(Bundle b, String key,
				CharSequence[] value) {

			b.size(); /* make sure the Bundle has been unparcelled */
			try {
				// The value is put straight into the Bundle's internal map, bypassing the Bundle's
				// typed putters.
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
				// Returns null when the key is absent or reflection access fails.
				seq = (CharSequence[]) map.get(key);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			return seq;
		}
	}
}
