/*
 * Fetches a tip text for the current locale and today's date on a background thread and hands it
 * to a listener, parsed from HTML and tinted with the theme's light text colour. start launches
 * run on a new thread. run retries every two seconds until it gets a non-empty 200 reply, stop is
 * called, or the thread is interrupted.
 */
package com.obderex.thread;

import android.text.Html;

import com.obderex.ObdeRex;
import com.obderex.parser.MessageFormatter;
import com.obderex.theme.Theme;
import com.obderex.utils.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TipOfTheDay implements Runnable {

	/**
	 * Volatile so that a stop() call from another thread is seen by the loop at its next check.
	 */
	private volatile boolean mStop = false;
	private final ITipOfTheDay mListener;
	private ObdeRex mActivity = null;

	public TipOfTheDay(ObdeRex activity, ITipOfTheDay listener) {
		mListener = listener;
		mActivity = activity;
	}

	public void start() {
		Thread t = new Thread(this, "Tip of the day thread");
		t.start();
	}

	public void stop() {
		mStop = true;
	}

	public void run() {
		// The US locale keeps the date in ASCII digits whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String url = String.format("http://app.example/tip/%1$s/%2$s",
				Utilities.getCurrentLocale(), sdf.format(new Date()));
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);

		// The URL is built once, so a run that spans midnight keeps asking for the day it started
		// on.
		while (!mStop) {
			if (!mActivity.isNetworkUp()) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ie) {
					break;
				}
				continue;
			}

			HttpResponse response;

			try {
				response = httpClient.execute(httpGet);
			} catch (ClientProtocolException e) {
				// A failed request goes straight to the next attempt, without the two-second pause
				// used elsewhere in the loop.
				continue;
			} catch (IOException e) {
				continue;
			}

			// Check if the http status code is correct. (200 OK)
			if (response.getStatusLine().getStatusCode() == 200) {
				ByteArrayOutputStream outstream = new ByteArrayOutputStream();

				try {
					response.getEntity().writeTo(outstream);
				} catch (IOException e) {
					continue;
				}

				String result = outstream.toString();
				if (result.length() > 0) {
					CharSequence tipOfTheDay = Html.fromHtml(result);
					tipOfTheDay = MessageFormatter.colorText(tipOfTheDay,
							Theme.get().getColor("text_light"));
					// The listener is called on this worker thread, not the UI thread, and
					// returning here means the tip is delivered at most once per run.
					mListener.tipOfTheDayReceived(tipOfTheDay);
					return;
				}
			} else {
				// Frees the client's single connection, which the next request needs.
				try {
					response.getEntity().consumeContent();
				} catch (IOException e) {
				}
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				break;
			}
		}
	}

	public interface ITipOfTheDay {
		public void tipOfTheDayReceived(CharSequence tipOfTheDay);
	}
}
