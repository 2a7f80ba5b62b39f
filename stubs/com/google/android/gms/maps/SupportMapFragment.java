// Stand-in for Google Play services' SupportMapFragment: an androidx Fragment (usable from a layout's <fragment>) whose
// view draws no map; getMapAsync hands its GoogleMap to onMapReady on the main looper. The view holds the map's
// controls as the code looks them up: view 2 (the my-location button) beside view 1 in a RelativeLayout.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        RelativeLayout controls = new RelativeLayout(context);
        View compass = new View(context);
        compass.setId(1);
        ImageView myLocation = new ImageView(context);
        myLocation.setId(2);
        myLocation.setImageResource(android.R.drawable.ic_menu_mylocation);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(compass);
        controls.addView(myLocation, params);
        root.addView(controls);
        map = new GoogleMap(root, myLocation);
        for (OnMapReadyCallback callback : waiting) getMapAsync(callback);
        waiting.clear();
        return root;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap m = map;
        if (m == null) waiting.add(callback);
        else new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m));
    }
}
