/*
 * Shows one place: the name and resolved type come straight from the launching intent's extras,
 * then a background task fetches the Places details JSON for the place id and parses it into
 * PlaceDetail. When the reply status is OK, the address, phone and readable type list are filled
 * in and the action buttons whose data exists are enabled; any other status is only logged. The
 * buttons hand the place's name and coordinates to the waypoint-add and directions screens, open
 * the website or place URL in a browser, or prefill the dialer.
 */
package com.bellerio.notnav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.bellerio.notnav.place_detail.PlaceDetail;

import java.io.IOException;

public class PlaceDetailActivity extends Activity {
  private static final String TAG = "notnav.place_detail";

  private PlaceDetail mPlaceDetail;

  private String mPlaceName;
  private String mPlaceId;
  private Location mPlaceLocation;
  private String mVicinity;

  private Context mContext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Checked only when Java assertions are enabled.
    assert AppType.isNowNav(this);

    setContentView(R.layout.place_detail);
    mContext = this;

    Intent intent = getIntent();
    // The launching intent is expected to carry name, place_id, vicinity, resolved_type and a
    // parcelable location; the location is used later by the waypoint and directions buttons.
    Bundle extras = intent.getExtras();

    mPlaceName = extras.getString("name");
    mPlaceId = extras.getString("place_id");
    mVicinity = extras.getString("vicinity");
    String resolvedType = extras.getString("resolved_type");
    mPlaceLocation = intent.getParcelableExtra("location");

    TextView tv = findViewById(R.id.title);
    tv.setText(mPlaceName);

    tv = findViewById(R.id.types);
    // The resolved type passed in is shown until the fetched types replace it in placeDetailReady.
    tv.setText(resolvedType);

    // Get the place details
    new GetPlaceDetailTask().execute(mPlaceId);
  }

  @Override
  protected void onStart() {
    super.onStart();  // Always call the superclass method first
  }

  @Override
  protected void onStop() {
    super.onStop();  // Always call the superclass method first
  }


  @Override
  protected void onPause() {
    super.onPause();  // Always call the superclass method first
  }

  @Override
  protected void onResume() {
    super.onResume();  // Always call the superclass method first
  }

  /**
   * Runs on the UI thread from onPostExecute. The phone button is enabled only for a non-empty
   * number and the browser button only when a website exists; waypoint, directions and the
   * place-URL button are enabled whenever details arrive.
   */
  private void placeDetailReady(PlaceDetail pd) {
    mPlaceDetail = pd;

    TextView tv = findViewById(R.id.address);
    tv.setText(mPlaceDetail.result.formatted_address);

    tv = findViewById(R.id.phone_button);
    tv.setText(mPlaceDetail.result.international_phone_number);
    String pn = mPlaceDetail.result.international_phone_number;
    if ((pn != null) && !pn.equals("")) {
      enableButton(R.id.phone_button);
    }

    enableButton(R.id.waypoint_button);
    enableButton(R.id.directions_button);
    enableButton(R.id.googlep_button);

    if (mPlaceDetail.result.website != null) {
      enableButton(R.id.browser_button);
    }

    if (mPlaceDetail.result.types != null ) {
      TextView types = findViewById(R.id.types);
      String t = "";
      PlacesPrefs placesPrefs = new PlacesPrefs(mContext);

      // Skips the generic establishment and point_of_interest types and maps the rest through
      // PlacesPrefs, each followed by a space; ["cafe","establishment"] becomes the cafe label
      // plus a trailing space. If only generic types remain, the passed-in type stays.
      for (String current_type : mPlaceDetail.result.types) {
        if (!current_type.equals("establishment") && !current_type.equals("point_of_interest")) {
          t += placesPrefs.placeTypeToString(current_type) + " ";
        }
      }
      if (!t.equals("")) {
        types.setText(t);
      }
    }
  }

  private void enableButton(int rid) {
    Button b = findViewById(rid);
    b.setEnabled(true);
  }

  /**
   * Clearing mPlaceDetail makes the browser, place-URL and phone handlers do nothing.
   */
  private void placeDetailError(PlaceDetail pd) {
    mPlaceDetail = null;
    Log.e(TAG, "PlaceDetail api error - status: " + pd.status +
                    " error: " + pd.error_message);
  }

  public void onAddWaypointPressed(View view) {
    Intent si = new Intent(this, WaypointAddActivity.class);
    si.putExtra("com.bellerio.notnav.waypoint_action",
                "add");
    // The waypoint label, like the directions name, is the place name and vicinity joined by a
    // space.
    si.putExtra("com.bellerio.notnav.where_street",
                mPlaceName + " " + mVicinity);
    si.putExtra("com.bellerio.notnav.where_lat",
                mPlaceLocation.getLatitude());
    si.putExtra("com.bellerio.notnav.where_long",
                mPlaceLocation.getLongitude());
    startActivity(si);
  }

  public void onDirectionsPressed(View view) {
    Intent si = new Intent(this, DirectionsEntryActivity.class);
    Bundle b = new Bundle();
    b.putString("nav_name", mPlaceName + " " + mVicinity);
    b.putDouble("nav_lat", mPlaceLocation.getLatitude());
    b.putDouble("nav_long", mPlaceLocation.getLongitude());
    si.putExtras(b);
    startActivity(si);
  }

  /**
   * The null check also covers a press before the details have arrived.
   */
  public void onBrowserPressed(View view) {
    if (mPlaceDetail != null && mPlaceDetail.result.website != null) {
      launchBrowser(mPlaceDetail.result.website);
    }
  }

  public void onGooglePlusPressed(View view) {
    if (mPlaceDetail != null && mPlaceDetail.result.url != null) {
      launchBrowser(mPlaceDetail.result.url);
    }
  }

  public void onPhonePressed(View view) {
    if (mPlaceDetail != null && mPlaceDetail.result.international_phone_number != null) {
      // ACTION_DIAL opens the dialer prefilled with the number; it does not place the call.
      Intent si = new Intent(Intent.ACTION_DIAL);
      si.setData(Uri.parse("tel:" + mPlaceDetail.result.international_phone_number));
      startActivity(si);
    }
  }

  private void launchBrowser(String URL) {
    Intent si = new Intent(Intent.ACTION_VIEW);
    si.setData(Uri.parse(URL));
    startActivity(si);
  }

  /**
   * The fetch runs off the UI thread; an IOException is logged and yields null, and onPostExecute
   * then changes nothing, leaving only the data from the intent on screen.
   */
  private class GetPlaceDetailTask extends AsyncTask<String, Void, PlaceDetail> {

    /**
     * The endpoint is the base URL from AppType with the Places details JSON path appended.
     */
    private final String mPlaceDetailUrl = AppType.getMapsUrl() + "/maps/api/place/details/json";

    private final HttpTransport transport = new NetHttpTransport();

    @Override
    protected PlaceDetail doInBackground(String... args) {
      Log.d(TAG,"doInBackground: " + args);
      String placeId = args[0];
      PlaceDetail result = null;

      try {
        result = performPlaceDetailGet(placeId);
      } catch (IOException e) {
        Log.e(TAG, "Place detail api failed " + e);
      }

      return result;
    }

    @Override
    protected void onPostExecute(PlaceDetail result) {
      if (result != null ) {
        // Both "OK" and "ok" count as success; every other status goes to placeDetailError.
        if ( result.status.equals("OK") || result.status.equals("ok")) {
          placeDetailReady(result);
        } else {
          placeDetailError(result);
        }
      }
    }

    public HttpRequestFactory createRequestFactory(
        final HttpTransport transport) {
      // Every request from this factory gets a Jackson-backed JSON parser, which is what lets
      // parseAs map the reply onto PlaceDetail's fields.
      return transport.createRequestFactory(new HttpRequestInitializer() {
        @Override
        public void initialize(HttpRequest request) {
          request.setParser(new JsonObjectParser(new JacksonFactory()));
        }
      });
    }

    public PlaceDetail performPlaceDetailGet(String placeId) throws IOException {
      Log.d(TAG, "performPlaceDetailGet " + placeId);
      HttpRequestFactory requestFactory = createRequestFactory(transport);
      HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(
          mPlaceDetailUrl));
      // placeid and key are added as query parameters to the GET URL.
      request.getUrl().put("placeid", placeId);
      request.getUrl().put("key", AppType.getAPIKey(mContext));
      PlaceDetail ret = request.execute().parseAs(PlaceDetail.class);
      Log.d(TAG, "Got Place Detail: " + ret);
      return ret;
    }
  }
}
