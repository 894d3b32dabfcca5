package com.google.android.gms.a;

/**
 * Plain stand-in for Play services' app indexing, under the shrunk names the app calls: the API
 * and the start and end of a view, which index nothing here.
 */
public class b {
    /** The app-indexing API. */
    public static final Object a = new Object();

    public static class c {
        /** Start of a view. */
        public static void a(com.google.android.gms.common.api.c client, a_2 action) {
        }

        /** End of a view. */
        public static void b(com.google.android.gms.common.api.c client, a_2 action) {
        }
    }
}
