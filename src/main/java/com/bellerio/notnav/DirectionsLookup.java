/*
 * Fetches directions from the Maps directions web service on an AsyncTask and reports the parsed
 * result to a DirectionsFound callback. lookup starts a GetDirectionsTask unless one is already
 * counted as busy. doInBackground builds and runs the GET and parses the JSON into Directions.
 * onPostExecute, on the main thread, clears the busy count and calls directionsFound for an OK
 * status. It calls directionsFailed for any other status, and for an I/O error.
 */
package com.bellerio.notnav;

import android.content.Context;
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
import com.bellerio.notnav.directions.Directions;

import java.io.IOException;
import java.util.Locale;

/**
 * Fetch directions from Google asynchronously
 *
 */
public class DirectionsLookup {
    private final String TAG = "notnav.directions_lookup";
    private DirectionsFound mCallback;
    private Context mContext;
    /**
     * Incremented when a task starts and reset to 0 when it posts its result.
     */
    private int mBusyCount = 0;

    public DirectionsLookup(Context context, DirectionsFound callback) {
        mContext = context;
        mCallback = callback;
    }

    /*
     * No mode => walking
     */
    public void lookup(String start, String end, String units) {
        lookup(start, end, "walking", units);
    }

    /*
     * Do the async lookup of directions
     */
    public void lookup(String start, String end, String mode, String units) {
        // A call made while a task is in flight is dropped, not queued, and its caller gets no
        // callback.
        if (mBusyCount > 0) {
            Log.w(TAG, "busy! " + mBusyCount);
            if (mBusyCount < 3) {
                return;
            } else {
                Log.e(TAG, "Busy for too long - resetting count: " + mBusyCount);
                mBusyCount = 0;
            }
        }

        // Counted before execute, so any lookup made before the result arrives sees the task as
        // busy.
        ++mBusyCount;
        new GetDirectionsTask().execute(start, end, mode, units);
    }

    /*
     * Do the GET request to Google in background, deserialise the JSON response
     * and call back to caller with result or failure.
     */
    private class GetDirectionsTask extends AsyncTask<String, Void, Directions> {
        private final HttpTransport  transport = new NetHttpTransport();
        private final String mDirectionsUrl = AppType.getMapsUrl() + "/maps/api/directions/json";

        @Override
        protected Directions doInBackground(String... a_start_end) {
            Log.d(TAG, "doInBackground: " + a_start_end);

            // Positions match the execute call in lookup: start, end, mode, units.
            String start = a_start_end[0];
            String end = a_start_end[1];
            String mode = a_start_end[2];
            String units = a_start_end[3];
            Directions directions = null;

            // An IOException becomes a null result, which onPostExecute reports as an I/O error
            // with a null message.
            try {
                directions  = performDirectionsGet(start, end, mode, units);
            } catch (IOException e) {
                Log.e(TAG, "directions api failed " + e);
            }

            return directions;
        }

        @Override
        protected void onPostExecute(Directions directions) {
            // Resetting before the callbacks run lets a callback start a new lookup without being
            // refused.
            mBusyCount = 0;

            if (directions == null) {
                mCallback.directionsFailed("Google server I/O error", null);
                return;
            }

            // Only these two spellings count as success; any other status, for example
            // "ZERO_RESULTS", goes to directionsFailed with the service's error_message.
            if (directions.status.equals("OK") || directions.status.equals("ok")) {
                mCallback.directionsFound(directions);
            } else {
                mCallback.directionsFailed(directions.status, directions.error_message);
            }
        }

        /**
         * Installs the Jackson JSON parser on each request so that parseAs can map the response
         * body onto Directions.
         */
        public HttpRequestFactory createRequestFactory(final HttpTransport transport) {
            return transport.createRequestFactory(new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.setParser(new JsonObjectParser(new JacksonFactory()));
                }
            });
        }

        public Directions performDirectionsGet(String start, String end, String mode, String units) throws IOException {
            Log.d(TAG, "performDirectionsGet start: " + start + " end " + end + " " + mode);

            // Covers a null mode passed through the four-argument lookup.
            if (mode == null) {
                mode = "walking";
            }

            HttpRequestFactory httpRequestFactory = createRequestFactory(transport);
            HttpRequest request = httpRequestFactory.buildGetRequest(new GenericUrl(mDirectionsUrl));

            request.getUrl().put("origin", start);
            request.getUrl().put("destination", end);
            request.getUrl().put("key", AppType.getAPIKey(mContext));
            // Asks the service for alternative routes as well as the main one.
            request.getUrl().put("alternatives", "true");
            request.getUrl().put("units", units);
            request.getUrl().put("mode", mode);
            // Locale.toString gives values such as "en_US".
            request.getUrl().put("language", Locale.getDefault().toString());

            // Keep the API key out of the log
            GenericUrl logUrl = request.getUrl().clone();
            // Works on a clone so that removing the key leaves the real request intact.
            logUrl.remove("key");
            Log.d(TAG, "url: " + logUrl);

            // With google-http-client defaults, a non-2xx HTTP status throws
            // HttpResponseException, an IOException, and ends in the I/O error path.
            Directions directions = request.execute().parseAs(Directions.class);
            Log.d(TAG, "Got directions: " + directions);

            return directions;
        }
    }

    /*
     * User should provide this callback to learn when the lookup is complete (or failed).
     */
    public interface DirectionsFound {
        /**
         * Both methods are called on the main thread, from onPostExecute.
         */
        void directionsFailed(String status, String error);
        void directionsFound(Directions directions);
    }
}
