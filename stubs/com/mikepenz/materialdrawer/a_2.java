package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for MaterialDrawer's account header, under the shrunk name the app calls. */
public class a_2 {
    final Activity activity;
    final int image;

    a_2(Activity activity, int image) {
        this.activity = activity;
        this.image = image;
    }

    /** The bundle with the header's state; the header keeps none beyond its image. */
    public Bundle a(Bundle bundle) {
        return bundle;
    }
}
