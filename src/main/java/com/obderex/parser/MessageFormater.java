package com.obderex.parser;

import com.obderex.ObdeRex;
import com.obderex.R;

/**
 * Format text according to external parameter (e.g the language for errors).
 */
public final class MessageFormater {

	public static final String stars = "";

	public static String formatError(final String msg) {
		String s = (ObdeRex.getContext() != null ? ObdeRex.getContext()
				.getString(R.string.error) : "");
		// '\u0002' is the IRC bold control code
		return "" + s + '\u0002' + "" + msg;
	}

	public static String formatInfo(final String msg) {
		return "" + msg;
	}
}
