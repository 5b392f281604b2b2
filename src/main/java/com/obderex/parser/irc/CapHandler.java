/*
 * Drives IRCv3 capability negotiation by splitting the CAP subcommand from its parameters. It
 * answers LS with a request, NAK with CAP END, and ACK by starting SASL.
 */
package com.obderex.parser.irc;

import android.util.Log;

import com.obderex.irc.Server;
import com.obderex.irc.User;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CapHandler implements HandlerFunction
{
	private final Pattern mCapPattern;

	public CapHandler()
	{
		// Both groups may match empty text, so find succeeds for any line; "ACK :sasl" gives "ACK"
		// and "sasl".
		mCapPattern = Pattern.compile("^([^ ]*)[ ]?[:]?(.*)$");
	}

	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		Log.i("ObdeRex", "Get a CAP response: " + pGroups.group(2));

		/* Split the CAP subcommand from its parameters */
		Matcher matcher = mCapPattern.matcher(pGroups.group(2));
		if (matcher.find())
		{
			Log.d("ObdeRex", "Get CAP " + matcher.group(1) + "; param: " + matcher.group(2));

			String result = matcher.group(1).toLowerCase(Locale.US);
			if (result.equals("ls"))
				pServer.send("CAP REQ :multi-prefix sasl");
			else if (result.equals("nak"))
				pServer.send("CAP END");
			else if (result.equals("ack"))
				if (pServer.getServerInfos().getSASLAuthenticationType() == 0)
					pServer.send("AUTHENTICATE PLAIN");
				else if (pServer.getServerInfos().getSASLAuthenticationType() == 1)
					pServer.send("AUTHENTICATE DH-BLOWFISH");
		}

		return true;
	}
}
