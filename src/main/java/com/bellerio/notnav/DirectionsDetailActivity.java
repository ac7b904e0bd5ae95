package com.bellerio.notnav;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellerio.notnav.directions.Step;

import java.util.ArrayList;

public class DirectionsDetailActivity extends ListActivity
{
    private final String TAG = "notnav.directions_detail";

    private ArrayAdapter<Step> mAdapter;
    /**
     * Position of this route in the caller's list, echoed back so the caller can pick the same
     * route.
     */
    private int mRouteIndex = 0;
    /**
     * Two-element arrays, latitude then longitude, as the caller packs them.
     */
    private double[] mBoundsNorthEast;
    private double[] mBoundsSouthWest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        assert(AppType.isNowNav(this));
        setContentView(R.layout.directions_detail);

        Bundle extras = getIntent().getExtras();
        ArrayList steps = extras.getStringArrayList("steps");
        mRouteIndex = extras.getInt("routeIndex");
        String copyrights = extras.getString("copyrights");
        ArrayList<String> warnings = extras.getStringArrayList("warnings");

        TextView copyrights_view = (TextView) findViewById(R.id.copyrights);
        copyrights_view.setText(copyrights);

        TextView warnings_view = (TextView) findViewById(R.id.warnings);
        String ws = "";
        // Each warning becomes one line formatted through the directions_warning string; with no
        // warnings extra the view gets an empty string.
        if (warnings != null) {
            for (String s : warnings) {
                ws += String.format(getResources().getString(R.string.directions_warning), s) + "\n";
            }
        }
        warnings_view.setText(ws);

        mAdapter = new ArrayAdapter<Step>(this, android.R.layout.simple_list_item_1);
        setListAdapter(mAdapter);
        mAdapter.addAll(steps);

        mBoundsNorthEast = extras.getDoubleArray("bound_northeast");
        mBoundsSouthWest = extras.getDoubleArray("bound_southwest");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void navigatePressed(View view) {
        Intent rv = new Intent();
        // Only the index goes back, because the caller still holds the route list it refers to.
        rv.putExtra("routeIndex", mRouteIndex);
        setResult(RESULT_OK, rv);
        finish();
    }

    /**
     * Bounds are forwarded as received and are null if the extras lacked them.
     */
    public void mapPressed(View view) {
        Intent intent = new Intent(this, DirectionsMapActivity.class);
        intent.putExtra("bound_northeast", mBoundsNorthEast);
        intent.putExtra("bound_southwest", mBoundsSouthWest);
        startActivity(intent);
    }
}
