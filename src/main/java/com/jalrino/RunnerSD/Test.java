/*
 * Runs a startup hardware check that shows its progress and then either continues to the Tutorial
 * activity or asks the user how to go on. onCreate builds the check screen, shows a welcome dialog
 * and starts sendStatistics, whose background thread detects a magnetometer and a GPS provider,
 * clears the missing flags and posts a device report. Pressing OK on the welcome dialog starts a
 * one-second timer that fills the progress bar and then calls showCheckResult, which reads those
 * flags. The flags, sensorInfo and memsize are written by the background thread and read later on
 * the UI thread.
 */
package com.jalrino.RunnerSD;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class Test extends BaseActivity {
	LinearLayout checkLayout;
	String sensorInfo="";
	/**
	 * appType is sent as id2 in the report and as the "ori" extra; density is the whole pixel
	 * count of one dip, set in onCreate.
	 */
	private int density = 1, screenWidth = 0, screenHeight = 0, textSize=20, textColor=Color.DKGRAY, appType=11,  titleTextSize=30;
	int sdkInt=Build.VERSION.SDK_INT,productId=68;
	final Handler UIHandler = new Handler();
	double memsize;
	String sCompass, sGPS, domain="";
	ProgressBar pb;
	/**
	 * Holds four labels: 0 is the title, 1 the compass result, 2 the GPS result and 3 the blinking
	 * status line.
	 */
	TextView [] tv = new TextView[4];
	/**
	 * compassMissing and gpsMissing start true and are only cleared by detection, so an undetected
	 * sensor reads as abnormal; canRetry limits the report to one resend.
	 */
	boolean allPass=true, compassMissing=true, gpsMissing=true, net=false, canRetry=true;
	
	int progress =0;
	/**
	 * Ticks the progress bar; set to null once cancelled, so showCheckResult and onDestroy both
	 * test it before cancelling.
	 */
	private Timer progTimer = new Timer();
	 final Handler handler = new Handler();
     /**
      * Runs on the main thread through handler: ticks 1 to 3 fill the bar (max 3), and the fourth
      * tick, about three seconds after OK, shows the result.
      */
     final Runnable progressTimer = new Runnable() {
         public void run() {
            if(progress<3){
                 pb.setProgress(++progress);
            }else{
            	 showCheckResult();
            }
         }
     };
     /**
      * lparms1 and lparms2 get their dip margins in onCreate and are shared by every layout built
      * here.
      */
     LinearLayout.LayoutParams lparms1 = new LinearLayout.LayoutParams(-1, -2);
     LinearLayout.LayoutParams lparms2 = new LinearLayout.LayoutParams(-1, -2);
    
     


//Check CPU: number of cores and max frequency
private int getNumCores(){
	// Any exception, such as listFiles returning null, falls back to 1 core.
	try{
		File dir = new File("/sys/devices/system/cpu/");
		File[] files = dir.listFiles(new CpuFileFilter());
		return files.length;}   
	catch(Exception e){return 1;}
}

/**
 * Returns the first /proc/cpuinfo line containing "Hardware", or null when no line matches.
 */
private String CPUhardware(){
	String s="";
	try{
		RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
		do{ s=reader.readLine();}
		while(s!=null&&!s.contains("Hardware"));
		reader.close();
	}catch(Exception e){}
	return s;
}

private int getTotalStorageGb(){
	// Block count times block size is computed in long and divided as integers, so 10,000,000
	// blocks of 4096 bytes give 40,960,000,000 bytes and truncate to 38.
	StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
	double totalGb = (long)stat.getBlockCount()*(long)stat.getBlockSize()/1024/1024/1024;
	return (int)totalGb;
}


/**
 * cpuinfo_max_freq holds kHz, so 1800000 becomes 1.8; an unreadable file gives 0.
 */
private double getMaxCpuFreq(){
	double rs=0;
	try {
		RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
		String s = reader.readLine();
		reader.close();
		rs = Double.parseDouble(s);
	} catch (Exception e) {}
	
	return rs/1000000;
}

   /**
    * Reads the first /proc/meminfo line, e.g. "MemTotal: 3891234 kB", and divides the kB value by
    * 1048576 to get about 3.71; memsize keeps 0 on failure.
    */
   private double readTotalMemory() {
	   double ret=0;
       try {
           BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
           String load = reader.readLine();
           String[] toks = load.split("\\s+");
           ret = Double.valueOf(toks[1]).doubleValue()/(1024*1024);
           reader.close();
           memsize = ret;
       } catch (Exception ex) {
       }
       return ret;
   }
private void openContinue(){
	// Stores the sensor part of the report so later screens can read it from the "Profile"
	// preferences.
	SharedPreferences pref = getSharedPreferences("Profile",MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();
	editor.putString("strSensor", sensorInfo);
	editor.commit();
	Intent myIntent = new Intent(getApplicationContext(),Tutorial.class);
	// memsize below 0.3 (about 314,573 kB) or never read sends 0 for "fsdfiiJad", otherwise 1.
	if(memsize<0.3) myIntent.putExtra("fsdfiiJad",0);
	else myIntent.putExtra("fsdfiiJad",1);
	myIntent.putExtra("scrS", Math.min(screenWidth, screenHeight));
	myIntent.putExtra("ori", appType);
	myIntent.putExtra("intpxOfDIP",density);
	myIntent.putExtra("testResult",!gpsMissing);
	startActivity(myIntent);
	// Finishing keeps Back from returning to the check screen.
	finish();
}

private void showWelcomeDialog(){
	LinearLayout linearLayout = new LinearLayout(this);
	linearLayout.setOrientation(LinearLayout.VERTICAL);
	linearLayout.setBackgroundColor(Color.WHITE);
	// The ScrollView keeps the button reachable on short screens, and tapping the content scrolls
	// to the bottom.
	linearLayout.setPadding(0, density*15, 0, 0);final ScrollView sv=new ScrollView(this); sv.setScrollbarFadingEnabled(false); sv.addView(linearLayout);
	int n=2; TextView [] tv = new TextView[n]; for(int j=0; j<n; ++j){tv[j] = new TextView(this); tv[j].setTextColor(textColor);}
	final AlertDialog dialog = new AlertDialog.Builder(this).create();
	// Not cancelable, so only the OK button can close it, and that button is what starts the
	// progress timer.
	dialog.setCancelable(false);

	ImageView iv = new ImageView(this);
	iv.setImageResource(R.drawable.gps_rec);
	
	linearLayout.addView(tv[0],lparms2); linearLayout.addView(iv,lparms1); linearLayout.addView(tv[1],lparms2);
	
	linearLayout.setOnClickListener(new OnClickListener() {public void onClick(View v) {sv.fullScroll(View.FOCUS_DOWN);}});
	
	tv[0].setTextSize(textSize); tv[0].setText(getString(R.string.welcome)+"\n\n"+getString(R.string.intro));
	tv[1].setTextSize(textSize); tv[1].setText(getString(R.string.sigAccuracy));
	
	Button summary = new Button(this);
	summary.setBackgroundResource(R.drawable.shap_btn_rect_b);
	summary.setTextSize(20); summary.setText(getString(R.string.btOk));
    
    summary.setOnClickListener(new OnClickListener() {public void onClick(View v) {dialog.dismiss();
    // Delay 0 and period 1000 ms; the TimerTask runs on the timer's own thread, so it posts to
    // handler to touch views on the main thread.
    progTimer.schedule(new TimerTask() {@Override
    	public void run() {
    	handler.post(progressTimer);}
    }, 0,1000);
    }});
    
    LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(-1, -2);
    lparms.setMargins(8*density, 5*density, 8*density, 15*density); linearLayout.addView(summary, lparms);
	
	dialog.setView(sv, 0, 0, 0, 0); dialog.show();
}


private void showCheckResult(){
	// Marks both lines OK first, then overwrites each one whose missing flag is still set.
	tv[1].setText(sCompass+" : OK"); tv[2].setText(sGPS+" : OK");
	if(progTimer!=null){
		progTimer.cancel(); progTimer.purge(); progTimer=null;
	}
	if(compassMissing){tv[1].setText(sCompass+" : "+getString(R.string.abnormal)); allPass=false;}
	if(gpsMissing){tv[2].setText(sGPS+" : "+getString(R.string.abnormal)); allPass=false;}
	// Stops the blink started in onCreate.
	tv[3].clearAnimation();
	if(!allPass){ tv[3].setText(getString(R.string.comIssue));
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		
		// Button ids are the array indexes: 0 continues to Tutorial, 1 closes the activity.
		OnClickListener btlis = new OnClickListener() {public void onClick(View v) {dialog.dismiss();int i=v.getId();
		
		
		if(i==0){
			openContinue();
		}else if(i==1){
			finish();
		}
		
		}};
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setPadding(0, 20, 0, 20);
		ScrollView sv=new ScrollView(this); sv.addView(linearLayout);
		TextView text = new TextView(this);
		text.setTextSize(textSize);
		text.setTextColor(Color.DKGRAY);
		text.setText(getString(R.string.comIssue));
		
		TextView msg = new TextView(this);
		msg.setTextSize(textSize-3); msg.setTextColor(Color.DKGRAY);
		
		int n=2; Button[] btDialog = new Button[n]; for(int i=0; i<n; ++i){
			btDialog[i] = new Button(this); btDialog[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			btDialog[i].setTextSize(20); btDialog[i].setId(i); btDialog[i].setOnClickListener(btlis);
		}
		// The exit button is hidden unless GPS is missing.
		btDialog[1].setText(getString(R.string.btnExit)); btDialog[1].setVisibility(View.GONE);
		String r="";
		// Compass missing with GPS present: explanation sMis1 and an OK button. GPS missing:
		// explanation sMis, an ignore button and a visible exit button.
		if(compassMissing&&!gpsMissing){
			r+=getString(R.string.sMis1);
			btDialog[0].setText(getString(R.string.btOk));
		}
		if(gpsMissing){r+=getString(R.string.sMis);
		 btDialog[0].setText(getString(R.string.ignore)); 
		 btDialog[1].setVisibility(View.VISIBLE);
		}
		msg.setText(r);
		linearLayout.addView(text,lparms2); linearLayout.addView(msg,lparms1); 
		linearLayout.addView(btDialog[0], lparms1);
		LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(-1, -2); lparms.setMargins(8*density, 10*density, 8*density, 12*density);
		linearLayout.addView(btDialog[1], lparms);
		
		dialog.setView(sv, 0, 0, 0, 0);dialog.setCancelable(false); dialog.show();
	}else {
		
			// Both sensors found, so the app continues without a dialog.
			openContinue();
	}
	
	
}

	
private void resetServerUrl(){
	if(domain.equals("https://stats.example"))domain="https://stats.example";
	else domain="https://stats.example";
}
private void sendStatistics(){
	// Connectivity is sampled once here; with no network the report is built but not sent.
	net=DeviceUtils.isNetworkConnected(this);
	
	new Thread(){
	String stToPub="";
	@SuppressWarnings("deprecation")@Override
	public void run(){
		StringBuilder sensorList = new StringBuilder();
				try{
					SensorManager msensorManager = (SensorManager) Test.this.getSystemService(SENSOR_SERVICE);
					List<Sensor> sensor = null;
					SparseArray<String> listSensor = new SparseArray<String>(30); //Int and String
					int senNumb=0;
					if(msensorManager!=null){
						// A SparseArray keyed by type keeps one entry per sensor type, the last
						// sensor's vendor winning for duplicates.
						sensor = msensorManager.getSensorList(Sensor.TYPE_ALL);
						if(sensor!=null){
							senNumb = sensor.size();
							for(int i=0; i<senNumb; ++i){listSensor.put(sensor.get(i).getType(), sensor.get(i).getVendor());}
						}
					}
					// A magnetic field sensor clears compassMissing on the UI thread; compassMissing and
					// gpsMissing stay true when the hardware is missing, so true means
					// "abnormal".
					if(listSensor.indexOfKey(Sensor.TYPE_MAGNETIC_FIELD)>=0){UIHandler.post(new Runnable() {public void run() {
						try{compassMissing=false;}catch(Exception ee){}
					}	});}
					
					
					// Builds "type^vendor#" per type, e.g. types 1 and 2 with vendors A and B give
					// "1^A#2^B#".
					for(int i=0; i<listSensor.size(); ++i){ 
						int type = listSensor.keyAt(i);
						sensorList.append(type + "^");
						sensorList.append(listSensor.get(type));
						sensorList.append("#");
					}
					// Removes the trailing '#' so the example becomes "1^A#2^B="; with no sensors
					// the field is "null=".
					if(senNumb>0){sensorList.setLength(sensorList.length()-1); sensorList.append("=");}else sensorList.append("null=");
					// Also clears gpsMissing when a GPS provider exists.
					sensorList.append(checkGpsProvider()+"=");
					// sensorInfo keeps only the sensor list and GPS flag, taken before the device
					// fields are appended.
					sensorInfo=sensorList.toString();
					sensorList.append(Build.MANUFACTURER+"=");
					sensorList.append(Build.BRAND+"=");
					sensorList.append(Build.MODEL+"=");
					sensorList.append(Build.DEVICE+"=");
					
					sensorList.append(sdkInt+"="); 
					sensorList.append(productId+"=");
					sensorList.append(getMaxCpuFreq()+"=");
					sensorList.append(getNumCores()+"="); 
					sensorList.append(CPUhardware()+"=");
					sensorList.append(readTotalMemory()+"=");
					sensorList.append(getTotalStorageGb()+"=");
					sensorList.append(screenWidth+"="+screenHeight+"=");
					// Fields are separated by '='; append returns the builder, so the whole report
					// ending in "Statistic" becomes id3.
					stToPub="id1=runnerSD"+"&id2="+appType+"&id3="+sensorList.append("Statistic");
				}catch(Exception e){ stToPub="id1=runnerSD"+"&id2=13&id3="+productId+"&model="+Build.MODEL+"&design="+Build.DEVICE
								+"&errMsg="+Uri.encode("E#S#"+e.toString())+"&apii="+sdkInt;
				}
		
		if(net){
			HttpsURLConnection connection = null;
			// Posts stToPub with 3-second connect and read timeouts; reading one response line
			// completes the exchange before the connection is closed.
			try { URL url = new URL(domain+"/mobileApps/index"); connection = (HttpsURLConnection)url.openConnection();
				connection.setConnectTimeout(3000);connection.setReadTimeout(3000); connection.setDoOutput(true);
				connection.setRequestProperty("connection", "close");
				OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
				osw.write(stToPub); osw.flush();osw.close();
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				br.readLine(); br.close();
			} catch (Exception e) {
				 // On a failed send, switches domain and retries once from the UI thread. canRetry
				 // stops further retries.
				 try{UIHandler.post(new Runnable() {public void run() {try{if(canRetry){resetServerUrl(); canRetry=false; sendStatistics();}
										}catch(Exception e){}}	});}catch(Exception e2){}
			}
			 finally {if (connection != null) {connection.disconnect(); connection = null;}
			}
		}
		}}.start();
	
}

private Animation createBlinkAnimation() {
    // Fades between 30% and full opacity every 500 ms and reverses forever, giving a one-second
    // blink until clearAnimation.
    Animation anim = new AlphaAnimation(0.3f, 1.0f);
    anim.setDuration(500);
    anim.setInterpolator(new LinearInterpolator());
    anim.setRepeatCount(Animation.INFINITE);
    anim.setRepeatMode(Animation.REVERSE);
    anim.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {}
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationEnd(Animation animation) {}});
    return anim;}

/**
 * Called from the background thread in sendStatistics; it clears gpsMissing directly and returns 1
 * or 0 for the report.
 */
public int checkGpsProvider(){LocationManager lm = (LocationManager)this.getSystemService(LOCATION_SERVICE);
	if( lm != null&&lm.getAllProviders()!=null&&lm.getAllProviders().contains(LocationManager.GPS_PROVIDER ) ){ gpsMissing=false; return 1; }
	return 0; 
}

@Override public void onCreate(Bundle savedInstanceState)
{  super.onCreate(savedInstanceState); setContentView(R.layout.test);
   Bundle extras=null;Intent iin= getIntent();
	  if ( iin != null) extras = iin.getExtras();
	  // Screen size comes from the launching intent's "scH" and "scW" extras and stays 0 without
	  // them.
	  if ( extras != null){ screenHeight= extras.getInt("scH");  screenWidth= extras.getInt("scW");  }
   
	SharedPreferences pref = getPreferences(MODE_PRIVATE);
	// The server base URL is read from this activity's own preferences, with a default.
	domain= pref.getString("FEHOIEhhfdfe","https://stats.example");
	
 // Truncated to int, so a scale of 2.625 gives 2.
 density = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

 lparms2.setMargins(8*density, 0, 8*density, 0);
 lparms1.setMargins(8*density, 20, 8*density, 0);
 
  sCompass=getString(R.string.compassS)+"("+getString(R.string.optional)+")";
  sGPS=getString(R.string.gpsS)+"("+getString(R.string.required)+")";
 
   checkLayout = (LinearLayout)this.findViewById(R.id.lotest);
   
   int n=4; for(int j=0; j<n; ++j){tv[j] = new TextView(this); tv[j].setTextColor(textColor);}
   tv[0].setTextSize(titleTextSize); tv[0].setText(getString(R.string.comChecking));
   
   tv[1].setTextSize(19); tv[1].setText(sCompass+" : ...");
   tv[2].setTextSize(19); tv[2].setText(sGPS+" : ...");
   tv[3].setTextSize(textSize); tv[3].setText(getString(R.string.checking)+"  ...");
   tv[3].startAnimation(createBlinkAnimation());
   
   // Screen order is title, status line, progress bar, compass line, GPS line.
   checkLayout.addView(tv[0],lparms2); checkLayout.addView(tv[3],lparms1);
   pb = new ProgressBar(Test.this,null , android.R.attr.progressBarStyleHorizontal);
   pb.setMax(3);
   checkLayout.addView(pb,lparms2);
   checkLayout.addView(tv[1],lparms1); checkLayout.addView(tv[2], lparms1);
   tv[1].setPadding(density*5, density*10, 0, 0);
   tv[2].setPadding(density*5, density*10, 0, 0);
   tv[3].setPadding(0, density*10, 0, 0);
   
   // Sensor detection in sendStatistics runs while the welcome dialog is open, so it usually
   // finishes before the result is shown.
   showWelcomeDialog();
   
   sendStatistics();
 }


@Override
protected void onDestroy() {
	// Cancelling here stops timer ticks from reaching views after the activity is destroyed.
	if(progTimer!=null){
		progTimer.cancel(); progTimer.purge(); progTimer=null;
	}super.onDestroy();
	}
}
