package com.obderex.parser;

/**
 * Each implementation inspects one raw server reply line.
 */
public abstract class MessageHandler {
	/**
	 * Analyses the message sent by the server in order to extract information like error messages, PONG and so on. 
	 * @param reply String
	 */
	public abstract void analyse(String reply);
}
