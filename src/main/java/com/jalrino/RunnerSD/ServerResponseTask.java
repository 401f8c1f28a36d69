/*
 * Applies a split server reply to the profile on its handler. Exactly 12 fields are needed; when
 * field 9 is "1" the session tokens, keys and serverUrl are replaced too, the URL coming from
 * field 8 through ByteCodec.decode with Base64.DEFAULT read as UTF-8. A status from 1 to 5 shows
 * that banner, any other count or status shows banner 9, and a parse error stops the task, leaving
 * fields already set and showing no banner.
 */
package com.jalrino.RunnerSD;

import android.util.Base64;

class ServerResponseTask implements Runnable {
    final ServerFetchThread thread;
    final String[] parts;

    ServerResponseTask(ServerFetchThread t, String[] p) { thread = t; parts = p; }

    @Override
    public void run() {
        try {
            if (parts.length == 12) {
                thread.profile.adCount = Integer.parseInt(parts[3]);
                if (parts[9].equals("1")) {
                    thread.profile.sessionTokenA = parts[4];
                    thread.profile.sessionTokenB = parts[5];
                    thread.profile.tedKey = parts[6];
                    thread.profile.edKey = parts[7];
                    byte[] urlBytes = ByteCodec.decode(parts[8], Base64.DEFAULT);
                    thread.profile.serverUrl = new String(urlBytes, "UTF-8");
                }
                thread.profile.adText = parts[1];
                thread.profile.pageUrl = parts[2];
                thread.profile.lastToken = parts[10];
                thread.profile.filterIndex = Integer.parseInt(parts[11]);
                int status = Integer.parseInt(parts[0]);
                // Status "3" shows banner 3; "0" or "6" falls through to banner 9.
                if (status > 0 && status < 6) {
                    thread.profile.showBanner(status);
                    return;
                }
            }
            thread.profile.showBanner(9);
        } catch (Exception ignored) {}
    }
}
