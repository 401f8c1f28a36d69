package com.jalrino.RunnerSD;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

final class BatchFetchThread extends Thread {
	HttpsURLConnection connection;
	final BKRSLoad3L owner;
	final boolean compressed;
	final int start, count;
	String firstLine;
	String body;
	int status;
	BatchFetchThread(BKRSLoad3L owner, boolean compressed, int start, int count) {
		firstLine = null;
		body = "";
		// Stays -1 unless the first response line is parsed, so an empty reply counts as a
		// connection failure.
		status = -1;
		this.owner = owner;
		this.compressed = compressed;
		this.start = start;		// to indicate batch start point in server side
		this.count = count;		// total records wished to get
    }

    @Override
    public void run() {
        try {
            // GZIP-compressed endpoint vs plain endpoint depending on record size
            String path = (compressed? "/mobileApps/runnerGPS/rsC" : "/mobileApps/runnerGPS/rsN");
            connection = (HttpsURLConnection)new URL(owner.baseUrl+path).openConnection();

            // 6 s for the count query and 180 s for transfers, matching the spinner's 240 × 750
            // ms.
            if (owner.phase == 8) {
	            connection.setConnectTimeout(6000);
	            connection.setReadTimeout(6000);
            } else {
	            connection.setConnectTimeout(180000);
	            connection.setReadTimeout(180000);
            }			// phase=8 short check; phase 1-4 long transfer
            connection.setDoOutput(true);
            connection.setRequestProperty("connection", "close");
            // Carry out all data transferred in a single POST
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            // Form fields are id1 token (URL-encoded), id2 phase, id3 start record and id4 record
            // count. Start and count are 0 for unpaged requests.
            wr.write("id1=" +Uri.encode(owner.sessionToken)+"&id2="+owner.phase+"&id3="+start+"&id4="+count);
            wr.flush();
            wr.close();

            // Wrap in GZIPInputStream when using the compressed transfer path
	        InputStreamReader r;
	        if (compressed) {
		        r = new InputStreamReader(new GZIPInputStream(connection.getInputStream()), "utf-8");
	        } else {
		        // Plain responses use the platform default charset; compressed ones are read as
		        // UTF-8.
		        r = new InputStreamReader(connection.getInputStream());
	        }
            BufferedReader in = new BufferedReader(r);

            // Server response line 1 gives the status code
            firstLine = in.readLine();
            if ((firstLine == null) || firstLine.equals("")) {
	            body = null;
            } else {
	            status = Integer.parseInt(firstLine);
	            // Only status 9 or 10 carries data. Any other status leaves body null, which the
	            // result handler treats as failure.
	            if ((status == 9) || (status == 10)) {
		            if ((owner.phase==3) || (owner.phase==8)) {
			            body = in.readLine(); // data comes in a single line for these phases
		            } else {
			            String line;
						while((line = in.readLine())!= null){
				            // Each line gets a trailing newline, so the body ends with '\n' before
				            // it is split.
				            body += line+'\n';
				        }
		            }
				} else {
					body = null;
				}
            }
            in.close();
            // Results return through the main-thread handler, and the activity's fields are
            // updated only there.
            owner.mainHandler.post(new BatchResultHandler(this));
        } catch (Exception ex) {
            try {
	            owner.mainHandler.post(new BatchErrorHandler(this));
            } catch (Exception ignore) { }
        } finally {
            if (connection != null) {
            	connection.disconnect();
            	connection = null;
            }
        }
	}
}
