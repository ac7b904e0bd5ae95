/*
 * Shows the stored waypoints in a list backed by WaypointDataSource, opening the data source in
 * onCreate and onResume and closing it in onPause. The list is queried again on each resume and on
 * each sort button press. Tapping a row opens WaypointAddActivity in update mode with that
 * waypoint's id, and the add button opens WaypointManualEntryActivity flagged as top level. Menu
 * items dump waypoints to external storage or load them back by overwriting or merging, then
 * report the count in a dialog.
 */
package com.bellerio.notnav;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class WaypointListActivity extends ListActivity {
    public final String TAG = "notnav.waypoint_list";
    /**
     * refreshList clears and refills this same adapter rather than replacing it, so the
     * ListActivity keeps a single adapter for its whole life.
     */
    private ArrayAdapter<WaypointModel> mAdapter;
    private WaypointDataSource dataSource;
    /**
     * Sort order code: by date or alphabetically, each pair toggled by its button. Starting at
     * newest first means the first press of the date button switches to oldest first.
     */
    private int mSortOrder = WaypointDataSource.ORDER_DATE_DESC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waypoint_list);

        dataSource = new WaypointDataSource(this);
        dataSource.open();

        // This first query uses the data source's default order, not mSortOrder; onResume runs
        // right after onCreate and queries again in the chosen order.
        List<WaypointModel> waypoints = dataSource.getAllWaypoints();

        mAdapter = new ArrayAdapter<WaypointModel>(this, android.R.layout.simple_list_item_1, waypoints);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onPause() {
        // Closes the database while the activity is out of the foreground, so queries such as
        // refreshList are only valid between onResume and onPause.
        dataSource.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        dataSource.open();
        super.onResume();

        // Querying again on every return makes changes made in the edit or add screens appear once
        // they finish.
        refreshList();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds WaypointModel objects, so the item at the clicked position can be cast
        // directly.
        WaypointModel waypoint = (WaypointModel)l.getItemAtPosition(position);
        Log.d(TAG, "list clicked " + waypoint.id + " " + waypoint.name);

        Bundle b = new Bundle();
        // Sends the "update" action with the waypoint's database id; WaypointManualEntryActivity
        // uses the same action key with "add" instead.
        b.putString("com.bellerio.notnav.waypoint_action", "update");
        b.putLong("com.bellerio.notnav.waypoint_cid", waypoint.id);

        // Launch the waypoint edit page.
        Intent intent = new Intent(this, WaypointAddActivity.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    // The alphabetical sort orders, toggled on each press.
    public void sortAZPressed(View v) {
        // Any order other than A to Z, including either date order, switches to A to Z, so only a
        // second press in a row gives Z to A.
        if (mSortOrder == WaypointDataSource.ORDER_NAME_ASC) {
            mSortOrder = WaypointDataSource.ORDER_NAME_DESC;
        } else {
            mSortOrder = WaypointDataSource.ORDER_NAME_ASC;
        }

        refreshList();
    }

    // The date sort orders, toggled on each press.
    public void sortDatePressed(View v) {
        // Either name order also lands on oldest first here; only oldest first flips back to
        // newest first.
        if (mSortOrder == WaypointDataSource.ORDER_DATE_ASC) {
            mSortOrder = WaypointDataSource.ORDER_DATE_DESC;
        } else {
            mSortOrder = WaypointDataSource.ORDER_DATE_ASC;
        }

        refreshList();
    }

    public void addWaypointPressed(View v) {
        Intent intent = new Intent(this, WaypointManualEntryActivity.class);
        // The value is empty on purpose: the manual entry screen only checks that the key is
        // present to decide it was opened from this list.
        intent.putExtra("top_level", "");
        startActivity(intent);
    }

    private void refreshList() {
        // Needs the data source to be open, which holds between onResume and onPause.
        List<WaypointModel> waypoints = dataSource.getAllWaypoints(mSortOrder);
        mAdapter.clear();
        mAdapter.addAll(waypoints);
        mAdapter.notifyDataSetChanged();
    }

    // onCreateOptionsMenu is called once when the options menu is first displayed.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int rid;
        // Picks one of two menu resources according to AppType.isNotNav, so the two variants can
        // offer different menu items.
        if (AppType.isNotNav(this)) {
            rid = R.menu.waypoint_list_menu_notnav;
        } else {
            rid = R.menu.waypoint_list_menu_nownav;
        }
        inflater.inflate(rid, menu);

        return true;
    }

    public void dumpWaypointsPressed(MenuItem item) {
        // The returned count, or a negative value when external storage fails, goes straight to
        // showDialog.
        int nclones = dataSource.dumpToExternal();
        Log.d(TAG, "dumped to external: " + nclones);
        showDialog(nclones, R.string.waypoints_dumped);
    }

    public void loadOverPressed(MenuItem item) {
        // false selects overwrite, as the log text says; the list is refreshed afterwards so the
        // loaded waypoints appear.
        int nloaded = dataSource.loadFromExternal(false);
        Log.d(TAG, "loaded from external - overwrite " + nloaded);
        showDialog(nloaded, R.string.waypoints_loaded);
        refreshList();
    }

    public void loadMergePressed(MenuItem item) {
        // true selects merge; the dialog and refresh are the same as for overwrite.
        int nloaded = dataSource.loadFromExternal(true);
        Log.d(TAG, "loaded from external - merge " + nloaded);
        showDialog(nloaded, R.string.waypoints_loaded);
        refreshList();
    }

    /**
     * A qty below zero shows the storage message; otherwise parent_string is a format resource
     * with the count filled in, so a qty of 4 puts 4 into its placeholder.
     */
    private void showDialog(int qty, int parent_string) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.waypoints_external_title);

        if (qty < 0) { // Failed
            builder.setMessage(R.string.waypoint_no_external_storage);
        } else {
            builder.setMessage(String.format(getResources().getString(parent_string), qty));
        }

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Simply dismiss the dialog
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
