// Stand-in for the AMap map SDK's SupportMapFragment: a support-v4 Fragment showing a plain view
// and owning one stand-in AMap. Lifecycle calls the app forwards by hand are the Fragment's own.
package com.amap.api.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private AMap map;
    private FrameLayout view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(230, 230, 220));
        if (map != null) map.setHost(view);
        return view;
    }

    public AMap getMap() {
        if (map == null) map = new AMap(view);
        return map;
    }
}
