/*
 * Runs an Android activity that shows up to 20 sport profiles, each with running totals, a target
 * and display colors, and lists archived records from a local SQLite database. onCreate reads the
 * "Profile" SharedPreferences into fields and applies any data upgrade. It then either hands off
 * to another activity or calls setupViews, which builds the toolbar, the profile rows through
 * loadProfiles, the history list and the ad banner. The profiles array, with profileCount and
 * activeIndex, is the shared state that dialog handlers change and that savePreferences writes
 * back on pause and before some hand-offs. Archive and delete actions write the database and then
 * call loadHistory to rebind the list.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@SuppressLint({"SimpleDateFormat", "RtlHardcoded"}) public class Profile extends BaseActivity {
	// These four strings are read in onCreate, where a missing key falls back to the key's own
	// name, and savePreferences writes them back unchanged; no other method in this class reads or
	// changes them.
	String tedKey;
	String edKey;
	String sessionTokenA;
	String sessionTokenB;
	// Whole pixels per dp, set in onCreate by converting 1 dp and truncating to int, so a 2.75
	// density screen gets 2. Every padding and margin written as n*density scales with it, and it
	// is passed on to the activities started from here.
	public int density = 1;
	
	// Palette colors filled by applyTheme from themeId. setupViews then replaces bgColor with the
	// saved "bsc" value when one exists, so a stored background wins over the theme.
	int bgColor;
	int cardColor;
	int textColor;
	int accentColor;
	int lineColor;
	// Sizes in sp for TextView.setTextSize. selectProfile and setupViews switch a title between
	// activeTextSize in bold and inactiveTextSize in normal type to mark the selected profile.
	int activeTextSize = 35;
	int inactiveTextSize = 30;
	int titleTextSize = 20;
	int dialogTextSize = 22;
	int smallTextSize = 17;
	// Holds the Configuration orientation value read in setupViews. Some code compares it with the
	// literals 1 and 2, which are the values of ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE.
	int orientation;
	int screenWidth;
	int screenHeight;
	// Toolbar button edge in pixels: one eighth of the shorter screen side, so a 1080 by 1920
	// screen gets 135 px square buttons.
	int iconSize;
	byte maxProfiles = 20;
	// Slots 0 to profileCount-1 hold the live profiles in display order, and the rest stay null.
	// showDeleteProfileDialog shifts later entries down so that an entry's index, position and
	// view ids stay equal. itemClickListener relies on this when it uses a clicked view's id as
	// the profile index.
	private ListItemHolder[] profiles = new ListItemHolder[maxProfiles];
	// Seven toolbar buttons built in setupViews. Button i gets view id 2000+i, which toolListener
	// switches on. Other methods enable, disable or animate them by index: 0 adds, 1 deletes and 3
	// starts.
	private ImageButton[] toolButtons = new ImageButton[7];
	int sdkVersion = Build.VERSION.SDK_INT;
	// themeId selects the palette in applyTheme. activeIndex and profileCount describe the
	// profiles array and are kept as bytes, which is enough for the cap of 20 profiles.
	private byte themeId = 1;
	private byte activeIndex;
	private byte profileCount;
	// Text size for profile labels. showFontSizeDialog keeps it between 10 and 25, and the
	// dataVersion 2 step in onCreate adds 10 to an older stored value.
	private byte fontSize = 15;
	// While true, onCreate opens TutorialCV and returns without building the screen. It turns
	// false only when the activity is started with the extra tut equal to 11, and it is saved as
	// "FSLBLN3".
	private boolean firstRun = true;
	// Lets onKeyDown offer the rate dialog once per activity instance. It is cleared when the
	// offer is made, so the next back press just finishes.
	boolean canShowRate = true;
	// Cached result of the location permission check, refreshed in onCreate and by the permission
	// dialogs. onStartClicked and onCreate use it to decide whether RunSD can be opened directly.
	boolean hasLocationPermission;
	// Saved as "blnLaunchR". While it is set, setupViews opens the font size dialog, whose OK
	// chains into the launch hints; showLaunchDialog clears it.
	private boolean showLaunchTutorial = true;
	// When true, profile titles show without the "n. " prefix. onCreate replaces this initial
	// value with the stored one, which defaults to false.
	private boolean hideLines = true;
	
	// State for the server-driven banner used by showBanner and showAdWebView. A pageUrl equal to
	// "123" makes showAdWebView load a fixed page with the language tag, and "n" means the banner
	// has no link.
	WebView webView;
	String pageUrl = "";
	String adText = "";
	// Stored data layout level. onCreate upgrades 1 to 2 through migrateDatabase and 2 to 3 by
	// shifting fontSize. A missing value reads as 3, so a fresh install skips both steps.
	private byte dataVersion;
	// Unit choice read by the formatting methods: 0 shows meters and m/s, 1 shows kilometers and
	// km/h, and 2 shows miles, feet and mph. Any other value makes formatDistance and
	// getDistanceUnit return "--".
	private byte unitSystem = 1;
	// Index from showLaunchModeDialog. With 1, onCreate opens RunSD straight away when location
	// permission is held and the starting intent carries no "SD" extra.
	private byte launchMode;
	// Index into the list in showMapSettingDialog, passed to SDetail as "btyMapSelect".
	// showLaunchDialog sets it to 1 without asking when DeviceUtils reports the country code "cn".
	private byte mapProvider;
	// The custom banner in showBanner appears only while adCount is greater than this value. A
	// banner click, an installed target package or more than five showings set it equal to
	// adCount, which hides the banner until adCount rises.
	private int lastAdCount;
	// Listeners created in setupViews before loadProfiles runs. loadProfiles and createProfile
	// attach them to every profile's views, so a null here would leave those views without
	// handlers.
	View.OnClickListener profileMenuListener;
	private View.OnClickListener itemClickListener;
	private Button historyButton;
	private ListView historyList;
	private LinearLayout profileContainer;
	private ScrollView detailScroll;	
	// In this class, the cloud counters and backup dates are only loaded in onCreate and saved by
	// savePreferences; they pass through unchanged.
	int cloudProfileCount;
	int cloudArchiveCount;
	int cloudRecordCount;
	int cloudNoteCount;
	// A Calendar shared by several methods. The date pickers, createProfile, createDefaultProfile,
	// showResetDialog and the history row binder each overwrite it, so no value in it survives
	// across those calls.
	Calendar pickedDate;
	// The dialog that most menus keep a handle on. Menu methods dismiss the previous dialog before
	// storing a new one, and button handlers dismiss this one, so it must point at the dialog
	// those buttons sit in.
	private AlertDialog currentDialog;
	private AlertDialog.Builder dialogBuilder;
	boolean rememberLogin;
	boolean isLoaded = true;
	String password = null;
	
	// History range in epoch milliseconds, used by loadHistory and deleteHistoryRange with
	// exclusive bounds. An end of 0 means the current time, and a start of 0 includes everything
	// earlier.
	long filterStart;
	long filterEnd;
	// Sensor filter for showBanner. Values above -2 make the banner depend on checkSensorFlag; at
	// -2, the initial value, the check is skipped.
	int filterIndex = -2;
	// Request code handed to requestPermissions and matched in onRequestPermissionsResult; results
	// with any other code are ignored.
	private final int locationRequestCode = 123;
	
	boolean emailVerified;
	boolean loggedIn;
	long lastSyncTime;
	String userEmail;
	byte bannerShowCount;
	int adState;
	String userId;
	String userName;
	
	// Formats with at most two decimals and no trailing zeros, so 3.456 prints 3.46 and 2.0 prints
	// 2. DecimalFormat uses the default locale's decimal separator.
	DecimalFormat distanceFormat = new DecimalFormat("#.##");
	// The cursor behind the history list. loadHistory closes the old one before querying a new
	// one, and onDestroy closes the last one.
	Cursor historyCursor;
	// Copied from the tutorial's testResult extra on the first run and saved as "KIi23sd".
	// onKeyDown offers the rate dialog only while it is true.
	private boolean rateRequested;
	boolean isReady = true;

	String serverUrl;
	String localBackupDate;
	String cloudBackupDate;
	String cloudExpiryDate;
	String sensorString;
	String lastToken = "";
	int adCount;
	int totalSeconds;
	int archiveCount;
	float totalDistance;
	int versionCode = 68;
	String versionName = "3.8.15";
	// Launch counter saved as "usCN". onCreate raises it by one on each creation but stops at 29,
	// so the check in onKeyDown (equal to 3, or a multiple of 5) can match only at 3, 5, 10, 15,
	// 20 and 25.
	private int launchCount;
	final Handler handler = new Handler();
	// Shared margin params used by most dialogs. onCreate sets their margins once density is
	// known, so views added with them before that would get no margins.
	LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	// setupViews looks up handle and drawer near its end. Click listeners created earlier read
	// them only when clicked, and by then both are set.
	private ImageView handle;
	private SlidingDrawer drawer;
	private LinearLayout tailLayout;
	private LinearLayout contentLayout;
	private LinearLayout leftButtonRow;
	private LinearLayout rightButtonRow;
	Toast toast;

	// Total RAM in GB, read from the first line of /proc/meminfo
	private double getTotalMemoryGb() {
		try {
			FileReader reader = new FileReader("/proc/meminfo");
			BufferedReader bufferedReader = new BufferedReader(reader);
			// The first line of /proc/meminfo reads like "MemTotal: 3882012 kB", and the second
			// token is in kB, so dividing twice by 1024 gives about 3.70. Any read or parse
			// failure returns 0.0, which onCreate treats as low memory.
			double totalGb = Double.valueOf(bufferedReader.readLine().split("\\s+")[1]) / 1024.0 / 1024.0;
			bufferedReader.close();
			return totalGb;
		} catch (Exception e) {
			return 0.0;
		}
	}
	
	// Shown when permission was refused and the system will no longer ask. OK opens this app's
	// detail page in system settings, and Cancel records that permission is missing. Back and
	// outside touches can't dismiss it.
	private void showPermissionDeniedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.noAsk));
		builder.setPositiveButton(getString(R.string.btOk), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}});
		
		builder.setNegativeButton(getString(R.string.btCancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hasLocationPermission = false;
			}});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	// Reads the current grant state of fine location without prompting; the result is cached in
	// hasLocationPermission.
	private boolean checkLocationPermission() {
		return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	private void showDateRangeDialog() {
		// Both bounds go back to 0 first, so unless new moments are picked before OK, the reload
		// covers every record up to now.
		filterStart = 0;
		filterEnd = 0;
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(dialogTextSize);
		textView.setText(getString(R.string.dspRange));

		final Button btnStart = new Button(this);
		// The arrow labels mark an unpicked start and end; picking a moment replaces them with the
		// formatted date and time.
		btnStart.setText("<-----------");
		final Button btnEnd = new Button(this);
		btnEnd.setText("----------->");

		final Button btnOk = new Button(this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));

		// One listener serves both date buttons and tells them apart by the ids 2005 and 2006 set
		// below. A date pick opens a time picker, and the combined moment is stored only when it
		// lies in the past.
		View.OnClickListener dateListener = new View.OnClickListener() {
			public void onClick(final View btnDate) {
				pickedDate = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(Profile.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						if (view.isShown()) {
							pickedDate.set(year, monthOfYear, dayOfMonth);
							TimePickerDialog timePickerDialog = new TimePickerDialog(Profile.this, new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
									if (view.isShown()) {
										// The date part is kept from the first picker, the hour
										// and minute come from the second, and seconds are set to
										// 0.
										pickedDate.set(pickedDate.get(Calendar.YEAR), pickedDate.get(Calendar.MONTH),
												pickedDate.get(Calendar.DATE), hourOfDay,minute, 0);
										// A moment at or after the current time is refused with a
										// toast and leaves the bound unchanged.
										if(pickedDate.getTimeInMillis() < System.currentTimeMillis()) {
											if (btnDate.getId()==2005) {
												filterStart = pickedDate.getTimeInMillis();
												btnStart.setText(new SimpleDateFormat("EEE MMM dd  yyyy, HH:mm").format(pickedDate.getTime()));
											} else if (btnDate.getId()==2006) {
												filterEnd = pickedDate.getTimeInMillis();
												btnEnd.setText("--> " + new SimpleDateFormat("EEE MMM dd  yyyy, HH:mm").format(pickedDate.getTime()));
											}
										} else  {
											showToast(getString(R.string.dateInv));
										}
									}
								}
							}, pickedDate.get(Calendar.HOUR_OF_DAY), pickedDate.get(Calendar.MINUTE), false);
							timePickerDialog.show();
						}
					}
				}, pickedDate.get(Calendar.YEAR), pickedDate.get(Calendar.MONTH),
				pickedDate.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		};

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOk) {
				// The dialog closes before validation, so fixing an invalid range needs the dialog
				// reopened. Start 10:00 with end 09:00 is refused, while an unset end (0) passes
				// and means up to now.
				currentDialog.dismiss();
				if((filterStart >= filterEnd) && (filterEnd != 0)) showToast(getString(R.string.dateInv));
				else {
					// The history button shows both bound labels on two lines. A long press on it
					// later passes that text to the delete confirmation.
					historyButton.setText(btnStart.getText()+"\n"+btnEnd.getText());
					loadHistory();
					showToast(getString(R.string.loadHist));
				}
			}
		});
		btnStart.setOnClickListener(dateListener);
		btnStart.setId(2005);
		btnEnd.setOnClickListener(dateListener);
		btnEnd.setId(2006);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setPadding(0, 6*density, 0, 10*density);
		linearLayout.addView(textView,rowParams);
		linearLayout.addView(btnStart,itemParams);
		linearLayout.addView(btnEnd,rowParams);
		linearLayout.addView(btnOk,itemParams);

		currentDialog = new AlertDialog.Builder(this).create();
		currentDialog.setView(linearLayout,0,0,0,0);
		currentDialog.show();
	}

	// Rebuilds every saved profile from keys suffixed with its index, such as "pfNam0" and
	// "pfTD0", and falls back to defaults for missing keys. It reads prefs, so it has to run
	// before setupViews sets prefs to null. The listener fields must already exist because each
	// row gets them here.
	private void loadProfiles() {
		for (byte i = 0; i < profileCount; i++) {
			profiles[i] = new ListItemHolder(this,
					prefs.getString("pfNam" + i, "[------]"), i,
					prefs.getInt("pfColor"+i, lineColor),
					inactiveTextSize, cardColor,
					prefs.getInt("pfCTXColor"+i, accentColor),
					fontSize,
					(byte) prefs.getInt("pfType"+i, 0),
					prefs.getLong("spopkprf"+i, System.currentTimeMillis()),orientation);
			profiles[i].target = prefs.getFloat("tgf" + i, 0);
			profiles[i].targetType = prefs.getInt("tgc" + i, 0);
			profiles[i].createDate = prefs.getString("pfCreateD"+i,"--");
			profiles[i].lastRecordDate = prefs.getString("pfLastRec"+i, "--");
			profiles[i].totalDistance = prefs.getFloat("pfTD"+i, 0);
			profiles[i].maxSpeed = prefs.getFloat("pfMXS"+i, 0);
			profiles[i].maxSpeedDate = prefs.getString("pfMXSDate"+i, ", (---)");
			profiles[i].maxHeight = prefs.getFloat("pfMXH"+i, 0);
			profiles[i].maxHeightDate = prefs.getString("pfMXHD"+i, ", (---)");
			profiles[i].totalSeconds = prefs.getInt("pfTSec"+i, 0);
			// Coordinates are stored as strings because SharedPreferences has no double type.
			// savePreferences writes them with String.valueOf, so they parse back here with the
			// same value.
			profiles[i].latitude =
					Double.parseDouble(prefs.getString("latitude" + i, "0.0"));
			profiles[i].longitude =
					Double.parseDouble(prefs.getString("longitude" + i, "0.0"));
			// Totals add up across all profiles. This runs once per activity, so they hold the sum
			// for every profile; a reset or deleted profile's distance is taken off again.
			totalDistance = totalDistance + profiles[i].totalDistance;
			totalSeconds = totalSeconds + profiles[i].totalSeconds;
			// updateProfileStats runs first because updateProfileDetails reads the distanceText
			// and timeText it produces.
			updateProfileStats(i);
			updateProfileDetails(profiles[i]);
			profiles[i].rootLayout.setOnClickListener(itemClickListener);
			profiles[i].contentLayout.setOnClickListener(handleClickListener);
			profiles[i].leftButton.setOnClickListener(profileMenuListener);
			profiles[i].middleButton.setOnClickListener(profileMenuListener);
			profiles[i].detailButton.setOnClickListener(profileMenuListener);
			profiles[i].contentLayout.setOnLongClickListener(profileLongClick);
			profiles[i].titleView.setOnClickListener(itemClickListener);
			profileContainer.addView(profiles[i].rootLayout);
			// In portrait a profile's details sit directly under its row. In landscape, setupViews
			// and selectProfile place the active profile's details in detailScroll instead.
			if(orientation == 1) profileContainer.addView(profiles[i].contentLayout);
		} // end of for
		// Only the active profile starts expanded. onCreate makes sure at least one profile exists
		// and clamps activeIndex before setupViews calls this, so the index is in range.
		profiles[activeIndex].contentLayout.setVisibility(View.VISIBLE);
		refreshProfileLabels();
	}

	// Rewrites each title from its position: with hideLines false, position 0 titled "Run" shows
	// "1. Run". Null slots are skipped.
	private void refreshProfileLabels() {
		for (byte i = 0; i < profileCount; i++) {
			if(profiles[i] != null) {
				if(hideLines) {
					profiles[i].titleView.setText(profiles[i].title);
				} else {
					profiles[i].titleView.setText(Integer.toString(profiles[i].position+1) +
							". " +profiles[i].title);
				}
			}
		}
	}

	// Copies the active profile's totals into one SP308R row keyed by the profile timestamp, and
	// flags that timestamp's rows in SPS303 and SPS3N with arc=1. All three statements share one
	// transaction, so a failure writes none of them. On failure the error is reported and shown,
	// and the method returns false.
	private boolean archiveSport() {
		
		String dateA;
		String dateB;
		String sportDateDb;
		String sportT2 = null;
		float totalDistance;
		float maxSpeed;
		float maxHeight;
		int sportsTime;
		float calories;
		double latitude;
		double longitude;
		long sptID;
		String sportName;
		SQLiteDatabase sportDb = null;
		SportDbHelper helper1 = null;
		String queryA;
		String queryB;
		byte type = profiles[activeIndex].sportType;
		totalDistance = profiles[activeIndex].totalDistance;
		maxSpeed = profiles[activeIndex].maxSpeed;
		dateB = profiles[activeIndex].maxSpeedDate;
		maxHeight = profiles[activeIndex].maxHeight;
		dateA = profiles[activeIndex].maxHeightDate;
		sportsTime = profiles[activeIndex].totalSeconds;
		// A profile with no recorded seconds has nothing to archive, so the method returns before
		// touching the database and without reloading the history. False means the archive
		// failed, and the caller keeps the live record.
		if (sportsTime == 0) return true;
		latitude = profiles[activeIndex].latitude;
		longitude = profiles[activeIndex].longitude;
		sptID = profiles[activeIndex].timestamp;
		sportName = profiles[activeIndex].title;
		calories = calculateCalories(totalDistance,
				sportsTime, type);

		// Record dates are kept wrapped as ", (text)". substring(3, length-1) drops the leading ",
		// (" and the closing bracket, so ", (14:02)" gives "14:02", and the placeholder ", (---)"
		// gives "---", which is then stored as empty.
		if (dateB.length() > 1)
		{ 
			sportDateDb = dateB.substring(3, dateB.length()-1);
			if(sportDateDb.equals("---")) sportDateDb = "";
		} else sportDateDb = dateB;

		if (dateA.length() > 1)
		{ 

			sportT2 = dateA.substring(3, dateA.length()-1);
			if(sportT2.equals("---")) sportT2 = "";
		} else sportT2 = dateA;
		
		queryA = String.format(
				"UPDATE %s SET arc=1 where sportPK=%s;)",
				"SPS303", sptID);
		queryB = String.format(
				"UPDATE %s SET arc=1 where _id=%s;)",
				"SPS3N", sptID);
		try {
			helper1 = new SportDbHelper(this,
					"SP30859.db3", 8);
			sportDb = helper1.getReadableDatabase();
			sportDb.beginTransaction();
			// Thirteen columns: the profile timestamp first, a null second, then eleven bound
			// values. The bind indexes 1 to 12 count the question marks, not the columns, so the
			// null column takes no index.
			String queryD = "insert into SP308R values(? , null , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement insertC = sportDb.compileStatement(queryD);
			insertC.bindLong(1, sptID);
			insertC.bindLong(2, type);
			insertC.bindString(3, sportT2);
			insertC.bindString(4, sportDateDb);
			insertC.bindDouble(5, maxSpeed);
			insertC.bindDouble(6, totalDistance);
			insertC.bindDouble(7, maxHeight);
			insertC.bindLong(8, sportsTime);
			insertC.bindDouble(9, latitude);
			insertC.bindDouble(10, longitude);
			// Calories are cut to two decimals before storing: 123.456 becomes 123.45.
			insertC.bindDouble(11, Math.floor(calories * 100) / 100);
			insertC.bindString(12, sportName);
			insertC.execute();

			// The archive flag ties the profile's track rows to the new summary row.
			// deleteHistoryRange later removes only flagged track rows.
			sportDb.execSQL(queryA);
			sportDb.execSQL(queryB);
			sportDb.setTransactionSuccessful();
		} catch (Exception e) {
			reportError(
					"--E4--\n" + e.toString() + " K:"
							+ sptID, "13", true);
			showErrorDialog(
					getString(R.string.error1),
					"--E4--\n" + e.toString());
			return false;
		} finally {
			if (sportDb != null)
				sportDb.endTransaction();
			if (helper1 != null)
				helper1.close();
		}
		showToast(getString(R.string.saveArc) + " ... " +
				getString(R.string.btOk));
		// Reloading makes the new summary row appear in the history list right away.
		loadHistory();
		return true;
	}

	View.OnLongClickListener profileLongClick;
	View.OnClickListener handleClickListener;

	// Started on a separate thread from onCreate, so the screen is built without waiting for the
	// ads SDK to start.
	private void initMobileAds() {
		// 初始化 Mobile Ads SDK
		MobileAds.initialize(this, status -> {});
	}

	// Reached from the start button, and again from onRequestPermissionsResult once permission is
	// granted. With permission it replaces this activity with RunSD.
	// shouldShowRequestPermissionRationale is false both before the first request and after a
	// permanent refusal; in that case an explanation with OK and Cancel comes before the system
	// prompt.
	private void onStartClicked() {
		if (hasLocationPermission) {
			Intent runSdIntent = new Intent(getApplicationContext(),
					RunSD.class);
			runSdIntent.putExtra("intpxOfDIP", density);
			// Marks this start as user-initiated for RunSD, unlike the automatic starts in
			// onCreate, which pass only the density.
			runSdIntent.putExtra("blnLaunchByClick", true);
			startActivity(runSdIntent);
			finish();
		} else {
			if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				showConfirmDialog(getString(R.string.askPerm), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							requestLocationPermission();
						} else hasLocationPermission = false;							
					}
				});
			}
			else {
				// Request permission
				requestLocationPermission();
			}
		}
	}
	
	// Opens SDetail for the active profile's live data with calfrm 2, while history rows open it
	// with 1. Record dates are unwrapped only when longer than five characters. So the placeholder
	// ", (---)" arrives as "---", and an empty or short value arrives as an empty string.
	private void openDetail() {
		Intent intent = new Intent( getApplicationContext(),
				SDetail.class);
		intent.putExtra("sptid", profiles[activeIndex].timestamp);
		intent.putExtra("sptnam",profiles[activeIndex].title);
		intent.putExtra("langsT", languageTag);
		intent.putExtra("ctunim", unitSystem);
		intent.putExtra("sh2326", screenHeight);
		intent.putExtra("sw2326", screenWidth);
		intent.putExtra("calfrm", (byte) 2);
		intent.putExtra("btyFontSize", fontSize);
		intent.putExtra("nxIP", serverUrl);
		intent.putExtra("btyMapSelect", mapProvider);
		intent.putExtra("intpxOfDIP", density);
		intent.putExtra("cal1frm", (int) profiles[activeIndex].sportType);
		String rawB = profiles[activeIndex].maxSpeedDate;
		String rawA = profiles[activeIndex].maxHeightDate;
		String dateA = (rawA.length() > 5) ? rawA.substring(3, rawA.length() - 1) : "";
		String dateB = (rawB.length() > 5) ? rawB.substring(3, rawB.length() - 1) : "";
		intent.putExtra("cal2frm", dateA);
		intent.putExtra("cal3frm", dateB);
		intent.putExtra("cal4frm", profiles[activeIndex].latitude);
		intent.putExtra("cal5frm", profiles[activeIndex].longitude);
		intent.putExtra("cal6frm", profiles[activeIndex].totalDistance);
		intent.putExtra("cal7frm", profiles[activeIndex].maxSpeed);
		intent.putExtra("cal8frm", profiles[activeIndex].maxHeight);
		intent.putExtra("cal9frm", calculateCalories(profiles[activeIndex].totalDistance,
				profiles[activeIndex].totalSeconds,
				profiles[activeIndex].sportType));
		intent.putExtra("ca1alfrm", profiles[activeIndex].totalSeconds);
		startActivity(intent);
	}

	// Preferences are saved first because this activity finishes right after starting CLDAcc. The
	// password received in onCreate's extras is passed through.
	private void openAccount() { 
		savePreferences();
		Intent accIntent=new Intent(getApplicationContext(),
				CLDAcc.class);
		accIntent.putExtra("UNPD1235", password);
		accIntent.putExtra("intpxOfDIP", density);
		accIntent.putExtra("btyFontSize", fontSize);
		startActivity(accIntent);
		finish();
	}

	// Builds the whole screen in a fixed order: toolbar and listeners, then profile rows, history,
	// remote fetch, tutorial and ad banner. prefs is set to null partway through, so nothing after
	// that point may read preferences through it.
	private void setupViews() {
		LinearLayout.LayoutParams fixW;
		LinearLayout.LayoutParams fixWrap;
		LinearLayout titleLayout;
		ScrollView profileScroll;

		// Read here while prefs is still set; later in this method it is cleared.
		bgColor = prefs.getInt("bsc", bgColor);
		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Raw pixel size of the default display. It is used for the icon size, swatch width,
		// landscape column width and banner width.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		iconSize = Math.min(screenWidth,
				screenHeight) / 8;
		orientation = getResources().getConfiguration().orientation;

		// Dispatches on the toolbar ids 2000 to 2006, which equal 2000 plus the button's array
		// index. Start saves first so RunSD sees the current profiles, and only then checks
		// permission.
		View.OnClickListener toolListener = new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				switch (v.getId()) {
				case 2000 :
					showProfileTypeDialog();
					break;
				case 2001 :
					showDeleteProfileDialog();
					break;
				case 2002 :
					showRecordMenu();
					break;
				case 2003 : // Start
					savePreferences();
					onStartClicked();
					break;
				case 2004 : // Info menu
					showMainMenu();
					break;
				case 2005 :
					openRecords();
					break;
				case 2006 :
					showSettingsDialog();
					break;
				}
			}

		};
		titleLayout = (LinearLayout) findViewById(R.id.loTitle);
		titleLayout.setBackgroundColor(bgColor);

		fixW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		fixWrap = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		rightButtonRow = new LinearLayout(this);
		leftButtonRow = new LinearLayout(this);

		rightButtonRow.setBackgroundColor(Color.WHITE);
		leftButtonRow.setBackgroundColor(Color.WHITE);

		// Portrait lays the two button groups side by side, with the right group pushed to the
		// right edge. Landscape stacks each group vertically, with the right group at the bottom.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			rightButtonRow.setGravity(Gravity.RIGHT);
			rightButtonRow.setLayoutParams(fixW);
		} else {
			rightButtonRow.setOrientation(LinearLayout.VERTICAL);
			leftButtonRow.setOrientation(LinearLayout.VERTICAL);
			rightButtonRow.setGravity(Gravity.BOTTOM);
			rightButtonRow.setLayoutParams(fixWrap);
		}
		LinearLayout.LayoutParams buttonSizeLayout = new LinearLayout.LayoutParams( 
				iconSize,
				iconSize);
		for (int i = 0; i < 7; i++) {
			toolButtons[i] = new ImageButton(this);
			toolButtons[i].setPadding(0, 0, 0, 0);
			toolButtons[i].setLayoutParams(buttonSizeLayout);
			toolButtons[i].setBackgroundColor(Color.WHITE); 
			toolButtons[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}
		toolButtons[0].setImageResource(R.drawable.add);
		toolButtons[1].setImageResource(R.drawable.delete);
		toolButtons[2].setImageResource(R.drawable.edit);
		toolButtons[3].setImageResource(R.drawable.open);
		toolButtons[4].setImageResource(R.drawable.info);
		toolButtons[5].setImageResource(R.drawable.save);
		toolButtons[6].setImageResource(R.drawable.setting);
		// Indexes 0 to 3 go on the left. The right group holds 5, 4 and 6 in that order, so its
		// visual order differs from the index order.
		leftButtonRow.addView(toolButtons[0]);
		leftButtonRow.addView(toolButtons[1]);
		leftButtonRow.addView(toolButtons[2]);
		leftButtonRow.addView(toolButtons[3]);
		rightButtonRow.addView(toolButtons[5]);
		rightButtonRow.addView(toolButtons[4]);
		rightButtonRow.addView(toolButtons[6]);
		titleLayout.addView(leftButtonRow);
		titleLayout.addView(rightButtonRow);
		for (int i = 0; i < 7; i++) {
			toolButtons[i].setId(2000+i);
			toolButtons[i].setOnClickListener(toolListener);
		}

		profileLongClick = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showRecordMenu();
				return true;
			}
		};

		// Tapping a profile's detail area closes the history drawer, stops its handle blinking and
		// makes the start button blink.
		handleClickListener =
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						handle.clearAnimation();
						drawer.close();

						toolButtons[3].startAnimation(createBlinkAnimation());

					}
				};
		// Reacts to ids 100, 101 and 102 on a profile's buttons; other ids do nothing. 100
		// discards the live record after confirmation, 101 archives it only when seconds have been
		// recorded, and 102 opens details.
		profileMenuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case 100 :
					showResetDialog(true);
					break;
				case 101 :
					if (profiles[activeIndex].totalSeconds > 0) {
						showResetDialog(false);
					} else {
						showToast("^_^?");
					}
					break;
				case 102 :
					openDetail();
					break;
				}
			} 
		};
		// Uses the clicked view's id as the profile index, so row and title ids must equal array
		// positions. showDeleteProfileDialog renumbers them after a removal to keep that true.
		itemClickListener = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				int sid = v.getId();
				handle.clearAnimation();
				drawer.close();
				selectProfile(sid);
				toolButtons[3].clearAnimation();
			}
		};
		profileScroll = (ScrollView) findViewById(R.id.svProfile);
		profileScroll.setBackgroundColor(bgColor);
		
		// A container left from an earlier call is reused rather than replaced.
		if (profileContainer == null) {
			profileContainer = new LinearLayout(this);
		}
		profileContainer.setOrientation(LinearLayout.VERTICAL);
		profileScroll.addView(profileContainer);
		// In landscape the profile list takes a third of the width, 640 px on a 1920 px wide
		// screen, and detailScroll shows the selected profile's details beside it.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			detailScroll = (ScrollView) findViewById(R.id.svPDetail);	    
			profileContainer.getLayoutParams().width = screenWidth/3;
			profileContainer.requestLayout();
		}
		loadProfiles();
		// loadProfiles expanded the active profile; here its title gets the bold, larger style
		// that selectProfile uses for a selection.
		profiles[activeIndex].titleView.setTypeface(null,
				Typeface.BOLD);
		profiles[activeIndex].titleView.setTextSize(activeTextSize);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			detailScroll.addView(profiles[activeIndex].contentLayout);
			profiles[activeIndex].rootLayout.setBackgroundColor(profiles[activeIndex].lighterColor);
			profiles[activeIndex].contentLayout.setVisibility(View.VISIBLE);
			detailScroll.setBackgroundColor(profiles[activeIndex].lighterColor);
		} 
		
		// From here on prefs is null, so any later read through it fails. loadProfiles and
		// migrateDatabase are its readers, and both have already run.
		prefs = null;
		setupHistory();
		tailLayout = (LinearLayout) findViewById(R.id.loTail);
		
		tailLayout.setBackgroundColor(bgColor);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final LinearLayout containerLayout = (LinearLayout) findViewById(R.id.loContainer2);
			containerLayout.setBackgroundColor(bgColor);
		}
		// Starts a background fetch only when a network is present; the fetch runs in
		// ServerFetchThread.
		fetchRemoteData();
		// On the first launch after the tutorial, this starts the chain of font size, launch hint
		// and launch mode dialogs.
		if (showLaunchTutorial) {
			showFontSizeDialog();
		}
		
		
		handle=(ImageView) findViewById(R.id.handle);
		drawer=(SlidingDrawer) findViewById(R.id.drawer);
		// The Mobile Ads banner replaces anything already in the tail layout, and getAdSize sizes
		// it to the current width.
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(getAdSize());
		tailLayout.removeAllViews();
		tailLayout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	private AdView adView;
	// Shows a page in a plain WebView dialog. The language tag is appended to the given address,
	// so callers pass an address that ends in a "lang=" query parameter.
	private void showWebPage(final String pageURL) {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		final Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOK) {
				alertDialog.dismiss();
				
			}
		});
		WebView webView = new WebView(this);
		webView.setBackgroundColor(Color.TRANSPARENT); 
		webView.loadUrl(pageURL + this.languageTag);
		
		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.VERTICAL);

		itemLayout.setBackgroundColor(Color.WHITE);
		itemLayout.setPadding(0, 6*density, 0, 10*density);	
		itemLayout.addView(webView,rowParams);
		itemLayout.addView(btnOK,itemParams);
		
		ScrollView wrapScroll = new ScrollView(this);
		wrapScroll.addView(itemLayout);
		
		alertDialog.setView(wrapScroll,0,0,0,0);
		alertDialog.show();		
	}
	// Puts one reused WebView with JavaScript turned on into the tail layout, removing earlier
	// tail content, and loads either the fixed page or pageUrl.
	@SuppressLint("SetJavaScriptEnabled") private void showAdWebView() {
		if (webView == null) {
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true); 
			webView.setBackgroundColor(Color.TRANSPARENT); 
		}
		tailLayout.removeAllViews();
		tailLayout.addView(webView);
		// clearCache(false) clears only the in-memory cache and keeps disk files.
		webView.clearCache(false); 
		
		if (pageUrl.equals("123")) { 
			webView.loadUrl("https://app-maker.example/mobileApps/advDis?lang=" + languageTag);
		} else webView.loadUrl(pageUrl);
	}
	// Computes an anchored adaptive banner size from the window width in dp. On Android 11 and
	// later the current window bounds are used, so a split-screen window is measured correctly;
	// earlier versions use the display width. Example: 1080 px at density 2.625 gives 411 dp.
	public AdSize getAdSize() {
		DisplayMetrics outMetrics = getResources().getDisplayMetrics();
		int widthPixels = outMetrics.widthPixels;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			widthPixels = getWindowManager()
					.getCurrentWindowMetrics()
					.getBounds().width();
		} 
		// Banner size for the current window width in dp
		int adsize = (int) (widthPixels / outMetrics.density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adsize);
	}

	// Keeps a list of at most ten unique "#RRGGBB" strings and drops the oldest when an eleventh
	// arrives. The mask removes alpha, so a color whose red, green and blue match an existing
	// entry is not added twice.
	private void addRecentColor(int pickedColor) {

		boolean exists = false;
		String hexa = String.format("#%06X", 0xFFFFFF & pickedColor);
		for (int i = 0; i < recentColors.size(); i++) {
			if (hexa.equals(recentColors.get(i))) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			recentColors.add(hexa);
			if (recentColors.size() > 10) recentColors.remove(0);

		}
	}

	// Single-choice list whose checked row is the current mapProvider. Picking a row stores it and
	// closes the dialog at once. Any menu dialog still open is dismissed first.
	private void showMapSettingDialog() {
		String[] maplist = {
				getString(R.string.googleMap),
				getString(R.string.amap)
		};
		int currentMap = mapProvider;
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.mapsetting))
		.setSingleChoiceItems(maplist, currentMap, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				mapProvider = (byte) item;
				showToast(getString(R.string.btOk));
				currentDialog.dismiss();
			}
		});
		if (currentDialog != null) currentDialog.dismiss();
		currentDialog = dialogBuilder.create();
		currentDialog.show();
	}

	// Adds a profile at index profileCount with a color chosen by its type and wires its views the
	// way loadProfiles does. It selects the new profile and only then increments profileCount, so
	// selectProfile's loops skip the new slot but still reach it by index. The target dialog that
	// follows acts on the new profile because it is now active.
	private void createProfile(byte tType, String name) {
		if (profileCount < maxProfiles) {
			int tmpColor = 0;
			pickedDate = Calendar.getInstance();

			// Type values follow showProfileTypeDialog: 1 and 2 come from the first two buttons
			// and 0 from the third. A type outside 0 to 2 keeps color 0.
			switch (tType) {
			case 0 :
				tmpColor = -9530369;
				break;
			case 1 :
				tmpColor = ColorPalette.accentColor;
				break;
			case 2 : 
				tmpColor = -6629712;
				break;
			}
			profiles[profileCount] = new ListItemHolder(this,
					name,
					profileCount,
					tmpColor,
					inactiveTextSize,
					cardColor,
					accentColor,
					fontSize,
					tType,
					System.currentTimeMillis(),orientation);
			profiles[profileCount].createDate = new SimpleDateFormat("EEE MMM dd  yyyy, h:mm a")
			.format(pickedDate.getTime());
			profiles[profileCount].lastRecordDate = "--";
			profiles[profileCount].maxSpeedText = " -- ";
			profiles[profileCount].maxSpeedDate = ", (---)";
			profiles[profileCount].maxHeightText = " -- ";
			profiles[profileCount].maxHeightDate = ", (---)";
			profiles[profileCount].distanceText = " --- ";
			profiles[profileCount].averageSpeedText = " -- ";
			profiles[profileCount].timeText = "---";
			profiles[profileCount].rootLayout.setOnClickListener(itemClickListener);
			profiles[profileCount].contentLayout.setOnClickListener(handleClickListener);
			profiles[profileCount].leftButton.setOnClickListener(profileMenuListener);
			profiles[profileCount].middleButton.setOnClickListener(profileMenuListener);
			profiles[profileCount].detailButton.setOnClickListener(profileMenuListener);
			profiles[profileCount].contentLayout.setOnLongClickListener(profileLongClick);
			profiles[profileCount].titleView.setOnClickListener(itemClickListener);
			profileContainer.addView(profiles[profileCount].rootLayout);
			if(orientation == 1) profileContainer.addView(profiles[profileCount].contentLayout);
			if(profiles[profileCount] != null) {
				if(hideLines) {
					profiles[profileCount].titleView.setText(profiles[profileCount].title);
				} else {
					profiles[profileCount].titleView.setText(Integer.toString(profiles[profileCount].position+1) +
							". " + profiles[profileCount].title);
				}
			}
			updateProfileDetails(profiles[profileCount]);
			// The scroll is posted so it runs after the new row has been laid out; scrolling
			// immediately could stop short of it.
			final ScrollView container = (ScrollView) findViewById(R.id.svProfile);
			container.post(new Runnable(){
				@Override
				public void run() {
					container.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
			// There are now at least two profiles, so deleting is allowed again.
			toolButtons[1].setEnabled(true);
			selectProfile(profileCount);

			profileCount++;
			showTargetDialog(tType, name);
			
		} else {
			// At the cap the add button is disabled; showDeleteProfileDialog enables it again.
			toolButtons[0].setEnabled(false);
			showToast(String.format(getString(R.string.err1TooManyR),maxProfiles));
		}
	}

	private void showSuggestDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams pcs=new LinearLayout.LayoutParams 
		(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT); 
		pcs.setMargins(8*density, 12*density, 8*density, 10*density);
		TextView textView = new TextView(this);
		textView.setTextSize(20);
		textView.setTextColor(Color.BLACK);
		textView.setText(getString(R.string.comment));
		final EditText input = new EditText(this);
		input.setSingleLine(false);
		input.setLines(3);
		final Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(35);
		btnOK.setText(">");
		btnOK.setTextColor(Color.WHITE);
		btnOK.setPadding(0, 0, 0, 0);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOK) {
				String report = "ZXJyb3I=";
				try {
					// The typed text goes through ByteCodec.encode before sending. If UTF-8
					// is unavailable, the preset string is sent instead, under report code "14".
					byte[] encoded = ByteCodec.encode(input.getText().toString().getBytes("UTF-8"), Base64.NO_WRAP);
					report = new String(encoded, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				// reportError returns without sending when no network is connected, yet the
				// thank-you toast still appears.
				reportError(report, "14", true);
				alertDialog.dismiss();
				showToast(getString(R.string.thankSuggest));
			}
		});

		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.VERTICAL);

		itemLayout.setBackgroundColor(Color.WHITE);
		itemLayout.setPadding(0, 6*density, 0, 10*density);
		itemLayout.addView(textView,rowParams);
		itemLayout.addView(input,rowParams);
		itemLayout.addView(btnOK,pcs);
		alertDialog.setView(itemLayout,0,0,0,0);
		alertDialog.show();		
	}

	// Builds a first running-type profile in memory, without views or listeners. onCreate saves it
	// right away, and if the screen is then built, loadProfiles recreates it from those saved
	// values.
	private void createDefaultProfile() {
		pickedDate = Calendar.getInstance();
		profiles[profileCount] =
				new ListItemHolder(this,
						getString(R.string.defaultRCName),
						profileCount,
						ColorPalette.accentColor,
						inactiveTextSize,
						cardColor,
						accentColor,
						fontSize,
						(byte) 1,
						System.currentTimeMillis(),orientation);
		profiles[profileCount].createDate = new SimpleDateFormat("EEE MMM dd  yyyy, h:mm a")
		.format(pickedDate.getTime());
		profiles[profileCount].maxSpeedDate = ", (---)";
		profiles[profileCount].maxHeightDate = ", (---)";
		profileCount++;
	}

	// Second step of the first-launch chain. It can't be cancelled, so the user has to press OK,
	// which opens showLaunchDialog.
	private void showLaunchModeHint() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		TextView textView = new TextView(this);			
		textView.setTextSize(20);
		textView.setTextColor(Color.DKGRAY);
		textView.setText(getString(R.string.startPTut));
		TextView textViewB = new TextView(this);			
		textViewB.setTextSize(20);
		textViewB.setTextColor(Color.DKGRAY);
		String str = " --> [ " + getString(R.string.launchM) + " ]";
		textViewB.setText(str);
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.setting);

		final Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOK) {
				showLaunchDialog();
				alertDialog.dismiss();
			}
		});

		LinearLayout linearLayout = new LinearLayout(this);			
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(imageView);
		linearLayout.addView(textViewB);
		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.VERTICAL);

		itemLayout.setBackgroundColor(Color.WHITE);
		itemLayout.setPadding(0, 6*density, 0, 10*density);	
		itemLayout.addView(textView,rowParams);
		itemLayout.addView(linearLayout,itemParams);
		itemLayout.addView(btnOK,itemParams);

		alertDialog.setCancelable(false);
		alertDialog.setView(itemLayout,0,0,0,0);
		alertDialog.show();		
	}

	// Three image buttons with ids 100 to 102 map to profile types 1, 2 and 0 and then ask for a
	// name. The type dialog closes after the name dialog opens.
	private void showProfileTypeDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View.OnClickListener btnListener =
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case 100 :
							showNameDialog((byte) 1);
							alertDialog.dismiss();
							break;
						case 101 :
							showNameDialog((byte) 2);
							alertDialog.dismiss();
							break;
						case 102 :
							showNameDialog((byte) 0);
							alertDialog.dismiss();
							break;
						}
					} 
				};
		ImageButton runType = new ImageButton(this);
		runType.setImageResource(R.drawable.t1);
		runType.setOnClickListener(btnListener);
		runType.setId(100);
		ImageButton bicycleType = new ImageButton(this);
		bicycleType.setImageResource(R.drawable.t2);
		bicycleType.setOnClickListener(btnListener);
		bicycleType.setId(101);
		ImageButton walkType = new ImageButton(this);
		walkType.setImageResource(R.drawable.t3);
		walkType.setOnClickListener(btnListener);
		walkType.setId(102);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(bgColor);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(runType);
		linearLayout.addView(bicycleType);
		linearLayout.addView(walkType);
		alertDialog.setView(linearLayout);
		alertDialog.setTitle(getString(R.string.spType));
		alertDialog.show();
	}

	// Last step of the first-launch chain. It explains the launch setting and picks the map
	// provider: automatically for country code "cn", by asking otherwise. It also makes the start
	// button blink and clears showLaunchTutorial, so once saved the chain won't run again.
	private void showLaunchDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		TextView tvStartupM = new TextView(this);			
		tvStartupM.setTextSize(20);
		tvStartupM.setTextColor(Color.DKGRAY);
		tvStartupM.setText(getString(R.string.msgLaunchR));
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.open);

		final Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOK) {
				if (DeviceUtils.getCountryCode(getApplicationContext()).equals("cn")) {
					mapProvider = 1;
				} else showMapSettingDialog();
				alertDialog.dismiss();
			}
		});

		LinearLayout tmpLayout = new LinearLayout(this);
		tmpLayout.setOrientation(LinearLayout.VERTICAL);
		tmpLayout.setBackgroundColor(Color.WHITE);
		tmpLayout.setPadding(0, 6*density, 0, 10*density);
		tmpLayout.addView(tvStartupM,rowParams);
		tmpLayout.addView(imageView,itemParams);
		tmpLayout.addView(btnOK,itemParams);

		alertDialog.setCancelable(false);
		alertDialog.setView(tmpLayout,0,0,0,0);
		alertDialog.show();

		toolButtons[3].startAnimation(createBlinkAnimation());
		showLaunchTutorial = false;
	}

	// Same rule as addRecentColor, applied to the text color swatches: unique "#RRGGBB" values, at
	// most ten, oldest dropped first.
	private void addPresetColor(int pickedColor) {

		boolean exists = false;
		String hexa = String.format("#%06X", 0xFFFFFF & pickedColor);
		for (int i = 0; i < presetColors.size(); i++) {
			if (hexa.equals(presetColors.get(i))) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			presetColors.add(hexa);
			if (presetColors.size() > 10) 
				presetColors.remove(0);

		}
	}

	// Shows the live total plus the archived distance. getArchiveDistance runs first and also
	// refreshes archiveCount, which the archive label below reads, so the order of these steps
	// matters.
	@SuppressLint("InflateParams") private void showStatsDialogDetail() {
		final String ts = formatDistanceValue(totalDistance + getArchiveDistance());
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View wrapper =
				getLayoutInflater().inflate(R.layout.lolinear1, null);
		LinearLayout loLinearM =
			(LinearLayout) wrapper.findViewById(R.id.loLinearM);
		final TextView tvV = (TextView) wrapper.findViewById(R.id.tvV);
		final TextView tvU = (TextView) wrapper.findViewById(R.id.tvU);
		TextView txtLabels[] = new TextView[3];
		for (int i = 0; i < 3; i++) {
			txtLabels[i] = new TextView(this);
			txtLabels[i].setTextColor(textColor);
			txtLabels[i].setTextSize(18);
		}
		txtLabels[0].setTextSize(25);
		txtLabels[0].setText(getString(R.string.myttdst));
		txtLabels[1].setText(getString(R.string.PF) + ": " + profileCount);
		txtLabels[2].setText(getString(R.string.archive) + ": " +
				archiveCount);
		tvU.setText(getDistanceUnit());
		tvV.setText(ts);
		// Only the live total switches on the larger value font; archived distance doesn't count
		// toward the 999 threshold.
		if (totalDistance > 999)
			tvV.setTextSize(50);
		txtLabels[1].setPadding(8*density, 0, 8*density, 0);
		txtLabels[2].setPadding(8*density, 0, 8*density, 0);
		Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btnOK) {
				alertDialog.dismiss();
			}
		});
		LinearLayout tmpLayout = new LinearLayout(this);
		tmpLayout.setOrientation(LinearLayout.VERTICAL);
		tmpLayout.setBackgroundColor(Color.WHITE);
		tmpLayout.setPadding(0, 6*density, 0, 10*density);
		tmpLayout.addView(txtLabels[0],itemParams);
		tmpLayout.addView(txtLabels[1]);
		tmpLayout.addView(txtLabels[2]);
		tmpLayout.addView(loLinearM,itemParams);
		tmpLayout.addView(btnOK,itemParams);
		alertDialog.setView(tmpLayout,0,0,0,0);
		alertDialog.show();
	}

	// Fades from 10% to 50% opacity over 1.5 s and keeps the end state because of setFillAfter, so
	// the tail stays half transparent.
	private Animation createFadeAnimation() {
		Animation fadeAnim = new AlphaAnimation(0.1f, 0.5f);
		fadeAnim.setDuration(1500);
		fadeAnim.setInterpolator(new LinearInterpolator());
		fadeAnim.setFillAfter(true);
		return fadeAnim;
	}

	// Rating screen shown from onKeyDown. A rating of 4 or more opens the store page. A lower
	// rating first reveals a comment box and changes the button label, and the next press sends
	// the comment. Both outcomes dismiss the dialog and finish the activity.
	private void showRateDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ps.setMargins(8 * density, 12 * density, 8 * density, 0);
		LinearLayout.LayoutParams pcs = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		pcs.setMargins(8 * density, 0, 8 * density, 15 * density);
		LinearLayout.LayoutParams pfW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout linearLayout1 = new LinearLayout(this);
		linearLayout1.setGravity(Gravity.RIGHT);
		linearLayout1.setLayoutParams(pfW);
		LinearLayout linearLayout2 = new LinearLayout(this);
		linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

		TextView textPV = new TextView(this);
		textPV.setText(getString(R.string.Version) + " " + versionName);
		textPV.setTextColor(textColor);
		
		TextView txtShare = new TextView(this);
		txtShare.setTextSize(20);
		txtShare.setTextColor(textColor);
		txtShare.setText(getString(R.string.shareSp));
		ImageView ivShare = new ImageView(this);
		ivShare.setImageResource(R.drawable.iv_share2);
		ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareSp) + "\n\n\n https://app-maker.example/mobileApps/runnersd.html");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.shareWith)));
			}
		});
		LinearLayout.LayoutParams fixImg =
				new LinearLayout.LayoutParams(60*density, 50*density);
		linearLayout1.addView(ivShare, fixImg);
		linearLayout2.addView(textPV);
		linearLayout2.addView(linearLayout1);
		final TextView textV = new TextView(this);
		textV.setTextSize(20);
		textV.setTextColor(Color.BLACK);
		textV.setText(getString(R.string.comment));
		textV.setVisibility(View.GONE);
		final RatingBar rb = new RatingBar(this);
		rb.setNumStars(5);
		rb.setMax(5);
		rb.setRating(rating);
		TextView rateText = new TextView(this);
		rateText.setTextSize(20);
		rateText.setTextColor(textColor);
		rateText.setText(getString(R.string.rate5));
		final EditText input = new EditText(this);
		input.setSingleLine(false);
		input.setLines(3);
		input.setVisibility(View.GONE);
		final Button btnOK = new Button(this);

		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(35);
		btnOK.setText(">");
		btnOK.setTextColor(Color.WHITE);
		btnOK.setPadding(0, 0, 0, 0);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// getRating returns a float, and the byte cast drops the fraction, so 3.5 stars
				// counts as 3 and takes the comment path.
				rating = (byte) rb.getRating();
				if (rating >= 4) {
					final Intent intent =
							new Intent(Intent.ACTION_VIEW);
					try {
						intent.setData(Uri.parse("market://details?id=com.jalrino.RunnerSD"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (Exception e) {
						reportError("ZXJyb3I",
								"14", true);
					}
				} else {
					// The button label doubles as state: ">" means the comment box is still
					// hidden, so the first low-rating press only reveals it and returns.
					if (btnOK.getText().toString()
							.equals(">")) {
						textV.setVisibility(View.VISIBLE);
						input.setVisibility(View.VISIBLE);
						input.setSelection(0); 
						input.setTextColor(Color.DKGRAY);
						btnOK.setText("> " + getString(R.string.comment));
						return;
					}
					String report = "ZXJyb3I=";
					try {
						byte[] encoded = ByteCodec.encode(input.getText().toString().getBytes("UTF-8"), Base64.NO_WRAP);
						report = new String(encoded, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					showToast(getString(R.string.thankSuggest));
					reportError(report, "14", true);

				}
				alertDialog.dismiss();				
				finish();
			}
		});
		LinearLayout tmpLayout = new LinearLayout(this);
		tmpLayout.setOrientation(LinearLayout.VERTICAL);
		tmpLayout.setBackgroundColor(Color.WHITE);
		tmpLayout.setPadding(0, 6*density, 0, 0);
		tmpLayout.addView(linearLayout2, rowParams);
		tmpLayout.addView(txtShare, rowParams);
		tmpLayout.addView(rb, ps);
		tmpLayout.addView(rateText, ps);
		tmpLayout.addView(textV, rowParams);
		tmpLayout.addView(input, rowParams);
		tmpLayout.addView(btnOK, pcs);
		alertDialog.setView(tmpLayout, 0, 0, 0, 0);
		alertDialog.show();
	}

	// Sends a report on a background ErrorReportThread only when a network is connected; without
	// one the report is dropped silently.
	final void reportError(String description, String statusCode, boolean eMailOn) {
		if (!DeviceUtils.isNetworkConnected(this)) {
			return;
		}
		new ErrorReportThread(this,
				description, statusCode, eMailOn).start();
	}

	// Confirmation for the two profile actions. isNew selects the discard wording with the profile
	// title filled in; otherwise the archive question quotes the title.
	private void showResetDialog(final boolean isNew) {
		TextView tvResetW = new TextView(this);
		final String text = (isNew ? String.format(getString(R.string.resetW2),profiles[activeIndex].titleView
				.getText()) :
					getString(R.string.saveArc) + " ?\n'" +
							profiles[activeIndex].titleView.getText() + "'");
		tvResetW.setText(text);
		tvResetW.setTextSize(dialogTextSize);
		final Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOK) {
				// isNew discards the live data without archiving. Otherwise the record is
				// archived, then reset, and the drawer opens on the history; a failed archive
				// leaves it as it was.
				if(isNew) {
					// Track rows are deleted under the current timestamp before resetActiveProfile
					// assigns a new one. In the other order the delete would target the new
					// timestamp and miss the old rows.
					deleteRecordData(profiles[activeIndex].timestamp);
					pickedDate = Calendar.getInstance();
					resetActiveProfile();
					showToast(getString(R.string.btRecordReset));
				} else {
					// On failure archiveSport has already shown an error, and this dialog stays
					// open.
					if (!archiveSport()) return;
					resetActiveProfile();
					handle.startAnimation(createBlinkAnimation());
					drawer.open();
				}
			}
		});
		final Button btnCancel = new Button(this);
		btnCancel.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnCancel.setTextSize(20);
		btnCancel.setText(getString(R.string.btCancel));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				currentDialog.dismiss();
			}
		});

		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.VERTICAL);

		itemLayout.setBackgroundColor(Color.WHITE);
		itemLayout.setPadding(0, 6*density, 0, 10*density);
		itemLayout.addView(tvResetW,rowParams);
		itemLayout.addView(btnOK,itemParams);
		itemLayout.addView(btnCancel,itemParams);
		currentDialog = new AlertDialog.Builder(this).create();
		currentDialog.setView(itemLayout,0,0,0,0);
		currentDialog.show();		
	}

	// Joins entries with "-" and removes the final dash, so ["#AABBCC", "#112233"] becomes
	// "#AABBCC-#112233"; splitToList reverses it.
	private String joinList(ArrayList<String> list) {
		StringBuilder strB = new StringBuilder();
		for (String str : list) {
			strB.append(str).append("-");
		}
		String str = strB.toString();
		return str.substring(0, str.length() - 1);
	}

	// Saves, then replaces this activity with BKRS, passing the password, login state, density and
	// screen width.
	private void openRecords(){
		savePreferences();
		Intent accIntent=new Intent(getApplicationContext(),
				BKRS.class);
		accIntent.putExtra("UNPD1235", password);
		accIntent.putExtra("lgi222", loggedIn);
		accIntent.putExtra("intpxOfDIP", density);
		accIntent.putExtra("SW1", screenWidth);
		startActivity(accIntent);
		finish();
	}

	// Before Android 6, location permission is granted at install time, so the flag is just set.
	// From Android 6 on, the answer arrives in onRequestPermissionsResult under
	// locationRequestCode.
	private void requestLocationPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
		} else {
			hasLocationPermission = true;
		}
	}

	// Fills a profile's five labels: type name, creation and last record dates, target and
	// percentage, and totals with calories. It reads distanceText and timeText, so
	// updateProfileStats or placeholder strings must set them first. Type 0 gets an empty type
	// label and no calorie line.
	private void updateProfileDetails(ListItemHolder item) {
		String profileType = "";
		switch (item.sportType) {
		case 1 :
			profileType = getString(R.string.running);
			break;
		case 2 :
			profileType = getString(R.string.bicycle);
			break;
		}
		item.labels[0].setText(profileType);
		StringBuilder sb = new StringBuilder();

		sb.append(getString(R.string.createDate)).append("\n   ")
		.append(item.createDate).append("\n");
		sb.append(getString(R.string.lastRec)).append("\n   ").
		append(item.lastRecordDate).append("\n");
		item.labels[1].setText(sb.toString());
		sb.setLength(0);
		float progressValue = 1;
		String kmStr ="";
		// targetType picks the target kind: 0 means no target and hides the target views, 1 means
		// target holds a distance, 2 means target holds calories.
		switch (item.targetType) {
		case 0 :
			item.labels[2].setVisibility(View.GONE);
			item.labels[3].setVisibility(View.GONE);
			item.progressBar.setVisibility(View.GONE);
			break;
		case 1 :
			kmStr = formatDistanceValue(item.target) +
					" " + getDistanceUnit();
			progressValue = item.totalDistance;
			break;
		case 2 :
			progressValue =
					calculateCalories(item.totalDistance, item.totalSeconds,
							item.sportType);
			// A calorie target prints as a float, so 500 shows as "500.0 Cal".
			kmStr = item.target + " Cal";
			break;
		}
		if (item.targetType != 0) {
			// Progress is a percentage of the target. Example: 2500 against a 5000 target shows 50
			// %. A distance target compares totalDistance; a calorie target compares calculateCalories.
			int progress = Math.round(progressValue / item.target * 100);
			String str = String.valueOf(progress) + " %";
			item.labels[2].setText(getString(R.string.target) + ": " + kmStr);
			item.labels[3].setText(str);
			item.labels[2].setVisibility(View.VISIBLE);
			item.labels[3].setVisibility(View.VISIBLE);
			item.progressBar.setVisibility(View.VISIBLE);
			item.progressBar.setProgress(progress);
		}
		sb.append(getString(R.string.totalDist) + item.distanceText + "\n");
		sb.append(getString(R.string.totalTime) + item.timeText + "\n");
		float calories;
		if (item.sportType != 0) {
			calories = calculateCalories(item.totalDistance, item.totalSeconds, item.sportType);
			sb.append(getString(R.string.calories) + 
					distanceFormat.format(calories) + " Cal");
		}
		item.labels[4].setText(sb.toString());
	}

	// Asks for the new profile's name, prefilled with the active title. Names containing "*" or
	// "^" are refused and the dialog stays open; otherwise createProfile runs with the chosen
	// type.
	private void showNameDialog(final byte tType) {
		TextView tvName = new TextView(this);
		tvName.setTextSize(dialogTextSize);
		tvName.setText(getString(R.string.createP));
		final EditText txtName = new EditText(this);
		txtName.setText(profiles[activeIndex].title);
		LinearLayout tmpLayout = new LinearLayout(this);
		tmpLayout.setOrientation(LinearLayout.VERTICAL);
		tmpLayout.setBackgroundColor(Color.WHITE);
		tmpLayout.setPadding(0, 6*density, 0, 10*density);
		tmpLayout.addView(tvName,rowParams);
		tmpLayout.addView(txtName,itemParams);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btnOK) {
				String s_tmp = txtName.getText().toString();
				if (s_tmp.contains("*") || s_tmp.contains("^")) {
					showToast(getString(R.string.invalidChar) +
							"\n" + "* ^");
				} else {
					createProfile(tType, s_tmp);
					alertDialog.dismiss();
				}
			}
		});
		tmpLayout.addView(btnOK,itemParams);
		alertDialog.setView(tmpLayout,0,0,0,0);
		alertDialog.show();
	}

	// The seek bar runs from 0 to 15 and maps to text sizes 10 to 25, so progress 5 gives size 15.
	// Every profile's five labels change live while dragging, and fontSize keeps the last value.
	private void showFontSizeDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		TextView tvFontSize = new TextView(this);
		tvFontSize.setText(getString(R.string.fontS));
		tvFontSize.setTextSize(25);
		final SeekBar seekBar = new SeekBar(this);
		seekBar.setMax(15);
		seekBar.setProgress(fontSize-10);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
			{
				for (byte i = 0; i < profileCount; i++) {
					for (int j = 0; j < 5; j++) {
						profiles[i].labels[j]
								.setTextSize(progressValue+10);
					}
				}
				fontSize = (byte) (progressValue+10);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBarN) {}
		});
		final Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOK) {
				alertDialog.dismiss();
				// During the first-launch tutorial, OK chains on to showLaunchModeHint and then
				// showLaunchDialog, which clears showLaunchTutorial.
				if(showLaunchTutorial)showLaunchModeHint();
			}
		});
		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.setBackgroundColor(Color.WHITE);
		itemLayout.setPadding(0, 6*density, 0, 10*density);
		itemLayout.addView(tvFontSize,rowParams);
		itemLayout.addView(seekBar,itemParams);
		itemLayout.addView(btnOK,itemParams);
		alertDialog.setView(itemLayout,0,0,0,0);
		alertDialog.show();		
	}

	// Offers to set a target right after a profile is created. The buttons carry ids 0 (skip) and
	// 1 (set). The set path opens showSetTargetDialog with no current target, and the result
	// applies to the active profile.
	private void showTargetDialog(final byte tType, String profileName) {
		TextView tvT = new TextView(this);
		tvT.setTextColor(textColor);
		tvT.setTextSize(smallTextSize + 2);
		String tmp = "'" + profileName + "'";
		tmp = String.format(getString(R.string.askTarget), tmp);
		tvT.setText(tmp);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View.OnClickListener btnListener =
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final int i = v.getId();
						switch (i) {
						case 0 :
							alertDialog.dismiss();
							break;
						case 1 :
							showSetTargetDialog(tType, 0, 0f);
							alertDialog.dismiss();
							break;
						}
					} 
				};
				Button[] button = new Button[2];
				for (int i = 0; i < 2; i++) {
					button[i] = new Button(this);
					button[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
					button[i].setTextSize(smallTextSize);
					button[i].setOnClickListener(btnListener);
					button[i].setId(i);
				}
				button[0].setText(getString(R.string.skip));
				button[1].setText(getString(R.string.btOk));
				LinearLayout tmpLayout = new LinearLayout(this);
				tmpLayout.setOrientation(LinearLayout.VERTICAL);
				tmpLayout.setBackgroundColor(Color.WHITE);
				tmpLayout.setPadding(0, 6*density, 0, 10*density);
				tmpLayout.addView(tvT,itemParams);
				tmpLayout.addView(button[1],itemParams);
				tmpLayout.addView(button[0],itemParams);
				alertDialog.setView(tmpLayout,0,0,0,0);
				alertDialog.show();
	}

	// Sets "intMainTab1Size" to 0 in the separate "RunSD" preferences file. It then hands the
	// current language code to UnloadActivity with type 1 and finishes.
	private void openLanguageSettings() {
		SharedPreferences pfm = getSharedPreferences("RunSD", MODE_PRIVATE);
		SharedPreferences.Editor editorPM = pfm.edit();
		editorPM.putInt("intMainTab1Size", 0);
		editorPM.commit();
		final Intent i = new Intent(getApplicationContext(),
				UnloadActivity.class);
		i.putExtra("type", (byte) 1);
		i.putExtra("value", languageCode);
		i.putExtra("bgc", bgColor);
		i.putExtra("ori", 11);
		startActivity(i);
		finish();
	}

	// Estimates calories from distance in meters and time in seconds; the average speed picks a
	// factor per meter. Type 1 uses 0.05 below 1.95 and 0.07 otherwise, type 2 uses 0.027 below
	// 4.45 and 0.03 otherwise, and any other type gives 0. Example: type 1, 5000 m over 1800 s
	// averages 2.78, so the result is 5000 × 0.07 = 350.
	static float calculateCalories(float totalDistance, int sportsTime,
			byte type) {
		float average;
		float sportCal = 0;
		// With zero seconds the float division doesn't throw. It yields infinity, or NaN when the
		// distance is also zero, and both fail the below-threshold tests.
		average = totalDistance / sportsTime;
		if (type == 1) {
			if (average < 1.95) sportCal = 0.05f;
			else sportCal = 0.07f;
			sportCal = totalDistance * sportCal;
		} else if (type == 2) {
			if (average < 4.45) sportCal = 0.027f;
			else sportCal = 0.03f;
			sportCal = totalDistance * sportCal;
		}
		return sportCal;
	}

	// Single-choice launch setting: index 0 keeps this screen at startup, and index 1 makes
	// onCreate go straight to RunSD. The pick is stored at once and the list closes.
	private void showLaunchModeDialog() {
		String[] maplist = {getString(R.string.btnMain), getString(R.string.gpsApp)};
		int currentLM = launchMode;
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.launchM)).setSingleChoiceItems(maplist, currentLM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				launchMode = (byte) item;
				showToast(getString(R.string.btOk));
				currentDialog.dismiss();
			}
		});
		if (currentDialog != null) currentDialog.dismiss();
		currentDialog = dialogBuilder.create();
		currentDialog.show();
	}

	// About menu whose listener switches on ids 2005 to 2008. 2005 opens the website, 2006 the
	// contact dialog, and 2007 and 2008 the terms and privacy pages. The button showing the
	// website string carries 2005, and the one showing the suggest string carries 2006.
	private void showAboutDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View.OnClickListener btnListener =
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch(v.getId()) {
						case 2005 : // website
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("http://app-maker.example/mobileApps"));
								startActivity(intent);
							} catch(Exception e) {}
							break;
						case 2006 : // contact
							showContactDialog();
							break;
						case 2007 : // Terms of Service
							showWebPage("https://app-maker.example/terms?lang=");
							break;
						case 2008 : // Privacy policy
							showWebPage("https://app-maker.example/privacy_policy?lang=");
							break;
						default:
							return;
						}
						// Only handled ids reach this line and close the menu.
						alertDialog.dismiss();
					} 
				};

				Button btnWebsite = new Button(this);
				btnWebsite.setBackgroundResource(R.drawable.shap_btn_rect_b);
				btnWebsite.setTextSize(20);
				btnWebsite.setText(getString(R.string.suggest));
				Button btnEmail = new Button(this);
				btnEmail.setBackgroundResource(R.drawable.shap_btn_rect_b);
				btnEmail.setTextSize(20);
				btnEmail.setText(getString(R.string.website));
				Button btnTermsOfServices = new Button(this);
				btnTermsOfServices.setBackgroundResource(R.drawable.shap_btn_rect_b);
				btnTermsOfServices.setTextSize(20);
				btnTermsOfServices.setText(getString(R.string.terms));
				Button btnPrivacyPolicy = new Button(this);
				btnPrivacyPolicy.setBackgroundResource(R.drawable.shap_btn_rect_b);
				btnPrivacyPolicy.setTextSize(20);
				btnPrivacyPolicy.setText(getString(R.string.privacy));
				btnEmail.setOnClickListener(btnListener);
				btnEmail.setId(2005);
				btnWebsite.setOnClickListener(btnListener);
				btnWebsite.setId(2006);
				btnTermsOfServices.setOnClickListener(btnListener);
				btnTermsOfServices.setId(2007);
				btnPrivacyPolicy.setOnClickListener(btnListener);
				btnPrivacyPolicy.setId(2008);
				TextView textPV = new TextView(this);
				textPV.setText(getString(R.string.Version) + " " + versionName);
				textPV.setTextColor(textColor);
				LinearLayout linearLayout1 = new LinearLayout(this);
				linearLayout1.setOrientation(LinearLayout.VERTICAL);
				linearLayout1.setBackgroundColor(Color.WHITE);
				linearLayout1.setPadding(0, 6*density, 0, 10*density);
				linearLayout1.addView(textPV,rowParams);
				linearLayout1.addView(btnEmail,itemParams);
				linearLayout1.addView(btnWebsite,itemParams);
				linearLayout1.addView(btnTermsOfServices,itemParams);
				linearLayout1.addView(btnPrivacyPolicy,itemParams);
				alertDialog.setView(linearLayout1,0,0,0,0);
				alertDialog.show();
	}

	// Skips the fetch when offline; otherwise ServerFetchThread gets this activity and runs on its
	// own thread.
	final void fetchRemoteData() {
		if (!DeviceUtils.isNetworkConnected(Profile.this)) {
			return;
		}
		new	ServerFetchThread(this).start();
	}

	// Flips the numbering and relabels every row; the next savePreferences stores the choice.
	private void toggleHideLine() {
		hideLines = !hideLines;
		refreshProfileLabels();
	}

	// Reads flags from sensorString. The second-to-last character "1" is the cache flag returned
	// for -1. For other values it checks whether "n^" appears in the text before the last three
	// characters. Example: "3^7^01#" returns true for -1, 3 and 7 and false for 5. Matching is by
	// substring, so 7 also matches an entry "17^". An empty string gives false.
	private boolean checkSensorFlag(int fV) {
        if (sensorString.equals("")) return false;
		boolean cacheL = (sensorString.substring(sensorString.length() - 2,
				sensorString.length() - 1).equals("1"));
		if (fV == -1) return cacheL;
		return sensorString.substring(0, sensorString.length() - 3).contains(fV+"^");
	}

	// Hands the current unit system to UnloadActivity with type 5 and finishes.
	private void openUnitSettings() {
		final Intent i = new Intent(getApplicationContext(),
				UnloadActivity.class);
		i.putExtra("type", (byte) 5);
		i.putExtra("value", unitSystem);
		i.putExtra("bgc", bgColor);
		i.putExtra("ori", 11);
		startActivity(i);
		finish();
	}

	// Makes profile sid active. A new selection restyles every title and resets row backgrounds
	// before bolding the new one. In portrait, tapping the already expanded profile collapses it;
	// otherwise all panels close and the chosen one slides open. activeIndex changes last because
	// the landscape branch still needs the old index to remove its panel.
	private void selectProfile(int sid) {
		if (sid != activeIndex) {
			// Reset previous selection UI
			for (byte i = 0; i < profileCount; i++) {
				profiles[i].titleView.setTypeface(null, Typeface.NORMAL);
				profiles[i].titleView.setTextSize(inactiveTextSize);
				profiles[i].rootLayout.setBackgroundColor(profiles[i].backColor);
			}
			// Highlight new selection
			profiles[sid].titleView.setTypeface(null, Typeface.BOLD);
			profiles[sid].titleView.setTextSize(activeTextSize);
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Swap content panel
			detailScroll.removeView(profiles[activeIndex].contentLayout);
			detailScroll.addView(profiles[sid].contentLayout);
			profiles[activeIndex].contentLayout.setVisibility(View.GONE);
			profiles[sid].contentLayout.setVisibility(View.VISIBLE);
			detailScroll.setBackgroundColor(profiles[sid].lighterColor);
			profiles[sid].rootLayout.setBackgroundColor(profiles[sid].lighterColor);
		} else {
			// In portrait mode, slide content up or down
			if (profiles[sid].contentLayout.getVisibility() == View.VISIBLE) {
				slide_up(profiles[sid].contentLayout);
			} else {
				for (byte i = 0; i < profileCount; i++) {
					profiles[i].contentLayout.clearAnimation();
					profiles[i].contentLayout.setVisibility(View.GONE);
				}
				slide_down(profiles[sid].contentLayout);
				profiles[sid].contentLayout.setVisibility(View.VISIBLE);
			}
		}
		activeIndex = (byte) sid;
	}

	// Edits the active profile's target. Radio ids 10 (distance) and 11 (calories) and button ids
	// 0 (cancel) and 1 (OK) share one listener. Radio clicks reset and reveal the input but keep
	// the dialog open, while the buttons close it. prfType 0 hides the calorie option.
	private void showSetTargetDialog(final byte prfType, final int targetType, float targetValue) {
		final RadioGroup radioGroup = new RadioGroup(this);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		final EditText input = new EditText(this);
		input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL); 
		final TextView tvM2 = new TextView(this);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		final Button[] btnListener = new Button[2];
		final TextView tvTarget = new TextView(this);
		final LinearLayout inputLayout = new LinearLayout(this);
		tvTarget.setTextColor(textColor);
		tvTarget.setVisibility(View.GONE);
		tvM2.setTextColor(textColor);
		View.OnClickListener btnPickListener =
				new View.OnClickListener() {
					float parseInputValue() {
						float tmpInput;
						try {
							String str = input.getText().toString();
							tmpInput = Float.parseFloat(str);
						} catch (Exception e) {
							tmpInput = 0f;
						}
						return tmpInput;
					}
					// Turns a typed distance into meters for the current unit: kilometers × 1000
					// and miles × 1609.344. So 5 km stores 5000 and 3 miles stores 4828.03, while
					// meters pass unchanged.
					float convertToMeters(float tmp) {
						switch (unitSystem) {
						case 1:
							tmp = tmp * 1000;
							break;
						case 2:
							tmp = tmp * 1609.344f;
							break;
						}
						return tmp;
					}
					@Override
					public void onClick(View v) {
						// The OK button stays hidden until a radio is picked or a target already
						// exists, so a radio is normally checked. Any id other than 10 takes the
						// calorie branch.
						final int rbId = radioGroup.getCheckedRadioButtonId();
						float tmpInput = parseInputValue();
						switch (v.getId()) {
						case 0 : // cancel
							break;
						case 1 : // ok

							// Unparseable or non-positive input clears the target (targetType 0).
							if (tmpInput > 0) {
								if (rbId == 10) { // distance
									profiles[activeIndex].targetType = 1;
									profiles[activeIndex].target = convertToMeters(tmpInput);
								} else { // calorie
									profiles[activeIndex].targetType = 2;
									profiles[activeIndex].target = tmpInput;
								}

							} else { // Value 0
								profiles[activeIndex].targetType = 0;
								profiles[activeIndex].target = 0f;
							}
							updateProfileDetails(profiles[activeIndex]);
							break;
						case 10 :
							// distance
							input.setText("0");
							tvM2.setText(getDistanceUnit());
							btnListener[1].setVisibility(View.VISIBLE);
							inputLayout.setVisibility(View.VISIBLE);
							tvTarget.setVisibility(View.VISIBLE);
							return;
						case 11 : 
							// calorie
							input.setText("0");
							final String tmpStr = "Cal";
							tvM2.setText(tmpStr);
							btnListener[1].setVisibility(View.VISIBLE);
							inputLayout.setVisibility(View.VISIBLE);
							tvTarget.setVisibility(View.VISIBLE);
							return;
						default:
							return;
						}
						alertDialog.dismiss();
					} 
				};
				TextView tvNewTarget = new TextView(this);
				tvNewTarget.setTextColor(textColor);
				tvNewTarget.setTextSize(25);
				// Only the first two slots are created and used.
				final RadioButton[] rb = new RadioButton[5];
				for (int i = 0; i < 2; i++) {
					rb[i] = new RadioButton(this);
					radioGroup.addView(rb[i]);
					rb[i].setId(10 + i);
					rb[i].setOnClickListener(btnPickListener);
					rb[i].setTextColor(textColor);
				}
				inputLayout.setOrientation(LinearLayout.HORIZONTAL);
				inputLayout.addView(input);// for input
				inputLayout.addView(tvM2);// for unit String
				inputLayout.setVisibility(View.GONE);
				for (int i = 0; i < 2; i++) {
					btnListener[i] = new Button(this);
					btnListener[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
					btnListener[i].setTextSize(20);
					btnListener[i].setOnClickListener(btnPickListener);
					btnListener[i].setId(i);
				}
				// OK starts hidden, so a dialog with no target kind chosen can only be cancelled.
				btnListener[1].setVisibility(View.GONE);
				String distUnit="", distValue ="";
				// targetType and targetValue are the current target. With 0 the input stays hidden
				// until a radio option is picked.
				switch (targetType) {
				case 2 :
					distValue = String.valueOf(targetValue);
					rb[1].setChecked(true);
					btnListener[1].setVisibility(View.VISIBLE);
					inputLayout.setVisibility(View.VISIBLE);
					tvTarget.setVisibility(View.VISIBLE);
					distUnit = "Cal";
					break;
				case 1 :
					distUnit = getDistanceUnit();
					distValue = formatDistanceValue(targetValue);
					rb[0].setChecked(true);
					btnListener[1].setVisibility(View.VISIBLE);
					inputLayout.setVisibility(View.VISIBLE);
					tvTarget.setVisibility(View.VISIBLE);
					break;
				}
				tvNewTarget.setText(getString(R.string.setTarget));
				rb[0].setText(
						getString(R.string.distance2));
				rb[1].setText(
						getString(R.string.calories2));
				tvTarget.setText(getString(R.string.target));
				input.setText(distValue);
				tvM2.setText(distUnit);
				btnListener[0].setText(getString(R.string.btCancel));
				btnListener[1].setText(getString(R.string.btOk));
				if (prfType == 0) {
					rb[1].setVisibility(View.GONE);
				}
				ScrollView tmpScroll = new ScrollView(this);
				LinearLayout itemLayout = new LinearLayout(this);
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				itemLayout.setBackgroundColor(Color.WHITE);
				itemLayout.setPadding(0, 6*density, 0, 10*density);
				itemLayout.addView(tvNewTarget, rowParams);
				itemLayout.addView(radioGroup, itemParams);
				itemLayout.addView(tvTarget, itemParams);
				itemLayout.addView(inputLayout, itemParams);
				itemLayout.addView(btnListener[1], itemParams);
				itemLayout.addView(btnListener[0], itemParams);
				tmpScroll.addView(itemLayout);
				alertDialog.setView(tmpScroll, 0, 0, 0, 0);
				alertDialog.show();
	}

	// Info menu with three entries: total distance statistics, the user guide and a share chooser.
	// From API 11 on, the list uses the Holo light dialog theme.
	private void showMainMenu() {
		CharSequence[] items = {
				getString(R.string.myttdst),
				getString(R.string.userGuide),
				getString(R.string.shareWith)
		};
		if(sdkVersion > 10) dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
		else dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0 : // Total distance
					showStatsDialogDetail();
					break;
				case 1 : // User guide
					openTutorial();
					break;
				case 2 : // Share with friends
					try {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareSp) + "\n\n\n https://app-maker.example/mobileApps/runnersd.html");
						startActivity(Intent.createChooser(sendIntent, getString(R.string.shareWith)));
					} catch (Exception e) {}
					break;
				}
			}
		});
		if(currentDialog != null) currentDialog.dismiss();
		currentDialog = dialogBuilder.create();
		currentDialog.show();
	}

	// Sets the five palette colors for themes 0 to 3 as raw ARGB ints; any other themeId leaves
	// them as they were. The stored "bsc" value later overrides bgColor.
	private void applyTheme() {
		switch (themeId) {
		case 3 :
			bgColor = Color.WHITE;
			lineColor = -13551240;
			textColor = Color.DKGRAY;
			cardColor = Color.WHITE;
			accentColor = Color.WHITE;
			break;
		case 2 :
			bgColor = -15246;
			lineColor = -10207216;
			textColor = Color.DKGRAY;
			cardColor = Color.WHITE;
			accentColor = Color.WHITE;
			break;
		case 1 :
			bgColor = -9195777;
			lineColor = -16740865;
			textColor = Color.DKGRAY;
			cardColor = Color.WHITE;
			accentColor = Color.DKGRAY;
			break;
		case 0 :
			bgColor = -6439785;
			lineColor = -10254538;
			textColor = Color.DKGRAY;
			cardColor = Color.WHITE;
			accentColor = Color.WHITE;
			break;
		}		
	}

	// Deletes everything archived strictly inside the current filter range: summary rows in SP308R
	// and the SPS303 and SPS3N track rows flagged arc=1. A profile's unflagged live track
	// therefore stays. The three deletes run without a transaction, and the list reloads
	// afterwards even after an error.
	private void deleteHistoryRange() {
		SQLiteDatabase sportDb = null;
		SportDbHelper helper = null;
		long rangeStart = filterStart;
		long rangeEnd = filterEnd;
		if(rangeEnd == 0) rangeEnd = System.currentTimeMillis();
		String queryN = String.format(
				"delete from %s where _id > %s and _id < %s",
				"SP308R", rangeStart, rangeEnd);
		String queryP = String.format(
				"delete from %s where sportPK > %s and sportPK < %s and arc=1",
				"SPS303", rangeStart, rangeEnd);
		String queryQ = String.format(
				"delete from %s where _id > %s and _id < %s and arc=1",
				"SPS3N", rangeStart, rangeEnd);
		try {
			helper = new SportDbHelper(this,
					"SP30859.db3", 8);
			sportDb = helper.getReadableDatabase();
			sportDb.execSQL(queryN);
			sportDb.execSQL(queryP);
			sportDb.execSQL(queryQ);
		} catch (Exception e) {
			reportError("--E1--\n" + e.toString(), "13",
					true);
			showErrorDialog(getString(R.string.error1),
					"--E1--" + "\n" + e.toString());
		} finally {
			if (helper != null) helper.close();
		}

		loadHistory();
	}

	// Settings list; the first entry reads as account info when logged in and as account
	// otherwise. Items 0, 2 and 3 leave this activity, while the rest open dialogs or toggle in
	// place.
	private void showSettingsDialog() {
		CharSequence[] items = {
				getString(loggedIn ? R.string.accInfo : R.string.acct),
				getString(R.string.fontS),
				getString(R.string.unitMeasure),
				getString(R.string.LLang),
				getString(R.string.launchM),
				getString(R.string.hideL),
				getString(R.string.mapsetting),
				getString(R.string.about)
		};
		if(sdkVersion > 10) dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
		else dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.settings));
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0 : // account / login
					openAccount();
					break;
				case 1 : // Font Size
					showFontSizeDialog();
					break;
				case 2 : // Unit
					openUnitSettings();
					break;
				case 3 : // Language shift
					openLanguageSettings();
					break;
				case 4 : // Launch at startup switch
					showLaunchModeDialog();
					break;
				case 5 : // Hide num of profile
					toggleHideLine();
					break;
				case 6 : // Map selection
					showMapSettingDialog();
					break;
				case 7 : // About
					showAboutDialog();
					break;
				}
			}
		});
		if(currentDialog != null) currentDialog.dismiss();
		currentDialog = dialogBuilder.create();
		currentDialog.show();
	}

	// Deletes one archived record by id: its summary row and every track row with that timestamp,
	// whatever their arc flag. Then it reloads the list.
	private void deleteRecord(long sptID) {
		SQLiteDatabase sportDb = null;
		SportDbHelper helper = null;
		String queryA = String.format(
				"delete from %s where _id = %s",
				"SP308R", sptID);
		String queryB = String.format(
				"delete from %s where sportPK = %s",
				"SPS303", sptID);
		String queryC = String.format(
				"delete from %s where _id = %s",
				"SPS3N", sptID);
		try {
			helper = new SportDbHelper(this,
					"SP30859.db3", 8);
			sportDb = helper.getReadableDatabase();
			sportDb.execSQL(queryA);
			sportDb.execSQL(queryB);
			sportDb.execSQL(queryC);
		} catch (Exception e) {
			reportError("--E2--\n" + e.toString(), "13",
					true);
			showErrorDialog(getString(R.string.error1),
					"--E2--" + "\n" +e.toString());
		} finally {
			if (helper != null) helper.close();
		}
		loadHistory();
	}

	// Decides what fills the tail area for ad code currentAd, with 9 as the hidden result. Codes 3
	// and 5 fall to 9 when their country check against lastToken fails. Any code falls to 9 when
	// an installed package matches pageUrl or the sensor filter fails. Codes other than 4, 5 and 9
	// show a custom banner while adCount exceeds lastAdCount; otherwise codes 4 and 5 can show the
	// web view.
	final void showBanner(int currentAd) {
		String countryCode = DeviceUtils.getCountryCode(this);
		int iconId;
		if (currentAd != 2) {
			iconId = R.drawable.img_google;
		} else {
			iconId = R.drawable.smile_message;
		}

		// bannerShowCount counts custom banners shown. After more than five, lastAdCount catches up
		// with adCount and a report with code "15" is sent. The banner then stays hidden until
		// adCount grows again.
		if (bannerShowCount > 5) {
			lastAdCount = adCount;
			bannerShowCount = 0;
			reportError(null, "15", false);
		}
		if ((currentAd == 3) && !countryCode.equals(lastToken)) {
			currentAd = 9;
		}
		if ((currentAd == 5) && !DeviceUtils.containsItem(countryCode, lastToken)) {
			currentAd = 9;
		}
		// A pageUrl that neither starts with "http" nor contains "search" is treated as a package
		// name. If that package is installed, the banner is suppressed and marked as seen.
		if (!pageUrl.startsWith("http") && !pageUrl.contains("search")) {  	// Android market link
			if (DeviceUtils.isPackageInstalled(this, pageUrl)) {
				lastAdCount = adCount;
				bannerShowCount = 0;
				currentAd = 9;
			}
		}
		if (this.filterIndex > -2) {
			if (!checkSensorFlag(filterIndex)) currentAd = 9;
		}
		if ((currentAd != 5) && (currentAd != 4) && (currentAd != 9) && (adCount > lastAdCount)) {
			View.OnClickListener adListener = new View.OnClickListener() {
				public void onClick(View v) {
						// A click marks the banner seen, saves that at once and reports it, then
						// opens the link. A package name gets the market details prefix, and a web
						// address is used as it is.
						lastAdCount = adCount;
						savePreferences();
						reportError(null, "15", true);
						if (pageUrl.equals("n"))
							return;
						String prefix = "";
						if (!(pageUrl
								.startsWith("http") ||
								pageUrl.contains("search"))) 
						  // Android market link
							prefix = "market://details?id=";
						try {
							final Intent intent = new Intent(
									Intent.ACTION_VIEW);
							intent.setData(Uri.parse(prefix + pageUrl));
							startActivity(intent);
						} catch (Exception e) {
						}
					}
				};
				// The banner is 50 dp high, which is 150 px at density 3.0. The third argument is
				// a layout weight.
				float scale = getApplicationContext().getResources()
						.getDisplayMetrics().density;
				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(screenWidth,
								(int) (50 * scale), 17);
				LinearLayout layout = new LinearLayout(this);
				layout.setLayoutParams(layoutParams);
				layout.setBackgroundColor(Color.CYAN);
				ImageView banner = new ImageView(this);
				banner.setImageResource(iconId);
				banner.setScaleType(ImageView.ScaleType.FIT_START);
				TextView tv = new TextView(this);
				tv.setTextSize(18);
				tv.setText(adText);
				tv.setPadding(0, (int) (10 * scale), 0, 0);
				tv.setTextColor(Color.BLACK);


				layout.addView(banner);
				layout.addView(tv);
				layout.setOnClickListener(adListener);
				tailLayout.addView(layout);
				bannerShowCount++;
		} else {
			// Returning here also skips the fade at the end, so the tail keeps full opacity. Web
			// content needs API 10 or later and an adState of at least 1, which onCreate derives
			// from total memory.
			if (sdkVersion < 10 || adState < 1) return;
			if((currentAd == 4) || (currentAd == 5)) {
				showAdWebView();
			} 
		}
		// Each path that reaches this line fades the tail to half opacity, whatever it currently
		// shows.
		tailLayout.setAnimation(createFadeAnimation());
	}

	// Removes the active profile after confirmation, but never the last one: with a single profile
	// it shows a toast and disables the delete button. The profile's live track rows are deleted,
	// while its archived summary rows stay in history.
	private void showDeleteProfileDialog() {
		if (profileCount > 1) {
			TextView textView = new TextView(this);
			String deleteWarning = String.format(getString(R.string.resetW),
					profiles[activeIndex].titleView.getText());
			textView.setText(deleteWarning);
			textView.setTextSize(dialogTextSize);
			final Button btnOK = new Button(this);
			btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
			btnOK.setTextSize(20);
			btnOK.setText(getString(R.string.btOk));
			btnOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View btnOK) {
					// The running grand total loses this profile's distance before the profile is
					// removed.
					totalDistance -= profiles[activeIndex].totalDistance;
					deleteRecordData(profiles[activeIndex].timestamp);
					profileContainer.removeView(profiles[activeIndex].rootLayout);
					if(orientation == 1) profileContainer.removeView(profiles[activeIndex].contentLayout);
					else detailScroll.removeView(profiles[activeIndex].contentLayout);
					// Profiles after the deleted one move down a slot and take the new index as
					// position and view id, so ids keep matching array positions.
					for (byte i = activeIndex; i < profileCount - 1; i++) {
						profiles[i] = profiles[i + 1];
						profiles[i].position = i;
						profiles[i].titleView.setId(i);
						profiles[i].rootLayout.setId(i);
					}
					profileCount--;
					profiles[profileCount] = null;
					toolButtons[0].setEnabled(true);
					// If the deleted profile was the last one, selection moves to the new last
					// profile: deleting index 2 of 3 leaves 2 profiles and selects index 1.
					// Otherwise the same index now holds the following profile.
					if (activeIndex >= profileCount) {
						activeIndex = (byte) (profileCount - 1);
					} 
					refreshProfileLabels();
					// In landscape the newly active profile's panel goes into detailScroll,
					// because the removed profile's panel was taken out above.
					if(orientation == 2) {
						detailScroll.addView(profiles[activeIndex].contentLayout);
						profiles[activeIndex].contentLayout.setVisibility(View.VISIBLE);
						detailScroll.setBackgroundColor(profiles[activeIndex].lighterColor);
						profiles[activeIndex].rootLayout.setBackgroundColor(profiles[activeIndex].lighterColor);
					}
					profiles[activeIndex].titleView.setTypeface(null,Typeface.BOLD);
					profiles[activeIndex].titleView.setTextSize(activeTextSize);
					currentDialog.dismiss();
				}
			});
			final Button btnCancel = new Button(this);
			btnCancel.setBackgroundResource(R.drawable.shap_btn_rect_b);
			btnCancel.setTextSize(20);
			btnCancel.setText(getString(R.string.btCancel));
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					currentDialog.dismiss();
				}
			});
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setBackgroundColor(Color.WHITE);
			itemLayout.setPadding(0, 6*density, 0, 10*density);
			itemLayout.addView(textView,rowParams);
			itemLayout.addView(btnOK,itemParams);
			itemLayout.addView(btnCancel,itemParams);
			currentDialog = new AlertDialog.Builder(this).create();
			currentDialog.setView(itemLayout,0,0,0,0);
			currentDialog.show();		
		} else {
			showToast(getString
					(R.string.err1LessManyR));
			toolButtons[1].setEnabled(false);
		}
	}

	// Both buttons use the same listener, which tells them apart by which: BUTTON_POSITIVE for OK
	// and BUTTON_NEGATIVE for Cancel.
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.btOk), listener);
		builder.setNegativeButton(getString(R.string.btCancel), listener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Deletes the live track rows for one profile timestamp from SPS303 and SPS3N, whatever their
	// arc flag, and leaves SP308R summaries alone. It doesn't reload the history list.
	private void deleteRecordData(long sptID) {
		SQLiteDatabase sportDb = null;
		SportDbHelper helper1 = null;
		String queryB = String.format(
				"delete from %s where sportPK = %s",
				"SPS303", sptID);
		
		String queryC = String.format(
				"delete from %s where _id = %s",
				"SPS3N", sptID);
		try {
			helper1 = new SportDbHelper(this,
					"SP30859.db3", 8);
			sportDb = helper1.getReadableDatabase();
			sportDb.execSQL(queryB);
			sportDb.execSQL(queryC);
		} catch (Exception e) {
			reportError("--E6P--\n" + e.toString(), "13",
					true);
			showErrorDialog(getString(R.string.error1),
					"--E6P--" + "\n" +e.toString());
		} finally {
			if (helper1 != null) helper1.close();
		}
		
	}
	
	// Cancels the previous toast, so rapid messages replace each other instead of queuing.
	private void showToast(String message) {
		if (toast != null) toast.cancel();
		toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	// Clears the active profile's totals and text, refreshes its labels and saves at once. It also
	// closes currentDialog, which at this point is the confirmation dialog.
	private void resetActiveProfile() {
		// createDate is formatted from pickedDate, so callers set pickedDate first. The new
		// timestamp gives the profile a fresh key for its next track rows.
		profiles[activeIndex].createDate = new SimpleDateFormat("EEE MMM dd  yyyy, h:mm a")
		.format(pickedDate.getTime());
		// The grand total is reduced before the profile's distance is zeroed; in the other order
		// it would subtract 0.
		totalDistance -= profiles[activeIndex].totalDistance;
		profiles[activeIndex].totalDistance = 0;
		profiles[activeIndex].maxSpeed = 0;
		profiles[activeIndex].maxHeight = 0;
		profiles[activeIndex].totalSeconds = 0;
		profiles[activeIndex].latitude = 0;
		profiles[activeIndex].longitude = 0;
		profiles[activeIndex].lastRecordDate = "---";
		profiles[activeIndex].timestamp = System.currentTimeMillis();
		profiles[activeIndex].maxSpeedText = " --- ";
		profiles[activeIndex].maxHeightText = " --- ";
		profiles[activeIndex].maxHeightDate = ", (---)";
		profiles[activeIndex].maxSpeedDate = ", (---)";
		profiles[activeIndex].distanceText = " --- ";
		profiles[activeIndex].averageSpeedText = " --- ";
		profiles[activeIndex].timeText = " --- ";
		updateProfileDetails(profiles[activeIndex]);
		savePreferences();
		if (currentDialog != null) currentDialog.dismiss();
	}

	// Opens the user guide with the shorter screen side and a flag saying it came from this
	// screen, then finishes.
	private void openTutorial() {
		final Intent i = new Intent(getApplicationContext(),
				Tutorial.class);
		i.putExtra("scrS", Math.min(screenWidth, screenHeight));
		i.putExtra("ori", 11);
		i.putExtra("intpxOfDIP", density);
		i.putExtra("blnFromProfile", true);
		startActivity(i);
		finish();
	}
	// Confirms a delete. With isDeleteAll, deleteHistoryRange removes the whole current filter
	// range and recordId is ignored; otherwise deleteRecord removes recordId. timeInfo appears in
	// green under the question.
	private void showDeleteConfirm(final long recordId, String timeInfo,
			final boolean isDeleteAll) {
		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.setBackgroundColor(Color.WHITE);
		itemLayout.setPadding(0, 6*density, 0, 10*density);
		TextView textView = new TextView(this);
		textView.setTextSize(dialogTextSize);
		TextView textViewB = new TextView(this);
		textViewB.setTextSize(smallTextSize);
		textViewB.setText(timeInfo);
		textViewB.setGravity(Gravity.CENTER);
		textViewB.setTextColor(Color.parseColor("#006400"));
		textView.setText(isDeleteAll ?
				getString(R.string.dbClear)
				: getString(R.string.resetW3));
		final Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOK) {
				if (isDeleteAll) {
					deleteHistoryRange();
				} else {
					deleteRecord(recordId);
				}
				currentDialog.dismiss();
			}
		});
		Button btnCancel = new Button(this);
		btnCancel.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnCancel.setTextSize(20);
		btnCancel.setText(getString(R.string.btCancel));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				currentDialog.dismiss();
			}
		});
		itemLayout.addView(textView,rowParams);
		itemLayout.addView(textViewB,itemParams);
		itemLayout.addView(btnOK,itemParams);
		itemLayout.addView(btnCancel,itemParams);
		currentDialog = new AlertDialog.Builder(this).create();
		currentDialog.setView(itemLayout,0,0,0,0);
		currentDialog.show();
	}

	private void openTutorialCv() {
		final Intent i = new Intent(getApplicationContext(),
				TutorialCV.class);
		startActivity(i);
		finish();
	}

	// One dialog for three edits of the active profile: 1 renames it, 2 sets the row background
	// from RGB bars with recent swatches, and 3 sets the label text color with preset swatches.
	// The bars start at the current color and update the preview on every change.
	private void showEditDialog(final int editType) {
		final TextView textView = new TextView(this);
		textView.setTextSize(dialogTextSize);
		textView.setText(getString(R.string.btRecordTitle));
		final EditText input = new EditText(this);
		input.setText(profiles[activeIndex].title);
		final SeekBar skBarR = new SeekBar(this);
		final SeekBar skBarG = new SeekBar(this);
		final SeekBar skBarB = new SeekBar(this);
		skBarR.setMax(255);
		skBarG.setMax(255);
		skBarB.setMax(255);
		final TextView colorsPreview = new TextView(this);
		colorsPreview.setText(getString(R.string.Preview));
		colorsPreview.setGravity(Gravity.CENTER);
		colorsPreview.setTextSize(25);
		ArrayList<String> colors = recentColors;
		int colorSize = 0;
		if (editType == 2) {
			colorSize = recentColors.size();
		} else if (editType == 3) {
			colorSize = presetColors.size();
			colors = presetColors;
		}
		LinearLayout tmpLayout = new LinearLayout(this);
		tmpLayout.setPadding(0, 0, 0, 5);
		tmpLayout.setOrientation(LinearLayout.HORIZONTAL);
		final TextView[] colorsText = new TextView[10];
		// Ten swatches fit 86% of the screen width: 1080 px gives 928 px, so each swatch is 92 px.
		// The add methods cap each list at ten, matching the ten slots.
		int screenW = (int) (screenWidth * 0.86);
		int colorBlockW = screenW / 10;

		View.OnClickListener colorListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = v.getId();
				// A swatch's id is its list index. "#F0650E" splits into the hex pairs F0, 65 and
				// 0E, which set the bars to 240, 101 and 14.
				String theColor = (editType == 2 ? recentColors
						.get(position) : presetColors
						.get(position));
				skBarR.setProgress(Integer.valueOf(theColor
						.substring(1, 3), 16));
				skBarG.setProgress(Integer.valueOf(theColor
						.substring(3, 5), 16));
				skBarB.setProgress(Integer.valueOf(theColor
						.substring(5, 7), 16));
			} 
		};

		for (int i = 0; i < colorSize; i++) {
			colorsText[i] = new TextView(this);
			colorsText[i].setId(i);
			colorsText[i].setWidth(colorBlockW);
			colorsText[i].setHeight(colorBlockW);
			colorsText[i].setBackgroundColor(Color.parseColor(colors.get(i)));
			tmpLayout.addView(colorsText[i]);
			colorsText[i].setOnClickListener(colorListener);
		} 
		if (editType == 1) {
			input.setText(profiles[activeIndex].title);
		} else if ((editType == 2) || (editType == 3)) {
			int cR = Color.red(profiles[activeIndex].backColor);
			int cG = Color.green(profiles[activeIndex].backColor);
			int cB = Color.blue(profiles[activeIndex].backColor);
			int cTX = Color.red(profiles[activeIndex].labelColor);
			int cTXG = Color.green(profiles[activeIndex].labelColor);
			int cTXB = Color.blue(profiles[activeIndex].labelColor);
			if (editType == 2) {
				textView.setText(getString(R.string.changeMColor));
				skBarR.setProgress(cR);
				skBarG.setProgress(cG);
				skBarB.setProgress(cB);
			} else {
				textView.setText(getString(R.string.btRecTXC));
				skBarR.setProgress(cTX);
				skBarG.setProgress(cTXG);
				skBarB.setProgress(cTXB);
			}
		}
		colorsPreview.setBackgroundColor(profiles[activeIndex].backColor);
		colorsPreview.setTextColor(profiles[activeIndex].labelColor);
		// Red
		TextView tvR = new TextView(this);
		tvR.setText(getString(R.string.Red));
		// Green
		TextView tvG = new TextView(this);
		tvG.setText(getString(R.string.Green));
		// Blue
		TextView tvB = new TextView(this);
		tvB.setText(getString(R.string.Blue));
		skBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar,
					int progressValue, boolean fromUser) {
				int currentColor = Color.rgb(
						skBarR.getProgress(),
						skBarG.getProgress(),
						skBarB.getProgress());
				// In type 2 the preview background follows the bars; in type 3 the preview text
				// color does.
				if (editType == 2) {
					colorsPreview
							.setBackgroundColor(currentColor);
				} else {
					colorsPreview.setTextColor(currentColor);
				}
			} 
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			} 
		});
		skBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar,
					int progressValue, boolean fromUser) {
				int currentColor = Color.rgb(
						skBarR.getProgress(),
						skBarG.getProgress(),
						skBarB.getProgress());
				if (editType == 2) {
					colorsPreview
							.setBackgroundColor(currentColor);
				} else {
					colorsPreview.setTextColor(currentColor);
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		skBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar,
					int progressValue, boolean fromUser) {
				int currentColor = Color.rgb(
						skBarR.getProgress(),
						skBarG.getProgress(),
						skBarB.getProgress());
				if (editType == 2) {
					colorsPreview
							.setBackgroundColor(currentColor);
				} else {
					colorsPreview.setTextColor(currentColor);
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		HorizontalScrollView hsView = new HorizontalScrollView(this);
		hsView.addView(tmpLayout);
		LinearLayout itemLayout = new LinearLayout(this);
		itemLayout.setOrientation(LinearLayout.VERTICAL);
		itemLayout.setBackgroundColor(Color.WHITE);
		itemLayout.addView(textView,rowParams);
		if (editType == 1) itemLayout.addView(input,itemParams);
		else {
			itemLayout.addView(tvR,itemParams);
			itemLayout.addView(skBarR,rowParams);
			itemLayout.addView(tvG,rowParams);
			itemLayout.addView(skBarG,rowParams);
			itemLayout.addView(tvB,rowParams);
			itemLayout.addView(skBarB,rowParams);
			itemLayout.addView(colorsPreview);
			itemLayout.addView(hsView);
		}
		final Button btnOK = new Button(this);
		btnOK.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOK.setTextSize(20);
		btnOK.setText(getString(R.string.btOk));
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View btnOK) {
				switch (editType) {
				case 1:
					String s_tmp = input.getText()
							.toString();
					if (s_tmp.contains("*") || s_tmp.contains("^")) {
						showToast(getString(R.string.invalidChar) + "\n" + "* ^");
					} else {
						// A refused name keeps the old title, but the dialog still closes below.
						profiles[activeIndex].title = s_tmp;

						if(hideLines) {
							profiles[activeIndex].titleView.setText(profiles[activeIndex].title);	
						} else {
							profiles[activeIndex].titleView.setText(Integer.toString(profiles[activeIndex].position+1) +
									". " + profiles[activeIndex].title);
						}

					}
					break;
				case 2:
					int cR = skBarR.getProgress();
					int cG = skBarG.getProgress();
					int cB = skBarB.getProgress();
					// This local lineColor hides the field of the same name, so the theme's line
					// color is unaffected.
					int lineColor =
							Color.rgb(cR, cG, cB);
					// lighterColor adds 15 to each channel, capped at 255. Example: (250, 100, 0)
					// gives (255, 115, 15).
					cR = skBarR.getProgress() + 15;
					cG = skBarG.getProgress() + 15;
					cB = skBarB.getProgress() + 15;
					if (cR > 255)
						cR = 255;
					if (cG > 255)
						cG = 255;
					if (cB > 255)
						cB = 255;
					int lighterColor =
							Color.rgb(cR, cG, cB);
					profiles[activeIndex].rootLayout.setBackgroundColor(lineColor);
					profiles[activeIndex].contentLayout.setBackgroundColor(lighterColor);
					profiles[activeIndex].backColor =
							lineColor;
					profiles[activeIndex].lighterColor = lighterColor;
					// In landscape the detail pane behind the active panel takes the lighter shade
					// as well.
					if(orientation == 2) detailScroll.setBackgroundColor(lighterColor);
					addRecentColor(lineColor);
					break;
				case 3:
					// The text color goes to all five labels and is kept in labelColor so that
					// savePreferences stores it.
					int cTX = Color.rgb(
							skBarR.getProgress(),
							skBarG.getProgress(),
							skBarB.getProgress());
					profiles[activeIndex].labelColor = cTX;
					for (int i = 0; i < 5; i++) {
						profiles[activeIndex].labels[i].setTextColor(cTX);
					}
					addPresetColor(cTX);
					break;
				}

				currentDialog.dismiss();
			}
		});
		itemLayout.setPadding(0, 6*density, 0, 10*density);
		itemLayout.addView(btnOK,itemParams);
		ScrollView svTmp = new ScrollView(this);
		svTmp.addView(itemLayout);
		currentDialog = new AlertDialog.Builder(this).create();
		currentDialog.setView(svTmp,0,0,0,0);
		currentDialog.show();
	}

	// Splits a "-"-joined list back into entries, so "#AABBCC-#112233" yields two. Copying into an
	// ArrayList makes the result resizable, which later add and remove calls need.
	private ArrayList<String> splitToList(String longStr) {
		String[] strArray = longStr.split("-");
		return new ArrayList<String>(Arrays.asList(strArray));
	}

	// Record menu for the active profile. The first three items open showEditDialog with types 1
	// to 3, and the fourth opens the target editor with the current type and value.
	private void showRecordMenu() {
		CharSequence[] items = {
				getString(R.string.btRecordTitle),
				getString(R.string.btRecordBGC),
				getString(R.string.btRecTXC),
				getString(R.string.setTarget)
		};
		if(sdkVersion > 10) dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
		else dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0 :
					showEditDialog(1);
					break;
				case 1 :
					showEditDialog(2);
					break;
				case 2 :
					showEditDialog(3);
					break;
				case 3 :
					showSetTargetDialog(profiles[activeIndex].sportType,
							profiles[activeIndex].targetType,
							profiles[activeIndex].target);
					break;
				}
			}
		});

		if(currentDialog != null) currentDialog.dismiss();
		currentDialog = dialogBuilder.create();
		currentDialog.show();
	}

	// Contact menu. The button showing the message string has id 2005 and opens the suggestion
	// dialog. The button showing the email string has id 2006 and opens a mail composer. Other ids
	// return without closing the menu.
	private void showContactDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		View.OnClickListener btnListener =
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch(v.getId()) {
						case 2006 : // Email
							try {
								Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
								mailIntent.setType("text/plain");
								mailIntent.putExtra(Intent.EXTRA_SUBJECT, "[App: " + getString(R.string.app_name)+ "]");
								mailIntent.putExtra(Intent.EXTRA_TEXT, "");
								mailIntent.setData(Uri.parse("mailto:support@app-maker.example"));
								mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(mailIntent);
							} catch(Exception e) {}

							break;
						case 2005 : // suggestion
							showSuggestDialog();
							break;
						default:
							return;
						}
						alertDialog.dismiss();
					} 
				};

				Button btnEmail = new Button(this);
				btnEmail.setBackgroundResource(R.drawable.shap_btn_rect_b);
				btnEmail.setTextSize(20);
				btnEmail.setText(getString(R.string.message));
				Button btnSuggest = new Button(this);
				btnSuggest.setBackgroundResource(R.drawable.shap_btn_rect_b);
				btnSuggest.setTextSize(20);
				btnSuggest.setText(getString(R.string.email));
				btnSuggest.setOnClickListener(btnListener);
				btnSuggest.setId(2006);
				btnEmail.setOnClickListener(btnListener);
				btnEmail.setId(2005);

				LinearLayout linearLayout1 = new LinearLayout(this);
				linearLayout1.setOrientation(LinearLayout.VERTICAL);
				linearLayout1.setBackgroundColor(Color.WHITE);
				linearLayout1.setPadding(0, 15*density, 0, 15*density);
				linearLayout1.addView(btnEmail,rowParams);
				linearLayout1.addView(btnSuggest,itemParams);
				alertDialog.setView(linearLayout1,0,0,0,0);
				alertDialog.show();
	}

	// Error dialog that back can't dismiss. OK opens a mail composer with the error text followed
	// by the device model, language string and OS release; Ignore just closes it.
	private void showErrorDialog(String errorMsg, final String tmp) {
		new AlertDialog.Builder(this)
		.setMessage(errorMsg)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.btOk),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int i) {
				String errStr = tmp;
				errStr = errStr + "--------\n";
				try {
					errStr = errStr + "Phone Model: " + Build.MODEL + "\n";
					errStr =
							errStr + "Language: " + getString(R.string.TNLanguage) + "\n";
					errStr =
							errStr + "Release : " + Build.VERSION.RELEASE + "\n\n";
					Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
					mailIntent.setType("text/plain");
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Err: " + getString(R.string.app_name)+ "]");
					mailIntent.putExtra(Intent.EXTRA_TEXT, errStr);
					mailIntent.setData(Uri.parse("mailto:support@app-maker.example"));
					mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mailIntent);
				} catch(Exception e) {}
			}
		})
		.setNegativeButton(getString(R.string.ignore), null)
		.create().show();
	}

	// Sets serverUrl back to the built-in base address, and returns early when it already holds
	// that address.
	final void resetServerUrl() {
		if (this.serverUrl.equals("https://app-maker.example")) return;
		this.serverUrl = "https://app-maker.example";
	}

	// Default swatches, used when the saved background color list is absent or seven characters or
	// shorter.
	private void initDefaultColors() {
		recentColors = new ArrayList<String>();
		recentColors.add("#BCE27F");
		recentColors.add("#F6FF97");
		recentColors.add("#9393ff");
		recentColors.add("#ee4997");
		recentColors.add("#f0650e");
		recentColors.add("#52A784");
		recentColors.add("#9AD6B0");
		recentColors.add("#6E93FF");
	}

	// Upgrades data from version 1. Every SP308R row first gets a placeholder note. Then each
	// saved profile's tracks get arc=0, and the summary row with its timestamp gets the profile
	// name as note. It reads prefs, so onCreate runs it before setupViews. dataVersion becomes 2
	// only if the transaction is marked successful; on failure it stays 1 and the upgrade repeats
	// at the next launch.
	private void migrateDatabase() {
	    SQLiteDatabase sportDb = null;
	    SportDbHelper helper1 = null;
	    String queryB;
	    String queryA;
	    String queryC;
	    try {
	        helper1 = new SportDbHelper(this, "SP30859.db3", 8);
	        sportDb = helper1.getReadableDatabase();
	        sportDb.beginTransaction();
	        queryA = String.format("update %s set notes='[------]';)", "SP308R");
	        sportDb.execSQL(queryA);
	        int profileIndex = 0;
	        while (profileIndex < profileCount) {
	            String profileName = prefs.getString("pfNam" + profileIndex, "[------]");
	            long timestamp = prefs.getLong("spopkprf" + profileIndex, System.currentTimeMillis());
	            queryB = String.format("UPDATE %s SET arc=0 where sportPK=%s;)", "SPS303", timestamp);
	            queryA = String.format("UPDATE %s SET notes=? where _id=%s;)", "SP308R", timestamp);
	            queryC = String.format("UPDATE %s SET arc=0 where _id=%s;)", "SPS3N", timestamp);
	            sportDb.execSQL(queryB);
	            sportDb.execSQL(queryC);
	            // The name is bound as an argument rather than formatted into the SQL, so quotes
	            // in a profile name can't break the statement.
	            sportDb.execSQL(queryA, new Object[] {profileName});
	            profileIndex++;
	        }
	        dataVersion = 2;
	        sportDb.setTransactionSuccessful();
	    } catch (Exception e) {
	        reportError("--E5--\n" + e.toString(), "13", true);
	        showErrorDialog(getString(R.string.error1), "--E5--\n" + e.toString());
	    } finally {	 
	        if (sportDb != null) {
	            sportDb.endTransaction();
	        }
	        if (helper1 != null) {
	            helper1.close();
	        }
	    }
	}

	// Default text color swatches, used when the saved list is absent or seven characters or
	// shorter.
	private void initPresetColors() {
		presetColors = new ArrayList<String>();
		presetColors.add("#FFCC00");
		presetColors.add("#A9A9A9");
		presetColors.add("#FFFFFF");
	}
	
	ArrayList<String> recentColors;
	ArrayList<String> presetColors;
	byte rating;
	SharedPreferences prefs;
	// Writes the whole activity state into the "Profile" file. clear() runs first, so any key not
	// written below disappears, including the index keys of deleted profiles. Nothing is written
	// while profiles[0] is null, as on the first-run path that leaves before any profile exists.
	// commit writes synchronously.
	private void savePreferences() {
		if ((profiles == null) || (profiles[0] == null)) return;
		SharedPreferences.Editor editor =
				getSharedPreferences("Profile",
						Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.putString("colorList1",
				joinList(recentColors));
		editor.putString("colorList2",
				joinList(presetColors));
		editor.putString("strSensor",
				sensorString);
		editor.putInt("intCPCount", cloudProfileCount);
		editor.putInt("intCACount", cloudArchiveCount);
		editor.putInt("intCRCount", cloudRecordCount);
		editor.putInt("intCNCount", cloudNoteCount);
		editor.putString("lbkd20", localBackupDate);
		editor.putString("lbkd21", cloudBackupDate);
		editor.putString("lbkd22", cloudExpiryDate);
		editor.putString("UNPD1240", userId);
		editor.putString("UNKD1234", userName);
		editor.putString("UNPD1236", userEmail);
		editor.putBoolean("UNPD1239", emailVerified);
		editor.putBoolean("UNPD1237", loggedIn);
		editor.putBoolean("UNPD1241", rememberLogin);
		editor.putString("UNPD1238", String.valueOf(lastSyncTime));
		editor.putString("fc46Vv", sessionTokenA);
		editor.putString("fc4___AA_VGF", sessionTokenB);
		editor.putString("EDZHNE", edKey);
		editor.putString("TEDEDZHNh", tedKey);
		editor.putString("FEHOIEhhfdfe", serverUrl);
		editor.putInt("btyActiveProfile",	activeIndex);
		editor.putInt("btyProfileSize", profileCount);
		editor.putInt("btyLaunchM", launchMode);

		editor.putInt("btyMapSelect", mapProvider);
		editor.putBoolean("FSLBLN3",firstRun);		
		editor.putInt("verN", this.dataVersion);		
		editor.putInt("btyU", this.unitSystem);		
		editor.putInt("btyLangu", this.languageCode);		
		editor.putInt("bsc", this.bgColor);		
		editor.putInt("btyThe", this.themeId);		
		editor.putInt("btyRatingBar", this.rating);		
		editor.putInt("btyFS", this.fontSize);		
		editor.putBoolean("blnLaunchR", showLaunchTutorial);
		editor.putBoolean("blnHideLine", hideLines);
		editor.putInt("adVe", this.lastAdCount);
		editor.putInt("greenC", this.bannerShowCount);
		editor.putInt("fsdfiiJad", this.adState);
		editor.putInt("usCN", this.launchCount);
		editor.putBoolean("KIi23sd", this.rateRequested);
		
		// Per-profile keys use the array index as suffix. loadProfiles reads the same names, so
		// the two key lists have to stay in step.
		for (byte i = 0; i < profileCount; i++) {
			editor.putString("pfNam" + i, profiles[i].title);
			editor.putFloat("tgf" + i, profiles[i].target);
			editor.putInt("tgc" + i, profiles[i].targetType);
			editor.putInt("pfColor" + i, profiles[i].backColor);
			editor.putInt("pfCTXColor" + i, profiles[i].labelColor);
			editor.putInt("pfType" + i, profiles[i].sportType);
			editor.putString("pfCreateD" + i, profiles[i].createDate);
			editor.putString("pfLastRec" + i, profiles[i].lastRecordDate);
			editor.putFloat("pfTD" + i, profiles[i].totalDistance);
			editor.putFloat("pfMXS" + i,profiles[i].maxSpeed);
			editor.putString("pfMXSDate" + i, profiles[i].maxSpeedDate);
			editor.putFloat("pfMXH" + i, profiles[i].maxHeight);
			editor.putString("pfMXHD" + i, profiles[i].maxHeightDate);
			editor.putInt("pfTSec" + i, profiles[i].totalSeconds);
			editor.putString("latitude" + i, String.valueOf(profiles[i].latitude));
			editor.putString("longitude" + i, String.valueOf(profiles[i].longitude));
			editor.putLong("spopkprf" + i, profiles[i].timestamp);
		}
		editor.commit();
	}

	// Builds the history panel: a title, a range button and the record list. Tapping the range
	// button picks dates, and a long press on it offers to delete everything in the current range.
	// Tapping a record opens SDetail, and a long press offers to delete that record.
	private void setupHistory() {
		contentLayout =
				(LinearLayout) findViewById(R.id.content);
		contentLayout.setBackgroundColor(Color.WHITE);
		TextView tvBodyHisTitle = new TextView(this);
		tvBodyHisTitle.setText(getString(R.string.hisRecord));
		tvBodyHisTitle.setTextSize(inactiveTextSize);
		historyButton = new Button(this);
		historyButton.setBackgroundColor(Color.WHITE);
		historyButton.setTextColor(Color.LTGRAY);
		historyButton.setPadding(0, 0, 0, 0);
		historyButton.setText("<--------- \n --------->");
		historyButton.setTextColor(Color.GRAY);
		historyButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDeleteConfirm(1, historyButton.getText().toString(),
						true);
				return true;
			} 
		});
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateRangeDialog();
			}
		});
		final View tmp0 = new View(this);
		tmp0.setBackgroundColor(Color.LTGRAY);
		contentLayout.addView(tvBodyHisTitle);
		contentLayout.addView(tmp0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));
		contentLayout.addView(historyButton);
		final View tmp00 = new View(this);
		tmp00.setBackgroundColor(Color.LTGRAY);
		contentLayout.addView(tmp00, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));
		historyList = new ListView(this);
		contentLayout.addView(historyList);
		loadHistory();
		historyList
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, final long sptid) {
				TextView tv =
						(TextView) view.findViewById(R.id.spName);
				final Intent intent =
						new Intent(getApplicationContext(),
								SDetail.class);
				// sptid is the row's _id column, which CursorAdapter supplies as the item id;
				// loadHistory formats the same value as the record's date.
				intent.putExtra("sptid", sptid);
				intent.putExtra("sptnam", tv.getText().toString());
				intent.putExtra("langsT", languageTag);
				intent.putExtra("ctunim", unitSystem);
				intent.putExtra("sh2326", screenHeight);
				intent.putExtra("sw2326", screenWidth);
				intent.putExtra("calfrm", (byte) 1);
				intent.putExtra("btyFontSize", fontSize);
				intent.putExtra("nxIP", serverUrl);
				intent.putExtra("btyMapSelect", mapProvider);
				intent.putExtra("intpxOfDIP", density);
				startActivity(intent);
			} 
		});
		historyList
		.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long sptid) {
				TextView tv =
						(TextView) view.findViewById(R.id.spName);
				showDeleteConfirm(sptid, tv.getText().toString(), false);
				return true;
			}
		});
	}

	// Rebinds the history list to at most 300 records whose ids lie strictly inside the filter
	// range, newest first. The previous cursor is closed before the new query. A binder formats
	// each column: the id as a date, the note as it is, distance through formatDistance and
	// calories as a whole number.
	private void loadHistory() {
	    SQLiteDatabase sportDb = null;
	    SportDbHelper helper1 = null;
	    
	    pickedDate = Calendar.getInstance();
	    long rangeStart = filterStart;
	    long rangeEnd = filterEnd;
	    if(rangeEnd == 0) rangeEnd = System.currentTimeMillis();
	    String queryA = String.format("select _id, notes, flTDist, calories from %s where _id > %s and _id < %s order by _id desc limit 300", "SP308R", rangeStart, rangeEnd);
	    try {
	        helper1 = new SportDbHelper(this, "SP30859.db3", 8);
	        if (historyCursor != null) {
	            historyCursor.close();
	        }
	        sportDb = helper1.getReadableDatabase();
	        historyCursor = sportDb.rawQuery(queryA, null);
	        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.layout_sp, historyCursor, new String[] {"_id", "notes", "flTDist", "calories"}, new int[] {R.id.spDate, R.id.spName, R.id.spDist, R.id.spCal});
	        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	            @Override
	            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	                if (columnIndex == 0) {
	                    TextView tv = (TextView) view;
	                    pickedDate.setTimeInMillis(cursor.getLong(0));
	                    tv.setText(new SimpleDateFormat("EEE, MMM d, ''yy").format(pickedDate.getTime()));
	                    return true;
	                } else if (columnIndex == 1) {
	                    TextView tv = (TextView) view;
	                    tv.setText(cursor.getString(1));
	                    return true;
	                } else if (columnIndex == 2) {
	                    TextView tv = (TextView) view;
	                    // getInt truncates the stored distance to whole meters before formatting.
	                    tv.setText(formatDistance(cursor.getInt(2)));
	                    return true;
	                } else if (columnIndex == 3) {
	                    TextView tv = (TextView) view;
	                    // getInt truncates, so stored calories of 123.45 show as "123 Cal".
	                    tv.setText(String.valueOf(cursor.getInt(3)) + " Cal");
	                    return true;
	                }
	                return false;
	            }
	        });
	        historyList.setAdapter(adapter);
	    } catch (Exception e) {
	        reportError("--E3--\n" + e.toString(), "13", true);
	        showErrorDialog(getString(R.string.error1), "--E3--\n" + e.toString());
	    } finally {
	        if (helper1 != null) {
	            helper1.close();
	        }
	    }
	}

	// Pulses between 30% and full opacity every half second with no end. It stops only when
	// clearAnimation is called on the view, as the click listeners do.
	private Animation createBlinkAnimation() {
		Animation blinkAnim = new AlphaAnimation(0.3f, 1f);
		blinkAnim.setDuration(500);
		blinkAnim.setInterpolator(new LinearInterpolator());
		blinkAnim.setRepeatCount(Animation.INFINITE);
		blinkAnim.setRepeatMode(Animation.REVERSE);
		return blinkAnim;
	}

	// Builds a profile's display strings from raw meters, m/s and seconds in the chosen unit. For
	// kilometers, m/s × 18/5 gives km/h, so 5 m/s shows 18 km/h. Miles use 0.0006213712 per meter
	// and 3600 per hour, and feet use 3.2808399 per meter. An unknown unitSystem leaves the speed
	// and distance strings unchanged.
	private void updateProfileStats(int profileIndex) {
		float dist = profiles[profileIndex].totalSeconds;
		switch (unitSystem) {
		case 1:
			profiles[profileIndex].maxSpeedText = distanceFormat.format(
					profiles[profileIndex].maxSpeed * 18f / 5f) + " " +
					getString(R.string.unitkmh);
			profiles[profileIndex].maxHeightText = distanceFormat.format(
					profiles[profileIndex].maxHeight) + " " +
					getString(R.string.unitmeter); // Ele Gain
			profiles[profileIndex].distanceText = distanceFormat.format(
					profiles[profileIndex].totalDistance / 1000f) + " " +
					getString(R.string.unitkm); // Distance
			if (dist == 0) {
				profiles[profileIndex].averageSpeedText =
						"0 " + getString(R.string.unitkmh);
			} else {
				// dist holds the recorded seconds from totalSeconds, not a distance. Average speed is
				// totalDistance / seconds. Zero seconds shows 0 so nothing is divided by zero.
				profiles[profileIndex].averageSpeedText = distanceFormat.format(
						profiles[profileIndex].totalDistance / dist * 18f / 5f) +
						" " + getString(R.string.unitkmh);
			}
			break;
		case 0:
			profiles[profileIndex].maxSpeedText = distanceFormat.format(
					profiles[profileIndex].maxSpeed) + " " +
					getString(R.string.unitms);
			profiles[profileIndex].maxHeightText = distanceFormat.format(
					profiles[profileIndex].maxHeight) + " " +
					getString(R.string.unitmeter);
			profiles[profileIndex].distanceText = distanceFormat.format(
					profiles[profileIndex].totalDistance) + " " +
					getString(R.string.unitmeter);
			if (dist == 0) {
				profiles[profileIndex].averageSpeedText =
						"0 " + getString(R.string.unitms);
			} else {
				profiles[profileIndex].averageSpeedText = distanceFormat.format(
						profiles[profileIndex].totalDistance / dist) + " " +
						getString(R.string.unitms);
			}
			break;
		case 2:
			profiles[profileIndex].maxSpeedText = distanceFormat.format(
					profiles[profileIndex].maxSpeed * 0.0006213712f * 3600f) + " " +
					getString(R.string.unitmph);
			profiles[profileIndex].maxHeightText = distanceFormat.format(
					profiles[profileIndex].maxHeight * 3.2808399) + " " +
					getString(R.string.unitfeet);
			profiles[profileIndex].distanceText = distanceFormat.format(
					profiles[profileIndex].totalDistance * 0.0006213712f) + " " +
					getString(R.string.unitmile);
			if (dist != 0) {
				profiles[profileIndex].averageSpeedText = distanceFormat.format(
						profiles[profileIndex].totalDistance / dist * 0.0006213712f * 3600f) +
						" " + getString(R.string.unitmph);
			} else {
				profiles[profileIndex].averageSpeedText = "0 " +
						getString(R.string.unitmph);
			}
			break;
		}
		// Splits seconds into hours, minutes and seconds: 3725 gives 62 minutes and 5 seconds,
		// which then becomes 1 hour and 2 minutes.
		int minutes = 0;
		int hours = 0;
		int seconds = profiles[profileIndex].totalSeconds;
		if (seconds > 59) {
			minutes = minutes + (int) (seconds / 60);
			seconds = seconds % 60;
			if (minutes > 59) {
				hours = hours + (int) (minutes / 60);
				minutes = minutes % 60;
			}
		}
		// Total time
		profiles[profileIndex].timeText = hours + getString(R.string.hour) + minutes +
				getString(R.string.minute) + " " + seconds + getString(R.string.second);
	}

	// Sums flTDist over every SP308R row, ignoring the filter range, and counts the rows into
	// archiveCount. On failure it reports the error and returns whatever was summed so far.
	private float getArchiveDistance() {
		Cursor cursor = null;
		float sumDist = 0;
		archiveCount = 0;
		SportDbHelper helper = null;
		try {
			helper = new SportDbHelper(this,
					"SP30859.db3", 8);
			SQLiteDatabase db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT flTDist FROM SP308R", null);
			while (cursor.moveToNext()) {
				sumDist += cursor.getFloat(0);
				archiveCount++;
			}
		} catch (Exception e) {
			reportError("getArchiveDist failed:" + e.toString(),
					"13", true);
		} finally {
			if (cursor != null) cursor.close();
			if (helper != null) helper.close();
		}
		return sumDist;
	}

	// Formats a distance given in meters for the unit system, followed by the unit string. 12340
	// shows 12.34 in unit 1, 12340 in unit 0 and 7.67 in unit 2.
	private String formatDistance(final float dist) {
		String str;
		switch (unitSystem) {
		case 1:
			str = distanceFormat.format(dist / 1000f)	+ " " +
					getString(R.string.unitkm);
			break;
		case 0:
			str = distanceFormat.format(dist) + " " +
					getString(R.string.unitmeter);
			break;
		case 2:
			str = distanceFormat.format(dist * 0.0006213712f) + " " +
					getString(R.string.unitmile);
			break;
		default:
			str = "--";
		}
		return str;
	}

	// Unit name matching formatDistance, or "--" for an unknown unit.
	private String getDistanceUnit() {
		String str;
		switch (unitSystem) {
		case 1:
			str = getString(R.string.unitkm);
			break;
		case 0:
			str = getString(R.string.unitmeter);
			break;
		case 2:
			str = getString(R.string.unitmile);
			break;
		default:
			str = "--";
		}
		return str;
	}

	// Formats a target value without its unit. Kilometers and miles snap to a whole number when
	// the fraction is above 0.9 or below 0.01 and otherwise keep two decimals: 4995 m shows "5"
	// and 4500 m shows "4.5". Meters are rounded to whole numbers.
	private String formatDistanceValue(float dist) {
		String compositeStr = "--";
		double valueF;
		switch (unitSystem) {
		case 1:
			valueF = dist / 1000f;
			valueF = valueF - (int) valueF;
			if ((valueF > 0.9) || (valueF < 0.01)) {
				compositeStr = String.valueOf(Math.round(dist / 1000f));
			} else {
				compositeStr = distanceFormat.format((dist / 1000f));
			}
			break;
		case 0:
			compositeStr = String.valueOf(Math.round(dist));
			break;
		case 2:
			float tmp = dist * 0.0006213712f;
			valueF = tmp - (int) tmp;
			if ((valueF > 0.9) || (valueF < 0.01)) {
				compositeStr = String.valueOf(Math.round(tmp));
			} else compositeStr = distanceFormat.format(tmp);
			break;
		}
		return compositeStr;
	}

	// Reads saved state and applies upgrades, then decides whether to stay. First runs leave for
	// TutorialCV, and an empty profile list or launch mode 1 can leave for RunSD. Otherwise intent
	// extras adjust language or units before setupViews builds the screen.
	@SuppressLint("RtlHardcoded") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout1);
		new Thread(() -> initMobileAds()).start();
		density = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1f,
				getResources().getDisplayMetrics());
		// With density 3, rows get 24 px side margins, and items get 36 px above and 9 px below.
		rowParams.setMargins(8 * density, 0, 8 * density, 0);
		itemParams.setMargins(8 * density, 12 * density, 8 * density, 3 * density);
		prefs = getSharedPreferences("Profile", MODE_PRIVATE);
		firstRun = prefs.getBoolean("FSLBLN3", true);
		sensorString = prefs.getString("strSensor", "");
		dataVersion = (byte) prefs.getInt("verN", 3);
		activeIndex = (byte) prefs.getInt("btyActiveProfile", 0);
		profileCount = (byte) prefs.getInt("btyProfileSize", 0);
		launchMode = (byte) prefs.getInt("btyLaunchM", 0);
		mapProvider = (byte) prefs.getInt("btyMapSelect", 0);
		unitSystem = (byte) prefs.getInt("btyU", 1);
		rating = (byte) prefs.getInt("btyRatingBar", 5);
		fontSize = (byte) prefs.getInt("btyFS", 15);
		showLaunchTutorial = prefs.getBoolean("blnLaunchR", true);
		hideLines = prefs.getBoolean("blnHideLine", false);
		lastAdCount = prefs.getInt("adVe", 0);
		bannerShowCount = (byte) prefs.getInt("greenC", 0);
		// 10 marks an undecided state. The block further down replaces it once with 0 or 1 based
		// on total memory, and the result is saved from then on.
		adState = prefs.getInt("fsdfiiJad", 10);
		launchCount = prefs.getInt("usCN", 0);
		rateRequested = prefs.getBoolean("KIi23sd", false);
		if (launchCount < 29) {
			launchCount++;
		}
		themeId = (byte) prefs.getInt("btyThe", 1);
		userId = prefs.getString("UNPD1240", "");
		userName = prefs.getString("UNKD1234", "");
		userEmail = prefs.getString("UNPD1236", ""); 
		this.emailVerified = prefs.getBoolean("UNPD1239", false);
		this.loggedIn = prefs.getBoolean("UNPD1237", false);
		this.rememberLogin = prefs.getBoolean("UNPD1241", false);
		lastSyncTime = Long.parseLong(prefs.getString("UNPD1238", "0"));
		this.sessionTokenA = prefs.getString("fc46Vv", "fc46Vv");  
		this.sessionTokenB = prefs.getString("fc4___AA_VGF", "fc4___AA_VGF");  
		this.edKey = prefs.getString("EDZHNE", "EDZHNE");                  
		tedKey = prefs.getString("TEDEDZHNh", "TEDEDZHNh");                
		this.serverUrl = prefs.getString("FEHOIEhhfdfe", "https://app-maker.example");
		String tmpS;
		tmpS =
				prefs.getString("colorList1", "");
		// A single "#RRGGBB" is seven characters, so only a saved list of more than one color is
		// split; anything shorter falls back to the defaults.
		if (tmpS.length() > 7) {
			recentColors = splitToList(tmpS);
		} else
			initDefaultColors();
		tmpS =
				prefs.getString("colorList2", "");
		if (tmpS.length() > 7) {
			presetColors = splitToList(tmpS);
		} else
			initPresetColors();
		cloudProfileCount = prefs.getInt("intCPCount", 0);
		cloudArchiveCount = prefs.getInt("intCACount", 0);
		cloudRecordCount = prefs.getInt("intCRCount", 0);
		cloudNoteCount = prefs.getInt("intCNCount", 0);
		localBackupDate = prefs.getString("lbkd20", "N/A");
		cloudBackupDate = prefs.getString("lbkd21", "N/A");
		cloudExpiryDate = prefs.getString("lbkd22", "N/A");
		// A saved active index beyond the profile count, for example 5 with 3 profiles, is pulled
		// back to the last profile.
		if (profileCount > 0) {
			if (activeIndex >= profileCount) {
				activeIndex = (byte) (profileCount - 1);
			}
		}
		// The two upgrade steps run in sequence, so version 1 data that migrates successfully also
		// gets the font shift in the same launch: a stored font size of 5 becomes 15.
		if (dataVersion == 1) {
			migrateDatabase();
		}
		if (dataVersion == 2) {
			this.fontSize = (byte) (this.fontSize + 10);
			dataVersion = 3;
		}
		if (adState == 10) {
			// Below 0.3 GB of RAM, including a failed read that returns 0.0, adState becomes 0,
			// which keeps showBanner from showing web content.
			if (getTotalMemoryGb() < 0.3) adState = 0;
			else adState = 1;
		}
		Bundle extras = null;
		String sdExtra = null;
		byte tut = 0;
		boolean testResult = false;
		Intent intent = getIntent();
		if (intent != null) extras = intent.getExtras();
		if (extras != null) {
			sdExtra = extras.getString("SD");
			tut = extras.getByte("tut");
			testResult = extras.getBoolean("testResult");
		}
		// The tutorial returns with tut 11. On the first run this ends first-run mode and stores
		// the tutorial's testResult as the rate flag.
		if (tut == 11) {
			if (firstRun) {
				this.rateRequested = testResult;
				firstRun = false;
			}
		}
		hasLocationPermission = checkLocationPermission();
		// The first run leaves for TutorialCV before any profile exists, so the onPause save that
		// follows writes nothing.
		if (firstRun) {
			applyTheme();
			openTutorialCv();
			return;
		}
		// With no saved profiles, a default one is created and saved. If location permission is
		// held, this activity goes straight to RunSD; otherwise the screen is built with that
		// single profile.
		if (profileCount == 0) {
			applyTheme();
			createDefaultProfile();
			savePreferences();

			if(hasLocationPermission) {
				Intent runSdIntent = new Intent(getApplicationContext(),
						RunSD.class);
				runSdIntent.putExtra("intpxOfDIP", density);
				startActivity(runSdIntent);
				finish();
				return;
			}


		} else {
			// launchMode 1 skips this screen unless the intent carries an "SD" extra; with that
			// extra the screen is shown.
			if(hasLocationPermission && (launchMode == 1) && (sdExtra == null)) {
				Intent runSdIntent = new Intent(getApplicationContext(),
						RunSD.class);
				runSdIntent.putExtra("intpxOfDIP", density);
				startActivity(runSdIntent);
				finish();
				return;
			}


			applyTheme();


			byte type = 0;
			byte value = 0;


			// The extras also carry the password that openAccount and openRecords pass on.
			if (extras != null) {
				type = extras.getByte("type");
				value = extras.getByte("value");
				password = extras.getString("UNPD1235");
			}
			// Type 1 carries a language code and type 5 a unit system. These match what
			// openLanguageSettings and openUnitSettings send through UnloadActivity.
			switch (type) {
			case 1 :
				languageCode = value;
				break;
			case 5 :
				unitSystem = value;
				break;
			default:
				break;
			}
		}

		setupViews();
	}

	// Releases the web view, any pending toast, the open dialog and the history cursor before the
	// activity goes away.
	@Override
	public void onDestroy() {
		if (webView != null) webView.destroy();
		if (toast != null) toast.cancel();
		if (currentDialog != null) currentDialog.dismiss();
		if (historyCursor != null) historyCursor.close();

		super.onDestroy();
	}

	// Handles the first back press. When the rate flag is set and launchCount is 3 or a multiple
	// of 5, the press is consumed and canShowRate is cleared. The rate dialog shows only with
	// location permission, so without it the press does nothing and the next one finishes.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (this.canShowRate && this.rateRequested) {
				if ((this.launchCount == 3)
						|| (this.launchCount % 5 == 0)) {
					canShowRate = false;
					savePreferences();
					if(hasLocationPermission) {
						showRateDialog();
					}
					return true;
				} 
			}      
			finish();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	} 


	// Saving on every pause means edits reach preferences before any hand-off or move to the
	// background.
	@Override
	public void onPause() {
		savePreferences();
		super.onPause(); 
	}

	// On a grant, the flag is set, state is saved and onStartClicked runs again, which now opens
	// RunSD and finishes this activity.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == locationRequestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Permission granted.
				hasLocationPermission = true;
				savePreferences();
				onStartClicked();
			} else {
				// If user has clicked Never Ask Again, go to settings
				if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					showPermissionDeniedDialog();

				} else {
					// User denied permission
					hasLocationPermission = false;
				}

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume(); 
	}

	// Plays the slide-in animation on a view, restarting it if one was running; the caller makes
	// the view visible.
	public void slide_down(View view) { 
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.sd);
		if (anim != null) {
			anim.reset(); 
			if (view != null) {
				view.clearAnimation(); 
				view.startAnimation(anim); 
			}
		}
	}

	// Plays the slide-out animation and sets the view to GONE when it ends, so the next tap on
	// that profile in selectProfile finds it collapsed and slides it open.
	public void slide_up(final View view) {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.su);
		if (anim != null) {
			anim.reset();
			if (view != null) {
				view.clearAnimation();
				view.startAnimation(anim);
			}
		}

		// The listener is attached after the animation starts, which still works because the end
		// callback comes on a later frame.
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);   
			}

		});


	}
}
