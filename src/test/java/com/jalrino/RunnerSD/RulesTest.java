/*
 * Checks the rules that Profile's cards show: totals per unit system, calories per sport type and
 * speed, target progress and setting targets through the card dialogs, and DeviceUtils' zoom, list
 * and country helpers. Records and preferences are written with ProfileJobsTest's helpers, and
 * Profile is built again for each unit system and left before the next.
 */
package com.jalrino.RunnerSD;

import static com.jalrino.RunnerSD.ProfileJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The rules the main-screen jobs rest on: calories, units, target progress, DeviceUtils. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Label 4 of a card is its totals text. The assertions below read label 2 as the target and
	 * label 3 as the progress.
	 */
	static String totals(Profile p, int i) { return label(p, i, 4); }

	@Test
	public void caloriesTimeAndDistanceInEachUnit() {
		// 250 Cal is 5 % of 5000 m and 350 is 7 %. The rides give 540 (2.7 % of 20000) and 600 (3
		// %). 3000 s is 50 min, 2000 s is 33 min 20 s, 5000 s is 1 h 23 min 20 s, and the hike's
		// 3725 s is 1 h 2 min 5 s.
		put(record(0, "Slow run", 1, 1L, 5000f, 3000));   // 1.67 m/s: 5 % of the metres
		put(record(1, "Fast run", 1, 2L, 5000f, 2000));   // 2.5 m/s: 7 %
		put(record(2, "Slow ride", 2, 3L, 20000f, 5000)); // 4 m/s: 2.7 %
		put(record(3, "Fast ride", 2, 4L, 20000f, 4000)); // 5 m/s: 3 %
		put(record(4, "Hike", 0, 5L, 1609.344f, 3725));   // no calories
		// 5000 m shown as metres, km, and miles (3.11).
		String[] dist = {"5000 m", "5 km", "3.11 mi"};
		for (int u = 0; u < 3; u++) {
			Profile p = main("btyProfileSize", 5, "btyU", u);
			String d = str(R.string.totalDist) + dist[u] + "\n" + str(R.string.totalTime);
			assertEquals(d + "0 h 50 min 0 s\n" + str(R.string.calories) + "250 Cal", totals(p, 0));
			assertEquals(d + "0 h 33 min 20 s\n" + str(R.string.calories) + "350 Cal", totals(p, 1));
			assertTrue(totals(p, 2).endsWith("1 h 23 min 20 s\n" + str(R.string.calories) + "540 Cal"));
			assertTrue(totals(p, 3).endsWith(str(R.string.calories) + "600 Cal"));
			// Type 0 totals end after the time line, with no calorie line.
			assertTrue(totals(p, 4).endsWith("1 h 2 min 5 s\n"));
			leave(p);
		}
	}

	@Test
	public void targetProgressAndTargetsSetInEachUnit() {
		put(record(0, "Run", 1, 1L, 2500f, 1000));
		// A distance target of 4995 m. 2500 / 4995 ≈ 50.05 %, shown as 50 %, and the target reads
		// 5 km or 3.1 mi.
		put("tgc0", 1, "tgf0", 4995f);
		put(record(1, "Ride", 2, 2L, 20000f, 4000)); // 600 Cal
		put("tgc1", 2, "tgf1", 800f);
		put(record(2, "Hike", 0, 3L, 100f, 100));
		String[] unit = {"m", "km", "mi"};
		// A target of 2 stored in metres: 2 m, 2000 m, or 2 × 1609.344 m.
		float[] two = {2f, 2000f, 3218.688f};
		for (int u = 0; u < 3; u++) {
			Profile p = main("btyProfileSize", 3, "btyU", u, "tgc0", 1, "tgf0", 4995f);
			assertEquals(str(R.string.target) + ": " + new String[] {"4995 m", "5 km", "3.1 mi"}[u], label(p, 0, 2));
			assertEquals("50 %", label(p, 0, 3));
			assertEquals(str(R.string.target) + ": 800.0 Cal", label(p, 1, 2));
			// 600 of 800 Cal is 75 %.
			assertEquals("75 %", label(p, 1, 3));
			assertEquals(View.GONE, card(p, 2, true).getChildAt(3).getVisibility());
			// a new distance target of 2 in the unit shown
			card(p, 0, false).getChildAt(1).performClick();
			click(p.getWindow().getDecorView(), 2002);
			item(3);
			// 10 is the distance choice, and 11 (used below) the calorie choice.
			click(dialog(), 10);
			edit(dialog()).setText("2");
			click(dialog(), 1);
			assertEquals(str(R.string.target) + ": 2 " + unit[u], label(p, 0, 2));
			leave(p);
			assertEquals(two[u], prefs().getFloat("tgf0", 0), 0.001f);
		}
		// a calorie target; 0 clears one; "other" sports get no calorie target
		Profile p = main();
		card(p, 1, false).getChildAt(1).performClick();
		click(p.getWindow().getDecorView(), 2002);
		item(3);
		click(dialog(), 11);
		edit(dialog()).setText("900");
		click(dialog(), 1);
		// 600 of 900 Cal is 66.7 %, rounded to 67 %.
		assertEquals("67 %", label(p, 1, 3));
		card(p, 0, false).getChildAt(1).performClick();
		click(p.getWindow().getDecorView(), 2002);
		item(3);
		// A target of 0 sets tgc0 to 0, and the progress label is hidden.
		edit(dialog()).setText("0");
		click(dialog(), 1);
		assertEquals(View.GONE, card(p, 0, true).getChildAt(3).getVisibility());
		card(p, 2, false).getChildAt(1).performClick();
		click(p.getWindow().getDecorView(), 2002);
		item(3);
		// For type 0 the calorie choice is hidden.
		assertEquals(View.GONE, dialog().findViewById(11).getVisibility());
		leave(p);
		assertEquals(2, prefs().getInt("tgc1", 0));
		assertEquals(900f, prefs().getFloat("tgf1", 0), 0);
		assertEquals(0, prefs().getInt("tgc0", -1));
	}

	@Test
	public void deviceUtilsZoomCountryAndLists() {
		// 400 is the largest value that still gives 17, and 980000 the largest that still gives 5.
		assertEquals(17, DeviceUtils.getZoomLevel(400));
		assertEquals(16, DeviceUtils.getZoomLevel(401));
		assertEquals(12, DeviceUtils.getZoomLevel(5000));
		assertEquals(5, DeviceUtils.getZoomLevel(980000));
		assertEquals(4, DeviceUtils.getZoomLevel(980001));

		// The list is split on commas only, so " tw" with a space does not match. A null list, or
		// an empty item against empty entries, gives false.
		assertTrue(DeviceUtils.containsItem("tw", "us,tw,jp"));
		assertFalse(DeviceUtils.containsItem("tw", "us, tw"));
		assertFalse(DeviceUtils.containsItem("tw", null));
		assertFalse(DeviceUtils.containsItem("", ",,,"));

		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
		// With no country it returns "". The network ISO comes back lower-cased. After the phone
		// type is set to CDMA the locale's country is returned, until a SIM ISO is set and wins.
		assertEquals("", DeviceUtils.getCountryCode(app()));
		phone.setNetworkCountryIso("DE");
		assertEquals("de", DeviceUtils.getCountryCode(app()));
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals(app().getResources().getConfiguration().locale.getCountry(), DeviceUtils.getCountryCode(app()));
		phone.setSimCountryIso("CN");
		assertEquals("cn", DeviceUtils.getCountryCode(app()));
		// in China the first run takes the AMap map without asking
		Profile p = main("blnLaunchR", true, "btyProfileSize", 1, "pfNam0", "Run");
		ok(); // font size
		ok(); // launch-mode hint
		ok(); // start button hint: no map choice follows
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		leave(p);
		// btyMapSelect 1 is stored without a choice being offered.
		assertEquals(1, prefs().getInt("btyMapSelect", 0));
	}
}
