package net.welsarel.carlosbeltran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import server.TrackingServer;

/**
 * Runs the app under Robolectric against the server stand-in, the way a user drives it. The JDK's
 * own TLS serves both ends: with Conscrypt installed, the JDK's TLS server fails to start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestSupport {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<MapaActivity> maps = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        TrackingServer.start();
    }

    /** The app's static state outlives each test's activities: start every test afresh. */
    @Before
    public void resetAppState() {
        MainActivity.refreshFired = 0;
        MainActivity.distanceMonitorState = 0;
        MainActivity.lastStatus = 0;
        MainActivity.lastLatitude = 0;
        MainActivity.lastLongitude = 0;
        MainActivity.acercadeOpen = MainActivity.compartirOpen = MainActivity.configuracionOpen = false;
        MainActivity.contactanosOpen = MainActivity.tokensOpen = MainActivity.mapaOpen = false;
    }

    /** MainActivity started by the manifest's launcher intent. */
    protected MainActivity launchMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Types the token and taps Ingresar. */
    protected static void login(MainActivity main, String token) {
        ((EditText) main.findViewById(R.id.formContrasena)).setText(token);
        main.findViewById(R.id.botonIngresar).performClick();
        idle();
    }

    /** Logs in with the token and opens the map screen that the login starts. */
    protected ActivityController<MapaActivity> loginToMap(String token) {
        MainActivity main = launchMain();
        login(main, token);
        return openMap(shadowOf(main).getNextStartedActivity());
    }

    protected ActivityController<MapaActivity> openMap(Intent intent) {
        ActivityController<MapaActivity> controller = Robolectric.buildActivity(MapaActivity.class, intent).setup();
        maps.add(controller.get());
        return controller;
    }

    /** A map's timers would tick into later tests and rewrite the app's static state. */
    @After
    public void stopMapTimers() {
        for (MapaActivity map : maps) {
            for (Timer timer : new Timer[]{map.markerTimer, map.routeTimer, map.officialRouteTimer, map.stopsTimer}) {
                if (timer != null) timer.cancel();
            }
        }
    }

    /** Runs one tick of the map's marker timer. */
    protected static void tick(MapaActivity map) {
        map.markerTask.run();
        idle();
    }

    protected static com.google.android.gms.maps.c mapOf(MapaActivity map) {
        return ((SupportMapFragment) map.getFragmentManager().findFragmentById(R.id.map)).M();
    }

    /** The markers on the map with that title. */
    protected static ArrayList<com.google.android.gms.maps.model.c> markers(MapaActivity map, String title) {
        ArrayList<com.google.android.gms.maps.model.c> found = new ArrayList<>();
        for (com.google.android.gms.maps.model.c marker : mapOf(map).markers) {
            if (title.equals(marker.b())) found.add(marker);
        }
        return found;
    }

    /** The message of the snackbar shown on the screen, or null. */
    protected static TextView snackbarText(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
    }

    protected static Button snackbarAction(Activity activity) {
        return (Button) ((ViewGroup) snackbarText(activity).getParent()).getChildAt(1);
    }

    /** Taps the toolbar's navigation button, which opens the drawer. */
    protected static void openDrawer(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Menú", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /** Opens the drawer from the toolbar and taps the item with that name. */
    protected static void tapDrawerItem(Activity activity, String name) {
        openDrawer(activity);
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // The drawer is drawn over the screen, after the screen's own views.
        found.get(found.size() - 1).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
