package com.bellerio.notnav;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Turns rotation-vector events into a 0..359 heading, debounces it and speaks the compass rose
 * through mSpeaker.
 */
public class Heading implements SensorEventListener {
	private Context mContext;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mRotationSensor;
	private Speak mSpeaker;
	private int mHeadingOffset = 0;
	private boolean mFirst = true;
	private long mLastSensorTimestamp;
	private int mLastHeading;
	public static final String TAG = "NotNav.Heading";
	private int mLastCompassRose;
	private Boolean mSpeakEnabled = true;
	private static ArrayList<Integer> mRoseIds = null;
	private Boolean mRegistered = false;
	private int mHeadingUnchangedInterval = 30; // Seconds between auto heading announce
	private long mLastHeadingSpeakTime; // nanoseconds.  Set when we auto speak
	private Authz mAuthz;
	
	public Heading(Context context, Speak speaker, Authz authz) {
		mContext = context;
		mSpeaker = speaker;
		mAuthz = authz;
		
		// Do the sensor stuff
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

	}
	
	public void register() {
		if (!mRegistered) {
			Log.d(TAG, "registered");
			// Requested rate of one event per second (1,000,000 µs), which the platform treats as
			// a hint.
			mSensorManager.registerListener(this, mRotationSensor, 1000 * 1000);  // Microseconds
			mRegistered = true;
		}
	}
	
	public void unregister() {
		if (mRegistered) {
			Log.d(TAG, "unregistered");
			mSensorManager.unregisterListener(this);
			mRegistered = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Don't really care about this one.
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!mAuthz.getIsAllowed()) {
			return;
		}
		// Useful constants.
		final long MILLISECOND = 1000 * 1000;
		
		// The SensorEvent event.timestamp member is in nanoseconds.
		// Large heading changes (e.g. > 100 degrees) are ignored if they
		// happen soon after the last valid heading.
		
		// Not going to support anything other than rotation vector for now
	    
	    if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
	    
	    float [] rotation = event.values;
	    
	    // Event timestamps are nanoseconds, so this difference is too. The first event has no
	    // previous timestamp, which is why mFirst bypasses the large-change check.
	    long nsSinceLastReport = (event.timestamp - mLastSensorTimestamp);
	    
		float R[] = new float[16];
		// convert the rotation vector into a rotation matrix.
		SensorManager.getRotationMatrixFromVector( R, rotation );		
		float R_remapped[] = R;

		int inclinationDegrees = (int) Math.abs(
				Math.round(
						Math.toDegrees(SensorManager.getInclination(R))));
		boolean flat = false;
		// flat is always false, so the matrix is always remapped to X/Z, giving the heading of a
		// device held upright rather than lying flat.
		if (!flat) {
			R_remapped = new float[16];
			SensorManager.remapCoordinateSystem(R, 
					SensorManager.AXIS_X, SensorManager.AXIS_Z, R_remapped);
		}
		float azimuthRadians[] = new float[3];
		SensorManager.getOrientation(R_remapped, azimuthRadians);

		// return orientation matrix
		// [0] = Azimuth/heading.  Radians 0 -> PI.  -(PI) -> 0 on other side. 
		// Convert to degrees, then if negative, add it to 360
		int heading = radiansTo360(azimuthRadians[0]);

		// Rotate the input heading to add some local offset
		heading = add360(heading, mHeadingOffset);
		
		// Debounce.  If the change is too small, ignore it
		int headingDelta = Math.abs(mLastHeading - heading);
		// The delta is taken the short way round, so 355 and 5 differ by 10.
		if (headingDelta > 180) headingDelta = 360 - headingDelta;
		if (headingDelta < 10 && !isForcedSpeak(event.timestamp)) {
			return; 
		}
		
		// Ignore large heading changes if they arrive too soon 
		if (headingDelta > 100 && nsSinceLastReport < 2000*MILLISECOND && !mFirst) {
			Log.d(TAG, "Ignoring large heading change");
			return;
		}
		mFirst = false;
		mLastSensorTimestamp = event.timestamp;
		
		mLastHeading = heading;
		Log.d(TAG, "Good heading: " + heading);
		speakHeading(event.timestamp);
	}
	
	/**
	 * The azimuth lies in -PI..PI, so the result is 0..359. For example, -PI/2 gives -90, then
	 * 270.
	 */
	private int radiansTo360(float r) {
		int heading = (int) Math.round(Math.toDegrees(r));
		if (heading < 0) heading = heading + 360;
		return heading;
	}
	
	// Circular add of degree values.  Not sure of correct name for this.
	public static int add360(int a, int b) {
		// Wraps once only, so it is valid while a + b stays within -360..719. For example, 350 +
		// 20 gives 10.
		int tot = a + b;
		if (tot >= 360) { 
			tot -= 360;
		} else if (tot < 0) {
			tot += 360;
		}
		return tot;
	}
	
	public int getLastHeading() {
		return mLastHeading;
	}
	
	private static final String [] roseNames = { 
		"north", "north_east", "east", "south_east", 
		"south", "south_west", "west", "north_west" 
	};
	
	/**
	 * heading must be 0..359 or the index leaves 0..7. For example, 350 -> 372 -> 12 -> 0 (north)
	 * and 68 -> 90 -> 2 (east). synchronized guards the one-time fill of the static id list.
	 */
	public static synchronized int headingToRose(Context context, int heading) {
		// Heading 22 -> 67 is north-east.
		// North is 360 -> 22, 
		// East 67 -> 112 etc
		// Each pi is 45 degrees.  So we want 45 degrees centered on each pi, so 22.5 each side
		// Adding 22 to a heading produces a base index value (0 = north, 1 = north-east, etc).
		// Everything as a positive mod 8 gives the right value.  
		heading += 22;
		if (heading >= 360) {
			heading = heading - 360;
		}
		int pi = heading / 45; 
		
		if (mRoseIds == null) {  // First time in
			mRoseIds = new ArrayList<Integer>();
			Resources r = context.getResources();
			for(String s : roseNames) {
				// Ids are stored in roseNames order, so index 0 is north.
				mRoseIds.add(r.getIdentifier(s,  "string", context.getPackageName()));
			}
		}
		
		return mRoseIds.get(pi);
	}

	public void setSpeakEnabled(Boolean arg) {
		mSpeakEnabled = arg;
	}
	
	public void setHeadingUnchangedAnnounceInterval(String arg) {
		mHeadingUnchangedInterval = Integer.parseInt(arg);
	}
	
	private Boolean isForcedSpeak(long now) {
		Boolean ret = false;
		long delta;
		if (mHeadingUnchangedInterval == 0) {
			ret = false;
		} else {
			delta = now - mLastHeadingSpeakTime;
			// The long cast keeps interval * 1e9 from overflowing int, and 30 s is 3e10 ns. An
			// interval of 0 disables forced announcements.
			ret = (delta > ((long) mHeadingUnchangedInterval * 1000000000));
		}
		return ret;
	}

	public void speakHeading(long now) {
		if (mSpeakEnabled) {
			int rose = Heading.headingToRose(mContext, mLastHeading);
			// Speaks when the rose changes, or when the interval has passed since the last spoken
			// heading.
			if (rose != mLastCompassRose || isForcedSpeak(now)) {
				mSpeaker.speak(rose, Speak.UTTERANCE_TYPE_HEADING);
				mLastCompassRose = rose;
				mLastHeadingSpeakTime = now;
			}
		}
	}
	
	public void setHeadingOffset(int offset) {
		Log.d(TAG, "Set heading offset " + offset);
		mHeadingOffset = offset;
	}
	
	public void setHeadingOffset(String offset) {
		setHeadingOffset(Integer.parseInt(offset));
	}
	
	public void switchSpeachEngine(Speak newSpeaker) {
		mSpeaker = newSpeaker;
	}
}
