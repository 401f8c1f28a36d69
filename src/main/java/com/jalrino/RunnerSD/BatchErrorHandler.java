/*
 * Posted by the fetch thread when its request throws; sets the owner's state to -1.
 */
package com.jalrino.RunnerSD;

class BatchErrorHandler implements Runnable {
	final BatchFetchThread fetchThread;

	BatchErrorHandler(BatchFetchThread thread) {
		this.fetchThread = thread;
	}

	@Override
	public void run() {
		try {
			fetchThread.owner.state = -1;
		} catch (Exception ignore) {
		}
	}
}
