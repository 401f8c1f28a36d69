/*
 * Sends one error report, or a bare retry notice, to the server in the background as a
 * form-encoded HTTPS POST to the profile's serverUrl plus "/mobileApps/index". run builds the body
 * from Profile fields and the constructor arguments, writes it, and reads one reply line that it
 * never uses. Any exception posts an ErrorRetryTask to the profile's handler, which may call
 * reportError again with the retry flag set. The connection is disconnected and cleared in finally
 * whether the send worked or not.
 */
package com.jalrino.RunnerSD;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class ErrorReportThread extends Thread {
    final Profile profile;
    HttpsURLConnection connection;
    final String errorMessage;
    final String errorId;
    final boolean retry;
    String requestBody;

    ErrorReportThread(Profile p, String msg, String id, boolean isRetry) {
        profile = p; errorMessage = msg; errorId = id; retry = isRetry;
    }

    @Override
    public void run() {
        try {
            // With no message only the id and the retry flag are sent, so id3 holds "true" or
            // "false" instead of the version code.
            if (errorMessage == null) {
                requestBody = "id1=runnerSD&id2=" + errorId + "&id3=" + retry;
            } else {
                requestBody = "id1=runnerSD&id2=" + errorId + "&id3=" + profile.versionCode
                        + "&model=" + Build.MODEL + "&design=" + Build.DEVICE
                        + "&errMsg=" + Uri.encode(errorMessage) + "&apii=" + profile.sdkVersion;
            }
            connection = (HttpsURLConnection) (new URL(profile.serverUrl + "/mobileApps/index").openConnection());
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            connection.setRequestProperty("connection", "close");
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(requestBody);
            out.flush();
            out.close();
            // getInputStream waits for the server's reply, so a timeout or HTTP error shows up
            // here and takes the retry path.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            in.readLine();
            in.close();
        } catch (Exception e) {
            try {
                // If posting fails as well, the error is dropped and the thread just ends.
                profile.handler.post(new ErrorRetryTask(this));
            } catch (Exception ignored) {}
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
