/*
 * Converts between bytes and text using a 64-character alphabet, six bits per character, with no
 * padding characters. encode walks the input bits from the most significant end and emits one
 * character per six bits, always adding a final character. decode reverses this by rebuilding each
 * byte from two neighbouring characters. KeyExchange and Utils in this package use it to turn keys
 * and digests into text.
 */
package com.obderex.dh1080;

import android.util.Log;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("nls")
public final class Base64
{  

	/**
	 * Rebuilds one byte from two characters: the first character's index is shifted left and the
	 * second's is shifted right, then the two are ORed. For example, "QQ" has index 16 twice, so
	 * 16<<2 = 64 and 16>>4 = 1, which gives 65, the byte 'A'.
	 */
	private static char decodeInternal(String input, int idx, int shift1, int shift2)
	{
	    byte c0 = (byte) (BASE64.indexOf(input.charAt(idx)) << shift1);
	    byte c1 = (byte) (BASE64.indexOf(input.charAt(idx + 1)) >> shift2);
	    byte c = (byte) (c0 | c1);
	    // A negative byte is lifted into the range 0 to 255, so each char stands for exactly one
	    // byte value.
	    return (char) ((c < 0) ? c + 256 : c);
	}
	
	public static byte[] decode(String input) 
	{
		StringBuilder clear = new StringBuilder();
		
	    // Each group of four characters yields up to three bytes. The breaks below stop early when
	    // a trailing group has only two or three characters.
	    for (int i = 0; i + 1 < input.length(); i += 4) 
	    {
	    	clear.append(decodeInternal(input, i, 2, 4));
	    	if (i + 2 >= input.length()) 
		        break;   
	    	clear.append(decodeInternal(input, i + 1, 4, 2));
	    	if (i + 3 >= input.length()) 
		        break;	    	
	    	clear.append(decodeInternal(input, i + 2, 6, 0));
	    }
	    
	    byte[] clearBytes = null;
	    
		try {
			// ISO 8859-1 maps each char from 0 to 255 back to a single byte of the same value. The
			// default charset is only a fallback.
			clearBytes = clear.toString().getBytes("8859_1");
		} catch (UnsupportedEncodingException e) {
			Log.e("ObdeRex", "Couldn't use 8859_1 charset" + e);
			clearBytes = clear.toString().getBytes();
		}
	    return clearBytes;
	}
	
	public static String encode(byte[] bytes)
	{
		StringBuilder code = new StringBuilder();
	    char bits = 0;   
	    char src_mask = 128;  
	    char dst_mask = 32;   

	    int i = 0;
	    // The loop visits every input bit. For example, the byte 0x41 (01000001) fills the sextet
	    // 010000 ('Q'). Its last two bits start the next sextet as 010000, and the final append
	    // emits that as a second 'Q'.
	    for (i = 0; i < bytes.length << 3; i++)
	    {
	        if ((bytes[i >> 3] & src_mask) != 0)  
	            bits |= dst_mask;   
	        src_mask >>= 1; 
	        if (src_mask == 0) 
	    	    src_mask = 128;   
	        dst_mask >>= 1; 
	        if (dst_mask == 0)   
	        {
	            dst_mask = 32;  
	            code.append(BASE64.charAt(bits));
	            bits = 0;   
	        }
	   }
	    
	    // a final character is always emitted; a bit count that is a multiple of 6 yields a trailing 'A'
	    code.append(BASE64.charAt(bits));
	  
	    return code.toString();   
	}
	
	private final static String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
}
