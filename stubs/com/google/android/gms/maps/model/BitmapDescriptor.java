package com.google.android.gms.maps.model;

/** Plain stand-in for Google Maps' marker icon: the drawable it comes from. */
public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
