package com.obderex.thread;

import android.util.Log;

import com.obderex.ctcp.CTCPHelper;
import com.obderex.irc.Server;
import com.obderex.utils.Utilities;

import java.util.TimerTask;

/**
 * Pings the server and disconnects from it when no activity was seen for 150 seconds.
 */
public final class PingAndTimeoutThread extends TimerTask {

  /**
   * Both the lock and the timestamp are static, so one activity time is shared by every instance
   * and every server.
   */
  private static Object lock = new Object();
  /**
   * Last activity timestamp, in milliseconds.
   */
  private static long mLastActivityTimestamp = 0L;
  /**
   * Server instance.
   */
  private Server mServer = null;

  /**
   * Constructor.
   *
   * @param server Server instance.
   */
  public PingAndTimeoutThread(Server server) {
    mServer = server;
  }

  /**
   * Set the last activity timestamp.
   *
   * @param timestamp Timestamp in milliseconds.
   */
  public static void setLastActivityTimestamp(long timestamp) {
    synchronized (lock) {
      PingAndTimeoutThread.mLastActivityTimestamp = timestamp;
    }
  }

  public void run() {
    // Check if ping is enabled.
    if (Utilities.getPreferences().getBoolean("enable_ping", true)) {
      mServer.ping();
    }

    // The timestamp is a long with no volatile, so it is read under the same lock that guards the
    // write.
    synchronized (lock) {
      // Check for timeout.
      if (CTCPHelper.getCurrentTimestamp() - mLastActivityTimestamp > 150000L) {
        Log.i("ObdeRex", "[TimeoutThread] Ping timeout.");
        mServer.disconnect("Ping timeout", false, false);
        // Stops later runs only; the DH key check below still runs this once.
        cancel();
      }
    }

    // Check DH key validity
    mServer.checkDHKeysValidity();
  }
}
