/*
 * Takes a typed address, geocodes it on a background thread for up to five matches, and lists the
 * ones that have coordinates. Only the UI thread changes the adapter, through runOnUiThread.
 * Tapping a match does one of two things. If the screen was opened with a top_level extra, it
 * starts WaypointAddActivity in add mode with the street line and coordinates. Otherwise it
 * returns the address to the caller as a result. Either way the screen then finishes. A private
 * Address subclass copies each geocoder match and provides the text the list shows.
 */
package com.bellerio.notnav;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WaypointManualEntryActivity extends ListActivity {
    public final String TAG = "notnav.waypoint_manual_entry";
    private EditText mAddressEntry;
    private Geocoder mGeocoder;
    private ArrayAdapter<WaypointAddress> mAdapter;
    /**
     * True only when the starting intent carries a top_level extra; it decides whether a tap
     * starts the add screen or returns a result.
     */
    private boolean mIsTopLevel;

    public WaypointManualEntryActivity() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_manual_entry);

        mAddressEntry = (EditText)findViewById(R.id.waypointManualAddress);
        mGeocoder = new Geocoder(this, Locale.getDefault());

        mAdapter = new ArrayAdapter<WaypointAddress>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);

        Intent i = this.getIntent();
        Bundle b = i.getExtras();
        String top_level_arg = i.getStringExtra("top_level");
        // Only the key's presence matters: WaypointListActivity sends an empty string, and any
        // non-null value counts.
        if (top_level_arg != null) {
            mIsTopLevel = true; // Parent waypoint list.
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void clearPressed(View v) {
        mAddressEntry.setText("");
        // Touch focus is turned on and requested so the user can type again right after clearing.
        mAddressEntry.setFocusableInTouchMode(true);
        mAddressEntry.requestFocus();
    }

    public void searchPressed(View v) {
        final String address = mAddressEntry.getText().toString();
        Log.d(TAG, "search for " + address);
        // Blank input skips the geocoder, so no thread is started and the current list stays as it
        // is.
        if (address != null && ! address.equals("")) {
            // Geocoding will involve network, so it should be threaded
            Thread background = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks for at most 5 matches; the returned list may be shorter or empty,
                        // which leaves the displayed list empty.
                        List<Address> addresses = mGeocoder.getFromLocationName(address, 5 /* results */);
                        final ArrayList<WaypointAddress> wpAddresses = new ArrayList<WaypointAddress>();
                        for (Address a : addresses) {
                            // Matches without both latitude and longitude are dropped, because a
                            // tap later reads both coordinates.
                            if (a.hasLatitude() && a.hasLongitude()) {
                                wpAddresses.add(new WaypointAddress(a));
                            }
                        }
                        // The adapter must be changed on the UI thread, so the filtered list is
                        // handed over here; it is final so the inner Runnable can capture it.
                        WaypointManualEntryActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.clear();
                                mAdapter.addAll(wpAddresses);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (IOException e) {
                        // On a geocoder I/O failure only a log entry is written, and the list
                        // keeps its earlier results.
                        Log.e(TAG, "geolocate failed: " + e);
                    }
                }
            });
            background.start();
        }
    }

    public void cancelPressed(View v) {
        // Finishing without setResult leaves the caller with the default cancelled result.
        finish();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each item is a WaypointAddress, which is an Address, so the coordinates and lines below
        // come straight from it.
        Address address = mAdapter.getItem(position);
        Log.d(TAG, "item clicked " + position + " " + address);

        if (mIsTopLevel) {
            // Launch the waypoint add page
            Intent intent = new Intent(this, WaypointAddActivity.class);
            intent.putExtra("com.bellerio.notnav.waypoint_action", "add");
            // Only the first address line is passed on as the street.
            intent.putExtra("com.bellerio.notnav.where_street", address.getAddressLine(0));
            intent.putExtra("com.bellerio.notnav.where_lat", address.getLatitude());
            intent.putExtra("com.bellerio.notnav.where_long", address.getLongitude());
            startActivity(intent);

        } else {
            // Return the result back to the caller
            Intent intentResult = new Intent();
            // Address is Parcelable, which lets the whole match travel in the result intent under
            // the "address" key.
            intentResult.putExtra("address", address);
            setResult(Activity.RESULT_OK, intentResult);
        }

        // Both branches close this screen, so after a top level add, going back skips this screen.
        finish();
    }

    /**
     * Wraps a geocoder Address so that ArrayAdapter, which shows each item through toString,
     * displays the address lines instead of the default Address text.
     */
    private class WaypointAddress extends Address {
        public WaypointAddress(Locale locale) {
            super(locale);
        }

        public WaypointAddress(Address other) {
            super(other.getLocale());

            setLatitude(other.getLatitude());
            setLongitude(other.getLongitude());

            int maxIndex = other.getMaxAddressLineIndex();
            if (maxIndex >= 0) {
                for (int i = 0; i <= maxIndex; i++) {
                    setAddressLine(i, other.getAddressLine(i));
                }
            }
        }

        @Override
        public String toString() {
            // Each line is followed by a space; for example, "1 Main St" and "Springfield" become
            // "1 Main St Springfield " with a trailing space.
            StringBuilder rv = new StringBuilder("");
            String addressLine = null;
            int maxIndex = getMaxAddressLineIndex();

            // With no address lines at all this returns null rather than an empty string.
            if (maxIndex < 0) {
                return null;
            }

            for (int i=0; i<=maxIndex; i++) {
                addressLine = getAddressLine(i);
                rv.append(addressLine);
                rv.append(" ");
            }

            return rv.toString();
        }

    }
}
