/*
 * Shows an editable form for a single waypoint, driven by the waypoint_action extra. For "add" it
 * fills the name from the street it was given and keeps the coordinates it was given; for any
 * other action it loads the waypoint by cid from WaypointDataSource. The button handlers insert,
 * update or delete through that data source, call WaypointChecker.signalChange so cached waypoint
 * lists reload, and finish. Manual entry starts WaypointManualEntryActivity and reads the chosen
 * address back in onActivityResult. The data source is opened in onCreate and onResume and closed
 * in onPause.
 */
package com.bellerio.notnav;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class WaypointAddActivity extends Activity {
    public final String TAG = "notnav.waypoint_add";
    private String mAction;
    private long mCid;
    /**
     * latitude and longitude hold the position that savePressed and directionsPressed use;
     * onActivityResult can replace them with the position of a manually entered address.
     */
    private double latitude;
    private double longitude;
    private WaypointDataSource dataSource;
    private EditText mNameEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras with this action; a null action fails at the
        // equals checks below.
        mAction = bundle.getString("com.bellerio.notnav.waypoint_action");
        Log.d(TAG, "Got action " + mAction);
        dataSource = new WaypointDataSource(this);
        dataSource.open();
        setContentView(R.layout.waypoint_add);
        // Directions are removed for NotNav in every mode, and in add mode for NowNav too, so a
        // NowNav add shows neither the directions nor the delete button.
        if (AppType.isNotNav(this)) {
            removeButton(R.id.waypointDirections);
        }
        mNameEntry = (EditText) findViewById(R.id.waypointName);
        if (mAction.equals("add")) {
            // add a waypoint at the location passed in the extras
            String streetAddress =
                    bundle.getString("com.bellerio.notnav.where_street");
            latitude = bundle.getDouble("com.bellerio.notnav.where_lat");
            longitude = bundle.getDouble("com.bellerio.notnav.where_long");
            Log.d(TAG, "Add street " + streetAddress + " lat " + latitude
                    + " long " + longitude);
            mNameEntry.setText(streetAddress);
            removeButton(R.id.waypointDelete);
            if (AppType.isNowNav(this)) {
                removeButton(R.id.waypointDirections);
            }
        } else {
            // Any action other than "add" takes this branch, so the cid extra must name an
            // existing row.
            mCid = bundle.getLong("com.bellerio.notnav.waypoint_cid");
            Log.d(TAG, "Updated for cid: " + mCid);
            WaypointModel waypoint = dataSource.getForCid(mCid);
            Log.d(TAG, "got name " + waypoint.name);
            mNameEntry.setText(waypoint.name);
            latitude = waypoint.latitude;
            longitude = waypoint.longitude;
            CheckBox cb = (CheckBox) findViewById(R.id.waypointActivate);
            cb.setChecked(waypoint.activate);
            TextView tv = (TextView) findViewById(R.id.waypointDate);
            tv.setText(waypoint.dateTimeToString());
        }
    }

    @Override
    protected void onPause() {
        dataSource.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        dataSource.open();
        super.onResume();
    }

    public void clearPressed(View view) {
        mNameEntry.setText("");
        mNameEntry.setFocusableInTouchMode(true);
        mNameEntry.requestFocus();
    }

    public void savePressed(View view) {
        String name = mNameEntry.getText().toString();
        CheckBox cb = (CheckBox) findViewById(R.id.waypointActivate);
        boolean activate = cb.isChecked();
        // The same add-or-other split as in onCreate chooses insert or update. An update keeps the
        // stored datetime, because updateWaypoint writes no date.
        if (mAction.equals("add")) {
            WaypointModel waypoint = dataSource.insertWaypoint(name, latitude, longitude, activate);
            Log.d(TAG, "waypoint saved: " + waypoint);
        } else {
            dataSource.updateWaypoint(mCid, name, latitude, longitude, activate);
            Log.d(TAG, "Waypoint: " + mCid + " updated");
        }
        dataSource.close();
        // Writing a new change token is what lets a WaypointChecker with a cached list notice this
        // edit.
        WaypointChecker.signalChange(this);
        finish();
    }

    public void deletePressed(View view) {
        // Only the exact action "update" deletes; any other action that is not "add" loads a
        // waypoint, but this button then does nothing.
        if (mAction.equals("update")) {
            WaypointModel waypoint = dataSource.getForCid(mCid);
            dataSource.deleteWaypoint(waypoint);
            WaypointChecker.signalChange(this);
            cancelPressed(view);
        }
    }

    public void cancelPressed(View view) {
        dataSource.close();
        finish();
    }

    public void manualPressed(View view) {
        Intent i = new Intent(this, WaypointManualEntryActivity.class);
        startActivityForResult(i, 1);
    }

    public void directionsPressed(View view) {
        Intent intent = new Intent(this, DirectionsEntryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("nav_name", mNameEntry.getText().toString());
        bundle.putDouble("nav_lat", latitude);
        bundle.putDouble("nav_long", longitude);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Called with the result of WaypointManualEntryActivity, which returns a
     * single address. The first address line becomes the waypoint name and
     * its location the waypoint location. The value for the activate element
     * is left unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "manual result " + resultCode + " data " + data);
        // requestCode is not checked, since manualPressed is the only caller of
        // startActivityForResult here.
        if (resultCode == Activity.RESULT_OK) {
            Address address = data.getParcelableExtra("address");
            Log.d(TAG, "Got address: " + address);
            mNameEntry.setText(address.getAddressLine(0));
            latitude = address.getLatitude();
            longitude = address.getLongitude();
        }
    }

    /**
     * The button is removed from its parent rather than hidden, so it leaves no gap in the layout;
     * the id must exist in the current layout.
     */
    private void removeButton(int resource) {
        Button button = (Button) findViewById(resource);
        ViewGroup layout = (ViewGroup) button.getParent();
        layout.removeView(button);
    }
}
