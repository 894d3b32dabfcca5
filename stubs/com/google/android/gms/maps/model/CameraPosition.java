/*
 * Keeps only target and zoom, while the real CameraPosition also carries tilt and bearing.
 */
package com.google.android.gms.maps.model;

/** Plain stand-in for Google Maps' CameraPosition: target and zoom. */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** Builder. */
    public static class a_2 {
        private LatLng target;
        private float zoom;

        public a_2 a(LatLng target) {
            this.target = target;
            return this;
        }

        public a_2 a(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition a() {
            return new CameraPosition(target, zoom);
        }
    }
}
