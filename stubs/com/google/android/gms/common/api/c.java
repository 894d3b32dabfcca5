package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Plain stand-in for Play services' API client (app indexing), under the shrunk name the app
 * calls: it keeps only whether it is connected.
 */
public class c {
    private boolean connected;

    /** Connects. */
    public void e() {
        connected = true;
    }

    /** Disconnects. */
    public void g() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Builder. */
    public static class a_2 {
        public a_2(Context context) {
        }

        /** Adds an API. */
        public a_2 a(Object api) {
            return this;
        }

        public c b() {
            return new c();
        }
    }
}
