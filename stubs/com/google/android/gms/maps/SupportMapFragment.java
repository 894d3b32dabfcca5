package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Plain stand-in for Google Maps' map fragment, a renderer: its view is an empty frame, and its
 * map draws nothing but keeps what the app gives it.
 */
public class SupportMapFragment extends Fragment {
    private final c map = new c();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(0xffe8e4d8);
        return view;
    }

    /** The map. */
    public c M() {
        return map;
    }
}
