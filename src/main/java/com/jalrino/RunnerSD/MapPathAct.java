/*
 * Shows one recorded session as a path on a Google map. onCreate reads the session key, start
 * coordinates, unit type and an optional chart point from the launching intent, seeds a polyline
 * with the start point and requests the map. When the map is ready, loadPathPoints appends the
 * stored points from SQLite and sets the end point. The start-to-end distance then picks the zoom,
 * and markers go at start, end and, when opened from a chart, the chosen point. A button toggles
 * normal and terrain map types.
 */
package com.jalrino.RunnerSD;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;

public class MapPathAct extends BaseActivity implements OnMapReadyCallback {
	/**
	 * End values and both altitudes are filled by loadPathPoints; chart values only when opened
	 * from a chart.
	 */
	double startLat = 0,startLon = 0,endLat = 0,endLon = 0,chartLat = 0,chartLon = 0;
	long startTime = 0,endTime = 0,chartTime = 0;
	int zoom = 12,unitType = 0;
	String profileName = "", profileType, createDate;
	MapFragment mapFragment;
	PolylineOptions pathLine;
	float startAltitude = 0,endAltitude = 0,chartAltitude = 0;
	boolean fromChart = false;
	boolean terrainMap = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.map_view);
		TextView tv, tvPCreateDate;
		ImageView iv_map_type;

		Intent callerIntent = getIntent();
		Bundle packageFromCaller = null;
	    if (callerIntent != null) {
	        packageFromCaller = callerIntent.getExtras();
	    }
	    if (packageFromCaller != null) {
	    	fromChart = packageFromCaller.getBoolean("frmChart");
	    	profileName = packageFromCaller.getString("sptnam");
	    	// tempID is the session key: it is the start time shown on the start marker and the
	    	// sportPK value in the query.
	    	startTime = packageFromCaller.getLong("tempID");
	    	startLat = packageFromCaller.getDouble("cal4frm");
	    	startLon = packageFromCaller.getDouble("cal5frm");
	    	profileType = packageFromCaller.getString("strSPType");
	    	unitType = packageFromCaller.getByte("ctunim");
	    	createDate = packageFromCaller.getString("strprofileCreateDate");
	    }
		// fromChart can only be true when extras were present, so packageFromCaller is non-null in
		// this block.
		if (fromChart) {
			chartLat = packageFromCaller.getDouble("ch_lat");
			chartLon = packageFromCaller.getDouble("ch_lon");
			chartAltitude = packageFromCaller.getFloat("ch_alt");
			chartTime = packageFromCaller.getLong("ch_time");
		}

		// The header is filled only when both type and create date were passed; they are joined
		// with no separator.
		if(profileType != null && createDate != null) {
		tv = (TextView) findViewById(R.id.tvProfileName);
		tvPCreateDate = (TextView) findViewById(R.id.tvPCreateDate);
		tv.setText(profileName);
		tvPCreateDate.setText(createDate+profileType);
		}
		
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.loHeader);
		headerLayout.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		ImageView backButton = (ImageView)findViewById(R.id.btnBack);
		backButton.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeScreen();
			}
		});

		// The line starts at the intent's start point; loadPathPoints appends to it in onMapReady,
		// so it must exist before getMapAsync.
		pathLine = new PolylineOptions()
								.add(new LatLng(startLat, startLon))
								.width(5)
								.color(Color.parseColor("#7f050053"));
		
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		
		iv_map_type = (ImageView)findViewById(R.id.iv_map_type);
		iv_map_type.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(final GoogleMap googleMap) {
						// Each tap flips terrainMap, and the icon shows the type the next tap
						// switches to. The camera recentres on the start point at the zoom
						// computed in onMapReady.
						if(terrainMap) {googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);	iv_map_type.setBackgroundResource(R.drawable.terrain);	terrainMap=false;}
						else {googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);				iv_map_type.setBackgroundResource(R.drawable.road);		terrainMap=true;}
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLat, startLon), zoom));
					}
				});
			}
		});
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		float[] results = {0,0,0,0};
		loadPathPoints();
		// results[0] receives the start-to-end distance in metres, which DeviceUtils turns into a
		// zoom level. This must follow loadPathPoints, which sets the end point.
		Location.distanceBetween(startLat, startLon, endLat, endLon, results);
		zoom = DeviceUtils.getZoomLevel(results[0]);

		// Centres on the chart point when one was passed, otherwise on the start point.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fromChart? new LatLng(chartLat, chartLon) : new LatLng(startLat, startLon), zoom));
		googleMap.addPolyline(pathLine);
		googleMap.setInfoWindowAdapter(new MarkerInfoWindow(this));
		googleMap.addMarker(new MarkerOptions().position(new LatLng(startLat, startLon)).title(getString(R.string.startPoint)).icon(BitmapDescriptorFactory.defaultMarker(30)))
		.setSnippet(new SimpleDateFormat("EEE MMM d, HH:mm").format(startTime)+"\n"+getString(R.string.altitude)+": "+formatAltitude(startAltitude));
		googleMap.addMarker(new MarkerOptions().position(new LatLng(endLat, endLon)).title(getString(R.string.endPoint)).icon(BitmapDescriptorFactory.defaultMarker(210)))
		.setSnippet(new SimpleDateFormat("EEE MMM d, HH:mm").format(endTime)+"\n"+getString(R.string.altitude)+": "+formatAltitude(endAltitude));
		if(fromChart) {
		googleMap.addMarker(new MarkerOptions().position(new LatLng(chartLat, chartLon)).title(new SimpleDateFormat("EEE MMM d, HH:mm").format(chartTime)).icon(BitmapDescriptorFactory.defaultMarker(200)))
		.setSnippet(getString(R.string.altitude)+": "+formatAltitude(chartAltitude));
		}
		
	}

	private void closeScreen() {
		finish();
	}
	/**
	 * Units 0 and 1 show rounded metres, and unit 2 converts to feet, e.g. 100 m × 3.2808399 =
	 * 328.08, shown as "328" with the feet label. Any other unit returns null.
	 */
	private String formatAltitude(float altitude) {
		StringBuilder altitudeText;
		switch (unitType) {
		case 0: case 1:altitudeText = new StringBuilder();
				       			altitudeText.append(Math.round(altitude)).append(" ").append(getString(R.string.unitmeter));				break;
		case 2: 		altitudeText = new StringBuilder();
						altitudeText.append(Math.round(altitude* 3.2808399)).append(" ").append(getString(R.string.unitfeet));		break;
		default: 					return null;
		}
		return altitudeText.toString();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reads the session's points in _id order and appends each to pathLine. Each row overwrites
	 * the end time and coordinates, so the last row becomes the end point, with endTime taken from
	 * _id. The first row sets startAltitude and later rows set endAltitude, so a single row leaves
	 * endAltitude at 0. Any exception returns false and keeps the points read so far.
	 */
	private boolean loadPathPoints() {
		SQLiteDatabase db = null;
		SportDbHelper h = null;
		Cursor c = null;
		boolean firstPoint = true;
		boolean result = true;
			try {
				h = new SportDbHelper(this, "SP30859.db3", 8);
				db = h.getReadableDatabase();
				String sql = String.format("select _id, oldLat, oldLon, flHeight from %s where sportPK=%s order by _id", "SPS303", startTime);
				c = db.rawQuery(sql, null);
	            if (c != null) {
	                while (c.moveToNext()) {
	                	endTime = c.getLong(0);
						endLat = c.getDouble(1);
						endLon = c.getDouble(2);
						if(firstPoint) {startAltitude = c.getFloat(3); firstPoint = false;	}
						else endAltitude = c.getFloat(3);
						pathLine.add(new LatLng(endLat, endLon));	
	                }
	            }
	        } catch (Exception e) {
	        	result = false;
	        } finally {
	            if (h != null) h.close();
	            if (c != null)  c.close();
	        }
		return result;
	}
}
