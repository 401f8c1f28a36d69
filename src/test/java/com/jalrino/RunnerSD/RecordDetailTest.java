/*
 * Seeds one profile (the "Profile" preferences) and the SportDbHelper database with a live record
 * (LIVE) and an archived record (HIST) with their points, then drives SDetail under Robolectric.
 * SDetail is opened from Profile's history list, from its card, or from an intent built by
 * cardIntent. next idles the main looper and takes the activity SDetail started. first finds a
 * visible view by type, touch and drag feed the chart and the notes editor, and storedNotes reads
 * saved notes back from the database. The last two tests build GraphView alone and check its
 * layout, scale, zoom and cursor fields directly.
 */
package com.jalrino.RunnerSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the record detail (SDetail) reached from the history list and from the profile card. */
@RunWith(RobolectricTestRunner.class)
public class RecordDetailTest {
	/**
	 * Record keys. HIST keys the archived SP308R row and its points, and LIVE is profile 0's
	 * spopkprf0 and keys the live points. Each point's timestamp is built from its record key.
	 */
	static final long HIST = 1700000000000L, LIVE = 1700100000000L;
	Context app;
	SharedPreferences prefs;

	/** One profile with a live record, one archived record in the history, as Profile and RunSD write them. */
	@Before
	public void seed() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("Profile", Context.MODE_PRIVATE);
		// Profile 0 is a type-1 record of 12000 m in 3600 s, with top speed 6, height 55 and a
		// saved position. profileCardDetail reads this through the card. commit() makes the values
		// present before any activity is built.
		prefs.edit().putBoolean("FSLBLN3", false).putInt("btyProfileSize", 1).putInt("btyActiveProfile", 0)
				.putString("pfNam0", "Morning").putInt("pfType0", 1).putLong("spopkprf0", LIVE)
				.putFloat("pfTD0", 12000f).putFloat("pfMXS0", 6f).putString("pfMXSDate0", ", (Mar 03)")
				.putFloat("pfMXH0", 55f).putString("pfMXHD0", ", (---)").putInt("pfTSec0", 3600)
				.putString("latitude0", "25.5").putString("longitude0", "121.25").commit();
		// Same name and version as storedNotes and RecordingTest use, so all of them reach one
		// database file.
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getWritableDatabase();
		// 8046.72 m is exactly 5 miles (5 × 1609.344), which is why the detail shows "5 mi".
		// Calories come from Profile's own rule and are cut to two decimals with floor(x * 100) /
		// 100.
		db.execSQL("insert into SP308R values(?, null, 1, 'Feb 02', 'Feb 01', 5, 8046.72, 100, 3000, 25.5, 121.25, ?, 'Park')",
				new Object[] {HIST, Math.floor(Profile.calculateCalories(8046.72f, 3000, (byte) 1) * 100) / 100});
		// Latitude rises by 0.001 per point, so the third point (i = 2) sits at 25.502, 2000 m
		// along, facing 92. The chart assertions read these values.
		for (int i = 0; i < 5; i++) // a point a minute: speed 2+i m/s, i km so far, height 10+i m
			db.execSQL("insert into SPS303 values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 121.25, ?, 1, ?)", new Object[] {HIST + 60000L * i,
					HIST, 2 + i, 1.5 + i, 2.5 + i, 1000 * i, 10 + i, 9 + i, 11 + i, 25.5 + 0.001 * i, 50 * i, 90 + i});
		// Two live points. They differ from the archived points in the constant column that is 1
		// there and 0 here, which is the column RecordingTest filters as arc=0.
		for (int i = 0; i < 2; i++)
			db.execSQL("insert into SPS303 values(?, ?, 3, 2, 4, ?, 20, 20, 20, 25.6, 121.3, ?, 0, 180)",
					new Object[] {LIVE + 1000L * i, LIVE, 500 * i, 30 * i});
		// Closed here so the activities open their own connection to the file.
		db.close();
	}

	@Test
	public void historyRecordDetail() {
		// Unit system 2 (miles) and map choice 0, which makes imagem start MapPathAct.
		prefs.edit().putInt("btyU", 2).putInt("btyMapSelect", 0).commit();
		ActivityController<Profile> profile = Robolectric.buildActivity(Profile.class).setup();
		ListView history = first(profile.get().getWindow().getDecorView(), ListView.class);
		// Position 0 is the archived record, the only entry in the history list.
		history.performItemClick(history.getAdapter().getView(0, null, history), 0, history.getAdapter().getItemId(0));
		Intent toDetail = next(profile.get());
		ActivityController<SDetail> detail = Robolectric.buildActivity(SDetail.class, toDetail).setup();
		SDetail sd = detail.get();

		// 8046.72 m is 5 mi, shown without decimals.
		assertEquals("5 " + app.getString(R.string.unitmile), text(sd, R.id.tvTotDist));
		assertEquals("Park", text(sd, R.id.tvProfileName));
		// The top-speed line ends with the record's second date column, 'Feb 01', not 'Feb 02'.
		assertTrue(text(sd, R.id.tvMXSPT).endsWith("\n  Feb 01"));

		sd.findViewById(R.id.imagem).performClick();
		Intent map = next(sd);
		assertEquals(MapPathAct.class.getName(), map.getComponent().getClassName());
		// The map screen gets the record key as tempID.
		assertEquals(HIST, map.getLongExtra("tempID", 0));

		sd.findViewById(R.id.images).performClick();
		// The started intent is a chooser, and the send intent is wrapped in its EXTRA_INTENT.
		Intent share = next(sd).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String body = share.getStringExtra(Intent.EXTRA_TEXT);
		// 100 m converts to 100 / 0.3048 = 328.08 ft.
		assertTrue(body, body.contains("5 " + app.getString(R.string.unitmile)) && body.contains("328.08 " + app.getString(R.string.unitfeet)));

		// Chart: dragging the cursor onto the third point shows that point; one zoom step on the
		// default 320 px screen brings the second point under the same x.
		sd.findViewById(R.id.imagec).performClick();
		GraphView graph = first(sd.getWindow().getDecorView(), GraphView.class);
		// leftX plus two spacings is the x of data index 2.
		float x = graph.leftX + 2 * graph.pointSpacing;
		drag(graph, x);
		// Index 2 is 2000 m along, and 2000 / 1609.344 = 1.24 mi. Position and direction (90 + 2,
		// padded to three digits) come from the same point.
		assertEquals("1.24 " + app.getString(R.string.unitmile), text(sd, R.id.tvDistance2));
		assertEquals("25.502,121.25", text(sd, R.id.tvlocation));
		assertEquals("092", text(sd, R.id.tvDirection));
		assertTrue(graph.showCursor);
		sd.findViewById(3004).performClick();
		drag(graph, x);
		// After one zoom step the same x falls on index 1: 1000 m, which reads 0.62 mi.
		assertEquals("0.62 " + app.getString(R.string.unitmile), text(sd, R.id.tvDistance2));
		sd.findViewById(R.id.btn_map).performClick();
		// ch_time is the timestamp of the point under the cursor, index 1, which is HIST + 60000.
		assertEquals(HIST + 60000L, next(sd).getLongExtra("ch_time", 0));
		sd.findViewById(3000).performClick();
		sd.findViewById(3001).performClick();
		sd.findViewById(3002).performClick();
		// After one click on each of 3000, 3001 and 3002, the distance and speed curves are off
		// and height stays on.
		assertFalse(graph.showDistance || graph.showSpeed);
		assertTrue(graph.showHeight);

		// Notes: back to the summary, write, save, and read again in a new visit.
		sd.findViewById(R.id.btnBack).performClick();
		// The first back leaves the chart for the summary instead of finishing the activity.
		assertFalse(sd.isFinishing());
		sd.findViewById(R.id.imagen).performClick();
		RuledEditText notes = first(sd.getWindow().getDecorView(), RuledEditText.class);
		// With no saved notes, the editor shows the clickAdd text.
		assertEquals(app.getString(R.string.clickAdd), notes.getText().toString());
		// Touching the editor starts editing, and that is what makes the save button visible.
		touch(notes, MotionEvent.ACTION_DOWN, 5);
		assertEquals(View.VISIBLE, sd.findViewById(R.id.imgSave).getVisibility());
		notes.setText("windy");
		sd.findViewById(R.id.imgSave).performClick();
		assertEquals("OK!", ShadowToast.getTextOfLatestToast());
		// Only the start of the stored text is checked: the typed words followed by a blank line.
		String stored = storedNotes(HIST);
		assertTrue(stored, stored.startsWith("windy\n\n"));
		sd.findViewById(R.id.btnBack).performClick();
		// Back from notes to the summary, then back from the summary, which finishes the activity.
		sd.findViewById(R.id.btnBack).performClick();
		assertTrue(sd.isFinishing());
		// Destroyed so that the second visit is a fresh SDetail built from the same intent.
		detail.pause().stop().destroy();

		SDetail again = Robolectric.buildActivity(SDetail.class, toDetail).setup().get();
		again.findViewById(R.id.imagen).performClick();
		// The second visit loads the saved text from SPS3N unchanged.
		assertEquals(stored, first(again.getWindow().getDecorView(), RuledEditText.class).getText().toString());
	}

	@Test
	public void profileCardDetail() {
		// Unit system 1 (km) and map choice 1, which makes imagem start MapPathAct_A instead of
		// MapPathAct.
		prefs.edit().putInt("btyU", 1).putInt("btyMapSelect", 1).commit();
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		profile.findViewById(102).performClick();
		SDetail sd = Robolectric.buildActivity(SDetail.class, next(profile)).setup().get();

		// pfTD0's 12000 m shows as 12 km.
		assertEquals("12 " + app.getString(R.string.unitkm), text(sd, R.id.tvTotDist));
		// 840 is 7 % of the 12000 m.
		assertEquals("840 Cals", text(sd, R.id.tvCal));
		// pfMXSDate0 ", (Mar 03)" is shown without its comma and brackets.
		assertTrue(text(sd, R.id.tvMXSPT).endsWith("\n  Mar 03"));
		sd.findViewById(R.id.imagem).performClick();
		Intent map = next(sd);
		assertEquals(MapPathAct_A.class.getName(), map.getComponent().getClassName());
		// The card passes the live key, LIVE, as tempID.
		assertEquals(LIVE, map.getLongExtra("tempID", 0));
	}

	/** The summary's conversions per unit system (0 m, 1 km, 2 mile) and the time split into h, min and s. */
	@Test
	public void summaryInEachUnitSystem() {
		// 5000 m in 1500 s by bicycle, top speed 10 m/s, 100 m high
		String[][] expected = {{"5000", "3.33", "10", "100", "0.3"}, {"5", "12", "36", "100", "5"}, {"3.11", "7.46", "22.37", "328.08", "8.05"}};
		// The ids, the expected values and the unit strings share one column order: total
		// distance, average speed, top speed, height, time per distance.
		int[] ids = {R.id.tvTotDist, R.id.tvAvgSP, R.id.tvMXSP, R.id.tvMXH, R.id.tvTPerDistV};
		int[][] units = {
				{R.string.unitmeter, R.string.unitms, R.string.unitms, R.string.unitmeter, R.string.spm},
				{R.string.unitkm, R.string.unitkmh, R.string.unitkmh, R.string.unitmeter, R.string.mpkm},
				{R.string.unitmile, R.string.unitmph, R.string.unitmph, R.string.unitfeet, R.string.mpmi}};
		// 1500 s over 5000 m gives 3.33 m/s, 12 km/h or 7.46 mph. The top speed of 10 m/s is 36
		// km/h or 22.37 mph, and 100 m is 328.08 ft. Pace is 0.3 s per m, 5 min per km or 8.05 min
		// per mile. In every system the time is 0 h 25 min 0 s and the calories are 135, which is
		// 2.7 % of 5000.
		for (byte unit = 0; unit < 3; unit++) {
			SDetail sd = card(LIVE, unit, 5000f, 1500, 2);
			for (int i = 0; i < ids.length; i++)
				assertEquals(expected[unit][i] + " " + app.getString(units[unit][i]), text(sd, ids[i]));
			assertEquals("0" + app.getString(R.string.hour) + "25" + app.getString(R.string.minute) + " 0" + app.getString(R.string.second),
					text(sd, R.id.tvTotTime));
			assertEquals("135 Cals", text(sd, R.id.tvCal));
		}
		// 3725 s splits into 1 h, 2 min and 5 s.
		assertEquals("1" + app.getString(R.string.hour) + "2" + app.getString(R.string.minute) + " 5" + app.getString(R.string.second),
				text(card(LIVE, (byte) 0, 0f, 3725, 0), R.id.tvTotTime));
		// times that are not whole minutes: 5 min 30 s over a mile, 5 min 32 s over a km
		assertEquals("5.5 " + app.getString(R.string.mpmi), text(card(LIVE, (byte) 2, 1609.344f, 330, 2), R.id.tvTPerDistV));
		assertEquals("5.53 " + app.getString(R.string.mpkm), text(card(LIVE, (byte) 1, 1000f, 332, 2), R.id.tvTPerDistV));
	}

	/** A record with nothing recorded: zero averages, no calories for type 0, no map, a chart of N/A. */
	@Test
	public void recordWithoutPoints() {
		// Key 42 has no points in SPS303, and its distance and time are zero.
		SDetail idle = card(42L, (byte) 1, 0f, 0, 0);
		assertEquals("0 " + app.getString(R.string.unitkmh), text(idle, R.id.tvAvgSP));
		assertEquals("0 " + app.getString(R.string.mpkm), text(idle, R.id.tvTPerDistV));
		// Type 0 has no calories, so the calorie line is hidden rather than showing 0.
		assertEquals(View.GONE, idle.findViewById(R.id.tvCal).getVisibility());
		idle.findViewById(R.id.imagem).performClick();
		// With no points, no map is started and a nOPos toast is shown instead.
		assertNull(shadowOf(idle).getNextStartedActivity());
		assertEquals(app.getString(R.string.nOPos), ShadowToast.getTextOfLatestToast());
		idle.findViewById(R.id.imagec).performClick();
		assertEquals("N/A", text(idle, R.id.tvDistance2));
		// Drawing the empty chart must not throw.
		first(idle.getWindow().getDecorView(), GraphView.class).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}

	/** Leaving the notes page unsaved keeps the draft for the same record's next visit, not for another record. */
	@Test
	public void unsavedNotesComeBackOnlyForTheSameRecord() {
		Intent toLive = cardIntent(LIVE, (byte) 1, 12000f, 3600, 1);
		ActivityController<SDetail> first = Robolectric.buildActivity(SDetail.class, toLive).setup();
		first.get().findViewById(R.id.imagen).performClick();
		RuledEditText notes = first(first.get().getWindow().getDecorView(), RuledEditText.class);
		touch(notes, MotionEvent.ACTION_DOWN, 5);
		notes.setText("half written");
		// Destroyed without pressing save, leaving only a draft.
		first.pause().stop().destroy();

		SDetail back = Robolectric.buildActivity(SDetail.class, toLive).setup().get();
		assertEquals("half written", first(back.getWindow().getDecorView(), RuledEditText.class).getText().toString());
		// The reopened screen shows the notes editor with the draft, and the chart button is
		// hidden.
		assertEquals(View.INVISIBLE, back.findViewById(R.id.imagec).getVisibility());
		SDetail other = card(HIST, (byte) 1, 12000f, 3600, 1);
		assertEquals(app.getString(R.string.clickAdd), first(other.getWindow().getDecorView(), RuledEditText.class).getText().toString());
		// The draft was never written to SPS3N.
		assertNull(storedNotes(LIVE));
	}

	/** Layout {@code dataWidth 1000, height 800}, then scales, zoom in/out and the visible window. */
	@Test
	public void graphScalingAndZoom() {
		GraphView g = new GraphView(app, 1000, 800);
		// A view 1000 wide leaves 42 px on the left and 32 px on the right: plotWidth = 968 − 42 =
		// 926. Height 800 gives a plot of 738.
		assertEquals(42f, g.leftX, 0.01f);
		assertEquals(968f, g.rightX, 0.01f);
		assertEquals(926f, g.plotWidth, 0.01f);
		assertEquals(738f, g.plotHeight, 0.01f);
		g.setDataSize(101);
		for (int i = 0; i < 101; i++) {
			g.distances[i] = 10 * i;
			g.calories[i] = 0;
		}
		g.maxSpeed = 8;
		g.maxHeight = 0;
		g.computeScales();
		// 101 points have 100 gaps: 926 / 100 = 9.26. Speed scales to plotHeight / maxSpeed, and
		// distance to 738 / 1000 for the largest distance of 1000.
		assertEquals(9.26f, g.pointSpacing, 0.001f);
		assertEquals(738f / 8, g.speedScale, 0.001f);
		assertEquals(0.738f, g.distanceScale, 0.0001f);
		// A zero maximum height and all-zero calories give scales of 0 rather than a division by
		// zero.
		assertEquals(0f, g.heightScale, 0f);
		assertEquals(0f, g.calorieScale, 0f);
		assertEquals(101, g.endIndex);
		g.zoomIn();
		// A zoom step adds 300 to the width: (1300 − 74) / 100 = 12.26. Fewer points then fit, and
		// endIndex drops to 82.
		assertEquals(12.26f, g.pointSpacing, 0.001f);
		assertEquals(82, g.endIndex);
		assertEquals(42f, g.leftX, 0.01f);
		g.zoomOut();
		g.zoomOut();
		// A second zoomOut leaves the width at 1000 and the spacing back at 9.26.
		assertEquals(1000, g.width);
		assertEquals(9.26f, g.pointSpacing, 0.001f);
		assertEquals(101, g.endIndex);
		// A short chart keeps all its points after a cursor move and after a zoom in and out.
		g.setDataSize(6);
		g.computeScales();
		g.setStartingDataPoint(0);
		// endIndex is an exclusive bound, so 6 means all six points remain visible.
		assertEquals(6, g.endIndex);
		g.zoomIn();
		g.zoomOut();
		assertEquals(6, g.endIndex);
	}

	/** The cursor's data index: clamped to the plot, offset by the start index; scrolling keeps four points. */
	@Test
	public void graphCursorIndex() {
		GraphView g = new GraphView(app, 1000, 800);
		g.setDataSize(100);
		g.computeScales();
		g.cursorX = 90;
		// 100 points give a spacing of 926 / 99 ≈ 9.354, so x 90 is (90 − 42) / 9.354 ≈ 5.1, which
		// is index 5.
		assertEquals(5, g.getArrayIndex());
		g.cursorX = -20;
		assertEquals(0, g.getArrayIndex());
		// getArrayIndex clamps cursorX to leftX and writes the clamped value back into the field.
		assertEquals(42f, g.cursorX, 0.01f);
		g.cursorX = 5000;
		// A cursor past the right edge gives the last index, 99.
		assertEquals(99, g.getArrayIndex());
		g.setStartingDataPoint(10 * g.pointSpacing + 1);
		assertEquals(10, g.startIndex);
		g.cursorX = 90;
		// An offset of just over 10 spacings makes startIndex 10, so the same x now gives 10 + 5.
		assertEquals(15, g.getArrayIndex());
		g.setStartingDataPoint(97 * g.pointSpacing + 1);
		// An offset of 97 spacings still starts at 96, keeping indices 96 to 99 (four points) in
		// view.
		assertEquals(96, g.startIndex);
		assertEquals(100, g.endIndex);
		g.scrollOffset = -500;
		g.setStartingDataPoint(0);
		assertEquals(0, g.startIndex);
		// A negative scrollOffset is reset to 0 along with startIndex.
		assertEquals(0f, g.scrollOffset, 0f);
	}

	/** SDetail as the profile card opens it, for the record key and a record of the given unit, distance, seconds and type. */
	SDetail card(long key, byte unit, float metres, int seconds, int type) {
		return Robolectric.buildActivity(SDetail.class, cardIntent(key, unit, metres, seconds, type)).setup().get();
	}

	Intent cardIntent(long key, byte unit, float metres, int seconds, int type) {
		// The extras are keyed as SDetail reads them: ctunim is the unit, cal1frm the type,
		// cal6frm the metres, and ca1alfrm the seconds. cal7frm's 10 and cal8frm's 100 are the top
		// speed and height the summary test expects. Calories use Profile.calculateCalories, so
		// they match what the card would pass.
		return new Intent(app, SDetail.class).putExtra("sptid", key).putExtra("sptnam", "Card").putExtra("ctunim", unit)
				.putExtra("sh2326", 800).putExtra("sw2326", 480).putExtra("calfrm", (byte) 2).putExtra("btyFontSize", (byte) 15)
				.putExtra("cal1frm", type).putExtra("cal2frm", "---").putExtra("cal3frm", "---").putExtra("cal4frm", 25.5)
				.putExtra("cal5frm", 121.25).putExtra("cal6frm", metres).putExtra("cal7frm", 10f).putExtra("cal8frm", 100f)
				.putExtra("cal9frm", Profile.calculateCalories(metres, seconds, (byte) type)).putExtra("ca1alfrm", seconds);
	}

	static void drag(View v, float x) {
		// Down, move and up all happen at the same x, so the cursor ends at x.
		touch(v, MotionEvent.ACTION_DOWN, x);
		touch(v, MotionEvent.ACTION_MOVE, x);
		touch(v, MotionEvent.ACTION_UP, x);
	}

	static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		// y is fixed at 10 and the meta state is 0, so only x varies between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
	}

	static Intent next(Activity a) {
		// Idles first so that activity starts posted to the main looper are recorded before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		// Fails the test if nothing was started, instead of returning null.
		assertNotNull(i);
		return i;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String storedNotes(long id) {
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getReadableDatabase();
		Cursor c = db.rawQuery("select notes from SPS3N where _id = ?", new String[] {String.valueOf(id)});
		// Returns null when the record has no notes row.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return s;
	}

	static <T extends View> T first(View v, Class<T> type) {
		// Depth-first, parent before children. Only the match itself must be visible: children of
		// an invisible group are still searched.
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}
}
