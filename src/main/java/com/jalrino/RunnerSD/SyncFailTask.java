/*
 * Posted to the activity's handler when SyncThread fails, marking the sync as failed (-1).
 */
package com.jalrino.RunnerSD;

class SyncFailTask implements Runnable {
	final SyncThread thread;

	SyncFailTask(SyncThread syncThread) {
		thread = syncThread;
	}

	@Override
	public void run() {
		try {
			thread.activity.syncStatus = -1;
		} catch (Exception ignored) {}
	}
}
