/*
 * Runs as a bound, sticky Android service that builds the speech, heading, location,
 * waypoint-checking, place-preference and shake components and drives them from the default shared
 * preferences. onCreate builds them only when MainActivity.isMainRunning is true; otherwise it
 * cancels the notification and stops itself. register and unregister switch the listeners and the
 * mRunning flag together and repost the ongoing notification with a Pause or Start label.
 * handleStateChange first lets the location component turn an intent into a geofence trigger, and
 * otherwise acts on whichever command extra the intent carries. Each preference change reruns
 * doPreferences, which pushes every setting into the components and re-shares the speech engine
 * among them.
 */
package com.bellerio.notnav;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotNavService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	public final String TAG = "notnav-service";

	private Context mContext;
	/**
	 * True while the heading and location listeners are meant to be active; doPreferences reads it
	 * to choose between registering and unregistering, and it is set and cleared only together
	 * with register and unregister.
	 */
	private Boolean mRunning = true;
	private IBinder mBinder;
	public  LocationSpeak mLocation;
	public  Heading mHeading;
	public  WaypointChecker mWaypointChecker;
	private Shaken        mShaken;
	private PlacesPrefs   mPlacesPrefs;
	public  Speak mSpeak;

	/**
	 * Fetched lazily by postNotify; onCreate calls postNotify first so this is non-null before the
	 * cancel in the not-running branch.
	 */
	public NotificationManager mNotificationManager = null;
	/**
	 * One id serves notify, startForeground and cancel, so each new notification replaces the
	 * previous one instead of stacking.
	 */
	final static public int mNotificationId = 1;

	public NotNavService()
	{
		this.mBinder = new NotNavBinder();
	}

	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext(); // Used as a context in most of the application, this is the one to use
		Log.d(TAG, "NotNavService created");
		// Must come before the isMainRunning check, because it is what sets mNotificationManager
		// for the cancel just below.
		postNotify(false);

		if (MainActivity.isMainRunning == false) {
			mNotificationManager.cancel(mNotificationId);
			stopSelf();
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (AppType.isNowNav(mContext)) {
				// The NowNav variant honours the user's chosen engine, defaulting to the Google
				// TTS package; the other variant takes Speak's own default.
				this.mSpeak = new Speak(mContext, prefs.getString("pref_speech_engine", "com.google.android.tts"));
			} else {
				this.mSpeak = new Speak(mContext);
			}

			// A single Authz instance is shared by Heading and LocationSpeak.
			Authz authz = Authz.factory(mContext);

			this.mHeading = new Heading(mContext, mSpeak, authz);

			this.mWaypointChecker = new WaypointChecker(mContext);

			this.mPlacesPrefs = new PlacesPrefs(mContext);

			// LocationSpeak takes the Speak, Heading, checker and places objects built above, so
			// it has to be constructed after all of them.
			this.mLocation = new LocationSpeak(mContext, mSpeak, mHeading, mWaypointChecker, mPlacesPrefs, authz);

			// If the app has a new install then the onSharedPreferenceChangeListener will never
			// fire and the user will get no response to a shake
			// So we set the defaults directly to make sure
			PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);
			// Shaken must exist before register runs, since doPreferences calls setEnabled and
			// setForce on it.
			mShaken = new Shaken(this);

			// On Android 8.0 and later the service is promoted to the foreground with the same id,
			// so the notification posted above is replaced, not duplicated.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				startForeground(mNotificationId, buildNotification(false));
			}

			// Comes last because doPreferences touches every component created above.
			register();
		}
	}

	public void register()
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Set before doPreferences so that it registers heading and location instead of skipping
		// them.
		this.mRunning = true;
		doPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);
		postNotify(false);
	}

	/**
	 * The preference listener stays registered while paused, so a later change reruns
	 * doPreferences with mRunning false and only unregisters components. postNotify(true) switches
	 * the toggle button to Start.
	 */
	public void unregister()
	{
		mHeading.unregister();
		mLocation.unregister();
		mShaken.unregister();
		MediaKeys.unregister(this.mContext);
		postNotify(true);
		this.mRunning = false;
	}

	public boolean getRunning()
	{
		return this.mRunning;
	}

	/**
	 * Builds one phrase from the last direction, then the compass rose name of the last heading if
	 * heading speech is on, then the last address if location speech is on and an address exists.
	 * With direction "D", rose "R" and address "A" it speaks "D R A".
	 */
	public void speakPressed()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		String       rv = mLocation.getLastDirection();
		if (prefs.getBoolean("pref_speak_heading", true)) {
			int last_heading = mHeading.getLastHeading();
			rv = rv + " " + this.getResources().getString(Heading.headingToRose(mContext, last_heading));
		}
		if (prefs.getBoolean("pref_speak_location", true)) {
			String last_address = mLocation.getLastAddress();
			if (last_address != null) {
				rv = rv + " " + last_address;
			}
		}
		mSpeak.speak(rv);
	}

	public void exit()
	{
		Log.d(TAG, "Exiting");
		// stopSelf only schedules the stop, so the geofence removal below still runs, and the
		// listeners are released later in onDestroy.
		mNotificationManager.cancel(mNotificationId);
		stopSelf();
		mLocation.removeAllGeofences(true);
	}

	/**
	 * Does nothing without a last fix; with no known street the waypoint is labelled with
	 * location_unknown. Reloading the checker afterwards makes the new waypoint take effect
	 * immediately.
	 */
	public void setWaypoint()
	{
		Location l = mLocation.getLastLocation();
		if (l!=null)
		{
			String street = mLocation.getLastStreet();
			if (street==null)
			{
				street = this.getResources().getString(R.string.location_unknown);
			}
			WaypointSet.set(this, street, l.getLatitude(), l.getLongitude());
			mSpeak.speak(R.string.set_waypoint_done);
			mWaypointChecker.loadWaypoints();
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key)
	{

		Log.d(TAG, "RDO "+key);
		doPreferences();
		// Tells the Android backup service that preference data changed so a backup is scheduled.
		BackupManager bm = new BackupManager(mContext);
		bm.dataChanged();

	}

	/**
	 * The two counters record how many enabled features need heading updates and how many need
	 * location updates; cross-street speech needs both. A zero count unregisters only while
	 * paused; while running, a component with no enabled feature keeps whatever registration it
	 * already has. Example: only altitude on gives heading 0, location 1, so location registers
	 * when running.
	 */
	private void doPreferences()
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.mContext);

		int register_heading = 0;
		int register_location = 0;

		// Check if it has been cuuid or waypoint changed
		String cuuid = prefs.getString("prefs_waypoint_cuuid", "");
		mWaypointChecker.checkAndLoadWaypoints(cuuid);
		mLocation.checkAndLoadGeofences(cuuid);

		Boolean enabled = prefs.getBoolean("pref_speak_heading", true);
		mHeading.setSpeakEnabled(enabled);
		if (enabled)
			register_heading++;

		enabled = prefs.getBoolean("pref_speak_location", true);
		mLocation.setSpeakEnabledStreet(enabled);
		if (enabled)
			register_location++;

		enabled = prefs.getBoolean("pref_speak_cross", true);
		mLocation.setSpeakEnabledCross(enabled);
		if (enabled) {
			register_heading++;
			register_location++;
		}

		enabled = prefs.getBoolean("pref_speak_altitude", false);
		mLocation.setSpeakEnabledAlt(enabled);
		if (enabled)
			register_location++;

		enabled = prefs.getBoolean("pref_speak_speed", false);
		mLocation.setSpeakEnabledSpeed(enabled);
		if (enabled)
			register_location++;

		enabled = prefs.getBoolean("pref_speak_places", true);
		mLocation.setSpeakEnabledPlaces(enabled);
		if (enabled)
			register_location++;


		enabled = prefs.getBoolean("pref_beep", false);
		mLocation.setBeepEnabled(enabled);

		Log.d(TAG, "Running " + this.mRunning + " headingRegisters "+register_heading+" locationRegisters "+register_location);
		if (register_heading>0)
		{
			if (this.mRunning)
				mHeading.register();
		}
		else
		{
			if (!this.mRunning)
				mHeading.unregister();
		}

		if (register_location>0)
		{
			if (this.mRunning)
				mLocation.register();
		}
		else
		{
			if (!this.mRunning)
				mLocation.unregister();
		}

		mLocation.setSpeakEnabledGPSQuality(prefs.getBoolean("pref_speak_gps_quality", true));
		mLocation.setSpeakFullAddress(prefs.getBoolean("pref_speak_full_address", true));

		// Interval, offset and proximities are passed as the raw preference strings; parsing is
		// left to the receiving components.
		mHeading.setHeadingUnchangedAnnounceInterval(prefs.getString("pref_heading_interval", "30"));
		mHeading.setHeadingOffset(prefs.getString("pref_heading_offset", "0"));

		mLocation.setPlacesWaypointProximity(prefs.getString("pref_place_proximity", "15"));

		mLocation.setGeofenceProximity(prefs.getString("pref_active_waypoint_proximity", "20"));
		mLocation.setGeofenceEnabled(prefs.getBoolean("pref_active_waypoints", true));

		mShaken.setEnabled(prefs.getBoolean("pref_shake", false));
		mShaken.setForce(prefs.getString("pref_shake_force", "shake_normal"));

		// Media key handling applies only to the NowNav variant.
		if (AppType.isNowNav(mContext)) {
			if (prefs.getBoolean("pref_media_key", false)) {
				MediaKeys.register(this.mContext);
			} else {
				MediaKeys.unregister(this.mContext);
			}
		}

		String engine = prefs.getString("pref_speech_engine", "com.google.android.tts");
		// switchEngine returns the Speak to use from now on; it is stored and handed to heading
		// and location so all three keep speaking through the same instance.
		mSpeak = mSpeak.switchEngine(engine);
		mHeading.switchSpeachEngine(mSpeak);
		mLocation.switchSpeachEngine(mSpeak);
	}

	/**
	 * showPlay picks the label of the toggle action: Start when paused, Pause when running. Each
	 * action sends StateService an extra whose key names the command; the "do" value is never
	 * read. Each intent's action is that key too, so that the three PendingIntents stay distinct.
	 */
	private Notification buildNotification(boolean showPlay)
	{
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext).setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(this.getResources().getString(AppType.getAppNameRid(mContext)))
				.setContentText(this.getResources().getText(R.string.notify_text))
				.setOngoing(true)
				.setWhen(0)
				.setPriority(Notification.PRIORITY_MAX);

		Intent mainIntent = new Intent(this.mContext, MainActivity.class);
		mainIntent.setAction(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The request code is the current time truncated to int; FLAG_UPDATE_CURRENT refreshes the
		// extras of any matching pending intent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				this.mContext, (int) System.currentTimeMillis(), mainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		Intent pauseplayIntent = new Intent(this.mContext, StateService.class);
		pauseplayIntent.putExtra("pauseplay", "do");
		pauseplayIntent.setAction("pauseplay");
		PendingIntent pauseplayPendingIntent = PendingIntent.getService(
				this.mContext, (int) System.currentTimeMillis(), pauseplayIntent,
				0);
		int pauseplay;
		if (showPlay)
		{
			pauseplay = R.string.start;
		}
		else
		{
			pauseplay = R.string.pause;
		}
		mBuilder.addAction(R.drawable.notification_icon, mContext
				.getResources().getString(pauseplay), pauseplayPendingIntent);

		Intent waypointIntent = new Intent(this.mContext, StateService.class);
		waypointIntent.putExtra("waypoint", "do");
		waypointIntent.setAction("waypoint");
		PendingIntent waypointPendingIntent = PendingIntent.getService(
				this.mContext, (int) System.currentTimeMillis(),
				waypointIntent, 0);
		mBuilder.addAction(R.drawable.notification_icon, mContext
				.getResources().getString(R.string.set_waypoint),
				waypointPendingIntent);

		Intent exitServiceIntent = new Intent(this.mContext, StateService.class);
		exitServiceIntent.putExtra("exit", "do");
		exitServiceIntent.setAction("exit");
		PendingIntent exitServicePendingIntent = PendingIntent.getService(
				this.mContext, (int) System.currentTimeMillis(),
				exitServiceIntent, 0);
		mBuilder.addAction(R.drawable.notification_icon, mContext
				.getResources().getString(R.string.exit),
				exitServicePendingIntent);

		return mBuilder.build();
	}

	/**
	 * Reposting under the same id replaces the visible notification; showPlay true gives the
	 * toggle a Start label, false a Pause label.
	 */
	public void postNotify(boolean showPlay)
	{
		if (mNotificationManager == null)
		{
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		mNotificationManager.notify(mNotificationId,
				buildNotification(showPlay));

	}

	/**
	 * Ignores every intent while the main activity is not running. When geofences are off, or the
	 * intent is not a geofence trigger, only the first matching key in the fixed order exit,
	 * pauseplay, waypoint, speaklast, navigate_start, navigate_stop, directions_next is acted on.
	 */
	public void handleStateChange(Intent intent)
	{
		if (MainActivity.isMainRunning == false) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		// The default is false when the key is absent, so triggers are ignored unless the
		// preference has been stored.
		boolean geofence_enabled = prefs.getBoolean("pref_active_waypoints", false);

		GeofenceTrigger gft = mLocation.onNewIntent(intent);
		if (gft != null && geofence_enabled)
		{
			// Entering a fence pauses only a running service and exiting resumes only a paused
			// one; the spoken message is the formatted resource string with the geofence id filled
			// in.
			if (gft.type == GeofenceTrigger.ENTER && mRunning) {
				unregister();
				int msg_rid;
				if (AppType.isNotNav(mContext)) {
					msg_rid = R.string.geofence_enter;
				} else {
					msg_rid = R.string.nownav_geofence_enter;
				}
				mSpeak.speak(String.format(getResources().getString(msg_rid), gft.id));
			} else if (gft.type == GeofenceTrigger.EXIT) {
				if (mRunning == false) {
					register();
					int msg_rid;
					if (AppType.isNotNav(mContext)) {
						msg_rid = R.string.geofence_exit;
					} else {
						msg_rid = R.string.nownav_geofence_exit;
					}
					mSpeak.speak(String.format(getResources().getString(msg_rid), gft.id));
				}
			}
		}
		else
		{
			Bundle data = intent.getExtras();
			if (data != null)
			{
				if (data.containsKey("exit") == true)
				{
					Log.d(TAG, "Exiting on notify button");
					exit();
				}
				else if (data.containsKey("pauseplay") == true)
				{
					Log.d(TAG, "Pause/Play on notify button");
					if (mRunning)
					{
						// unregister and register already update the notification label and
						// mRunning; the speech still works while paused because mSpeak is never
						// released.
						this.unregister();
						mSpeak.speak(R.string.pause);
						mRunning = false;
					}
					else
					{
						this.register();
						mSpeak.speak(R.string.running);
						mRunning = true;
					}
				}
				else if (data.containsKey("waypoint") == true)
				{
					setWaypoint();
				}
				else if (data.containsKey("speaklast") == true)
				{
					this.speakPressed();
				}
				else if (data.containsKey("navigate_start") == true)
				{
					mLocation.startNavigation();
				}
				else if (data.containsKey("navigate_stop") == true)
				{
					mLocation.stopNavigation();
				}
				else if (data.containsKey("directions_next") == true)
				{
					mLocation.speakNextTurn();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY has the system recreate the service after it is killed; the recreated
		// instance passes through onCreate, which stops at once if the main activity is gone.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// onCreate builds nothing when the main activity is gone, and then there is nothing to release.
		if (mLocation != null) {
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
			mHeading.unregister();
			mLocation.unregister();
			mShaken.unregister();
			MediaKeys.unregister(this.mContext);
		}
	}

	/**
	 * Gives in-process clients the service instance itself, so they call its public methods
	 * directly.
	 */
	public class NotNavBinder extends Binder
	{
		NotNavService getService()
		{
			return NotNavService.this;
		}
	}


	/**
	 * Forwards the recording state to the location component only.
	 */
	public void startRecording()
	{
		this.mLocation.setRecordingState(true);
		return;
	}

	public void stopRecording()
	{
		this.mLocation.setRecordingState(false);
		return;
	}
}
