/*
 * Tests the local backup, restore and backup-info screens reached from Profile through BKRS.
 * Before each test, seed() writes two profiles into the "Profile" preferences and history rows,
 * track points and a note into the app database. openBkrs() launches Profile and follows its tool
 * button to BKRS. click() then follows each started intent and builds the next screen with the
 * same intent, as the system would. counts() and dump() read the tables back, so the tests can
 * compare live tables with the backup tables, and tables and preferences before and after a
 * restore.
 */
package com.jalrino.RunnerSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Local backup, local restore and backup info, each reached from Profile's save icon through BKRS. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
	/**
	 * Set in setUp before every test. RobolectricTestRunner gives each test a fresh application,
	 * so the seeded data never leaks between tests.
	 */
	Context app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("Profile", Context.MODE_PRIVATE);
		// Each test starts from the same two profiles, two history rows, three points and one
		// note.
		seed(app);
	}

	/** Two profiles with history, points and a note, as the app keeps them. */
	static void seed(Context app) {
		// FSLBLN3 is the same key main() in ProfileJobsTest clears before opening the main screen.
		// commit() at the end writes every key at once.
		SharedPreferences.Editor e = app.getSharedPreferences("Profile", Context.MODE_PRIVATE).edit().putBoolean("FSLBLN3", false).putInt("btyProfileSize", 2);
		String[] names = {"Morning run", "Ride"};
		for (int i = 0; i < 2; i++) {
			// Each profile's keys end in its index. Profile 0's record key is 1000 and profile 1's
			// is 1001.
			e.putString("pfNam" + i, names[i]).putInt("pfType" + i, i + 1).putLong("spopkprf" + i, 1000L + i)
					.putString("pfCreateD" + i, "Jan 0" + (i + 1)).putString("pfLastRec" + i, "Feb 0" + (i + 1))
					.putFloat("pfTD" + i, 1234.5f * (i + 1)).putFloat("pfMXS" + i, 4.5f).putString("pfMXSDate" + i, ", (Feb 01)")
					.putFloat("pfMXH" + i, 88f).putString("pfMXHD" + i, ", (---)").putInt("pfTSec" + i, 600 + i)
					.putString("latitude" + i, "25.5").putString("longitude" + i, "121.25")
					.putFloat("tgf" + i, 5000f).putInt("tgc" + i, 1);
		}
		e.commit();
		// The same file name and version the other tests pass to SportDbHelper, so the activities
		// open the same database.
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getWritableDatabase();
		db.execSQL("insert into SP308R values(1700000000000, null, 1, ', (---)', ', (Feb 01)', 4.5, 3000, 88, 900, 25.5, 121.25, 210, 'Park')");
		db.execSQL("insert into SP308R values(1700000500000, null, 2, ', (---)', ', (Feb 02)', 9, 12000, 40, 2400, 25.6, 121.3, 400, 'Hill')");
		// These two points belong to profile 0's live record 1000 and carry 0 in the
		// second-to-last column. The third point belongs to the second history record and carries
		// 1 there.
		db.execSQL("insert into SPS303 values(1700000000000, 1000, 3.1, 2.9, 3.3, 10, 12, 11, 13, 25.5, 121.25, 1, 0, 90)");
		db.execSQL("insert into SPS303 values(1700000001000, 1000, 3.2, 3.0, 3.4, 13, 12, 12, 12, 25.50003, 121.25, 1.3, 0, 95)");
		db.execSQL("insert into SPS303 values(1700000500000, 1700000500000, 5, 4, 6, 30, 40, 39, 41, 25.6, 121.3, 2, 1, 180)");
		// The note holds a newline, so the dump comparison also covers multi-line text.
		db.execSQL("insert into SPS3N values(1700000000000, 'windy\nand cold', 1)");
		db.close();
	}

	@Test
	public void localBackupFillsBackupTables() {
		// Button 200 on BKRS starts BKRSLoad2L, and building it with setup() runs the backup.
		Activity loader = click(openBkrs(), 200);
		assertTrue(loader instanceof BKRSLoad2L);
		// In the order given: one backup row per profile (2), both history rows (2), all three
		// points (3) and the note (1).
		assertEquals("2 2 3 1", counts("Sp308PFtBK", "SP308IRBK", "SP308PGSRBK", "SP308NDBRBK"));
		// dump() skips sportRecordID, so each backup table must match its source in every other
		// column and in _id order.
		assertEquals(dump("SP308R", "SPS303", "SPS3N"), dump("SP308IRBK", "SP308PGSRBK", "SP308NDBRBK"));
		// The backup sets lbkd20 to something other than "N/A". The info test later expects
		// deleting the backup to put "N/A" back.
		assertTrue(!"N/A".equals(prefs.getString("lbkd20", "N/A")));
	}

	@Test
	public void localRestoreBringsBackProfilesHistoryAndPoints() {
		// Snapshots taken before any change, so the restore can be checked against them exactly.
		String tables = dump("SP308R", "SPS303", "SPS3N");
		String profiles = profilePrefs(prefs);
		Activity bkrs = click(click(openBkrs(), 200), R.id.btnBack);

		// Damages every source table and the profile preferences after the backup, so each kind of
		// data must come back from the backup.
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getWritableDatabase();
		db.execSQL("delete from SP308R where notes = 'Hill'");
		db.execSQL("delete from SPS303");
		db.execSQL("update SPS3N set notes = 'calm'");
		db.close();
		prefs.edit().putString("pfNam0", "Renamed").putInt("btyProfileSize", 1).commit();

		Activity loader = click(bkrs, 202);
		assertTrue(loader instanceof BKRSLoad3L);
		// The test expects the restore screen to end in state 1.
		assertEquals(1, ((BKRSLoad3L) loader).state);
		// Back twice returns to Profile, which is started with the extra SD = "BKRS".
		Activity profile = click(click(loader, R.id.btnBack), R.id.btnBack);
		assertTrue(profile instanceof Profile);
		assertEquals("BKRS", profile.getIntent().getStringExtra("SD"));
		assertEquals(tables, dump("SP308R", "SPS303", "SPS3N"));
		assertEquals(profiles, profilePrefs(prefs));
	}

	@Test
	public void backupInfoShowsCountsAndDeletesLocalBackup() {
		Activity bkrs = click(click(openBkrs(), 200), R.id.btnBack);
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getWritableDatabase();
		// Emptying the live notes makes the live and backup counts differ, so the two columns on
		// the info screen can be told apart.
		db.execSQL("delete from SPS3N");
		db.close();
		Activity info = click(bkrs, 204);
		assertTrue(info instanceof BKRSLoad1);
		String texts = CloudJobsTest.texts(info.getWindow().getDecorView());
		// Live counts end in 0 notes and backup counts in 1, each as four lines.
		assertTrue(texts, texts.contains("|2\n2\n3\n0|") && texts.contains("|2\n2\n3\n1|"));

		// View 100 on the info screen asks for confirmation, and OK deletes the backup.
		info.findViewById(100).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		CloudJobsTest.find(confirm.getWindow().getDecorView(), app.getString(R.string.btOk)).performClick();
		assertEquals("0 0 0 0", counts("Sp308PFtBK", "SP308IRBK", "SP308PGSRBK", "SP308NDBRBK"));
		assertEquals("N/A", prefs.getString("lbkd20", ""));
		// Only the backup tables are emptied. The live tables keep 2 history rows, 3 points and
		// the emptied notes.
		assertEquals("2 3 0", counts("SP308R", "SPS303", "SPS3N"));
	}

	@Test
	public void cloudActionWithoutAccountAsksForLogin() {
		Activity bkrs = openBkrs();
		// No cloud account is seeded, so button 201 asks for a login instead of acting.
		bkrs.findViewById(201).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		CloudJobsTest.find(ask.getWindow().getDecorView(), app.getString(R.string.btOk)).performClick();
		Intent next = shadowOf(bkrs).getNextStartedActivity();
		assertEquals(CLDAcc.class.getName(), next.getComponent().getClassName());
		// BKRS finishes as it hands over to CLDAcc.
		assertTrue(bkrs.isFinishing());
	}

	/** Profile as the launcher starts it, then its save icon (tool button 2005). */
	Activity openBkrs() {
		// setup() takes Profile through create, start and resume, as a launcher start would.
		ActivityController<Profile> profile = Robolectric.buildActivity(Profile.class).setup();
		Activity bkrs = click(profile.get(), 2005);
		// Profile is torn down so that only BKRS stays active for the test.
		profile.pause().stop().destroy();
		assertTrue(bkrs instanceof BKRS);
		return bkrs;
	}

	/** Clicks the view and builds the activity it starts, as the system would. */
	static Activity click(Activity from, int id) {
		from.findViewById(id).performClick();
		// Idling runs work the click posted to the main looper, so the started intent is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			// The target class comes from the intent's component, and the activity is built with
			// that same intent. An unknown class fails the test as an AssertionError.
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	String counts(String... tables) {
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getReadableDatabase();
		for (String t : tables) {
			Cursor c = db.rawQuery("select count(1) from " + t, null);
			c.moveToFirst();
			// Counts are joined by single spaces in argument order, for example "2 2 3 1".
			sb.append(sb.length() > 0 ? " " : "").append(c.getInt(0));
			c.close();
		}
		db.close();
		return sb.toString();
	}

	String dump(String... tables) {
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getReadableDatabase();
		for (String t : tables) {
			Cursor c = db.rawQuery("select * from " + t + " order by _id", null);
			while (c.moveToNext()) {
				sb.append('\n');
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Every row starts on a new line and each column ends in "|". A NULL column
					// appends "null" through StringBuilder.
					if (!"sportRecordID".equals(c.getColumnName(i))) sb.append(c.getString(i)).append('|');
				}
			}
			c.close();
		}
		db.close();
		return sb.toString();
	}

	static String profilePrefs(SharedPreferences prefs) {
		StringBuilder sb = new StringBuilder().append(prefs.getInt("btyProfileSize", 0));
		String[] keys = {"pfNam", "pfType", "spopkprf", "pfCreateD", "pfLastRec", "pfTD", "pfMXS", "pfMXSDate", "pfMXH", "pfMXHD", "pfTSec", "latitude", "longitude", "tgf", "tgc"};
		for (int i = 0; i < prefs.getInt("btyProfileSize", 0); i++)
			for (String k : keys) sb.append('|').append(prefs.getAll().get(k + i));
		return sb.toString();
	}
}
