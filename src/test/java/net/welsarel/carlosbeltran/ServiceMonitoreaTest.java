/*
 * Checks the proximity monitor service. Pausing the map starts the service and resuming it stops
 * it. The second test cancels the service's timer and runs its task by hand, so each pass happens
 * exactly once. It seeds the last bus position in static fields of MainActivity and the alarm
 * distance in the default preferences. It then checks that a pass inside the distance posts one
 * notification and plays the alarm, and a pass outside it adds nothing.
 */
package net.welsarel.carlosbeltran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class ServiceMonitoreaTest extends AppTestSupport {

    @Test
    public void pausingTheMapStartsTheMonitorAndResumingStopsIt() throws Exception {
        ActivityController<MapaActivity> map = loginToMap("BUS12");
        map.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceMonitorea.class.getName(), started.getComponent().getClassName());
        // The manifest declares it, so the system can run it.
        app.getPackageManager().getServiceInfo(new ComponentName(app, ServiceMonitorea.class), 0);
        map.resume();
        assertEquals(ServiceMonitorea.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void insideTheAlarmDistanceItNotifiesAndSoundsOutsideItStaysQuiet() {
        MainActivity main = launchMain();
        login(main, "BUS12");
        MainActivity.lastStatus = 1;
        MainActivity.lastLatitude = -16.481;
        MainActivity.lastLongitude = -68.15;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("listAlarmaDistancia", "500").commit();
        ServiceController<ServiceMonitorea> controller = Robolectric.buildService(ServiceMonitorea.class).create();
        ServiceMonitorea service = controller.get();
        // Without the cancel, a scheduled pass could post a second notification and upset the
        // count checked at the end.
        service.timer.cancel();
        service.monitorTask.run();
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Alarma de Cercanía", shadowOf(alarm).getContentTitle().toString());
        // 111.19 m is the length of 0.001° of latitude, about 111,195 m per degree. The later move
        // of 0.009° adds about 1000 m, giving the 1111 m past the 500 m limit.
        assertEquals("BUS-12 a 111.19 mts.", shadowOf(alarm).getContentText().toString());
        Intent opens = shadowOf(alarm.contentIntent).getSavedIntent();
        assertEquals(MapaActivity.class.getName(), opens.getComponent().getClassName());
        // notifyResourceLoaded fires the pool's load-complete callback, and the alarm sample
        // should have played after it.
        shadowOf(service.soundPool).notifyResourceLoaded(R.raw.alarm1, true);
        assertTrue(shadowOf(service.soundPool).wasResourcePlayed(R.raw.alarm1));

        // 1111 m is beyond the 500 m chosen.
        MainActivity.lastLatitude = -16.49;
        // With the pool cleared, the last check shows that the quiet pass created no new
        // SoundPool.
        service.soundPool = null;
        service.monitorTask.run();
        idle();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(null, service.soundPool);
        controller.destroy();
    }
}
