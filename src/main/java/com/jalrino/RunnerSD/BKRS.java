/*
 * The backup and restore menu. onCreate reads the token, login flag, density and screen width from
 * the launching intent, then buildView fills the layout with five tappable views that share one
 * click listener. Local actions go straight to a loader screen. Cloud actions pass through
 * requestCloud, which may first show a login prompt that leads to CLDAcc, or a password dialog
 * that fills userToken. Every way out starts the next activity and finishes this one, and back
 * returns to Profile.
 */
package com.jalrino.RunnerSD;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Backup/restore hub opened from Profile's save icon. Each action starts BKRSLoad1, BKRSLoad2L or
 * BKRSLoad3L with the token, login flag and density; those screens come back here.
 */
public class BKRS extends BaseActivity {

	/**
	 * Passed on to every screen opened from here. When it is null or empty, a cloud action asks
	 * for a password first, and the typed text replaces it.
	 */
	String userToken;
	/**
	 * When false, every cloud action shows the login prompt instead of running.
	 */
	boolean loggedIn;
	/**
	 * density is multiplied into every margin and padding below, and is 0 when the extra is
	 * missing, which collapses them. screenWidth is only passed on to BKRSLoad1.
	 */
	int density, screenWidth;
	/**
	 * Size of the menu texts in sp; the check box and the login notice use 4 less, e.g. 18.
	 */
	int baseTextSize = 22;
	LinearLayout contentLayout;
	/**
	 * Read by openLoader for every loader, so it must exist before the first click; buildView
	 * creates it in onCreate.
	 */
	CheckBox overwriteBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bkrestore_act1);

		Intent intent = getIntent();
		Bundle extras = null;
		if (intent != null)
			extras = intent.getExtras();
		// Without extras the fields keep their defaults (null, false, 0, 0), so any cloud action
		// goes to the login prompt.
		if (extras != null) {
			userToken = extras.getString("UNPD1235");
			loggedIn = extras.getBoolean("lgi222");
			density = extras.getInt("intpxOfDIP");
			screenWidth = extras.getInt("SW1");
		}

		// The generated buttons and the check box are added into this layout, so it must be found
		// before buildView runs.
		contentLayout = (LinearLayout) findViewById(R.id.loMain);
		ImageView backButton = (ImageView) findViewById(R.id.btnBack);
		// The back icon and the hardware back key both end in goBack.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		buildView();
	}

	/**
	 * Ids 200-204: local backup, cloud backup, local restore, cloud restore and backup info.
	 */
	private void buildView() {
		// One listener for all five views, dispatched on the id each view gets in the loop. The
		// ids, the order of labels and these cases must stay in step.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case 200:
					openLoader(BKRSLoad2L.class, 1);
					break;
				case 202:
					openLoader(BKRSLoad3L.class, 1);
					break;
				// Both cloud actions share requestCloud. The id is passed on so that runCloud can
				// tell backup (201) from restore.
				case 201:
				case 203:
					requestCloud(v.getId());
					break;
				case 204:
					openInfo();
					break;
				}
			}
		};

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The same params serve every view. For example, density 2 gives 16 px on the left, top
		// and right and none below, so the stacked views sit 16 px apart.
		buttonParams.setMargins(8*density, 8*density, 8*density, 0);

		// Index i of this array gets id 200+i, so reordering it changes which action each label
		// triggers.
		int[] labels = {R.string.LcBk, R.string.ClBk, R.string.LRestore, R.string.ClRestore, R.string.bkInfo};
		for (int i = 0; i < 5; i++) {
			TextView button = new TextView(this);
			button.setBackgroundResource(R.drawable.shap_btn_rect_g);
			// Plain numbers, not resource ids; they are only what the listener's switch compares
			// against.
			button.setId(200+i);
			button.setOnClickListener(listener);
			button.setTextSize(baseTextSize);
			button.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			button.setText(labels[i]);
			contentLayout.addView(button, buttonParams);
			// The check box follows both backup buttons; BKRSLoad2L reads it as cbOver for either.
			if (i == 1) {
				// Created once, when i is 1, so it sits after the cloud backup button and before
				// the local restore one.
				overwriteBox = new CheckBox(this);
				overwriteBox.setTextSize(baseTextSize-4);
				overwriteBox.setText(R.string.owAll);
				contentLayout.addView(overwriteBox, buttonParams);
			}
		}
	}

	/**
	 * bkt222 1 is the local backup or restore; 2 goes through the server.
	 */
	private void openLoader(Class<?> loader, int type) {
		// Each loader gets the token, the login flag, density, the type and the check box state;
		// screenWidth goes only to BKRSLoad1.
		Intent intent = new Intent(getApplicationContext(), loader);
		intent.putExtra("UNPD1235", userToken);
		intent.putExtra("lgi222", loggedIn);
		intent.putExtra("intpxOfDIP", density);
		intent.putExtra("bkt222", type);
		intent.putExtra("cbOver", overwriteBox.isChecked());
		startActivity(intent);
		// This screen is finished rather than left underneath; per the class note, the loaders
		// start it again.
		finish();
	}

	/**
	 * The info screen gets the same extras as the loaders plus the screen width, but no type and
	 * no check box state.
	 */
	private void openInfo() {
		Intent intent = new Intent(getApplicationContext(), BKRSLoad1.class);
		intent.putExtra("UNPD1235", userToken);
		intent.putExtra("lgi222", loggedIn);
		intent.putExtra("intpxOfDIP", density);
		intent.putExtra("SW1", screenWidth);
		startActivity(intent);
		finish();
	}

	/**
	 * No account leads to the login prompt and no password to the password dialog, as in
	 * BKRSLoad1.
	 */
	private void requestCloud(int action) {
		// The login check comes first, so a user who is not logged in never reaches the password
		// dialog, even with a token.
		if (!loggedIn) {
			showLoginPrompt();
			return;
		}
		// After the password dialog's OK, runCloud is called directly with the same action,
		// without returning through these checks.
		if (userToken == null || userToken.equals("")) {
			showPasswordDialog(action);
			return;
		}
		runCloud(action);
	}

	/**
	 * Any action other than 201 opens the restore loader; requestCloud only ever passes 201 or
	 * 203.
	 */
	private void runCloud(int action) {
		if (action == 201)
			openLoader(BKRSLoad2L.class, 2);
		else
			openLoader(BKRSLoad3L.class, 2);
	}

	private void showPasswordDialog(final int action) {
		// create() rather than show() keeps a reference, so the OK listener can dismiss it. The
		// dialog has no builder buttons, only the custom view.
		final AlertDialog enterPWDDialog = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		margin.setMargins(15*density, 0, 15*density, 5*density);

		TextView txt = new TextView(this);
		txt.setText(getString(R.string.enterPWD));
		txt.setTextSize(20);
		txt.setPadding(15*density, 20*density, 15*density, 0);

		final EditText passwordInput = new EditText(this);
		passwordInput.setTextSize(20);
		// The password variation masks the typed characters.
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

		Button btnOk = new Button(this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whatever is typed, even nothing, becomes the token that the loader then
				// receives.
				userToken = passwordInput.getText().toString();
				enterPWDDialog.dismiss();
				runCloud(action);
			}
		});
		LinearLayout loginLayout = new LinearLayout(this);
		loginLayout.setOrientation(LinearLayout.VERTICAL);
		loginLayout.setBackgroundColor(0xffffffff);
		loginLayout.setPadding(0, 0, 0, 20*density);
		loginLayout.addView(txt);
		loginLayout.addView(passwordInput, margin);
		loginLayout.addView(btnOk, margin);

		// Zero spacing lets the layout's white background and its own padding fill the dialog.
		enterPWDDialog.setView(loginLayout, 0, 0, 0, 0);
		enterPWDDialog.show();
	}

	/**
	 * OK opens CLDAcc with only the density and finishes this menu. The dialog has no other
	 * button.
	 */
	private void showLoginPrompt() {
		final AlertDialog dlgAsk = new AlertDialog.Builder(this).create();
		LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// margin gives the notice and the button a 15-unit top gap; margin2 keeps the question
		// flush with the top padding.
		margin.setMargins(15*density, 15*density, 15*density, 5*density);
		LinearLayout.LayoutParams margin2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		margin2.setMargins(15*density, 0, 15*density, 0);

		TextView txtAsk = new TextView(this);
		txtAsk.setTextColor(0xff000000);
		txtAsk.setTextSize(baseTextSize);
		txtAsk.setText(getString(R.string.saveToNW));

		TextView txtNotice = new TextView(this);
		txtNotice.setTextColor(0xff000000);
		txtNotice.setTextSize(baseTextSize-4);
		txtNotice.setText(getString(R.string.askLogin));

		Button btnOk = new Button(this);
		btnOk.setBackgroundResource(R.drawable.shap_btn_rect_b);
		btnOk.setTextSize(20);
		btnOk.setText(getString(R.string.btOk));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgAsk.dismiss();
				Intent myIntent = new Intent(getApplicationContext(), CLDAcc.class);
				myIntent.putExtra("intpxOfDIP", density);
				startActivity(myIntent);
				finish();
			}
		});
		LinearLayout dlgLayout = new LinearLayout(this);
		dlgLayout.setOrientation(LinearLayout.VERTICAL);
		dlgLayout.setBackgroundColor(0xffffffff);
		dlgLayout.setPadding(0, 20*density, 0, 20*density);
		dlgLayout.addView(txtAsk, margin2);
		dlgLayout.addView(txtNotice, margin);
		dlgLayout.addView(btnOk, margin);

		dlgAsk.setView(dlgLayout, 0, 0, 0, 0);
		dlgAsk.show();
	}

	private void goBack() {
		Intent intent = new Intent(getApplicationContext(), Profile.class);
		// The "SD" extra tells Profile which screen it is returning from; only the token travels
		// back.
		intent.putExtra("SD", "BKRS");
		intent.putExtra("UNPD1235", userToken);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back leaves, not auto-repeats from a held key; every other key
		// keeps its default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
