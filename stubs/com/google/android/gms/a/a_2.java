package com.google.android.gms.a;

import android.net.Uri;

/** Plain stand-in for Play services' app-indexing action, under the shrunk name the app calls. */
public class a_2 {

    /** An action of that type and title for those URIs. */
    public static a_2 a(String type, String title, Uri webUrl, Uri appUri) {
        return new a_2();
    }
}
