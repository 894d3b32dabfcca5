package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for MaterialDrawer's account header builder, under the shrunk name the app calls. */
public class b_2 {
    private Activity activity;
    private int image;

    public b_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** The header image. */
    public b_2 a(int image) {
        this.image = image;
        return this;
    }

    /** Compact or not: the header is drawn the same way. */
    public b_2 a(boolean compact) {
        return this;
    }

    /** The saved state: the header keeps none. */
    public b_2 a(Bundle savedInstanceState) {
        return this;
    }

    public a_2 a() {
        return new a_2(activity, image);
    }
}
