/*
 * Runs in the background to poll a vehicle's position and raise a proximity alarm. onCreate loads
 * the preferences and the stored password, then schedules MonitorTask on a Timer. Each run logs in
 * with that password through LoginActivity.requestLogin and splits the reply into the public
 * static fields. It compares the vehicle's position with the device fix that LocationTracker
 * leaves in MainActivity. Within the configured distance it posts a notification that opens
 * MapaActivity and, unless MapaActivity.silenced is set, plays a sound. Notification ids and the
 * SoundPool are kept in fields so each alarm can replace the previous one.
 */
package net.welsarel.carlosbeltran;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ad;
import android.support.v4.app.at;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.c.cu;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceMonitorea extends Service {

    //Notificacion
    PendingIntent pendingIntent;
    ad.d notificationBuilder;
    NotificationManager notificationManager;
    /**
     * Id for the next notification; the one currently shown, if any, has id notificationId - 1.
     */
    private int notificationId = 0;
    at stackBuilder;

    //DATOS Login
    public static String vehicleId,busName,routeName,latitudeText,longitudeText,lastUpdateDate,lastUpdateTime,vehicleStatus,restrictedSchedule,scheduleAllowed,accessCode,alarmPrefix;
    /**
     * Preference file where TokensRegistrados stores the chosen code under "fPass".
     */
    private final static String SP_NAME="MONFORM1";
    /**
     * Assigned only in onCreate, so a code chosen later is not used until the service is created
     * again; "null" means no code.
     */
    private String savedPassword="";
    /**
     * Set to 1 when fixed coordinates replace the reported ones, which skips the whole alarm
     * check.
     */
    private int locationFlag=0;
    double alarmLatitude=0;
    double alarmLongitude=0;

    //Preferencias
    private SharedPreferences prefs;
    /**
     * All settings are kept as strings; intervalSetting is in milliseconds and
     * alarmDistanceSetting in metres.
     */
    private String intervalSetting="";
    private String alarmEnabled = "";
    private String alarmSoundSetting = "";
    private String alarmDistanceSetting = "";

    SoundPool soundPool;
    /**
     * Replaced by a fresh LoginActivity on each run that reaches the login.
     */
    public static LoginActivity client = null;
    HashMap<Integer, Integer> soundIds;
    /**
     * Single key under which the one alarm sample id is stored.
     */
    int  soundKey = 1;

    Timer timer;
    MonitorTask monitorTask;

    @Override
    public void onCreate() {

        //Cargamos las Preferencias del servicio
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before scheduling, since the timer period comes from intervalSetting.
        loadSettings();

        //Obtenemos el Token guardado
        savedPassword=getSavedPassword();

        timer = new Timer();
        monitorTask = new MonitorTask();
        // The first run starts after 3000 ms, then again every interval (default 10000 ms); a
        // non-numeric interval makes parseInt throw here and onCreate fails.
        timer.schedule(monitorTask, 3000, Integer.parseInt(intervalSetting));
    }

    //Obtener el codigo guardado si existe
    public String getSavedPassword() {
        // Returns "null" both when the key is missing and when the stored value is the text
        // "null"; callers compare against that string.
        SharedPreferences preferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String ePassword=preferences.getString("fPass","null");
        if(ePassword.equals("null")){
            return "null";
        }else{
            return ePassword;
        }

    }


    //Cargamos las preferencias
    protected void loadSettings() {
        // Defaults used when a key is absent: 10 s interval, alarm on, sound on, 800 m.
        intervalSetting = prefs.getString("listIntervalo", "10000");
        alarmEnabled = prefs.getString("listAlarma", "1");
        alarmSoundSetting = prefs.getString("listAlarmaSonido", "1");
        alarmDistanceSetting = prefs.getString("listAlarmaDistancia", "800");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service only works when started.
        return null;
    }


    @Override
    public void onDestroy() {
        // Any exception, for example notificationManager still null because no alarm was ever
        // posted, is swallowed so destruction goes on.
        try {
            timer.cancel();
            timer.purge();
            monitorTask.cancel();
            // Only the latest notification needs cancelling, because each new one cancels the one
            // before it.
            notificationManager.cancel(notificationId - 1);
        } catch (Exception e) {

        }
    }
    @Override
    public void onStart(Intent intent, int startid) {
        // Shown on every start request, even when the service is already running.
        Toast.makeText(this, MainActivity.titleText, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a new SoundPool on every call, after releasing the previous one, and plays from the
     * load listener, since SoundPool loads samples asynchronously. The volume is current/max of the
     * music stream, e.g. 7/15 ≈ 0.47 on both channels.
     */
    private void playAlarmSound(){
        if (soundPool != null) {
            soundPool.release();
        }
        //Creamos un SoundPool
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(6)
                    .build();
        }
        else{
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }

        //Añadimos el soundpool a un Hashmap para que pueda ser accesado.
        soundIds =new HashMap<Integer, Integer>();
        // load returns the sample id that the completion listener looks up through soundKey.
        soundIds.put(soundKey, soundPool.load(this, R.raw.alarm1, 1));
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                //Set the volume to the current media volume
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                float actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Priority 1, no loop (0), normal playback rate (1f).
                soundPool.play(soundIds.get(soundKey), actVolume / maxVolume, actVolume / maxVolume, 1, 0, 1f);
            }
        });
    }

    private double toRadians(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double toDegrees(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Great-circle distance by the spherical law of cosines; the result is in statute miles unless
     * unit is "K" or "M".
     */
    private double distanceBetween(double lat1, double lon1,
                                   double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
        // Rounding can push the value just above 1, where acos returns NaN, so it is held at 1.
        dist = Math.acos(Math.min(dist, 1));
        dist = toDegrees(dist);
        // Degrees of arc become nautical miles (60 per degree) and then statute miles (×1.1515);
        // e.g. 0.01° gives 0.6909 mi, and with "K" 1.1119 km.
        dist = dist * 60 * 1.1515;
        if (unit.equals("K")) {
            dist = dist * 1.609344;
        } else if(unit.equals("M")){
            // "M" converts statute miles to nautical miles; any other unit string leaves statute
            // miles.
            dist = dist * 0.8684;
        }
        return (dist);
    }

    class MonitorTask extends TimerTask {
        @Override
        public void run() {
            cu.a(new Runnable() {
                public void run() {
                    // Without a stored code the run does nothing and waits for the next tick.
                    if(!(savedPassword.equals("null"))){

                        //Solo si hay conexion
                        if(MainActivity.isNetworkConnected()) {

                            try {
                                //Intentamos acceder
                                client = new LoginActivity();
                                String resultado = client.requestLogin(savedPassword);

                                //Si no hubo error descomponemos los datos.
                                boolean loginOk=false;
                                // The reply is trimmed only for this sentinel check; any text
                                // other than the five error values counts as data.
                                switch (resultado.trim()) {
                                    case "ex001":
                                    case "ex002":
                                    case "ex003":
                                    case "null":
                                    case "lagInternet":
                                        break;
                                    default:
                                    {
                                        loginOk=true;
                                    }
                                }
                                if(loginOk) {
                                    //Separamos los valores obtenidos en nuestros string.
                                    String[] returnedStringValues = resultado.split(",");
                                    // The reply must hold at least 12 comma-separated fields; with
                                    // 11, fields 0 to 10 are already overwritten before index 11
                                    // throws, which the catch at the end absorbs.
                                    vehicleId = returnedStringValues[0];
                                    busName = returnedStringValues[1];
                                    routeName = returnedStringValues[2];
                                    latitudeText = returnedStringValues[3];
                                    longitudeText = returnedStringValues[4];
                                    lastUpdateDate = returnedStringValues[5];
                                    lastUpdateTime = returnedStringValues[6];
                                    vehicleStatus = returnedStringValues[7];
                                    restrictedSchedule = returnedStringValues[8];
                                    scheduleAllowed = returnedStringValues[9];
                                    accessCode = returnedStringValues[10];
                                    alarmPrefix = returnedStringValues[11];

                                    // Reset on every run so a previous run's fixed position does
                                    // not carry over.
                                    locationFlag=0;
                                    //Si la ubicacion es por defecto y no esta oculta, usamos coordenadas fijas
                                    if(restrictedSchedule.equals("1") && !(scheduleAllowed.equals("1"))) {
                                        // Used when restrictedSchedule is "1" and scheduleAllowed
                                        // is not "1"; locationFlag 1 then skips the alarm, so in
                                        // this case it never fires.
                                        alarmLatitude=-16.6333812;
                                        alarmLongitude=-67.7912399;
                                        locationFlag=1;
                                    }
                                    if(locationFlag!=1){
                                        // A non-numeric coordinate throws NumberFormatException,
                                        // which ends the run in the catch below.
                                        alarmLatitude=Double.parseDouble(latitudeText);
                                        alarmLongitude=Double.parseDouble(longitudeText);

                                        Log.i("Servicio Monitorea","ALARMA MINIMIZADO - La Alarma por cercania esta en estado: "+alarmEnabled);
                                        // lastStatus is 1 only after LocationTracker has started
                                        // GPS updates or seen the provider enabled.
                                        if (alarmEnabled.equals("1") && MainActivity.lastStatus==1) {
                                            Log.i("Servicio Monitorea","ALARMA MINIMIZADO - Ingreso a condicion de Alarma: "+alarmEnabled);
                                            Log.i("Servicio Monitorea","ALARMA MINIMIZADO - Alarma, Latitud y Longitud actual: "+MainActivity.lastLatitude+", "+MainActivity.lastLongitude);
                                            // A zero latitude or longitude counts as no fix yet
                                            // and skips the distance check.
                                            if (MainActivity.lastLatitude != 0 && MainActivity.lastLongitude != 0) {

                                                //Calculamos la distancia
                                                double distanciaMetros = distanceBetween(MainActivity.lastLatitude, MainActivity.lastLongitude, alarmLatitude, alarmLongitude, "K");
                                                Log.i("Servicio Monitorea","ALARMA MINIMIZADO - La distancia entre mi ubicacion y la del dispositivo es: "+distanciaMetros);
                                                //Si la distancia se calculo correctamente (0 es la misma posicion)
                                                if (distanciaMetros >= 0) {


                                                    //Formateamos nuevamente a metros
                                                    distanciaMetros = distanciaMetros * 1000;
                                                    // String.format uses the default locale, so the
                                                    // decimal separator may be a comma.
                                                    String distancia = String.format("%.2f", distanciaMetros);

                                                    //Si el dispositivo esta dentro de la distancia de alarma, publicamos la notificacion
                                                    Log.i("Servicio Monitorea","ALARMA MINIMIZADO: Estado FLAG SILENCIAR "+MapaActivity.silenced);
                                                    Log.i("Servicio Monitorea","ALARMA MINIMIZADO: valAlarmaSonido "+alarmSoundSetting);
                                                    // E.g. with the default 800 m, a vehicle at 0.5 km
                                                    // (500 m) alarms, while one at 1.2 km does not.
                                                    if (Double.parseDouble(alarmDistanceSetting) > distanciaMetros) {

                                                        //Generamos la Notificacion.
                                                        notificationBuilder = new ad.d(getApplicationContext());
                                                        notificationBuilder.a("Alarma de Cercanía");
                                                        notificationBuilder.b(busName + " a " + distancia + " mts.");
                                                        notificationBuilder.c("Tracker.example - " + busName + " a " + distancia + " mts.!");
                                                        notificationBuilder.a(android.R.drawable.ic_dialog_alert);

                                                        //Operacion de notificacion
                                                        stackBuilder = at.a(getApplicationContext());
                                                        stackBuilder.a(MapaActivity.class);
                                                        Intent notificationIntent = new Intent(getApplicationContext(), MapaActivity.class);
                                                        notificationIntent.setAction(Intent.ACTION_MAIN);
                                                        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                                        stackBuilder.a(notificationIntent);
                                                        pendingIntent = stackBuilder.a(0, PendingIntent.FLAG_UPDATE_CURRENT);
                                                        notificationBuilder.a(pendingIntent);

                                                        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                                        // Post first, then cancel the previous id, so one
                                                        // alarm notification stays in view: the first alarm
                                                        // uses id 0 and cancels nothing, the second uses 1
                                                        // and cancels 0.
                                                        notificationManager.notify(notificationId, notificationBuilder.a());

                                                        if (notificationId > 0) {
                                                            notificationManager.cancel(notificationId - 1);
                                                        }
                                                        notificationId += 1;
                                                        //Si hay encendida la alarma sonora tambien la dispara.
                                                        if (alarmSoundSetting.equals("1") && MapaActivity.silenced==0) {
                                                            Log.i("Servicio Monitorea","ALARMA MINIMIZADO DISPOSITIVO A: "+distancia+" mts. - LLAMANDO A FUNCION SONIDO");
                                                            playAlarmSound();
                                                        }

                                                    }else{
                                                        // Reached when the vehicle is outside the alarm
                                                        // distance; nothing is posted or played.
                                                        Log.i("Servicio Monitorea","ALARMA MINIMIZADO DISPOSITIVO A: "+distancia+" mts. - EN SILENCIO");
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }//Fin del IF de Error
                            } catch (Exception ex) {
                                // Any failure in this run is printed and dropped; the next
                                // scheduled run tries again.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }
}
