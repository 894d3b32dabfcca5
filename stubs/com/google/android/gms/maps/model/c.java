package com.google.android.gms.maps.model;

import android.view.View;

/**
 * Plain stand-in for Google Maps' marker, under the shrunk name the app calls. It keeps its
 * options, and the info window's view once shown.
 */
public class c {
    private final com.google.android.gms.maps.c map;
    public final LatLng position;
    public final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    public View infoWindow;

    public c(com.google.android.gms.maps.c map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
    }

    /** Removes the marker from the map. */
    public void a() {
        map.markers.remove(this);
    }

    /** Title. */
    public String b() {
        return title;
    }

    /** Snippet. */
    public String c() {
        return snippet;
    }

    /** Shows the info window, whose view the map's adapter gives. */
    public void d() {
        com.google.android.gms.maps.c.a_2 adapter = map.infoWindowAdapter;
        if (adapter != null) {
            infoWindow = adapter.a(this);
            if (infoWindow == null) infoWindow = adapter.b(this);
        }
    }
}
