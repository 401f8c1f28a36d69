/*
 * Runs on the main thread with a finished BatchFetchThread and turns its result into activity
 * state. Errors and empty bodies become negative states. A phase 8 reply fills the server counts
 * and asks for confirmation, and a data reply is split into rows for insertRows.
 */
package com.jalrino.RunnerSD;

class BatchResultHandler implements Runnable {
	final BatchFetchThread fetchThread;

	BatchResultHandler(BatchFetchThread thread) {
		this.fetchThread = thread;
	}

	@Override
	public void run() {
		try {
			// A negative status becomes the state as it is: a server code such as -4 or -6, or the
			// -1 left when the first line was empty.
			if (fetchThread.status < 0) {
				fetchThread.owner.state = fetchThread.status;
				return;
			}
			if ((fetchThread.body==null)||(fetchThread.body.equals(""))) {
				fetchThread.owner.state = -1; // server didn't return expected data
				return;
			}

			if (fetchThread.owner.phase == 8) {		// record counts and time range
				// The reply must have exactly six fields; any other number sets -1.
				String[] fields = fetchThread.body.split("-"); // four record counts, first and last time
				if (fields.length == 6) {
					fetchThread.owner.pfCount = Integer.parseInt(fields[0]);
					fetchThread.owner.caCount = Integer.parseInt(fields[1]);
					fetchThread.owner.crCount = Integer.parseInt(fields[2]);
					fetchThread.owner.cnCount = Integer.parseInt(fields[3]);
					fetchThread.owner.firstTime = Long.parseLong(fields[4]);
					fetchThread.owner.lastTime = Long.parseLong(fields[5]);
					fetchThread.owner.phase = 1;
					if (fetchThread.owner.saveStats()) {
						fetchThread.owner.state = 12;
					} else {
						fetchThread.owner.state = -12;
					}
				} else {
					fetchThread.owner.state = -1;
				}
			} else {
				if (fetchThread.owner.phase==4) {
					fetchThread.owner.rows = fetchThread.body.split("-_UKEW"); // NDBR splits on "-_UKEW"
					fetchThread.owner.insertRows();
				} else {
					fetchThread.owner.rows = fetchThread.body.split("\\^"); // all other types split on "^"
					fetchThread.owner.insertRows();
				}
			}
			fetchThread.body = null; // free memory after processing
		} catch (Exception ex) {
			fetchThread.owner.state = -1;
		}
	}
}
