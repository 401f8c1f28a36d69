/*
 * Retries a failed error report on the profile's handler: while isReady is set it resets the
 * server URL, clears isReady, and resends the same report marked as a retry.
 */
package com.jalrino.RunnerSD;

class ErrorRetryTask implements Runnable {
    final ErrorReportThread thread;

    ErrorRetryTask(ErrorReportThread t) { thread = t; }

    @Override
    public void run() {
        try {
            if (thread.profile.isReady) {
                thread.profile.resetServerUrl();
                thread.profile.isReady = false;
                thread.profile.reportError(thread.errorMessage, thread.errorId, true);
            }
        } catch (Exception ignored) {}
    }
}
