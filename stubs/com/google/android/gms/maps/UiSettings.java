package com.google.android.gms.maps;

/** Plain stand-in for the map's UI settings: it keeps each of the six switches the app turns. */
public class UiSettings {
    /** The switches a() to f(), in that order. */
    public final boolean[] switches = new boolean[6];

    public void a(boolean on) {
        switches[0] = on;
    }

    public void b(boolean on) {
        switches[1] = on;
    }

    public void c(boolean on) {
        switches[2] = on;
    }

    public void d(boolean on) {
        switches[3] = on;
    }

    public void e(boolean on) {
        switches[4] = on;
    }

    public void f(boolean on) {
        switches[5] = on;
    }
}
