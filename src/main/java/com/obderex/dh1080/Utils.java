/*
 * Builds DH1080 key messages by encoding a number or bytes with Base64 and prefixing the INIT or
 * FINISH keyword.
 */
package com.obderex.dh1080;

import java.math.BigInteger;

@SuppressWarnings("nls")
public final class Utils {

	public static String pack(BigInteger num, int type)
	{
		return pack(com.obderex.fish.Utils.toByte(num), type);
	}
	
	public static String pack(byte[] byteStream, int type)
	{
		String key = Base64.encode(byteStream);
		
		String ret = null;
		
		// type 0 gives INIT and type 1 gives FINISH. Any other value returns null.
		switch (type)
		{
		case 0:
			ret = String.format("DH1080_INIT %s", key);
			break;
		case 1:
			ret = String.format("DH1080_FINISH %s", key);
			break;
		default:
		}
		
		return ret;
	}
}
