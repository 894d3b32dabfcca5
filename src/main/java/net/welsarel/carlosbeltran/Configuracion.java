package net.welsarel.carlosbeltran;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. It shows the list preferences of R.xml.preferencias, whose values land in the
 * default shared preferences that MainActivity, MapaActivity and ServiceMonitorea read.
 */
public class Configuracion extends PreferenceActivity {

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
        // Lets the exit item on any screen know this activity is open and close it.
        MainActivity.configuracionOpen = true;
        activity = this;
        addPreferencesFromResource(R.xml.preferencias);
    }
}
