/*
 * Drives MapaActivity after a login, one marker-timer tick at a time. Each tick fetches the
 * vehicle record from TrackingServer, and the tests check the markers, their icons, snippets and
 * info windows, the camera, the snackbar and the saved token list. The route, official route and
 * stop tasks are run by hand rather than left to their timers. Tests place the user by setting
 * MainActivity's static lastStatus, lastLatitude and lastLongitude directly.
 */
package net.welsarel.carlosbeltran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.c;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Timer;

public class MapaActivityTest extends AppTestSupport {

    @Test
    public void recordDrawsTheVehicleAndRelabelsTheSavedToken() {
        // BUS12's record puts the vehicle at -16.48, -68.15 with its date and time as the snippet.
        // The marker is titled with the record's name, BUS-12, not with the token.
        MapaActivity map = loginToMap("BUS12").get();
        tick(map);
        c marker = markers(map, "BUS-12").get(0);
        assertEquals(-16.48, marker.position.latitude, 1e-9);
        assertEquals(-68.15, marker.position.longitude, 1e-9);
        assertEquals("16-12-2026\n09:00:00", marker.c());
        assertEquals(R.drawable.icon_bus_12, marker.icon.resourceId);
        LinearLayout info = (LinearLayout) marker.infoWindow;
        assertEquals("BUS-12", ((TextView) info.getChildAt(0)).getText().toString());
        assertEquals("16-12-2026\n09:00:00", ((TextView) info.getChildAt(1)).getText().toString());
        com.google.android.gms.maps.a_2 camera = mapOf(map).camera;
        assertEquals(-16.48, camera.position.target.latitude, 1e-9);
        assertEquals(17f, camera.position.zoom, 0f);
        // The record renames the saved entry from nulo:BUS12 to BUS-12:BUS12. With no second GPS
        // in this record, the alternate checkbox stays hidden.
        assertEquals("BUS-12:BUS12,", app.getSharedPreferences("MONFORM2", 0).getString("tokens", null));
        assertEquals(View.GONE, map.findViewById(R.id.gpsAlterno1).getVisibility());
        // The next tick replaces the marker.
        tick(map);
        // The count stays at one because each tick removes the earlier marker rather than adding
        // beside it.
        assertEquals(1, markers(map, "BUS-12").size());
    }

    @Test
    public void alternateGpsDrawsASecondMarkerAndTheCheckboxesSteerTheCamera() {
        // BUS05's record carries an alternate GPS at -16.505, whose marker is titled BUS-05B and
        // uses its own icon. By default only the official box is checked, and the camera follows
        // the official position at -16.5.
        MapaActivity map = loginToMap("BUS05").get();
        tick(map);
        c alternate = markers(map, "BUS-05B").get(0);
        assertEquals(R.drawable.alterno1, alternate.icon.resourceId);
        assertEquals(R.drawable.icon_bus_5, markers(map, "BUS-05").get(0).icon.resourceId);
        CheckBox official = map.findViewById(R.id.gpsOficial);
        CheckBox alternateBox = map.findViewById(R.id.gpsAlterno1);
        assertEquals(View.VISIBLE, official.getVisibility());
        assertEquals("GPS Alterno: 08:05:00 (Reciente)", alternateBox.getText().toString());
        assertEquals("GPS Oficial:  08:00:00", official.getText().toString());
        assertEquals(-16.5, mapOf(map).camera.position.target.latitude, 1e-9);

        // Checking only the alternate box moves the camera to -16.505 and gives the alternate
        // marker an info window.
        official.setChecked(false);
        alternateBox.setChecked(true);
        tick(map);
        assertEquals(-16.505, mapOf(map).camera.position.target.latitude, 1e-9);
        assertNotNull(markers(map, "BUS-05B").get(0).infoWindow);

        // With both boxes checked the camera has no single target. Instead it fits bounds around
        // both positions with padding 10, from -16.505 at the southwest corner to -68.12 at the
        // northeast.
        official.setChecked(true);
        tick(map);
        com.google.android.gms.maps.a_2 camera = mapOf(map).camera;
        assertNull(camera.position);
        assertEquals(10, camera.padding);
        assertEquals(-16.505, camera.bounds.southwest.latitude, 1e-9);
        assertEquals(-68.12, camera.bounds.northeast.longitude, 1e-9);

        // Unchecking both boxes does not leave the camera without a target: the official box is
        // checked again and the camera returns to -16.5.
        official.setChecked(false);
        alternateBox.setChecked(false);
        tick(map);
        assertTrue(official.isChecked());
        assertEquals(-16.5, mapOf(map).camera.position.target.latitude, 1e-9);
    }

    @Test
    public void restrictedScheduleAndRefusedTokensDrawTheirTitledMarkers() {
        String[][] cases = {
                {"BUS07", "TOKEN RESTRINGIDO POR HORARIO"},
                {"NADIE", "TOKEN NO DISPONIBLE"},
                {"BUS08", "TOKEN NO AUTORIZADO"},
                {"BUS09", "DISPOSITIVO NO AUTORIZADO"},
                {"BUS11", "CONEXION A INTERNET LENTA"},
        };
        // The server answers each of these saved tokens with a reason. The map then draws one
        // marker titled with that reason, using the generic icon at a fixed latitude of
        // -16.6333812.
        for (String[] expected : cases) {
            // A token saved earlier, which the server now answers this way.
            app.getSharedPreferences("MONFORM1", 0).edit().putString("fPass", expected[0]).commit();
            // A null intent opens the map as on a later start, so the token comes from fPass
            // rather than from a login.
            ActivityController<MapaActivity> controller = openMap(null);
            MapaActivity map = controller.get();
            tick(map);
            List<c> found = markers(map, expected[1]);
            assertEquals(expected[0], 1, found.size());
            assertEquals(R.drawable.marcador, found.get(0).icon.resourceId);
            assertEquals(-16.6333812, found.get(0).position.latitude, 1e-9);
            assertNotNull(found.get(0).infoWindow);
            controller.pause();
        }
    }

    @Test
    public void shortRecordAsksToSignInAgain() {
        // BUS10's record is too short to use, so the map shows a red snackbar. Its action finishes
        // the map and returns to the token screen.
        MapaActivity map = loginToMap("BUS10").get();
        tick(map);
        assertEquals("Conexión a Internet inestable, por favor ingrese nuevamente.", snackbarText(map).getText().toString());
        assertEquals(Color.RED, snackbarText(map).getCurrentTextColor());
        snackbarAction(map).performClick();
        assertTrue(map.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void possibleRouteOfficialRouteAndStopsAreDrawn() {
        // listRuta "1" turns route drawing on and lastStatus 1 reports the GPS as on. Both are
        // needed for the route tasks to be scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listRuta", "1").commit();
        MainActivity.lastStatus = 1;
        MapaActivity map = loginToMap("BUS05").get();
        tick(map);
        // A second tick before the tasks fire keeps the timers already scheduled.
        Timer officialTimer = map.officialRouteTimer, stopsTimer = map.stopsTimer;
        tick(map);
        assertSame(officialTimer, map.officialRouteTimer);
        assertSame(stopsTimer, map.stopsTimer);
        // Running the three tasks directly avoids waiting on their timers. The idle call that
        // follows lets their results reach the map.
        map.routeTask.run();
        map.officialRouteTask.run();
        map.stopsTask.run();
        idle();
        // The possible route has two points, the first at -16.502 with 08:20 as its snippet. The
        // official route has three points, and each stop carries its description as the snippet.
        List<c> route = markers(map, "Ruta posible");
        assertEquals(2, route.size());
        assertEquals("08:20", route.get(0).c());
        assertEquals(-16.502, route.get(0).position.latitude, 1e-9);
        assertEquals(3, markers(map, "Ruta Oficial").size());
        assertEquals(R.drawable.punto_2, markers(map, "Ruta Oficial").get(0).icon.resourceId);
        c stop = markers(map, "Parada Plaza").get(0);
        assertEquals("Frente a la plaza", stop.c());
        assertEquals(R.drawable.icon_parada, stop.icon.resourceId);
        // The possible route is redrawn each round; the official route and the stops only once.
        map.routeTask.run();
        map.officialRouteTask.run();
        map.stopsTask.run();
        idle();
        assertEquals(2, markers(map, "Ruta posible").size());
        assertEquals(3, markers(map, "Ruta Oficial").size());
        assertEquals(1, markers(map, "Parada Colegio").size());
    }

    @Test
    public void routeLoadersFinishEmptyWhenTheServerAnswersAnError() throws Exception {
        // The server answers status 500 to the XML requests of BUS-12.
        tick(loginToMap("BUS12").get());
        // These loaders are started directly and finish on another thread. The test therefore
        // polls their pending and loading flags every 50 ms, for at most 20 seconds.
        AlternateRouteLoader route = new AlternateRouteLoader();
        StopsXmlLoader stops = new StopsXmlLoader();
        route.load();
        stops.loadStops();
        long deadline = System.currentTimeMillis() + 20000;
        while ((route.pending || stops.loading) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(route.pending);
        assertFalse(stops.loading);
        // After an error answer both loaders clear their busy flags, and the stop list stays
        // empty.
        assertEquals(0, stops.getLatitudes().size());
    }

    @Test
    public void routeNeedsTheGpsOn() {
        // listAlarma "0" keeps the proximity alarm out of the snackbar, so the route notice is the
        // one shown. Without the GPS the route task is never created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listRuta", "1")
                .putString("listAlarma", "0").commit();
        MapaActivity map = loginToMap("BUS05").get();
        tick(map);
        assertNull(map.routeTask);
        assertEquals("Para conocer la Ruta posible, debe activar su GPS.", snackbarAction(map).getText().toString());
    }

    @Test
    public void proximityAlarmInsideTheDistanceAndNoticeOutsideIt() {
        // The user is placed 0.001 degrees of latitude south of the vehicle at -16.48, -68.15. The
        // app reports that as 111.19 m, close enough to sound the alarm.
        MainActivity.lastStatus = 1;
        MainActivity.lastLatitude = -16.481;
        MainActivity.lastLongitude = -68.15;
        MapaActivity map = loginToMap("BUS12").get();
        tick(map);
        assertEquals("Alarma!. La Góndola está a: 111.19 mts.", snackbarText(map).getText().toString());
        assertEquals(Color.RED, snackbarText(map).getCurrentTextColor());
        // The alarm sound plays only once the sound pool reports its resource as loaded.
        shadowOf(map.soundPool).notifyResourceLoaded(R.raw.alarm1, true);
        assertTrue(shadowOf(map.soundPool).wasResourcePlayed(R.raw.alarm1));
        assertEquals("Silenciar", snackbarAction(map).getText().toString());
        // Silenciar sets the static silenced flag to 1. With the pool cleared, the next tick
        // offers Activar and creates no new pool, so a silenced alarm stays quiet.
        snackbarAction(map).performClick();
        assertEquals(1, MapaActivity.silenced);
        map.soundPool = null;
        tick(map);
        assertEquals("Activar", snackbarAction(map).getText().toString());
        assertNull(map.soundPool);

        // At 0.01 degrees, ten times farther, the distance is 1111.90 m. The message goes blank
        // and the distance moves into the action text as a plain notice.
        MainActivity.lastLatitude = -16.49;
        tick(map);
        assertEquals("", snackbarText(map).getText().toString());
        assertEquals("La Góndola está a: 1111.90 mts.", snackbarAction(map).getText().toString());

        // With lastStatus 0 the app cannot measure the distance, so it asks for the GPS instead.
        MainActivity.lastStatus = 0;
        tick(map);
        assertEquals("Para recibir la Alarma de cercania, debe activar su GPS.", snackbarAction(map).getText().toString());
    }

    @Test
    public void backKeyReturnsToTheTokenScreen() {
        ActivityController<MapaActivity> controller = loginToMap("BUS12");
        MapaActivity map = controller.get();
        // The back key finishes the map and starts the token screen in its place.
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(map.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
        // Leaving by the back key does not start the background monitor.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
