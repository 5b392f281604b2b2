/*
 * Handles uncaught exceptions: it logs the exception, then on a new thread posts a crash report
 * form with device details, the stack trace and, from API 16, logcat output, unless the user
 * preference turns reports off. Whether or not the report is sent, the reporting thread then
 * cancels the connected notification, passes the exception to the previous default handler and
 * kills the process. The mCrashing flag stops a second report when a further crash arrives during
 * this.
 */
package com.obderex.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.obderex.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uncaught exception handler that sends a crash report.
 */
public class ObdeRexExceptionHandler implements Thread.UncaughtExceptionHandler {

  Thread.UncaughtExceptionHandler mDefaultHandler = null;
  /**
   * Set by the first report thread; later report threads see it and skip sending, but still run
   * the shutdown steps in their finally block.
   */
  boolean mCrashing = false;
  Context mContext = null;

  /**
   * Constructor.
   *
   * @param context        Context.
   * @param defaultHandler Default exception handler.
   */
  public ObdeRexExceptionHandler(Context context,
      Thread.UncaughtExceptionHandler defaultHandler) {
    mDefaultHandler = defaultHandler;
    mContext = context;
  }

  /**
   * The actual exception handler.
   */
  public void uncaughtException(Thread t, Throwable e) {
    Log.e("ObdeRex", "An uncaught exception occurred. Sending crash report", e);
    // Reporting runs on its own thread, so the network call does not happen on the crashing
    // thread, which may be the main thread.
    new Thread(new SendCrashReport(t, e)).start();
  }

  /**
   * Send crash report.
   *
   * @param t The crashing thread.
   * @param e Throwable.
   */
  public static void sendCrashReport(Thread t, Throwable e) {
    // Check if we can send the crash report.
    SharedPreferences sharedPref = Utilities.getPreferences();
    // The preference defaults to true, so reports are sent unless the user has switched them off.
    if (!sharedPref.getBoolean("preference_programme_crashreport", true))
      return;

    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    e.printStackTrace(printWriter);
    String stackTrace = stringWriter.toString();
    printWriter.close();
    HttpClient httpClient = new DefaultHttpClient();
    HttpPost httpPost = new HttpPost("http://app.example/crashreport");
    try {
      // The capacity of 6 matches the fixed fields; the optional logcat field grows the list
      // beyond it.
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
      nameValuePairs.add(new BasicNameValuePair("phone_model", android.os.Build.MODEL + ";" + android.os.Build.PRODUCT));
      nameValuePairs.add(new BasicNameValuePair("android_version", android.os.Build.VERSION.RELEASE));
      nameValuePairs.add(new BasicNameValuePair("version", "4.0 0b32d89 build on 2014-08-24T16:58Z"));
      nameValuePairs.add(new BasicNameValuePair("thread_name", t.getName()));
      nameValuePairs.add(new BasicNameValuePair("error_message", e.getMessage()));
      nameValuePairs.add(new BasicNameValuePair("callstack", stackTrace));
      // Logcat output is added only from API 16 up; below that the form carries six fields.
      if (android.os.Build.VERSION.SDK_INT >= 16)
        nameValuePairs.add(new BasicNameValuePair("logcat", Logcat.get()));
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
      HttpResponse response = httpClient.execute(httpPost);

      // Any status other than 200 is only logged, and there is no retry.
      if (response.getStatusLine().getStatusCode() != 200)
        Log.e("ObdeRex", "Failed to send crash report!");
      else
        Log.i("ObdeRex", "Crash report sent!");
    } catch (ClientProtocolException ex) {
      Log.e("ObdeRex", "[ExceptionHandler::sendCrashReport] Error sending crash report: " + ex);
    } catch (IOException ex) {
      Log.e("ObdeRex", "[ExceptionHandler::sendCrashReport] Error sending crash report: " + ex);
    }
  }

  /**
   * Class responsible for sending a crash report.
   */
  class SendCrashReport implements Runnable {

    private Throwable mException;
    private Thread mThread;

    /**
     * Constructor.
     *
     * @param t Thread that crashed.
     * @param e Throwable.
     */
    public SendCrashReport(Thread t, Throwable e) {
      mThread = t;
      mException = e;
    }

    public void run() {
      try {
        // If there is a crash loop, we don't want to continue spawning
        // threads.
        if (mCrashing)
          return;

        mCrashing = true;

        // Send the crash report.
        ObdeRexExceptionHandler.sendCrashReport(mThread, mException);
      } catch (Throwable t) {
        // Only log the failure, without reporting it again.
        Log.e("ObdeRex", "Error reporting crash: " + t);
      } finally {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(R.id.connected_notification);
        // This runs from the finally block, so the previous handler gets the exception and the
        // process ends whether the report was sent, skipped or failed; System.exit follows
        // killProcess as a further step.
        mDefaultHandler.uncaughtException(mThread, mException);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
      }
    }
  }
}
