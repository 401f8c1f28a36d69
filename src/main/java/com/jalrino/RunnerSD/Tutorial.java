/*
 * Runs a paged tutorial inside a ScrollView: each page is a LinearLayout built in code, swapped in
 * by showNextPage and showPreviousPage from the arrow buttons or, when opened from Profile, from
 * horizontal flings. The launching Intent decides whether there are four pages (from Profile) or
 * two (first run), and in first-run mode a drag-distance counter fed by the ScrollView touch
 * listener makes the user reach the bottom of a page before moving on. Leaving, whether by the
 * last page's next button or Back, goes through a location-permission check that ends in
 * openProfile, which starts Profile and finishes this activity.
 */
package com.jalrino.RunnerSD;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class Tutorial extends BaseActivity implements GestureDetector.OnGestureListener{
	/**
	 * Pixels per dip passed in by the launcher and used to scale every margin; it stays 1 without
	 * extras, but becomes 0 if extras exist without the key, because Bundle.getInt then returns 0.
	 */
	private int dipPx = 1;
	private int screenWidth = 0;
	/**
	 * One-based index of the page on screen, kept between 1 and pageCount by the two navigation
	 * methods.
	 */
	private int pageIndex = 1;
	/**
	 * Starts at 4 (intro, record, settings, reminder pages) and drops to 2 in onCreate unless the
	 * launcher says it came from Profile.
	 */
	private int pageCount = 4;
	/**
	 * Running total of downward drag in pixels; above 360 the page counts as read, and 361 is
	 * written to mark it read without a drag.
	 */
	private int scrollOffset = 0;
	final Handler handler = new Handler();
	
	private int bodyTextSize = 20;
	private int textColor = Color.BLACK;
	private int titleTextSize = 30;
	private int backgroundColor = Color.WHITE;
	
	/**
	 * A single params object shared by every item on the intro and record pages, so the 8-dip
	 * margins set in onCreate apply to all of them.
	 */
	LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	
	
	private final int permissionRequestCode = 123;
	
	/**
	 * Once true, checkPermissionAndStart opens Profile directly and requestLocationPermission
	 * stops calling the system request.
	 */
	boolean permissionAsked = false;
	
	private boolean testPassed = false;
	
	/**
	 * True when launched from Profile: enables fling navigation, hides the scroll hint and skips
	 * the read-to-bottom gating.
	 */
	boolean fromProfile = false;
	boolean canAdvance = true;
	/**
	 * Gates the first-run auto-scroll and the final GPS toast; only the last-page branch of
	 * showNextPage clears it.
	 */
	boolean gpsPromptPending = true;
	boolean helpOpened = false;
	
	ScrollView scrollView;
	GestureDetector gestureDetector;
	LinearLayout pageLayout;
	Button nextButton;
	Button prevButton;
	ImageView scrollHint;

	
	/**
	 * Lets the view hierarchy handle the touch first, then feeds the same event to the gesture
	 * detector so flings reach onFling; the detector's result is what is returned.
	 */
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) { 
	   super.dispatchTouchEvent(ev); 
	   return gestureDetector.onTouchEvent(ev);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_t);
        Intent in = getIntent();
        Bundle extras = null;
        if (in != null) {
        	extras = in.getExtras();
        }
        if (extras != null) {
        	// Each value is read with Bundle defaults, so a missing key yields 0 or false.
        	dipPx = extras.getInt("intpxOfDIP");
        	testPassed = extras.getBoolean("testResult");
        	fromProfile = extras.getBoolean("blnFromProfile");
        	// Ten pixels are taken off the passed width before it is split between the two
        	// buttons.
        	screenWidth = extras.getInt("scrS") - 10;
        	// Codes 0 to 3 pick portrait, landscape, reverse portrait and reverse landscape; any
        	// other value leaves the orientation unchanged.
        	switch(extras.getInt("ori")) {
            	case 0:
	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    			break;
            	case 1:
            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            		break;
            	case 2:
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    				break;
            	case 3:
    				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	    			break;

        	}
        	// First-run mode shows only the intro and record pages.
        	if (!fromProfile) pageCount = 2;
        }
        // Margins are 8 dip on each side, e.g. 24 px when dipPx is 3.
        itemLayoutParams.setMargins(8 * dipPx, 8 * dipPx, 8 * dipPx, 8 * dipPx);

        scrollHint = (ImageView) findViewById(R.id.imgScroll);
        // In Profile mode no read-to-bottom gating applies, so the hint is never shown on the
        // first page.
        if (fromProfile) scrollHint.setVisibility(View.INVISIBLE);
        
        
        scrollView = (ScrollView) findViewById(R.id.lo1);
        scrollView.setBackgroundColor(backgroundColor);
        scrollView.setScrollbarFadingEnabled(false);
        // Accumulate downward drags; once far enough, hide the scroll hint
        scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// ACTION_DOWN compares the new touch Y with the Y last stored by ACTION_MOVE;
					// a zero start means no move has been seen yet. Example: last move at 400 and
					// next down at 650 add 250, and a second such gesture reaches 500, which
					// passes 360 and hides the hint.
					case MotionEvent.ACTION_DOWN:
						if (touchStartY != 0) {
							touchEndY = (int) (event.getY());
							int d = touchEndY - touchStartY;
							if (d > 0) {
								scrollOffset += d;
								if (scrollOffset > 360) scrollHint.setVisibility(View.INVISIBLE);
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						touchStartY = (int) (event.getY());
						break;
				}
				// Returning false leaves the event to the ScrollView so scrolling itself still
				// works.
				return false;
			}
		});
        LinearLayout lo2 = (LinearLayout) findViewById(R.id.lo2);
        lo2.setBackgroundColor(backgroundColor);
        nextButton = new Button(this);
        nextButton.setText(">");
    	nextButton.setPadding(0, 0, 0, 0);
    	nextButton.setTextSize(28.0f);
    	nextButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
    	nextButton.setTextColor(backgroundColor);
    	nextButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        prevButton = new Button(this);
        prevButton.setText("<");
    	prevButton.setPadding(0, 0, 0, 0);
    	prevButton.setTextSize(28.0f);
    	prevButton.setBackgroundResource(R.drawable.shap_btn_rect_b);
    	prevButton.setTextColor(backgroundColor);
    	prevButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        nextButton.setOnClickListener(new View.OnClickListener() { 
	    	   @Override 
	    	   public void onClick(View v) { 
	    		   showNextPage();
	    	   } 
		});
        prevButton.setOnClickListener(new View.OnClickListener() { 
	    	   @Override 
	    	   public void onClick(View v) { 
	    		   showPreviousPage();
	    	   } 
		});
        // Falls back to 200 px so each button gets 100 px when no usable width was passed; for a
        // passed width of 720 each button gets 355 px.
        if (screenWidth < 1) screenWidth = 200;
        prevButton.setWidth(screenWidth / 2);
        nextButton.setWidth(screenWidth / 2);
        LinearLayout.LayoutParams btl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        btl.setMargins(8 * dipPx, 0, 0, 0);
        lo2.addView(prevButton);
        lo2.addView(nextButton, btl);
        
        // The intro page also sets pageLayout, which showNextPage requires to be non-null.
        scrollView.addView(buildIntroPage());
        
       
        // Created last, so dispatchTouchEvent relies on onCreate having finished before touches
        // arrive.
        gestureDetector = new GestureDetector(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// The first Back press leaves the tutorial through the permission flow instead of just
		// closing it; key repeats are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
			&& (event.getRepeatCount() == 0)) {
			checkPermissionAndStart();
			return true;
			}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    if (requestCode == permissionRequestCode) {
	        // When granted, the next button is disabled and shows dots so it can't be pressed
	        // again while Profile starts.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	nextButton.setEnabled(false);
	            nextButton.setText(". . .");
	            openProfile();
	        } else {
	            // When the system will no longer show its own prompt, the user is sent to the
	            // settings dialog; otherwise nothing happens and the user stays on the tutorial.
	            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
	                showPermissionDeniedDialog();
	            }
	        }
	    }
	}
	
	private void checkPermissionAndStart() {
	    // Devices before Android M grant permissions at install time, and after one request the
	    // result no longer blocks leaving, so both cases go straight to Profile.
	    if (permissionAsked || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        openProfile();
	        return;
	    }
	    checkLocationPermission();
	}
	
	private void checkLocationPermission() {
	    // Three outcomes: already granted leaves at once, a rationale-eligible state asks the
	    // system directly, and otherwise an explanatory dialog comes first.
	    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
	            == PackageManager.PERMISSION_GRANTED) {
	        openProfile();
	    } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
	        requestLocationPermission();
	    } else {
	        // Both dialog buttons share this listener; only the positive one leads to the system
	        // request, and cancelling marks the permission as asked so the next tap leaves.
	        showConfirmDialog(getString(R.string.askPerm), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                if (which == DialogInterface.BUTTON_POSITIVE) {
	                    requestLocationPermission();
	                } else {
	                	permissionAsked = true;
	                    nextButton.setText(">>>");
	                }
	            }
	        });
	    }
	}
	
	private void requestLocationPermission() {
	    nextButton.setText(">>>");
	    // The flag check keeps the system dialog from being raised twice; the result comes back
	    // through onRequestPermissionsResult.
	    if (!permissionAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        requestPermissions(
	            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
	            permissionRequestCode);
	    }
	    // Set even when no request was made, so later exits skip the permission step.
	    permissionAsked = true;
	}
	
	/**
	 * The same listener is passed for OK and Cancel, so callers tell the buttons apart by the
	 * which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener) {
	    new AlertDialog.Builder(this)
	        .setMessage(msg)
	        .setPositiveButton(getString(R.string.btOk), listener)
	        .setNegativeButton(getString(R.string.btCancel), listener)
	        .create()
	        .show();
	}
	
	private void showPermissionDeniedDialog() {
	    // Marked first so the next exit attempt opens Profile whatever the user picks here.
	    permissionAsked = true;

	    AlertDialog.Builder alt_bld = new AlertDialog.Builder(Tutorial.this);

	    alt_bld.setCancelable(false).setMessage(getString(R.string.noAsk));

	    alt_bld.setPositiveButton(getString(R.string.btOk),
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog,
	                        int which) {

	                    // Opens this app's details page in system settings, where the permission
	                    // can be granted by hand; Cancel only dismisses the dialog.
	                    Intent intent = new Intent();
	                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                    Uri uri = Uri.fromParts("package", getPackageName(), null);
	                    intent.setData(uri);
	                    startActivity(intent);
	                }
	            });

	    alt_bld.setNegativeButton(getString(R.string.btCancel), null);

	    AlertDialog alert = alt_bld.create();
	    alert.show();
	}
	
	
	private void openHelpPage() {
		// Opens the power-saving help page in a viewer, with the language string from resources
		// added as the query value; any exception from startActivity is ignored so the tutorial
		// stays open.
		try {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setData(Uri.parse("https://docs.example/document/power_saving?id=" + getString(R.string.TNLanguage)));
		    startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	@Override 
	public boolean onFling(MotionEvent event1, MotionEvent event2,  
	        float velocityX, float velocityY) {
		if (fromProfile) {
			// Counts only mostly horizontal flings, where horizontal speed is more than twice
			// vertical, faster than 200 px/s. Example: velocityX -600 and velocityY 100 gives 200
			// < 600, so a leftward fling shows the next page.
			if (Math.abs(velocityY * 2) < Math.abs(velocityX)) {
			    if (velocityX < -200) {
			        showNextPage();
			    } else if (velocityX > 200) {
			        showPreviousPage();
			    }
			}
		}
		return false;
	}
	
	private void showNextPage() {
	    // pageLayout is set by every page builder, so this only blocks calls made before the first
	    // page exists.
	    if (pageLayout == null) return;

	    if (pageIndex < pageCount) {

	        // In first-run mode a page unscrolled by the user is first scrolled to the bottom; 1.5
	        // s later the offset is set to 361 and this method runs again, now taking the reset
	        // branch and advancing.
	        if (!fromProfile) {
	            scrollHint.setVisibility(View.VISIBLE);

	            // Resets the counter so the next page has to be scrolled again.
	            if (scrollOffset > 360) {
	                scrollOffset = 0;
	            } else if (gpsPromptPending) {
	                // Scroll to the bottom first so the rest of the page is seen
	                scrollOffset = 0;
	                nextButton.setEnabled(false);
	                scrollView.fullScroll(ScrollView.FOCUS_DOWN);

	                handler.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        scrollOffset = 361;
	                        nextButton.setEnabled(true);
	                        showNextPage();
	                    }
	                }, 1500);
	                return;
	            }
	        }

	        // The slide-out is set on the outgoing layout before it is removed; the builder then
	        // replaces pageLayout with the new page, which gets the slide-in.
	        pageIndex++;
	        pageLayout.setAnimation(slideOutLeft());
	        scrollView.removeAllViews();

	        if (pageIndex == 2) {
	            scrollView.addView(buildRecordPage());
	        } else if (pageIndex == 3) {
	            scrollView.addView(buildSettingsPage());
	        } else if (pageIndex == 4) {
	            scrollView.addView(buildReminderPage());
	        }

	        pageLayout.setAnimation(slideInFromRight());

	        // Delayed 300 ms so the scroll to the top runs after the new page is laid out.
	        scrollView.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                scrollView.fullScroll(ScrollView.FOCUS_UP);
	            }
	        }, 300);

	        prevButton.setEnabled(true);

	    } else {
	        // On the last page in first-run mode, an unscrolled page gets one GPS toast and scroll
	        // to the bottom, and the exit follows 2 s later; clearing gpsPromptPending stops this
	        // from repeating.
	        if (!fromProfile && scrollOffset <= 360 && gpsPromptPending) {
	            gpsPromptPending = false;
	            scrollOffset = 361;
	            nextButton.setEnabled(false);
	            Toast.makeText(getApplicationContext(), getString(R.string.openGPSP),
	                    Toast.LENGTH_LONG).show();

	            scrollView.fullScroll(ScrollView.FOCUS_DOWN);

	            handler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                    nextButton.setEnabled(true);
	                    checkPermissionAndStart();
	                }
	            }, 2000);
	        } else {
	            // Profile mode, or a page already read, leaves straight away through the
	            // permission flow.
	            checkPermissionAndStart();
	        }
	    }
	}
	
	private void showPreviousPage() {
	    // Nothing happens on the first page, so the index never falls below 1.
	    if (pageLayout == null || pageIndex == 1) return;

	    pageLayout.setAnimation(slideOutRight());
	    scrollView.removeAllViews();

	    if (pageIndex > 1) {
	        pageIndex--;
	    } else {
	        prevButton.setEnabled(false);
	    }

	    // Back on the intro page the previous button is disabled again; showNextPage enables it on
	    // the next advance.
	    if (pageIndex == 1) {
	        scrollView.addView(buildIntroPage());
	        prevButton.setEnabled(false);
	    } else if (pageIndex == 2) {
	        scrollView.addView(buildRecordPage());
	    } else if (pageIndex == 3) {
	        scrollView.addView(buildSettingsPage());
	    } else if (pageIndex == 4) {
	        scrollView.addView(buildReminderPage());
	    }

	    pageLayout.setAnimation(slideInFromLeft());

	    scrollView.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            scrollView.fullScroll(ScrollView.FOCUS_UP);
	        }
	    }, 300);
	}
	
	private Animation slideInFromRight() {
	    // RELATIVE_TO_PARENT fractions are multiples of the parent's width, so 1.0 to 0.0 slides
	    // in from one full width to the right; the other three helpers use the same scale.
	    TranslateAnimation animate = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT,  1.0f,
	            Animation.RELATIVE_TO_PARENT,  0.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f);
	    return applyAnimationConfig(animate);
	}
	
	private Animation slideInFromLeft() {
	    TranslateAnimation animate = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, -1.0f,
	            Animation.RELATIVE_TO_PARENT,  0.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f);
	    return applyAnimationConfig(animate);
	}
	
	/**
	 * All four slides share this 230 ms accelerating timing.
	 */
	private Animation applyAnimationConfig(Animation a) {
	    a.setDuration(230);
	    a.setInterpolator(new AccelerateInterpolator());
	    return a;
	}
	
	private Animation slideOutLeft() {
	    TranslateAnimation animate = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_PARENT, -1.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f);
	    return applyAnimationConfig(animate);
	}
	
	private Animation slideOutRight() {
	    TranslateAnimation animate = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_PARENT, 1.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f,
	            Animation.RELATIVE_TO_PARENT, 0.0f);
	    return applyAnimationConfig(animate);
	}
	
	private LinearLayout buildReminderPage() {

	    // Each builder replaces pageLayout, so navigation always animates the page on screen; this
	    // page and the settings page use default params without margins.
	    pageLayout = new LinearLayout(this);
	    pageLayout.setBackgroundColor(backgroundColor);
	    pageLayout.setOrientation(LinearLayout.VERTICAL);

	    TextView title = new TextView(this);
	    title.setTextSize(titleTextSize);
	    title.setText(getString(R.string.reminder));
	    title.setTextColor(textColor);

	    TextView reminderText = new TextView(this);
	    reminderText.setTextSize(bodyTextSize - 2);
	    reminderText.setText(getString(R.string.wMsg));
	    reminderText.setTextColor(textColor);

	    TextView footnote = new TextView(this);
	    footnote.setTextSize(bodyTextSize - 2);
	    footnote.setText(getString(R.string.profTutC));
	    footnote.setTextColor(textColor);

	    pageLayout.addView(title);
	    pageLayout.addView(reminderText);
	    pageLayout.addView(footnote);

	    return pageLayout;
	}
	
	private LinearLayout buildSettingsPage() {

	    pageLayout = new LinearLayout(this);
	    pageLayout.setBackgroundColor(backgroundColor);
	    pageLayout.setOrientation(LinearLayout.VERTICAL);

	    TextView title = new TextView(this);
	    title.setTextSize(titleTextSize);
	    title.setText(getString(R.string.settings));
	    title.setTextColor(textColor);

	    TextView description = new TextView(this);
	    description.setTextSize(bodyTextSize - 2);
	    description.setText(getString(R.string.welMsg2) + "\n");
	    description.setTextColor(textColor);

	    TextView powerTitle = new TextView(this);
	    powerTitle.setTextSize(bodyTextSize);
	    powerTitle.setText(getString(R.string.powerST));
	    powerTitle.setTextColor(textColor);

	    TextView powerText = new TextView(this);
	    powerText.setTextSize(bodyTextSize - 2);
	    powerText.setText(getString(R.string.powerS));
	    powerText.setTextColor(textColor);

	    Button moreInfoButton = new Button(this);
	    moreInfoButton.setText(getString(R.string.moreInfo));
	    moreInfoButton.setBackgroundResource(R.drawable.shap_btn_rect_g);
	    moreInfoButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            openHelpPage();
	        }
	    });

	    pageLayout.addView(title);
	    pageLayout.addView(description);
	    pageLayout.addView(powerTitle);
	    pageLayout.addView(powerText);

	    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
	            LayoutParams.WRAP_CONTENT,
	            LayoutParams.WRAP_CONTENT);
	    // Places the help button 20 dip below the power-saving text and 8 dip from the left.
	    buttonParams.setMargins(8 * dipPx, 20 * dipPx, 0, 0);

	    pageLayout.addView(moreInfoButton, buttonParams);

	    return pageLayout;
	}
	
	
	private LinearLayout buildRecordPage() {

	    pageLayout = new LinearLayout(this);
	    pageLayout.setBackgroundColor(backgroundColor);
	    pageLayout.setOrientation(LinearLayout.VERTICAL);

	    TextView title = new TextView(this);
	    title.setTextSize(titleTextSize);
	    title.setText(getString(R.string.recMan));
	    title.setTextColor(textColor);

	    TextView subTitle = new TextView(this);
	    subTitle.setTextSize(bodyTextSize);
	    subTitle.setText(getString(R.string.mcontrol));
	    subTitle.setTextColor(textColor);

	    TextView mainControlText = new TextView(this);
	    mainControlText.setTextSize(bodyTextSize - 2);
	    // The numbered list continues after the image, 1 to 4 here and 5 to 7 below, matching the
	    // numbering of the picture shown between them.
	    mainControlText.setText(
	            " 1. " + getString(R.string.ctrBtn) + "\n" +
	            " 2. " + getString(R.string.PF) + "\n" +
	            " 3. " + getString(R.string.recReport) + "\n" +
	            " 4. " + getString(R.string.hisLog) + " ( " + getString(R.string.drawerT) + " )"
	    );
	    mainControlText.setTextColor(textColor);

	    ImageView image1 = new ImageView(this);
	    image1.setImageResource(R.drawable.ic_launcher_ptu1);

	    TextView mainControlText2 = new TextView(this);
	    mainControlText2.setTextSize(bodyTextSize - 2);
	    mainControlText2.setText(
	            " 5. " + getString(R.string.resetDirect) + "\n" +
	            " 6. " + getString(R.string.saveArc) + "\n" +
	            " 7. " + getString(R.string.viewDet) + "\n"
	    );
	    mainControlText2.setTextColor(textColor);

	    TextView drawerTitle = new TextView(this);
	    drawerTitle.setTextSize(bodyTextSize);
	    drawerTitle.setText(getString(R.string.ctrBtn));
	    drawerTitle.setTextColor(textColor);

	    ImageView drawerImage = new ImageView(this);
	    drawerImage.setImageResource(R.drawable.ic_launcher_ptu2);

	    TextView drawerDescription = new TextView(this);
	    drawerDescription.setTextSize(bodyTextSize - 2);
	    drawerDescription.setText(
	            " 1. " + getString(R.string.addNewPro) + "\n" +
	            " 2. " + getString(R.string.delRec) + "\n" +
	            " 3. " + getString(R.string.editPlan) + "\n" +
	            " 4. " + getString(R.string.openGPS) + "\n" +
	            " 5. " + getString(R.string.info2) + "\n" +
	            " 6. " + getString(R.string.settings) + "\n" +
	            " 7. " + getString(R.string.CBackup) + " / " + getString(R.string.CRestore)
	    );
	    drawerDescription.setTextColor(textColor);

	    TextView archiveTitle = new TextView(this);
	    archiveTitle.setTextSize(bodyTextSize);
	    archiveTitle.setText("\n" + getString(R.string.hisLog));
	    archiveTitle.setTextColor(textColor);

	    TextView archiveDescription = new TextView(this);
	    archiveDescription.setTextSize(bodyTextSize - 2);
	    archiveDescription.setText(
	            " 1. " + getString(R.string.rangeSelect) + "\n" +
	            " 2. " + getString(R.string.archive) + " ( " + getString(R.string.clickable) + " )"
	    );
	    archiveDescription.setTextColor(textColor);

	    ImageView image2 = new ImageView(this);
	    image2.setImageResource(R.drawable.ic_launcher_ptu3);

	    TextView archiveDescription2 = new TextView(this);
	    archiveDescription2.setTextSize(bodyTextSize - 2);
	    archiveDescription2.setText(
	            "* " + getString(R.string.delete1) + ":\n" + getString(R.string.delete1m) +
	            "\n\n* " + getString(R.string.deleteA) + ":\n" + getString(R.string.deleteAm) + "\n"
	    );
	    archiveDescription2.setTextColor(textColor);

	    TextView rangeTitle = new TextView(this);
	    rangeTitle.setTextSize(bodyTextSize);
	    rangeTitle.setText(getString(R.string.rangeSelect));
	    rangeTitle.setTextColor(textColor);

	    TextView rangeDescription = new TextView(this);
	    rangeDescription.setTextSize(bodyTextSize - 2);
	    rangeDescription.setText(
	            " 1. " + getString(R.string.startD) + "\n" +
	            " 2. " + getString(R.string.endD)
	    );
	    rangeDescription.setTextColor(textColor);

	    ImageView image3 = new ImageView(this);
	    image3.setImageResource(R.drawable.ic_launcher_ptu3range);

	    // Views are added title first, then each section's text and image in reading order.
	    pageLayout.addView(title, itemLayoutParams);
	    pageLayout.addView(subTitle, itemLayoutParams);
	    pageLayout.addView(mainControlText, itemLayoutParams);
	    pageLayout.addView(image1, itemLayoutParams);
	    pageLayout.addView(mainControlText2, itemLayoutParams);

	    pageLayout.addView(drawerTitle, itemLayoutParams);
	    pageLayout.addView(drawerImage, itemLayoutParams);
	    pageLayout.addView(drawerDescription, itemLayoutParams);

	    pageLayout.addView(archiveTitle, itemLayoutParams);
	    pageLayout.addView(archiveDescription, itemLayoutParams);
	    pageLayout.addView(image2, itemLayoutParams);
	    pageLayout.addView(archiveDescription2, itemLayoutParams);

	    pageLayout.addView(rangeTitle, itemLayoutParams);
	    pageLayout.addView(rangeDescription, itemLayoutParams);
	    pageLayout.addView(image3, itemLayoutParams);

	    return pageLayout;
	}
	
	private void openProfile() {
	    // Forwards the test result and dip scale received at launch so Profile starts with the
	    // same values.
	    Intent insd = new Intent(getApplicationContext(), Profile.class);
	    insd.putExtra("tut", (byte)11);
	    insd.putExtra("SD", "T");
	    insd.putExtra("testResult", testPassed);
	    insd.putExtra("intpxOfDIP", dipPx);
	    startActivity(insd);
	    // Finishing removes the tutorial from the back stack, so Back from Profile doesn't return
	    // here.
	    finish();
	}
	
	private LinearLayout buildIntroPage() {

	    // Built at start-up and again each time the user navigates back to page 1.
	    pageLayout = new LinearLayout(this);
	    pageLayout.setBackgroundColor(backgroundColor);
	    pageLayout.setOrientation(LinearLayout.VERTICAL);

	    TextView introTitle = new TextView(this);
	    introTitle.setTextSize(titleTextSize);
	    introTitle.setText(getString(R.string.gpsint));
	    introTitle.setTextColor(textColor);

	    TextView introSubtitle = new TextView(this);
	    introSubtitle.setTextSize(bodyTextSize);
	    introSubtitle.setText(getString(R.string.mcontrol));
	    introSubtitle.setTextColor(textColor);

	    ImageView controlImage = new ImageView(this);
	    controlImage.setImageResource(R.drawable.ic_launcher_mtu);

	    TextView controlText1 = new TextView(this);
	    controlText1.setTextSize(bodyTextSize - 2);
	    controlText1.setText(
	            " 1. " + getString(R.string.timer) + "\n" +
	            " 2. " + getString(R.string.resetSav) + "\n" +
	            " 3. " + getString(R.string.startstop) + "\n" +
	            " 4. " + getString(R.string.info) + "\n" +
	            " 5. " + getString(R.string.addInfo) + "\n"
	    );
	    controlText1.setTextColor(textColor);

	    ImageView infoImage = new ImageView(this);
	    infoImage.setImageResource(R.drawable.ic_launcher_mtutt);

	    TextView controlText2 = new TextView(this);
	    controlText2.setTextSize(bodyTextSize - 2);
	    controlText2.setText(
	            " 6. " + getString(R.string.mainInfo) + "\n" +
	            " 7. " + getString(R.string.gpsPosition) + "\n" +
	            " 8. " + getString(R.string.gpsStatus) + "\n" +
	            " 9. " + getString(R.string.settings) + "\n"
	    );
	    controlText2.setTextColor(textColor);

	    TextView distTitle = new TextView(this);
	    distTitle.setTextSize(bodyTextSize);
	    distTitle.setText(getString(R.string.distMeas));
	    distTitle.setTextColor(textColor);

	    ImageView distImage = new ImageView(this);
	    distImage.setImageResource(R.drawable.ic_launcher_dist);

	    TextView distDesc = new TextView(this);
	    distDesc.setTextSize(bodyTextSize - 2);
	    distDesc.setText(
	            " 1. " + getString(R.string.distMeas1) + "\n" +
	            " 2. " + getString(R.string.distMeas2)
	    );
	    distDesc.setTextColor(textColor);

	    pageLayout.addView(introTitle, itemLayoutParams);
	    pageLayout.addView(introSubtitle, itemLayoutParams);
	    pageLayout.addView(controlImage, itemLayoutParams);
	    pageLayout.addView(controlText1, itemLayoutParams);
	    pageLayout.addView(infoImage, itemLayoutParams);
	    pageLayout.addView(controlText2, itemLayoutParams);

	    pageLayout.addView(distTitle, itemLayoutParams);
	    pageLayout.addView(distImage, itemLayoutParams);
	    pageLayout.addView(distDesc, itemLayoutParams);

	    return pageLayout;
	}
			
	/**
	 * The remaining gesture callbacks are unused and return false so only onFling acts.
	 */
	@Override 
    public boolean onDown(MotionEvent event) { 
      return false;
    } 
	 

	@Override 
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) { 
		return false; 
	}
	@Override
    public boolean onSingleTapUp(MotionEvent event) {
      return false;
    }
 
    @Override 
    public void onShowPress(MotionEvent event) {
    	
    }
    
    @Override 
    public void onLongPress(MotionEvent event) {

    }

	/**
	 * Y positions shared by the ScrollView touch listener; touchStartY stays 0 until the first
	 * move event.
	 */
	private int touchStartY;
	private int touchEndY;
   
}
