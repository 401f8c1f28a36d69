/*
 * Runs the app's real start inside Robolectric against a local RunnerServer and records where it
 * ends up. start() launches the server and writes its HTTPS URL into the app's settings, registers
 * LService's binder so bindService connects, and builds the launcher Profile activity. follow()
 * then keeps building each activity the previous one started until none is left. saveScreen() lays
 * out and draws that last activity into a PNG, and printTexts() lists its visible texts.
 * startServer() and follow() are shared with the other tests in this package.
 */
package com.jalrino.RunnerSD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import runnerserver.RunnerServer;

/**
 * The app's start under Robolectric, not a test: `mvn -q test -Dtest=AppStart` starts the server
 * replacement (stubs/server) and points the app's setting at it, starts the launcher activity as a
 * phone would, does the host's part only (LService's binder for bindService, opening the
 * activities the app starts), then saves the screen that waits for the user to target/screen.png
 * and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RunnerServer server = startServer();
		String url = "https://localhost:" + server.port();
		// The URL goes into both the Profile and the Test preference files before any activity is
		// built. commit() writes at once, so the first reads already see it.
		app.getSharedPreferences("Profile", Context.MODE_PRIVATE).edit().putString("FEHOIEhhfdfe", url).commit();
		app.getSharedPreferences("Test", Context.MODE_PRIVATE).edit().putString("FEHOIEhhfdfe", url).commit();
		// Robolectric does not start services for bindService by itself. This maps LService's
		// component to the binder of an instance built here, so the app's bind gets a connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LService.class),
				Robolectric.setupService(LService.class).onBind(null));
		// Profile is taken through onCreate, onStart and onResume, and follow() then plays the
		// system's part of opening whatever it starts.
		Activity top = follow(Robolectric.buildActivity(Profile.class).setup().get());
		File png = new File("target/screen.png");
		saveScreen(top, png);
		System.out.println("Screen: " + top.getClass().getSimpleName() + ", saved to " + png.getAbsolutePath());
		printTexts(top.getWindow().getDecorView());
		server.stop();
	}

	/** The server replacement on a free port, its self-signed certificate trusted by the app's connections. */
	static RunnerServer startServer() throws Exception {
		Path keyStore = Paths.get("target/test-server/server.p12");
		keyStore.getParent().toFile().mkdirs();
		// Port 0 lets the server choose a free port, which port() reads back.
		RunnerServer server = RunnerServer.start(0, keyStore, "changeit", null);
		// A trust store holding the server's self-signed certificate is loaded, and a TLS context
		// built on its trust managers becomes the JVM-wide default factory. Every later
		// HttpsURLConnection, the app's included, then accepts this server, and the tests that
		// need the old factory restore it themselves.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(RunnerServer.trustStoreFor(keyStore).toFile())) {
			trusted.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		return server;
	}

	/** Opens each activity that the current one starts, as the system would, and returns the last. */
	static Activity follow(Activity current) {
		// Idling the main looper first runs whatever the activity posted, such as a delayed
		// startActivity, before the started intents are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		// getNextStartedActivity removes the intent it returns, so each start is followed once;
		// the loop ends when the newest activity started nothing.
		while ((next = shadowOf(current).getNextStartedActivity()) != null) {
			try {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(type, next).setup().get();
			} catch (ClassNotFoundException e) {
				// An intent naming a class that cannot be loaded stops the walk, leaving the last
				// activity that could be built.
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return current;
	}

	static void saveScreen(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view has no real window size under Robolectric, so it is measured and laid out
		// at exactly 1080 by 1920 before drawing. The native graphics mode gives the canvas real
		// pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void printTexts(View view) {
		// An invisible or gone view is skipped together with all its children. Visible TextViews,
		// buttons included, print their non-empty text in depth-first order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
