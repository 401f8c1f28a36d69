/*
 * Walks a first install from the launcher to the main screen. Profile hands on to the TutorialCV
 * logo, a click opens the Test device check, and then come the Tutorial pages and the location
 * permission prompt. throughCheck() and pages() hold the shared part of the walk, and the two
 * tests differ in the device. One adds a magnetic sensor and grants the permission, ending with
 * RunSD started. The other removes the GPS provider through the NoGps shadow and declines, ending
 * on Profile's first-use dialogs. Screen helpers come from ProfileJobsTest.
 */
package com.jalrino.RunnerSD;

import static com.jalrino.RunnerSD.ProfileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

import runnerserver.RunnerServer;

/** Job 1: logo -> device check -> tutorial pages -> permission -> main screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/** Walks from the logo through the device check to Tutorial; without a GPS, "Ignore" goes on. */
	static Tutorial throughCheck(boolean gps) {
		// A fresh install starts at Profile, which hands on to the TutorialCV logo.
		Activity logo = next(open(Robolectric.buildActivity(Profile.class)));
		assertTrue(logo instanceof TutorialCV);
		logo.findViewById(R.id.frame1).performClick();
		com.jalrino.RunnerSD.Test check = (com.jalrino.RunnerSD.Test) next(logo);
		click(dialog(), str(R.string.btOk)); // the welcome dialog starts the 3 s check
		if (!gps) {
			// Without a GPS the check ends in a dialog that offers Exit; Ignore goes on to
			// Tutorial.
			until(() -> ShadowDialog.getLatestDialog().isShowing());
			assertTrue(text(dialog(), str(R.string.btnExit)).isShown());
			click(dialog(), str(R.string.ignore));
		}
		// The check runs for some seconds before it starts Tutorial, so the test polls for the
		// started intent.
		until(() -> shadowOf(check).peekNextStartedActivity() != null);
		return (Tutorial) next(check);
	}

	/** The short tutorial: ">" scrolls the page first, then moves on; the last ">" asks for location. */
	static void pages(Tutorial tut) {
		View root = tut.getWindow().getDecorView();
		click(root, ">");
		idleFor(Duration.ofMillis(1500));
		click(root, ">");
		idleFor(Duration.ofMillis(2000));
	}

	@Test
	public void withCompassAndGpsThePermissionLeadsToRecording() throws Exception {
		// The device check sends its statistics report (11) to this server, which is checked at
		// the end.
		RunnerServer server = AppStart.startServer();
		try {
			app().getSharedPreferences("Test", Context.MODE_PRIVATE).edit()
					.putString("FEHOIEhhfdfe", "https://localhost:" + server.port()).commit();
			// Robolectric offers a GPS provider by default; adding a magnetic field sensor makes
			// the check find everything.
			shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
					.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
			Tutorial tut = throughCheck(true); // all found: no result dialog
			assertTrue(tut.getIntent().getBooleanExtra("testResult", false));
			pages(tut);
			assertEquals(str(R.string.askPerm), message());
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
					shadowOf(tut).getLastRequestedPermission().requestedPermissions[0]);
			// Robolectric does not deliver the permission result, so the grant is made on the
			// shadow application and the callback is called by hand.
			shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			tut.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
					new int[] {PackageManager.PERMISSION_GRANTED});
			Activity profile = next(tut);
			// With the permission the default profile is saved and recording starts at once.
			assertEquals(RunSD.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
			assertEquals(1, prefs().getInt("btyProfileSize", 0));
			assertEquals(str(R.string.defaultRCName), prefs().getString("pfNam0", ""));
			assertEquals(1, prefs().getInt("pfType0", 0));
			assertFalse(prefs().getBoolean("FSLBLN3", true));
			assertTrue(prefs().getBoolean("KIi23sd", false)); // a GPS was found: rating may be asked
			assertTrue(prefs().getString("strSensor", "").contains("2^"));
			until(() -> server.reports.containsKey("11"));
		} finally {
			server.stop();
		}
	}

	/** A device without a GPS receiver: every LocationManager lacks the gps provider. */
	@Implements(LocationManager.class)
	public static class NoGps extends ShadowLocationManager {
		@Implementation
		protected List<String> getAllProviders() {
			List<String> all = new ArrayList<>(super.getAllProviders());
			all.remove(LocationManager.GPS_PROVIDER);
			return all;
		}
	}

	@Test
	@Config(shadows = NoGps.class)
	public void withoutGpsAndPermissionTheMainScreenOpensWithItsFirstDialogs() {
		Tutorial tut = throughCheck(false);
		// testResult false shows that the check found something missing.
		assertFalse(tut.getIntent().getBooleanExtra("testResult", true));
		pages(tut);
		// Declining the permission leaves the user on Tutorial, where >>> moves on to Profile.
		press(AlertDialog.BUTTON_NEGATIVE);
		click(tut.getWindow().getDecorView(), ">>>");
		Profile profile = (Profile) next(tut);
		assertTrue(text(profile.getWindow().getDecorView(), "1. " + str(R.string.defaultRCName)).isShown());
		click(dialog(), str(R.string.btOk)); // font size
		click(dialog(), str(R.string.btOk)); // launch-mode hint
		click(dialog(), str(R.string.btOk)); // start button hint, then the map choice
		// Picks the second item of the map dialog, saved as btyMapSelect 1.
		item(1);
		// The settings below are read only after onPause has run.
		profile.onPause();
		assertEquals(1, prefs().getInt("btyMapSelect", 0));
		assertFalse(prefs().getBoolean("blnLaunchR", true));
		// No GPS was found, so KIi23sd stays false, unlike in the test above.
		assertFalse(prefs().getBoolean("KIi23sd", true));
		assertEquals(1, prefs().getInt("btyProfileSize", 0));
	}
}
