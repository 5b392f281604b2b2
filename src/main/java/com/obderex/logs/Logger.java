/*
 * Appends a server's or channel's lines to a log file named after mName, inside a folder per
 * server, and queues lines in memory while no file is open. The service drives it through
 * onLoggingStateChanged, which opens the file via startLogging or closes it via stopLogging. The
 * queue's lock guards the writer, and queued lines are always written before newer ones. Call
 * setName before startLogging, since the file name is fixed when the file is opened.
 */
package com.obderex.logs;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.obderex.irc.Service;
import com.obderex.utils.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

public class Logger implements ILoggerEventReceiver {
  private final LinkedList<CharSequence> mLogQueue = new LinkedList<>();
  private PrintWriter mWriter = null;
  private String mName = "";
  private String mServerName = null; // copy of the current server name
  private Service mService;
  private boolean mCanLog = false;

  /**
   * Creates a logger with the given service instance.
   *
   * @param service The service to use for logging server events
   */
  public Logger(Service service) {
    mService = service;
    mService.registerListener(this);
    mCanLog = Utilities.canLog();
  }

  public void startLogging(String serverName) {
    // With no server name given now or earlier, there is no folder to log into.
    if (serverName == null && mServerName == null) {
      return;
    }

    // The name is remembered so a later startLogging(null) from onLoggingStateChanged can reopen
    // the same folder.
    if (serverName != null) {
      mServerName = serverName;
    }

    if (!mCanLog) {
      return;
    }

    // A file that is already open is kept, so repeated calls don't reopen it.
    if (mWriter != null) {
      return;
    }

    Log.i("ObdeRex", "Starting logging for " + mServerName + ":" + mName);

    SharedPreferences prefs = Utilities.getPreferences();

    String logPath = prefs.getString("pref_log_path", getDefaultLoggingRoot().getAbsolutePath());
    // An empty preference falls back to the default root.
    if (logPath.length() == 0) {
      logPath = getDefaultLoggingRoot().getAbsolutePath();
    }

    File fpath = new File(logPath, mServerName);
    fpath.mkdirs();

    File target = new File(fpath.getAbsolutePath(), mName + ".log");

    try {
      // Append mode keeps the text from earlier sessions in the same file.
      FileWriter fstream = new FileWriter(target, true);
      mWriter = new PrintWriter(fstream);
    } catch (IOException e) {
      Log.e("ObdeRex", "Can't start logging for " + mServerName + ":" + mName + " : " + e);
      return;
    }

    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
    String utc = df.format(new Date());

    mWriter.println("------------------------------");
    mWriter.printf("Logging started for %s:%s on %s\n", mServerName, mName, utc);
    mWriter.println("------------------------------");
    mWriter.println();
    mWriter.flush();

    // Writes out the lines that were queued while no file was open.
    queueToLog();
  }

  @SuppressWarnings("unused")
  public void stopLogging(boolean destroyService) {
    queueToLog();

    synchronized (mLogQueue) {
      if (mWriter != null) {
        mWriter.println();
        mWriter.flush();
        mWriter.close();
        mWriter = null;
      }
    }

    // When destroyService is false the listener stays registered, so logging can restart later.
    if (destroyService && mService != null) {
      mService.unregisterListener(this);
      mService = null;
    }
  }

  @SuppressWarnings("unused")
  public void setName(final String name) {
    mName = name;
  }

  public void queueToLog() {
    if (mLogQueue.isEmpty()) {
      return;
    }

    synchronized (mLogQueue) {
      // With no open writer the queue is kept as it is until startLogging drains it.
      if (mWriter != null) {
        for (CharSequence line : mLogQueue) {
          mWriter.println(line);
        }
        mWriter.flush();
        mLogQueue.clear();
      }
    }
  }

  public void log(CharSequence line) {
    if (mCanLog) {
      synchronized (mLogQueue) {
        if (mWriter == null) {
          mLogQueue.add(line);
        } else {
          // writes out anything still queued first
          queueToLog();

          mWriter.println(line);
          mWriter.flush();
        }
      }
    } else {
      // Lines are still queued while logging is off, so they get written if logging is enabled
      // later.
      synchronized (mLogQueue) {
        mLogQueue.add(line);
      }
    }
  }

  public static File getDefaultLoggingRoot() {
    return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ObdeRex/logs/");
  }

  @Override
  public void onLoggingStateChanged(boolean canLog) {
    Log.i("ObdeRex", "logging state changed for " + mName + ": " + canLog + " old state: " + mCanLog + ")");

    mCanLog = canLog;
    if (mCanLog)
      startLogging(null);
    else
      stopLogging(false);
  }
}
