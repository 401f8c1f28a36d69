/*
 * Fetches remote settings in the background: run POSTs the SDK version, app version code and
 * language tag to the profile's serverUrl plus "/mobileApps/index", reads only the first reply
 * line and splits it on "#v#". The pieces go to a ServerResponseTask posted on the profile's
 * handler, where the Profile fields are updated. Any exception posts a ServerFailureTask instead.
 * The connection is disconnected and cleared in finally.
 */
package com.jalrino.RunnerSD;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class ServerFetchThread extends Thread {
    final Profile profile;
    HttpsURLConnection connection;
    String requestBody = "";

    ServerFetchThread(Profile p) { profile = p; }

    @Override
    public void run() {
        // sdkVersion and versionCode share id3, joined by "#".
        requestBody = "id1=runnerSD&id2=12&id3=" + profile.sdkVersion
                + "#" + profile.versionCode + "&id4=" + profile.languageTag;
        try {
            connection = (HttpsURLConnection) (new URL(profile.serverUrl + "/mobileApps/index").openConnection());
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            connection.setRequestProperty("connection", "close");
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(requestBody);
            out.flush();
            out.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String body = in.readLine();
            in.close();
            // An empty reply gives a null line, so split throws here and the failure task runs
            // instead of the response task.
            String[] parts = body.split("#v#");
            profile.handler.post(new ServerResponseTask(this, parts));
        } catch (Exception e) {
            try {
                profile.handler.post(new ServerFailureTask(this));
            } catch (Exception ignored) {}
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
