package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for Google Maps' map, under the shrunk name the app calls. It draws nothing; it
 * keeps the markers on it, the map type, the my-location layer, the UI settings, the info-window
 * adapter and the last camera move.
 */
public class c {
    public final UiSettings uiSettings = new UiSettings();
    public final List<com.google.android.gms.maps.model.c> markers = new ArrayList<>();
    public int mapType = 1;
    public boolean myLocation;
    public a_2 infoWindowAdapter;
    public com.google.android.gms.maps.a_2 camera;

    /** Info-window adapter. */
    public interface a_2 {
        View a(com.google.android.gms.maps.model.c marker);

        View b(com.google.android.gms.maps.model.c marker);
    }

    public UiSettings b() {
        return uiSettings;
    }

    public void a(int mapType) {
        this.mapType = mapType;
    }

    public void a(boolean myLocation) {
        this.myLocation = myLocation;
    }

    public void a(a_2 adapter) {
        infoWindowAdapter = adapter;
    }

    /** Adds a marker. */
    public com.google.android.gms.maps.model.c a(MarkerOptions options) {
        com.google.android.gms.maps.model.c marker = new com.google.android.gms.maps.model.c(this, options);
        markers.add(marker);
        return marker;
    }

    /** Moves the camera. */
    public void a(com.google.android.gms.maps.a_2 update) {
        camera = update;
    }
}
