/*
 * Shows a recorded sport track on an AMap map drawn inside a web view, and lets the user choose
 * two samples, P1 and P2, to measure the straight-line distance between them. onCreate reads the
 * start point and options from the intent extras, wires the header and button listeners, and
 * requests the map asynchronously. When the map is ready, setupMap loads the samples from the
 * local SQLite table, positions the camera and draws the route with its markers. Each later P1/P2
 * change, from the plus/minus buttons or the seek-bar picker, goes through refreshRoute, which
 * clears the map and redraws it. trackPoints, p1Index and p2Index are the state shared by all of
 * these paths.
 */
package com.jalrino.RunnerSD;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapWrapper;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MapPathAct_A extends BaseActivity {
    private MyWebView webView;
    private AMapWrapper mapWrapper;
    private AMap aMap;
    /**
     * Tracks which map type is shown so the map-type button can toggle between normal and
     * satellite.
     */
    private boolean isSatellite = false;
    private LinearLayout headerLayout;

    TextView p1DateView, p2DateView, distanceView;
    Button plusP1Button, plusP2Button, minusP1Button, minusP2Button;
    PolylineOptions routeOptions;
    private View.OnClickListener buttonClickListener;

    // 地图设置
    int zoomLevel = 12;
    /**
     * p1Index and p2Index are positions in trackPoints; loading sets p2Index to the last sample,
     * so the initial pair spans the whole track. seekIndex holds the picker's position until OK
     * copies it into one of them.
     */
    int p1Index=0, p2Index=0, seekIndex=0;
    /**
     * Holds the handles of the lines added by setupMap and refreshRoute.
     */
    ArrayList<Polyline> polylines = new ArrayList<>();
    /**
     * Location.distanceBetween writes the distance in metres to index 0, and the initial and final
     * bearings to indices 1 and 2.
     */
    float[] distanceResults = {0.0f, 0.0f, 0.0f, 0.0f};
    /**
     * Prints up to five decimals and drops trailing zeros, so 0.54 prints as "0.54" and 1.0 prints
     * as "1".
     */
    DecimalFormat distanceFormat = new DecimalFormat("#.#####");
    List<RangeSample> trackPoints = new ArrayList<>(3999);

    // 从 intent 获取的数据
    String sportName = "", sportType, profileCreateDate;
    /**
     * startLat/startLon come from the intent. endLat/endLon are overwritten by every loaded row,
     * so they end up holding the last sample.
     */
    double startLat=0, startLon=0, endLat=0, endLon=0, chartLat=0, chartLon=0;
    /**
     * unitType selects the altitude unit in formatAltitude. pxPerDip scales the picker dialog's
     * padding.
     */
    int unitType=0, pxPerDip;
    /**
     * sportId is both the query key and the time shown on the start marker. endTime ends up as the
     * last row's _id.
     */
    long sportId = 0, endTime = 0, chartTime = 0;
    float startAltitude = 0, endAltitude = 0, chartAltitude = 0;
    /**
     * True when the activity was opened with an extra chart point, which gets its own marker and
     * becomes the initial camera centre.
     */
    boolean hasChart = false;

    /**
     * Layout parameters for the picker dialog's children.
     */
    LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view_amap);

        // 获取 intent 中的数据
        Intent intent = this.getIntent();
        // A missing intent or extras bundle leaves every field at its default.
        Bundle myBundle = intent != null ? intent.getExtras() : null;
        if (myBundle != null) {
            hasChart = myBundle.getBoolean("frmChart");
            sportName = myBundle.getString("sptnam");
            sportId = myBundle.getLong("tempID");
            startLat = myBundle.getDouble("cal4frm");
            startLon = myBundle.getDouble("cal5frm");
            sportType = myBundle.getString("strSPType");
            unitType = myBundle.getByte("ctunim");
            profileCreateDate = myBundle.getString("strprofileCreateDate");
            pxPerDip = myBundle.getInt("intpxOfDIP");
        }
        // hasChart can only be true if myBundle was non-null above, so reading from the bundle
        // here cannot hit a null bundle.
        if (hasChart) {
            chartLat = myBundle.getDouble("ch_lat");
            chartLon = myBundle.getDouble("ch_lon");
            chartAltitude = myBundle.getFloat("ch_alt");
            chartTime = myBundle.getLong("ch_time");
        }

        // The header text is set only when both strings were supplied.
        if (sportType != null && profileCreateDate != null) {
            TextView pn = findViewById(R.id.tvProfileName);
            TextView pcd = findViewById(R.id.tvPCreateDate);
            pn.setText(sportName);
            pcd.setText(profileCreateDate + sportType);
        }

        headerLayout = findViewById(R.id.loHeader);
        headerLayout.setBackgroundColor(this.getResources().getColor(R.color.skyblue2));

        ImageView backView = findViewById(R.id.btnBack);
        backView.setBackgroundColor(this.getResources().getColor(R.color.skyblue2));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These cases must match the ids assigned below, which replace the layout ids.
                // Clicks are ignored until the map is ready and has loaded samples. refreshRoute
                // runs after every other click, including the ones that only open the picker.
                if (trackPoints.isEmpty()) return;
                switch (view.getId()) {
                    case 2000:
                        showPointPicker(true);
                        break;
                    case 2001:
                        showPointPicker(false);
                        break;
                    case 2002:
                        // Plus stops at the last index and minus (2004/2005) stops at 0. P1 and P2
                        // are not kept in order, which does not matter because the distance is the
                        // same either way.
                        if (trackPoints.size() - 1 > p1Index) p1Index++;
                        break;
                    case 2003:
                        if (trackPoints.size() - 1 > p2Index) p2Index++;
                        break;
                    case 2004:
                        if (p1Index > 0) p1Index--;
                        break;
                    case 2005:
                        if (p2Index > 0) p2Index--;
                        break;
                }
                refreshRoute();
            }
        };

        p1DateView = findViewById(R.id.tvMv_P1_date);
        p2DateView = findViewById(R.id.tvMv_P2_date);
        distanceView = findViewById(R.id.tvMv_Dist);
        plusP1Button = findViewById(R.id.bt_mv_plus1);
        minusP1Button = findViewById(R.id.bt_mv_minus1);
        plusP2Button = findViewById(R.id.bt_mv_plus2);
        minusP2Button = findViewById(R.id.bt_mv_minus2);

        p1DateView.setOnClickListener(buttonClickListener);
        // Each setId call comes after its setOnClickListener call; this order is harmless because
        // the listener reads the id only when a click happens.
        p1DateView.setId(2000);
        p2DateView.setOnClickListener(buttonClickListener);
        p2DateView.setId(2001);
        plusP1Button.setOnClickListener(buttonClickListener);
        plusP1Button.setId(2002);
        plusP2Button.setOnClickListener(buttonClickListener);
        plusP2Button.setId(2003);
        minusP1Button.setOnClickListener(buttonClickListener);
        minusP1Button.setId(2004);
        minusP2Button.setOnClickListener(buttonClickListener);
        minusP2Button.setId(2005);

        // 初始化高德地图
        routeOptions = new PolylineOptions()
                .add(new LatLng(startLat, startLon))
                .width(5).color(Color.parseColor("#7f050053"));

        // 获取 MyWebView 实例
        webView = findViewById(R.id.webview);
        // The map is rendered in the web view through the delegate; aMap stays null until the
        // callback below delivers it.
        mapWrapper = new AMapWrapper(this, new WebMapDelegate(webView));
        mapWrapper.onCreate();
        mapWrapper.getMapAsyn(new AMap.OnMapReadyListener() {
            @Override
            public void onMapReady(AMap map) {
                aMap = map;
                setupMap();
            }
        });

        // 设置地图类型切换按钮
        ImageView mapTypeButton = findViewById(R.id.iv_map_type);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aMap != null) {
                    if (isSatellite) {
                        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                        mapTypeButton.setBackgroundResource(R.drawable.terrain);
                        isSatellite = false;

                    } else {
                        aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                        mapTypeButton.setBackgroundResource(R.drawable.road);
                        isSatellite = true;
                    }
                    // After each toggle the camera re-centres on the start point at the current
                    // zoomLevel.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLat, startLon), zoomLevel));
                }
            }
        });
    }

    /**
     * 设置地图的初始状态
     */
    public void setupMap() {
        // This fills trackPoints and sets endLat/endLon and the altitudes. If no rows load, the
        // method returns before drawing anything, and the buttons stay inert.
        loadTrackPoints();
        if (trackPoints.isEmpty()) return;

        // The start-to-end distance picks the zoom level and fills the first distance label.
        Location.distanceBetween(startLat, startLon, endLat, endLon, distanceResults);
        zoomLevel = DeviceUtils.getZoomLevel(distanceResults[0]);
        LatLng initialLatLng = hasChart ? new LatLng(chartLat, chartLon) : new LatLng(startLat, startLon);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, zoomLevel));
        drawMarkers();

        p1DateView.setText("P1 " + new SimpleDateFormat("HH:mm:ss").format(trackPoints.get(0).timestamp));
        p2DateView.setText("P2 " + new SimpleDateFormat("HH:mm:ss").format(trackPoints.get(trackPoints.size() - 1).timestamp));

        // 0.00054 converts metres to nautical miles. For 1000 m, nmd is 0.54 and kmd is 1, so the
        // label reads "D= 0.54nm , 1 km".
        float nmd = distanceResults[0] * 0.00054f;
        float kmd = distanceResults[0] / 1000f;
        distanceView.setText("D= " + distanceFormat.format(nmd) + "nm , " + distanceFormat.format(kmd) + " km");
        // The blue start-to-end line exists only until the first refreshRoute, because that method
        // clears the whole map.
        polylines.add(aMap.addPolyline(new PolylineOptions().add(new LatLng(startLat, startLon), new LatLng(endLat, endLon)).width(3).color(Color.BLUE)));
    }

    /**
     * Must run only after setupMap has loaded samples: it indexes trackPoints and uses aMap
     * directly.
     */
    private void refreshRoute() {
        // 更新 P1 到 P2 距离
        Location.distanceBetween(trackPoints.get(p1Index).latitude, trackPoints.get(p1Index).longitude,
                trackPoints.get(p2Index).latitude, trackPoints.get(p2Index).longitude, distanceResults);

        float nmd = distanceResults[0] * 0.00054f;
        float kmd = distanceResults[0] / 1000f;
        distanceView.setText("D= " + distanceFormat.format(nmd) + "nm , " + distanceFormat.format(kmd) + " km");

        p1DateView.setText("P1 " + new SimpleDateFormat("HH:mm:ss").format(trackPoints.get(p1Index).timestamp));
        p2DateView.setText("P2 " + new SimpleDateFormat("HH:mm:ss").format(trackPoints.get(p2Index).timestamp));

        // 清除地图上的所有标记和线
        aMap.clear();

        // 添加新的多段线
        polylines.add(aMap.addPolyline(new PolylineOptions()
                .add(new LatLng(trackPoints.get(p1Index).latitude, trackPoints.get(p1Index).longitude), new LatLng(trackPoints.get(p2Index).latitude, trackPoints.get(p2Index).longitude))
                .width(6).color(Color.RED)));

        // 重新绘制标记
        drawMarkers();
    }

    /**
     * Adds the route (the intent start point followed by every sample) and the start (hue 30) and
     * end (hue 210) markers, plus the chart marker (hue 200) when hasChart is set. refreshRoute
     * calls it after each clear to restore these.
     */
    private void drawMarkers() {
        // 添加路线和标记
        aMap.addPolyline(routeOptions);
        aMap.addMarker(new MarkerOptions()
                .position(new LatLng(startLat, startLon))
                .title(getString(R.string.startPoint))
                .icon(BitmapDescriptorFactory.defaultMarker(30.0F)))
                .setSnippet(new SimpleDateFormat("EEE MMM d, HH:mm").format(sportId) + "\n" + getString(R.string.altitude) + ": " + formatAltitude(startAltitude));
        aMap.addMarker(new MarkerOptions()
                .position(new LatLng(endLat, endLon))
                .title(getString(R.string.endPoint))
                .icon(BitmapDescriptorFactory.defaultMarker(210.0F)))
                .setSnippet(new SimpleDateFormat("EEE MMM d, HH:mm").format(endTime) + "\n" + getString(R.string.altitude) + ": " + formatAltitude(endAltitude));
        if (hasChart) {
            aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(chartLat, chartLon))
                    .title(new SimpleDateFormat("EEE MMM d, HH:mm").format(chartTime))
                    .icon(BitmapDescriptorFactory.defaultMarker(200.0F)))
                    .setSnippet(getString(R.string.altitude) + ": " + formatAltitude(chartAltitude));
        }
    }

    /**
     * Codes 0 and 1 give metres, and code 2 gives feet: 100 m becomes round(328.08) = 328 ft. Any
     * other code returns null, which then appears as "null" in the snippet.
     */
    private String formatAltitude(float altitude) {
        switch (unitType) {
            case 0:
            case 1:
                return Math.round(altitude) + " " + getString(R.string.unitmeter);
            case 2:
                return Math.round(altitude * 3.2808399) + " " + getString(R.string.unitfeet);
            default:
                return null;
        }
    }

    // 数据库查询逻辑
    private boolean loadTrackPoints() {
        // Queries only when the list is empty, so repeated calls do not append the same rows
        // again. Rows are ordered by _id, and that id is used as each sample's timestamp.
        if (trackPoints.isEmpty()) {
            String select = String.format("select _id, " +
                    " oldLat, " +
                    " oldLon, " +
                    " flHeight " +
                    " from %s where sportPK=%s order by _id", "SPS303", sportId);
            SportDbHelper ldbHelper = null;
            Cursor dataCursor = null;
            try {
                // Opens the database file by name, with schema version 8.
                ldbHelper = new SportDbHelper(this, "SP30859.db3", 8);
                dataCursor = ldbHelper.getReadableDatabase().rawQuery(select, null);

                if (dataCursor != null) {
                    // The first row's height becomes startAltitude and every later row overwrites
                    // endAltitude. With a single row, endAltitude stays 0.
                    boolean isFirst = true;
                    while (dataCursor.moveToNext()) {
                        endTime = dataCursor.getLong(0);
                        endLat = dataCursor.getDouble(1);
                        endLon = dataCursor.getDouble(2);
                        RangeSample tempPoint = new RangeSample();
                        tempPoint.timestamp = endTime;
                        tempPoint.latitude = endLat;
                        tempPoint.longitude = endLon;
                        trackPoints.add(tempPoint);
                        if (isFirst) {
                            startAltitude = dataCursor.getFloat(3);
                            isFirst = false;
                        } else {
                            endAltitude = dataCursor.getFloat(3);
                        }
                        // Each sample extends the route that begins at the intent's start point.
                        routeOptions.add(new LatLng(endLat, endLon));
                    }
                    // With zero rows this becomes -1, but setupMap returns on an empty list before
                    // any index is used.
                    p2Index = trackPoints.size() - 1;
                }
            } catch (Exception e) {
                return false;
            } finally {
                // The helper and cursor are closed on both the success and the failure path.
                if (ldbHelper != null) ldbHelper.close();
                if (dataCursor != null) dataCursor.close();
            }
        }
        return true;
    }

    /**
     * Opens a dialog whose seek bar spans every sample index. Only OK applies the choice;
     * dismissing the dialog any other way leaves P1 and P2 unchanged.
     */
    private void showPointPicker(final boolean isP1) {
        // 创建自定义Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // 设置SeekBar
        final TextView seekTime = new TextView(this);
        seekTime.setText(isP1 ? "P1" : "P2");
        seekTime.setTextSize(25);
        final SeekBar seekBar = new SeekBar(this);
        // The range is 0 to the last index, so every progress value is a valid trackPoints
        // position.
        seekBar.setMax(trackPoints.size() - 1);
        seekBar.setMin(0);
        // The bar starts at the point being edited. The label shows only "P1" or "P2" until the
        // bar moves.
        seekIndex = isP1 ? p1Index : p2Index;
        seekBar.setProgress(seekIndex);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekIndex = progress;
                seekTime.setText(new SimpleDateFormat("HH:mm:ss").format(trackPoints.get(seekIndex).timestamp));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 设置Button
        Button OKBtn = new Button(this);
        OKBtn.setBackgroundResource(R.drawable.shap_btn_rect_b);
        OKBtn.setTextSize(20);
        OKBtn.setText(getString(R.string.btOk));
        OKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // seekIndex still holds the starting index if the bar was never moved, so OK
                // without dragging keeps the current point.
                if (isP1) {
                    p1DateView.setText("P1 " + new SimpleDateFormat("HH:mm:ss").format(trackPoints.get(seekIndex).timestamp));
                    p1Index = seekIndex;
                } else {
                    p2DateView.setText("P2 " + new SimpleDateFormat("HH:mm:ss").format(trackPoints.get(seekIndex).timestamp));
                    p2Index = seekIndex;
                }
                // refreshRoute rewrites both labels and redraws the map before the dialog closes.
                refreshRoute();
                alertDialog.dismiss();
            }
        });

        // 将TextView、SeekBar和Button添加到布局中
        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setBackgroundColor(Color.WHITE);
        dialogLayout.addView(seekTime, textParams);
        dialogLayout.addView(seekBar, fullWidthParams);
        dialogLayout.addView(OKBtn, fullWidthParams);

        // 设置LinearLayout的内边距
        dialogLayout.setPadding(0, 6 * pxPerDip, 0, 10 * pxPerDip);

        // 将LinearLayout添加到Dialog中
        alertDialog.setView(dialogLayout, 0, 0, 0, 0);

        // 显示Dialog
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map wrapper needs each lifecycle event forwarded; this and the next three overrides
        // each pass one on.
        mapWrapper.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapWrapper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapWrapper.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapWrapper.onSaveInstanceState(outState);
    }

    private void exitActivity() {
        finish();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
