/*
 * Runs on its own thread to fetch a single integer from a fixed URL and, depending on that number,
 * shows a yes/no dialog. The number is compared against the installed package's versionCode. A
 * negative value selects the release message, and a value above versionCode selects the new-beta
 * message. showDialog builds the dialog on this background thread and posts only the show call to
 * the UI thread through ObdeRex.getInstance(). The positive button opens the matching URL in a new
 * task and finishes that activity.
 */
package com.obderex.thread;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.obderex.ObdeRex;
import com.obderex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BetaChecker extends Thread {

	private static final int FLAG_RELEASE = 1;
	private static final int FLAG_NEW_BETA = 2;

	private static final String BETA_URL = "http://m.betaupdates.example/beta/latest";

	@Override
	public void run() {
		// Each run creates its own client, and its connection manager is shut down on the failure
		// paths below.
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(BETA_URL);
		int latestVersion;

		try {
			HttpResponse response = httpClient.execute(httpGet);

			// If there was not an error with the request, read the response
			if (response.getStatusLine().getStatusCode() == 200) {
				// Any status other than 200 ends the thread silently with no dialog.
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream stream = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
					try {
						// Only the first line is read, so the body is expected to be a bare
						// integer such as "57". An empty body gives a null line, which makes
						// parseInt throw and is handled like invalid text.
						String line = reader.readLine();
						latestVersion = Integer.parseInt(line);
					} catch (NumberFormatException e) {
						Log.i("ObdeRex", "[BetaChecker] invalid response");
						httpClient.getConnectionManager().shutdown();
						return;
					} finally {
						reader.close();
					}

					int newFlag = 0;

					// Any negative value, e.g. -1, picks the release message without looking at
					// the installed version.
					if (latestVersion < 0) {
						// Current release version
						newFlag = FLAG_RELEASE;
					} else {
						/* Context could be null, in which case the dialog
						 * should not be shown so we stop there */
						Context context = ObdeRex.getContext();
						if (context == null) {
							return;
						}

						PackageManager pm = ObdeRex.getContext().getPackageManager();
						PackageInfo pi = pm.getPackageInfo(ObdeRex.getContext().getPackageName(), 0);

						// Example: the server returns 57 and the installed versionCode is 55, so
						// FLAG_NEW_BETA is chosen. A returned 55 or less logs and returns without
						// a dialog.
						if (latestVersion > pi.versionCode) {
							newFlag = FLAG_NEW_BETA;
						} else {
							Log.i("ObdeRex", "[BetaChecker] no new beta available");
							httpClient.getConnectionManager().shutdown();
							return;
						}						
					}
					showDialog(newFlag);
				}
			}
		} catch (ClientProtocolException e) {
			// Network and package lookup failures end the thread without a dialog or a log entry.
			httpClient.getConnectionManager().shutdown();
		} catch (IOException e) {
			httpClient.getConnectionManager().shutdown();
		} catch (PackageManager.NameNotFoundException e) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private void showDialog(final int flag) {
		/* Select the message to show */
		int messageid = 0;
		switch (flag) {
			case FLAG_RELEASE: {
				messageid = R.string.beta_release;
				break;
			}

			case FLAG_NEW_BETA: {
				messageid = R.string.beta_new_beta;
				break;
			}

			// Any flag other than the two constants returns before a dialog is built.
			default: {
				/* Shouln't happen */
				return;
			}
		}

		/* Create the Dialog */
		final AlertDialog.Builder builder =
				new AlertDialog.Builder(ObdeRex.getContext());

		builder.setMessage(messageid)
		.setCancelable(false)
		.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog,
					final int id) {
				/* Select the intent to launch */
				String url = "";
				// This repeats the switch above on the captured final flag. Only FLAG_RELEASE or
				// FLAG_NEW_BETA reach this listener, so url is always replaced.
				switch (flag) {
					case FLAG_RELEASE: {
						url = "market://details?id=com.obderex";
						break;
					}

					case FLAG_NEW_BETA: {
						url = "https://m.betaupdates.example/beta/download";
						break;
					}
				}

				/* Launch this intent */
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					// finish runs only if startActivity did not throw. When no app can handle the
					// URL, the current activity stays open.
					ObdeRex.getInstance().startActivity(intent);
					ObdeRex.getInstance().finish();
				} catch (ActivityNotFoundException e) {
					// Do nothing, the application will works as intended
				}

			}})
					.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.cancel();
						}
					});

		// The builder is filled on the checker thread, but create and show are posted to the UI
		// thread, where dialogs must be shown.
		ObdeRex.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				builder.create().show();
			}
		});
	}
}
