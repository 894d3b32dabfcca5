package net.welsarel.carlosbeltran;

import android.app.Activity;
import android.os.Bundle;

/**
 * Share screen. Sharing itself goes through MainActivity.shareApp; the exit item only closes this
 * screen when its flag is set.
 */
public class Compartir extends Activity {

    private static Activity activity;

    /**
     * Finishes the instance stored last by onCreate.
     */
    public static void closeActivity() {
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.compartirOpen = true;
        activity = this;
    }
}
