/*
 * Drives a server restore as a polled state machine. The spinning progress icon's repeat callback
 * reads state after every 750 ms cycle, then starts the next fetch or shows a result.
 * BatchFetchThread posts each reply back through mainHandler to BatchResultHandler, which parses
 * it and calls insertRows. onCreate first asks for the counts (phase 8). In state 12 a tap on the
 * relabelled retry button starts phase 1, and each committed page sets state 9 one second later so
 * the callback fetches the next page or phase; after the last phase, state 11 runs
 * verifyLocalCounts. The worker thread only reads phase, baseUrl and sessionToken, and every write
 * to the shared fields happens on the main thread.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Restores backed-up records from the server into SP30859.db3.
 * Phases:
 * 1: Sp308PFtBKT rows
 * 2: SP308IRBKT rows (paged)
 * 3: SP308PGSRBKT rows (paged)
 * 4: SP308NDBRBKT rows (paged)
 * 8: query record counts and time range from the server
 * States:
 * 0: standby
 * 1: restore succeeded
 * 9: fetch the next page or phase
 * 11: validate local record counts
 * 12: ask for confirmation of the records to restore
 * -1: connection or processing failure
 * -2: restore failed (S:2)
 * -4: login failure
 * -6: account disabled
 * -8: error
 * -10: local record count check failed
 * -12: no records to restore
 */
@SuppressLint("RtlHardcoded")
public class BKRSLoad3L extends BaseActivity {
	LinearLayout mainLayout;
	TextView statusText;
	TextView logText;
	Button retryButton;
	/**
	 * Built by buildKey from userId, delimiter and userToken; the fetch thread sends it
	 * URL-encoded as the id1 form field of every request.
	 */
	String sessionToken;
	String delimiter;
	SportDbHelper dbHelper;
	boolean loggedIn;
	SharedPreferences prefs;
	/**
	 * Taken from the bkt222 extra; 1 hands the screen to LegacyDataMigrator and makes a connection
	 * failure final, with no retry.
	 */
	int mode;
	String baseUrl;
	String userId;
	String userToken;
	String resultDate;
    int dipPx;
    /**
     * Accumulated progress log: each step appends a label ending in " ...... " and the next step
     * prefixes "OK\n" to close it, so text must be appended in call order.
     */
    String logBuffer;
    int state;         	// < 0: error, 0: standby, 9: fetch next page
    int phase;   	 	// restore phase 1-4, 8: server count query
	/**
	 * Server record counts per table. They are loaded from prefs in onCreate and overwritten by
	 * the phase 8 reply, and they choose the phase order, the page counts and the values
	 * verifyLocalCounts expects.
	 */
	int cnCount, crCount, caCount, pfCount;
	/**
	 * Seconds since the epoch; saveStats multiplies them by 1000 before formatting.
	 */
	long firstTime, lastTime;
	final static int pageThreshold = 10;     // record sets below this are fetched uncompressed in one request
	/**
	 * pageDone is the 1-based page about to be fetched and pageOffset its first record; with
	 * pageSize 5000 the third page starts at record 10000.
	 */
	int pageDone, totalPages, pageOffset = 0, pageSize = 5000;
	/**
	 * Both handlers are created with the activity on the main thread, so the Runnables posted by
	 * the fetch thread and the one-second delays run there and may touch views and state.
	 */
	final Handler mainHandler = new Handler();
	final Handler delayHandler = new Handler();
	/**
	 * Counts retries of the current fetch: state 9 resets it to 0, and both the automatic retry
	 * and each tap on the retry button raise it.
	 */
	int retryCount = 0;
	private ImageView progressIcon;
	private ImageView okIcon;
	private ImageView errorIcon;
	private RotateAnimation spinAnimation = new RotateAnimation(0, 360,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	String pendingText = "";
	boolean resetPending = false;
	/**
	 * Set by BatchResultHandler from the reply body just before it calls insertRows.
	 */
	String[] rows;


	/**
	 * Stacks the progress, result and log views in one FrameLayout and starts the spinning
	 * animation whose repeat callback drives the whole restore.
	 */
	@SuppressWarnings("deprecation")
	private void buildLayout() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setLayoutParams(params);

		progressIcon = new ImageView(this);
		progressIcon.setImageResource(R.drawable.progress);
		progressIcon.setScaleType(ImageView.ScaleType.CENTER);
		okIcon = new ImageView(this);
		okIcon.setImageResource(R.drawable.confirm_ok);
		okIcon.setScaleType(ImageView.ScaleType.CENTER);
		okIcon.setVisibility(View.GONE);
		errorIcon = new ImageView(this);
		errorIcon.setImageResource(R.drawable.orange_err);
		errorIcon.setScaleType(ImageView.ScaleType.CENTER);
		errorIcon.setVisibility(View.GONE);

		statusText = new TextView(this);
		statusText.setTextSize(25);
		logText = new TextView(this);
		logText.setTextSize(18);
		logText.setTextColor(0xFF444444);
		logText.setText(logBuffer);
		retryButton = new Button(this);
		retryButton.setText(getString(R.string.retry));
		retryButton.setTextSize(25);
		retryButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		retryButton.setTextColor(0xFFFFFFFF);
		retryButton.setVisibility(View.GONE);
		// Besides retrying a failed fetch, this is the confirm button of state 12: phase is 1
		// then, so a tap starts the first download. Each tap raises retryCount, which allows only
		// one manual retry.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				progressIcon.setVisibility(View.VISIBLE);
				errorIcon.setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);
				logText.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.GONE);
				state = 0;
				progressIcon.startAnimation(spinAnimation);
				switch(phase) {
				case 1:
					logBuffer += "OK\n";
					logText.setText((logBuffer+=getString(R.string.PF)+" ...... "));
					fetchBatch(pfCount);
					break;
				case 2:
					logBuffer += "OK\n";
					logText.setText((logBuffer+=getString(R.string.archive)+": "+
							pageDone+'/'+totalPages+" ...... "));
					// The paged phases resume at the unchanged pageOffset, so a retry fetches the
					// failed page again in full.
					fetchPage(caCount);
					break;
				case 3:
					logBuffer += "OK\n";
					logText.setText((logBuffer+=getString(R.string.pgRecord)+": "+
							pageDone+'/'+totalPages+" ...... "));
					fetchPage(crCount);
					break;
				case 4:
					logBuffer += "OK\n";
					logText.setText((logBuffer+=getString(R.string.notesr)+" ...... "));
					fetchPage(cnCount);
					break;
				}
				retryCount++;
			}
		});

		FrameLayout.LayoutParams bottomRight;
		bottomRight = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomRight.gravity = Gravity.BOTTOM | Gravity.RIGHT;

		frameLayout.addView(progressIcon);
		frameLayout.addView(okIcon);
		frameLayout.addView(errorIcon);
		frameLayout.addView(statusText);
		frameLayout.addView(logText);
		frameLayout.addView(retryButton,bottomRight);
		mainLayout.addView(frameLayout);

		// 240 repeats × 750 ms = 180 s, the same as the transfer read timeout. Once the repeats
		// run out, onAnimationRepeat stops firing and later state changes are no longer acted on,
		// so each fetch that state 9 starts gets a fresh window.
		spinAnimation.setDuration(750);
		spinAnimation.setRepeatCount(240);		// ~3min timeout
		spinAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
		spinAnimation.setFillEnabled(true);
		spinAnimation.setFillAfter(true);
		progressIcon.startAnimation(spinAnimation);
		spinAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
				// UI state machine - checks milestone state after each cycle
				switch(state) {
				case 0: 			// standby
					break;
				case -1:			// connection failure
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					errorIcon.setVisibility(View.VISIBLE);

					// In mode 1 any failure is final.
					if (mode == 1) {
						statusText.setVisibility(View.VISIBLE);
						statusText.setText((getString(R.string.rsfail)+" S:1"));
						logText.setVisibility(View.GONE);
					} else {		// preserve checkpoint context for retry
						// Only a restore phase qualifies, so a failed phase 8 query or an empty
						// session token (phase still 0) gets the final message. Trace: a first
						// failure with retryCount 0 retries at once and sets it to 1. A second
						// failure shows the retry button, whose tap sets 2. A third failure then
						// ends at the final message.
						if ((phase > 0) && (phase < 6) && (retryCount < 2)) {
							if (retryCount == 0) {
								progressIcon.setVisibility(View.VISIBLE);
								errorIcon.setVisibility(View.GONE);
								statusText.setVisibility(View.GONE);
								logText.setVisibility(View.VISIBLE);
								retryButton.setVisibility(View.GONE);
								state = 0;
								progressIcon.startAnimation(spinAnimation);
								logBuffer += getString(R.string.retry)+" ... ";
								switch(phase) {
								case 1:
									logBuffer += "OK\n";
									logText.setText((logBuffer+=getString(R.string.PF)+" ...... "));
									fetchBatch(pfCount);
									break;
								case 2:
									logBuffer += "OK\n";
									logText.setText((logBuffer+=getString(R.string.archive)+": "+
											pageDone+'/'+totalPages+" ...... "));
									fetchPage(caCount);
									break;
								case 3:
									logBuffer += "OK\n";
									logText.setText((logBuffer+=getString(R.string.pgRecord)+": "+
											pageDone+'/'+totalPages+" ...... "));
									fetchPage(crCount);
									break;
								case 4:
									logBuffer += "OK\n";
									logText.setText((logBuffer+=getString(R.string.notesr)+" ...... "));
									fetchPage(cnCount);
									break;
								}
								retryCount++;
							} else {
								retryButton.setVisibility(View.VISIBLE);
								logBuffer += (getString(R.string.rsfail)+'\n');
								logText.setText(logBuffer);
							}
							// Returning skips the statusText check at the end, so the log stays
							// visible.
							return;
						}
						statusText.setText((getString(R.string.rsfail)+" S:1"));
						statusText.setVisibility(View.VISIBLE);
						logText.setVisibility(View.GONE);
					}
					break;
				case -2:
					logText.setVisibility(View.GONE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					errorIcon.setVisibility(View.VISIBLE);
					statusText.setText((getString(R.string.rsfail)+" S:2"));
					break;
				case -4:			// lgfail
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					errorIcon.setVisibility(View.VISIBLE);
					statusText.setVisibility(View.VISIBLE);
					statusText.setText(getString(R.string.lgfail));
					logText.setVisibility(View.GONE);
					// Clearing the token means goBack passes BKRS no token after a login failure
					// or a disabled account.
					userToken = null;
					break;
				case -6:			// accDisable
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					errorIcon.setVisibility(View.VISIBLE);
					statusText.setVisibility(View.VISIBLE);
					statusText.setText(getString(R.string.accDisableTemp));
					logText.setVisibility(View.GONE);
					userToken = null;
					break;
				case -8:			// appFail
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					errorIcon.setVisibility(View.VISIBLE);
					statusText.setText(getString(R.string.error));
					logText.setVisibility(View.GONE);
					break;
				case -10:
					logText.setVisibility(View.GONE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					errorIcon.setVisibility(View.VISIBLE);
					statusText.setText(R.string.dtValidateF);
					break;
				case -12:
					logText.setVisibility(View.GONE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					errorIcon.setVisibility(View.VISIBLE);
					statusText.setText(R.string.rejectRs);
					break;
				case 1: 			// complete
					logText.setVisibility(View.GONE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					okIcon.setVisibility(View.VISIBLE);
					statusText.setText(getString(R.string.rsSucc));
					break;
				// Set one second after a page commits. The next page or phase gets a fresh retry
				// budget and a restarted animation, which also renews the 180-second window.
				case 9:
					state=0;
					retryCount = 0;
					progressIcon.startAnimation(spinAnimation);
					switch(phase) {
					case 1:
						logBuffer += "OK\n";
						logText.setText((logBuffer+=getString(R.string.PF)+" ...... "));
						fetchBatch(pfCount);
						break;
					case 2:
						logBuffer += "OK\n";
						logText.setText((logBuffer+=getString(R.string.archive)+": "+
								pageDone+'/'+totalPages+" ...... "));
						fetchPage(caCount);
						break;
					case 3:
						logBuffer += "OK\n";
						logText.setText((logBuffer+=getString(R.string.pgRecord)+": "+
								pageDone+'/'+totalPages+" ...... "));
						fetchPage(crCount);
						break;
					case 4:
						logBuffer += "OK\n";
						logText.setText((logBuffer+=getString(R.string.notesr)+" ...... "));
						fetchPage(cnCount);
						break;
					}
					break;
				// Set once the last phase has no pages left; verification runs here on the main
				// thread.
				case 11:
					state = 0;
					logBuffer += "OK\n"+getString(R.string.dtValidate)+" ...... \n";
					logText.setText(logBuffer);
					verifyLocalCounts();
					break;
				// Set after a phase 8 reply with records. The spinner stops, and the retry button,
				// relabelled OK, waits for the user to start phase 1 while the date from saveStats
				// is shown.
				case 12:
					state = 0;
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					logBuffer += "OK\n\n"+getString(R.string.confirmRs)+"\n"+resultDate+"\n";
					retryButton.setText(getString(R.string.btOk));
					retryButton.setVisibility(View.VISIBLE);
					logText.setText(logBuffer);
					break;
				// Unknown states are ignored and statusText is left as it is.
				default:
					return;
				}
				// State 0 means a fetch is in flight, so statusText stays hidden.
				if (state != 0)
					statusText.setVisibility(View.VISIBLE);
			}
		});
	}

	// Single request for the whole record set, compressed when it is large
	private void fetchBatch(int recordCount) {
		// Phase 1 is never paged: 10 records or fewer go plain and 11 or more go compressed, both
		// with start and count 0.
		if (recordCount > pageThreshold) {
			startFetch(true, 0, 0);
		} else {
			startFetch(false, 0, 0);
		}
	}

	// Paged request; only a small last page goes uncompressed
	private void fetchPage(int recordCount) {
		// Fewer than 10 records, or a single page, are fetched unpaged with start and count 0, and
		// other pages send pageOffset and pageSize. Example: 12000 records give three pages, and
		// the last starts at 10000 with 2000 left, so it stays compressed; 10005 records would
		// leave 5 and go plain.
		if (recordCount < pageThreshold) {
			startFetch(false, 0, 0);
			return;
		}
		if (totalPages == 1) {
			startFetch(true, 0, 0);
			return;
		}
		if (pageDone == totalPages) {
			if (recordCount - pageOffset < pageThreshold) {
				startFetch(false, pageOffset, pageSize);
				return;
			}
			startFetch(true, pageOffset, pageSize);
			return;
		}
		startFetch(true, pageOffset, pageSize);
	}

	// Writes the received rows of the current phase and decides on the next step
	final void insertRows() {
		// last is the index of the final split element: phases 1, 2 and 4 insert up to but
		// excluding it, and phase 3 includes it.
		int last = rows.length - 1;
		SQLiteDatabase db = null;
		try {
			if (dbHelper == null) {
				dbHelper = new SportDbHelper(this, "SP30859.db3", 8);
			}
			db = dbHelper.getReadableDatabase();
			// The page's inserts and the optional reset share one transaction, so any failure
			// leaves the tables as they were before this page.
			db.beginTransaction();
			// resetPending is true for the first page after onCreate, so the old rows of all four
			// tables go in the same transaction as that page.
			if (resetPending) {
				db.execSQL("DELETE FROM SP308NDBRBKT");
				db.execSQL("DELETE FROM SP308PGSRBKT");
				db.execSQL("DELETE FROM SP308IRBKT");
				db.execSQL("DELETE FROM Sp308PFtBKT");
			}
			switch (phase) {
			case 1: {
				SQLiteStatement statement = db.compileStatement("insert into Sp308PFtBKT values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				for (int row = 0; row < last; row++) {
					// Columns are split on "*". Any parse error throws, which rolls the page back
					// and sets state -1.
					String[] cols = rows[row].split("\\*");
					statement.bindLong(1, Long.parseLong(cols[0]));
					statement.bindString(2, cols[1]);
					statement.bindLong(3, Long.parseLong(cols[2]));
					statement.bindString(4, cols[3]);
					statement.bindString(5, cols[4]);
					statement.bindDouble(6, Double.parseDouble(cols[5]));
					statement.bindDouble(7, Double.parseDouble(cols[6]));
					statement.bindString(8, cols[7]);
					statement.bindDouble(9, Double.parseDouble(cols[8]));
					statement.bindString(10, cols[9]);
					statement.bindLong(11, Long.parseLong(cols[10]));
					statement.bindDouble(12, Double.parseDouble(cols[11]));
					statement.bindDouble(13, Double.parseDouble(cols[12]));
					statement.bindDouble(14, Double.parseDouble(cols[13]));
					statement.bindLong(15, Long.parseLong(cols[14]));
					statement.executeInsert();
				}
				// The next phase is the first later table that has records; with none left, state
				// 11 starts verification with no delay.
				if (caCount > 0) {
					startPhase(2);
				} else if (crCount > 0) {
					startPhase(3);
				} else if (cnCount > 0) {
					startPhase(4);
				} else {
					state = 11;
					break;
				}
				// State 9 is set one second later, after this transaction has ended, and the next
				// animation cycle then starts the fetch.
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						state = 9;
					}
				}, 1000L);
				break;
			}
			case 2: {
				SQLiteStatement statement = db.compileStatement("insert into SP308IRBKT values (?,?,?,?,?,?,?,?,?,?,?,?)");
				for (int row = 0; row < last; row++) {
					String[] cols = rows[row].split("\\*");
					statement.bindLong(1, Long.parseLong(cols[0]));
					statement.bindLong(2, Long.parseLong(cols[1]));
					statement.bindString(3, cols[2]);
					statement.bindString(4, cols[3]);
					statement.bindDouble(5, Double.parseDouble(cols[4]));
					statement.bindDouble(6, Double.parseDouble(cols[5]));
					statement.bindDouble(7, Double.parseDouble(cols[6]));
					statement.bindLong(8, Long.parseLong(cols[7]));
					statement.bindDouble(9, Double.parseDouble(cols[8]));
					statement.bindDouble(10, Double.parseDouble(cols[9]));
					statement.bindDouble(11, Double.parseDouble(cols[10]));
					statement.bindString(12, cols[11]);
					statement.executeInsert();
				}
				// pageDone starts at 1, so with three pages it becomes 2, 3 and then 4. Only the
				// step past totalPages moves to the next phase; otherwise pageOffset advances and
				// the same phase continues.
				if (++pageDone <= totalPages) {
					pageOffset += pageSize;
				} else if (crCount > 0) {
					startPhase(3);
				} else if (cnCount > 0) {
					startPhase(4);
				} else {
					state = 11;
					break;
				}
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						state = 9;
					}
				}, 1000L);
				break;
			}
			case 3: {
				SQLiteStatement statement = db.compileStatement("insert into SP308PGSRBKT values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				for (int row = 0; row <= last; row++) {
					String[] cols = rows[row].split("\\*");
					statement.bindLong(1, Long.parseLong(cols[0]));
					statement.bindLong(2, Long.parseLong(cols[1]));
					// Columns 2 to 11 are bound as text into parameters 3 to 12.
					for (int col = 2; col < 12; col++) {
						statement.bindString(col + 1, cols[col]);
					}
					statement.bindLong(13, Long.parseLong(cols[12]));
					// Rows with only 13 columns get 0 in the last column.
					if (cols.length > 13) {
						statement.bindLong(14, Long.parseLong(cols[13]));
					} else {
						statement.bindLong(14, 0L);
					}
					statement.executeInsert();
				}
				if (++pageDone <= totalPages) {
					pageOffset += pageSize;
				} else if (cnCount > 0) {
					startPhase(4);
				} else {
					state = 11;
					break;
				}
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						state = 9;
					}
				}, 1000L);
				break;
			}
			case 4: {
				SQLiteStatement statement = db.compileStatement("insert into SP308NDBRBKT values (?,?,?)");
				for (int row = 0; row < last; row++) {
					// Phase 4 has its own column separator in place of "*", just as
					// BatchResultHandler splits its rows on its own separator in place of "^".
					String[] cols = rows[row].split("_-QVWX");
					statement.bindLong(1, Long.parseLong(cols[0]));
					statement.bindString(2, cols[1]);
					statement.bindLong(3, Long.parseLong(cols[2]));
					statement.executeInsert();
				}
				if (++pageDone <= totalPages) {
					pageOffset += pageSize;
				} else {
					state = 11;
					break;
				}
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						state = 9;
					}
				}, 1000L);
				break;
			}
			}
			db.setTransactionSuccessful();
			// The reset counts as done only once it is committed with the page.
			resetPending = false;
		} catch (Exception ex) {
			// A failure skips the page counters and the resetPending update and reports -1, so the
			// retry path fetches the same page again.
			state = -1;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}

	// Switches to the given phase and computes its page count
	private void startPhase(int nextPhase) {
		if (nextPhase == 2) {
			phase = 2;
			// The page count is the ceiling of count / pageSize: 12000 records give 2 and then 3
			// for the remainder, while exactly 10000 give 2.
			totalPages = caCount / pageSize;
			if (caCount % pageSize != 0) {
				totalPages++;
			}
		} else if (nextPhase == 3) {
			phase = 3;
			totalPages = crCount / pageSize;
			if (crCount % pageSize != 0) {
				totalPages++;
			}
		} else if (nextPhase == 4) {
			phase = 4;
			totalPages = cnCount / pageSize;
			if (cnCount % pageSize != 0) {
				totalPages++;
			}
		}
		// pageDone is 1-based, and pageOffset restarts at record 0 for the new table.
		pageDone = 1;
		pageOffset = 0;
	}

	// Stores the server's record counts and time range; true if there is anything to restore
	@SuppressLint("SimpleDateFormat")
	final boolean saveStats() {
		SharedPreferences.Editor editor = prefs.edit();
		// With no records both range texts become "N/A" and resultDate keeps its old value; the
		// state 12 message only appears when records exist.
		int total = pfCount + caCount + crCount + cnCount;
		if (total == 0) {
			editor.putString("lbkd21", "N/A");
			editor.putString("lbkd22", "N/A");
		} else {
			Calendar calendar = Calendar.getInstance();
			// Server times are in seconds; multiplying by 1000 gives the milliseconds Calendar
			// expects.
			calendar.setTimeInMillis(firstTime * 1000L);
			editor.putString("lbkd21", resultDate = new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(calendar.getTime()));
			calendar.setTimeInMillis(lastTime * 1000L);
			editor.putString("lbkd22", new SimpleDateFormat("MMM dd  yyyy, HH:mm").format(calendar.getTime()));
		}
		editor.putInt("intCPCount", pfCount);
		editor.putInt("intCACount", caCount);
		editor.putInt("intCRCount", crCount);
		editor.putInt("intCNCount", cnCount);
		// commit() writes synchronously, so the counts are stored before the caller sets the next
		// state.
		editor.commit();
		return total > 0;
	}

	/**
	 * Compares each table's row count with the server counts. A mismatch sets -10, and a query
	 * failure opens the error report dialog and leaves state at 0. A match hands over to
	 * LegacyDataMigrator with true.
	 */
	private void verifyLocalCounts() {
		int[] counts = new int[4];
		String[] queries = {String.format("select count(1) from %s;)", "Sp308PFtBKT"),
				String.format("select count(1) from %s;)", "SP308IRBKT"),
				String.format("select count(1) from %s;)", "SP308PGSRBKT"),
				String.format("select count(1) from %s;)", "SP308NDBRBKT")};
		boolean countsMatch = false;
		Cursor cursor = null;
		try {
			if (dbHelper == null) {
				dbHelper = new SportDbHelper(this, "SP30859.db3", 8);
			}
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			for (int table = 0; table < 4; table++) {
				cursor = db.rawQuery(queries[table], null);
				cursor.moveToFirst();
				counts[table] = cursor.getInt(0);
				cursor.close();
			}
			countsMatch = (counts[0] == pfCount && counts[1] == caCount && counts[2] == crCount && counts[3] == cnCount);
			if (!countsMatch) {
				state = -10;
			}
		} catch (Exception ex) {
			showErrorReport(getString(R.string.error1), "--E8B3--\n" + ex.toString());
			return;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (countsMatch) {
			new LegacyDataMigrator(this, true);
		}
	}

	/**
	 * Without a network, the failure is reported through state -1, so the callback applies the
	 * same retry rules as a failed transfer; otherwise a new BatchFetchThread carries the request.
	 */
	private void startFetch(boolean compressed, int start, int count) {
		if (!DeviceUtils.isNetworkConnected(this)) {
			Toast.makeText(this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
			state = -1;
			return;
		}
		new BatchFetchThread(this, compressed, start, count).start();
	}

	// Error dialog offering to send a report by e-mail
	private void showErrorReport(String message, final String details) {
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The report holds the details, a separator, then phone model, language
						// and OS release; if no mail app can be started, the exception is ignored.
						String report = details + "--------\n";
						try {
							report = report + "Phone Model: " + Build.MODEL + "\n";
							report = report + "Language: " + getString(R.string.TNLanguage) + "\n";
							report = report + "Release : " + Build.VERSION.RELEASE + "\n\n";
							Intent intent = new Intent(Intent.ACTION_SENDTO);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, "[Err: " + getString(R.string.app_name) + "]");
							intent.putExtra(Intent.EXTRA_TEXT, report);
							intent.setData(Uri.parse("mailto:support@runner.example"));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (Exception ignore) { }
					}
				}).setNegativeButton(getString(R.string.ignore), null).create().show();
	}


	// Entry point: mode 1 hands over to LegacyDataMigrator, otherwise the record counts are queried
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bkrestore_act1);
		prefs = getSharedPreferences("Profile",MODE_PRIVATE);

		Intent intent = this.getIntent();
		Bundle b=null;
		if (intent != null)
			b = intent.getExtras();
		// Extras carry the user token, pixel size, mode and login flag; without extras they keep
		// their defaults, and mode 0 takes the restore path.
		if (b!=null) {
			userToken = b.getString("UNPD1235");
			dipPx = b.getInt("intpxOfDIP");
			mode = b.getInt("bkt222");
			loggedIn = b.getBoolean("lgi222");
		}

        mainLayout = (LinearLayout) findViewById(R.id.loMain);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

		try {
			// A failed helper creation is ignored here; insertRows and verifyLocalCounts create
			// the helper again when it is null.
			dbHelper = new SportDbHelper(this,"SP30859.db3",8);
		} catch (Exception ignore) { }

		// The log starts with the connecting label, which the first later step closes with "OK".
		logBuffer = getString(R.string.connSer)+" ...... ";
		buildLayout();

		if (mode==1) {
			new LegacyDataMigrator(this, false);
		} else {
			userId = prefs.getString("UNPD1240", "");
			delimiter = prefs.getString("fc46Vv", "fc46Vv");

			baseUrl = prefs.getString("FEHOIEhhfdfe", "https://runner.example");

			// These stored counts are replaced by the phase 8 reply before any download starts.
			pfCount = prefs.getInt("intCPCount",0);
			caCount = prefs.getInt("intCACount",0);
			crCount = prefs.getInt("intCRCount",0);
			cnCount = prefs.getInt("intCNCount",0);
			resetPending = true; // flush stale data before next import

			// An empty key means encoding failed, so state -1 is shown without any request; phase
			// is still 0, so no retry is offered.
			sessionToken = buildKey(delimiter);
			if (sessionToken.equals("")) {
				state = -1;
				return;
			}
			// Phase 8 gets short timeouts in the fetch thread, and BatchResultHandler parses its
			// reply as counts.
			phase = 8;
			startFetch(false,0,0);		// initial count query goes uncompressed
		}
	}


	/**
	 * Closes the database helper and returns to BKRS with the token, login flag and pixel size.
	 */
	private void goBack() {
		if (dbHelper!= null){
			dbHelper.close();
			dbHelper=null;
		}
		Intent intent = new Intent(getApplicationContext(), BKRS.class);
		intent.putExtra("UNPD1235", userToken);
        intent.putExtra("lgi222", loggedIn);
        intent.putExtra("intpxOfDIP", dipPx);
        startActivity(intent);
        finish();
	}


	/**
	 * Only the first event of a held back key counts, so goBack runs once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// physical back key
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Joins userId, the separator and userToken, passes the UTF-8 bytes through ByteCodec.decode
	 * with Base64.NO_WRAP and returns the result as UTF-8 text, or an empty string when the
	 * encoding is unsupported.
	 */
	private String buildKey(String separator) {
		String derivedKey = userId+separator+userToken;
		try {
			byte[] b = derivedKey.getBytes("UTF-8");
			byte[] decoded = ByteCodec.decode(b, Base64.NO_WRAP);
			return new String(decoded, "UTF-8");
		} catch (UnsupportedEncodingException ignore) { }
		return "";
	}

}
