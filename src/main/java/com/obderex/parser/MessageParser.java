package com.obderex.parser;

import com.obderex.irc.Channel;
import com.obderex.irc.Server;

/**
 * Parses the inputs before being sent to the server
 * 
 */
public abstract class MessageParser {
	/**
	 * Channel that input is sent to unless a command names another.
	 */
	protected Channel mChannel;

	public MessageParser(Channel defaultChannel) {
		mChannel = defaultChannel;
	}

	/**
	 * Parser features
	 * 
	 * @param input
	 *            String
	 * @return boolean
	 */
	abstract public boolean parse(String input);

	/**
	 * Parses the string then sends it to the server if needed.
	 * 
	 * @param input
	 *            String
	 */
	abstract public void parseAndSend(String input);

	/**
	 * One command handler: isConditionValidated decides whether it applies to the input, and parse
	 * turns it into the line to send.
	 */
	public interface ParserFunction {
		String parse(Server server, Channel channel, String input);

		boolean isConditionValidated(String input);
	}
}
