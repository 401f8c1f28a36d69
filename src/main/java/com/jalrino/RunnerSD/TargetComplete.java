/*
 * Shows the result screen for a finished target. onCreate reads the target text, an optional
 * second target, the altitude and the total time from the launching intent's extras, fills two
 * text views, and wires a share button and a back button. The back button and the hardware back
 * key both go to returnToProfile, which starts the Profile activity and finishes this one. Sharing
 * builds one plain-text message from the same fields and hands it to the system chooser.
 */
package com.jalrino.RunnerSD;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TargetComplete extends BaseActivity {

	/**
	 * Kept as fields so the share click listener, which runs later, can build its text from them.
	 */
	String totalTime;
	String altitude;
	String targetText;
	String secondTargetText; 
	
	//UI			
	private LinearLayout headerLayout;
	    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Replace the default back button operation
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			returnToProfile();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	private void returnToProfile()
	{	
		Intent profile= new Intent(getApplicationContext(), Profile.class);
		startActivity(profile);
		TargetComplete.this.finish();	
	}
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        super.setContentView(R.layout.target_complete);
		
		Intent caller = getIntent();
		Bundle container = null;
		if (caller!=null) {
			container = caller.getExtras(); 
		}		
		// With no extras all four fields stay null.
		if (container!=null) {
			targetText = container.getString("strTarget");
			secondTargetText = container.getString("strTarget2"); 
			// An empty second target leaves the text unchanged; otherwise "A" and "B" become "A",
			// a newline, then " B".
			if (!secondTargetText.equals("")) targetText = targetText + "\n " + secondTargetText;
			altitude = container.getString("mH");
			totalTime = container.getString("time");
		}
		
		headerLayout = (LinearLayout)findViewById(R.id.loHeader); 
		// The header and the back button share the skyblue2 background.
		headerLayout.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		
		ImageView btnShare = (ImageView)findViewById(R.id.imgShare3);
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    String sharedText = getString(R.string.tgComplete) + " \n\n " +
			    targetText + "\n " + getString(R.string.totalTime) + totalTime + "\n " + 
			    getString(R.string.altitude) + ": " + altitude + "\n\n" + getString(R.string.shareSp) + "\n\n\n https://runner.example/mobileApps/runnersd.html";
				Intent intent = new Intent (android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
		        intent.putExtra(android.content.Intent.EXTRA_TEXT,sharedText);
				// createChooser lets the user pick the receiving app each time.
				startActivity(Intent.createChooser(intent, getString(R.string.shareWith)));
			}
		});
		
		ImageView btnBack = (ImageView)findViewById(R.id.btnBack);
		btnBack.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnToProfile();
				 }
		});		
		TextView targetView = (TextView)findViewById(R.id.tvInfo1);
		TextView timeView = (TextView)findViewById(R.id.tvInfo2);
		targetView.setText(targetText);
		// Time and altitude go on one line, separated by ", ".
		timeView.setText(getString(R.string.totalTime) + totalTime + ", " + getString(R.string.altitude) + ": "+altitude);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }	
}
