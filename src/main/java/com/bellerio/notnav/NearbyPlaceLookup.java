/*
 * Looks up places with a given name near a location through the nearby-search web endpoint and
 * reports the outcome to a callback. lookup starts a GetNearbyPlaceTask unless one is already
 * running. mBusy, cleared in onPostExecute, makes a call that arrives meanwhile be dropped rather
 * than queued. The request runs on a background thread and parses the JSON reply into Places.
 * onPostExecute then calls exactly one of the two callback methods.
 */
package com.bellerio.notnav;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.bellerio.notnav.places.Places;

import java.io.IOException;
import java.util.Locale;

public class NearbyPlaceLookup {
	public interface NearbyPlacesFound {
		public void nearbyPlacesFound(Places places);
		public void nearbyPlacesFailed(String message, String description);
	}
	
	private final String TAG = "notnav.nearby_places";
	private Context mContext;
	private NearbyPlacesFound mCallback;
	/**
	 * Set in lookup and cleared in onPostExecute, both on the calling thread, so no second task
	 * overlaps the first.
	 */
	private boolean mBusy = false;
	
	public NearbyPlaceLookup(Context context, NearbyPlacesFound callback) {
		mContext = context;
		mCallback = callback;
	}
	
	private class NBPArgs {
		public NBPArgs(String name, Location location) {
			this.name = name;
			this.location = location;
		}
		public String name;
		public Location location;
	}
	
	public void lookup(Location location, String name) {
		if (! mBusy) {
			mBusy = true;
			new GetNearbyPlaceTask().execute(new NBPArgs(name, location));
		}
	}
	
	private class GetNearbyPlaceTask extends AsyncTask<NBPArgs, Void, Places> {
		
		private final HttpTransport transport = new NetHttpTransport();

		private final String mNearbyPlaceUrl = AppType.getMapsUrl() + "/maps/api/place/nearbysearch/json";
		
		@Override
		protected Places doInBackground(NBPArgs... params) {
			// Only the first argument is read; lookup always passes exactly one.
			String name = params[0].name;
			Location location = params[0].location;
				
			Places places = null;
			
			try {
				places = performNearbyPlaceGet(name, location);
			} catch (IOException e) {
				// An I/O failure returns null, which onPostExecute reports as a server error with
				// no description.
				Log.e(TAG, "Nearby Place API failed " + e);
			}
			
			return places;
		}
	
		@Override
		protected void onPostExecute(Places places) {
			mBusy = false;
			
			if (places == null) {
				mCallback.nearbyPlacesFailed("Google server I/O error", null);
			} else if (places.status.equals("OK") || places.status.equals("ok")) {			
				mCallback.nearbyPlacesFound(places);
			} else {
				mCallback.nearbyPlacesFailed(places.status, places.error_message);
			}
		}
	
		/**
		* Creates request factory for requests.
		*/
		public HttpRequestFactory createRequestFactory(final HttpTransport transport) {
			// Every request from this factory gets a JSON parser, which parseAs needs to turn the
			// reply into Places.
			return transport.createRequestFactory(new HttpRequestInitializer() {
				@Override
				public void initialize(HttpRequest request) {
					JsonObjectParser parser = new JsonObjectParser(new JacksonFactory());
					request.setParser(parser);
				}
			});
		}
	
		/** 
		* Executes a GET query for places with the given name near a location.
		*/
		public Places performNearbyPlaceGet(String name, Location location) throws IOException {
			HttpRequestFactory requestFactory = createRequestFactory(transport);
			HttpRequest request = requestFactory.buildGetRequest(
								  new GenericUrl(mNearbyPlaceUrl));
			request.getUrl().put("key", AppType.getAPIKey(mContext));
			// Coordinates are sent as "lat,lng", e.g. "45.5,-122.6"; rankby=distance asks for
			// results ordered nearest first.
			request.getUrl().put("location", location.getLatitude() + "," + location.getLongitude());
			request.getUrl().put("sensor", "false");
			request.getUrl().put("rankby", "distance");
			request.getUrl().put("name", name);
			// The default locale string, e.g. en_US, asks for results in the device language.
			request.getUrl().put("language", Locale.getDefault().toString());

			// Keep the API key out of the log
			GenericUrl loggedUrl = request.getUrl().clone();
			loggedUrl.remove("key");
			Log.d(TAG, "nearby places url " + loggedUrl.toString());
			Places places = request.execute().parseAs(Places.class);
			
			return places;
		}	
	}
}
