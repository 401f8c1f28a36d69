package com.jalrino.RunnerSD;

/**
 * Applies the server reply on the UI thread: status code first, then the cloud counts and times
 * for status 10.
 */
class SyncResultTask implements Runnable {
	final SyncThread thread;
	final String codeText;
	final String dataLine;

	SyncResultTask(SyncThread syncThread, String statusCodeText, String backupData) {
		thread = syncThread;
		codeText = statusCodeText;
		dataLine = backupData;
	}

	@Override
	public void run() {
		try {
			if (codeText == null || codeText.equals("")) {
				thread.activity.syncStatus = -1;
				return;
			}

			// A non-numeric first line throws and ends as -1; all of this runs on the main thread,
			// so the spinner never sees a status without its data.
			thread.activity.syncStatus = Integer.parseInt(codeText);
			if (thread.activity.syncStatus != 10 || dataLine == null) {
				return;
			}

			// counts and timestamps of the cloud backup, separated by '-'
			String[] parts = dataLine.split("-");
			if (parts.length != 6) {
				thread.activity.syncStatus = -1;
				return;
			}

			thread.activity.cpCount = Integer.parseInt(parts[0]);
			thread.activity.caCount = Integer.parseInt(parts[1]);
			thread.activity.crCount = Integer.parseInt(parts[2]);
			thread.activity.cnCount = Integer.parseInt(parts[3]);
			thread.activity.lastBackupTime = Long.parseLong(parts[4]);
			thread.activity.expiryTime = Long.parseLong(parts[5]);
		} catch (Exception e) {
			thread.activity.syncStatus = -1;
		}
	}
}
