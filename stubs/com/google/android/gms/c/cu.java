package com.google.android.gms.c;

import android.os.Handler;
import android.os.Looper;

/** Plain stand-in for a Play services helper, under the shrunk name the app calls. */
public class cu {

    /** Runs the task on the main thread. */
    public static void a(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
