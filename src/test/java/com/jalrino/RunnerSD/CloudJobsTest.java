/*
 * Drives the app's account screens, cloud backup and restore, and server reports end to end
 * against a real local RunnerServer over HTTPS. The app's own threads do real network work while
 * the test controls Robolectric's main-looper clock. setUp saves the default SSL factory, pauses
 * frames, starts the server and seeds data; tearDown stops the server, waits for app threads and
 * restores the factory. start/open/press/fill/dialog play the system's and the user's part on
 * screens, and until() polls by advancing the clock only while no app thread is waiting on the
 * server. turns() holds a spinner for a set number of repeats, and dump()/texts() give comparable
 * snapshots of the database and the screen.
 */
package com.jalrino.RunnerSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import runnerserver.RunnerServer;

/**
 * The account, cloud backup/restore and server-message jobs against the server stand-in
 * (stubs/server), started on a free port and pointed at by the app's own setting.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
	static final String PWD = "secret12";
	/**
	 * The JVM-wide HTTPS socket factory as it was before startServer replaced it; tearDown puts it
	 * back.
	 */
	SSLSocketFactory hostDefault;
	RunnerServer server;
	Context app;
	SharedPreferences prefs;
	String url;

	@Before
	public void setUp() throws Exception {
		hostDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Frames (and the spinners that poll for replies) only when until() moves the clock.
		ShadowChoreographer.setPaused(true);
		server = AppStart.startServer();
		url = "https://localhost:" + server.port();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("Profile", Context.MODE_PRIVATE);
		seed();
	}

	@After
	public void tearDown() {
		server.stop();
		// App threads may still be running against the stopped server. Waiting for them keeps one
		// test's background work out of the next test's setUp.
		until(() -> !appThreadRunning());
		HttpsURLConnection.setDefaultSSLSocketFactory(hostDefault);
	}

	/** Two profiles with history, points and a note, as the app keeps them; its server setting. */
	void seed() {
		LocalBackupTest.seed(app);
		prefs.edit().putString("FEHOIEhhfdfe", url).commit();
	}

	// ---- Account (CLDAcc) ----

	@Test
	public void registerLogOutAndLogIn() {
		register("ann_1");
		CLDAcc acc = account();
		assertTrue(texts(acc).contains("ann_1"));
		press(acc, 102); // log out
		// The defaults here and below are the opposite of the expected value, so a missing key
		// also fails the check.
		assertFalse(prefs.getBoolean("UNPD1237", true));
		acc = logIn("ann_1", PWD);
		until(acc, R.string.loginSuccess);
		press(acc, R.id.btnBack);
		// Back from CLDAcc hands the password on in the UNPD1235 extra of the activity it starts.
		assertEquals(PWD, shadowOf(acc).getNextStartedActivity().getStringExtra("UNPD1235"));
		assertTrue(prefs.getBoolean("UNPD1237", false));
		assertEquals("Ann", prefs.getString("UNKD1234", ""));
		assertEquals("ann_1@mail.example", prefs.getString("UNPD1236", ""));
		// A new account has no cloud backup yet, which lbkd21 records as N/A, the same value a
		// deleted backup leaves further down.
		assertEquals("N/A", prefs.getString("lbkd21", ""));
	}

	@Test
	public void editNameAndEmailThenVerifyEmail() {
		CLDAcc acc = loggedIn("bob_1");
		press(acc, 101);
		fill(R.string.btOk, "Bobby", "bobby@mail.example");
		until(acc, R.string.modSuccess);
		press(acc, R.id.btnBack);
		// Back closed the previous CLDAcc; a new one, opened with the password, must show the
		// edited address.
		acc = withPassword();
		assertTrue(texts(acc).contains("bobby@mail.example"));
		press(acc, 100); // verify: the stand-in sends no mail and takes the address as confirmed
		until(acc, R.string.reverifyEmail);
		press(acc, R.id.btnBack);
		// Logging out and in again reads the name and the verified flag back from the server
		// rather than from local state.
		logOut();
		acc = logIn("bob_1", PWD);
		until(acc, R.string.loginSuccess);
		assertEquals("Bobby", acc.userName);
		assertTrue(acc.emailVerified);
	}

	@Test
	public void failedEditKeepsTheUserSignedIn() {
		CLDAcc acc = loggedIn("gus_1");
		// Earlier starts are cleared so that the intent read after back is the one that back
		// itself starts.
		shadowOf(acc).clearNextStartedActivities();
		// With the server stopped, the edit request fails and CLDAcc shows networkErr.
		server.stop();
		press(acc, 101);
		fill(R.string.btOk, "Gus", "gus@mail.example");
		until(acc, R.string.networkErr);
		press(acc, R.id.btnBack);
		assertEquals(Profile.class.getName(), shadowOf(acc).getNextStartedActivity().getComponent().getClassName());
		// The failed edit leaves the signed-in flag and the stored id as they were.
		assertTrue(prefs.getBoolean("UNPD1237", false));
		assertEquals("gus_1", prefs.getString("UNPD1240", ""));
	}

	/** After "kim_1" and the delimiter, "run~fast1" makes a '+' in the Base64 that the requests carry. */
	@Test
	public void passwordWithASymbolRegistersLogsInAndRefreshes() {
		register("kim_1", "run~fast1");
		logOut();
		CLDAcc acc = logIn("kim_1", "run~fast1");
		until(acc, R.string.loginSuccess);
		press(acc, R.id.btnBack);
		BKRSLoad1 info = (BKRSLoad1) open(bkrs("run~fast1", false), 204);
		press(info, 102);
		// The refresh only finishes if the server accepts the password carried in its request.
		until(() -> info.refreshed);
	}

	@Test
	public void changePasswordThenLogInWithIt() {
		CLDAcc acc = loggedIn("cat_1");
		press(acc, 103);
		// The dialog takes the current password, then the new one twice.
		fill(R.string.changePasswd, PWD, "newpass34", "newpass34");
		until(acc, R.string.modSuccess);
		// After the change CLDAcc keeps the new password in memory.
		assertEquals("newpass34", acc.password);
		press(acc, R.id.btnBack);
		logOut();
		until(logIn("cat_1", "newpass34"), R.string.loginSuccess);
	}

	@Test
	public void forgotPasswordOnceThenTooEarly() {
		register("dan_1");
		logOut();
		// The same request is made twice in a row: the first succeeds, and the second comes too
		// soon after it and gets resetEarly.
		for (int wanted : new int[] {R.string.resetPwdEmail, R.string.resetEarly}) {
			CLDAcc acc = account();
			// Each pass uses a fresh CLDAcc; the dialog opened by 1023 offers the forgotPwd
			// button, which leads to the address dialog filled below.
			press(acc, 1023);
			find(dialog(), app.getString(R.string.forgotPwd)).performClick();
			fill(R.string.btOk, "dan_1@mail.example");
			until(acc, wanted);
		}
	}

	@Test
	public void deleteAccountThenLoginFails() {
		CLDAcc acc = loggedIn("eve_1");
		// The dialog needs its first checkbox ticked before OK; clearRecord then shows and the
		// signed-in flag is cleared.
		press(acc, 104);
		((CheckBox) first(dialog(), CheckBox.class)).setChecked(true);
		find(dialog(), app.getString(R.string.btOk)).performClick();
		until(acc, R.string.clearRecord);
		press(acc, R.id.btnBack);
		assertFalse(prefs.getBoolean("UNPD1237", true));
		acc = logIn("eve_1", PWD);
		until(acc, R.string.networkErr);
		// -4 is the same result code that the wrong password gives in the next test.
		assertEquals(-4, acc.resultCode);
	}

	@Test
	public void wrongPasswordIsRefused() {
		register("fay_1");
		BKRSLoad1 info = (BKRSLoad1) open(bkrs("wrong999", false), 204);
		press(info, 102); // refresh the cloud info
		until(info, R.string.lgfail);
		// A refused sign-in leaves BKRSLoad1 without a token.
		assertEquals(null, info.userToken);
		logOut();
		CLDAcc acc = logIn("fay_1", "wrong999");
		until(acc, R.string.networkErr);
		assertEquals(-4, acc.resultCode);
		assertFalse(acc.loggedIn);
	}

	// ---- Cloud backup and restore (Profile's save icon -> BKRS -> BKRSLoad2L, 3L, 1) ----

	@Test
	public void backupWipeLogInAndRestoreGiveBackTheSameData() {
		// The three tables and the profile settings are snapshotted before any cloud step, to be
		// compared with what the restore gives back.
		String tables = dump("SP308R", "SPS303", "SPS3N");
		String profiles = LocalBackupTest.profilePrefs(prefs);
		register("runner1");
		logOut();
		CLDAcc acc = logIn("runner1", PWD);
		until(acc, R.string.loginSuccess);
		// Back from CLDAcc starts Profile, 2005 opens BKRS from it, and 201 starts the backup
		// loader.
		until(open(open(open(acc, R.id.btnBack), 2005), 201), R.string.bkSucc);
		// The four counts are joined into one string so a failure shows all of them at once.
		assertEquals("2 2 3 1", prefs.getInt("intCPCount", 0) + " " + prefs.getInt("intCACount", 0) + " "
				+ prefs.getInt("intCRCount", 0) + " " + prefs.getInt("intCNCount", 0));

		// Settings are wiped as on a new install, except FSLBLN3, kept false as the first run
		// leaves it, and the server URL. The database file is deleted and must have existed.
		prefs.edit().clear().putBoolean("FSLBLN3", false).putString("FEHOIEhhfdfe", url).commit();
		assertTrue(app.deleteDatabase("SP30859.db3"));
		acc = logIn("runner1", PWD);
		until(acc, R.string.loginSuccess);
		Activity bkrs = open(open(acc, R.id.btnBack), 2005);
		press(bkrs, 203); // a fresh Profile holds no password: BKRS asks for it
		fill(R.string.btOk, PWD);
		// Once the password is typed in, BKRS starts the restore loader; its confirmRs prompt
		// waits until the retry button is clicked.
		BKRSLoad3L restore = (BKRSLoad3L) start(shadowOf(bkrs).getNextStartedActivity());
		until(restore, R.string.confirmRs);
		restore.retryButton.performClick();
		until(restore, R.string.rsSucc);
		// Tables and profile settings must come back exactly as they were snapshotted.
		assertEquals(tables, dump("SP308R", "SPS303", "SPS3N"));
		assertEquals(profiles, LocalBackupTest.profilePrefs(prefs));
	}

	@Test
	public void overwriteAndMerge() {
		register("hal_1");
		until(open(bkrs(PWD, false), 201), R.string.bkSucc);
		// One record is deleted and a new one inserted, so the device still holds two.
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getWritableDatabase();
		db.execSQL("delete from SP308R where notes = 'Hill'");
		db.execSQL("insert into SP308R values(1700000900000, null, 1, ', (---)', ', (Feb 03)', 4.0, 500.0, 10.0, 100, 25.5, 121.25, 20.0, 'Track')");
		db.close();
		// Without overwrite the backup merges: the cloud keeps the deleted record and adds the new
		// one, 2 + 1 = 3.
		until(open(bkrs(PWD, false), 201), R.string.bkSucc);
		assertEquals(3, prefs.getInt("intCACount", 0));
		// With overwrite the cloud is replaced by the device's two records.
		until(open(bkrs(PWD, true), 201), R.string.bkSucc);
		assertEquals(2, prefs.getInt("intCACount", 0));
	}

	@Test
	public void cloudInfoRefreshAndDelete() {
		register("ivy_1");
		until(open(bkrs(PWD, false), 201), R.string.bkSucc);
		// 9 is a value no reply would give, so the later 2 must come from the refresh.
		prefs.edit().putInt("intCACount", 9).commit();
		BKRSLoad1 info = (BKRSLoad1) open(bkrs(PWD, false), 204);
		press(info, 102); // refresh
		until(() -> info.refreshed);
		assertEquals(2, prefs.getInt("intCACount", 0));
		assertFalse("N/A".equals(prefs.getString("lbkd21", "N/A")));
		press(info, 101); // delete the cloud backup; its reply comes after a turn of the spinner
		// Holding the server object's monitor across the click and the turns keeps the reply back
		// until the spinner has turned as often as asked.
		synchronized (server) {
			find(dialog(), app.getString(R.string.btOk)).performClick();
			turns(info, "spinAnimation", 1);
		}
		until(info, R.string.delBKConf);
		// Deleting the backup sets lbkd21 back to N/A, and the next refresh then reports 0
		// records.
		assertEquals("N/A", prefs.getString("lbkd21", ""));
		prefs.edit().putInt("intCACount", 9).commit();
		BKRSLoad1 again = (BKRSLoad1) open(bkrs(PWD, false), 204);
		press(again, 102);
		until(() -> again.refreshed);
		assertEquals(0, prefs.getInt("intCACount", -1));
	}

	/** The first request takes 237 of the spinner's 240 repeats (about 180 s); the steps after it still finish. */
	@Test
	public void slowBackupFinishes() {
		register("lou_1");
		Activity loader;
		synchronized (server) {
			loader = open(bkrs(PWD, false), 201);
			// This loader's spinner field is named anim rather than spinAnimation; turns() reads
			// it by that name.
			turns(loader, "anim", 237);
		}
		until(loader, R.string.bkSucc);
	}

	/**
	 * 5001 notes take two pages. The restore's first request takes 200 of the spinner's 240
	 * repeats, and the steps after it, each a second apart, go past the rest.
	 */
	@Test
	public void moreNotesThanOnePageAreRestored() {
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getWritableDatabase();
		db.beginTransaction();
		// The 5000 notes get ids from 2000000 up and are written in one transaction. With the
		// seeded note they make the 5001 checked below.
		for (int i = 0; i < 5000; i++)
			db.execSQL("insert into SPS3N values(?, ?, 1)", new Object[] {2000000 + i, "Lap " + i});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		String notes = dump("SPS3N");
		register("mo_1");
		until(open(bkrs(PWD, false), 201), R.string.bkSucc);
		assertEquals(5001, prefs.getInt("intCNCount", 0));
		BKRSLoad3L restore = (BKRSLoad3L) open(bkrs(PWD, false), 203);
		until(restore, R.string.confirmRs);
		synchronized (server) {
			restore.retryButton.performClick();
			turns(restore, "spinAnimation", 200);
		}
		until(restore, R.string.rsSucc);
		assertEquals(notes, dump("SPS3N"));
	}

	@Test
	public void serverDownRetriesThenFails() throws Exception {
		register("jon_1");
		server.stop();
		// A socket bound to port 0 holds a free port only until the try ends. Afterwards nothing
		// listens there, so connections are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			prefs.edit().putString("FEHOIEhhfdfe", "https://localhost:" + free.getLocalPort()).commit();
		}
		BKRSLoad2L loader = (BKRSLoad2L) open(bkrs(PWD, false), 201);
		// The loader retries and then gives up, showing the retry button; its log must name both
		// the retry and the failure.
		until(() -> loader.btnRetry.getVisibility() == View.VISIBLE);
		String log = loader.txtBKLog.getText().toString();
		assertTrue(log, log.contains(app.getString(R.string.retry)) && log.contains(app.getString(R.string.bkfail)));
	}

	// ---- Server messages (Profile, Test) ----

	@Test
	public void configFetchShowsBannerAndClickIsReported() {
		prefs.edit().putString("strSensor", "2^null=1=").commit(); // as the device check saves it
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		// The banner text comes from the server's reply; clicking the view that holds it sends
		// report 15.
		until(() -> find(profile.getWindow().getDecorView(), "Stand-in banner") != null);
		((View) find(profile.getWindow().getDecorView(), "Stand-in banner").getParent()).performClick();
		until(() -> server.reports.containsKey("15"));
		assertEquals(url, profile.serverUrl);
		// two replies asking for a magnetic sensor leave the sensor list whole
		profile.filterIndex = 2;
		profile.showBanner(2);
		profile.showBanner(2);
		assertEquals("2^null=1=", profile.sensorString);
	}

	@Test
	public void errorReportIsSentAndRetriedOnceWhenServerIsDown() {
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		// Waits until adCount reaches 1, so Profile's start-up work is done before any report is
		// made.
		until(() -> profile.adCount == 1);
		profile.reportError("--E4--\nboom", "13", true);
		until(() -> server.reports.containsKey("13"));
		// The report carries the message as errMsg, line break included.
		assertTrue(server.reports.get("13").get(0).contains("errMsg=--E4--\nboom"));
		server.stop();
		profile.reportError("--E4--\nagain", "13", true);
		// With the server down, the report fails. Profile is left not ready, serverUrl is moved
		// off the local server, and no second report arrives, so the server still holds only the
		// first.
		until(() -> !profile.isReady && !appThreadRunning());
		assertEquals("https://app-maker.example", profile.serverUrl);
		assertEquals(1, server.reports.get("13").size());
	}

	@Test
	public void suggestionReachesServer() {
		Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
		press(profile, 2006); // settings
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7); // about
		find(dialog(), app.getString(R.string.suggest)).performClick(); // contact
		dialog().findViewById(2005).performClick(); // suggestion
		((EditText) first(dialog(), EditText.class)).setText("Please add laps");
		// The button labelled > sends the typed text, which the server stores unchanged under
		// report 14.
		find(dialog(), ">").performClick();
		until(() -> server.reports.containsKey("14"));
		assertEquals("Please add laps", server.reports.get("14").get(0));
	}

	@Test
	public void deviceCheckSendsStatistics() {
		app.getSharedPreferences("Test", Context.MODE_PRIVATE).edit().putString("FEHOIEhhfdfe", url).commit();
		// The Test activity takes the screen size from the scW and scH extras, and its statistics
		// report (11) ends with them.
		Robolectric.buildActivity(com.jalrino.RunnerSD.Test.class,
				new Intent(app, com.jalrino.RunnerSD.Test.class).putExtra("scW", 480).putExtra("scH", 800)).setup();
		until(() -> server.reports.containsKey("11"));
		assertTrue(server.reports.get("11").get(0).endsWith("=480=800=Statistic"));
	}

	// ---- helpers ----

	CLDAcc account() {
		return (CLDAcc) start(new Intent(app, CLDAcc.class).putExtra("intpxOfDIP", 1));
	}

	/** CLDAcc as Profile opens it after a login: with the password in the intent. */
	CLDAcc withPassword() {
		return (CLDAcc) start(new Intent(app, CLDAcc.class).putExtra("intpxOfDIP", 1).putExtra("UNPD1235", PWD));
	}

	void register(String id) {
		register(id, PWD);
	}

	/** Registers; back then stores the signed-in state. */
	void register(String id, String password) {
		CLDAcc acc = account();
		press(acc, 1024);
		fill(R.string.btOk, "Ann", id, password, id + "@mail.example");
		until(acc, R.string.createAccSuccess);
		press(acc, R.id.btnBack);
	}

	void logOut() {
		press(account(), 102);
	}

	CLDAcc logIn(String id, String password) {
		CLDAcc acc = account();
		press(acc, 1023);
		fill(R.string.login, id, password);
		return acc;
	}

	/** Registered and signed in, with the password in memory as after a login. */
	CLDAcc loggedIn(String id) {
		register(id);
		return withPassword();
	}

	/** BKRS as Profile opens it for a signed-in user, with the overwrite box set. */
	Activity bkrs(String password, boolean overwrite) {
		BKRS bkrs = (BKRS) start(new Intent(app, BKRS.class).putExtra("UNPD1235", password).putExtra("lgi222", true)
				.putExtra("intpxOfDIP", 1).putExtra("SW1", 480));
		bkrs.overwriteBox.setChecked(overwrite);
		return bkrs;
	}

	/**
	 * Builds the activity named by the intent, passing that intent so its extras arrive, and takes
	 * it through onResume; a class that cannot be loaded fails the test.
	 */
	Activity start(Intent intent) {
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs the main-looper work the click posted before the caller looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view and builds the activity that the click started, as the system would. */
	Activity open(Activity from, int id) {
		press(from, id);
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Types the values into the latest dialog's fields in order and presses its button. */
	void fill(int button, String... values) {
		List<View> edits = new ArrayList<>();
		// Fields are collected in view-tree order, and the values fill them from the first; more
		// values than fields throws.
		all(dialog(), EditText.class, edits);
		for (int i = 0; i < values.length; i++)
			((EditText) edits.get(i)).setText(values[i]);
		find(dialog(), app.getString(button)).performClick();
	}

	static View dialog() {
		return ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Waits until the activity shows the text: the app's threads reach the server in real time. */
	void until(Activity activity, int text) {
		String wanted = app.getString(text);
		until(() -> texts(activity).contains(wanted));
	}

	/**
	 * Runs the main looper: the clock moves on only while none of the app's threads waits for the
	 * server, so the spinners that poll results never run out before a reply.
	 */
	static void until(BooleanSupplier done) {
		// At most 4000 rounds of 50 ms move the main clock 200 s in all, more than the about 180 s
		// of a spinner's 240 repeats. Before each step the test waits up to 30 s of real time for
		// the app's threads, so the clock does not run while a reply is pending.
		for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
			long end = System.currentTimeMillis() + 30000;
			while (appThreadRunning() && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Failing here means the condition never held within the rounds.
		assertTrue(done.getAsBoolean());
	}

	/** Moves the clock frame by frame until the screen's spinner (its field) has made that many turns. */
	static void turns(Activity activity, String spinner, int n) {
		Animation spin = ReflectionHelpers.getField(activity, spinner);
		// mRepeated is Animation's private repeat counter; each step moves the clock by one frame.
		while (ReflectionHelpers.<Integer>getField(spin, "mRepeated") < n)
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	static boolean appThreadRunning() {
		// Only threads whose class is declared under the app's package count, that is Thread
		// subclasses the app defines; a plain Thread running an app Runnable does not.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().startsWith("com.jalrino.RunnerSD"))
				return true;
		return false;
	}

	String dump(String... tables) {
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase db = new SportDbHelper(app, "SP30859.db3", 8).getReadableDatabase();
		for (String t : tables) {
			// Rows are read in _id order so two dumps compare equal whenever the data match. Each
			// row starts a new line, each column ends with '|', and SQL null shows as null.
			Cursor c = db.rawQuery("select * from " + t + " order by _id", null);
			while (c.moveToNext()) {
				sb.append('\n');
				for (int i = 0; i < c.getColumnCount(); i++)
					sb.append(c.getString(i)).append('|');
			}
			c.close();
		}
		db.close();
		return sb.toString();
	}

	static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// Only the view's own visibility is checked, so children of an invisible group are still
		// read. Each text is wrapped in '|'.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append('|').append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static View find(View v, String text) {
		// Matches exact text depth first and returns the first hit or null; visibility is not
		// checked.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static View first(View v, Class<? extends View> type) {
		List<View> found = new ArrayList<>();
		all(v, type, found);
		// Throws when the tree holds no view of the type.
		return found.get(0);
	}

	static void all(View v, Class<? extends View> type, List<View> found) {
		// The starting view itself is included when it matches.
		if (type.isInstance(v))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), type, found);
	}
}
