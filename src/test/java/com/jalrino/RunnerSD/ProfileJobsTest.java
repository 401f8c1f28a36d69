/*
 * Holds the helpers the other main-screen tests import statically, and tests for profiles,
 * archive/reset and the rating prompt. open() builds an activity and keeps its controller in
 * running, so that next() and leave() can tear screens down the way the system does. Every click
 * helper idles the main looper afterwards, so posted work, dialogs and toasts exist before the
 * test reads them. Dialog helpers always act on the latest dialog shown. db() and row() open the
 * same database file and version as the app, and the preferences live in the "Profile" file, so
 * data written here is what the activities read.
 */
package com.jalrino.RunnerSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import runnerserver.RunnerServer;

/** Jobs 2 (profiles), 4 (archive/reset) and 11 (rating prompt), from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	// ---- helpers shared by the main-screen tests ----

	static Application app() { return RuntimeEnvironment.getApplication(); }

	static String str(int id) { return app().getString(id); }

	static SharedPreferences prefs() { return app().getSharedPreferences("Profile", Context.MODE_PRIVATE); }

	/** Writes "Profile" preferences as key, value pairs. */
	static void put(Object... kv) {
		// kv alternates key and value. The value's runtime type picks the put method, and any
		// other type is cast to Boolean, which throws ClassCastException. An odd-length kv throws
		// ArrayIndexOutOfBoundsException.
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < kv.length; i += 2) {
			String k = (String) kv[i];
			Object v = kv[i + 1];
			if (v instanceof String) e.putString(k, (String) v);
			else if (v instanceof Integer) e.putInt(k, (Integer) v);
			else if (v instanceof Float) e.putFloat(k, (Float) v);
			else if (v instanceof Long) e.putLong(k, (Long) v);
			else e.putBoolean(k, (Boolean) v);
		}
		// commit() writes synchronously, so an activity built right after sees the values.
		e.commit();
	}

	/** The main screen after the first run, its first-launch hints already seen. */
	static Profile main(Object... kv) {
		// Written before the caller's pairs, so a caller can still override either key.
		put("FSLBLN3", false, "blnLaunchR", false);
		put(kv);
		return (Profile) open(Robolectric.buildActivity(Profile.class));
	}

	/**
	 * Maps each activity opened through open() to its controller. leave() removes the entry when
	 * it drives the teardown.
	 */
	static final Map<Activity, ActivityController<?>> running = new HashMap<>();

	static Activity open(ActivityController<?> c) {
		// setup() runs create, start and resume before the controller is recorded.
		running.put(c.setup().get(), c);
		idle();
		return c.get();
	}

	/** The system's part when a screen goes away: pause, stop, destroy. */
	static void leave(Activity a) { running.remove(a).pause().stop().destroy(); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void idleFor(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

	static void until(BooleanSupplier done) {
		// Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper between checks
		// so callbacks from background work can run. If the condition is still false, the final
		// assert fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Builds the activity that a started, as the system would, closing a if it finished. */
	static Activity next(Activity a) {
		// Idling first lets a click's posted startActivity run before the intent is read.
		idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		// Only a finishing activity that open() built is torn down. Others are left alone, so
		// leave() never meets a missing entry.
		if (a.isFinishing() && running.containsKey(a)) leave(a);
		try {
			return open(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
					.asSubclass(Activity.class), i));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static View dialog() {
		idle();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** The first view under root showing exactly this text. */
	static TextView text(View root, String s) {
		// Depth-first, in child order, matching the whole text exactly. Returns null when no view
		// matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(s)) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = text(((ViewGroup) root).getChildAt(i), s);
				if (t != null) return t;
			}
		}
		return null;
	}

	static void click(View root, String s) {
		TextView t = text(root, s);
		// Fails with the text that was looked for, rather than a NullPointerException.
		if (t == null) fail("no view shows " + s);
		t.performClick();
		idle();
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** Picks an entry of the list dialog on top. */
	static void item(int i) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
		idle();
	}

	/** Presses a button of the alert dialog on top; its listener runs from the main looper. */
	static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	/** Profile i's row (title) or its panel (labels, buttons 100-102) on the portrait main screen. */
	static ViewGroup card(Activity a, int i, boolean panel) {
		ViewGroup list = (ViewGroup) ((ViewGroup) a.findViewById(R.id.svProfile)).getChildAt(0);
		// Under svProfile, rows and panels alternate: profile i's row is child 2i and its panel is
		// child 2i + 1, so profile 2's panel is child 5.
		return (ViewGroup) list.getChildAt(2 * i + (panel ? 1 : 0));
	}

	/** The app's database, as SportDbHelper opens it. */
	static SQLiteDatabase db() { return new SportDbHelper(app(), "SP30859.db3", 8).getWritableDatabase(); }

	/** The first row of a query, its columns joined by "|"; null when there is none. */
	static String row(String sql, Object... args) {
		String[] a = new String[args.length];
		// rawQuery takes string arguments, so each one is turned into text with String.valueOf.
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, a)) {
			// Returns null when the query yields no row, which the delete checks rely on.
			if (!c.moveToFirst()) return null;
			StringBuilder b = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) b.append('|').append(c.getString(i));
			return b.toString();
		}
	}

	/** A live track point and a note of record key, as the recording screen stores them. */
	static void track(long key, long time, float dist) {
		try (SQLiteDatabase db = db()) {
			// A live point: its _id is the sample time, sportPK is the record key, and it carries
			// 0 in the archive column. Calories are dist × 0.05.
			db.execSQL("insert into SPS303 values(?, ?, 3.0, 2.5, 3.5, ?, 12.0, 11.0, 13.0, 25.5, 121.25, ?, 0, 90)",
					new Object[] {time, key, dist, dist * 0.05f});
			// "insert or replace" keeps a single note per record key when track is called twice.
			db.execSQL("insert or replace into SPS3N values(?, 'note', 0)", new Object[] {key});
		}
	}

	/** A profile's preferences with a live record of key: distance (m), seconds, start position. */
	static Object[] record(int i, String name, int type, long key, float dist, int sec) {
		// Flat key, value pairs ready for put(), all keys suffixed with profile index i.
		return new Object[] {"pfNam" + i, name, "pfType" + i, type, "spopkprf" + i, key, "pfTD" + i, dist,
				"pfTSec" + i, sec, "pfMXS" + i, 4.5f, "pfMXSDate" + i, ", (Mon 10:00)", "pfMXH" + i, 88f,
				"pfMXHD" + i, ", (---)", "latitude" + i, "25.5", "longitude" + i, "121.25"};
	}

	static EditText edit(View root) { return all(root, EditText.class).get(0); }

	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(root)) out.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
		}
		return out;
	}

	static String label(Activity a, int profile, int label) {
		// Label n is panel child n + 1, except label 4, which skips one more child and reads child
		// 6.
		return ((TextView) card(a, profile, true).getChildAt(label + 1 + (label == 4 ? 1 : 0))).getText().toString();
	}

	static void ok() { click(dialog(), str(R.string.btOk)); }

	@Test
	public void createSelectEditDeleteProfilesKeptAcrossRestart() {
		Profile p = main("btyProfileSize", 1, "pfNam0", "Walk", "pfType0", 0, "btyU", 2);
		View root = p.getWindow().getDecorView();
		// create: a cycling profile, a name with ^ refused, target skipped
		click(root, 2000);
		click(dialog(), 101);
		edit(dialog()).setText("Ri^de");
		ok();
		// The refused name is answered with a toast listing the bad character, and the name dialog
		// stays open for a new entry.
		assertEquals(str(R.string.invalidChar) + "\n* ^", toast());
		edit(dialog()).setText("Ride");
		ok();
		click(dialog(), str(R.string.skip));
		// a running profile with a 3 mile target
		click(root, 2000);
		click(dialog(), 100);
		edit(dialog()).setText("Run");
		ok();
		ok();
		click(dialog(), 10);
		edit(dialog()).setText("3");
		click(dialog(), 1);
		// Label 2 shows the target and label 3 its progress. No distance is recorded yet, so
		// progress is 0 %.
		assertEquals(str(R.string.target) + ": 3 mi", label(p, 2, 2));
		assertEquals("0 %", label(p, 2, 3));
		// select the first, rename it, take a recent colour and a preset text colour
		card(p, 0, false).getChildAt(1).performClick();
		click(root, 2002);
		item(0);
		edit(dialog()).setText("Hike");
		ok();
		click(root, 2002);
		item(1);
		click(dialog(), 0); // #BCE27F
		ok();
		click(root, 2002);
		item(2);
		click(dialog(), 1); // #A9A9A9
		ok();
		// delete "Ride"
		card(p, 1, false).getChildAt(1).performClick();
		click(root, 2001);
		ok();
		// font size 20, numbers hidden
		click(root, 2006);
		item(1);
		// The test expects progress 10 to give a text size of 20.
		all(dialog(), SeekBar.class).get(0).setProgress(10);
		ok();
		click(root, 2006);
		item(5);
		assertEquals("Hike", ((TextView) card(p, 0, false).getChildAt(1)).getText().toString());
		// The second main() is a fresh Profile reading the same preferences, so every change must
		// have been saved.
		leave(p);

		p = main();
		assertEquals("Hike", ((TextView) card(p, 0, false).getChildAt(1)).getText().toString());
		assertEquals("Run", ((TextView) card(p, 1, false).getChildAt(1)).getText().toString());
		assertEquals(str(R.string.target) + ": 3 mi", label(p, 1, 2));
		assertEquals(20f, ((TextView) card(p, 1, true).getChildAt(5 + 1)).getTextSize(), 0.5f);
		assertEquals(0xFFBCE27F, prefs().getInt("pfColor0", 0));
		assertEquals(0xFFA9A9A9, prefs().getInt("pfCTXColor0", 0));
		assertEquals(1, prefs().getInt("pfType1", 0));
		// The 3 mi target is stored in metres: 3 × 1609.344 = 4828.03.
		assertEquals(4828.03f, prefs().getFloat("tgf1", 0), 0.01f);
		// the last profile is never deleted
		click(p.getWindow().getDecorView(), 2001);
		ok();
		// After the first delete only one profile is left, so a second delete is refused with a
		// toast.
		click(p.getWindow().getDecorView(), 2001);
		assertEquals(str(R.string.err1LessManyR), toast());
		// The count is read only after onPause has run on the screen.
		p.onPause();
		assertEquals(1, prefs().getInt("btyProfileSize", 0));
	}

	@Test
	public void archiveTheActiveRecordThenResetAnother() {
		// Two record keys 100 s apart, each given one live point and a note by track().
		long run = 1_700_000_000_000L, ride = 1_700_000_100_000L;
		track(run, run + 1000, 10f);
		track(ride, ride + 1000, 20f);
		put(record(0, "Run", 1, run, 5000f, 2000));
		put(record(1, "Ride", 2, ride, 1000f, 300));
		Profile p = main("btyProfileSize", 2);
		click(card(p, 0, true), 101);
		assertNotNull(text(dialog(), str(R.string.saveArc) + " ?\n'1. Run'"));
		ok();
		// Archiving copies the profile's record into SP308R: ", (Mon 10:00)" is stored as "Mon
		// 10:00", ", (---)" as an empty string, and 5000 m and 2000 s unchanged.
		assertEquals(run + "|1||Mon 10:00|4.5|5000|88|2000|25.5|121.25|350|Run",
				row("select _id, sportType, strMaxHD, strMaxSPD, flMSpeed, flTDist, flMHeight, totTime, oldLat, oldLon, calories, notes from SP308R"));
		// Both the point and the note of the archived record are marked archived rather than
		// deleted.
		assertEquals("1|1", row("select s.arc, n.arc from SPS303 s, SPS3N n where s.sportPK = n._id and n._id = ?", run));
		assertEquals(1, all(card(p, 0, true).getRootView(), ListView.class).get(0).getCount());
		// The totals dialog adds Ride's live 1000 m to the archived 5000 m and shows 6.
		SettingsJobsTest.menu(p, 2004, 0); // totals: Ride's 1 km and the archived 5 km
		assertEquals("6", ((TextView) dialog().findViewById(R.id.tvV)).getText().toString());
		ok();
		// the record starts again, so there is nothing left to archive
		click(card(p, 0, true), 101);
		assertEquals("^_^?", toast());
		card(p, 1, false).getChildAt(1).performClick();
		// Ride was selected just before, so button 100 on its panel resets Ride. Its points and
		// note are deleted, and no history row is added.
		click(card(p, 1, true), 100);
		ok();
		assertEquals(str(R.string.btRecordReset), toast());
		assertEquals(null, row("select * from SPS303 where sportPK = ?", ride));
		assertEquals(null, row("select * from SPS3N where _id = ?", ride));
		p.onPause();
		assertEquals(0f, prefs().getFloat("pfTD0", -1), 0);
		assertEquals(0, prefs().getInt("pfTSec1", -1));
		// The archived profile starts a new record under a key later than the archived one.
		assertTrue(prefs().getLong("spopkprf0", run) > run);
		assertEquals("1", row("select count(*) from SP308R"));
	}

	@Test
	public void failedArchiveKeepsTheLiveRecord() {
		long run = 1_700_000_000_000L;
		// Writing the same key into history first makes the archive's insert fail.
		HistoryJobsTest.archived(run, "Run", 5000f); // the record's key is in the history already
		put(record(0, "Run", 1, run, 5000f, 2000));
		Profile p = main("btyProfileSize", 1);
		click(card(p, 0, true), 101);
		ok();
		assertEquals(str(R.string.error1), message());
		p.onPause();
		// After the failure, the live distance of 5000 m is still in the preferences.
		assertEquals(5000f, prefs().getFloat("pfTD0", 0), 0);
	}

	@Test
	public void ratingPromptOnBackAtQualifyingLaunches() throws Exception {
		// The first launch case is the one with location permission granted.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// launch 3 of a user with GPS: four stars open the store
		Profile p = main("usCN", 2, "KIi23sd", true, "btyProfileSize", 1, "pfNam0", "Run");
		p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(!p.isFinishing());
		all(dialog(), RatingBar.class).get(0).setRating(4);
		// Four stars followed by ">" open the store page and finish the screen.
		click(dialog(), ">");
		assertEquals("market://details?id=com.jalrino.RunnerSD", shadowOf(p).getNextStartedActivity().getDataString());
		assertTrue(p.isFinishing());
		leave(p);
		// launch 4: Back just closes
		p = main();
		p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(p.isFinishing());
		leave(p);
		// launch 5: two stars ask for a comment, which is sent as a report
		RunnerServer server = AppStart.startServer();
		try {
			// Points the app at a local RunnerServer so the comment's report can be checked.
			p = main("FEHOIEhhfdfe", "https://localhost:" + server.port());
			p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			all(dialog(), RatingBar.class).get(0).setRating(2);
			click(dialog(), ">");
			assertTrue(!p.isFinishing());
			edit(dialog()).setText("More maps");
			click(dialog(), "> " + str(R.string.comment));
			assertEquals(str(R.string.thankSuggest), toast());
			assertTrue(p.isFinishing());
			// The report arrives asynchronously, so until() polls, idling the looper, until the
			// server records it.
			until(() -> server.reports.containsKey("14"));
			assertEquals("[More maps]", server.reports.get("14").toString());
		} finally {
			// Stops the server even when an assertion above fails.
			server.stop();
		}
	}
}
