/*
 * Tests both map screens on one archived record. writeTrack() stores four points for KEY before
 * each test, and mapIntent() builds the extras both screens read, with tempID naming that record.
 * The tests then read what the map views render as text. On the second screen they also step the
 * P1 and P2 controls, and then open a record that has no points.
 */
package com.jalrino.RunnerSD;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Both map screens open on a four-point record and show its track through the map stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Record key shared by every inserted point and by the intent's tempID.
     */
    static final long KEY = 1700000000000L;

    @Before
    public void writeTrack() {
        SQLiteDatabase db = new SportDbHelper(RuntimeEnvironment.getApplication(), "SP30859.db3", 8).getWritableDatabase();
        for (int i = 0; i < 4; i++) {
            ContentValues row = new ContentValues();
            // Points are 10 s apart with distinct _id values. They run 52.000–52.003 latitude and
            // 4.000–4.003 longitude, with distances 0, 120, 240 and 360.
            row.put("_id", KEY + i * 10000L);
            row.put("sportPK", KEY);
            row.put("flTDist", i * 120f);
            row.put("flHeight", 10f + i);
            row.put("oldLat", 52.0 + i * 0.001);
            row.put("oldLon", 4.0 + i * 0.001);
            // Marks the points as archived.
            row.put("arc", 1);
            db.insert("SPS303", null, row);
        }
        db.close();
    }

    Intent mapIntent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("cal4frm", 52.0).putExtra("cal5frm", 4.0).putExtra("ctunim", (byte) 1)
                .putExtra("tempID", KEY).putExtra("sptnam", "Run").putExtra("strSPType", " running")
                .putExtra("strprofileCreateDate", "2023-11-14").putExtra("intpxOfDIP", 1);
    }

    @Test
    public void googleMapShowsTrackAndMarkers() {
        MapPathAct act = Robolectric.buildActivity(MapPathAct.class, mapIntent(MapPathAct.class)).setup().get();
        // Runs map setup work posted to the main looper before the map text is read.
        ShadowLooper.idleMainLooper();
        String map = ((TextView) act.getFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        assertTrue(map, map.contains("Line: 5 points"));
        assertTrue(map, map.contains("Marker " + act.getString(R.string.startPoint)));
        // The end marker sits on the last point (i = 3), at 52.003, 4.003.
        assertTrue(map, map.contains("Marker " + act.getString(R.string.endPoint) + " at 52.003, 4.003"));
    }

    @Test
    public void amapStepsP1AndP2() {
        MapPathAct_A act = Robolectric.buildActivity(MapPathAct_A.class, mapIntent(MapPathAct_A.class)).setup().get();
        ShadowLooper.idleMainLooper();
        TextView dist = act.findViewById(R.id.tvMv_Dist);
        String whole = dist.getText().toString();
        act.findViewById(2002).performClick();   // bt_mv_plus1: P1 one point on
        String shorter = dist.getText().toString();
        // Moving P1 one point on must change the distance text.
        assertNotEquals(whole, shorter);
        act.findViewById(2005).performClick();   // bt_mv_minus2: P2 one point back
        assertNotEquals(shorter, dist.getText().toString());
        String map = shadowOf(act.<MyWebView>findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // After both steps, the drawn line runs only between the second and third points (i = 1
        // and i = 2).
        assertTrue(map, map.contains("Line: 2 points, width 6.0, colour #FFFF0000, from 52.001, 4.001 to 52.002, 4.002"));
        // a record without samples: P1 and P2 have nothing to step through
        act = Robolectric.buildActivity(MapPathAct_A.class, mapIntent(MapPathAct_A.class).putExtra("tempID", 42L)).setup().get();
        act.findViewById(2002).performClick();
        act.findViewById(2001).performClick();
    }
}
