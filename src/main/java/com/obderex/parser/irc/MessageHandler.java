/*
 * Parses each raw IRC line received for one Server. It records the activity time, builds the
 * sending User from the line's prefix, then tries the shared handler patterns in list order and
 * hands the line to the first one that matches. A handler that returns false passes the line on to
 * the next matching pattern, so list order decides which handler wins when several patterns fit.
 */
package com.obderex.parser.irc;

import com.obderex.ctcp.CTCPHelper;
import com.obderex.irc.Server;
import com.obderex.irc.User;
import com.obderex.thread.PingAndTimeoutThread;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageHandler extends com.obderex.parser.MessageHandler {

	private static final Pattern USER_REGEX;
	private static final Pattern USER_DETAIL_REGEX;

	/**
	 * Built once in the static block and shared by every instance; the handlers keep no per-server
	 * state and receive the Server as an argument.
	 */
	private static ArrayList<HandlerFunctions> sHandlers = null;

	private Server mServer = null;

	static {
		USER_REGEX = Pattern.compile("^:([^ ]*) ");
		USER_DETAIL_REGEX = Pattern.compile("^([^ ]*)!([^ ]*)@([^ ]*)$");

		sHandlers = new ArrayList<HandlerFunctions>(22);

		// Specific patterns must come before general ones. Otherwise the plain PRIVMSG pattern
		// would take CTCP and FiSH PRIVMSG lines, and the plain NOTICE pattern would take CTCP,
		// DH1080 and FiSH notices.
		sHandlers.add(new HandlerFunctions("^:[^ ]* ([0-9]{1,3}) ([^ ]*) (.*)$", new RawHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* PRIVMSG ([^ ]*) [:]?" + Character.toString('\001') + "(.*)" + Character.toString('\001') + "$", new CTCPHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* PRIVMSG ([^ ]*) [:]?(.*)(\\+OK|mcps) (\\*)?(.*)$", new PrivMsgFiSHHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* PRIVMSG ([^ ]*) [:]?(.*)$", new PrivMsgHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* NOTICE ([^ ]*) [:]?" + Character.toString('\001') + "(.*)" + Character.toString('\001') + "$", new CTCPReplyHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* NOTICE ([^ ]*) [:]?DH1080(.*)$", new DH1080Handler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* NOTICE ([^ ]*) [:]?(.*)(\\+OK|mcps) (\\*)?(.*)$", new NoticeFiSHHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* NOTICE ([^ ]*) [:]?(.*)$", new NoticeHandler()));
		// Covers NOTICE lines with no prefix, for which no User is built.
		sHandlers.add(new HandlerFunctions("^NOTICE ([^ ]*) [:]?(.*)$", new NoticeHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* NICK [:]?([^ ]*)$", new NickHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* JOIN [:]?([^ ]*)$", new JoinHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* MODE ([^ ]*) [:]?([^ ]*)(.*)$", new ModeHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* PART [:]?([^ ]*)(.*)$", new PartHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* KICK ([^ ]*) ([^ ]*) [:]?(.*)$", new KickHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* QUIT [:]?(.*)$", new QuitHandler()));
		sHandlers.add(new HandlerFunctions("^PING [:]?(.*)$", new PingHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* PONG [^ ]* [:]?(.*)$", new PongHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* TOPIC ([^ ]*) [:]?(.*)$", new TopicHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* INVITE [^ ]* [:]?(.*)$", new InviteHandler()));
		sHandlers.add(new HandlerFunctions("^:[^ ]* CAP ([^ ]*) (.*)$", new CapHandler()));
		sHandlers.add(new HandlerFunctions("^AUTHENTICATE (.*)$", new AuthHandler()));
		sHandlers.add(new HandlerFunctions("^ERROR [:]?(.*)$", new ErrorHandler()));
	}

	/**
	 * This constructor is used to built the MessageHandler
	 * @param pServer Server attached at this MessageHandler
	 */
	public MessageHandler(Server pServer) {
		super();
		mServer = pServer;
	}

	/**
	 * This function is used to define which method needs to be used to
	 * handle this message
	 * @param pMessage Message to handle
	 */
	@Override
	public void analyse(String pMessage) {
		// Every received line, handled or not, counts as activity for the ping and timeout checks.
		PingAndTimeoutThread.setLastActivityTimestamp(CTCPHelper.getCurrentTimestamp());

		User user = null;

		/* Search for a user */
		Matcher matcher = MessageHandler.USER_REGEX.matcher(pMessage);
		// Lines with no prefix, such as PING, AUTHENTICATE or ERROR, leave user null.
		if (matcher.find()) {
			String userInfo = matcher.group(1);

			matcher = MessageHandler.USER_DETAIL_REGEX.matcher(userInfo);
			if (matcher.find()) {
				// An empty nick in a nick!user@host prefix is treated as our own user.
				if (matcher.group(1).trim().length() == 0) {
					user = mServer.getMe();
				} else {
					user = new User(matcher.group(1), "", matcher.group(2), matcher.group(3), mServer.getValidRanks());
				}
			} else {
				// A prefix that is not in nick!user@host form, such as a server name, becomes a
				// User built with the true flag.
				user = new User(userInfo, true, mServer.getValidRanks());
			}
		}

		for (HandlerFunctions functions : sHandlers) {
			matcher = functions.pattern.matcher(pMessage);
			if (matcher.find()) {
				if (functions.function.process(mServer, user, matcher))
					break;
			}
		}
	}
}
