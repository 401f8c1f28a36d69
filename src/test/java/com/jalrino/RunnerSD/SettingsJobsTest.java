/*
 * Works the main screen's Settings (2006) and Info (2004) menus through ProfileJobsTest's helpers.
 * unload confirms a choice on UnloadActivity and returns the Profile it restarts, so a test
 * reassigns its Profile after each such change. A local RunnerServer receives the suggestion
 * report, and swipe turns the Tutorial's pages. Stored preferences are read back after onPause to
 * check units, map, language and launch mode.
 */
package com.jalrino.RunnerSD;

import static com.jalrino.RunnerSD.ProfileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import runnerserver.RunnerServer;

/** Job 7: the settings and info menus of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/** Settings (2006) or Info (2004), then an entry of its list. */
	static void menu(Activity p, int tool, int entry) {
		click(p.getWindow().getDecorView(), tool);
		item(entry);
	}

	/** Picks a spinner position on UnloadActivity, confirms, and opens the Profile it starts. */
	static Profile unload(Activity p, int position) {
		// The menu entry has started UnloadActivity, and confirming it starts a new Profile.
		Activity unload = next(p);
		all(unload.getWindow().getDecorView(), Spinner.class).get(0).setSelection(position);
		idle();
		// Found by the text of the OK button, not by id.
		click(unload.getWindow().getDecorView(), str(R.string.btOk));
		return (Profile) next(unload);
	}

	static void swipe(Activity a, float dx) {
		long t = SystemClock.uptimeMillis();
		// One move halfway, then up at 300 + dx within 40 ms. A negative dx moves to the next page
		// and a positive dx moves back.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 300, 0));
		idle();
	}

	@Test
	public void unitsLanguageLaunchModeAndMap() {
		Profile p = main("btyProfileSize", 1, "pfNam0", "Run", "pfTD0", 2500f);
		menu(p, 2006, 2); // units: miles
		p = unload(p, 2);
		// In miles, pfTD0's 2500 m shows as 1.55 mi.
		assertEquals(str(R.string.totalDist) + "1.55 mi", label(p, 0, 4).split("\n")[0]);
		menu(p, 2006, 6); // map: AMap
		item(1);
		menu(p, 2006, 4); // launch straight into recording
		item(1);
		menu(p, 2006, 3); // language: German
		p = unload(p, 2);
		assertEquals("Gesamtstrecke: 1.55 mi", label(p, 0, 4).split("\n")[0]);
		// onPause writes the settings chosen above, and they are read back below.
		p.onPause();
		assertEquals(2, prefs().getInt("btyU", 0));
		assertEquals(1, prefs().getInt("btyMapSelect", 0));
		assertEquals(2, prefs().getInt("btyLangu", 0));
		// the next start, with the location permission, goes to the recording screen
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		p = main();
		// Launch mode 1 plus the permission takes the next start straight to RunSD, and Profile
		// finishes.
		assertEquals(RunSD.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertTrue(p.isFinishing());
	}

	@Test
	public void aboutContactSuggestionTotalsGuideAndShare() throws Exception {
		RunnerServer server = AppStart.startServer();
		try {
			long now = System.currentTimeMillis();
			// An archived 2495 m plus the profile's 2500 m is 4995 m, shown as 5 km in the totals.
			HistoryJobsTest.archived(now - 1000, "Old", 2495f);
			Profile p = main("btyProfileSize", 1, "pfNam0", "Run", "pfTD0", 2500f,
					"FEHOIEhhfdfe", "https://localhost:" + server.port());
			menu(p, 2006, 7);
			click(dialog(), 2005); // website
			assertEquals("http://app-maker.example/mobileApps", shadowOf(p).getNextStartedActivity().getDataString());
			menu(p, 2006, 7);
			click(dialog(), 2006); // contact
			click(dialog(), 2006); // e-mail
			assertEquals("mailto:support@app-maker.example", shadowOf(p).getNextStartedActivity().getDataString());
			menu(p, 2006, 7);
			click(dialog(), 2006);
			click(dialog(), 2005); // suggestion
			edit(dialog()).setText("Dark theme please");
			click(dialog(), ">");
			assertEquals(str(R.string.thankSuggest), toast());
			// The report arrives on a background path, so the test waits until key "14" appears.
			until(() -> server.reports.containsKey("14"));
			assertEquals("[Dark theme please]", server.reports.get("14").toString());

			// totals: the profile's and the archive's distance; opened twice, the same
			for (int i = 0; i < 2; i++) {
				menu(p, 2004, 0);
				assertEquals("5", ((TextView) dialog().findViewById(R.id.tvV)).getText().toString());
				assertEquals(str(R.string.unitkm), ((TextView) dialog().findViewById(R.id.tvU)).getText().toString());
				assertNotNull(text(dialog(), str(R.string.archive) + ": 1"));
				ok();
			}
			menu(p, 2004, 2); // share
			Intent share = shadowOf(p).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, share.getAction());
			assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

			// the user guide: four pages by swipe, back one, then on to the main screen
			menu(p, 2004, 1);
			Tutorial guide = (Tutorial) next(p);
			View page = guide.getWindow().getDecorView();
			// Two swipes reach the settings page and one back reaches recMan. Two more reach the
			// reminder page, and one further swipe, with location granted, opens Profile.
			swipe(guide, -300);
			swipe(guide, -300);
			assertNotNull(text(page, str(R.string.settings)));
			swipe(guide, 300);
			assertNotNull(text(page, str(R.string.recMan)));
			swipe(guide, -300);
			swipe(guide, -300);
			assertNotNull(text(page, str(R.string.reminder)));
			shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			swipe(guide, -300);
			assertTrue(next(guide) instanceof Profile);
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
