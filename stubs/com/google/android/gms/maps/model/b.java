package com.google.android.gms.maps.model;

/** Plain stand-in for Google Maps' icon factory, under the shrunk name the app calls. */
public class b {

    /** The icon from a drawable. */
    public static BitmapDescriptor a(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
