// Stand-in for the Google Maps fragment (a renderer, not served here): it draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    public GoogleMap getMap() {
        if (mMap == null && getView() != null) {
            mMap = new GoogleMap(getView());
        }
        return mMap;
    }
}
