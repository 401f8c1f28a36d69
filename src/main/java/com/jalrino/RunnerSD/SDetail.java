/*
 * Displays one stored workout record across three pages that take turns in a single ScrollView: a
 * summary, an interactive chart of the recorded points, and an editable note. onCreate first
 * restores the last saved state from activity preferences and then overwrites it with intent
 * extras. It then takes the summary figures either from the SQLite database (calcMode 1) or from
 * the intent (calcMode 2), and counts the record's points. viewState records the open page and is
 * written back in onPause, so a recreated activity reopens the same page and any unsaved note
 * draft. Database failures are sent to a server in the background by reportError.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

/*
 * Shows a stored workout record: a summary page, a chart of its
 * recorded points and the notes of the record.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams", "SimpleDateFormat"})
public class SDetail extends BaseActivity
{
	// originalId is read back from preferences and is the sportId saved there last time; showNotes
	// compares the two so that a restored draft is shown only for the record it was typed for.
	long originalId, sportId;		//record ID saved with the notes and the current record ID
	// Also chooses which map activity both map buttons start.
	byte mapMode;		//map activity (0: MapPathAct, else MapPathAct_A)
	// Values come first from preferences, default 1, and are then overwritten by the "calfrm"
	// extra when the intent has extras; the summary figures and the point count are loaded
	// differently for 1 and 2.
	byte calcMode;	// 1: read the summary from the database, 2: take it from the intent
	// Unit system: 0 metres, 1 kilometres, 2 miles; each format helper switches on it, and the
	// ones that return a String give null for any other value.
	byte unitSystem;
	byte fontSize;		//text size
	int sdkVersion;
	int orientation;
	// Set by buildChartView from the orientation each time the chart page is built, together with
	// chartHeight.
	private int chartWidth;		//chart width

	// distanceText is the formatted total distance built by updateSummaryViews and reused in the
	// share text; the two max texts come ready-formatted from the database or the intent.
	String distanceText, sportName, maxHeightText = "",maxSpeedText = "",dateText = "",activityTypeName = "";

	// Coordinates of the record's starting point, passed on to the map activity as "cal4frm" and
	// "cal5frm".
	double originLat,originLon;

	// Summary figures in metric units: distance in metres and speed in metres per second, as the
	// unit conversions in updateSummaryViews assume.
	float totalDistance,maxSpeed,altitude,totalCalories;

    // activityType 0 hides the calorie fields; 1 and 2 also pick the activity name shown after the
    // date.
    int totalSeconds,activityType;

	// X position of the last ACTION_DOWN on the chart; the drag distance is measured from it on
	// each move and on release.
	float touchStartX = 0;


	TextView titleView,
    totalDistanceView, maxSpeedView, avgSpeedView, maxAltitudeView,
    caloriesView, tPerDistLabel, tPerDistView, totalTimeView;

	// Per-point arrays filled by loadChartData, all pointCount long and indexed in step with the
	// GraphView's own per-point arrays.
	long[] timestamps;
	double[] latitudes,longitudes;
	int[] directions;
	// Chart height in pixels, computed together with chartWidth in buildChartView.
	int chartHeight;


	ImageView saveButton, mapButton, notesButton, chartButton, shareButton;

	ScrollView contentScroll;
    LinearLayout summaryLayout, overlayLayout, headerLayout;
	RuledEditText notesEditor;

    // Created only when the record has an id; it is set to the record's time for the date text and
    // then reused to format point timestamps and the note footer.
    Calendar calendar;
    // Note draft restored from preferences; it is non-empty only when the notes page was open at
    // the last save.
    String notesText = "";
    
	// Tells handleBack whether the back action should close the activity or return to the summary.
	boolean isSummaryShown = true;
    int viewState = 0;	    //first page state 0(Data), 1(Chart), 2(Notes)
	// Screen sizes default to 100 until preferences or the intent supply real values; a dipScale
	// below 1 is replaced in onCreate by the device's pixels per dip.
	int screenHeight = 100, screenWidth = 100, pointCount = 0,dipScale = 0;

	final Handler handler = new Handler(); 
	// Base address for reportError; onCreate replaces it with the "nxIP" extra whenever the intent
	// has extras.
	String serverUrl ="https://sportsapp.example";

    // "#.##" shows up to two decimals and drops trailing zeros, so 12.50 prints as 12.5; the
    // five-decimal format is used for latitude and longitude.
    final DecimalFormat decimalFormat = new DecimalFormat("#.##"),
                        preciseFormat = new DecimalFormat("#.#####");

    // Index of the point picked with the chart cursor; it starts at 0, changes only while
    // dragging, and the chart's map button sends that point's data.
    int selectedIndex = 0;
	// Kept so each new message cancels the one still showing, and so onDestroy can cancel it.
	Toast toast;
	
	//////////////////// #1 Life Cycle ////////////////////
	//////////////////// #1 Life Cycle ////////////////////
	//////////////////// #1 Life Cycle ////////////////////

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spdetail);

        sdkVersion = Build.VERSION.SDK_INT;
        // Preferences are loaded before the intent is read, so every extra present in the intent
        // overrides the saved value while viewState, notesText and originalId keep their saved
        // values.
        loadPreferences();

        // Compared with 1, the value of Configuration.ORIENTATION_PORTRAIT, when laying out the
        // chart.
        orientation = getResources().getConfiguration().orientation;

		sportName = "";
		Intent intent = getIntent();
		Bundle data = null;
		if (intent != null)
		{
            data = intent.getExtras();
		}
		
		if (data != null)
		{
			sportId = data.getLong("sptid");		//record id
			sportName = data.getString("sptnam");		//name
			fontSize = data.getByte("btyFontSize");
			unitSystem = data.getByte("ctunim");
			calcMode = data.getByte("calfrm");
			screenHeight = data.getInt("sh2326");
			screenWidth = data.getInt("sw2326");
			dipScale = data.getInt("intpxOfDIP");
			// Bundle.getString returns null for a missing key, so serverUrl follows whatever the
			// intent carries.
			serverUrl = data.getString("nxIP");
			mapMode = data.getByte("btyMapSelect");
		}

        // applyDimension converts 1 dip to pixels, and the cast truncates, so a density of 2.75
        // gives a dipScale of 2.
        if(dipScale < 1)	//no dip value given
            dipScale = (int)TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,1,
						getResources().getDisplayMetrics());
		// calc mode 2: the summary data comes with the intent
		if (calcMode==2 && data != null)
		{
			// In mode 2 these extras replace the values that loadPreferences restored; in mode 1
			// loadSportRecord overwrites them from the database later.
			activityType = data.getInt("cal1frm");
            maxHeightText = data.getString("cal2frm");
            maxSpeedText = data.getString("cal3frm");
            originLat = data.getDouble("cal4frm");
            originLon = data.getDouble("cal5frm");
			totalDistance = data.getFloat("cal6frm");
			maxSpeed = data.getFloat("cal7frm");
			altitude = data.getFloat("cal8frm");
			totalCalories = data.getFloat("cal9frm");
            totalSeconds = data.getInt("ca1alfrm");
		}				
		titleView = new TextView(this);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(20);

		// get display xml for the first page
        View profile1stView = getLayoutInflater().inflate(R.layout.spdetail_1st, null);

        // These views come from the activity's own layout, while the summary fields below come
        // from the separately inflated first-page layout that showSummary adds to the scroll view.
        TextView profileNameTextView = findViewById(R.id.tvProfileName);
        TextView profileDateTextView = findViewById(R.id.tvPCreateDate);
        saveButton = findViewById(R.id.imgSave);
		contentScroll = findViewById(R.id.svContent);     //scrollable range
		overlayLayout = findViewById(R.id.loOv);

        chartButton = findViewById(R.id.imagec);
		mapButton = findViewById(R.id.imagem);
		notesButton = findViewById(R.id.imagen); // Notes
		shareButton = findViewById(R.id.images);
        summaryLayout = profile1stView.findViewById(R.id.loSPContent);


        TextView maxHeightTextView = profile1stView.findViewById(R.id.tvMXHT);
        TextView maxSpeedTextView = profile1stView.findViewById(R.id.tvMXSPT);
		totalDistanceView = profile1stView.findViewById(R.id.tvTotDist);
		totalTimeView = profile1stView.findViewById(R.id.tvTotTime);
		maxSpeedView = profile1stView.findViewById(R.id.tvMXSP);
		avgSpeedView = profile1stView.findViewById(R.id.tvAvgSP);
		
		maxAltitudeView = profile1stView.findViewById(R.id.tvMXH );
		caloriesView = profile1stView.findViewById(R.id.tvCal);
		tPerDistLabel = profile1stView.findViewById(R.id.tvTPerDistT);
		tPerDistView = profile1stView.findViewById(R.id.tvTPerDistV);
		
		headerLayout = findViewById(R.id.loHeader);
		headerLayout.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		summaryLayout.setBackgroundColor(Color.WHITE);
		
		// return button
		ImageView backButton = findViewById(R.id.btnBack);
		backButton.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {handleBack();}
		});

		// only with a record ID
		if(sportId!=0)
		{
			// init notesEditor
			notesEditor = new RuledEditText(this, null);
			notesEditor.setSingleLine(false);
			notesEditor.setHorizontalScrollBarEnabled(false);
			notesEditor.setBackgroundResource(R.drawable.shapeb);
			notesEditor.setTextSize(fontSize+1);
			// Touching the note puts the activity into note-editing state and saves preferences at
			// once, so the draft survives if the activity is recreated before Save is pressed.
			notesEditor.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event) {

					saveButton.setVisibility(View.VISIBLE);

					notesEditor.setCursorVisible(true);
					viewState = 2;
					savePreferences();
					// Returning false lets the EditText handle the same touch as usual, placing
					// the cursor and opening the keyboard.
					return false;
				}
			});

			// save Notes
			saveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// saveNotes
					if(notesEditor!=null)
					{
						// The footer uses the time currently held in calendar, which onCreate set
						// from sportId and which chart dragging may have changed since.
						SimpleDateFormat fdf = new SimpleDateFormat("EEE MMM d yyyy, h:mm a");
						String nowTime = fdf.format(calendar.getTime());
						// The footer is appended to the editor text before saving, so it is stored
						// with the note.
						notesEditor.setText(notesEditor.getText().toString()+"\n\n"+nowTime+"\n======================\n");

						if(saveNotes(sportId, notesEditor.getText().toString()))
						{
							showToast("OK!");
							((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).
								hideSoftInputFromWindow(notesEditor.getWindowToken(), 0);
							// Reloading from the database after a save makes the editor show
							// exactly what was stored.
							notesEditor.setText(loadNotes(sportId));
							notesEditor.setCursorVisible(false);
							saveButton.setVisibility(View.INVISIBLE);
							// Resetting to 0 means a later save of preferences stores no draft,
							// because savePreferences keeps notesText only while viewState is 2.
							viewState = 0;
						}
					}
				}
			});

			// button notes
			notesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A ScrollView can hold only one direct child, so the current page is removed
					// before the next one is added.
					contentScroll.removeAllViews();
					showNotes();
				}
			});
			chartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    contentScroll.removeAllViews();
					showChart();
				}
			});
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// pointCount is the number of stored points counted in onCreate; with none
					// there is no path to show, so a toast appears instead of the map.
					if(pointCount >0)
					{
						Intent newMapActivity;
						if(mapMode==0)
							newMapActivity = new Intent(getApplicationContext(), MapPathAct.class);
						else
							newMapActivity = new Intent(getApplicationContext(), MapPathAct_A.class);
						newMapActivity.putExtra("cal4frm", originLat);
						newMapActivity.putExtra("cal5frm",originLon);
						newMapActivity.putExtra("ctunim", unitSystem);
						newMapActivity.putExtra("tempID", sportId);
						newMapActivity.putExtra("sptnam", sportName);
						newMapActivity.putExtra("strSPType", activityTypeName);
						newMapActivity.putExtra("strprofileCreateDate", dateText);
						newMapActivity.putExtra("intpxOfDIP",dipScale);
						startActivity(newMapActivity);   // start Map Activity
					}
					else
						showToast(getString(R.string.nOPos));
				}
			});

			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					String subject = getString(R.string.myexPlan) + " - "+activityTypeName;
					String shareBody = "\n\n"+ getString(R.string.altitude)+": "
                            +formatAltitude(altitude)					
							+"\n"+getString(R.string.totalDist)+ distanceText + "\n\n"
							+ getString(R.string.shareSp) + "\n\n"
							+ "\n https://sportsapp.example/mobileApps/runnersd.html";

					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, subject+shareBody);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.shareWith)));
				}
			});
			// read record name
			profileNameTextView.setText(sportName);

			// sportId doubles as a time in milliseconds: the record's date line is formatted from
			// it.
			calendar=Calendar.getInstance();
			calendar.setTimeInMillis(sportId);
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d yyyy ");
			dateText = sdf.format(calendar.getTime());
			// Both branches set pointCount, which loadChartData later needs to size its arrays.
			if (calcMode==1)
			{
				loadSportRecord(sportId);     //read record detail
            }
			else        //calcMode ==2 
				loadRecordCount(sportId);           //need read points number
            // Splits the total into hours, minutes and seconds; for 3725 seconds, minute = 62 and
            // second = 5, then hour = 1 and minute = 2, giving 1h 2m 5s.
            int hour =0,minute=0,second=totalSeconds;			// time format
			if(totalSeconds>59)
			{
				minute += totalSeconds/60;
				second = totalSeconds%60;
				if(minute>59)
				{
					hour+= minute/60;
					minute = minute%60;
				}
			}
			totalTimeView.setText(hour+ getString(R.string.hour)+ minute+
                    getString(R.string.minute)+" " +second+ getString(R.string.second));

			// Runs after the load above so it formats the freshly read totals in the chosen unit
			// system.
			updateSummaryViews();
			if(activityType ==0)
			{
				caloriesView.setVisibility(View.GONE);
				profile1stView.findViewById(R.id.tvCalT).setVisibility(View.GONE);
			}
			else
				caloriesView.setText(decimalFormat.format(totalCalories)+ " Cals");

			switch(activityType)
			{
				case 1:
						activityTypeName = getString(R.string.running);
					break;
				case 2:
						activityTypeName = getString(R.string.bicycle);				
					break;
            }
            
			profileDateTextView.setText(dateText+activityTypeName);
			// Appends the stored text on a new line under the label text already set in the
			// layout.
			maxSpeedTextView.setText(maxSpeedTextView.getText().toString()+"\n  "+ maxSpeedText);
			maxHeightTextView.setText(maxHeightTextView.getText().toString()+"\n  "+ maxHeightText);
		
			// Tapping the summary replays the fade on the overlay.
			summaryLayout.setOnClickListener(new View.OnClickListener() {
				@Override

				public void onClick(View v)
				{
					overlayLayout.startAnimation(createFadeAnimation());		// open animation
				}
			});
			// viewState comes from preferences, so a recreated activity reopens on the page that
			// was open when it was last saved.
			if (viewState==2)
			{// (2)show notes page
				showNotes();
			}
			else if (viewState==1)
			{// (1)show chart page
				showChart();
			}
			else
			{// (0)If this is the initial page load, show summary 
				showSummary();
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
        super.onDestroy();
        if (toast != null)
        	toast.cancel();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first key-down event is handled, so holding Back does not step through pages or
		// finish the activity repeatedly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			handleBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		// Saving here keeps the open page, the note draft and the summary figures for the next
		// onCreate.
		savePreferences();
		super.onPause();
	}
	/////////////////////// #2 View ///////////////////////
	/////////////////////// #2 View ///////////////////////
	/////////////////////// #2 View ///////////////////////

	
	private LinearLayout buildChartView()
	{
		// In portrait the chart spans the full width and is screenHeight / 2.8 tall, for example
		// 1920 / 2.8 = 685 px; in landscape the two stored sizes are swapped and 120 dip is kept
		// free beside the chart.
		if(orientation==1)
		{
			chartWidth = screenWidth;
			chartHeight = (int)(screenHeight/2.8);
		}
		else
		{
			chartWidth = screenHeight-(120*dipScale);
			chartHeight = (int)(screenWidth/2.8);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(chartWidth, chartHeight); // graph	

		LayoutInflater inflater = getLayoutInflater();
		View chartView = inflater.inflate(R.layout.spdetail_2nd, null);
		LinearLayout chartPageLayout = chartView.findViewById(R.id.loCContentM);
		LinearLayout chartLayout = chartView.findViewById(R.id.loCContentGV);
		LinearLayout subLayout = chartView.findViewById(R.id.loCContentHV);
		
		chartPageLayout.setBackgroundColor(getResources().getColor(R.color.aliceBlue));
		// the top of the detail data (time.distance ... text)
		TextView timeTextLabel = chartView.findViewById(R.id.tvTimeT);
		timeTextLabel.setText(getString(R.string.TperDist)+":");
		TextView distanceTextLabel = chartView.findViewById(R.id.tvDistance2T);
		distanceTextLabel.setText(getString(R.string.distance2)+":");
		TextView speedTextLabel = chartView.findViewById(R.id.tvSpeedT);
		speedTextLabel.setText(getString(R.string.speed)+":");
		TextView heightTextLabel = chartView.findViewById(R.id.tvHeight2T);
		heightTextLabel.setText(getString(R.string.height)+":");
		TextView caloriesTextLabel = chartView.findViewById(R.id.tvCaloriesT);
		
		// value views below the graph
		final TextView timeView = chartView.findViewById(R.id.tvTime);
		final TextView distanceView = chartView.findViewById(R.id.tvDistance2);
		final TextView speedView = chartView.findViewById(R.id.tvSpeed);
		final TextView heightView = chartView.findViewById(R.id.tvHeight2);
		final TextView caloriesView = chartView.findViewById(R.id.tvCalories2);
		final TextView locationView = chartView.findViewById(R.id.tvlocation);//lat,lon
		final TextView directionView = chartView.findViewById(R.id.tvDirection);//direction
		Button mapButton = chartView.findViewById(R.id.btn_map);

		// Calorie fields are hidden when the activity type is 0, matching the summary page.
		if(activityType ==0)
		{
			caloriesTextLabel.setVisibility(View.GONE);
			caloriesView.setVisibility(View.GONE);
		}
		///////////// Graph Box /////////////////

		final GraphView graph = new GraphView(this, chartWidth, chartHeight);
		
		// cursor touch processing
		View.OnTouchListener changeListener = new View.OnTouchListener()
		{
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // With no points the per-point arrays were never created, so all touches are
                // consumed but ignored.
                if(pointCount>0)
                {
	                switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
								touchStartX = event.getX();
							break;
	
						case MotionEvent.ACTION_UP:
								// On release the finished drag distance is added to the graph's
								// scroll offset, which the next drag then continues from.
								graph.scrollOffset += touchStartX - event.getX();
							break;
	
						case MotionEvent.ACTION_MOVE:
								// While dragging, the distance from the touch-down point is passed
								// to the graph as its starting data point.
								graph.setStartingDataPoint(touchStartX - event.getX());
		
								graph.showCursor = true;
								
								try
								{
									// cursorX falls back to 1 if reading the touch position
									// throws.
									graph.cursorX = event.getX();
								}
								catch(Exception e)
								{
									graph.cursorX = 1;
								}
								
								// Update textView 
								selectedIndex = graph.getArrayIndex();
								if(selectedIndex >= pointCount) selectedIndex = pointCount-1;
	
								// textView
								calendar.setTimeInMillis(timestamps[selectedIndex]);
								SimpleDateFormat sdf2 = new SimpleDateFormat("EEE MMM d, HH:mm:ss");
								timeView.setText(sdf2.format(calendar.getTime()));
								distanceView.setText(formatDistance(graph.distances[selectedIndex]));
								speedView.setText(formatSpeed(graph.speeds[selectedIndex]));
								speedTextLabel.setText(getString(R.string.speed)+ ": (" + 
										formatSpeedRange(graph.lowSpeeds[selectedIndex], graph.highSpeeds[selectedIndex])+")");
								heightView.setText(formatHeight(graph.heights[selectedIndex]));
								caloriesView.setText(decimalFormat.format(graph.calories[selectedIndex])+" "+"Cal");
								locationView.setText(preciseFormat.format(latitudes[selectedIndex])+','+
											preciseFormat.format(longitudes[selectedIndex]));
                                // Direction is shown as at least three digits with leading zeros,
                                // for example 7 as 007.
                                directionView.setText(String.format("%03d", directions[selectedIndex]));
		
								graph.invalidate();
	
							break;
					}
                }
                // Returning true claims the whole gesture, so move and up events keep coming to
                // this listener after the down event.
                return true;
            }
        }; // set Listener
        
        graph.setOnTouchListener(changeListener);
        
        // loaddata to graph
        loadChartData(sportId,graph);
        
        graph.setLayoutParams(params);
        chartLayout.addView(graph);
        
        
        // checkBox
        final CheckBox[] checkTypeBoxes = new CheckBox[3];
        // One listener serves the check boxes (ids 3000 and up) and the zoom buttons (3004 and
        // 3005); the graph is redrawn after any matched id, and unknown ids return without
        // redrawing.
        View.OnClickListener checkBoxListener = new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v)
			{
                switch(v.getId()) {
                    case 3000:
                        graph.showDistance = checkTypeBoxes[0].isChecked();
                        break;
                    case 3001:
                        graph.showSpeed = checkTypeBoxes[1].isChecked();
                        break;
                    case 3002:
                        graph.showHeight = checkTypeBoxes[2].isChecked();
                        break;
                    case 3003:
                        graph.showCalories = checkTypeBoxes[3].isChecked();
                        break;
                    case 3004:
                        graph.zoomIn();
                        break;
                    case 3005:
                        graph.zoomOut();
                        break;
                    default:
                    	return;
                }
                graph.invalidate();
            }
        };

		// check boxes
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(100*dipScale,25*dipScale);
        int textColor = getResources().getColor(R.color.dd1_black);
        for (int index = 0; index < checkTypeBoxes.length; index++)
        {
        	checkTypeBoxes[index] = new CheckBox(this);
        	// The id encodes the box's position so the shared click listener can tell which series
        	// to toggle.
        	checkTypeBoxes[index].setId(3000+index);
        	checkTypeBoxes[index].setOnClickListener(checkBoxListener);
            if(sdkVersion >18)  checkTypeBoxes[index].setPadding(0,0,0,10);
            checkTypeBoxes[index].setTextColor(textColor);
        	subLayout.addView(checkTypeBoxes[index]);
        }
        // Distance and speed start checked and height unchecked; these calls do not run the click
        // listener, so the graph's show flags are not changed by them.
        checkTypeBoxes[0].setChecked(true);
        checkTypeBoxes[1].setChecked(true);

        String cBDistance = getString(R.string.distance),
        		cBSpeed = getString(R.string.speed),
        		cBHeight = getString(R.string.height);

		// In portrait a label of 10 or more characters with no line break is split in the middle
		// with a hyphen, so a 12-character label breaks after its sixth character.
		if(orientation==1)
		{			// portrait: split long labels
			int strDistanceLenght = cBDistance.length();
			if(strDistanceLenght >=10 && !cBDistance.contains("\n"))
                cBDistance = new StringBuilder(cBDistance).insert(strDistanceLenght / 2, "-\n").toString();


			int strSpeedLenght = cBSpeed.length();
			if(strSpeedLenght >=10 && !cBSpeed.contains("\n"))
                cBSpeed = new StringBuilder(cBSpeed).insert(strSpeedLenght / 2, "-\n").toString();

			int strHeightLenght = cBHeight.length();
			if(strHeightLenght >=10 && !cBHeight.contains("\n"))
                cBHeight = new StringBuilder(cBHeight).insert(strHeightLenght / 2, "-\n").toString();
		}
		// first: Distance
		checkTypeBoxes[0].setText(cBDistance);
		// two: Speed
		checkTypeBoxes[1].setText(cBSpeed);
		// three: Height
		checkTypeBoxes[2].setText(cBHeight);

		// zoom buttons
        buttonParams = new LinearLayout.LayoutParams(25*dipScale,25*dipScale);
        // Each zoom button is 25 dip square with a 10 dip left margin and 3 dip above and below.
        buttonParams.setMargins(10*dipScale , 3*dipScale, 0, 3*dipScale); // left, top,right,bottom

        // shape.xml set to  Button  background
        Button buttonPlus = new Button(this);
        Button buttonMinus = new Button(this);
        
        buttonPlus.setBackgroundResource(R.drawable.shap_btn_rect_b);
        buttonPlus.setPadding(0,0,0,0);
        buttonPlus.setText("+");
        buttonPlus.setOnClickListener(checkBoxListener);
        buttonPlus.setId(3004); // zoom in code 
        
        buttonMinus.setBackgroundResource(R.drawable.shap_btn_rect_b);
        buttonMinus.setPadding(0,0,0,0);
        buttonMinus.setText("-");
        buttonMinus.setOnClickListener(checkBoxListener);
        buttonMinus.setId(3005); // zoom out code 
       
    	// The two zoom buttons share one horizontal row added under the check boxes.
    	LinearLayout setZoomLayout = new LinearLayout(this);
    	setZoomLayout.addView(buttonPlus, buttonParams);
    	setZoomLayout.addView(buttonMinus, buttonParams);
    	subLayout.addView(setZoomLayout);
        
    	//Default init to last one data
    	if(pointCount>0)
    	{
			// The value fields start out showing the last recorded point, which is the state at
			// the end of the workout.
			calendar.setTimeInMillis(timestamps[pointCount -1]);
	        SimpleDateFormat sdfF = new SimpleDateFormat("EEE MMM d, HH:mm");
			timeView.setText(sdfF.format(calendar.getTime()));

			distanceView.setText(formatDistance(graph.distances[pointCount -1]));

			speedView.setText(formatSpeed(graph.speeds[pointCount -1]));

			heightView.setText(formatHeight(graph.heights[pointCount -1]));

	    	caloriesView.setText(decimalFormat.format(graph.calories[pointCount -1])+" "+"Cal");
	    	locationView.setText(preciseFormat.format(latitudes[pointCount-1])+','+
					preciseFormat.format(longitudes[pointCount-1]));
            directionView.setText(String.format("%03d", directions[pointCount-1]));
    	}
    	else
    	{
			// Direction is not reset here and keeps its layout text.
			timeView.setText("N/A");
			distanceView.setText("N/A");
			speedView.setText("N/A");
			heightView.setText("N/A");
	    	caloriesView.setText("N/A");
	    	locationView.setText("N/A");
    	}
    	// mapButton
		mapButton.setOnClickListener(new View.OnClickListener() {
			// This map button also sends the cursor's point (time, position and height) with the
			// "frmChart" flag set.
			@Override
			public void onClick(View v) {
				if(pointCount>0)
				{
					Intent newMapActivity;
					if(mapMode==0)
						newMapActivity = new Intent(getApplicationContext(), MapPathAct.class);
					else
						newMapActivity = new Intent(getApplicationContext(), MapPathAct_A.class);
					newMapActivity.putExtra("cal4frm", originLat);
					newMapActivity.putExtra("cal5frm",originLon);
					newMapActivity.putExtra("ctunim", unitSystem);
					newMapActivity.putExtra("tempID", sportId);
					newMapActivity.putExtra("frmChart", true);
					newMapActivity.putExtra("ch_time", timestamps[selectedIndex]);
					newMapActivity.putExtra("ch_lat", latitudes[selectedIndex]);
					newMapActivity.putExtra("ch_lon", longitudes[selectedIndex]);
					newMapActivity.putExtra("ch_alt", graph.heights[selectedIndex]);
					newMapActivity.putExtra("sptnam", sportName);
					newMapActivity.putExtra("strSPType", activityTypeName);
					newMapActivity.putExtra("strprofileCreateDate", dateText);
					newMapActivity.putExtra("intpxOfDIP",dipScale);
					startActivity(newMapActivity);   // to Map Activity
				}
				else
					showToast(getString(R.string.nOPos));
			}
		});

		// Only the inner chart layout is returned; it becomes the single child of the scroll view.
		return chartPageLayout;
	}

	// Load graph data
	// Function: fill the given graph with the points of the record
	// output: returns the status of data reading status
	private boolean loadChartData(long PK, GraphView graph)
	{
		// The point table row layout is fixed by this column list; the reads below use positions 0
		// to 9 in the same order.
		String proj = String.format(
                "select _id, flSpeed, flNSpeed, flMSpeed, flTDist, flHeight,"+
                    " oldLat, oldLon, calories, direction from %s where sportPK=%s",
                     "SPS303", PK); // select data
		Cursor c = null;
		SportDbHelper records = null;
		
		try
		{
			// Every database method here opens its own helper and closes it in finally, so no
			// database handle outlives a single call.
			records = new SportDbHelper(SDetail.this, "SP30859.db3", 8);
			c = records.getReadableDatabase().rawQuery(proj, null);
			// pointCount must already have been set from the count query, because the arrays are
			// sized from it; when it is 0 nothing is loaded and the method still reaches the final
			// return and reports true.
			if (c != null && pointCount!=0 && graph != null)
			{                   // NEW create the array length of data
                timestamps = new long[pointCount];
                longitudes = new double[pointCount];
                latitudes = new double[pointCount];
                directions = new int[pointCount];

				// The graph allocates its own per-point arrays from this size, and they are filled
				// in the same loop as the local arrays.
				graph.setDataSize(pointCount);    //data to graph View
				if(c.moveToFirst())     // get first data
				{
					int i = 0;
					timestamps[i] = c.getLong(0);

					graph.speeds[i] = c.getFloat(1);
					graph.lowSpeeds[i] = c.getFloat(2);
					graph.highSpeeds[i] = c.getFloat(3);
					graph.distances[i] = c.getFloat(4);
					graph.heights[i] = c.getFloat(5);

                    latitudes[i] = c.getDouble(6);
                    longitudes[i] = c.getDouble(7);
                    graph.calories[i] = c.getFloat(8);
                    directions[i] = c.getInt(9);
					// maxSpeed tracks the largest highSpeeds value and maxHeight the largest heights
					// value. Both are seeded from the first row.
					graph.maxSpeed = graph.highSpeeds[i];
					graph.maxHeight = graph.heights[i];

					// Stops at pointCount even if the cursor has more rows, so the fixed-size
					// arrays cannot overflow; with fewer rows the remaining entries stay 0.
					for (i = 1; c.moveToNext() && i < pointCount; i++)
					{
						timestamps[i] = c.getLong(0);

						graph.speeds[i] = c.getFloat(1);
						graph.lowSpeeds[i] = c.getFloat(2);
						graph.highSpeeds[i] = c.getFloat(3);
						graph.distances[i] = c.getFloat(4);
						graph.heights[i] = c.getFloat(5);

                        latitudes[i] = c.getDouble(6);
                        longitudes[i] = c.getDouble(7);
                        graph.calories[i] = c.getFloat(8);
                        directions[i] = c.getInt(9);
						
						// The maxima are the largest high-speed and height values over all loaded
						// points.
						if(graph.highSpeeds[i] > graph.maxSpeed)	graph.maxSpeed = graph.highSpeeds[i];
						if(graph.heights[i] > graph.maxHeight)	graph.maxHeight = graph.heights[i];
					}
				}
				// Scales are computed only after the maxima are final, and the graph is redrawn
				// with them.
				graph.computeScales();
				graph.invalidate();
                return true;
			}
		}
		catch (Exception e)
		{
			reportError(getString(R.string.error1)+ "--E11--" + e.toString());
			return false;                    
		}
		finally
		{
			// Runs on both the success and the failure paths, including after the return true
			// above.
			if (records!= null) records.close();
			if (c != null) c.close();
		}
		// Reached when the cursor is null, no points were counted or no graph was given.
		return true;
	}
	
	// page to notes
	private void showNotes()
	{
		// Marks a non-summary page so the back action returns to the summary rather than closing.
		isSummaryShown = false;

		if (notesEditor != null)
		{
			contentScroll.addView(notesEditor);
			// The restored draft is shown only when the notes page was open at the last save and
			// the saved record id matches this record; otherwise the stored note is read from the
			// database.
			if (viewState==2 && sportId==originalId)
				notesEditor.setText(notesText);
			else
			{
				String result = loadNotes(sportId);
				if (result!=null)
					notesEditor.setText(result);            // have value,->Show
				else
				{
					// With no stored row the editor shows a prompt instead of a note.
					notesEditor.setText(getString(R.string.clickAdd));   // no value,->click add notes
				}
			}
		}

		// The save button is left as it is here; the editor's touch listener is what makes it
		// visible.
		chartButton.setVisibility(View.INVISIBLE);
		mapButton.setVisibility(View.INVISIBLE);
		notesButton.setVisibility(View.INVISIBLE);
		shareButton.setVisibility(View.INVISIBLE);
        // Set last, so the check above still sees the state restored from preferences on the first
        // call from onCreate.
        viewState = 2;
	}
	private void showChart()
	{
		isSummaryShown = false;
        viewState = 1;
		// The chart page is rebuilt and its data reloaded from the database every time this page
		// is shown.
		contentScroll.addView(buildChartView());
		saveButton.setVisibility(View.INVISIBLE);
		chartButton.setVisibility(View.INVISIBLE);
		mapButton.setVisibility(View.INVISIBLE);
		notesButton.setVisibility(View.INVISIBLE);
		shareButton.setVisibility(View.INVISIBLE);
	}

// page to summary
	private void showSummary()
	{
        // Callers must have emptied the scroll view first, because a ScrollView accepts only one
        // direct child.
        contentScroll.addView(summaryLayout);

        // hide the save button, show the others
		saveButton.setVisibility(View.INVISIBLE);
		chartButton.setVisibility(View.VISIBLE);
		mapButton.setVisibility(View.VISIBLE);
		notesButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);

		// Fades the overlay to 20% opacity over two seconds each time the summary appears.
		overlayLayout.startAnimation(createFadeAnimation());
		isSummaryShown = true;
		viewState = 0;
	}

	
	/////////////////////// #3 Model ///////////////////////
	/////////////////////// #3 Model ///////////////////////
	/////////////////////// #3 Model ///////////////////////
	
	// Loading records
	private boolean loadSportRecord(long recordID)
	{
        // Column positions 0 to 10 follow this list, so for example 7 is the total time and 8 and
        // 9 are the start coordinates.
        String query = String.format("select " +
				"sportRecordID, sportType, strMaxHD, strMaxSPD, flMSpeed," +
                " flTDist, flMHeight, totTime, oldLat, oldLon, calories from %s where _id='%s'",
                "SP308R", recordID); // select all data
		Cursor cursor = null;
		SportDbHelper assistant = null;
		try
		{
			// A failure in either query is caught below, reported, and gives false; values read
			// before the failure stay set.
			assistant = new SportDbHelper(this, "SP30859.db3", 8);
			cursor = assistant.getReadableDatabase().rawQuery(query, null); 
			// Move to first entry in result set
			cursor.moveToFirst();
			activityType = cursor.getInt(1);
            maxHeightText = cursor.getString(2);
            maxSpeedText = cursor.getString(3);
            originLat = cursor.getDouble(8);
            originLon = cursor.getDouble(9);
			totalDistance = cursor.getFloat(5);
			maxSpeed = cursor.getFloat(4);
			altitude = cursor.getFloat(6);
			totalCalories = cursor.getFloat(10);
            totalSeconds = cursor.getInt(7);

            // select count of data record
            String countQuery = "select count(1) from SPS303 where sportPK=" + recordID;
            // The first cursor is closed before it is replaced, so only the second one is left for
            // finally to close.
            cursor.close();
            cursor = assistant.getReadableDatabase().rawQuery(countQuery, null); // select data

			// Move to first entry in result set
			cursor.moveToFirst();
			// count(1) always returns one row, so 0 here means the record has no stored points.
			pointCount = cursor.getInt(0);
		}
		catch (Exception e)
		{
			reportError(getString(R.string.error1)+ "--E10--" + e.toString());
			return false;                    
		}
		finally
		{
			if (assistant != null) assistant.close();
			if (cursor != null)	cursor.close();
		}
		return true;
	}
	// load point count
	private void loadRecordCount(long recordID)
	{
        // Used in calcMode 2, where the summary came with the intent and only the number of points
        // is needed from the database.
        String countQuery = "select count(1) from SPS303 where sportPK=" + recordID; // select number of record
		Cursor cCount = null;
		SportDbHelper assistant = null;
		try
		{
			assistant = new SportDbHelper(this, "SP30859.db3", 8);
			cCount = assistant.getReadableDatabase().rawQuery(countQuery, null); // select data
			// Move to first entry in result set
			cCount.moveToFirst();
			pointCount = cCount.getInt(0);
		}
		catch (Exception e)
		{
			// On failure pointCount keeps its earlier value, and no value is returned to the
			// caller.
			reportError(getString(R.string.error1)+ "--E10--" + e.toString());
		}
		finally
		{
			if (assistant != null) assistant.close();
			if (cCount != null) cCount.close();
		}
	}
	// load notes
	private String loadNotes(long recordID)
	{
        // Note rows share their _id with the record id, giving at most one note per record.
        String query = String.format("select notes from %s where _id='%s'",
                "SPS3N", recordID); // select data
		String result = null;
		Cursor cursor = null;
		SportDbHelper assistant = null;
		try
		{
			assistant = new SportDbHelper(this, "SP30859.db3", 8);
			cursor = assistant.getReadableDatabase().rawQuery(query, null); // select data
			// Move to first entry in result set
			if (cursor != null && cursor.getCount()>0)
			{
				// Only the first matching row is read.
				cursor.moveToFirst();
				result = cursor.getString(0);
			}
		}
		catch (Exception e)
		{
			reportError(getString(R.string.error1)+ "--E8--" + e.toString());
		}
		finally
		{
			if (assistant != null)
				assistant.close();
			if (cursor != null)
				cursor.close();
		}
		// null means no row was found or the read failed; showNotes then shows the add-note
		// prompt.
		return result;
	}

		// save notes
	private boolean saveNotes(long recordID, String sNotes)
	{
		// Checks whether a note row exists, to choose between update and insert.
		String query = String.format("select 1 from %s where _id=%s",
                "SPS3N", recordID); // select data
		Cursor cursor = null;
		SportDbHelper assistant = null;
		SQLiteStatement sql;
		try
		{
			assistant = new SportDbHelper(this, "SP30859.db3", 8);
			SQLiteDatabase database = assistant.getReadableDatabase();
			cursor = database.rawQuery(query, null); // select data

			if (cursor!= null && cursor.getCount()>0)
			{   // have notes value-> update
				// Values are bound as parameters, so the note text can hold quotes and line
				// breaks.
				sql = database.compileStatement("update SPS3N set notes=? where _id=?;");
				sql.bindString(1, sNotes);
				sql.bindLong(2, recordID);
			}
			else
			{  //no notes value->add
				// A new row holds the record id, the note text and 0 in that order, which is why
				// the note is bound to the second placeholder and the id to the first.
				sql = database.compileStatement("insert into SPS3N values(? , ?, 0 )");
                sql.bindString(2, sNotes);
				sql.bindLong(1, recordID);
			}
			// execute is used because neither statement returns rows.
			sql.execute();
		}
		catch (Exception e)
		{
			reportError(getString(R.string.error1)+ "--E9--" + e.toString());
			return false;
		}
		finally
		{
			if (assistant != null)
				assistant.close();
			if (cursor != null)
				cursor.close();
		}

		// true means the statement ran without throwing.
		return true;
	}

    //Follow  the unit system to update  the first page data
	private void updateSummaryViews()
	{
        // The same unit name is used in the time-per-distance label.
        String distanceUnit = getDistanceUnitLabel();

		tPerDistLabel.setText(getString(R.string.TperDist) + " / " + distanceUnit +":");

		switch(unitSystem)
		{			//Unit system (0: meter , 1: km , 2:mile )
			case 0: //meter
                        float  secondsPerMetre;
					// A zero distance gives 0 seconds per metre rather than a float division by
					// zero, which would yield Infinity or NaN instead of throwing.
					if (totalDistance==0)
					    secondsPerMetre = 0;
					else
					    secondsPerMetre = totalSeconds/totalDistance;

                        maxSpeedView.setText(decimalFormat.format(maxSpeed)+" "+getString(R.string.unitms));
                        maxAltitudeView.setText(decimalFormat.format(altitude)+" "+getString(R.string.unitmeter));
                        distanceText = decimalFormat.format(totalDistance)+" "+getString(R.string.unitmeter);
                        totalDistanceView.setText(distanceText);
                        
                        // The average speed is shown only when the time is not zero; otherwise it
                        // is set to 0.
                        if(totalSeconds !=0)
                            avgSpeedView.setText(decimalFormat.format(totalDistance/totalSeconds)
								+" "+getString(R.string.unitms));
                        else
                            avgSpeedView.setText("0"+" "+getString(R.string.unitms));
                        
                        tPerDistView.setText((decimalFormat.format(secondsPerMetre))+" "+getString(R.string.spm));
				break;
				
			case 1: //km
                    float minutesPerKm,kmDist;
		            float maxKmh,avgKmh;
		            // 18/5 is 3.6, the factor from metres per second to kilometres per hour, so 5
		            // m/s becomes 18 km/h.
		            maxKmh = maxSpeed*18.0f/5.0f;
		            kmDist = totalDistance/1000.0f;
		            // With zero seconds this float result is Infinity or NaN, but it is shown only
		            // when totalSeconds is not zero.
		            avgKmh = totalDistance/totalSeconds*18.0f/5.0f;

		            if (totalDistance==0){
		            	minutesPerKm = 0;
		            }
		            else{
		            	// seconds/3 times 50/metres equals (seconds/60) / (metres/1000), that is
		            	// minutes per kilometre; 1500 s over 5000 m gives 500 × 0.01 = 5 min/km.
		            	minutesPerKm = totalSeconds/3f*(50.0f/totalDistance);
		            }

			        maxSpeedView.setText(decimalFormat.format(maxKmh)+" "+getString(R.string.unitkmh));
			        maxAltitudeView.setText(decimalFormat.format(altitude)+" "+getString(R.string.unitmeter));
			        distanceText = decimalFormat.format(kmDist)+" "+getString(R.string.unitkm);
			        totalDistanceView.setText(distanceText);

			        if(totalSeconds !=0)
			            avgSpeedView.setText(decimalFormat.format(avgKmh)+" "+getString(R.string.unitkmh));
			        else
			            avgSpeedView.setText("0"+" "+getString(R.string.unitkmh));
			        
			        tPerDistView.setText((decimalFormat.format(minutesPerKm))+" "+getString(R.string.mpkm));
				break;
				
			case 2: //mile

		            float minutesPerMile,miles;
		            // 3.2808399 feet per metre, so an altitude of 100 m shows as 328.08 ft.
		            double  lAltitudeF = altitude * 3.2808399;
		            float lMaxSpdF,lAvgSpdF;
		            // 0.0006213712 miles per metre times 3600 seconds per hour turns metres per
		            // second into miles per hour; 10 m/s gives about 22.37 mph.
		            lMaxSpdF = maxSpeed*0.0006213712f*3600.0f;
		            lAvgSpdF = totalDistance/totalSeconds*0.0006213712f*3600.0f;

		            miles = totalDistance*0.0006213712f;
		            if (totalDistance==0)
		            {
		            	minutesPerMile = 0;
		            }
		            else
		            {
		            	// Minutes divided by miles; 1800 s over 8046.72 m, which is 5 miles, gives
		            	// 30 / 5 = 6 minutes per mile.
		            	minutesPerMile = (float) (totalSeconds/60.0/(totalDistance*0.000621371192));
		            }

			        maxSpeedView.setText(decimalFormat.format(lMaxSpdF)+" "+getString(R.string.unitmph));
			        maxAltitudeView.setText(decimalFormat.format(lAltitudeF)+" "+getString(R.string.unitfeet));

			        distanceText = decimalFormat.format(miles)+" "+getString(R.string.unitmile);
			        totalDistanceView.setText(distanceText);

			        if(totalSeconds !=0)
			            avgSpeedView.setText(decimalFormat.format(lAvgSpdF)+" "+getString(R.string.unitmph));
			        else
			            avgSpeedView.setText("0"+" "+getString(R.string.unitmph));
			        
			        tPerDistView.setText((decimalFormat.format(minutesPerMile))+" "+getString(R.string.mpmi));
				break;
		}
	}

	// Any value other than 0 or 1 falls to the mile label.
	private String getDistanceUnitLabel()
	{
        switch(unitSystem)
		{
			case 0: return getString(R.string.unitmeter);
			case 1: return getString(R.string.unitkm);
			default: return getString(R.string.unitmile);
		}
	}
	// Input is in metres; for unit 1 it is divided by 1000, so 2345 m shows as 2.35 km.
	private String formatDistance(float value)
	{
		switch (unitSystem)
		{
			case 0: return decimalFormat.format(value)+" "+getString(R.string.unitmeter);
			case 1: return decimalFormat.format(value/1000)+" "+getString(R.string.unitkm);
			case 2: return decimalFormat.format(value*0.0006213712f)+" "+getString(R.string.unitmile);
		}
		return null;
	}
	
	private String formatSpeed(float value)
	{
		switch (unitSystem)
		{
			case 0: return decimalFormat.format(value)+" "+getString(R.string.unitms);
			case 1: return decimalFormat.format(value*18.0f/5.0f)+" "+getString(R.string.unitkmh);
			case 2: return decimalFormat.format(value*0.0006213712f*3600.0f)+" "+getString(R.string.unitmph);
		}
		return null;
	}
	
	// Formats a low and high speed with the same conversions as formatSpeed, with no space before
	// the unit.
	private String formatSpeedRange(float lower, float upper)
	{
		
		switch (unitSystem)
		{
			case 0: return decimalFormat.format(lower)+ " - " +decimalFormat.format(upper)+getString(R.string.unitms);
			case 1: return decimalFormat.format(lower*18.0f/5.0f)+ " - " +decimalFormat.format(upper*18.0f/5.0f)+getString(R.string.unitkmh);
			case 2: return decimalFormat.format(lower*0.0006213712f*3600.0f)+ " - " +decimalFormat.format(upper*0.0006213712f*3600.0f)+getString(R.string.unitmph);
		}
		
		return null;
	}
	
	//Plus the unit system to switch displays units (Unit system: 0 to m, 1 for km, 2 for miles)
	private String formatHeight(float height)
	{
		// Heights stay in metres for both metric settings and become feet only for miles.
		switch (unitSystem)
		{
			case 0: return decimalFormat.format(height)+" "+getString(R.string.unitmeter);
			case 1: return decimalFormat.format(height)+" "+getString(R.string.unitmeter);
			case 2: return decimalFormat.format(height*3.2808399)+" "+getString(R.string.unitfeet);
		}
		return null;
	}
 
	// Same rule as formatHeight, but any value other than 2 falls back to metres, so it never
	// returns null.
	private String formatAltitude(float height)
	{
        if (unitSystem==2)
			return decimalFormat.format(height*3.2808399)+" "+getString(R.string.unitfeet);
		else
			return decimalFormat.format(height)+" "+getString(R.string.unitmeter);
	}
 	// Cancelling the previous toast stops messages from queuing up when buttons are pressed
 	// repeatedly.
 	private void showToast(String msg)
    {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }
    // leave the page from the summary, else go back to the summary
	private void handleBack()
	{
        // Reset first, so preferences saved after this point reopen on the summary.
        viewState = 0;
		if (isSummaryShown)
			finish();
		else
		{           // close soft keyboard
            if (notesEditor != null)
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
					hideSoftInputFromWindow(notesEditor.getWindowToken(), 0);
            // The open page is removed before the summary is added, since the scroll view takes
            // one child.
            contentScroll.removeAllViews();
			showSummary();          // show summary
		}
    }
    
	// Animation
	private Animation createFadeAnimation()
	{
		// Alpha goes from fully opaque to 20% over two seconds at an even rate.
		Animation anim = new AlphaAnimation(1.0f, 0.2f);
		anim.setDuration(2000);
		anim.setInterpolator(new LinearInterpolator());
		// fillAfter keeps the view at 20% opacity after the animation ends instead of jumping
		// back.
		anim.setFillAfter(true);
		return anim;
	}
	
	private void loadPreferences() 
	{
		// Mode 0 is private, so these values are stored for this activity alone.
		SharedPreferences sp = getPreferences(0);

		notesText = sp.getString("strNotesP", "");
		viewState = sp.getInt("initPage", 0);
		sportId = sp.getLong("tempID", 0);
		originalId = sp.getLong("tempIDO", 0);

		sportName = sp.getString("sptnam", "");
		fontSize = (byte)sp.getInt("btyFontSize",15);
		unitSystem = (byte)sp.getInt("ctunim",1);
		calcMode = (byte)sp.getInt("calfrm",1);
		screenHeight = sp.getInt("sh2326",100);
        screenWidth = sp.getInt("sw2326",100);

		activityType = sp.getInt("cal1frm",0);
        maxHeightText = sp.getString("cal2frm","");
        maxSpeedText = sp.getString("cal3frm","");
        // Coordinates are stored as strings, matching savePreferences, because SharedPreferences
        // has no double type.
        originLat = Double.parseDouble(sp.getString("cal4frm","0.0"));
        originLon = Double.parseDouble(sp.getString("cal5frm","0.0"));
		totalDistance = sp.getFloat("cal6frm", 0);
		maxSpeed = sp.getFloat("cal7frm", 0);
		altitude = sp.getFloat("cal8frm", 0);
		totalCalories = sp.getFloat("cal9frm", 0);
        totalSeconds = sp.getInt("ca1alfrm", 0);
	}

	private void savePreferences() 
	{
		// Create the sharedPreferences access
		SharedPreferences sp = getPreferences(0);
		SharedPreferences.Editor spe = sp.edit();
		
		// Clearing first means only the keys written below remain after the commit.
		spe.clear();
		// put value in the class
		if (viewState==2)//stay in notes page
		{
			// The editor text is kept as a draft only while the notes page is open; on any other
			// page the stored draft is emptied.
			if (notesEditor!=null)
				notesText = notesEditor.getText().toString();
		}
		else
			notesText = "";
		
		spe.putString("strNotesP", notesText);
		spe.putInt("initPage", viewState);      //0 as summary,1 as Chart page,2 as notes
		// Both ids get the current record, so on the next load originalId equals the record the
		// draft belongs to.
		spe.putLong("tempIDO", sportId);
		spe.putLong("tempID", sportId);
		spe.putString("sptnam", sportName);
		spe.putInt("btyFontSize", fontSize);
		spe.putInt("ctunim", unitSystem);
		spe.putInt("calfrm", calcMode);
		
		spe.putInt("sh2326", screenHeight);
        spe.putInt("sw2326", screenWidth);

		spe.putInt("cal1frm", activityType);
        spe.putString("cal2frm", maxHeightText);
        spe.putString("cal3frm", maxSpeedText);
        spe.putString("cal4frm", String.valueOf(originLat));
        spe.putString("cal5frm", String.valueOf(originLon));
		spe.putFloat("cal6frm", totalDistance);
		spe.putFloat("cal7frm", maxSpeed);
		spe.putFloat("cal8frm", altitude);
		spe.putFloat("cal9frm", totalCalories);
        spe.putInt("ca1alfrm", totalSeconds);


		// commit writes synchronously, so the values are stored before onPause continues.
		spe.commit(); //commit
	}
	// report an error to the server in the background
	private void reportError(final String message)
	{
        // Without a network connection the error is dropped and no thread is started.
        if (!DeviceUtils.isNetworkConnected(this))
            return;
	    // Network access runs on a new thread because it may not run on the UI thread.
	    new Thread()
	    {
            HttpsURLConnection httpConn;
            String content;
            public void run()
            {
                try
                {
                    // Form-encoded body; only the error message is URL-encoded, and the model,
                    // device and SDK level are appended as they are.
                    content = "id1=runnerSD&id2="+13+"&id3="+68;

                    content += "&model="+ Build.MODEL+"&design="+Build.DEVICE+"&errMsg="+ Uri.encode(message) +"&apii="+sdkVersion;
                    // The report is posted to a fixed path under serverUrl.
                    URL url = new URL(serverUrl + "/mobileApps/index"); // Create a new URL object
                    httpConn = (HttpsURLConnection) url.openConnection(); // Create HttpURLConnection object
                    // Three-second connect and read timeouts keep the thread from hanging long on
                    // a slow server.
                    httpConn.setConnectTimeout(3000);
                    httpConn.setReadTimeout(3000);
                    httpConn.setDoOutput(true);  //set allows output data
                    httpConn.setRequestProperty("connection", "close");
                    OutputStreamWriter out = new OutputStreamWriter(httpConn.getOutputStream()); // Get the output stream
                    out.write(content); // write data
                    out.flush(); // flush
                    out.close(); // close stream
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream())); // Get input stream
                    // Reading one line waits for the server's reply, which is then discarded; any
                    // failure is swallowed by the catch below.
                    reader.readLine();
                    reader.close(); // Close stream
                }
                catch (Exception e){/*do nothing*/}
                finally
                {
                    // The connection is released whether the post succeeded or failed.
                    if (httpConn != null)
                    {
                        httpConn.disconnect();
                        httpConn = null;
                    }
                }
            }
	    }.start();
	}
}
