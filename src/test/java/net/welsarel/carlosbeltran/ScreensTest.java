/*
 * Each test launches the main screen, taps one drawer entry and reads the intent Robolectric
 * recorded for it. Robolectric only records that intent, so each test then builds the target
 * screen itself and checks its static open flag, content or side effects. The exit test opens two
 * other screens first so that Salir has more than the map to close.
 */
package net.welsarel.carlosbeltran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/** Settings, about, share and exit, reached from the drawer. */
public class ScreensTest extends AppTestSupport {

    /**
     * Returns the class name of the next activity intent recorded after the tap; if the tap
     * started nothing, getNextStartedActivity gives null and this throws.
     */
    private String startedFromDrawer(android.app.Activity activity, String item) {
        tapDrawerItem(activity, item);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void valuePickedInSettingsIsTheOneTheAppReads() {
        MainActivity main = launchMain();
        assertEquals(Configuracion.class.getName(), startedFromDrawer(main, "Configuración"));
        Configuracion settings = Robolectric.buildActivity(Configuracion.class).setup().get();
        assertTrue(MainActivity.configuracionOpen);
        ListPreference distance = (ListPreference) settings.findPreference("listAlarmaDistancia");
        // 800 is the stored value before any pick; choosing entry index 1 must write "500" under
        // the same key in the default shared preferences.
        assertEquals("800", distance.getValue());
        distance.setValue(distance.getEntryValues()[1].toString());
        assertEquals("500", PreferenceManager.getDefaultSharedPreferences(app).getString("listAlarmaDistancia", null));
        assertEquals(7, settings.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void aboutNamesTheAppAndItsVersion() {
        MainActivity main = launchMain();
        assertEquals(Acercade.class.getName(), startedFromDrawer(main, "Acerca de"));
        Acercade about = Robolectric.buildActivity(Acercade.class).setup().get();
        assertTrue(MainActivity.acercadeOpen);
        // The content view is a single TextView whose text holds the app name and the version on
        // two lines joined by a newline.
        assertEquals("Góndolas Kinder Ejemplo Sur\nVersión 3.0.8", ((TextView) shadowOf(about).getContentView()).getText().toString());
    }

    @Test
    public void shareStartsTheChooserWithTheShareText() {
        MainActivity main = launchMain();
        tapDrawerItem(main, "Compartir");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the intent it offers as its EXTRA_INTENT extra, and that intent
        // holds the share text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Para realizar el seguimiento GPS de su góndola"));
    }

    @Test
    public void exitOnTheMapClosesTheOpenScreens() {
        TokensRegistrados tokens = Robolectric.buildActivity(TokensRegistrados.class).setup().get();
        Contactanos contact = Robolectric.buildActivity(Contactanos.class).setup().get();
        MapaActivity map = loginToMap("BUS12").get();
        tapDrawerItem(map, "Salir");
        assertTrue(tokens.isFinishing());
        assertTrue(contact.isFinishing());
        assertTrue(map.isFinishing());
        // Robolectric records whether the current process was killed, and this reads that record.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
