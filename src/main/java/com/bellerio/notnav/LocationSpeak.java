/*
 * Turns each location fix from the Play Services location client into spoken feedback. Each fix is
 * beeped, recorded and passed to navigation. When the device is offline or busy, only altitude and
 * speed are spoken. Otherwise the point is reverse geocoded on a background pool, plus one point
 * to its left and one to its right when cross streets are on. An AddressResults object gathers the
 * answers and calls postGeoLocate once all expected ones are in. That method builds a sentence
 * from street, city, cross streets, place, accuracy, waypoint, altitude and speed, and speaks it
 * only if it differs from the last. register, unregister and getLastLocation act only after the
 * client reports onConnected.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.bellerio.notnav.places.Places;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationSpeak implements LocationListener,
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener {

	final private static String TAG = "NotNav.Location";

	private Context mContext;
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;
	private Speak mSpeaker;
	private Beep mBeeper;
	private Heading mHeading;
	private Authz mAuthz;
	/**
	 * Degrees either side of the last heading at which to probe for cross streets.
	 */
	private final int mIntersectAngle = 90;
	/**
	 * Probe distance in kilometres, because getLocationFromBearing divides it by an earth radius
	 * in km: 0.02 means 20 metres.
	 */
	private final double mIntersectRange = 0.02;
	private String mLastPlace = "";
	/**
	 * Shared by postGeoLocate and speakOfflineStuff, so neither path repeats the same sentence
	 * twice in a row.
	 */
	private String mLastUtterance = "";
	private PlacesSpeak mPlacesSpeak;
	private ConnectivityManager mConnectivityManager;
	private WaypointChecker mWaypointChecker;
	private String mIntersection = "";
	/**
	 * Stays null until a geocode yields a non-empty address line; getLastAddress relies on that.
	 */
	private String mLastAddress;
	private String mLastAccuracy;
	private Boolean mSpeakEnabledStreet = true;
	private Boolean mSpeakEnabledCross = true;
	private Boolean mSpeakEnabledPlaces = true;
	private boolean mSpeakEnabledGPSQuality = true;
	private GeofenceManager mGeofenceManager;
	private boolean mSpeakFullAddress = true;
	/**
	 * Set only by the connection callbacks; while false, register and unregister change mRunning
	 * but make no client calls.
	 */
	private Boolean mConnected = false;
	private Location mWaypoint = null;
	private DirectionsNavigate mNavigate;
	private RecordLocation mRecorder;
	private LocationManager mLocationManager;
	private ExecutorService mExecutorService = null;
	/**
	 * True from the moment a geocode round starts until postGeoLocate or an interrupted pool
	 * clears it; fixes arriving meanwhile get offline speech only.
	 */
	private Boolean mBusyGeoLocate = false;
	private int mLastProviderStatus;
	private boolean mRunning = false;
	/**
	 * Holds the last spoken city, so a city is spoken only when it changes.
	 */
	private String mLastCity = "";
	/**
	 * Last spoken altitude and speed; an unchanged value is not spoken again.
	 */
	private double mLastAlt;
	private boolean mSpeakEnableAlt = false;
	private double mLastSpeed;
	private boolean mSpeakEnableSpeed = false;
	private SharedPreferences mPrefs;

	/**
	 * Gathers the one or three geocode answers for a single fix and triggers postGeoLocate once
	 * the expected number have arrived.
	 */
	private class AddressResults {
		public static final int A_CURRENT = 0;
		public static final int A_LEFT = 1;
		public static final int A_RIGHT = 2;
		private Address mCurrentAddress = null;
		private Address mLeftAddress = null;
		private Address mRightAddress = null;
		private int mCount = 0;
		private Location mLocation;
		
		public AddressResults(Location location) {
			mLocation = location;
		}
		
		public synchronized void update(int type, Address address) {
			Log.d(TAG, "AddressResults.update type: " + type + " address: " + address);
			// Counts every call, including those with a null address, so a failed lookup still
			// lets the count reach three.
			mCount++;
			if (type == A_CURRENT) {
				mCurrentAddress = address;
			} else if (type == A_LEFT) {
				mLeftAddress = address;
			} else if (type == A_RIGHT) {
				mRightAddress = address;
			} else {
				assert false;
			}
			// With cross streets enabled expect 3 calls; one for current and two for left/right
			if (mSpeakEnabledCross) {
				if (mCount == 3) {
					postGeoLocate(mLocation, mCurrentAddress, mLeftAddress, mRightAddress);
				}
			} else if (mSpeakEnabledStreet) {
				postGeoLocate(mLocation, mCurrentAddress);
			} else {
				assert false;
			}
		}
	}

	/**
	 * Reverse geocodes one point on a pool thread and always reports the outcome to the shared
	 * AddressResults.
	 */
	private class ThreadedAddressFromLocation implements Callable<Address> {

		private Location mLocation;
		private AddressResults mAddressResults;
		private int mAddressType;

		public ThreadedAddressFromLocation(Location location, AddressResults addressResults, int addressType) {
			mLocation = location;
			mAddressResults = addressResults;
			mAddressType = addressType;
		}
		
		public Address call() {
			Address rv = null;
			if (!Thread.currentThread().isInterrupted()) {
				rv = getAddressFromLocation(mLocation);
				Log.d(TAG, "thread geolocate " + mAddressType);
			} else {
				Log.d(TAG, "Thread interrupted for " + mAddressType);
			}
			// Reports even when interrupted or when the lookup returned null, so AddressResults
			// still reaches its expected count.
			mAddressResults.update(mAddressType, rv);
			return rv;
		}
	}

	/**
	 * Runs one round of lookups off the location callback thread, so onLocationChanged returns
	 * without waiting for the network.
	 */
	private class GeoPoolRunner implements Runnable {
		List<ThreadedAddressFromLocation> mPool;
		private Location mLocation;

		public GeoPoolRunner(List<ThreadedAddressFromLocation> pool, Location location) {
			mPool = pool;
			mLocation = location;
		}

		public void run() {
			try {
				// invokeAll blocks until every callable has finished. With the single-thread pool
				// made in onLocationChanged, the current, left and right lookups run one after
				// another.
				mExecutorService.invokeAll(mPool);
			} catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException in callables: " + e);
				speakOfflineStuff(mLocation);
				mBusyGeoLocate = false;
			}
		}
	}
	
	public LocationSpeak(Context context, Speak speaker, Heading heading,
			WaypointChecker waypointChecker, PlacesPrefs pprefs,
			Authz authz) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mBeeper = new Beep(mContext);
		mSpeaker = speaker;
		mHeading = heading;
		mAuthz = authz;
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 5 seconds
        mLocationRequest.setInterval(5000);
        // Fastest interval matches the interval, so fixes come no more often than every 5 seconds.
        mLocationRequest.setFastestInterval(5000);
        // A fix is also held back until the device has moved at least 5 metres.
        mLocationRequest.setSmallestDisplacement((float)5.0);

        // Create a new location client, using the enclosing class to
        // handle callbacks.
        mLocationClient = new LocationClient(mContext, this, this);
    	mLocationClient.registerConnectionCallbacks(this);
    	mLocationClient.registerConnectionFailedListener(this);
    	mPlacesSpeak = new PlacesSpeak(mContext, mSpeaker, mBeeper, pprefs);
    	mConnectivityManager = (ConnectivityManager) context
    			.getSystemService(Context.CONNECTIVITY_SERVICE);
    	mWaypointChecker = waypointChecker;
    	mGeofenceManager = new GeofenceManager(mContext, mLocationClient);
    	// connect returns before the connection is ready; updates start only in onConnected.
    	mLocationClient.connect();
    	mNavigate = new DirectionsNavigate(mContext, mSpeaker);
    	mRecorder = new RecordLocation(mContext, true);
    	mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public void register() {
		mRunning = true;
		if (mConnected) {
			// Adjust update interval for altitude and speed
			int interval = 5000;
			// Each extra spoken value adds a second between fixes: altitude and speed both on
			// gives 7000 ms.
			if (mSpeakEnableAlt) {
				interval += 1000;
			}
			if (mSpeakEnableSpeed) {
				interval += 1000;
			}
				
			mLocationRequest.setInterval(interval);
			mLocationRequest.setFastestInterval(interval);
			Log.d(TAG, "registering interval " + interval);
			// Reuses the shared request object, so later requests, including from onConnected,
			// keep this interval.
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
	}

	public void unregister() {
		mRunning = false;
		if (mConnected) {
			Log.d(TAG, "unregistered");
			mLocationClient.removeLocationUpdates(this);
		}
	}

	/**
	 * Marks the client usable, starts updates with the current request settings and lets the
	 * geofence manager start.
	 */
	public void onConnected(Bundle arg0) {
		mConnected = true;
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
		mGeofenceManager.onConnected();
		Log.d(TAG,"Location service connected");
	}

	public void onDisconnected() {
		mConnected = false;
		Log.d(TAG, "Location service disconnected");
	}

	public void onConnectionFailed(ConnectionResult connection) {
		Log.e(TAG, "Location service connection failed" + connection);
	}

	public void onLocationChanged(Location location) {
		Log.d(TAG, "location update: " + location);
		// Fixes are dropped entirely, with no beep, recording or speech, unless authorization
		// allows it.
		if (!mAuthz.getIsAllowed()) {
			return;
		}
    	// The fake GPS build accepts only fixes from its own provider name.
    	if (AppType.isFakeGps(mContext)) {
    		if (!location.getProvider().equals("nownav_fakegps")) {
    			Log.w(TAG,  "Ignoring non fake location in fakegps package");
    			return;
    		}
    	}
    	mRecorder.record(location);
    	// The beep tells whether the GPS provider is on: one sound when it is, another when it is
    	// not.
    	if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
    		mBeeper.beep1();
    	} else {
    		mBeeper.beep4();
    	}
    	mNavigate.newLocation(location);
        // With no active network, or one that is not connected or connecting, reverse geocoding is
        // skipped.
        NetworkInfo networkinfo = mConnectivityManager.getActiveNetworkInfo();
        boolean isConnected = false;
        if (networkinfo != null) {
            isConnected = networkinfo.isConnectedOrConnecting();
        }
        if (!isConnected) {
        	Log.w(TAG, "No internet connection " + networkinfo);
            speakOfflineStuff(location);
        } else {
        	Log.d(TAG, "network connected " + networkinfo);
        	// Only allow one mExecutorService at a time
        	if (mBusyGeoLocate) {
            	Log.w(TAG, "Last ExecutorService still running ... ignoring location");
            	speakOfflineStuff(location);
            	return;
        	}
        	// With both street and cross-street speech off, no lookup is needed, so only altitude
        	// and speed are spoken.
        	if (!mSpeakEnabledStreet && !mSpeakEnabledCross) {
        		speakOfflineStuff(location);
 				return;
        	}
        	mBusyGeoLocate = true;
    		AddressResults addressResults = new AddressResults(location);
        	// A fresh one-thread pool for each round. postGeoLocate shuts it down once the answers
        	// are in.
        	mExecutorService = Executors.newFixedThreadPool(1);
        	List<ThreadedAddressFromLocation> callables = new ArrayList<ThreadedAddressFromLocation>();
        	callables.add(new ThreadedAddressFromLocation(location, addressResults, AddressResults.A_CURRENT));
        	if (mSpeakEnabledCross) {
        		// Probe points lie 20 metres away at 90 degrees left and right of the last
        		// heading, where a crossing street would be found.
        		int heading = mHeading.getLastHeading();
        		int leftHeading = Heading.add360(heading, -mIntersectAngle);
        		Location leftLocation = LocationSpeak.getLocationFromBearing(location, leftHeading, mIntersectRange);
        		int rightHeading = Heading.add360(heading, mIntersectAngle);
        		Location rightLocation = LocationSpeak.getLocationFromBearing(location, rightHeading, mIntersectRange);
        		callables.add(new ThreadedAddressFromLocation(leftLocation, addressResults, AddressResults.A_LEFT));
        		callables.add(new ThreadedAddressFromLocation(rightLocation, addressResults, AddressResults.A_RIGHT));
        	}
        	Thread gt = new Thread(new GeoPoolRunner(callables, location));
        	gt.start();
        }
	}

	private void postGeoLocate(Location location, Address currentAddress) {
		postGeoLocate(location, currentAddress, null, null);
	}
	
	/**
	 * Synchronized with speakOfflineStuff because it runs on a pool thread while the offline path
	 * can run on others, and both update mLastUtterance.
	 */
	private synchronized void postGeoLocate(Location location, Address currentAddress, Address leftAddress, Address rightAddress) {
		Log.d(TAG, "postGeoLocate " + currentAddress);
		// shutdown only stops new tasks; lookups already submitted still finish.
		mExecutorService.shutdown();
		mBusyGeoLocate = false;
		String utterance = "";
		if (currentAddress == null) {
			Log.e(TAG, "got null address");
		} else {
			String addressLine = getFullStreet(currentAddress);
			String intersection = "";
			if (mSpeakEnabledCross) {
				intersection = getIntersection(currentAddress, leftAddress, rightAddress);
			}
			// An empty address line keeps the previous address, accuracy and intersection in
			// place.
			if (!addressLine.equals("")) {
				mLastAddress = addressLine;
				mLastAccuracy = getAccuracyString(location);
				mIntersection = intersection;
			}
			String place = "";
			if (mSpeakEnabledPlaces) {
				mPlacesSpeak.populate(location);
				place = mPlacesSpeak.getNearPlace(location);
				if (!place.equals("")) {
					mLastPlace = place;
				}
			}
			if (mSpeakEnabledStreet) {
				mBeeper.beep2();
			}
			// Full-address mode speaks the last non-empty address. Short mode speaks only the
			// street name of this fix.
			if (mSpeakFullAddress) {
				utterance += mLastAddress;
			} else {
				utterance += getStreet(currentAddress);
			}
			String thisCity = currentAddress.getLocality();
			// Example: moving from one city into another appends the new city name once; later
			// fixes in it add nothing.
			if (thisCity != null && !thisCity.equals(mLastCity)) {
				mLastCity = thisCity;
				utterance += " " + thisCity;
			}
			if (mSpeakEnabledCross) {
				utterance += " " + intersection;
			}
			if (mSpeakEnabledPlaces) {
				utterance = utterance + " " + place;
			}
			// Accuracy is added only when at least one of street, cross street or place speech is
			// on.
			if (mSpeakEnabledGPSQuality && 
					(mSpeakEnabledStreet || mSpeakEnabledCross || mSpeakEnabledPlaces)) {
				utterance += (" ") + mLastAccuracy;
			}
			String waypointName = mWaypointChecker.check(location);
			if (waypointName != null) {
				// A reached waypoint is put at the front of the sentence, before the street.
				utterance = mContext.getResources().getString(R.string.at_waypoint) + waypointName + " " + utterance;
			}
			String alt_s = getAltitude(location);
			if (alt_s != null) {
				utterance += " " + alt_s;
			}
			String speed_s = getSpeed(location);
			if (speed_s != null) {
				utterance += " " + speed_s;
			}
				

			// Only a changed sentence is spoken, so a stationary user hears it once.
			if (!utterance.equals(mLastUtterance)) {
				mLastUtterance = utterance;
				mSpeaker.speakLocation(mLastUtterance, Speak.UTTERANCE_TYPE_LOCATION);
			}
		}
	}
	
	public void setSpeakEnabledStreet(Boolean arg) {
		mSpeakEnabledStreet = arg;
	}

	public void setSpeakEnabledCross(Boolean arg) {
		mSpeakEnabledCross = arg;
	}
	
	public void setSpeakEnabledPlaces(Boolean arg) {
		mSpeakEnabledPlaces = arg;
	}
	
	public void setSpeakEnabledGPSQuality(boolean arg) {
		mSpeakEnabledGPSQuality = arg;
	}

	public void setSpeakEnabledAlt(boolean arg) {
		mSpeakEnableAlt = arg;
	}

	public void setSpeakEnabledSpeed(boolean arg) {
		mSpeakEnableSpeed = arg;
	}

	public Location setWaypoint(Location loc) {
		mWaypoint = loc;
		return mWaypoint;
	}
	
	/**
	 * Example: main "Main", left "Oak", right "Oak" gives " cross Oak". With left "Oak" and right
	 * "Elm" it gives " left Oak right Elm". A side matching the main street, or an empty side, is
	 * left out.
	 */
	private String getIntersection(Address mainAddress, Address leftAddress, Address rightAddress) {
		String rv = "";
		String mainStreet = getStreet(mainAddress);
		String leftStreet = getStreet(leftAddress);
		String rightStreet = getStreet(rightAddress);
		Log.d(TAG, "street " + mainStreet + " left "  
					+ leftStreet + " right " + rightStreet);
		if (!leftStreet.equals("") && !mainStreet.equals(leftStreet)
				&& leftStreet.equals(rightStreet)) {
			rv = " " + mContext.getResources().getString(R.string.cross)
					+ " " + leftStreet;
		} else {
			if ((!leftStreet.equals("")) &&
					!mainStreet.equals(leftStreet)) {
				rv = " " + mContext.getResources().getString(R.string.left) + " " + leftStreet;
			}
			if ((!rightStreet.equals("")) &&
					!mainStreet.equals(rightStreet)) {
				rv += " " + mContext.getResources().getString(R.string.right) + " " + rightStreet;
			}
		}
		return rv;
	}
	
	/**
	 * Prefers the thoroughfare. Without one it takes the second space-separated word of the first
	 * address line: "12 Main Street" gives "Main", and a one-word line is returned whole.
	 */
	private String getStreet(Address address) {
		String rv;
		if (address == null) {
			rv = "";
		} else {
			rv = address.getThoroughfare();
			if (rv == null) {
				// take the second field (after the street number)
				String line = address.getAddressLine(0);
				String[] matches = line.split(" ");
				if (matches.length == 1) {
					rv = line;
				} else {
					rv = matches[1];
				}
			}
		}
		return rv;
	}

	/**
	 * Example: feature "12" and thoroughfare "Main St" give "12 Main St". If either is missing or
	 * empty, or they are equal, the first address line is used.
	 */
	private String getFullStreet(Address address) {
		String rv;
		if (address == null) {
			rv = "";
		} else {
			String feature = address.getFeatureName();
			String thor = address.getThoroughfare();
			if ((feature == null || feature.equals("")) ||
			    (thor == null || thor.equals("")) ||
			    feature.equals(thor)) {
				rv = address.getAddressLine(0);
			} else {
				rv = feature + " " + thor;
			}
		}
		return rv;
	}
	
	/**
	 * Asks the platform Geocoder for at most one address. On an I/O failure it speaks the offline
	 * values and returns null, and the caller still reports that null.
	 */
	private Address getAddressFromLocation(Location location) {
		Address rv = null;
		List<Address> arv;
		Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		try {
			LogLater.d("about to reverse geocode " + Thread.currentThread().getId());
			arv = geocoder.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			LogLater.d("Reverse geocode done " + Thread.currentThread().getId());
			Log.d(TAG, "Got addresses: " + arv);
			if (arv != null && arv.size() > 0) {
				rv = arv.get(0);
			} else {
				Log.d(TAG, "No addresses found");
			}
		} catch (IOException e1) {
			LogLater.d("geocode failed " + e1);
			Log.e(TAG, "Geolocate failed " + e1);
			speakOfflineStuff(location);
			return null;
		}
		return rv;
	}
	
	/**
	 * Maps accuracy in metres to a word: 8 gives good, 15 gives fair, 25 gives poor. Returns an
	 * empty string when the fix has no accuracy.
	 */
	public String getAccuracyString(Location location) {
		String rv = "";
		if (location.hasAccuracy()) {
			float a = location.getAccuracy();
			Log.d(TAG, "Accuracy: " + a);
			int rid;
			if (a <= 10) {
				rid = R.string.good;
			} else if (a <= 20) {
				rid = R.string.fair;
			} else {
				rid = R.string.poor;
			}
			rv = mContext.getResources().getString(rid);
		}
		return rv;
	}

	/**
	 * Returns null until an address has been heard. Otherwise it joins the address, intersection,
	 * last place and accuracy with spaces.
	 */
	public String getLastAddress() {
		String rv = null;
		if (mLastAddress != null) {
			rv = mLastAddress + " " + mIntersection + " "
				+ mPlacesSpeak.getLastPlace() + " " + mLastAccuracy;
		}
		return rv;
	}

	public String getLastStreet() {
		return mLastAddress;
	}

	public Location getLastLocation() {
		// Null while the client is not connected.
		return (mConnected?mLocationClient.getLastLocation():null);
	}

	/**
	 * Spherical destination point: the distance in kilometres over the 6371 km radius gives the
	 * angular distance. For 0.02 km that is about 3.1e-6 radians, roughly 0.00018 degrees.
	 */
	public static Location getLocationFromBearing(Location startP, float bearing, double distance) {
		// mLat2 = asin(sin(mLat1)*cos(d)+cos(mLat1)*sin(d)*cos(brng))
		// mLon2 = mLon1 + atan2(sin(brng)*sin(d)*cos(mLat1), cos(d)-sin(mLat1)*sin(mLat2))
		// mLat2, mLon2 is the destination point. mLat1, mLon1 is the start point.
		// brng is the bearing (clockwise from north) in radians, and d is the distance in any units that R is in.
		// mLat, mLon and brng are in radians.
		
		Location newLocation = new Location("newLocation");
		double radius = 6371;  // earth's mean radius in km
	
		// Convert to radians
		double lat1 = Math.toRadians(startP.getLatitude());
		double lng1 = Math.toRadians(startP.getLongitude());
		double brng = Math.toRadians(bearing);
		
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance/radius)
				+ Math.cos(lat1) * Math.sin(distance/radius)
				* Math.cos(brng));
		double lng2 = lng1 + Math.atan2(Math.sin(brng)
				* Math.sin(distance/radius)
				* Math.cos(lat1),
				Math.cos(distance/radius)
				- Math.sin(lat1)
				* Math.sin(lat2));
		
		// normalise to -180 ... + 180
		lng2 = (lng2 + Math.PI) % (2 * Math.PI) - Math.PI;
		
		// If either computed coordinate is exactly zero, both are set to zero, as the comment
		// below describes.
		if (lat2 != 0 && lng2 != 0) {
			newLocation.setLatitude(Math.toDegrees(lat2));
			newLocation.setLongitude(Math.toDegrees(lng2));
		} else {
			// A point exactly on the equator or the meridian is treated as 0, 0
			newLocation.setLatitude(0);
			newLocation.setLongitude(0);
		}

		return newLocation;
	}
	
	public void setBeepEnabled(Boolean arg) {
		mBeeper.setEnabled(arg);
	}

	public void setPlacesWaypointProximity(String argvalue) {
		// The string is parsed as a whole number, so text that is not numeric throws
		// NumberFormatException. The same value then sets both the places and the waypoint
		// proximity.
		int value = Integer.parseInt(argvalue);
    	mPlacesSpeak.setProximity(value);
		mWaypointChecker.setProximity(value);
	}
	
	public void setGeofenceProximity(String proximity) {
		mGeofenceManager.setProximity(proximity);
	}
	
	public void setGeofenceEnabled(boolean enabled) {
		mGeofenceManager.setEnabled(enabled);
	}
	
	public void checkAndLoadGeofences(String cuuid) {
		mGeofenceManager.checkAndLoadWaypoints(cuuid);
	}
	
	public void removeAllGeofences() {
		removeAllGeofences(false);
	}
	
	/**
	 * flush is passed straight to the geofence manager; the no-argument form uses false.
	 */
	public void removeAllGeofences(boolean flush) {
		mGeofenceManager.removeAllWaypoints(flush);
	}

	public void setSpeakFullAddress(boolean arg) {
		mSpeakFullAddress = arg;
	}
	
	public GeofenceTrigger onNewIntent(Intent intent) {
		return mGeofenceManager.onNewIntent(intent);
	}
	
	public void startNavigation() {
		mNavigate.startNavigation();
	}
	
	public void stopNavigation() {
		mNavigate.stopNavigation();
	}

	public void setRecordingState(boolean state) {
		if (state) {
			mRecorder.enable();
		} else {
			mRecorder.disable();
		}
	}

	public String getLastDirection() {
		return mNavigate.getLastSpoken();
	}
	
	public Places getNearbyPlaces(Location location) {
		return mPlacesSpeak.getNearbyPlaces(location);
	}

	public void speakNextTurn() {
		// Uses the client's last location, which is null while disconnected.
		mNavigate.speakNextTurn(getLastLocation());
	}

	private String getString(int rid) {
		return mContext.getResources().getString(rid);
	}

	/**
	 * Returns null when altitude speech is off, the fix has none, or it equals the last spoken
	 * value. It also updates that value, so a second call for the same fix returns null. Example:
	 * 100 m reads as 100 metres, or 328 feet in non-metric units.
	 */
	private String getAltitude(Location location) {
		String alt_s = null;
		if (mSpeakEnableAlt && location.hasAltitude()) {
			double alt = location.getAltitude(); // metres
			if (alt != mLastAlt) {
				mLastAlt = alt;
				if (mPrefs.getString("pref_directions_units", "metric").equals("metric")) {
					alt_s = String.format(getString(R.string.altitude_metres), (int)Math.round(alt));
				} else {
					alt_s = String.format(getString(R.string.altitude_feet), (int)Math.round(alt * 3.2808399));
				}
			}
		}
		return alt_s;
	}

	/**
	 * Same rules as getAltitude, applied to speed in m/s. Example: 10 m/s is 36 km/h or 22 mph.
	 */
	private String getSpeed(Location location) {
		String speed_s = null;
		if (mSpeakEnableSpeed && location.hasSpeed()) {
			double speed = location.getSpeed(); // m/s
			if (speed != mLastSpeed) {
				mLastSpeed = speed;
				if (mPrefs.getString("pref_directions_units", "metric").equals("metric")) {
					speed_s = String.format(getString(R.string.speed_kph), (int)Math.round(speed * 3.6));
				} else {
					speed_s = String.format(getString(R.string.speed_mph), (int)Math.round(speed * 2.237));
				}
			}
		}
		return speed_s;
	}

	/**
	 * The path used with no network, a busy pool, failed geocoding or street speech off. It speaks
	 * only changed altitude or speed, and an empty result is spoken only if the last sentence was
	 * not already empty.
	 */
	private synchronized void speakOfflineStuff(Location location) {
		String utterance = "";
		String alt_s = getAltitude(location);
		if (alt_s != null) {
			utterance += " " + alt_s;
		}
		String speed_s = getSpeed(location);
		if (speed_s != null) {
			utterance += " " + speed_s;
		}
		if (!utterance.equals(mLastUtterance)) {
			mLastUtterance = utterance;
			mSpeaker.speakLocation(mLastUtterance, Speak.UTTERANCE_TYPE_LOCATION);
		}

	}
	
	/**
	 * Swaps the voice used here and in navigation.
	 */
	public void switchSpeachEngine(Speak speaker) {
		mSpeaker = speaker;
		mNavigate.switchSpeachEngine(speaker);
	}
}
