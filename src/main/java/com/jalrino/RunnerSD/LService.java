/*
 * Runs an Android service that can be both started and bound. It listens to the GPS provider and
 * to GNSS satellite status. It relays fixes, satellite summaries and a running stopwatch to one
 * registered ServiceCallback. A Timer fires every second and posts tickRunnable to a Handler,
 * which advances the hours/minutes/seconds counters while isRunning is set and refreshes the
 * notification while in the foreground. The GNSS callback rebuilds satellite counts and a text
 * report, which the tick and the location listener read from shared fields. Unbinding stops the
 * timer and location updates, rebinding restarts both, and locationRegistered keeps registration
 * to one at a time.
 */
package com.jalrino.RunnerSD;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

	public class LService extends Service {
		private LocationManager locationManager;
		private LocationListener locationListener;
		private ServiceCallback callback;
		NotificationManager notificationManager;
		Notification.Builder notificationBuilder;
		PendingIntent contentIntent;
		private IBinder binder = new LocalBinder();
		GnssStatus.Callback gnssCallback;

		public boolean isRunning = false;
		private boolean inForeground = false;

		public int hours = 0;
		public int minutes = 0;
		public int seconds = 0;
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		private Timer timer = new Timer();
		final Handler handler = new Handler();

		/**
		 * Does nothing until a callback is set. Seconds carry into minutes and minutes into hours:
		 * at 0:0:59 the next tick gives s = 60, so minutes becomes 1 and seconds 0; at 0:59:59
		 * minutes reaches 60 and rolls over to 1:0:0. Satellite counts are pushed on every tick
		 * even while the stopwatch is paused.
		 */
		final Runnable tickRunnable = new Runnable() {
			public void run() {
				if (callback != null) {
					if (isRunning) {
						int s = seconds + 1;
						seconds = s;
						if (s > 59) {
							minutes += s / 60;
							seconds = s % 60;
							if (minutes > 59) {
								hours += minutes / 60;
								minutes = minutes % 60;
							}
						}
						callback.updateElapsedTime(seconds, minutes, hours);
						// Reuses notification id 1, the id given to startForeground, so the
						// ongoing notification's title is replaced with the elapsed time rather
						// than a new notification being posted.
						if (inForeground) {
							notificationBuilder.setContentTitle(getString(R.string.bgNotifi) + " - " + hours + ":" + minutes + ":" + seconds);
							notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
							notificationBuilder.setLights(Color.YELLOW, 1000, 1000); // Set the notification light color
							notificationManager.notify(1, notificationBuilder.build());
						}
					}
					callback.updateSatelliteCounts(String.valueOf(satelliteCount), String.valueOf(usedInFixCount), satelliteInfo);
				}
			}
		};

		/**
		 * The intent and start id are ignored; each start request only tries to register location
		 * updates, which the locationRegistered guard makes a no-op once they are active.
		 */
		private void startTracking(Intent intent, int startId) {
			startLocationUpdates();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return binder;
		}

		@Override
		public void onCreate() {
			super.onCreate();
			// Labels are resolved once here because the GNSS callback appends them for every
			// satellite on every status update.
			elevationLabel = getString(R.string.elevation) + ": ";
			snrLabel = getString(R.string.snr) + ": ";
			pnrLabel = getString(R.string.pnr) + ": ";
			bearingLabel = getString(R.string.bearing) + ": ";
			satInvalidText = getString(R.string.satInValid);
			// Listeners must exist before the first tick and before any later startLocationUpdates
			// call, since both use them.
			initListeners();

			// The Timer thread only posts to handler, so tickRunnable runs on the thread that
			// created the service, which is where the counters and notification are touched.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(tickRunnable);
				}
			}, 0, 1000);
			Intent showTaskIntent = new Intent(this, RunSD.class);
			showTaskIntent.putExtra("RunSD", true);
			contentIntent = PendingIntent.getActivity(this, 1, showTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// On API 26 and above the "Runner" channel must exist before a notification using it
			// is posted; it is created without sound so the per-second title updates stay silent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel("Runner", "Runner", NotificationManager.IMPORTANCE_LOW);
				mChannel.setDescription("Runner");
				mChannel.setSound(null, null);
				notificationManager.createNotificationChannel(mChannel);
			}

			// Initialize the notification builder
			notificationBuilder = new Notification.Builder(this, "Runner")
					.setContentTitle(getString(R.string.bgNotifi))
					.setContentText(getString(R.string.notifT))
					.setTicker(getString(R.string.app_name))
					.setWhen(System.currentTimeMillis())
					.setContentIntent(contentIntent)
					.setLights(Color.YELLOW, 1000, 1000) // Set the notification light color
					.setAutoCancel(true)
					.setSmallIcon(getNotificationIcon())
					.setColor(0xff008dff)
					.setOngoing(true);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			startTracking(intent, startId);
			// Asks the system to recreate the service and resend the last intent if its process is
			// killed while started.
			return START_REDELIVER_INTENT;
		}

		@Override
		public void onRebind(Intent intent) {
			super.onRebind(intent);
			// onUnbind cancelled the timer and the GPS listeners, so a new bind starts them again.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(tickRunnable);
				}
			}, 0, 1000);
			startLocationUpdates();
		}

		@Override
		public boolean onUnbind(Intent intent) {
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
				locationManager.unregisterGnssStatusCallback(gnssCallback);
				locationRegistered = false;
			}
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			return true;
		}

		@Override
		public void onDestroy() {
			// The locationRegistered check skips removal when onUnbind already removed the
			// listeners or they were never registered.
			if (locationManager != null && locationRegistered) {
				locationManager.removeUpdates(locationListener);
				locationManager.unregisterGnssStatusCallback(gnssCallback);
				locationRegistered = false;
			}
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			super.onDestroy();
		}

		@Override
		public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);
			startTracking(intent, startId);
		}

		private int getNotificationIcon() {
			boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
			return useWhiteIcon ? R.drawable.saticon : R.mipmap.ic_launcher;
		}
		
		/**
		 * Maps a GnssStatus constellation constant to a localized name; any type not listed yields
		 * the literal "Other".
		 */
		private String getConstellationName(int constellationType) {
		    switch (constellationType) {
		        case GnssStatus.CONSTELLATION_GPS:
		            return getString(R.string.GNSS_1);
		        case GnssStatus.CONSTELLATION_SBAS:
		            return getString(R.string.GNSS_2);
		        case GnssStatus.CONSTELLATION_GLONASS:
		            return getString(R.string.GNSS_3);
		        case GnssStatus.CONSTELLATION_QZSS:
		            return getString(R.string.GNSS_4);
		        case GnssStatus.CONSTELLATION_BEIDOU:
		            return getString(R.string.GNSS_5);
		        case GnssStatus.CONSTELLATION_GALILEO:
		            return getString(R.string.GNSS_6);
		        case GnssStatus.CONSTELLATION_IRNSS:
		            return getString(R.string.GNSS_7);
		        default:
		            return "Other";
		    }
		}
		
		/**
		 * Reused for every status update and cleared with setLength(0) so the report does not grow
		 * across callbacks.
		 */
		StringBuilder satelliteInfoBuilder = new StringBuilder();

		private void initListeners() {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					// A fix counts as current only if a location arrived within the last 5000 ms
					// of elapsed realtime; -1 means none yet. Example: a location 3000 ms ago
					// gives true, 6000 ms ago gives false.
					boolean currentlyHasFix = (lastLocationTime != -1) && (SystemClock.elapsedRealtime() - lastLocationTime < 5000);
					// hasFix changes only while a callback is attached, so a change that happened
					// with no listener is reported once one is set and the next status arrives.
					if (currentlyHasFix != hasFix) {
						if (callback != null) {
							hasFix = currentlyHasFix;
							callback.onFixStateChanged(hasFix);
						}
					}
					usedInFixCount = 0;
					satelliteCount = status.getSatelliteCount();
					satelliteInfoBuilder.setLength(0);
					for (int i = 0; i < satelliteCount; i++) {
						satelliteInfoBuilder.append("\nGNSS SV_ID: ").append(status.getSvid(i)).append("\n");
						if (status.usedInFix(i)) {
							usedInFixCount++;
							satelliteInfoBuilder.append(getString(R.string.in_use)).append("\n");
						} else satelliteInfoBuilder.append(getString(R.string.not_in_use)).append("\n");
						satelliteInfoBuilder.append("C_Freq: ");
						// Converts hertz to gigahertz, e.g. 1575420000 Hz becomes 1.57542 and
						// prints as 1.58 with the #.## format.
						float frequencyGhz = status.getCarrierFrequencyHz(i) / 1_000_000_000f;
						satelliteInfoBuilder.append(decimalFormat.format(frequencyGhz) + " GHz").append("\n");;
						satelliteInfoBuilder.append("Type: " + getConstellationName(status.getConstellationType(i))).append("\n");;
						satelliteInfoBuilder.append(bearingLabel).append(status.getAzimuthDegrees(i)).append("\n");
						satelliteInfoBuilder.append(elevationLabel).append(status.getElevationDegrees(i)).append("\n");
						satelliteInfoBuilder.append("-----------------------------------\n");
					}
					satelliteInfo = satelliteInfoBuilder.toString();
				}
			};
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// The timestamp feeds the 5-second fix check in the GNSS callback. The
					// satellite count passed on is the used-in-fix count from the latest status
					// update.
					lastLocationTime = SystemClock.elapsedRealtime();
					if (callback != null) callback.onFixUpdate(location.getAccuracy(), location.getSpeed(),
							location.getAltitude(), location.getTime(), location.getBearing(),
							location.getLatitude(), location.getLongitude(), usedInFixCount);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}

				@Override
				public void onProviderEnabled(String provider) {}

				@Override
				public void onProviderDisabled(String provider) {
					// Provider loss is reported as status 3 only while the service is not in the
					// foreground.
					if (callback != null) if (!inForeground) callback.onProviderStatus(3);
				}
			};
			startLocationUpdates();
		}
		
		boolean locationRegistered = false;

		private void startLocationUpdates() {
			// Registration needs an existing, enabled GPS provider and, on API 23 and up, granted
			// fine-location permission; if any check fails the flag stays false so a later call
			// retries.
			if (!locationRegistered) {
				if (locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
						locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
						(Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// Requests GPS fixes at most every 1000 ms with no minimum distance, so a
					// stationary device still gets updates.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
					locationManager.registerGnssStatusCallback(gnssCallback);
					locationRegistered = true;
				}
			}
		}

		/**
		 * Returns 0 when GPS exists and is enabled, 2 when it exists but is disabled, and 1 when
		 * there is no location manager or no GPS provider.
		 */
		public int getGpsStatus() {
			if (locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return 0;
				else return 2;
			else return 1;
		}

		public void showForegroundNotification(String info) {
			// Setting inForeground lets later ticks write the elapsed time into the title; a null
			// info shows "-->" as the big text.
			inForeground = true;
			if (info != null) notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(info));
			else notificationBuilder.setStyle(new Notification.BigTextStyle().bigText("-->"));
			startForeground(1, notificationBuilder.build());
		}

		public void setCallback(ServiceCallback callback) {
			this.callback = callback;
		}

		public void stopForegroundNotification() {
			// Clearing inForeground stops the tick from posting notification id 1 again after it
			// is cancelled.
			inForeground = false;	stopForeground(true);
			if (notificationManager != null) notificationManager.cancel(1);
		}

		/**
		 * Written by the GNSS callback and read by the tick and the location listener.
		 */
		int satelliteCount = 0;
		int usedInFixCount = 0;
		String satelliteInfo = "";
		String elevationLabel;
		String snrLabel;
		String pnrLabel;
		String bearingLabel;
		/**
		 * Elapsed-realtime millisecond of the last location, or -1 before the first one.
		 */
		private long lastLocationTime = -1;
		boolean hasFix = false;
		String satInvalidText;

		public class LocalBinder extends Binder {
			/**
			 * Gives bound clients in the same process this service instance so they can call
			 * setCallback and the notification methods directly.
			 */
			LService getService() {
				return LService.this;
			}
		}

		/**
		 * updateElapsedTime receives seconds, minutes, hours in that order; updateSatelliteCounts
		 * gets its counts as strings.
		 */
		public interface ServiceCallback {
			void onProviderStatus(int stat);
			void onFixStateChanged(boolean newState);
			void onFixUpdate(float accuracy, float speed, double alt, long time, float bearing, double lat, double lon, int satCount);
			void updateSatelliteCounts(String total, String usedInFix, String satelliteInfo);
			void updateElapsedTime(int second, int min, int h);
		}
	}
