/*
 * Answers CTCP requests carried inside PRIVMSG. ACTION becomes an action message and DCC is
 * reported as an error. Every other command is echoed to the current view, and a reply is sent
 * only for VERSION, TIME, PING, USERINFO, SOURCE and CLIENTINFO.
 */
package com.obderex.parser.irc;

import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;
import com.obderex.parser.MessageFormatter;
import com.obderex.theme.Theme;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

class CTCPHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		ProtectedName channel = new ProtectedName(pGroups.group(1));
		String text = pGroups.group(2);
		// The limit of 2 keeps the whole argument together, so "PING 123 456" gives "PING" and
		// "123 456".
		String[] groups = text.split(" ", 2);

		// Lower-casing lets the command match whatever case the sender used.
		String command = groups[0].toLowerCase(Locale.US);

		if (command.equals("action"))
		{
			// A bare ACTION with no text is shown as an empty action.
			String action = groups.length == 2 ? groups[1] : "";

			pServer.onPrivmsg(pSender, channel, action, true);
		}
		else if (command.equals("dcc"))
		{
			pServer.onDCCError();
		}
		else
		{
			pServer.addMessageToCurrentView(MessageFormatter.colorText("[" + pSender.getNick() + " " + command.toUpperCase(Locale.US) + "]", Theme.get().getColor("ctcp")));

			if (command.equals("version"))
				pServer.sendCTCPReply(pSender, "VERSION", "ObdeRex - Android IRC Client (4.0 - Build 0b32d89) - http://www.ircclient.example");
			else if (command.equals("time"))
				pServer.sendCTCPReply(pSender, "TIME", (new Date(System.currentTimeMillis())).toString());
			else if (command.equals("ping"))
			{
				// PING echoes its argument unchanged so the sender can measure the round trip;
				// with no argument an empty reply is sent.
				if (groups.length > 1)
					pServer.sendCTCPReply(pSender, "PING", groups[1]);
				else
					pServer.sendCTCPReply(pSender, "PING", "");
			}
			else if (command.equals("userinfo"))
				pServer.sendCTCPReply(pSender, "USERINFO", "ObdeRex - Android IRC Client (4.0 - Build 0b32d89) - http://www.ircclient.example");
			else if (command.equals("source"))
				pServer.sendCTCPReply(pSender, "SOURCE", "Get ObdeRex at http://www.ircclient.example");
			else if (command.equals("clientinfo"))
				pServer.sendCTCPReply(pSender, "CLIENTINFO", "ObdeRex - Android IRC Client (4.0 - Build 0b32d89) - http://www.ircclient.example");
		}

		return true;
	}
}
