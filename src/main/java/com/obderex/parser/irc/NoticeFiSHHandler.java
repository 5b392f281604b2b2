/*
 * Decrypts Blowfish-encrypted NOTICE text marked with +OK or mcps. Channel notices use the
 * channel's key and private ones use the sender's key. When decryption cannot start, an error is
 * shown in the current view instead of the notice.
 */
package com.obderex.parser.irc;

import android.util.Log;

import com.obderex.R;
import com.obderex.fish.Key;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.User;
import com.obderex.parser.MessageFormatter;

import java.util.regex.Matcher;

class NoticeFiSHHandler implements HandlerFunction
{
	@Override
	public boolean process(Server pServer, User pSender, Matcher pGroups)
	{
		ProtectedName channel = new ProtectedName(pGroups.group(1));

		// Private notices use the sender's key
		if (!pServer.isValidChannelName(channel))
			channel = new ProtectedName(pSender.getNick());

		if (!pServer.getBlowfish().isModeSupported(Key.MODE_ECB))
		{
			pServer.addMessageToCurrentView(
					MessageFormatter.formatError(pServer.getService().getString(R.string.msg_decrypt_unsupported))
					);
		}
		else
		{
			// Group 2 is any text before the marker, kept as a plain prefix; group 4 is the
			// optional star and group 5 the ciphertext.
			String prefix = pGroups.group(2);
			String mode = pGroups.group(4);
			String message = pGroups.group(5);

			Key key = pServer.getKey(channel);

			if (key == null)
			{
				pServer.addMessageToCurrentView(
						MessageFormatter.formatError(pServer.getService().getString(R.string.msg_no_key))
						);
			}
			else
			{
				// force mode
				if (mode != null && key.getMode() != Key.MODE_CBC)
				{
					// The mode change persists on the stored key: a starred message switches it to
					// CBC and an unstarred one switches it back to ECB.
					key.setMode(Key.MODE_CBC);
					Log.w("ObdeRex", "Forcing blowfish mode to CBC.");
				}
				else if (mode == null && key.getMode() == Key.MODE_CBC)
				{
					key.setMode(Key.MODE_ECB);
					Log.w("ObdeRex", "Forcing blowfish mode to ECB.");
				}

				String decrypted = pServer.getBlowfish().decrypt(key, message);
				// An empty result means decryption failed, so the ciphertext is shown with a note.
				if (decrypted.length() == 0)
					decrypted = String.format("%s (%s)", message, pServer.getService().getString(R.string.msg_decrypt_unknown));

				if (prefix.length() > 0)
					decrypted = prefix + decrypted;

				// Routing uses the original target, not the name used for the key lookup.
				if (pServer.isValidChannelName(new ProtectedName(pGroups.group(1))))
					pServer.onNoticeChan(pSender, new ProtectedName(pGroups.group(1)), decrypted);
				else
					pServer.onNotice(pSender, decrypted, false);
			}
		}

		return true;
	}
}
