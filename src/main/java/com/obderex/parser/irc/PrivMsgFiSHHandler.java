/*
 * Decrypts Blowfish-encrypted PRIVMSG text marked with +OK or mcps, using the channel key for
 * channel messages and the sender's key for private ones. Errors are added straight to the
 * target's window after createPVIfNeeded, while decrypted text goes through onPrivmsg like a plain
 * message.
 */
package com.obderex.parser.irc;

import android.text.TextUtils;
import android.util.Log;

import com.obderex.R;
import com.obderex.fish.Key;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;
import com.obderex.parser.MessageFormatter;

import java.util.regex.Matcher;

class PrivMsgFiSHHandler implements HandlerFunction {
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups) {
		ProtectedName channel = new ProtectedName(pGroups.group(1));

		ProtectedName target;

		if (pServer.isValidChannelName(channel)) {
			target = channel;
		} else {
			target = new ProtectedName(pSender.getNick());
		}

		if (!pServer.getBlowfish().isModeSupported(Key.MODE_ECB)) {
			pServer.createPVIfNeeded(target, pSender, null);
			CharSequence message = MessageFormatter
					.formatError(pServer.getService().getString(R.string.msg_decrypt_unsupported));
			pServer.getChannel(target, true).addMessage(message, 4);
		} else {
			// Group 2 is text before the marker and is prepended unchanged; group 4 is the
			// optional star that selects CBC and group 5 the ciphertext.
			String sender = pGroups.group(2);
			String mode = pGroups.group(4);
			String message = pGroups.group(5);

			Key key = pServer.getKey(target);
			if (key == null) {
				pServer.createPVIfNeeded(target, pSender, null);
				CharSequence textMessage = MessageFormatter
						.formatError(pServer.getService().getString(R.string.msg_no_key));
				pServer.getChannel(target, true).addMessage(textMessage, 4);
			} else {
				// force mode
				if (mode != null && key.getMode() != Key.MODE_CBC) {
					key.setMode(Key.MODE_CBC);
					Log.w("ObdeRex", "Forcing blowfish mode to CBC.");
				} else if (mode == null && key.getMode() == Key.MODE_CBC) {
					key.setMode(Key.MODE_ECB);
					Log.w("ObdeRex", "Forcing blowfish mode to ECB.");
				}

				String decrypted = pServer.getBlowfish().decrypt(key, message);
				// isEmpty also covers a null result; in either case the ciphertext is shown with a
				// note.
				if (TextUtils.isEmpty(decrypted)) {
					decrypted = String.format("%s (%s)", message,
							pServer.getService().getString(R.string.msg_decrypt_unknown));
				}

				if (sender.length() > 0) {
					decrypted = sender + decrypted;
				}

				// The original target is passed, not the name used for the key lookup, so private
				// messages keep their non-channel target.
				pServer.onPrivmsg(pSender, channel, decrypted);
			}
		}

		return true;
	}
}
