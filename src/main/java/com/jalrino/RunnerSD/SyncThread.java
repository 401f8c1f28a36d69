/*
 * Sends the cloud request off the UI thread and hands the first two reply lines to SyncResultTask
 * through the activity's handler, or posts SyncFailTask on any error.
 */
package com.jalrino.RunnerSD;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class SyncThread extends Thread{
	final BKRSLoad1 activity;
	final boolean useRsEndpoint;
	HttpsURLConnection connection;

	SyncThread(BKRSLoad1 backupRestoreActivity, boolean refresh) {
		activity = backupRestoreActivity;
		useRsEndpoint = refresh;
	}
	
	@Override
	public void run(){
		try {
			// A refresh (action 8) uses the rsN endpoint, a delete (action 7) bkNV3; both are
			// appended to the stored server URL.
			String endpoint = useRsEndpoint ? "/mobileApps/runnerGPS/rsN" : "/mobileApps/runnerGPS/bkNV3";

			URL url = new URL(activity.serverUrl + endpoint);
			connection = (HttpsURLConnection) url.openConnection();
			// Connecting and reading each time out after 6 s, which keeps a failed request within
			// the spinner's roughly 20 s of polling.
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(6000);
			connection.setDoOutput(true);
			connection.setRequestProperty("connection","close");

			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			// Refresh sends form fields (the token URL-encoded); delete sends the digit 7 followed
			// by the token.
			String requestBody = useRsEndpoint
					? "id1=" + Uri.encode(activity.bkToken) + "&id2=8&id3=0&id4=0"
					: "7" + activity.bkToken;
			writer.write(requestBody);
			writer.flush();
			writer.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// readLine returns null when the reply has fewer lines; SyncResultTask treats a
			// missing first line as -1 and ignores a missing second one.
			final String statusCodeText = reader.readLine();
			final String backupData = reader.readLine();

			reader.close();

			activity.handler.post(new SyncResultTask(this, statusCodeText, backupData));
		} catch (Exception e) {
			try {
				activity.handler.post(new SyncFailTask(this));
			} catch (Exception ignored) {}
		} finally {
			// The connection is released on every path, success or error.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}
}
