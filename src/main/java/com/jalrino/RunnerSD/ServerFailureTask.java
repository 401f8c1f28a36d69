/*
 * Handles a failed remote fetch on the profile's handler: if data was loaded before, it resets the
 * server URL, clears isLoaded and fetches again; otherwise it shows banner 9.
 */
package com.jalrino.RunnerSD;

class ServerFailureTask implements Runnable {
    final ServerFetchThread thread;

    ServerFailureTask(ServerFetchThread t) { thread = t; }

    @Override
    public void run() {
        try {
            if (thread.profile.isLoaded) {
                thread.profile.resetServerUrl();
                thread.profile.isLoaded = false;
                thread.profile.fetchRemoteData();
            } else {
                thread.profile.showBanner(9);
            }
        } catch (Exception ignored) {}
    }
}
