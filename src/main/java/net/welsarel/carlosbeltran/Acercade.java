/*
 * Builds the about screen in code. onCreate raises MainActivity's open flag and stores the
 * instance for closeActivity. It then shows a single padded TextView with the app name and
 * MainActivity.appVersion.
 */
package net.welsarel.carlosbeltran;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class Acercade extends Activity {

    /**
     * Set only in onCreate, so closeActivity expects a screen to have been created first.
     */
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
        MainActivity.acercadeOpen = true;
        activity = this;
        TextView about = new TextView(this);
        about.setPadding(48, 48, 48, 48);
        // Example: if appVersion is 1.2, the name line is followed by "Versión 1.2".
        about.setText(getString(R.string.app_name) + "\nVersión " + MainActivity.appVersion);
        setContentView(about);
    }
}
