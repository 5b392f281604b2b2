/*
 * Forwards numeric replies; numeric 1, the welcome, also sets our nick from its target field.
 */
package com.obderex.parser.irc;

import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.regex.Matcher;

class RawHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		// The pattern allows at most three digits, so parsing cannot overflow; "001" gives 1.
		int raw = Integer.parseInt(pGroups.group(1));

		if (raw == 1)
			pServer.setNick(pGroups.group(2));

		pServer.onRaw(raw, pGroups.group(3));
		return true;
	}
}
