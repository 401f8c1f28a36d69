/*
 * Runs the server account screen: it shows Login and Register buttons or, when the stored profile
 * says the user is signed in, the account details with actions to verify the email, edit name and
 * email, log out, change the password or delete the account. Each action validates its dialog
 * input, joins the fields into a payload, encodes it with ByteCodec into requestData, and
 * sendRequest posts it over HTTPS on a worker thread. The worker hands the server's numeric status
 * back through mainHandler into resultCode. The spinner started by showResultAnimation polls
 * resultCode on each turn to show the outcome and update the session fields. Profile fields live
 * in the "Profile" shared preferences, and saveProfile writes them back before back navigation
 * returns to the Profile activity.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * The action codes listed below are the requestType values sendRequest accepts and sends as id2;
 * the status values the server returns into resultCode are a separate numbering, handled in
 * showResultAnimation.
 */
public class CLDAcc extends BaseActivity
{	
	//Action code:
	//00: Login
	//01: Register
	//02: Modify profile
	//03: Send verification mail
	//04: Change password
	//05: Forgot password. Send email for reset password request
	//06: Clear server side records and delete account
	
	String delimiter;
	String cryptKey;
	/**
	 * appKey and appSecret are read from preferences in onCreate and placed directly before and
	 * after requestData inside the id3 form value.
	 */
	String appKey;
	String appSecret;
	/**
	 * Backup statistics parsed from a login response with status 2 and persisted by
	 * saveAccountState; they keep their previous values when the statistics part does not split
	 * into six fields.
	 */
	int cpCount;
	int caCount;
	int crCount;
	int cnCount;
	/**
	 * firstTime and lastTime are counted in seconds; saveAccountState multiplies them by 1000
	 * before formatting.
	 */
	long firstTime;
	long lastTime;
	/**
	 * These input fields are reassigned by whichever dialog was built last, so click handlers read
	 * the widgets of the dialog that is currently open.
	 */
	EditText nameInput;
	EditText uidInput;
	EditText pwdInput;
	EditText emailInput;
	LinearLayout container;
	/**
	 * Icons of the result view, recreated by every showResultAnimation call; once a result is
	 * handled, the success or the error icon is made visible and the spinner is hidden.
	 */
	private ImageView progressIcon;
	private ImageView okIcon;
	private ImageView errIcon;
	/**
	 * Base URL to which sendRequest appends the account path; it is read from preferences with a
	 * built-in default.
	 */
	String serverUrl;
	/**
	 * Pending name and email from the edit dialog, copied into userName and userEmail only when
	 * status 3 arrives.
	 */
	String newName;
	String newEmail;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Holds the most recently shown login, register, forgot-password, change-password or delete
	 * dialog, so that dialog's own button handler, or the forgot-password link, can dismiss it.
	 */
	private AlertDialog dialog;
	/**
	 * The profile fields below mirror the "Profile" preferences read in onCreate; saveProfile
	 * writes them back before leaving.
	 */
	SharedPreferences prefs;
	String userId;
	String userName;
	String userEmail;
	boolean emailVerified;
	boolean loggedIn;
	boolean rememberLogin;
	long lastSyncTime;
	/**
	 * Encoded payload of the current action; it must be set before sendRequest, because the worker
	 * thread reads it when it builds the form body.
	 */
	String requestData = "";
	/**
	 * 0 means no answer yet. During a request only the main thread writes it, directly from
	 * sendRequest when there is no network and otherwise through Runnables posted to mainHandler,
	 * so the animation callbacks read it on that same thread.
	 */
	int resultCode = 0;
	/**
	 * Password held in memory, received from the launching intent and handed back to Profile in
	 * openProfile; null or empty makes the account actions open showPasswordPrompt first.
	 */
	String password = null;
	/**
	 * New password waiting for status 4, when it replaces password.
	 */
	String newPassword = null;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the main thread; the worker thread uses it to hand results back.
	 */
	final Handler mainHandler = new Handler(); 
	//0: Normal
	//1: Login
	//2: Register
	//3: Dialog showing
	int pendingAction = 0;
	/**
	 * While true, back goes to Profile; showResultAnimation clears it and only some result codes
	 * set it again, otherwise back rebuilds the login buttons.
	 */
	boolean ready = true;
	/**
	 * One shared LayoutParams instance: the builders call setMargins on it through local aliases,
	 * so every view added with it takes the margins that were set last.
	 */
	LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	/**
	 * Pixels per dip from the launching intent; 0 when the extra is missing, which makes every
	 * computed margin and padding 0 and gives the small account buttons zero size.
	 */
	int dipScale = 0;
	/**
	 * Read as a byte extra and clamped to the range 15 to 20 by showAccountInfo.
	 */
	int fontSize = 0;
	/**
	 * One animation object is reused by every showResultAnimation call, and each call replaces its
	 * listener.
	 */
	private RotateAnimation spinAnimation = new RotateAnimation(0f, +360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bkrestore_acc1);
		Intent srcIntent = getIntent();
		Bundle srcBundle = null;
		if(srcIntent != null)
			srcBundle = srcIntent.getExtras();
		// Without extras, dipScale, password and fontSize keep their defaults of 0, null and 0.
		if(srcBundle != null)
		{
			dipScale = srcBundle.getInt("intpxOfDIP");
			password = srcBundle.getString("UNPD1235");
			fontSize = srcBundle.getByte("btyFontSize");
		}
		prefs = getSharedPreferences("Profile", Context.MODE_PRIVATE);
		userId = prefs.getString("UNPD1240", "");
		userName = prefs.getString("UNKD1234", "");
		userEmail = prefs.getString("UNPD1236", "");
		emailVerified = prefs.getBoolean("UNPD1239", false);
		loggedIn = prefs.getBoolean("UNPD1237", false);
		rememberLogin = prefs.getBoolean("UNPD1241", false);
		// Long.parseLong throws NumberFormatException if the stored sync time is not numeric; when
		// the key is absent it reads "0".
		lastSyncTime = Long.parseLong(prefs.getString("UNPD1238", "0"));
		// Each of these four settings defaults to its own key string when the key is absent.
		delimiter = prefs.getString("fc46Vv", "fc46Vv");
		cryptKey = prefs.getString("fc4___AA_VGF", "fc4___AA_VGF");
		appKey = prefs.getString("EDZHNE", "EDZHNE");
		appSecret = prefs.getString("TEDEDZHNh", "TEDEDZHNh");
		serverUrl = prefs.getString("FEHOIEhhfdfe", "https://accounts.example");
		ImageView imgBack = (ImageView)findViewById(R.id.btnBack);
		imgBack.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v) 
			{
				goBack();
			}
		});
		container = (LinearLayout)findViewById(R.id.lobk_acc_m);
		// Nothing is built if the layout has no container view.
		if(container != null)
		{
			if(loggedIn)
			{
				showAccountInfo();
			}
			else
			{
				// On a new instance pendingAction still holds its initial 0, so this path adds
				// only the two buttons and opens no dialog.
				if(pendingAction == 1)
				{
					showLoginButtons();
					showLoginDialog();
				}
				else
				{
					showLoginButtons();
					if(pendingAction == 2)
						showRegisterDialog();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only the first back event is handled here; auto-repeats from a held key fall through to
		// the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * While ready is true this leaves for Profile; otherwise a result view is showing, so the
	 * container is cleared and rebuilt with the login buttons, whatever loggedIn holds.
	 */
	private void goBack()
	{
		if(ready)
		{
			openProfile();
			pendingAction = 0;
		}
		else
		{
			pendingAction = 0;
			container.removeAllViews();
			showLoginButtons();
		}
	}
	
	/**
	 * Persists the profile first so Profile reads current values, hands the in-memory password
	 * back under the same extra key onCreate reads, and finishes this activity.
	 */
	private void openProfile()
	{
		saveProfile();
		Intent profileIntent = new Intent(getApplicationContext(), Profile.class);
		profileIntent.putExtra("SD", "CLDA");
		profileIntent.putExtra("UNPD1235", password);
		startActivity(profileIntent);
		finish();
	}
	
	/**
	 * Writes the same keys onCreate reads. When logged out every field is blanked and the sync
	 * time is set to "0", so a later onCreate shows the login buttons; commit writes synchronously
	 * before the Profile activity starts.
	 */
	private void saveProfile()
	{
		SharedPreferences.Editor editor = getSharedPreferences("Profile", Context.MODE_PRIVATE).edit();
		editor.putBoolean("UNPD1237", loggedIn);
		if(loggedIn){
			editor.putString("UNPD1240", userId);
			editor.putString("UNKD1234", userName);
			editor.putString("UNPD1236", userEmail);
			editor.putBoolean("UNPD1239", emailVerified);
			editor.putBoolean("UNPD1241", rememberLogin);
		}else{
			editor.putString("UNPD1240", "");
			editor.putString("UNKD1234", "");
			editor.putString("UNPD1236", "");
			editor.putBoolean("UNPD1239", false);
			editor.putBoolean("UNPD1241", false);
		}
		editor.putString("UNPD1238", loggedIn?String.valueOf(lastSyncTime):"0");
		editor.commit();
	}
	
	/**
	 * Stores the backup statistics: logout zeroes the counts and writes "N/A" for both times. On
	 * the login path, times are seconds, so a firstTime of 1700 becomes 1700000 ms before it is
	 * formatted with the default locale and time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveAccountState(boolean logout)
	{
		SharedPreferences.Editor editor = prefs.edit();
		int cnValue;
		if(logout)
		{
			editor.putString("lbkd21", "N/A");
			editor.putString("lbkd22", "N/A");
			editor.putInt("intCPCount", 0);
			editor.putInt("intCACount", 0);
			editor.putInt("intCRCount", 0);
			cnValue = 0;
		}
		else
		{
			// A sum of 0 means no backups are recorded, so no time is formatted.
			if((cpCount + caCount + crCount + cnCount) == 0)
			{
				editor.putString("lbkd21", "N/A");
				editor.putString("lbkd22", "N/A");
			}
			else
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(firstTime * 1000);
				SimpleDateFormat format = new SimpleDateFormat("MMM dd  yyyy, HH:mm");
				editor.putString("lbkd21", format.format(calendar.getTime()));
				calendar.setTimeInMillis(lastTime * 1000);
				editor.putString("lbkd22", format.format(calendar.getTime()));
			}
			editor.putInt("intCPCount", cpCount);
			editor.putInt("intCACount", caCount);
			editor.putInt("intCRCount", crCount);
			cnValue = cnCount;
		}
		// intCNCount is written on both paths, from cnValue.
		editor.putInt("intCNCount", cnValue);
		editor.commit();
	}
	
	/**
	 * Sends action 3 with id, password, email and languageTag. A blank stored email does nothing,
	 * and a missing password opens the prompt and returns, so verify has to be tapped again after
	 * the password is entered.
	 */
	private void verifyEmail()
	{
		resultCode = 0;
		if(userEmail.trim().equals(""))
			return;
		if(password == null || password.equals(""))
		{
			showPasswordPrompt();
			return;
		}
		// Fields are joined with the same literal separator that every payload in this class uses;
		// languageTag is not declared in this class.
		String rawIdAndEmail = userId + "fc46Vv" + password + "fc46Vv" + userEmail + "fc46Vv" + languageTag;
		try 
		{
			// UTF-8 is a charset every Java platform must support, so this catch is not reached in
			// practice.
			requestData = new String(ByteCodec.encode(rawIdAndEmail.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
		}
		// sendRequest runs before showResultAnimation: with no network it sets resultCode to -1 at
		// once, and the first repeat reports that.
		sendRequest(3);
		showResultAnimation();	
	}
	
	/**
	 * Sets ready and pendingAction back to their idle values and appends Login and Register
	 * buttons to the container without clearing it, so callers clear it first when needed. The
	 * shared listener tells the two buttons apart by their ids 1023 and 1024.
	 */
	private void showLoginButtons()
	{
		ready = true;
		pendingAction = 0;
		OnClickListener btLoginOrRegisterListener = new ImageView.OnClickListener()
		{
			public void onClick(View v) 
			{
				if(container == null)
					return;
				if(v.getId() == 1023)
				{
					pendingAction = 1;
					showLoginDialog();
				}
				else
				{
					pendingAction = 2;
					showRegisterDialog();
				}
			}
		};
		LinearLayout.LayoutParams btParams = fullWidthParams;
		// This call changes the shared fullWidthParams that both buttons are then added with.
		btParams.setMargins(8 * dipScale, 10 * dipScale, 8 * dipScale, 10 * dipScale);
		
		Button btLogin = new Button(this);
		btLogin.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btLogin.setTextSize(32);
		btLogin.setText(getString(R.string.login));
		btLogin.setOnClickListener(btLoginOrRegisterListener);
		btLogin.setId(1023);
		
		Button btRegister = new Button(this);
		btRegister.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btRegister.setTextSize(32);
		btRegister.setText(getString(R.string.register));
		btRegister.setOnClickListener(btLoginOrRegisterListener);
		btRegister.setId(1024);
		
		container.addView(btLogin, fullWidthParams);
		container.addView(btRegister, fullWidthParams);
	}
	
	@SuppressLint("RtlHardcoded")
	private void showLoginDialog()
	{
		LinearLayout.LayoutParams linearParams = fullWidthParams;
		linearParams.setMargins(8 * dipScale, 0, 8 * dipScale, 3 * dipScale);
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(3 * dipScale, 0, 0, 0);
		LinearLayout uidLayout = new LinearLayout(this);
		uidLayout.setBackgroundColor(Color.WHITE);
		TextView uidLabel = new TextView(this);
		uidLabel.setText(getString(R.string.uid));
		uidLabel.setTextSize(20);
		uidInput = new EditText(this);
		uidInput.setTextSize(20);
		uidInput.setText(userId);
		uidInput.setSingleLine(true);
		uidLayout.addView(uidLabel);
		uidLayout.addView(uidInput, inputParams);
		LinearLayout pwdLayout = new LinearLayout(this);
		pwdLayout.setBackgroundColor(Color.WHITE);
		TextView pwdLabel = new TextView(this);
		pwdLabel.setText(getString(R.string.pwd));
		pwdLabel.setTextSize(20);
		pwdInput = new EditText(this);
		pwdInput.setTextSize(20);
		pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwdLayout.addView(pwdLabel);
		pwdLayout.addView(pwdInput, inputParams);
		Button btLogin = new Button(this);
		btLogin.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btLogin.setTextSize(20);
		btLogin.setText(getString(R.string.login));
		btLogin.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v)
			{
				resultCode = 0;
				// The id is trimmed, but the password is sent exactly as typed.
				userId = uidInput.getText().toString().trim();
				password = pwdInput.getText().toString();
				if(validateLoginCredentials(userId, password))
				{
					String rawIdAndPwd = userId + "fc46Vv" + password;
					try
					{
						requestData = new String(ByteCodec.encode(rawIdAndPwd.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
					}
					sendRequest(0);
					showResultAnimation();
					dialog.dismiss();
				}
			}
		});
		TextView lbForgotPwd = new TextView(this);
		lbForgotPwd.setText(getString(R.string.forgotPwd));
		lbForgotPwd.setBackgroundColor(Color.WHITE);
		lbForgotPwd.setTextColor(Color.GRAY);
		lbForgotPwd.setPadding(0, 3 * dipScale, 15 * dipScale, 5 * dipScale);
		lbForgotPwd.setGravity(Gravity.RIGHT);
		lbForgotPwd.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The login dialog is closed before the forgot-password dialog overwrites the
				// dialog field.
				dialog.dismiss();
				showForgotPasswordDialog();
			}
		});
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.WHITE);
		dialogLayout.setPadding(0, 20, 0, 0);
		dialogLayout.addView(uidLayout, fullWidthParams);
		dialogLayout.addView(pwdLayout, fullWidthParams);
		dialogLayout.addView(btLogin, fullWidthParams);
		dialogLayout.addView(lbForgotPwd);
		// Kept in the field so the login button handler can dismiss it.
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(dialogLayout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Name, id and password are required and marked with an asterisk, while the email may be
	 * blank. The OK handler copies every field into the profile fields before validating, so a
	 * rejected attempt still leaves them changed.
	 */
	private void showRegisterDialog()
	{
		LinearLayout.LayoutParams linearParams = fullWidthParams;
		linearParams.setMargins(8 * dipScale, 0, 8 * dipScale, 0);
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(8 * dipScale, 0, 8 * dipScale, 20 * dipScale);
		LinearLayout nameLayout = new LinearLayout(this);
		nameLayout.setBackgroundColor(Color.WHITE);
		TextView nameLable = new TextView(this);
		nameLable.setText(getString(R.string.name) + "*");
		nameLable.setTextSize(20);
		nameInput = new EditText(this);
		nameInput.setTextSize(20);
		nameInput.setText(userName);
		nameInput.setSingleLine(true);
		nameLayout.addView(nameLable);
		nameLayout.addView(nameInput, fullWidthParams);
		LinearLayout uidLayout = new LinearLayout(this);
		uidLayout.setBackgroundColor(Color.WHITE);
		TextView uidLabel = new TextView(this);
		uidLabel.setText(getString(R.string.uid) + "*");
		uidLabel.setTextSize(20);
		uidInput = new EditText(this);
		uidInput.setTextSize(20);
		uidInput.setText(userId);
		uidInput.setSingleLine(true);
		uidLayout.addView(uidLabel);
		uidLayout.addView(uidInput, fullWidthParams);
		LinearLayout pwdLayout = new LinearLayout(this);
		pwdLayout.setBackgroundColor(Color.WHITE);
		TextView pwdLabel = new TextView(this);
		pwdLabel.setText(getString(R.string.pwd) + "*");
		pwdLabel.setTextSize(20);
		pwdInput = new EditText(this);
		pwdInput.setTextSize(20);
		pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwdLayout.addView(pwdLabel);
		pwdLayout.addView(pwdInput, fullWidthParams);
		LinearLayout emailLayout = new LinearLayout(this);
		emailLayout.setBackgroundColor(Color.WHITE);
		TextView emailLabel = new TextView(this);
		emailLabel.setText(getString(R.string.email));
		emailLabel.setTextSize(20);
		emailInput = new EditText(this);
		emailInput.setTextSize(20);
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInput.setText(userEmail);
		emailLayout.addView(emailLabel);
		emailLayout.addView(emailInput, fullWidthParams);
		Button btOk = new Button(this);
		btOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btOk.setTextSize(20);
		btOk.setText(getString(R.string.btOk));
		btOk.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v)
			{
				resultCode = 0;
				userName = nameInput.getText().toString().trim();
				userId = uidInput.getText().toString().trim();
				password = pwdInput.getText().toString();
				userEmail = emailInput.getText().toString().trim();
				if(validateRegistration(userName, userId, password, userEmail))
				{
					// The register payload order is id, password, name, email, languageTag; the email
					// may be empty.
					String rawIdPwdNameEmail = userId + "fc46Vv" + password + "fc46Vv" + userName + "fc46Vv" + userEmail + "fc46Vv" + languageTag;
					try 
					{
						requestData = new String(ByteCodec.encode(rawIdPwdNameEmail.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
					}
					catch (UnsupportedEncodingException e) 
					{
					}
					sendRequest(1);
					showResultAnimation();
					dialog.dismiss();
				}
			}
		});
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.WHITE);
		dialogLayout.setPadding(0, 5 * dipScale, 0, 0);
		dialogLayout.addView(nameLayout, fullWidthParams);
		dialogLayout.addView(uidLayout, fullWidthParams);
		dialogLayout.addView(pwdLayout, fullWidthParams);
		dialogLayout.addView(emailLayout, fullWidthParams);
		dialogLayout.addView(btOk, inputParams);
		// The ScrollView lets the four rows and the button scroll when they are taller than the
		// dialog.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(dialogLayout);
		dialogBuilder = new AlertDialog.Builder(this);
		dialog = dialogBuilder.create();
		dialog.setView(scrollView, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Asks for an email and sends action 5 with the email and languageTag; validateEmailAddress
	 * rejects an empty entry and one without text on both sides of an @.
	 */
	private void showForgotPasswordDialog()
	{
		LinearLayout.LayoutParams linearParams = fullWidthParams;
		linearParams.setMargins(8 * dipScale, 0, 8 * dipScale, 12 * dipScale);
		// linearParams1 gives the label and the input a 12 dip top margin.
		LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearParams1.setMargins(8 * dipScale, 12 * dipScale, 8 * dipScale, 0);
		TextView lbEmail = new TextView(this);
		lbEmail.setText(getString(R.string.enterEmail));
		lbEmail.setTextSize(20);
		emailInput = new EditText(this);
		emailInput.setTextSize(20);
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInput.setText(userEmail);
		Button btOk = new Button(this);
		btOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btOk.setTextSize(20);
		btOk.setText(getString(R.string.btOk));
		btOk.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v)
			{
				resultCode = 0;
				userEmail = emailInput.getText().toString().trim();
				if(validateEmailAddress(userEmail))
				{
					String rawEmail = userEmail + "fc46Vv" + languageTag;
					try 
					{
						requestData = new String(ByteCodec.encode(rawEmail.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
					}
					catch (UnsupportedEncodingException e) 
					{
					}
					sendRequest(5);
					showResultAnimation();
					dialog.dismiss();
				}
			}
		});
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.WHITE);
		dialogLayout.addView(lbEmail, linearParams1);
		dialogLayout.addView(emailInput, linearParams1);
		dialogLayout.addView(btOk, fullWidthParams);
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(dialogLayout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Uses a local dialog, so the dialog field keeps whatever it held. If neither name nor email
	 * changed, OK only closes; otherwise it needs a password, sends action 2 with id, password,
	 * new name and new email, and leaves newName and newEmail for the status 3 handler.
	 */
	private void showEditProfileDialog()
	{
		final AlertDialog dialog1 = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams linearParams = fullWidthParams;
		linearParams.setMargins(8 * dipScale, 0, 8 * dipScale, 0);
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(8 * dipScale, 0, 8 * dipScale, 20 * dipScale);
		LinearLayout nameLayout = new LinearLayout(this);
		nameLayout.setBackgroundColor(Color.WHITE);
		TextView lbName = new TextView(this);
		lbName.setText(getString(R.string.name));
		lbName.setTextSize(20);
		nameInput = new EditText(this);
		nameInput.setTextSize(20);
		nameInput.setText(userName);
		nameInput.setSingleLine(true);
		nameLayout.addView(lbName);
		nameLayout.addView(nameInput, fullWidthParams);
		LinearLayout emailLayout = new LinearLayout(this);
		emailLayout.setBackgroundColor(Color.WHITE);
		TextView lbEmail = new TextView(this);
		lbEmail.setText(getString(R.string.email));
		lbEmail.setTextSize(20);
		emailInput = new EditText(this);
		emailInput.setTextSize(20);
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInput.setText(userEmail);
		emailLayout.addView(lbEmail);
		emailLayout.addView(emailInput, fullWidthParams);
		Button btOk = new Button(this);
		btOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btOk.setTextSize(20);
		btOk.setText(getString(R.string.btOk));
		btOk.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v)
			{
				newName = nameInput.getText().toString().trim();
				newEmail = emailInput.getText().toString().trim();
				if(!newName.equals(userName) || !newEmail.equals(userEmail))
				{
					// With no password, the prompt opens and this method returns before dismiss,
					// so the edit dialog stays open and OK can be pressed again after the password
					// is entered.
					if(password == null || password.equals(""))
					{
						showPasswordPrompt();
						return;
					}
					resultCode = 0;
					// A blank name or a malformed email shows a toast and keeps the dialog open;
					// an empty email passes.
					if(!validateNameAndEmail(newName, newEmail))
						return;
					String rawUidPwdNameEmail = userId + "fc46Vv" + password + "fc46Vv" + newName + "fc46Vv" + newEmail;
					try 
					{
						requestData = new String(ByteCodec.encode(rawUidPwdNameEmail.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
					}
					catch (UnsupportedEncodingException e) 
					{
					}
					sendRequest(2);
					showResultAnimation();
				}
				dialog1.dismiss();
			}
		});
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.WHITE);
		dialogLayout.setPadding(5 * dipScale, 10 * dipScale, 5 * dipScale, 0);
		dialogLayout.addView(nameLayout, fullWidthParams);
		dialogLayout.addView(emailLayout, fullWidthParams);
		dialogLayout.addView(btOk, inputParams);
		dialog1.setView(dialogLayout, 0, 0, 0, 0);
		dialog1.show();
	}
	
	/**
	 * Old password and confirmation use local inputs, while the new one goes into the pwdInput
	 * field. The payload order is id, new password, old password, sent as action 4; newPassword is
	 * held until status 4 confirms it.
	 */
	private void showChangePasswordDialog()
	{
		LinearLayout.LayoutParams linearParams = fullWidthParams;
		linearParams.setMargins(8 * dipScale, 0, 8 * dipScale, 0);
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(8 * dipScale, 0, 8 * dipScale, 20 * dipScale);
		LinearLayout oldPwdLayout = new LinearLayout(this);
		oldPwdLayout.setBackgroundColor(Color.WHITE);
		TextView lbOldPwd = new TextView(this);
		lbOldPwd.setText(getString(R.string.oldPWD));
		lbOldPwd.setTextSize(20);
		final EditText oldPwdInput = new EditText(this);
		oldPwdInput.setTextSize(20);
		oldPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		oldPwdLayout.addView(lbOldPwd);
		oldPwdLayout.addView(oldPwdInput, fullWidthParams);
		LinearLayout newPwdLayout = new LinearLayout(this);
		newPwdLayout.setBackgroundColor(Color.WHITE);
		TextView lbNewPwd = new TextView(this);
		lbNewPwd.setText(getString(R.string.newPWD));
		lbNewPwd.setTextSize(20);
		pwdInput = new EditText(this);
		pwdInput.setTextSize(20);
		pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPwdLayout.addView(lbNewPwd);
		newPwdLayout.addView(pwdInput, fullWidthParams);
		LinearLayout confirmPwdLayout = new LinearLayout(this);
		confirmPwdLayout.setBackgroundColor(Color.WHITE);
		TextView lbConfirmPwd = new TextView(this);
		lbConfirmPwd.setText(getString(R.string.newPWD));
		lbConfirmPwd.setTextSize(20);
		final EditText confirmPwdInput = new EditText(this);
		confirmPwdInput.setTextSize(20);
		confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPwdLayout.addView(lbConfirmPwd);
		confirmPwdLayout.addView(confirmPwdInput, fullWidthParams);
		Button btOk = new Button(this);
		btOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btOk.setTextSize(20);
		btOk.setText(getString(R.string.changePasswd));
		btOk.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v)
			{
				resultCode = 0;
				final String oldPwd = oldPwdInput.getText().toString();
				newPassword = pwdInput.getText().toString();
				final String confirmPwd = confirmPwdInput.getText().toString();
				if(validateNewPassword(oldPwd, newPassword, confirmPwd))
				{
					String rawIdNewPwdOldPwd = userId + "fc46Vv" + newPassword + "fc46Vv" + oldPwd;
					try 
					{
						requestData = new String(ByteCodec.encode(rawIdNewPwdOldPwd.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
					}
					catch (UnsupportedEncodingException e) 
					{
					}
					sendRequest(4);
					showResultAnimation();
					dialog.dismiss();
				}
			}
		});
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.WHITE);
		dialogLayout.setPadding(5 * dipScale, 10 * dipScale, 5 * dipScale, 10 * dipScale);
		dialogLayout.addView(oldPwdLayout, fullWidthParams);
		dialogLayout.addView(newPwdLayout, fullWidthParams);
		dialogLayout.addView(confirmPwdLayout, fullWidthParams);
		dialogLayout.addView(btOk, inputParams);
		dialogBuilder = new AlertDialog.Builder(this);
		dialog = dialogBuilder.create();
		dialog.setView(dialogLayout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Only stores the typed text in password and does not repeat the action that opened it. The
	 * local pwdInput shadows the field, so the field keeps the widget of the previous dialog.
	 */
	private void showPasswordPrompt()
	{
		final AlertDialog dialog1 = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams linearParams = fullWidthParams;
		linearParams.setMargins(8 * dipScale, 0, 8 * dipScale, 0);
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(8 * dipScale, 0, 8 * dipScale, 20 * dipScale);
		TextView lbPrompt = new TextView(this);
		lbPrompt.setText(getString(R.string.enterPWD));
		lbPrompt.setTextSize(20);
		final EditText pwdInput = new EditText(this);
		pwdInput.setTextSize(20);
		pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button btOk = new Button(this);
		btOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btOk.setTextSize(20);
		btOk.setText(getString(R.string.btOk));
		btOk.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v) 
			{
				// An empty entry is stored as it is, so the next action prompts again.
				password = pwdInput.getText().toString();
				dialog1.dismiss();
			}
		});
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.WHITE);
		dialogLayout.setPadding(5 * dipScale, 10 * dipScale, 5 * dipScale, 0);
		dialogLayout.addView(lbPrompt, fullWidthParams);
		dialogLayout.addView(pwdInput, fullWidthParams);
		dialogLayout.addView(btOk, inputParams);
		dialog1.setView(dialogLayout, 0, 0, 0, 0);
		dialog1.show();
	}
	
	@SuppressLint("RtlHardcoded")
	private void showDeleteAccountDialog()
	{
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearParams.setMargins(8 * dipScale, 0, 8 * dipScale, 15 * dipScale);
		TextView lbPrompt = new TextView(this);
		lbPrompt.setText(getString(R.string.deleteAcc));
		lbPrompt.setTextSize(20);
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.BLACK);
		TextView lbWarn = new TextView(this);
		lbWarn.setText(getString(R.string.deleteAccConfirmWarn));
		lbWarn.setTextSize(15);
		lbWarn.setPadding(5, 10, 5, 5);
		final CheckBox checkBox = new CheckBox(this);
		checkBox.setText(getString(R.string.deleteAccConfirmDeclare));
		checkBox.setTextColor(Color.DKGRAY);
		Button btOk = new Button(this);
		btOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btOk.setTextSize(20);
		btOk.setText(getString(R.string.btOk));
		btOk.setOnClickListener(new ImageView.OnClickListener()
		{
			public void onClick(View v) 
			{
				if(!checkBox.isChecked())
					return;
				if(password == null || password.equals(""))
				{
					showPasswordPrompt();
				}
				else
				{
					resultCode = 0;
					if(validateLoginCredentials(userId, password))
					{
						String rawUidAndPwd = userId + "fc46Vv" + password;
						try 
						{
							requestData = new String(ByteCodec.encode(rawUidAndPwd.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
						}
						catch (UnsupportedEncodingException e) 
						{
						}
						sendRequest(6);
						showResultAnimation();
						dialog.dismiss();
					}
				}
			}
		});
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setBackgroundColor(Color.WHITE);
		dialogLayout.setPadding(10 * dipScale, 20 * dipScale, 10 * dipScale, 0);
		dialogLayout.addView(lbPrompt);
		dialogLayout.addView(lineView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		dialogLayout.addView(lbWarn);
		dialogLayout.addView(checkBox);
		dialogLayout.addView(btOk, linearParams);
		dialog = new AlertDialog.Builder(this).create();
		dialog.setView(dialogLayout, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Appends the account view to the container: a title, then name, id and email, then the email
	 * status with a verify button shown only while unverified and a change button, then log out,
	 * change password and delete. Each clickable view gets an id from 100 to 104, and the shared
	 * listener switches on it.
	 */
	private void showAccountInfo()
	{
		// Example: a passed size of 12 becomes 15 and 24 becomes 20; the title uses 5 more than
		// the clamped size.
		if(fontSize < 15)
			fontSize = 15;
		if(fontSize > 20)
			fontSize = 20;
		OnClickListener btListener = new ImageView.OnClickListener()
		{
			public void onClick(View v)
			{
				switch(v.getId())
				{
					case 100: //Verify email
						verifyEmail();
						break;
					case 101: //Change name and email
						showEditProfileDialog();
						break;
					case 102: //Log out
						// Log out clears the statistics with saveAccountState(true), then calls
						// goBack; with ready true this runs saveProfile, which blanks the stored
						// profile because loggedIn is now false.
						loggedIn = false;
						saveAccountState(true);
						goBack();
						break;
					case 103: //Change password
						showChangePasswordDialog();
						break;
					case 104: //Delete account
						showDeleteAccountDialog();
						break;
				}
			}
		};
		LinearLayout.LayoutParams linearParams = fullWidthParams;
		linearParams.setMargins(8 * dipScale, 10 * dipScale, 8 * dipScale, 10 * dipScale);
		// Fixed size of 78 by 30 dip for the small verify and change buttons.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(78 * dipScale, 30 * dipScale);
		buttonParams.setMargins(10 * dipScale, 3 * dipScale, 0, 3 * dipScale);
		String verTick;
		if(emailVerified)
			verTick = getString(R.string.iconTick);
		else
			verTick = "N/A";
		TextView lbMainTitle = new TextView(this);
		lbMainTitle.setText(R.string.accInfo);
		lbMainTitle.setTextSize(fontSize + 5);
		lbMainTitle.setPadding(5 * dipScale, 0, 0, 0);
		View lineView = new View(this);
		lineView.setBackgroundColor(Color.BLACK);
		String text = getString(R.string.name) + ": " + userName + "\n";
		text += getString(R.string.uid) + ": " + userId + "\n";
		text += getString(R.string.email) + ": ";
		// A blank email is shown as N/A.
		if(userEmail.trim().equals(""))
			text += "N/A";
		else
			text += userEmail;
		TextView lbInfo = new TextView(this);
		lbInfo.setText(text);
		lbInfo.setTextSize(fontSize);
		lbInfo.setPadding(10 * dipScale, 0, 0, 0);
		LinearLayout verLayout = new LinearLayout(this);
		verLayout.setBackgroundColor(Color.WHITE);
		TextView lbVer = new TextView(this);
		lbVer.setText(getString(R.string.validEmail) + ": ");
		lbVer.setPadding(10 * dipScale, 0, 0, 0);
		lbVer.setTextSize(fontSize);
		TextView verificationSign = new TextView(this);
		verificationSign.setText(verTick);
		verificationSign.setTextSize(fontSize);
		TextView btChanageInfo = new TextView(this);
		btChanageInfo.setBackgroundResource(R.drawable.shap_btn_rect_g);
		btChanageInfo.setTextSize(fontSize);
		btChanageInfo.setPadding(0, 0, 0, 0);
		btChanageInfo.setText(getString(R.string.change));
		btChanageInfo.setId(101);
		btChanageInfo.setGravity(Gravity.CENTER);
		btChanageInfo.setOnClickListener(btListener);
		verLayout.addView(lbVer);
		verLayout.addView(verificationSign);
		if(!emailVerified)
		{
			TextView btVerify = new TextView(this);
			btVerify.setBackgroundResource(R.drawable.shap_btn_rect_g);
			btVerify.setTextSize(fontSize);
			btVerify.setPadding(0, 0, 0, 0);
			btVerify.setText(getString(R.string.verifyEmail));
			btVerify.setId(100);
			btVerify.setGravity(Gravity.CENTER);
			btVerify.setOnClickListener(btListener);
			verLayout.addView(btVerify, buttonParams);
		}
		verLayout.addView(btChanageInfo, buttonParams);
		View lineView1 = new View(this);
		lineView1.setBackgroundColor(Color.BLACK);
		Button btLogout = new Button(this);
		btLogout.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btLogout.setTextSize(fontSize);
		btLogout.setText(getString(R.string.logout));
		btLogout.setId(102);
		btLogout.setOnClickListener(btListener);
		Button btChangePassword = new Button(this);
		btChangePassword.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btChangePassword.setTextSize(fontSize);
		btChangePassword.setText(getString(R.string.changePasswd));
		btChangePassword.setId(103);
		btChangePassword.setOnClickListener(btListener);
		Button btDeleteAccount = new Button(this);
		btDeleteAccount.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btDeleteAccount.setTextSize(fontSize);
		btDeleteAccount.setText(getString(R.string.deleteAcc));
		btDeleteAccount.setId(104);
		btDeleteAccount.setOnClickListener(btListener);
		container.addView(lbMainTitle);
		container.addView(lineView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		container.addView(lbInfo);
		container.addView(verLayout);
		container.addView(lineView1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		LinearLayout.LayoutParams btParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The larger top margin sets the log out button apart from the info block.
		btParams.setMargins(8 * dipScale, 60 * dipScale, 8 * dipScale, 10 * dipScale);
		container.addView(btLogout, btParams);
		container.addView(btChangePassword, fullWidthParams);
		container.addView(btDeleteAccount, fullWidthParams);
	}
	
	/**
	 * Replaces the container with a frame that holds the spinner, hidden success and error icons
	 * and two status texts, then starts spinAnimation. Clearing ready and setting pendingAction to
	 * 3 means back rebuilds the login buttons until a result code sets ready again.
	 */
	private void showResultAnimation()
	{	
		ready = false;
		pendingAction = 3;
		container.removeAllViews();
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		FrameLayout iconframe = new FrameLayout(this);
		iconframe.setLayoutParams(linearParams);
		
		progressIcon = new ImageView(this);
		progressIcon.setImageResource(R.drawable.progress);
		progressIcon.setScaleType(ImageView.ScaleType.CENTER);
		
		okIcon = new ImageView(this);
		okIcon.setImageResource(R.drawable.confirm_ok);
		okIcon.setScaleType(ImageView.ScaleType.CENTER);
		okIcon.setVisibility(View.GONE);
		
		errIcon = new ImageView(this);
		errIcon.setImageResource(R.drawable.orange_err);
		errIcon.setScaleType(ImageView.ScaleType.CENTER);
		errIcon.setVisibility(View.GONE);
		
		final TextView statusText = new TextView(this);
		statusText.setTextSize(25);
		final TextView secondTimeMessage = new TextView(this);
		secondTimeMessage.setTextSize(18);
		secondTimeMessage.setTextColor(Color.DKGRAY);
		
		iconframe.addView(progressIcon);
		iconframe.addView(okIcon);
		iconframe.addView(errIcon);
		iconframe.addView(statusText);
		iconframe.addView(secondTimeMessage);
		
		container.addView(iconframe);
		
		// 1500 ms per turn with 10 repeats gives 11 turns, so the result is checked about every
		// 1.5 s for roughly 16.5 s.
		spinAnimation.setDuration(1500);
		spinAnimation.setRepeatCount(10);
		spinAnimation.setInterpolator(new AccelerateInterpolator(0.5f));
		spinAnimation.setFillEnabled(true);
		// setFillAfter keeps the spinner at its last rotation after the animation ends.
		spinAnimation.setFillAfter(true);
		
		progressIcon.startAnimation(spinAnimation);
		spinAnimation.setAnimationListener(new AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				//No answer from the server before the animation finished
				if(resultCode == 0)
				{
					// This handler acts only on 0, so a non-zero code that arrives after the last
					// repeat leaves the view as it is.
					progressIcon.clearAnimation();
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.nErr));
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				// Called between turns, with the server statuses rather than the action codes.
				// Each handled code stops the spinner, shows the matching icon and message and
				// updates the session fields; 0 keeps spinning, and a code not listed changes
				// nothing.
				switch(resultCode)
				{
				case 0: //Background thread is doing processing
					return;
				case 1: //Create account success
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.createAccSuccess));
					loggedIn = true;
					ready = true;
					break;
				case 2: //Login success
					// Persists the statistics parsed from the login response.
					saveAccountState(false);
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					secondTimeMessage.setVisibility(View.GONE);
					statusText.setText(getString(R.string.loginSuccess));
					loggedIn = true;
					ready = true;
					break;
				case 3: //Update profile success
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.modSuccess));
					ready = true;
					// newEmail is compared before userEmail is overwritten, so a changed address
					// marks the email unverified.
					if(!newEmail.equals(userEmail)) //Email changed
						emailVerified = false;
					userEmail = newEmail;
					userName = newName;
					break;
				case 4: //Change password success
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.modSuccess));
					ready = true;
					password = newPassword;
					break;
				case 5:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.clearRecord));
					ready = true;
					// Status 5 marks the user signed out; back still goes to Profile because ready
					// is true, and saveProfile then blanks the stored profile.
					loggedIn = false;
					break;
				case 6: //Send email for reset password request success
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					// ready stays false here, so back rebuilds the login buttons instead of
					// leaving.
					statusText.setText(getString(R.string.resetPwdEmail));
					break;
				case 7:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.reverifyEmailDone));
					ready = true;
					emailVerified = true;
					break;
				case 8:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.reverifyEmail));
					ready = true;
					break;
				case 9:
					okIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.btOk));
					ready = true;
					loggedIn = true;
					break;
				case -1: //-1: Network error
				case -8:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					secondTimeMessage.setVisibility(View.GONE);
					statusText.setText(getString(R.string.networkErr));
					// A signed-in user stays signed in, and back returns to Profile. Clearing the
					// password makes the next account action prompt for it again.
					ready = loggedIn;
					password = null;
					break;
				case -2: //-2: Duplicate account
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(String.format(getString(R.string.dulplicateAccount), userId));
					// ready stays false and the password is dropped, so back returns to the login
					// buttons.
					password = null;
					break;
				case -3: //-3: Duplicate email address
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.dulplicateEmail));
					ready = true;
					password = null;
					break;
				case -4:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.networkErr));
					// Signs the user out but leaves ready false, so back rebuilds the login
					// buttons.
					loggedIn = false;
					password = null;
					break;
				case -5:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.resetEarly));
					ready = true;
					break;
				case -6:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.accDisableTemp));
					// As with -4, the user is signed out and back rebuilds the login buttons.
					loggedIn = false;
					password = null;
					break;
				case -7:
					errIcon.setVisibility(View.VISIBLE);
					progressIcon.clearAnimation();
					progressIcon.setVisibility(View.GONE);
					statusText.setText(getString(R.string.mailError));
					ready = true;
					// Here return and the other cases' break both simply end the handler.
					return;
				}
			}
		});
	}
	
	/**
	 * The checks run in order and the first failure picks the toast: blanks, id characters, id
	 * length over 20, email format, then password strength. Example: the id "ab c" fails the
	 * character check before its length is looked at.
	 */
	private boolean validateRegistration(String name, String userId, String password, String email)
	{
		String report;
		if(name.equals("") || userId.equals("") || password.equals(""))
		{
			report = getString(R.string.noBlank);
		}
		else if(!isValidUid(userId))
		{
			// The allowed ranges are passed into the format string, with a newline before each
			// range.
			report = String.format(getString(R.string.uidAllow), "\nA-Z\na-z\n0-9\n_-");
		}
		else if(userId.length() > 20)
		{
			report = getString(R.string.uidLength);
		}
		else if(!isValidEmail(email))
		{
			report = getString(R.string.emailInvalid);
		}
		else if(!isValidPassword(password))
		{
			report = getString(R.string.invalidPwd);
		}
		else
			return true;
		Toast.makeText(this, report, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	private boolean validateNameAndEmail(String name, String email)
	{
		String report;
		if(name.equals(""))
		{
			report = getString(R.string.noBlank);
		}
		else if(!isValidEmail(email))
		{
			report = getString(R.string.emailInvalid);
		}
		else
			return true;
		Toast.makeText(this, report, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	/**
	 * Same id rules as registration, with no password strength check.
	 */
	private boolean validateLoginCredentials(String userId, String password)
	{
		String report;
		if(userId.equals("") || password.equals(""))
		{
			report = getString(R.string.noBlank);
		}
		else if(!isValidUid(userId))
		{
			report = String.format(getString(R.string.uidAllow), "\nA-Z\na-z\n0-9\n_-");
		}
		else if(userId.length() > 20)
		{
			report = getString(R.string.uidLength);
		}
		else
			return true;
		Toast.makeText(this, report, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	private boolean validateEmailAddress(String email)
	{
		String report;
		if(email.equals(""))
		{
			report = getString(R.string.noBlank);
		}
		else if(!isValidEmail(email))
		{
			report = getString(R.string.emailInvalid);
		}
		else
			return true;
		Toast.makeText(this, report, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	/**
	 * Strength is checked on the confirmation and equality after it, so a passing pair means the
	 * new password meets the rule too; the old password is only checked for being non-empty.
	 * Example: "abc123" twice passes, while "abcdef" fails strength before the match is checked.
	 */
	private boolean validateNewPassword(String oldPwd, String newPwd, String confirmPwd)
	{
		String report;
		if(oldPwd.equals("") || newPwd.equals("") || confirmPwd.equals(""))
		{
			report = getString(R.string.noBlank);
		}
		else if(!isValidPassword(confirmPwd))
		{
			report = getString(R.string.invalidPwd);
		}
		else if(!newPwd.equals(confirmPwd))
		{
			report = getString(R.string.pwdMisMatch);
		}
		else
			return true;
		Toast.makeText(this, report, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	private boolean isValidUid(String uid)
	{
		// The * quantifier accepts an empty id, which callers reject earlier with their blank
		// check.
		if(uid.matches("^[a-zA-Z0-9_-]*$"))
			return true;
		else
			return false;
	}
	
	private boolean isValidPassword(String pwd)
	{
		//At least six characters, including a digit and a letter
		if(pwd.matches("^(?=.*[0-9])(?=.*[a-zA-Z\\p{L}]).{6,}$"))
			return true;
		else
			return false;
	}

	private boolean isValidEmail(String email)
	{
		// An empty email counts as valid, which makes the email optional in registration and
		// editing.
		if(email.length() == 0)
			return true;
		else if(Pattern.compile(".+@.+").matcher(email).matches())
			return true;
		else
			return false;
	}
	
	/**
	 * With no connection it shows a toast and sets resultCode to -1 synchronously; otherwise a new
	 * thread posts the form and later posts the outcome to the main thread. Each call starts its
	 * own thread, which reads requestData and the settings fields when it runs.
	 */
	private void sendRequest(final int requestType)
	{
		if(!DeviceUtils.isNetworkConnected(this))
		{
			Toast.makeText(this, getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
			resultCode = -1;
		}
		else
		{
			Thread mThread = new Thread() 
			{
				HttpsURLConnection connection;
				String path = "/mobileApps/account";
				String postBody = "";
				@Override
				public void run()
				{
					// Each requestType from 0 to 6 builds the same form except for id2; any other
					// value leaves postBody empty.
					switch(requestType)
					{
					case 0: //Log in
						// id2 repeats the request type. id3 is appKey, the encoded payload and
						// appSecret joined with no separator, URL-encoded as a form value.
						postBody = "id1=runnerSD&id2=0&id3=" + Uri.encode(appKey + requestData + appSecret);
						break;
					case 1: //Create
						postBody = "id1=runnerSD&id2=1&id3=" + Uri.encode(appKey + requestData + appSecret);
						break;
					case 2: //Update profile
						postBody = "id1=runnerSD&id2=2&id3=" + Uri.encode(appKey + requestData + appSecret);
						break;
					case 3: //Confirm email address
						postBody = "id1=runnerSD&id2=3&id3=" + Uri.encode(appKey + requestData + appSecret);
						break;
					case 4: //Change password
						postBody = "id1=runnerSD&id2=4&id3=" + Uri.encode(appKey + requestData + appSecret);
						break;
					case 5: //Request password reset
						postBody = "id1=runnerSD&id2=5&id3=" + Uri.encode(appKey + requestData + appSecret);
						break;
					case 6: //Delete account
						postBody = "id1=runnerSD&id2=6&id3=" + Uri.encode(appKey + requestData + appSecret);
						break;
					}
					try 
					{
						URL url = new URL(serverUrl + path);
						connection = (HttpsURLConnection)url.openConnection();
						// Connect timeout of 5 s and read timeout of 6 s; a timeout throws and is
						// reported as -1.
						connection.setConnectTimeout(5000);  
						connection.setReadTimeout(6000);
						// With setDoOutput(true), HttpsURLConnection sends the request as a POST
						// carrying the body written below.
						connection.setDoOutput(true);
						// Asks the server to close the connection after this exchange.
						connection.setRequestProperty("connection", "close");
						OutputStreamWriter outStreamWriter = new OutputStreamWriter(connection.getOutputStream());
						outStreamWriter.write(postBody);
						outStreamWriter.flush();
						outStreamWriter.close();
						// The response is read as two lines: a numeric status, then a payload that
						// is used only for status 2.
						BufferedReader inBuffer = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						final String statusLine = inBuffer.readLine();
						final String responseBody = inBuffer.readLine();
						inBuffer.close();
						// Parsing runs on the main thread, so the profile fields are written on
						// the same thread the UI reads them from.
						mainHandler.post(new Runnable() 
						{
							public void run()
							{
								try
								{
									// A missing, empty or non-numeric status line ends as -1.
									if(statusLine != null && !statusLine.equals(""))
									{
										// This local shadows the field, which is assigned at the
										// end of the block.
										int resultCode = Integer.parseInt(statusLine);
										switch(resultCode)
										{
										case 2: //Login success returns the profile and backup statistics
											if(responseBody != null)
											{
												// For status 2 the body is decoded with ByteCodec
												// and split on delimiter into five fields: name, id,
												// email, a verification flag where 1 means verified,
												// and statistics. Any other field count leaves the
												// profile unchanged but still reports status 2.
												String responseData = new String(ByteCodec.decode(responseBody, Base64.DEFAULT), "UTF-8");
												String[] profileData = responseData.split(delimiter);
												if(profileData.length == 5)
												{
													userName = profileData[0];
													userId = profileData[1];
													userEmail = profileData[2];
													// A non-numeric flag throws after name, id and email
													// have already been replaced, and the catch reports
													// -1.
													int emailVerificationStatus = Integer.parseInt(profileData[3]);
													String statisticsString = profileData[4];
													emailVerified = (emailVerificationStatus == 1);
													// The statistics are six dash-separated numbers:
													// four counts, then the first and last times in
													// seconds. For example "3-0-1-2-100-200" gives
													// cpCount 3, cnCount 2 and lastTime 200.
													String[] statisticsData = statisticsString.split("-");
													if(statisticsData.length == 6)
													{
														cpCount = Integer.parseInt(statisticsData[0]);
														caCount = Integer.parseInt(statisticsData[1]);
														crCount = Integer.parseInt(statisticsData[2]);
														cnCount = Integer.parseInt(statisticsData[3]);
														firstTime = Long.parseLong(statisticsData[4]);
														lastTime = Long.parseLong(statisticsData[5]);
													}
												}
											}
											break;
										}
										// Set after parsing, so status 2 is seen only once the
										// profile fields are filled.
										CLDAcc.this.resultCode = resultCode;
									}
									else
										CLDAcc.this.resultCode = -1;
								}catch (Exception e){CLDAcc.this.resultCode = -1;}
							}
						});
					}catch (Exception e){mainHandler.post(new Runnable(){public void run(){try{CLDAcc.this.resultCode = -1;}catch (Exception ee){}}});}
					finally
					{
						// The finally block disconnects after both success and failure; connection
						// stays null if the URL or openConnection fails.
						if(connection != null)
						{
							connection.disconnect();
							connection = null;
						}
					}
				}
			};
			// The caller returns at once and shows the spinner while this thread runs.
			mThread.start();
		}
	}
}
