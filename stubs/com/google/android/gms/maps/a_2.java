package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Plain stand-in for Google Maps' camera update, under the shrunk name the app calls: a position,
 * or bounds with padding.
 */
public class a_2 {
    public final CameraPosition position;
    public final LatLngBounds bounds;
    public final int padding;

    a_2(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
