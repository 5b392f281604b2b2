package com.obderex.dialog;

import android.os.Build;

class BundleWrapper
{
	static BundleWrapper$Wrapper IMPL;
	
	static {
		// API level 8 and above use the Bundle methods directly; older levels use the reflection
		// path.
		final int version = Build.VERSION.SDK_INT;
		if (version >= 8) {
			IMPL = new BundleWrapper$FroyoImpl();
		}
		else
		{
			IMPL = new BundleWrapper$BeforeFroyoImpl();
		}
	}
	
}
