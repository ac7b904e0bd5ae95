package com.bellerio.notnav;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/*
 * 	Looks up the address of the last known location and reports it through a callback
 */
public class GetCurrentAddress implements 
GooglePlayServicesClient.ConnectionCallbacks, 
GooglePlayServicesClient.OnConnectionFailedListener
{
	// Interface to signal async address callback
	public interface FoundAddressCallback {
		void foundAddressCallback(Address address, Location loc);
	}
	
	private static final String TAG = "getCurrentAddress";
	private Context mContext;
	private FoundAddressCallback mCallback;
	private LocationClient mLocationClient;
	private boolean mConnected = false;
	private boolean mPendingLookup = false;
	private Location mLocation;
	
	public GetCurrentAddress(Context context, FoundAddressCallback callback) {
		mContext = context;
		mCallback = callback;
		// Connection to the location service is async so we need a callback :(
		mLocationClient = new LocationClient(mContext,  this, this);
		mLocationClient.registerConnectionCallbacks(this);
		mLocationClient.registerConnectionFailedListener(this);
		mLocationClient.connect();
	}
	
	public void getCurrentAddress() {
		// Lookups requested before connecting collapse into one, run from onConnected, or answered
		// with no address if the connection fails. After a failed connection a new request stays
		// pending, because connect is only called in the constructor.
		if (!mConnected) {
			mPendingLookup = true;
		} else {
			doLookup();
		}
	}
	
	private class GetAddressTask extends AsyncTask<Location, Void, Address>
	{
		// The location this task looks up, taken when doLookup creates it.
		private final Location mTaskLocation = mLocation;

		@Override
		protected Address doInBackground(Location ...locations) {
			final Location loc = locations[0];
			Address address = null;
			Log.d(TAG, "doInBackground: " + loc);
			
			// getLastLocation can return null when no fix is known, and the callback then gets a
			// null address.
			if (loc == null) {
				return null;
			}
			
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			final List<Address> found;
			try {
				found = geocoder.getFromLocation(loc.getLatitude(),
				loc.getLongitude(),
				1 /* get only the first address */);
			} catch (IOException e) {
				Log.e(TAG, "Address reverse lookup failed: " + e);
				return null;
			}
			
			if (found == null) {
				Log.e(TAG, "reverse geolookup failed");
			} else if (found.size() == 0) {
				Log.e(TAG, "No address found");
			} else {
				Log.d(TAG, "reverse geolookup got address: " + found.get(0));
				address = found.get(0);
			}		
			return address;
		}
		
		@Override
		protected void onPostExecute(Address address) {
			// Runs on the UI thread. Passes this task's own location, so each address keeps the
			// location it was looked up for. Both arguments can be null.
			mCallback.foundAddressCallback(address, mTaskLocation);
		}
	}
	
	// GooglePlayServicesClient.ConnectionCallbacks
	@Override
	public void onConnected(Bundle connectionHint) {
		mConnected = true;
		if (mPendingLookup) {
			mPendingLookup = false;
			doLookup();
		}
	}
	// GooglePlayServicesClient.OnConnectionFailedListener
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "Location service connection failed" + result);		
		// A pending lookup gets no address rather than waiting for ever.
		if (mPendingLookup) {
			mPendingLookup = false;
			mCallback.foundAddressCallback(null, null);
		}
	}
	
	// Googleplay services client
	@Override
	public void onDisconnected() {
		// Later requests queue until the next onConnected.
		mConnected = false;
		Log.d(TAG, "Location service disconnected");		
	}
	
	private void doLookup() {
		// The async geolookup part
		// The Location on input, the Address on output			
		mLocation = mLocationClient.getLastLocation();
		Log.d(TAG, "Got location " + mLocation);
		GetAddressTask task = new GetAddressTask();
		task.execute(mLocation);
	}
}
