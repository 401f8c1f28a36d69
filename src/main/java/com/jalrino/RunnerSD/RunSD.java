/*
 * onCreate loads the active profile's totals, this screen's saved sizes and the sensitivity,
 * builds the views and binds LService. Once connected, the service's clock is seeded from the
 * profile, and its callbacks drive the display from then on. Each fix refreshes the rows. While
 * recording, recordFix raises the highs, adds distance beyond the sensitivity threshold, inserts a
 * track row, saves the preferences, and may end the run at TargetComplete. The profile fields are
 * the shared state that savePreferences writes on each counted fix, on stop, on pause and before
 * leaving. Every exit stops recording, starts the next screen and finishes this one, and onDestroy
 * unbinds and stops the service.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapWrapper;
import com.amap.api.maps.model.PolylineOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The recording screen. It binds LService and shows what it reports: the clock, the fix in rows
 * made with StatsRow and InfoRow, the satellites and the GPS state. While LService.isRunning is
 * set, each fix adds to the active profile in the "Profile" preferences, and each counted fix
 * stores a track point in SPS303 under the profile's record key. Tab 0 holds the data, tab 1 the
 * map.
 */
@SuppressLint({"SimpleDateFormat", "RtlHardcoded"})
public class RunSD extends BaseActivity implements LService.ServiceCallback {
	// The scale applied to every dp size here. It comes from the intent or, when that is missing
	// or 0, from the display.
	int density;
	int screenWidth;
	// The profile's colour, behind the clock and the control bar, and passed on to UnloadActivity.
	int bgColor;
	int textColor = Color.DKGRAY;
	// Copied into service.isRunning on connection, unless fromNotification is set.
	private boolean launchByClick;
	// Set by the "RunSD" extra. When true, the connection keeps the service's running clock and
	// state.
	private boolean fromNotification;
	// Null until onServiceConnected and again after a disconnection; every use checks for null
	// first.
	private LService service;
	private SharedPreferences prefs;
	// Appended to every profile key, e.g. index 2 reads "pfTD2".
	private byte activeIndex;
	// 0 shows metres and m/s, 2 miles, mph and feet; any other value (default 1) shows km and
	// km/h.
	private byte unitSystem;
	private byte mapProvider;
	// Only passed to Profile.calculateCalories, and tested in openTargetComplete.
	private byte sportType;
	// Text size for the InfoRows; the notes editor uses one more.
	private byte fontSize;
	/**
	 * 1..10, as UnloadActivity's slider gives it. A move shorter than 11 - sensitivity metres
	 * between two fixes does not count, so 10 counts 1 m and 1 only 10 m or more.
	 */
	byte sensitivity = 5;

	// The active profile's values, kept under the keys Profile reads.
	float totalDistance, maxSpeed, maxHeight, targetValue;
	// targetKind 0 means no target, 1 a distance in metres, 2 calories; targetValue is compared in
	// that measure. totalSeconds follows the service clock.
	int totalSeconds, targetKind;
	// The dates hold ", (" + formatted time + ")", defaulting to ", (---)". lastRecord is the
	// formatted time of the latest counted fix.
	String maxSpeedDate, maxHeightDate, lastRecord;
	// Saved as strings. 0,0 means no start yet, so the first counted fix fills them.
	double startLat, startLon;
	// Links this record's SPS303 points and SPS3N notes. A profile without one gets the current
	// time, which savePreferences then stores so that it persists.
	long recordKey;

	// The last counted fix, and the lowest and highest speed and height since it was stored.
	boolean hasLastFix;
	double lastLat, lastLon;
	// These are reset to the current values after each stored point, so a row's low and high
	// columns cover the fixes since the previous point, including those too close to count.
	float lowSpeed, highSpeed, lowHeight, highHeight;
	// The latest position, for the map. None until the first fix.
	boolean hasPosition;
	double currentLat, currentLon;
	// Empty until updateSatelliteCounts; while it is empty, the satellites dialog shows
	// satInValid.
	String satelliteInfo = "";
	// Also sent to TargetComplete as the final time.
	String clockText;

	private TabHost tabHost;
	private TextView clockView;
	private Button startButton;
	private StatsRow speedRow, distanceRow, heightRow;
	private InfoRow accuracyRow, bearingRow, positionRow, satelliteRow, fixRow;
	private AMapWrapper mapWrapper;
	// Only the GPS-off dialog. It is kept so that a new one replaces an open one and onDestroy can
	// dismiss it.
	private AlertDialog currentDialog;
	Toast toast;
	// Up to two decimals without trailing zeros, e.g. 3.456 gives "3.46" and 2.0 gives "2".
	final DecimalFormat decimalFormat = new DecimalFormat("#.##");
	final DecimalFormat positionFormat = new DecimalFormat("#.#####");
	// Formats with the device's default locale, so day and month names follow the phone's
	// language.
	final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd  yyyy, h:mm a");

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds because LService hands back its LocalBinder in this process.
			service = ((LService.LocalBinder) binder).getService();
			// The service counts on from the profile's recorded time, so its clock is the total.
			// The notification's "RunSD" comes back to a service still counting, which is left
			// as it is.
			if (!fromNotification) {
				// For example, 3725 recorded seconds give 1 h, 2 min and 5 s.
				service.hours = totalSeconds / 3600;
				service.minutes = totalSeconds / 60 % 60;
				service.seconds = totalSeconds % 60;
				// With blnLaunchByClick set, recording begins at once; otherwise the user must
				// press Start.
				service.isRunning = launchByClick;
			}
			service.setCallback(RunSD.this);
			// The button can only show the right state once the service is known, so it is
			// refreshed here.
			updateStartButton();
			// Any nonzero status is shown as GPS off.
			if (service.getGpsStatus() != 0) showGpsOffDialog();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Until the service binds again, the Start button does nothing.
			service = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.runsd);

		// Without extras, type stays 0, so the saved sensitivity is kept.
		byte type = 0;
		byte value = 0;
		Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
		if (extras != null) {
			density = extras.getInt("intpxOfDIP");
			launchByClick = extras.getBoolean("blnLaunchByClick");
			fromNotification = extras.getBoolean("RunSD");
			type = extras.getByte("type");
			value = extras.getByte("value");
		}
		// UnloadActivity sends no density, so it is worked out again.
		if (density < 1) density = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics());
		// Full width in pixels, used for the clock size and the row width.
		screenWidth = getResources().getDisplayMetrics().widthPixels;

		prefs = getSharedPreferences("Profile", MODE_PRIVATE);
		// Defaults for a profile never saved: profile 0, unit system 1, map 0, font 15.
		activeIndex = (byte) prefs.getInt("btyActiveProfile", 0);
		unitSystem = (byte) prefs.getInt("btyU", 1);
		mapProvider = (byte) prefs.getInt("btyMapSelect", 0);
		fontSize = (byte) prefs.getInt("btyFS", 15);
		sportType = (byte) prefs.getInt("pfType" + activeIndex, 0);
		bgColor = prefs.getInt("pfColor" + activeIndex, ColorPalette.accentColor);
		totalDistance = prefs.getFloat("pfTD" + activeIndex, 0);
		maxSpeed = prefs.getFloat("pfMXS" + activeIndex, 0);
		maxSpeedDate = prefs.getString("pfMXSDate" + activeIndex, ", (---)");
		maxHeight = prefs.getFloat("pfMXH" + activeIndex, 0);
		maxHeightDate = prefs.getString("pfMXHD" + activeIndex, ", (---)");
		totalSeconds = prefs.getInt("pfTSec" + activeIndex, 0);
		lastRecord = prefs.getString("pfLastRec" + activeIndex, "--");
		// A missing value parses "0.0", which recordFix treats as no start yet.
		startLat = Double.parseDouble(prefs.getString("latitude" + activeIndex, "0.0"));
		startLon = Double.parseDouble(prefs.getString("longitude" + activeIndex, "0.0"));
		targetValue = prefs.getFloat("tgf" + activeIndex, 0);
		targetKind = prefs.getInt("tgc" + activeIndex, 0);
		recordKey = prefs.getLong("spopkprf" + activeIndex, System.currentTimeMillis());

		SharedPreferences runPrefs = getSharedPreferences("RunSD", MODE_PRIVATE);
		sensitivity = (byte) runPrefs.getInt("btySensitivity", 5);
		// UnloadActivity returns type 3 with the new sensitivity; type -1 leaves it unchanged.
		if (type == 3) sensitivity = value;
		// Both sizes are in pixels and are cached in the "RunSD" preferences.
		int clockSize = runPrefs.getInt("intMainCLKSize", 0);
		int rowWidth = runPrefs.getInt("intMainTab1Size", 0);
		// A size of 0 (first start, or reset by a language change) is worked out again.
		if (clockSize == 0) {
			// The clock text fills 90% of the screen width: measured at 100 px and scaled.
			Paint paint = new Paint();
			paint.setTextSize(100);
			// For example, if "00:00:00" measures 400 px at size 100 on a 1080-px screen, the size
			// is 100 * 1080 * 0.9 / 400 = 243 px.
			clockSize = (int) (100 * screenWidth * 0.9f / paint.measureText("00:00:00"));
		}
		if (rowWidth == 0) {
			// StatsRow gives its label 3 widths, so one width is at least a third of the longest
			// label, and an eighth of the screen when the labels are shorter.
			Paint paint = new TextView(this).getPaint();
			float longest = Math.max(paint.measureText(getString(R.string.speed)), Math.max(
					paint.measureText(getString(R.string.distance)), paint.measureText(getString(R.string.altitude))));
			// For example, a longest label of 150 px on a 1080-px screen gives max(51, 135) = 135.
			rowWidth = (int) Math.max(longest / 3 + 1, screenWidth / 8);
		}
		// The sizes are stored so later starts skip the measuring. The sensitivity is stored so
		// the value brought back from UnloadActivity stays. commit writes before returning.
		runPrefs.edit().putInt("btySensitivity", sensitivity).putInt("intMainCLKSize", clockSize)
				.putInt("intMainTab1Size", rowWidth).commit();

		setupViews(clockSize, rowWidth);
		// The views are built before binding, because onServiceConnected updates the start button
		// and the rows.
		bindService(new Intent(this, LService.class), connection, Context.BIND_AUTO_CREATE);
	}

	private void setupViews(int clockSize, int rowWidth) {
		clockView = (TextView) findViewById(R.id.tvRunClock);
		clockView.setBackgroundColor(bgColor);
		clockView.setTextColor(Color.WHITE);
		// clockSize is already in pixels, so the PX unit avoids scaling it a second time.
		clockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clockSize);
		// Shows the profile's saved time until the service reports its own clock.
		clockText = String.format("%02d:%02d:%02d", totalSeconds / 3600, totalSeconds / 60 % 60, totalSeconds % 60);
		clockView.setText(clockText);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("data").setIndicator(getString(R.string.rsdData)).setContent(R.id.svRunData));
		tabHost.addTab(tabHost.newTabSpec("map").setIndicator(getString(R.string.rsdMap)).setContent(R.id.loRunMap));
		tabHost.setOnTabChangedListener(new TabSlideListener(this, tabHost));

		LinearLayout dataLayout = (LinearLayout) findViewById(R.id.loRunData);
		dataLayout.setBackgroundColor(Color.WHITE);
		speedRow = new StatsRow(this, textColor, Color.WHITE, rowWidth, 0, getString(R.string.speed));
		distanceRow = new StatsRow(this, textColor, Color.WHITE, rowWidth, 0, getString(R.string.distance));
		heightRow = new StatsRow(this, textColor, Color.WHITE, rowWidth, 0, getString(R.string.altitude));
		// The speed unit follows formatSpeed's branches: 0 m/s, 2 mph, otherwise km/h.
		speedRow.extraView.setText(unitSystem == 0 ? getString(R.string.unitms)
				: unitSystem == 2 ? getString(R.string.unitmph) : getString(R.string.unitkmh));
		distanceRow.extraView.setText(getDistanceUnit());
		heightRow.extraView.setText(getHeightUnit());
		// Shown from the start, because only counted fixes refresh it.
		distanceRow.valueView.setText(formatDistance(totalDistance));
		accuracyRow = new InfoRow(this, 0, textColor, density, fontSize, getString(R.string.rsdAccuracy));
		bearingRow = new InfoRow(this, 0, textColor, density, fontSize, getString(R.string.bearing));
		positionRow = new InfoRow(this, 0, textColor, density, fontSize, getString(R.string.gpsPosition));
		satelliteRow = new InfoRow(this, 0, textColor, density, fontSize, getString(R.string.rsdSats));
		fixRow = new InfoRow(this, 0, textColor, density, fontSize, getString(R.string.gpsStatus));
		// Stays at "no fix" until onFixStateChanged reports otherwise.
		fixRow.detailView.setText(getString(R.string.rsdNoFix));
		dataLayout.addView(speedRow.rowLayout);
		dataLayout.addView(distanceRow.rowLayout);
		dataLayout.addView(heightRow.rowLayout);
		dataLayout.addView(accuracyRow.rowLayout);
		dataLayout.addView(bearingRow.rowLayout);
		dataLayout.addView(positionRow.rowLayout);
		dataLayout.addView(satelliteRow.rowLayout);
		dataLayout.addView(fixRow.rowLayout);
		// The satellites row gives LService's satellite text on a tap.
		satelliteRow.rowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// satelliteInfo is read at tap time, so the dialog shows the latest text.
				new AlertDialog.Builder(RunSD.this).setTitle(getString(R.string.rsdSats))
						.setMessage(satelliteInfo.length() > 0 ? satelliteInfo : getString(R.string.satInValid))
						.setPositiveButton(getString(R.string.btOk), null).show();
			}
		});

		View.OnClickListener controlListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case 3000 : // Start / stop
					if (service != null) {
						// Nothing happens before the service binds.
						service.isRunning = !service.isRunning;
						// A new start measures from its first fix, not from where the last stop
						// left off.
						hasLastFix = false;
						// Stopping saves at once. Starting needs no save, because recordFix saves
						// each counted fix.
						if (!service.isRunning) savePreferences();
						updateStartButton();
					}
					break;
				case 3001 :
					showNotesDialog();
					break;
				case 3002 :
					openSensitivity();
					break;
				}
			}
		};
		LinearLayout controlLayout = (LinearLayout) findViewById(R.id.loRunCtrl);
		controlLayout.setBackgroundColor(bgColor);
		// Width 0 with weight 1 makes the three buttons equal in width and 60 dp tall.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, 60 * density, 1);
		buttonParams.setMargins(4 * density, 4 * density, 4 * density, 4 * density);
		startButton = new Button(this);
		startButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
		startButton.setTextSize(22);
		startButton.setText(getString(R.string.rsdStart));
		startButton.setId(3000);
		ImageButton notesButton = new ImageButton(this);
		notesButton.setImageResource(R.drawable.edit);
		notesButton.setId(3001);
		ImageButton settingsButton = new ImageButton(this);
		settingsButton.setImageResource(R.drawable.setting);
		settingsButton.setId(3002);
		// This order puts the start button in the middle of the bar.
		for (View button : new View[] {notesButton, startButton, settingsButton}) {
			button.setOnClickListener(controlListener);
			controlLayout.addView(button, buttonParams);
		}
	}

	private void updateStartButton() {
		// Reads the service's flag, so the label is right after every toggle and on connection.
		startButton.setText(getString(service != null && service.isRunning ? R.string.rsdStop : R.string.rsdStart));
	}

	@Override
	public void onProviderStatus(int stat) {
		// Only status 3 opens the dialog; other values are ignored.
		if (stat == 3) showGpsOffDialog();
	}

	@Override
	public void onFixStateChanged(boolean newState) {
		fixRow.detailView.setText(getString(newState ? R.string.rsdFix : R.string.rsdNoFix));
	}

	@Override
	public void onFixUpdate(float accuracy, float speed, double alt, long time, float bearing, double lat, double lon, int satCount) {
		// hasPosition lets setupMap draw once any fix has arrived, recording or not.
		hasPosition = true;
		currentLat = lat;
		currentLon = lon;
		speedRow.valueView.setText(formatSpeed(speed));
		heightRow.valueView.setText(formatHeight((float) alt));
		// Accuracy uses the height format and unit, so in mile mode it shows feet.
		accuracyRow.detailView.setText(formatHeight(accuracy) + " " + getHeightUnit());
		// Truncated to whole degrees and padded to three digits, e.g. 7.9 becomes "007".
		bearingRow.detailView.setText(String.format("%03d", (int) bearing));
		positionRow.detailView.setText(positionFormat.format(lat) + "," + positionFormat.format(lon));
		// The rows always refresh; the profile only changes while the service is recording.
		if (service != null && service.isRunning) recordFix(speed, (float) alt, time, bearing, lat, lon);
	}

	/**
	 * Adds a fix to the profile: the highs always, the distance and a track point only when the
	 * move from the last counted fix reaches the sensitivity's threshold.
	 */
	private void recordFix(float speed, float alt, long time, float bearing, double lat, double lon) {
		// Built for every fix, though only new highs and counted fixes use it.
		String date = ", (" + dateFormat.format(time) + ")";
		if (speed > maxSpeed) {
			maxSpeed = speed;
			maxSpeedDate = date;
		}
		if (alt > maxHeight) {
			maxHeight = alt;
			maxHeightDate = date;
		}
		// Stays 0 for the first fix after a start, so that fix adds no distance but still stores a
		// point.
		float[] results = {0};
		if (hasLastFix) {
			lowSpeed = Math.min(lowSpeed, speed);
			highSpeed = Math.max(highSpeed, speed);
			lowHeight = Math.min(lowHeight, alt);
			highHeight = Math.max(highHeight, alt);
			Location.distanceBetween(lastLat, lastLon, lat, lon, results);
			// With sensitivity 5 the threshold is 6 m: a 4 m step returns here and keeps the old
			// last fix, so small steps add up until 6 m away. Highs raised above are saved with
			// the next counted fix or on pause.
			if (results[0] < 11 - sensitivity) return;
		} else {
			// The first fix seeds the lows and highs that the stored row will carry.
			lowSpeed = highSpeed = speed;
			lowHeight = highHeight = alt;
		}
		// Taken before the step is added, so crossing the target is seen on one fix only.
		float before = getTargetProgress();
		totalDistance += results[0];
		hasLastFix = true;
		lastLat = lat;
		lastLon = lon;
		// The first counted fix of a record is its start position.
		if (startLat == 0 && startLon == 0) {
			startLat = lat;
			startLon = lon;
		}
		lastRecord = dateFormat.format(time);
		storePoint(time, speed, alt, bearing, lat, lon);
		// Reset after storing, so the next row's lows and highs start from this fix.
		lowSpeed = highSpeed = speed;
		lowHeight = highHeight = alt;
		distanceRow.valueView.setText(formatDistance(totalDistance));
		// Saved on every counted fix, so a killed process loses at most the uncounted steps.
		savePreferences();
		// The target opens TargetComplete only on the fix that reaches it.
		if (targetKind != 0 && before < targetValue && getTargetProgress() >= targetValue) openTargetComplete();
	}

	private float getTargetProgress() {
		// For targetKind 2, progress is calories from distance, time and sport; otherwise it is
		// metres.
		return targetKind == 2 ? Profile.calculateCalories(totalDistance, totalSeconds, sportType) : totalDistance;
	}

	// Opens and closes the helper for each point. _id is the fix time, and the bearing is
	// truncated to an integer.
	private void storePoint(long time, float speed, float alt, float bearing, double lat, double lon) {
		SportDbHelper helper = null;
		try {
			helper = new SportDbHelper(this, "SP30859.db3", 8);
			SQLiteStatement insert = helper.getWritableDatabase().compileStatement("insert into SPS303(_id, sportPK, flSpeed, flNSpeed, flMSpeed, flTDist, flHeight, flNHeight, flMHeight, oldLat, oldLon, calories, arc, direction) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)");
			insert.bindLong(1, time);
			insert.bindLong(2, recordKey);
			insert.bindDouble(3, speed);
			insert.bindDouble(4, lowSpeed);
			insert.bindDouble(5, highSpeed);
			insert.bindDouble(6, totalDistance);
			insert.bindDouble(7, alt);
			insert.bindDouble(8, lowHeight);
			insert.bindDouble(9, highHeight);
			insert.bindDouble(10, lat);
			insert.bindDouble(11, lon);
			insert.bindDouble(12, Profile.calculateCalories(totalDistance, totalSeconds, sportType));
			insert.bindLong(13, (int) bearing);
			insert.execute();
		} catch (Exception e) {
			// A failed insert only shows a toast; recording goes on without that point.
			showToast(e.toString());
		} finally {
			if (helper != null) helper.close();
		}
	}

	@Override
	public void updateSatelliteCounts(String total, String usedInFix, String satelliteInfo) {
		// Shown as used / total.
		satelliteRow.detailView.setText(usedInFix + " / " + total);
		this.satelliteInfo = satelliteInfo;
	}

	@Override
	public void updateElapsedTime(int second, int min, int h) {
		// Recomputed from the service's clock so that the saved time and calorie progress follow
		// it, e.g. 1 h 2 min 5 s gives 3725.
		totalSeconds = h * 3600 + min * 60 + second;
		clockText = String.format("%02d:%02d:%02d", h, min, second);
		clockView.setText(clockText);
	}

	// Also marks the fix row as GPS off. An open dialog is dismissed first, so only one shows.
	private void showGpsOffDialog() {
		fixRow.detailView.setText(getString(R.string.rsdGpsOff));
		if (currentDialog != null) currentDialog.dismiss();
		currentDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.rsdGpsOff))
				.setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After the user returns from settings, onResume starts the service again.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(getString(R.string.btCancel), null).create();
		currentDialog.show();
	}

	/**
	 * Shows the recorded track and the current position on the map chosen in Profile. Without a
	 * position there is nothing to show, so it says so and returns false.
	 */
	public boolean setupMap() {
		// The track and the zoom both need a current position.
		if (!hasPosition) {
			showToast(getString(R.string.nOPos));
			return false;
		}
		// Loaded before the map is ready; both callbacks draw from this list.
		final ArrayList<double[]> track = loadTrack();
		float[] results = {0};
		Location.distanceBetween(startLat, startLon, currentLat, currentLon, results);
		// The zoom comes from the straight distance between the start and the current position,
		// through DeviceUtils.
		final int zoom = DeviceUtils.getZoomLevel(results[0]);
		if (mapProvider == 0) {
			// A new map each time, drawn from the track stored so far.
			final MapFragment mapFragment = new MapFragment();
			getFragmentManager().beginTransaction().replace(R.id.loRunMap, mapFragment).commit();
			// Attaches the fragment now, before getMapAsync is called on it.
			getFragmentManager().executePendingTransactions();
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// The line begins at the saved start and then follows the stored points in
					// time order.
					com.google.android.gms.maps.model.PolylineOptions pathLine = new com.google.android.gms.maps.model.PolylineOptions().add(new LatLng(startLat, startLon)).width(5).color(Color.parseColor("#7f050053"));
					for (double[] point : track) pathLine.add(new LatLng(point[0], point[1]));
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLat, currentLon), zoom));
					googleMap.addPolyline(pathLine);
					googleMap.addMarker(new MarkerOptions().position(new LatLng(currentLat, currentLon))
							.title(getString(R.string.gpsPosition)).icon(BitmapDescriptorFactory.defaultMarker(210)));
				}
			});
		} else {
			// The web map is created once and reused across calls.
			if (mapWrapper == null) {
				MyWebView webView = new MyWebView(this, null);
				((FrameLayout) findViewById(R.id.loRunMap)).addView(webView);
				mapWrapper = new AMapWrapper(this, new WebMapDelegate(webView));
				mapWrapper.onCreate();
			}
			mapWrapper.getMapAsyn(new AMap.OnMapReadyListener() {
				@Override
				public void onMapReady(AMap map) {
					com.amap.api.maps.model.LatLng position = new com.amap.api.maps.model.LatLng(currentLat, currentLon);
					PolylineOptions route = new PolylineOptions().add(new com.amap.api.maps.model.LatLng(startLat, startLon))
							.width(5).color(Color.parseColor("#7f050053"));
					for (double[] point : track) route.add(new com.amap.api.maps.model.LatLng(point[0], point[1]));
					// Cleared before drawing, so repeated calls do not stack lines and markers.
					map.clear();
					map.addPolyline(route);
					map.addMarker(new com.amap.api.maps.model.MarkerOptions().position(position)
							.title(getString(R.string.gpsPosition))
							.icon(com.amap.api.maps.model.BitmapDescriptorFactory.defaultMarker(210.0F)));
					map.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(position, zoom));
				}
			});
		}
		return true;
	}

	/** The record's stored track points, as latitude and longitude, in time order. */
	private ArrayList<double[]> loadTrack() {
		ArrayList<double[]> track = new ArrayList<>();
		SportDbHelper helper = null;
		Cursor c = null;
		try {
			helper = new SportDbHelper(this, "SP30859.db3", 8);
			// Ordered by _id, which storePoint fills with the fix time.
			c = helper.getReadableDatabase().rawQuery("select oldLat, oldLon from SPS303 where sportPK=? order by _id",
					new String[] {String.valueOf(recordKey)});
			while (c.moveToNext()) track.add(new double[] {c.getDouble(0), c.getDouble(1)});
		} catch (Exception e) {
			// On failure, whatever was read so far is returned.
			showToast(e.toString());
		} finally {
			if (c != null) c.close();
			if (helper != null) helper.close();
		}
		return track;
	}

	/** Notes of the record, in the SPS3N row SDetail reads. */
	private void showNotesDialog() {
		// RuledEditText's behaviour is not shown; here it is used as a multi-line editor of at
		// least four lines.
		final RuledEditText notesEditor = new RuledEditText(this, null);
		notesEditor.setSingleLine(false);
		notesEditor.setMinLines(4);
		notesEditor.setTextSize(fontSize + 1);
		TextView title = new TextView(this);
		title.setTextSize(22);
		title.setText(getString(R.string.rsdNotes));
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the text as it stands, even if empty, then closes the dialog.
				saveNotes(notesEditor.getText().toString());
				alertDialog.dismiss();
			}
		});
		SportDbHelper helper = null;
		Cursor c = null;
		try {
			helper = new SportDbHelper(this, "SP30859.db3", 8);
			c = helper.getReadableDatabase().rawQuery("select notes from SPS3N where _id=?",
					new String[] {String.valueOf(recordKey)});
			// Existing notes for this record prefill the editor; without a row it starts empty.
			if (c.moveToFirst()) notesEditor.setText(c.getString(0));
		} finally {
			if (c != null) c.close();
			if (helper != null) helper.close();
		}
		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.setBackgroundColor(Color.WHITE);
		itemLayout.setPadding(8 * density, 6 * density, 8 * density, 10 * density);
		itemLayout.addView(title);
		itemLayout.addView(notesEditor);
		itemLayout.addView(btnOK);
		alertDialog.setView(itemLayout, 0, 0, 0, 0);
		alertDialog.show();
	}

	// Keyed by recordKey, the same key the track points use.
	private void saveNotes(String notes) {
		SportDbHelper helper = null;
		Cursor c = null;
		try {
			helper = new SportDbHelper(this, "SP30859.db3", 8);
			SQLiteDatabase db = helper.getWritableDatabase();
			c = db.rawQuery("select 1 from SPS3N where _id=?", new String[] {String.valueOf(recordKey)});
			// An existing row is updated; otherwise a live (arc 0) row is added.
			SQLiteStatement sql = db.compileStatement(c.getCount() > 0 ? "update SPS3N set notes=? where _id=?"
					: "insert into SPS3N(notes, _id, arc) values(?, ?, 0)");
			// Both statements take the notes first and the key second, so one set of bindings
			// serves either.
			sql.bindString(1, notes);
			sql.bindLong(2, recordKey);
			sql.execute();
			// Success is shown with the OK label as a toast.
			showToast(getString(R.string.btOk));
		} catch (Exception e) {
			showToast(e.toString());
		} finally {
			if (c != null) c.close();
			if (helper != null) helper.close();
		}
	}

	private void savePreferences() {
		// Writes only what this screen changes. The display settings, colour and targets stay as
		// read. commit is synchronous, so the next screen reads the new values.
		prefs.edit()
				.putFloat("pfTD" + activeIndex, totalDistance)
				.putFloat("pfMXS" + activeIndex, maxSpeed)
				.putString("pfMXSDate" + activeIndex, maxSpeedDate)
				.putFloat("pfMXH" + activeIndex, maxHeight)
				.putString("pfMXHD" + activeIndex, maxHeightDate)
				.putInt("pfTSec" + activeIndex, totalSeconds)
				.putString("pfLastRec" + activeIndex, lastRecord)
				.putString("latitude" + activeIndex, String.valueOf(startLat))
				.putString("longitude" + activeIndex, String.valueOf(startLon))
				.putLong("spopkprf" + activeIndex, recordKey)
				.commit();
	}

	/** Recording stops and is saved before each way out of this screen. */
	private void stopRecording() {
		// Without a bound service, only the save happens.
		if (service != null) service.isRunning = false;
		savePreferences();
	}

	private void openTargetComplete() {
		// Stops first, so the time and totals are frozen and saved before the summary is built.
		stopRecording();
		String target;
		String second = "";
		float calories = Profile.calculateCalories(totalDistance, totalSeconds, sportType);
		if (targetKind == 1) {
			target = formatDistance(targetValue) + " " + getDistanceUnit();
			// The calorie line accompanies a distance target only when sportType is not 0.
			if (sportType != 0) second = getString(R.string.calories) + decimalFormat.format(calories) + " Cal";
		} else {
			// The calorie target is printed as a raw float, e.g. 300 gives "300.0 Cal".
			target = targetValue + " Cal";
			second = getString(R.string.totalDist) + formatDistance(totalDistance) + " " + getDistanceUnit();
		}
		// The summary gets the target text, a second line, the highest point and the final clock.
		Intent intent = new Intent(getApplicationContext(), TargetComplete.class);
		intent.putExtra("strTarget", getString(R.string.target) + ": " + target);
		intent.putExtra("strTarget2", second);
		intent.putExtra("mH", formatHeight(maxHeight) + " " + getHeightUnit());
		intent.putExtra("time", clockText);
		startActivity(intent);
		finish();
	}

	private void openSensitivity() {
		stopRecording();
		Intent intent = new Intent(getApplicationContext(), UnloadActivity.class);
		// The current sensitivity goes as "value"; UnloadActivity's reply starts onCreate again.
		intent.putExtra("type", (byte) 3);
		intent.putExtra("value", sensitivity);
		intent.putExtra("bgc", bgColor);
		// Display rotations 0..3 are the orientations UnloadActivity keeps.
		intent.putExtra("ori", getWindowManager().getDefaultDisplay().getRotation());
		startActivity(intent);
		finish();
	}

	private void returnToProfile() {
		// Launch mode and "SD" belong to Profile; here the screen only saves and leaves.
		stopRecording();
		// "SD" keeps launch mode 1 from coming straight back here.
		Intent intent = new Intent(getApplicationContext(), Profile.class);
		intent.putExtra("SD", "T");
		startActivity(intent);
		finish();
	}

	// Distance in the unit system of Profile: 0 metres, 1 km, 2 miles.
	private String formatDistance(float dist) {
		// Distances are in metres from Location.distanceBetween.
		switch (unitSystem) {
		case 0:
			return decimalFormat.format(dist);
		case 2:
			// Metres to miles, e.g. 5000 m gives "3.11".
			return decimalFormat.format(dist * 0.0006213712f);
		default:
			// Any system other than 0 or 2 shows km, e.g. 5000 m gives "5".
			return decimalFormat.format(dist / 1000f);
		}
	}

	private String getDistanceUnit() {
		return getString(unitSystem == 0 ? R.string.unitmeter : unitSystem == 2 ? R.string.unitmile : R.string.unitkm);
	}

	// Speed from m/s: 0 m/s, 1 km/h, 2 mph.
	private String formatSpeed(float speed) {
		// The input is in m/s.
		switch (unitSystem) {
		case 0:
			return decimalFormat.format(speed);
		case 2:
			// Metres per second times metres-to-miles times 3600, e.g. 10 m/s gives "22.37".
			return decimalFormat.format(speed * 0.0006213712f * 3600f);
		default:
			// 18/5 = 3.6 turns m/s into km/h, e.g. 10 m/s gives "36".
			return decimalFormat.format(speed * 18f / 5f);
		}
	}

	// Heights stay in metres except with miles, which give feet.
	private String formatHeight(float height) {
		// Metres to feet, e.g. 100 m gives "328.08".
		return decimalFormat.format(unitSystem == 2 ? height * 3.2808399 : height);
	}

	private String getHeightUnit() {
		return getString(unitSystem == 2 ? R.string.unitfeet : R.string.unitmeter);
	}

	// Cancelling the previous toast keeps messages from queuing up.
	private void showToast(String message) {
		if (toast != null) toast.cancel();
		toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			returnToProfile();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		// While the screen is visible, the notification is not needed. On the first start the
		// service is still null, since binding has not finished.
		if (service != null) service.stopForegroundNotification();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starting the service again registers the GPS once it has been switched on.
		startService(new Intent(this, LService.class));
		// The web map follows the activity's lifecycle only once setupMap has created it.
		if (mapWrapper != null) mapWrapper.onResume();
	}

	@Override
	public void onPause() {
		// Saving here keeps the totals even if the process ends while the screen is hidden.
		savePreferences();
		if (mapWrapper != null) mapWrapper.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		// Recording goes on out of sight, under LService's notification.
		if (service != null && service.isRunning)
			service.showForegroundNotification(getString(R.string.totalDist) + formatDistance(totalDistance) + " " + getDistanceUnit());
		// Only a running record gets the notification, with the distance so far.
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unbinding and then stopping ends LService with this screen, unless something else still
		// binds it.
		unbindService(connection);
		stopService(new Intent(this, LService.class));
		if (mapWrapper != null) mapWrapper.onDestroy();
		if (currentDialog != null) currentDialog.dismiss();
		if (toast != null) toast.cancel();
		super.onDestroy();
	}
}
