package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** Plain stand-in for Google Maps' camera update factory, under the shrunk name the app calls. */
public class b {

    public static a_2 a(CameraPosition position) {
        return new a_2(position, null, 0);
    }

    public static a_2 a(LatLngBounds bounds, int padding) {
        return new a_2(null, bounds, padding);
    }
}
