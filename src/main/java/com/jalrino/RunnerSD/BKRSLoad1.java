/*
 * Shows how many records exist on the device, in the local backup tables and in the cloud backup,
 * and lets the user delete either backup or refresh the cloud figures. onCreate reads preferences
 * and intent extras, loadDbCounts counts the database tables and refreshView builds the screen.
 * The cloud actions pass through requestAction, which may first ask for login or a password, and
 * then runAction, which shows a spinner, builds bkToken and starts a SyncThread. That thread's
 * results come back on the handler as syncStatus and the cloud counts, and each repeat of the
 * spinner reads syncStatus to show the outcome.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BKRSLoad1 extends BaseActivity{

	/**
	 * Created with the activity on the main thread, so the tasks SyncThread posts to it run on the
	 * UI thread and write the activity's fields there.
	 */
	final Handler handler = new Handler ();
	/**
	 * Result code of the running operation: 0 while pending, negative for failures, 1 or 2 after a
	 * delete, 10 after a cloud refresh; the spinner listener reads it.
	 */
	int syncStatus = 0;
	/**
	 * delimiter is the middle part of the encoded request, userToken the password from the intent
	 * or the password dialog, and bkToken the encoded request that SyncThread sends.
	 */
	String fallbackKey, delimiter, userToken, bkToken = null;
	LinearLayout contentLayout;
	TextView statusText;
	
	/**
	 * Pivots at half the view's width and height, so the progress icon turns about its centre.
	 */
	private RotateAnimation spinAnimation = new RotateAnimation(0,360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
	private ImageView progressIcon,okIcon,errorIcon;
	ImageButton detailButton;
	
	String serverUrl;
	/**
	 * density is an integer pixels-per-dp factor from the intent and scales every margin and
	 * padding; the count fields feed the three rows of refreshView.
	 */
	int density, profileCount=0,recordCount=0,sps303Count=0,spsN3Count=0,pfCount=0,irCount=0,pgsCount=0,ndbrCount=0,screenWidth;
	/**
	 * lastBackupDate and expiryDate hold preformatted text from the "lbkd21" and "lbkd22"
	 * preferences, or "N/A" when no cloud backup is known.
	 */
	String expiryDate, userKeyPrefix, lastBackupStatus,lastBackupDate,errorLog="";
	SharedPreferences prefs;
	boolean loggedIn;
	int cpCount =0, caCount=0, crCount=0, cnCount = 0;
	long lastBackupTime,expiryTime;
	ScrollView scrollView;
	int baseTextSize = 22;
	/**
	 * Set after a successful refresh so that later builds of the view show a confirmation toast
	 * and scroll down to the cloud section.
	 */
	boolean refreshed = false;
	LinearLayout.LayoutParams topParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams bottomParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	
	/**
	 * Reloads the cloud figures last saved by saveLastBackupPrefs; a missing key yields 0 or
	 * "N/A".
	 */
	private void loadCounts(){
		cpCount = prefs.getInt("intCPCount", 0);caCount = prefs.getInt("intCACount", 0);
		crCount = prefs.getInt("intCRCount", 0);cnCount = prefs.getInt("intCNCount", 0);
		
		lastBackupDate = prefs.getString("lbkd21", "N/A");
		expiryDate = prefs.getString("lbkd22", "N/A");
		}
	
	/**
	 * Shows the title as the dialog text and keeps msg for the positive button, which sends it by
	 * mail together with device details.
	 */
	private void showErrorDialog(String title, final String msg){
		AlertDialog alertDialog=null;
		alertDialog = new AlertDialog.Builder(this)
        	.setMessage(title)
            .setCancelable(false)
        	.setPositiveButton(BKRSLoad1.this.getString(R.string.btOk), new DialogInterface.OnClickListener() {        		
        		@Override
				public void onClick(DialogInterface dialog, int which) {
        			// Appends a separator, the phone model, the app language and the OS release to
        			// the error detail, so the mail carries the device context.
        			String msg2 = msg +"--------\n";
        			try{
        			msg2 += "Phone Model: "+Build.MODEL+"\n";
        			msg2 += "Language: "+BKRSLoad1.this.getString(R.string.TNLanguage)+"\n";
        			msg2 += "Release : "+Build.VERSION.RELEASE+"\n\n";
        			
	        		// ACTION_SENDTO with a mailto URI opens only mail apps; any failure to start
	        		// one is caught and ignored, so the dialog simply closes.
	        		Intent intent = new Intent(Intent.ACTION_SENDTO);
	        		intent.setType("text/plain");
	        		intent.putExtra(Intent.EXTRA_SUBJECT, "[Err: "+BKRSLoad1.this.getString(R.string.app_name)+"]");
	        		intent.putExtra(Intent.EXTRA_TEXT, msg2);
	        		intent.setData(Uri.parse("mailto:support@runner.example"));
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity(intent);        			
	        			}catch(Exception e){}
        			
				}
        		}).setNegativeButton(BKRSLoad1.this.getString(R.string.ignore), null).create();
        alertDialog.show();
		}
	
	/**
	 * Empties the four local backup tables in one transaction and reports through syncStatus: 1 on
	 * success, -2 with the error text in errorLog on failure.
	 */
	private void clearBackupTables(){
		SQLiteDatabase dbMySports = null;
		
		SharedPreferences.Editor editor = prefs.edit();
		SportDbHelper mySportsDbHelper = null;
		try {
			mySportsDbHelper = new SportDbHelper(this, "SP30859.db3", 8);
			dbMySports = mySportsDbHelper.getReadableDatabase();
			// The transaction makes the four deletes all-or-nothing: if one throws, endTransaction
			// in finally rolls back the earlier ones.
			dbMySports.beginTransaction();	
		
			dbMySports.execSQL("DELETE FROM Sp308PFtBK;");
			dbMySports.execSQL("DELETE FROM SP308IRBK;");
			dbMySports.execSQL("DELETE FROM SP308PGSRBK;");
			dbMySports.execSQL("DELETE FROM SP308NDBRBK;");
			
			dbMySports.setTransactionSuccessful();
			// Set before the preference write; the spinner picks it up on its next repeat, since
			// this method runs on the UI thread right after showProgressView.
			syncStatus = 1;
			// "lbkd20" is the local backup status that loadDbCounts reads into lastBackupStatus;
			// "N/A" hides the local delete button on the next build.
			editor.putString("lbkd20", "N/A");
			editor.commit();
		}catch(Exception e3){
			errorLog =  "--E7B--\n"+e3.toString();
			syncStatus = -2;
		}finally{
			if(dbMySports!=null){
				// Commits only if setTransactionSuccessful was reached, and rolls back otherwise.
				dbMySports.endTransaction();
				}
			if(mySportsDbHelper != null)
				mySportsDbHelper.close();
			}
		}

	/**
	 * Concatenates the stored user key prefix, the given text and the password, and passes the
	 * UTF-8 bytes to ByteCodec.encode with the NO_WRAP flag.
	 */
	private String encodeRequest(String txt){
		String userID = userKeyPrefix+ txt + userToken;
		try{
			return new String(ByteCodec.encode(userID.getBytes("UTF-8"), Base64.NO_WRAP),"UTF-8");
			}catch(UnsupportedEncodingException e){
			// An empty result makes runAction set syncStatus to -1.
			return "";
			}
		}
	
	/**
	 * Hands the token, login flag and density back to BKRS, so that screen keeps the session
	 * without asking again, and closes this one.
	 */
	private void goBack(){
		Intent intent = new Intent(this.getApplicationContext(), BKRS.class);
		intent.putExtra("UNPD1235",userToken);
		intent.putExtra("lgi222",loggedIn);
		intent.putExtra("intpxOfDIP",density);
		startActivity(intent);
		finish();
		}
	
	/**
	 * Asks for the password and, on OK, stores it in userToken and resumes the action that
	 * requestAction had to hold back.
	 */
	private void showPasswordDialog(final int action){
		final AlertDialog enterPWDDialog = new AlertDialog.Builder(BKRSLoad1.this).create();
		LinearLayout.LayoutParams margin =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins scale with density; with density 3, 15*density gives 45 px at each side.
		margin.setMargins(15*density, 0, 15*density, 5*density);
		
		TextView txt = new TextView(BKRSLoad1.this);
		txt.setText(getString(R.string.enterPWD));
		txt.setTextSize(20);
		txt.setPadding(15*density, 20*density,15*density, 0);
        
        final EditText passwordInput = new EditText(BKRSLoad1.this);
        passwordInput.setTextSize(20);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Button btnOk = new Button(BKRSLoad1.this);
        btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
        btnOk.setTextSize(20);
        btnOk.setText(getString(R.string.btOk));
        btnOk.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Whatever was typed is used, including an empty string, because runAction is
        		// called directly and skips the check in requestAction.
        		userToken = passwordInput.getText().toString();
        		runAction(action);
         		enterPWDDialog.dismiss();
	            }
	     	});
        LinearLayout loginLayout = new LinearLayout(this);
        loginLayout.setOrientation(LinearLayout.VERTICAL);
        loginLayout.setBackgroundColor(0xffffffff);
        loginLayout.setPadding(0,0,0, 20*density);
        loginLayout.addView(txt);
        loginLayout.addView(passwordInput,margin);
        loginLayout.addView(btnOk,margin);

        enterPWDDialog.setView(loginLayout,0,0,0,0);
		enterPWDDialog.show();
	
	}
	
	/**
	 * Shown when the user is not logged in; its only button dismisses the dialog and leaves for
	 * the login screen.
	 */
	private void showLoginPrompt(){
		final AlertDialog dlgAsk = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams margin =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		margin.setMargins(15*density, 15*density, 15*density,5*density);

		LinearLayout.LayoutParams margin2 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		margin2.setMargins(15*density, 0, 15*density,0);

		TextView txtAsk = new TextView(this);
		txtAsk.setTextColor(0xff000000);
		txtAsk.setTextSize(baseTextSize);
		txtAsk.setText(getString(R.string.saveToNW));

		TextView txtNotice = new TextView(this);
		txtNotice.setTextColor(0xff000000);
		txtNotice.setTextSize(baseTextSize-4);
		txtNotice.setText(getString(R.string.askLogin));


		Button btnOk = new Button(BKRSLoad1.this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgAsk.dismiss();
				openLogin();
			}
		});
		LinearLayout dlgLayout = new LinearLayout(this);
		dlgLayout.setOrientation(LinearLayout.VERTICAL);
		dlgLayout.setBackgroundColor(0xffffffff);
		dlgLayout.setPadding(0,20*density,0, 20*density);

		dlgLayout.addView(txtAsk,margin2);
		dlgLayout.addView(txtNotice,margin);
		dlgLayout.addView(btnOk,margin);

		dlgAsk.setView(dlgLayout,0,0,0,0);
		dlgAsk.show();

	}

	/**
	 * Moves to the login screen, passing density on, and finishes this activity.
	 */
	private void openLogin(){
		Intent myIntent = new Intent(this.getApplicationContext(), CLDAcc.class);
		myIntent.putExtra("intpxOfDIP",density);
		startActivity(myIntent);
		finish();
	}

	/**
	 * Replaces the content with a spinner that polls syncStatus on each repeat. Callers start
	 * their work only after this, so the listener is already in place and no earlier result is
	 * left for it.
	 */
	private void showProgressView(){
		syncStatus = 0;
		contentLayout.removeAllViews();
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		final FrameLayout frmLayout = new FrameLayout(this);
		frmLayout.setLayoutParams(fillParams);
		
		progressIcon = new ImageView(this);
		progressIcon.setImageResource(R.drawable.progress);
		progressIcon.setScaleType(ImageView.ScaleType.CENTER);

		okIcon = new ImageView(this);
		okIcon.setImageResource(R.drawable.confirm_ok);
		okIcon.setScaleType(ImageView.ScaleType.CENTER);
		okIcon.setVisibility(View.GONE);
		
		errorIcon = new ImageView(this);
		errorIcon.setImageResource(R.drawable.orange_err);
		errorIcon.setScaleType(ImageView.ScaleType.CENTER);
		errorIcon.setVisibility(View.GONE);
		
		statusText = new TextView(this);
		statusText.setTextSize(25);
		
		detailButton = new ImageButton(this);
		detailButton.setBackgroundResource(R.drawable.shap_btn_rect_g);
		detailButton.setImageResource(R.drawable.detail);
		detailButton.setVisibility(View.GONE);
		// After a cloud delete, rebuilds the table view from the preferences that the status 2
		// branch has just cleared.
		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentLayout.removeAllViews();
				refreshView();
			}
		});
		
		FrameLayout.LayoutParams detailParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		detailParams.gravity=Gravity.BOTTOM| Gravity.RIGHT;
		
		frmLayout.addView(progressIcon);
		frmLayout.addView(okIcon);
		frmLayout.addView(errorIcon);
		frmLayout.addView(statusText);
		frmLayout.addView(detailButton,detailParams);
		
		contentLayout.addView(frmLayout);
		
		// 750 ms per turn and 27 repeats give about 20 s of polling: 27 repeat callbacks, and none
		// after the last turn.
		spinAnimation.setDuration(750);
		spinAnimation.setRepeatCount(27);        
		spinAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
		spinAnimation.setFillEnabled(true);
		spinAnimation.setFillAfter(true);
		progressIcon.startAnimation(spinAnimation);
		
		// the sync status is polled on every repeat of the spinner
		spinAnimation.setAnimationListener(new Animation.AnimationListener(){
		    @Override
		    public void onAnimationStart(Animation animation)
		    {
		    	}
		    @Override
		    public void onAnimationEnd(Animation animation)
		    {
		    	}

		    @Override
		    public void onAnimationRepeat(Animation animation)
		    {
		    	// Still pending; the spinner keeps turning until the next repeat.
		    	if(syncStatus==0){
					return;
					}
		    	// A code without a case, for example one sent by the server and parsed by
		    	// SyncResultTask, leaves the spinner running until its repeats run out.
		    	switch(syncStatus){
		    	// -1 covers no network, an empty request token, an empty or unreadable reply and
		    	// any failure in SyncThread; -2 a failed local delete.
		    	case -1:case -2:case -8:
		    		progressIcon.clearAnimation();
		    		progressIcon.setVisibility(View.GONE);
		    		errorIcon.setVisibility(View.VISIBLE);
		    		statusText.setText(getString(R.string.error));
		    		
					break;
		    	case -4:
		    		progressIcon.clearAnimation();
		    		progressIcon.setVisibility(View.GONE);
		    		errorIcon.setVisibility(View.VISIBLE);
		    		statusText.setVisibility(View.VISIBLE);		    		
		    		statusText.setText(getString(R.string.lgfail));
		    		// Clears the password so that the next cloud action opens the password dialog
		    		// again.
		    		userToken = null;
		    		
		    		break;
		    	case -6:
		    		progressIcon.clearAnimation();
		    		progressIcon.setVisibility(View.GONE);
		    		errorIcon.setVisibility(View.VISIBLE);
		    		statusText.setVisibility(View.VISIBLE);
		    		statusText.setText(getString(R.string.accDisableTemp));
					
		    		userToken = null;
		    		
					break;
		    	case 1:
		    		progressIcon.clearAnimation();
		    		progressIcon.setVisibility(View.GONE);
		    		okIcon.setVisibility(View.VISIBLE);
		    		statusText.setText(getString(R.string.delBKConf));
		    		
					break;
		    	case 2:
		    		progressIcon.clearAnimation();
		    		progressIcon.setVisibility(View.GONE);
		    		okIcon.setVisibility(View.VISIBLE);
		    		statusText.setText(getString(R.string.delBKConf));
		    		detailButton.setVisibility(View.VISIBLE);
		    		
		    		// Cloud backup deleted: stores "N/A" dates and zero counts.
		    		saveLastBackupPrefs(true);
					break;
		    	case 10:
		    		progressIcon.clearAnimation();
		    		// Saves the counts and times that SyncResultTask wrote into the fields, then
		    		// rebuilds the view; refreshView reads them back from the preferences through
		    		// loadCounts.
		    		saveLastBackupPrefs(false);		//save to shared pref
		    		refreshed = true;
		    		contentLayout.removeAllViews();	//reload view
		    		refreshView();
		    		
					break;
		    	}
		    }
		});
	}
	
	/**
	 * Asks for confirmation; the local backup is cleared on the spot, while the cloud backup goes
	 * through requestAction with action 7.
	 */
	private void showDeleteConfirm(final boolean localBackup){
		final AlertDialog dlgAsk = new AlertDialog.Builder(BKRSLoad1.this).create();

		LinearLayout.LayoutParams margin =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		margin.setMargins(15*density, 20*density, 15*density, 25*density);	
		LinearLayout.LayoutParams margin2 =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		margin2.setMargins(15*density, 20*density, 15*density, 0);

		TextView txtAsk = new TextView(BKRSLoad1.this);
		txtAsk.setText(getString(R.string.confirmDelbk));
		txtAsk.setTextSize(20);

		Button btnOk = new Button(BKRSLoad1.this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(localBackup){
					// The progress view has to exist first: clearBackupTables sets syncStatus, and
					// showProgressView would reset it to 0.
					showProgressView();
					clearBackupTables();
				} else{
					requestAction(7);
				}
				
				dlgAsk.dismiss();
			}
		});

		LinearLayout dlgLayout = new LinearLayout(BKRSLoad1.this);
		dlgLayout.setOrientation(LinearLayout.VERTICAL);
		dlgLayout.setBackgroundColor(0xffffffff);

		dlgLayout.addView(txtAsk, margin2);
		dlgLayout.addView(btnOk, margin);

		dlgAsk.setView(dlgLayout,0,0,0,0);
		dlgAsk.show();
		}
	
	/**
	 * Clears nothing itself, so callers remove the old views first; it rebuilds three titled
	 * sections from the count fields and the saved cloud preferences.
	 */
	private void refreshView(){
		loadCounts();
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The IDs are given in the button loop below: 100 deletes the local backup, 101
				// the cloud backup, 102 refreshes.
				switch (v.getId()) {
				case 100:
					showDeleteConfirm(true);
					break;
				case 101:
					showDeleteConfirm(false);
					break;
				case 102:
					requestAction(8);
					break;
				
				default:
					break;
					}
				}
			};
		
        LinearLayout[] tableRow =new LinearLayout[3];
		TextView[] data =new TextView[6];
		for(int i=0; i<3;i++){
			tableRow[i]= new LinearLayout(this);
			tableRow[i].setOrientation(LinearLayout.HORIZONTAL);
			tableRow[i].setPadding(0, 0, 0, 0);
		}
		
		for(int i=0; i<6;i++){
			data[i]= new TextView(this);
			data[i].setTextSize(baseTextSize-3);
			data[i].setPadding(10*density, 0,0,0);
		}
		
		// Once the view is set after a refresh, the toast shows on every later build.
		if(refreshed){
			 Toast.makeText(this,getString(R.string.refresh)+" - OK", Toast.LENGTH_SHORT).show();
			 
			// The delay lets the new views be laid out before scrolling to the bottom, where the
			// cloud section sits.
			scrollView.postDelayed(new Runnable(){public void run(){scrollView.fullScroll(ScrollView.FOCUS_DOWN);}}, 500);
		}
		
		// Integer division comes first: a screenWidth of 1000 gives 333*2 = 666 px for the label
		// column.
		data[0].setMinWidth(screenWidth/3*2);
		data[2].setMinWidth(screenWidth/3*2);
		data[4].setMinWidth(screenWidth/3*2);
		
		data[0].setText(getString(R.string.PF) +"\n" +getString(R.string.archive)+"\n" + getString(R.string.TRec) + "\n"+ getString(R.string.TNoteC));
		data[2].setText(getString(R.string.PF) +"\n" +getString(R.string.archive)+"\n" + getString(R.string.TRec) + "\n"+ getString(R.string.TNoteC));
		data[4].setText(getString(R.string.PF) +"\n" +getString(R.string.archive)+"\n" + getString(R.string.TRec) + "\n"+ getString(R.string.TNoteC));
		
		// Local data row: the profile size from preferences, then the counts from three database
		// tables.
		data[1].setText(profileCount+"\n"+recordCount+"\n"+sps303Count+"\n"+spsN3Count);
		data[3].setText(pfCount+"\n"+irCount+"\n"+pgsCount+"\n"+ndbrCount);
		data[5].setText(cpCount+"\n"+caCount+"\n"+crCount+"\n"+ cnCount);
		
		tableRow[0].addView(data[0]);tableRow[0].addView(data[1]);
		tableRow[1].addView(data[2]);tableRow[1].addView(data[3]);
		tableRow[2].addView(data[4]);tableRow[2].addView(data[5]);
		
		TextView[] header =new TextView[3];
		View[] headerBar = new View[3];
		
		for(int i=0; i<3;i++){
			header[i] = new TextView(this);
			header[i].setTextSize(baseTextSize);
			header[i].setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
			
			headerBar[i] = new View(this);
			headerBar[i].setBackgroundColor(0xff000000);
		}
		
		header[0].setText(R.string.RecInfo);
		header[1].setText(R.string.LcBk);
		header[2].setText(R.string.ClBk);
		
		TextView[] dlButtons =new TextView[2];
		TextView[] otherButtons =new TextView[3];
		
		for(int i=0; i<3;i++){
			otherButtons[i] = new TextView(this);
			otherButtons[i].setBackgroundResource(R.drawable.shap_btn_rect_g);
			// IDs 100 to 102 match the cases of the shared listener above.
			otherButtons[i].setId(i+100);
			otherButtons[i].setOnClickListener(listener);
			otherButtons[i].setTextSize(baseTextSize-3);
			otherButtons[i].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		}
		
		for(int i=0; i<2;i++){
			dlButtons[i] = new TextView(this);
			dlButtons[i].setTextColor(Color.parseColor("#006400"));
			dlButtons[i].setPadding(10*density, 0, 0,0);
			dlButtons[i].setTextSize(baseTextSize-3);
			// Only the first two action buttons, the two delete buttons, get their text in this
			// loop; the third is labelled "refresh" below.
			otherButtons[i].setText(R.string.delete);
		}
		
		otherButtons[2].setText(R.string.refresh);
		
		dlButtons[0].setText(getString(R.string.lstBK)+": "+lastBackupStatus+" ");
		
		String bkDate = getString(R.string.lstBK)+": "+lastBackupDate+"\n";		
		bkDate +=getString(R.string.expDate)+": "+expiryDate;

		dlButtons[1].setText(bkDate);
		
		header[1].setPadding(5*density, 20*density, 0,0);
		header[2].setPadding(5*density,20*density, 0,0);
		
		contentLayout.addView(header[0]);
		contentLayout.addView(headerBar[0],new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
		contentLayout.addView(tableRow[0]);
		
		contentLayout.addView(header[1]);
		contentLayout.addView(headerBar[1],new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
		contentLayout.addView(tableRow[1]);
		contentLayout.addView(dlButtons[0]);
		contentLayout.addView(otherButtons[0],bottomParams);
		
		contentLayout.addView(header[2]);
		contentLayout.addView(headerBar[2],new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
		contentLayout.addView(tableRow[2]);
		contentLayout.addView(dlButtons[1]);
		contentLayout.addView(otherButtons[1],bottomParams);
		
		contentLayout.addView(otherButtons[2],bottomParams);
		
		// endsWith is used because the text holds a label before the status; a local backup status
		// of "N/A" hides its delete button, and so does a cloud date of "N/A" below.
		if(lastBackupStatus.endsWith("N/A")){
			otherButtons[0].setVisibility(View.GONE);
			}
		
		if(lastBackupDate.endsWith("N/A")){
			otherButtons[1].setVisibility(View.GONE);
			}
		
	}
	
	/**
	 * Gate for cloud actions: without login the login prompt replaces the action; without a
	 * password the dialog asks for one and then calls runAction itself.
	 */
	private void requestAction(int action){
		if(!loggedIn){
	     	showLoginPrompt();
	     	return;
	    	}
	     
	    if( userToken == null || userToken.equals("")){
	     	showPasswordDialog(action);
	     	return;
	    	}

		runAction(action);
		}
	
	/**
	 * Shows the spinner first, so that syncStatus is 0 and the listener is in place, then builds
	 * the token and starts the request.
	 */
	private void runAction(int action){
		showProgressView();
		bkToken = encodeRequest(delimiter);
		
		if(bkToken.equals("")){
			syncStatus = -1;
			}
		
		// 7 deletes the cloud backup and 8 refreshes its figures; SyncThread picks the endpoint
		// and body from the boolean.
		switch(action){
		case 7:
			syncWithServer(false);
			break;
		case 8:
			syncWithServer(true);
			break;
		}
		}
	
	/**
	 * Writes the cloud backup state to preferences: clear stores "N/A" and zeros, otherwise the
	 * current count fields and the formatted times.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveLastBackupPrefs(boolean clear){
		
		SharedPreferences.Editor editor = prefs.edit();
		if(clear){
			editor.putString("lbkd21","N/A");//insert user's backup prefs
			editor.putString("lbkd22", "N/A");
			editor.putInt("intCPCount", 0);editor.putInt("intCACount", 0);
			editor.putInt("intCRCount", 0);
		} else{
			// If the cloud holds no records at all, the dates are stored as "N/A", which also
			// hides the cloud delete button, but the zero counts are still written.
			int count = cpCount+caCount+crCount +cnCount;
			
			if(count==0){
				editor.putString("lbkd21",  "N/A");//insert user's backup prefs
		        editor.putString("lbkd22", "N/A");
		        }else{
		        	Calendar calendar = Calendar.getInstance();
		            
		        	// lastBackupTime and expiryTime are in seconds and Calendar takes
		        	// milliseconds, hence the factor 1000.
		        	calendar.setTimeInMillis(lastBackupTime*1000L);
		        	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd  yyyy, HH:mm");
		        	editor.putString("lbkd21", dateFormat.format(calendar.getTime()));//insert user's backup prefs
		        	calendar.setTimeInMillis(expiryTime*1000L);
		        	editor.putString("lbkd22", dateFormat.format(calendar.getTime()));//insert user's backup prefs
		        	}
			editor.putInt("intCPCount", cpCount);editor.putInt("intCACount", caCount);
			editor.putInt("intCRCount", crCount);
			}
        
		// The fourth count is written in both branches, as 0 when clearing.
		editor.putInt("intCNCount", clear?0:cnCount);
		editor.commit();
		}
	
	/**
	 * Without a network, syncStatus is set to -1 right away for the spinner to report; otherwise
	 * the result comes back later through the handler.
	 */
	private void syncWithServer(boolean refresh){
		if(!DeviceUtils.isNetworkConnected(this)){
			Toast.makeText(this,getString(R.string.nonetwork),Toast.LENGTH_SHORT).show();
			syncStatus =-1;
			return;
			}
		else{
			SyncThread aThread = new SyncThread(this, refresh);
			aThread.start();
			}
		}
	
	/**
	 * Loads the local backup status and the row counts of seven tables: three local data tables
	 * and four local backup tables.
	 */
	private void loadDbCounts(){
		profileCount =prefs.getInt("btyProfileSize", 0);
				
		lastBackupStatus =prefs.getString("lbkd20", "N/A");
		
		SQLiteDatabase dbMySports = null;
		Cursor cursor = null;
		SportDbHelper mySportsDbHelper = null;
		// Counts stay 0 for any query that did not complete, so the view still builds after an
		// error.
		int[] dbCt = new int[7];
		String[] selectSql = new String[7];
		selectSql[0] = String.format("select count(1) from %s;)","SP308R");
		selectSql[1] = String.format("select count(1) from %s;)","SPS3N");
		selectSql[2] = String.format("select count(1) from %s;)","SPS303");
		selectSql[3] = String.format("select count(1) from %s;)","Sp308PFtBK");
		selectSql[4] = String.format("select count(1) from %s;)","SP308IRBK");
		selectSql[5] = String.format("select count(1) from %s;)","SP308NDBRBK");
		selectSql[6] = String.format("select count(1) from %s;)","SP308PGSRBK");
		
		try {
			mySportsDbHelper = new SportDbHelper(this, "SP30859.db3", 8);
			dbMySports = mySportsDbHelper.getReadableDatabase();
				
			// Each table gets its own count query and cursor, closed before the next one is
			// opened.
			for(int i=0; i<7;i++){
				cursor = dbMySports.rawQuery(selectSql[i], null);
				cursor.moveToFirst();
				dbCt[i] = cursor.getInt(0);
				cursor.close();
				}
		}catch(Exception e){
			// Counts read before the failing query are kept; the rest stay 0.
			showErrorDialog(getString(R.string.error1),"--E8B1--\n"+e.toString());
		}finally{
			if(cursor!=null)
				cursor.close();
			if(mySportsDbHelper != null)
				mySportsDbHelper.close();
				}
		// Index order follows selectSql: 5 is the NDBR table and 6 the PGS table.
		recordCount = dbCt[0];
		spsN3Count = dbCt[1];
		sps303Count = dbCt[2];
		
		pfCount = dbCt[3];
		irCount = dbCt[4];
		ndbrCount = dbCt[5];
		pgsCount = dbCt[6];
		}
	
	/**
	 * Reads the settings and session extras, sets margins and the back button, then counts the
	 * tables and builds the view, in that order, because refreshView shows the counts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bkrestore_act1);
		
		// The server base URL falls back to a default when no URL is stored.
		prefs = getSharedPreferences("Profile", 0);
        userKeyPrefix = prefs.getString("UNPD1240", "");
        
        delimiter = prefs.getString("fc46Vv","fc46Vv");
        fallbackKey =  prefs.getString("fc4___AA_VGF","fc4___AA_VGF");
        serverUrl = prefs.getString("FEHOIEhhfdfe",  "https://runner.example");
       
        final Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) {
        	extras = intent.getExtras();
        	}
        
        // Without extras, loggedIn is false, userToken null and density and screenWidth 0, which
        // makes every scaled margin 0.
        if (extras != null) {
        	loggedIn = extras.getBoolean("lgi222");
        	userToken = extras.getString("UNPD1235");
        	density = extras.getInt("intpxOfDIP");
        	screenWidth = extras.getInt("SW1");
        	} 

        contentLayout = (LinearLayout)findViewById(R.id.loMain);
        scrollView =   (ScrollView) findViewById(R.id.scrollView1);
        
        
        // Needs density from the extras, so it must come after the extras are read.
        bottomParams.setMargins(8*density, 0, 8*density,3*density);
        topParams.setMargins(8*density, 3*density, 8*density, 0);
        
        ImageView backButton = (ImageView)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
        
        loadDbCounts();
        
        refreshView();
	}
	
	/**
	 * Only the first back event goes to goBack; key repeats from holding the key go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{       
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
		{
			goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
