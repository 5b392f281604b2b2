/*
 * Runs the DH1080 key exchange over private NOTICE lines. An _INIT notice from a peer computes a
 * shared key from the peer's public key, stores it as the Blowfish key for that nick and replies
 * with our own public key. A _FINISH notice completes an exchange this client started, using the
 * pending KeyExchange the server holds for that nick and removing it afterwards. Notices sent to a
 * channel, and any other DH1080 type, are consumed without action because the handler always
 * returns true.
 */
package com.obderex.parser.irc;

import com.obderex.R;
import com.obderex.dh1080.KeyExchange;
import com.obderex.dh1080.Utils;
import com.obderex.fish.Key;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;
import com.obderex.parser.MessageFormatter;
import com.obderex.theme.Theme;
import com.obderex.utils.Utilities;

import java.util.regex.Matcher;

class DH1080Handler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		ProtectedName channel = new ProtectedName(pGroups.group(1));
		String[] splited = pGroups.group(2).split(" ");
		// The pattern strips the DH1080 prefix, so "DH1080_INIT abc" leaves "_INIT" here and the
		// prefix is put back.
		String type = "DH1080" + splited[0];

		String publicKey = "";
		if (splited.length > 1)
			publicKey = splited[1];

		if (!pServer.isValidChannelName(channel))
		{
			if (type.equalsIgnoreCase("DH1080_INIT"))
			{
				// was a initialization pkt

				pServer.addMessageToCurrentView(
						MessageFormatter.formatWithStars(pServer.getService().getString(R.string.msg_dh1080_got_init, pSender.getNick()), Theme.get().getColor("misc"))
						);

				// Without ECB support the exchange is refused before any key is computed or
				// stored.
				if (!pServer.getBlowfish().isModeSupported(Key.MODE_ECB))
				{
					pServer.addMessageToCurrentView(
							MessageFormatter.formatError(pServer.getService().getString(R.string.msg_dh1080_mode_unsupported))
							);
				}
				else
				{

					KeyExchange dh = new KeyExchange();

					// import public
					dh.decodePublicKey(publicKey);

					// calculate
					String sharedKey = dh.getExchangeKey();

					// The key is hidden in the view unless the hide_fish_keys preference is set to
					// false.
					String keyFormatted = Utilities.getPreferences().getBoolean("hide_fish_keys", true) ? "*****" : sharedKey;
					pServer.addMessageToCurrentView(
							MessageFormatter.formatWithStars(pServer.getService().getString(R.string.msg_dh1080_shared_key, keyFormatted), Theme.get().getColor("misc"))
							);

					Key shared = new Key(sharedKey);

					pServer.addKey(new ProtectedName(pSender.getNick()), shared);

					// send reply
					pServer.send(String.format("NOTICE %s :%s", pSender.getNick(), Utils.pack(dh.getPublicKey(), 1)));
				}
			}
			else if (type.equalsIgnoreCase("DH1080_FINISH"))
			{
				// was a response pkt
				KeyExchange dh = pServer.getDHKeyForUser(new ProtectedName(pSender.getNick()));
				// A FINISH with no pending exchange for this nick is ignored.
				if (dh != null)
				{
					dh.decodePublicKey(publicKey);
					String sharedKey = dh.getExchangeKey();

					pServer.addMessageToCurrentView(
							MessageFormatter.formatWithStars(pServer.getService().getString(R.string.msg_dh1080_finish, pSender.getNick()), Theme.get().getColor("misc"))
							);

					String keyFormatted = Utilities.getPreferences().getBoolean("hide_fish_keys", true) ? "*****" : sharedKey;
					pServer.addMessageToCurrentView(
							MessageFormatter.formatWithStars(pServer.getService().getString(R.string.msg_dh1080_shared_key, keyFormatted), Theme.get().getColor("misc"))
							);

					Key shared = new Key(sharedKey);

					pServer.addKey(new ProtectedName(pSender.getNick()), shared);
					pServer.removeDHKeyForUser(new ProtectedName(pSender.getNick()));
				}
			}
		}

		return true;
	}
}
