package com.obderex.exceptions;

import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.utils.ObdeRexExceptionHandler;

import java.util.Map;

/**
 * @brief This class describe an exception sent when a channelis not correctly
 *        found.
 */
public final class ChannelNotFoundException extends Exception {
	private static final long serialVersionUID = -3125021277844967968L;

	/**
	 * @brief Constructor of specific exception.
	 * 
	 * This constructor builds a detailed message and sends it as a crash
	 * report.
	 * 
	 * @param name
	 *            The ProtectedName of looked for channel
	 * @param list
	 *            The channels list in which channel is looked up for.
	 */
	public ChannelNotFoundException(final ProtectedName name,
			final Map<ProtectedName, Channel> list) {
		final StringBuffer message = new StringBuffer();
		message.append("Channel not found ");
		message.append("Channel name: '" + name.getName() + "'\n");
		message.append("Channel list: \n");
		for (final ProtectedName channel : list.keySet()) {
			message.append("\t'" + channel.getName() + "\n");
		}
		Exception e = new Exception(message.toString());
		ObdeRexExceptionHandler.sendCrashReport(Thread.currentThread(), e);
	}
}
