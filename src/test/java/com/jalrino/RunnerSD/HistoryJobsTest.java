/*
 * Tests the main screen's history list against records written straight into the app database.
 * archived() inserts a history row and one archived track point, and the test then opens Profile
 * through the helpers statically imported from ProfileJobsTest. names() reads the list's rows back
 * as text, and pick() drives the range dialog's paired date and time pickers. The test checks, in
 * order, the newest-first listing, a refused range, a valid range, opening an entry, deleting one
 * entry and deleting a whole range. All times are taken relative to the current clock so that the
 * range arithmetic holds on any day.
 */
package com.jalrino.RunnerSD;

import static com.jalrino.RunnerSD.ProfileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: the history drawer on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
	/**
	 * One day in milliseconds, 86,400,000.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	/** An archived record, as the archive step writes it, with one archived track point. */
	static void archived(long key, String name, float dist) {
		try (SQLiteDatabase db = db()) {
			// Columns in the order the archive check in ProfileJobsTest reads them. The calories
			// column is dist × 0.05, so 12345 m gives 617.25.
			db.execSQL("insert into SP308R values(?, null, 1, '', '', 4.5, ?, 88.0, 900, 25.5, 121.25, ?, ?)",
					new Object[] {key, dist, dist * 0.05f, name});
			// The point takes key + 1000 as its own _id, points at the record through sportPK and
			// carries arc 1. The live point written by the test carries 0 there.
			db.execSQL("insert into SPS303 values(?, ?, 3.0, 2.5, 3.5, ?, 12.0, 11.0, 13.0, 25.5, 121.25, 1.0, 1, 90)",
					new Object[] {key + 1000, key, dist});
		}
	}

	/** Picks a date and time in the range dialog's start (2005) or end (2006) button. */
	static void pick(View range, int button, long time) {
		// Splits the time into fields in the default time zone, so they match what the pickers
		// show.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// The button opens a date picker first, and confirming it opens a time picker, so the date
		// must be set and accepted before the time dialog exists.
		click(range, button);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		press(AlertDialog.BUTTON_POSITIVE);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** The names the history list shows, newest first. */
	static String names(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Passing a null convertView inflates a fresh row for each position, so every name is
			// read from its own view.
			b.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.spName)).getText()).append(' ');
		}
		// Names are space-joined, and trim drops the trailing space. An empty list gives "".
		return b.toString().trim();
	}

	@Test
	public void listFilterOpenAndDelete() {
		long now = System.currentTimeMillis();
		archived(now - 3 * DAY, "A", 3000f);
		archived(now - 2 * DAY, "B", 1500f);
		archived(now - DAY, "C", 12345f);
		// This point has arc 0, and its sportPK equals its own time, two days ago plus 5 ms, which
		// is inside the range picked later.
		try (SQLiteDatabase db = db()) { // a live point inside the range is not history
			db.execSQL("insert into SPS303 values(?, ?, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0)", new Object[] {now - 2 * DAY + 5, now - 2 * DAY + 5});
		}
		Profile p = main("btyProfileSize", 1, "pfNam0", "Run");
		ListView list = all(p.getWindow().getDecorView(), ListView.class).get(0);
		// C is one day old, B two and A three, so newest first reads "C B A".
		assertEquals("C B A", names(list));
		View c = list.getAdapter().getView(0, null, list);
		// 12345 m shows as 12.35 km, and the calories column 12345 × 0.05 = 617.25 shows as 617.
		assertEquals("12.35 km", ((TextView) c.findViewById(R.id.spDist)).getText().toString());
		assertEquals("617 Cal", ((TextView) c.findViewById(R.id.spCal)).getText().toString());

		// a start after the end is refused
		View history = text(p.getWindow().getDecorView(), "<--------- \n --------->");
		history.performClick();
		View range = dialog();
		// The start is 1.5 days ago and the end 2.5 days ago, so the start is later than the end
		// and OK only shows a toast.
		pick(range, 2005, now - DAY - DAY / 2);
		pick(range, 2006, now - 2 * DAY - DAY / 2);
		click(range, str(R.string.btOk));
		assertEquals(str(R.string.dateInv), toast());
		assertEquals("C B A", names(list));
		// from 2.5 days ago to 12 hours ago
		history.performClick();
		range = dialog();
		// 2.5 days ago to 12 hours ago takes in C (1 day) and B (2 days) but not A (3 days).
		pick(range, 2005, now - 2 * DAY - DAY / 2);
		pick(range, 2006, now - DAY / 2);
		click(range, str(R.string.btOk));
		assertEquals("C B", names(list));

		// open C
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		// next() builds the activity the click started, so its intent extras can be checked.
		SDetail detail = (SDetail) next(p);
		assertEquals(now - DAY, detail.getIntent().getLongExtra("sptid", 0));
		assertEquals("C", detail.getIntent().getStringExtra("sptnam"));

		// delete C alone
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
		assertNotNull(text(dialog(), str(R.string.resetW3)));
		ok();
		assertEquals("B", names(list));
		// Deleting C also removes its archived point, which is keyed by sportPK.
		assertEquals(null, row("select * from SPS303 where sportPK = ?", now - DAY));
		// delete the range: B and its archived points go, the live point and A stay
		assertTrue(history.performLongClick());
		assertNotNull(text(dialog(), str(R.string.dbClear)));
		ok();
		assertEquals("", names(list));
		assertEquals("1", row("select count(*) from SP308R"));
		assertEquals((now - 3 * DAY) + "|" + (now - 2 * DAY + 5), row("select min(sportPK), max(sportPK) from SPS303"));
	}
}
