/*
 * Pairs a compiled line pattern with the handler that receives its matcher when the pattern
 * matches.
 */
package com.obderex.parser.irc;

import java.util.regex.Pattern;

class HandlerFunctions
{
	public Pattern pattern;
	public HandlerFunction function;

	public HandlerFunctions(String pPattern, HandlerFunction pFunction)
	{
		this.pattern = Pattern.compile(pPattern);
		this.function = pFunction;
	}
}
