package com.obderex.parser;

import com.obderex.irc.Server;

/**
 * Asks the server for a nickname's host with USERHOST and blocks the caller until the reply
 * arrives or two seconds pass.
 */
public final class HostHandler {
	private Server mServer;
	private final Object mEvent;
	private String mHost;
	
	public HostHandler(Server server) {
		mEvent = new Object();
		mHost = null;
		mServer = server;
	}
	
	/**
	 * Waits for the reply from the server (at most 2 seconds) and returns the host for that nickname
	 * @param nickname String nickname
	 */
	public String requestHost(String nickname) {
		String result = null;
		if (this.mServer != null) {
			// Registers before sending so that a fast reply still finds this handler.
			this.mServer.addHostHandler(this);
			this.mServer.send("USERHOST " + nickname);
			try {
				synchronized (this.mEvent) {
					if (mHost == null)
						mEvent.wait(2000);
				}
			} catch (InterruptedException e) {
				// On interrupt the result stays null and any stored host is left in place.
				return result;
			}
			// A timeout also gets here, and then mHost is usually still null; clearing it stops a
			// late reply from being handed to the next request.
			result = mHost;
			mHost = null;
		}
		return result;
	}
	
	/**
	 * Stores the received host and lets the requestHost(String) code continue its execution
	 * @param host String
	 */
	public void hostReceived(String host) {
		// The host is stored before notifyAll, under the lock, so the waiting thread reads it once it wakes.
		synchronized (this.mEvent) {
			this.mHost = host;
			mEvent.notifyAll();
		}
	}
}
