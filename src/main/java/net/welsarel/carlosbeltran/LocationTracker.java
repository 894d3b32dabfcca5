/*
 * Tracks GPS fixes and publishes them through MainActivity's static fields for other code to read.
 * startLocationUpdates gets the location manager from MainActivity.appContext and registers this
 * object as listener, marking MainActivity.lastStatus as 1 on success. onLocationChanged copies
 * each fix into MainActivity.lastLatitude and lastLongitude only while the network is connected.
 * The provider callbacks set lastStatus to 0 when the GPS provider is disabled, or to 1 when it is
 * enabled, which also re-registers for updates.
 */
package net.welsarel.carlosbeltran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationTracker extends Activity implements LocationListener {

    private LocationManager locationManager;
    private Double latitude;
    private Double longitude;
    /**
     * Static, so it refers to the last instance that called startLocationUpdates, whichever
     * instance that was.
     */
    private static Activity activity;

    //Iniciar el Tracker
    public void startLocationUpdates() {
        locationManager = (LocationManager)
                MainActivity.appContext.getSystemService(Context.LOCATION_SERVICE);
       activity = this;
        // Se requieren permisos para starLocationUpdates
        try {
            // Asks for updates at most every 30 s or 30 m. If the call throws, for example without
            // permission, it is logged and lastStatus is left unchanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 30, this);
            MainActivity.lastStatus=1;
        } catch (Exception ex1) {
            Log.e("Mi Ubicacion", "- No se pudo iniciar el Monitoreo GPS.", ex1);
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onLocationChanged(Location loc) {

        // The fields are updated on every fix, even offline; only the copies in MainActivity wait
        // for a connection.
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();

        //Solo si hay conexion
        if(MainActivity.isNetworkConnected()){
            Log.i("Mi Ubicacion","- Iniciando Monitoreo GPS.");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = new Date();
            String date = sdf.format(d);

            Log.i("Mi Ubicacion","- Latitud: "+latitude+", Longitud: "+longitude);
            // These two fields are what ServiceMonitorea reads for its proximity distance.
            MainActivity.lastLatitude=latitude;
            MainActivity.lastLongitude=longitude;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        MainActivity.lastStatus=0;
    }

    @Override
    public void onProviderEnabled(String provider) {
        MainActivity.lastStatus=1;
        // Registering the same listener again makes the location manager replace the earlier
        // request rather than add a second one.
        startLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
    }
}
