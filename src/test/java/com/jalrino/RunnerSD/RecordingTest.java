/*
 * Records sessions in RunSD against a real LService, with GPS fixes fed through Robolectric's
 * shadow LocationManager. hostService must run before RunSD starts: it sets the GPS provider state
 * and registers LService's binder so RunSD's bindService receives it. Each fix advances the shared
 * clock by one second and then idles the main looper so RunSD and LService handle the location.
 * points then reads what was stored for the profile's record. The tests check the start from
 * Profile's card, the sensitivity threshold, the one-time target screen, the clock after
 * rebinding, and the GPS-off dialogs.
 */
package com.jalrino.RunnerSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recording a session in RunSD, bound to LService, with simulated GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * Profile 0's spopkprf0, and the sportPK that points() queries.
	 */
	static final long KEY = 1700000000000L;
	static final double STEP = 0.0009; // about 100 m of latitude
	Application app;
	LocationManager locationManager;
	ServiceController<LService> service;
	/**
	 * Each fix adds 1000 before use, so fix times rise by exactly one second and never repeat.
	 */
	long time = 1700000100000L;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// One profile of type 1 in km. blnLaunchR false keeps first-run dialogs from appearing.
		profilePrefs().edit().putBoolean("FSLBLN3", false).putBoolean("blnLaunchR", false)
				.putInt("btyProfileSize", 1).putInt("btyActiveProfile", 0).putInt("btyU", 1)
				.putString("pfNam0", "Run").putInt("pfType0", 1).putLong("spopkprf0", KEY).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager = app.getSystemService(LocationManager.class);
	}

	@After
	public void tearDown() {
		// Only tests that called hostService have a service to destroy.
		if (service != null) service.destroy();
	}

	/** The host's part: GPS on or off, and LService's binder for bindService. */
	private void hostService(boolean gpsOn) {
		// Must be set before RunSD is built: gpsOffIsSaidWithAWayToTheLocationSettings expects the
		// dialog as soon as the screen opens.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		service = Robolectric.buildService(LService.class).create();
		// Binds of the LService component receive the binder that onBind(null) returns, so RunSD
		// talks to this exact instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LService.class),
				service.get().onBind(null));
	}

	private RunSD startRunSD(Intent intent) {
		RunSD runSD = Robolectric.buildActivity(RunSD.class, intent).setup().get();
		// Lets the bind and any work RunSD posted during setup run before the test continues.
		idle();
		return runSD;
	}

	private Intent startIntent() {
		// With blnLaunchByClick, recording starts at once.
		// movesBelowTheSensitivityThresholdDoNotCount omits it and has to press the control.
		return new Intent(app, RunSD.class).putExtra("blnLaunchByClick", true);
	}

	private void fix(double lat, float speed, double alt) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(121.5);
		location.setSpeed(speed);
		location.setAltitude(alt);
		location.setAccuracy(4);
		location.setTime(time += 1000);
		// Elapsed realtime is kept consistent with the wall time of each fix.
		location.setElapsedRealtimeNanos(time * 1000000);
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences profilePrefs() {
		return app.getSharedPreferences("Profile", 0);
	}

	/** Count, last distance, lowest and highest speed of the record's live points. */
	private float[] points() {
		SportDbHelper helper = new SportDbHelper(app, "SP30859.db3", 8);
		// With one max(), the bare columns come from the last point.
		try (Cursor c = helper.getReadableDatabase().rawQuery("select count(*), max(flTDist), flNSpeed, flMSpeed"
				+ " from SPS303 where sportPK=? and arc=0", new String[] {"" + KEY})) {
			c.moveToFirst();
			return new float[] {c.getInt(0), c.getFloat(1), c.getFloat(2), c.getFloat(3)};
		} finally {
			helper.close();
		}
	}

	private static void texts(View view, StringBuilder out) {
		// Collects every TextView's text in tree order, one per line, so a label can be found
		// wherever it sits.
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void sessionFromProfileStartShowsOnTheCardAndStoresTrack() {
		hostService(true);
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		idle();
		// 2003 starts RunSD from the card, and recording begins without a further press.
		profile.findViewById(2003).performClick();
		RunSD runSD = startRunSD(shadowOf(profile).getNextStartedActivity());
		assertTrue(service.get().isRunning);

		fix(25.0, 3, 10);
		fix(25.0 + STEP, 5, 14);
		fix(25.0 + 2 * STEP, 4, 12);
		// Back stops the service and returns to Profile with SD set to "T".
		runSD.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(service.get().isRunning);

		Intent back = shadowOf(runSD).getNextStartedActivity();
		assertEquals("T", back.getStringExtra("SD"));
		Profile card = Robolectric.buildActivity(Profile.class, back).setup().get();
		StringBuilder shown = new StringBuilder();
		texts(card.getWindow().getDecorView(), shown);
		assertTrue(shown.toString(), shown.toString().contains(
				app.getString(R.string.totalDist) + "0.2 " + app.getString(R.string.unitkm)));
		// The best speed (5) and height (14) come from the second fix, and the stored latitude
		// comes from the first.
		assertEquals(5f, profilePrefs().getFloat("pfMXS0", 0), 0);
		assertEquals(14f, profilePrefs().getFloat("pfMXH0", 0), 0);
		assertEquals("25.0", profilePrefs().getString("latitude0", ""));
		float[] points = points();
		assertEquals(3, (int) points[0]);
		// One point per fix, with the last one about 200 m along.
		assertEquals(200, points[1], 1);
	}

	@Test
	public void movesBelowTheSensitivityThresholdDoNotCount() {
		hostService(true);
		// Settings -> UnloadActivity's slider at its lowest: sensitivity 1 counts only moves of 10 m
		// or more.
		RunSD first = startRunSD(new Intent(app, RunSD.class));
		// 3002 opens UnloadActivity, and the last child of lo1 confirms and starts RunSD again.
		first.findViewById(3002).performClick();
		UnloadActivity settings = Robolectric.buildActivity(UnloadActivity.class,
				shadowOf(first).getNextStartedActivity()).setup().get();
		((SeekBar) settings.findViewById(88)).setProgress(0);
		ViewGroup controls = settings.findViewById(R.id.lo1);
		controls.getChildAt(controls.getChildCount() - 1).performClick();
		RunSD runSD = startRunSD(shadowOf(settings).getNextStartedActivity());
		assertEquals(1, app.getSharedPreferences("RunSD", 0).getInt("btySensitivity", 0));
		// Not started from Profile's Start, so it waits for the control.
		assertFalse(service.get().isRunning);
		runSD.findViewById(3000).performClick();

		fix(25.0, 2, 10);
		// STEP / 20 is about 5 m, under the 10 m that sensitivity 1 needs.
		fix(25.0 + STEP / 20, 6, 10); // about 5 m: not counted
		assertEquals(1, (int) points()[0]);
		// STEP / 6 is about 16.7 m from the first fix, so this fix is stored as the second point.
		fix(25.0 + STEP / 6, 3, 10); // about 17 m from the first
		float[] points = points();
		assertEquals(2, (int) points[0]);
		assertEquals(16.7, points[1], 0.5);
		// The point's speed range covers the fix that did not count.
		assertEquals(2f, points[2], 0);
		assertEquals(6f, points[3], 0);
	}

	@Test
	public void reachingTheTargetOpensTargetCompleteOnce() {
		// Target kind 1 with 150 m: the screen reads it as 0.15 km.
		profilePrefs().edit().putInt("tgc0", 1).putFloat("tgf0", 150).commit();
		hostService(true);
		RunSD runSD = startRunSD(startIntent());

		fix(25.0, 3, 10);
		fix(25.0 + STEP, 3, 10);
		// After 100 m the target is not reached, and nothing starts.
		assertNull(shadowOf(runSD).getNextStartedActivity());
		fix(25.0 + 2 * STEP, 3, 10);
		// The third fix puts the total at 200 m, which is at least 150, so TargetComplete opens
		// and RunSD finishes.
		Intent done = shadowOf(runSD).getNextStartedActivity();
		assertEquals(TargetComplete.class.getName(), done.getComponent().getClassName());
		assertEquals(app.getString(R.string.target) + ": 0.15 " + app.getString(R.string.unitkm), done.getStringExtra("strTarget"));
		assertTrue(done.getStringExtra("strTarget2").startsWith(app.getString(R.string.calories)));
		assertTrue(runSD.isFinishing());

		fix(25.0 + 3 * STEP, 3, 10);
		assertNull(shadowOf(runSD).getNextStartedActivity());
		// The fix after completion starts nothing and is not stored: three points remain from four
		// fixes.
		assertEquals(3, (int) points()[0]);
	}

	@Test
	public void clockGoesOnAfterTheScreenBindsAgain() {
		hostService(true);
		TextView clock = startRunSD(startIntent()).findViewById(R.id.tvRunClock);
		// Unbinding and binding again must leave the running clock updating on the same TextView.
		service.unbind().rebind();
		String shown = clock.getText().toString();
		ProfileJobsTest.until(() -> !clock.getText().toString().equals(shown));
	}

	@Test
	public void gpsOffIsSaidWithAWayToTheLocationSettings() {
		hostService(false);
		RunSD runSD = startRunSD(startIntent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.rsdGpsOff), shadowOf(dialog).getMessage().toString());
		// The positive button opens the location source settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(runSD).getNextStartedActivity().getAction());
	}

	@Test
	public void gpsSwitchedOffWhileOnScreenIsSaid() {
		hostService(true);
		startRunSD(startIntent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Switching GPS off while the screen is open must raise the same dialog.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals(app.getString(R.string.rsdGpsOff),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
