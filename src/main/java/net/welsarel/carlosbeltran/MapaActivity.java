/*
 * Tracks one vehicle on a map for the token saved by another screen. onCreate loads the
 * preferences, builds the toolbar and drawer and calls setupMap, which starts markerTimer. Each
 * LocationUpdateTask tick runs on the UI thread and requests the official and alternate positions
 * through LoginActivity and AlternoActivity. It then redraws their markers, applies a camera
 * position, may raise a proximity alarm, and schedules the tasks that draw the possible route, the
 * official route and the stops. onPause and restartActivity cancel the timers, onPause may start
 * ServiceMonitorea, and onResume stops it and calls setupMap again. Static fields hand the parsed
 * vehicle data, the silence toggle and the running instance to other screens.
 */
package net.welsarel.carlosbeltran;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.b_2;
import com.mikepenz.materialdrawer.c_2;
import com.mikepenz.materialdrawer.d.k;
import com.mikepenz.materialdrawer.d_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MapaActivity extends android.support.v7.a.f {
    /**
     * Set by setupMap and used by every marker and camera call below; while the lookup yields
     * null, setupMap returns before any timer is scheduled.
     */
    private com.google.android.gms.maps.c googleMap;
    // Se definen y declaran elementos del Panel de Navegacion (MenuLateral)
    private com.mikepenz.materialdrawer.a_2 accountHeader = null;
    /**
     * Built in onCreate; onBackPressed and onKeyDown check it for null before calling c(), and
     * onSaveInstanceState passes the bundle through it.
     */
    private c_2 navigationDrawer = null;
   // Se declaran variables de Preferencias Editables
    private SharedPreferences preferences;
    /**
     * Period in milliseconds for all four timers, kept as text and read with Integer.parseInt; the
     * default "10000" gives one tick every ten seconds.
     */
    private String intervalMs = "";
    /**
     * Filled in onCreate with the device's default time zone ID and kept static so other screens
     * can read it.
     */
    public static String timeZoneId;
    /**
     * showRouteFlag, alarmFlag, alarmSoundFlag and showMyLocationFlag are each compared with "1";
     * any other value leaves that feature off.
     */
    private String showRouteFlag = "";
    private String alarmFlag = "";
    /**
     * Alarm radius in meters, kept as text and parsed on each tick against the distance in meters;
     * with the default "800" the alarm fires below 800 m.
     */
    private String alarmDistance = "";
    private String alarmSoundFlag = "";
    private String showMyLocationFlag = "";
    /**
     * Codes "1" to "4" pick the map type in setupMap; any other code leaves the map type as it
     * was.
     */
    private String mapTypeCode = "";
    private View mapContainer;
    //Estado de como estan corriendo las Tareas
    private int markerTimerActive = 0;
    /**
     * Same rule for routeTimer, which is set to 1 by the first tick that finds the route
     * preference at "1" and MainActivity.lastStatus at 1.
     */
    private int routeTimerActive = 0;
    // Se declaran Tareas-Tiempo (Timers) para ejecutar cada cierto intervalo,
    // el correspondiente Threads (Tasks) de carga de datos
    Timer markerTimer, routeTimer, officialRouteTimer, stopsTimer;
    /**
     * Each java.util.Timer runs its task on its own background thread, and every task here posts
     * its work back to the UI thread with runOnUiThread, since map and view calls belong on that
     * thread.
     */
    MapaActivity.LocationUpdateTask markerTask;
    PossibleRouteTask routeTask;
    OfficialRouteTask officialRouteTask;
    StopsTask stopsTask;
    /**
     * Last instance that ran onCreate; closeActivity finishes this one.
     */
    private static Activity activity;
    public static LoginActivity loginClient = null;
    public static AlternoActivity alternateClient = null;
    /**
     * Removed and rebuilt on each tick rather than moved, so each holds the marker the last tick
     * drew.
     */
    com.google.android.gms.maps.model.c officialMarker, alternateMarker;
    /**
     * 0 until OfficialRouteTask has drawn once, then 1 for the life of this instance, so the
     * official route is not drawn again even after a pause and resume.
     */
    private int officialRouteLoaded;
    /**
     * Same rule for the stops drawn by StopsTask.
     */
    private int stopsLoaded;
    int officialRouteIcon = R.drawable.punto_2;
    int stopIcon = R.drawable.icon_parada;
    private AlternateRouteLoader possibleRouteData;
    private RouteLoader officialRouteData;
    private StopsXmlLoader stopsData;
    /**
     * Position of the official marker last drawn; in the error and restricted branches it holds
     * the fixed point, and the alarm measures its distance to this position.
     */
    double markerLatitude = 0;
    double markerLongitude = 0;
    /**
     * Shared toggle flipped by the button of showSnackbar action 1; the alarm sound plays only
     * while it is 0, and onCreate sets it back to 0.
     */
    public static int silenced = 0;
    /**
     * Read from getSavedToken by setupMap each time markerTimer is scheduled; the literal "null"
     * makes every tick do nothing.
     */
    private String token = "";
    /**
     * Reset to 0 on every successful reply and set to 1 when the schedule is restricted, which
     * skips the normal drawing for that tick.
     */
    private int restrictedFlag = 0;
    /**
     * These statics take fields 0 to 11 of the comma-separated login reply and are overwritten on
     * each successful tick.
     */
    public static String vehicleId;
    public static String busName;
    public static String vehicleStatus;
    public static String routeName;
    public static String latitudeText;
    public static String longitudeText;
    public static String lastUpdate;
    public static String lastUpdateDate;
    public static String lastUpdateTime;
    public static String restrictedSchedule;
    public static String scheduleAllowed;
    /**
     * Becomes 1 after the first successful reply has gone through the stored token list, so the
     * relabelling runs once per instance.
     */
    public int tokensUpdated = 0;//Estado de actualizacion del Token-Nombre
    public static String accessCode;
    public static String alarmPrefix;
    /**
     * Possible-route markers drawn by the last PossibleRouteTask run; the next run removes them
     * before drawing.
     */
    List<com.google.android.gms.maps.model.c> possibleMarkers = new ArrayList<com.google.android.gms.maps.model.c>();
    CheckBox officialCheckBox, alternateCheckBox;
    /**
     * Replaced by each playAlarmSound call; soundIds maps soundKey to the sample ID that load
     * returns.
     */
    SoundPool soundPool;
    HashMap<Integer, Integer> soundIds;
    int soundKey = 1;

    /**
     * Great-circle distance between two points given in decimal degrees, by the spherical law of
     * cosines. The result is in statute miles, in kilometers for unit "K" or in nautical miles for
     * unit "M". For two points on one meridian one degree apart, the sum equals cos 1°, acos gives
     * 1°, and the scaling turns that into about 69.09 miles, or 111.19 km with "K".
     */
    private double distanceBetween(double latitud1, double longitud1, double latitud2, double longitud2, String unit) {
        double theta = longitud1 - longitud2;
        // With theta as the longitude difference, this sum is the cosine of the central angle
        // between the two points.
        double dist = Math.sin(toRadians(latitud1)) * Math.sin(toRadians(latitud2)) + Math.cos(toRadians(latitud1)) * Math.cos(toRadians(latitud2)) * Math.cos(toRadians(theta));
        // For two identical points, rounding can push the sum just above 1, where Math.acos would
        // return NaN, so it is held at 1 and the distance comes out as 0.
        dist = Math.acos(Math.min(dist, 1));
        dist = toDegrees(dist);
        // One degree of arc is 60 nautical miles, and 1.1515 scales nautical miles to statute
        // miles.
        dist = dist * 60 * 1.1515;
        // Any unit other than "K" or "M" leaves the result in statute miles; the alarm in
        // LocationUpdateTask passes "K".
        if (unit.equals("K")) {
            dist = dist * 1.609344;
        } else if (unit.equals("M")) {
            dist = dist * 0.8684;
        }
        return (dist);
    }
    private double toRadians(double deg) {
        // The float literal 180f is widened to double, so the whole expression is computed in
        // double.
        return (deg * Math.PI / 180f);
    }
    private double toDegrees(double rad) {
        return (rad * 180 / Math.PI);
    }
    /**
     * Builds accountHeader from the header drawable, the compact flag and the saved state.
     * onCreate calls it before building the drawer, which takes accountHeader, and
     * onSaveInstanceState writes its state later.
     */
    private void buildAccountHeader(boolean compact, Bundle savedInstanceState) {
        accountHeader = new b_2().a(this).a(R.drawable.header)
                .a(compact)
                .a(savedInstanceState)
                .a();
    }
    /**
     * Static so that other screens can close the map without holding a reference; it finishes
     * whichever instance onCreate stored last.
     */
    public static void closeActivity(){
        activity.finish();
    }
    /**
     * Called from onCreate and again from every onResume, so it runs twice on start-up. The map
     * settings are applied each time, but markerTimer is scheduled only while markerTimerActive is
     * 0. After onCreate sets it to 1 the following onResume skips scheduling, and after onPause
     * resets it the next onResume schedules a new timer with a freshly read token.
     */
    @SuppressLint("NewApi")
    private void setupMap() {
        // The map comes from the fragment with id map; a null result shows the toast and returns
        // before any timer starts.
        googleMap = ((SupportMapFragment) f()
                .a(R.id.map)).M();
        if (googleMap == null) {
            Toast.makeText(getApplicationContext(),
                    "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                    .show();
            // Nothing to set up without a map; onResume tries again.
            return;
        }
        googleMap.b().a(true);
        googleMap.b().d(true);
        googleMap.b().f(true);
        googleMap.b().e(true);
        switch (mapTypeCode) {
            case "1":
                googleMap.a(1); // normal
                break;
            case "2":
                googleMap.a(4); // hibrido
                break;
            case "3":
                googleMap.a(2); // satelite
                break;
            case "4":
                googleMap.a(3); // terreno
                break;
        }
        googleMap.b().b(true);
        // The next call is made only with ACCESS_FINE_LOCATION granted and the my-location
        // preference at "1"; without the permission it is skipped whatever the preference says.
        if (hasLocationPermission() && showMyLocationFlag.equals("1")) {
            googleMap.a(true);
        }
        googleMap.b().c(true);
        // Custom marker window. a returns null, and b builds a vertical layout with a bold black
        // centered line from marker.b() over a gray centered line from marker.c(). A snippet such
        // as date plus newline plus time therefore keeps its line break.
        googleMap.a(new com.google.android.gms.maps.c.a_2() {
            @Override
            public View a(com.google.android.gms.maps.model.c marker) {
                return null;
            }
            @Override
            public View b(com.google.android.gms.maps.model.c marker) {
                LinearLayout info = new LinearLayout(getBaseContext());
                info.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(getBaseContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.b());
                TextView snippet = new TextView(getBaseContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setGravity(Gravity.CENTER);
                snippet.setText(marker.c());
                info.addView(title);
                info.addView(snippet);
                return info;
            }
        });


        // The token is read only here, when a new timer is made, so a token saved while the timer
        // runs is picked up after the next pause and resume.
        if (markerTimerActive == 0) {
            token = getSavedToken();
            markerTimer = new Timer();
            markerTask = new MapaActivity.LocationUpdateTask();
            // First tick after 2500 ms, then every intervalMs; with the default "10000" ticks come
            // at 2.5 s, 12.5 s, 22.5 s and so on. A value that Integer.parseInt rejects throws
            // here, before markerTimerActive is set.
            markerTimer.schedule(markerTask, 2500, Integer.parseInt(intervalMs));
            markerTimerActive = 1;
        }
    }
    /**
     * A new SoundPool with room for 6 streams is built on every call, after the previous one is
     * released. load is asynchronous, so the sound is played from the load-complete listener rather
     * than right after load.
     */
    private void playAlarmSound() {
        if (soundPool != null) {
            soundPool.release();
        }
        // SoundPool.Builder and AudioAttributes exist from Lollipop on; older versions use the
        // constructor with STREAM_MUSIC and source quality 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttrib)
                    .setMaxStreams(6)
                    .build();
        } else {
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
        // A new map for the new pool, since sample IDs from the released pool no longer apply.
        soundIds = new HashMap<>();
        // The third argument of load is the priority.
        soundIds.put(soundKey, soundPool.load(this,
                R.raw.alarm1, 1));

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float actualVolume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Volume follows the music stream: at 7 of 15 steps both channels play at about
                // 0.47. The remaining arguments give priority 1, no loop and normal rate.
                float volume = actualVolume / maxVolume;
                soundPool.play(soundIds.get(soundKey), volume, volume, 1, 0, 1f);
            }
        });
    }
    /**
     * Shows one of three notices on mapContainer, chosen by action. Action 0 is a long notice
     * whose message sits in the action label and whose button does nothing. Action 1 is a long
     * notice with red text whose button toggles silenced. Action 2 stays until pressed and leads
     * back to MainActivity. Any other action shows nothing.
     */
    public void showSnackbar(String message, String type, final int action) {
        if (action == 0) {
            final Snackbar snackbar = Snackbar.a(mapContainer, "", Snackbar.LENGTH_LONG)
                    .a(message, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
            snackbar.a(Color.YELLOW);
            snackbar.b();
        }
        if (action == 1) {
            // The label tells what a press will do: "Silenciar" while silenced is 0, "Activar"
            // while it is 1. It is read when the notice is built, so a notice already on screen
            // keeps its label after a toggle.
            String buttonText = "";
            if (MapaActivity.silenced == 0) {
                buttonText = "Silenciar";
            } else {
                buttonText = "Activar";
            }
            final Snackbar snackbar = Snackbar.a(mapContainer, message, Snackbar.LENGTH_LONG)
                    .a(buttonText, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MapaActivity.silenced == 0) {
                                MapaActivity.silenced = 1;
                            } else {
                                MapaActivity.silenced = 0;
                            }
                        }
                    });
            snackbar.a(Color.YELLOW);
            View snackbarView = snackbar.a();
            // The message view is found through the support library's snackbar_text id and colored
            // red, as in action 2 below.
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.b();
        }
        if (action==2) {
            final Snackbar snackbar = Snackbar.a(mapContainer, message, Snackbar.LENGTH_INDEFINITE)
                    .a("Reingresar", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A press cancels markerTimer and, when active, routeTimer, then
                            // finishes and starts MainActivity. If any of these calls throws,
                            // finish and startActivity are skipped and only
                            // MainActivity.retryCount3 is reset to 0.
                            try {
                                Intent main = new Intent(MapaActivity.this, MainActivity.class);
                                //cancel timer
                                markerTimer.cancel();
                                markerTimer.purge();
                                markerTask.cancel();
                                if (routeTimerActive==1) {
                                    routeTimer.cancel();
                                    routeTimer.purge();
                                    routeTask.cancel();
                                }
                                finish();
                                startActivity(main);
                            } catch (Exception e) {
                                MainActivity.retryCount3 = 0;
                            }
                        }
                    });
            snackbar.a(Color.YELLOW);
            View snackbarView = snackbar.a();
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.b();
        }
    }
    /**
     * The token is stored under "fPass" in the private "MONFORM1" file. When it is absent the
     * literal string "null" comes back, which LocationUpdateTask treats as no token.
     */
    public String getSavedToken() {
        SharedPreferences prefs = getSharedPreferences("MONFORM1", Context.MODE_PRIVATE);
        String retorno = prefs.getString("fPass", "null");
        if (retorno.equals("null")) {
            return "null";
        }
        return retorno;

    }
    /**
     * Returns true only when the location permission is granted.
     */
    public boolean hasLocationPermission() {
        if (android.support.v4.b.b.a(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Every setting is a list value kept as a string and parsed where it is used. onCreate is the
     * only caller here and runs it before setupMap, which needs intervalMs and mapTypeCode, so a
     * changed setting takes effect in the next instance.
     */
    protected void loadPreferences() { // Se cargan las Preferencias automaticas
        intervalMs = preferences.getString("listIntervalo", "10000");
        showRouteFlag = preferences.getString("listRuta", "1");
        alarmFlag = preferences.getString("listAlarma", "1");
        alarmSoundFlag = preferences.getString("listAlarmaSonido", "1");
        alarmDistance = preferences.getString("listAlarmaDistancia", "800");
        showMyLocationFlag = preferences.getString("listMiUbicacion", "1");
        mapTypeCode = preferences.getString("listTipoMapa", "1");
    }
    /**
     * While navigationDrawer exists and its c() is true, b() is called in place of the default
     * back handling, which would finish the screen.
     */
    @Override
    public void onBackPressed() {
        if (navigationDrawer != null && navigationDrawer.c()) {
            navigationDrawer.b();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Order matters: the views, preferences and token must be ready before setupMap starts the
     * timer whose ticks use them, and activity is stored so that closeActivity works from other
     * screens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Se define el contenido del Activity-Layout Principal
        setContentView(R.layout.mapa_main);
        //Se identifican los objetos del Layout relacionados con los GPS Oficial y Alterno
        mapContainer = findViewById(R.id.map);
        // These two boxes choose which position the camera follows once an alternate position
        // exists.
        officialCheckBox = (CheckBox) findViewById(R.id.gpsOficial);
        alternateCheckBox = (CheckBox) findViewById(R.id.gpsAlterno1);
        //Se definen los valores iniciales
        officialCheckBox.setChecked(true);
        // Each new instance starts with the official box checked and silenced at 0, so a silence
        // chosen earlier does not carry over to a new map.
        silenced = 0;
        // The device's default zone ID is stored once per creation; it is not refreshed on resume.
        timeZoneId = TimeZone.getDefault().getID();
        // Carga Preferencias desde Archivo de Preferencias almacenado
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        // mapaOpen and activity let other screens see that the map is open and close it
        // through closeActivity.
        MainActivity.mapaOpen = true;
        activity = this;
        // Configura y Nombra los elementos de la barra superior (ActionBar - Toolbar')
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        a(toolbar);
        // buildAccountHeader runs first because the drawer built next takes accountHeader. The
        // drawer entries carry identifiers 1 to 7, which the click listener below matches. Every
        // entry except the exit one is colored with Color.parseColor(MainActivity.accentColor),
        // which throws if that string is not a valid color.
        buildAccountHeader(false, savedInstanceState);
        //Crea la barra lateral (MenuLateral)
        navigationDrawer = new d_2()
                .a(this)
                .a(toolbar)
                .a(true)
                .a(accountHeader)
                .a(
                        new k().a(R.string.drawer_item_home)
                                .b(Color.parseColor(MainActivity.accentColor))
                                .a(FontAwesome.a_2.faw_home)
                                .a(1L),
                        new k().a(R.string.drawer_item_tokens)
                                .b(Color.parseColor(MainActivity.accentColor))
                                .a(FontAwesome.a_2.faw_database)
                                .a(2L),
                        new k().a(R.string.drawer_item_settings)
                                .b(Color.parseColor(MainActivity.accentColor))
                                .a(FontAwesome.a_2.faw_cog)
                                .a(3L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new k().a(R.string.drawer_item_contact)
                                .b(Color.parseColor(MainActivity.accentColor))
                                .a(FontAwesome.a_2.faw_envelope)
                                .a(4L),
                        new k().a(R.string.drawer_item_share)
                                .b(Color.parseColor(MainActivity.accentColor))
                                .a(FontAwesome.a_2.faw_share_alt)
                                .a(5L),
                        new k().a(R.string.drawer_item_help)
                                .b(Color.parseColor(MainActivity.accentColor))
                                .a(FontAwesome.a_2.faw_question)
                                .a(6L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new k().a(R.string.drawer_item_exit)
                                .a(FontAwesome.a_2.faw_times)
                                .a(7L))

                .a(new c_2.d() {
                    // This listener finishes the screen and returns true.
                    @Override
                    public boolean a(View view) {
                        finish();
                        return true;
                    }
                })
                .a(new c_2.a_2() {
                    // The click listener branches on drawerItem.c(). Items 1, 2, 3 and 6 finish
                    // and pick MainActivity, TokensRegistrados, Configuracion or Acercade. Item 4
                    // picks Contactanos, item 5 shares through MainActivity.shareApp without
                    // leaving, and item 7 shuts the app down. The listener returns false in every
                    // case.
                    @Override
                    public boolean a(View view, int i, com.mikepenz.materialdrawer.d.a.a_2 drawerItem) {
                        if (drawerItem != null) {
                            Intent intent = null;
                            if (drawerItem.c() == 1) {
                                intent = new Intent(MapaActivity.this, MainActivity.class);
                                finish(); //Finaliza Activity Actual
                            } else if (drawerItem.c() == 2) {
                                intent = new Intent(MapaActivity.this, TokensRegistrados.class);
                                finish(); //Finaliza Activity Actual
                            } else if (drawerItem.c() == 3) {
                                intent = new Intent(MapaActivity.this, Configuracion.class);
                                finish(); //Finaliza Activity Actual
                            } else if (drawerItem.c() == 4) {
                                intent = new Intent(MapaActivity.this, Contactanos.class);
                            } else if (drawerItem.c() == 5) {
                                intent = null;
                                MainActivity.shareApp();
                            } else if (drawerItem.c() == 6) {
                                intent = new Intent(MapaActivity.this, Acercade.class);
                                finish(); //Finaliza Activity Actual
                            } else if (drawerItem.c() == 7) {
                                // CODIGO DE SALIDA COMPLETA DE LA APP
                                //Revisa todos los Activity y si se encuentra abierta se cierra
                                if (MainActivity.acercadeOpen) {
                                    Acercade.closeActivity();
                                }
                                if (MainActivity.compartirOpen) {
                                    Compartir.closeActivity();
                                }
                                if (MainActivity.configuracionOpen) {
                                    Configuracion.closeActivity();
                                }
                                if (MainActivity.tokensOpen) {
                                    TokensRegistrados.closeActivity();
                                }
                                if (MainActivity.contactanosOpen) {
                                    Contactanos.closeActivity();
                                }
                                if (MainActivity.appActive) {
                                    MainActivity.closeActivity();
                                }
                                //Destruye Timer y Threads (Tasks)
                                if (markerTimerActive==1) {
                                    // The timers are cancelled before the process ends, and the
                                    // active flags keep cancel from being called on timers never
                                    // created.
                                    markerTimer.cancel();
                                    markerTimer.purge();
                                    markerTask.cancel();
                                }
                                if (routeTimerActive==1) {
                                    routeTimer.cancel();
                                    routeTimer.purge();
                                    routeTask.cancel();
                                }
                                if (MainActivity.distanceMonitorState == 1) {
                                    try {
                                        Log.e("MiTag", "ATRAS: Se destruyo Timer Monitoreo Distancia Minimizado.");
                                        MainActivity.distanceMonitorState=0;
                                    } catch (Exception e) {
                                        Log.e("MiTag", "Fatal Exception", e);
                                    }
                                }
                                finish();
                                // killProcess ends this app's process right after finish, so no
                                // lifecycle step that would follow finish, such as onDestroy, can
                                // be counted on to run.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                            // For every choice that set an intent, restartActivity first cancels
                            // the timers, stops the monitor service when its state is 1, finishes
                            // and starts MainActivity; the chosen screen is then started after it.
                            if (intent != null) {
                                restartActivity();
                                finish();
                                startActivity(intent);
                            }
                        }
                        return false;
                    }
                })
                .a(savedInstanceState)
                .b(true)
                .e();
        MainActivity.retryCount2 = 1;
        // Any exception thrown by setupMap here, such as a NumberFormatException from the
        // interval, is printed and the screen stays open; if it came before scheduling,
        // markerTimerActive is still 0.
        try {
            setupMap();
        } catch (Exception e) { //SI SE GENERO UNA EXCEPCION DURANTE EL DESPLIEGUE DEL MAPA
            e.printStackTrace();
        }
    }
    /**
     * If onPause started the monitor service (state 1), it is stopped and the state goes back to
     * 0, so a destroyed map does not leave that state behind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MainActivity.distanceMonitorState==1) {
            try { //Destruccion de Servicio de Monitoreo
                stopService(new Intent(this, ServiceMonitorea.class));
                MainActivity.distanceMonitorState=0;
            } catch (Exception e) {
                Log.e("MiTag", "Fatal Exception", e);
            }
        }
    }
    /**
     * Back is handled on key down. distanceMonitorState is set to 2 before restartActivity, so the
     * stop step there, which acts on 1, is skipped. The onPause that follows finish also finds a
     * state other than 0 and does not start ServiceMonitorea. Other keys return false after the
     * superclass call.
     */
    @Override
    public boolean onKeyDown(int codigo, KeyEvent evento) { //ATRAS
        // The return value of super.onKeyDown is not used; the result comes from ret alone.
        super.onKeyDown(codigo, evento);
        boolean ret = false;
        if (codigo == KeyEvent.KEYCODE_BACK) {  //ATRAS
            // With the drawer open, the key's release reaches onBackPressed, which closes it.
            if (navigationDrawer != null && navigationDrawer.c()) return true;
            Intent main = new Intent(MapaActivity.this, MainActivity.class);
            Log.i("MiTag", "KEY DOWN PRESIONADO. Llamando a RegresarForzado()");
            MainActivity.distanceMonitorState = 2;
            Log.i("MiTag", "FLAG MONITOREO DISTANCIA: " + MainActivity.distanceMonitorState);
            restartActivity();
            finish();
            startActivity(main);
            ret = true;
        }
        return ret;
    }
    /**
     * On API 15 and below the screen leaves through restartActivity, which ends in MainActivity.
     * The three route timers never start on those versions, since their scheduling needs a newer
     * SDK.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            restartActivity();
        } else {
            // Cancelling here and resetting the flag lets the next onResume call to setupMap
            // schedule a new markerTimer.
            if (markerTimerActive == 1) {
                try {
                    markerTimer.cancel();
                    markerTimer.purge();
                    markerTask.cancel();
                    Log.e("MiTag", "PAUSE Mapa Activity: Se destruyo Timer MARCADOR.");
                    markerTimerActive = 0;
                } catch (Exception e) {
                    Log.e("MiTag", "Fatal Exception", e);
                }
            }
            if (routeTimerActive == 1) {
                try {
                    routeTimer.cancel();
                    routeTimer.purge();
                    routeTask.cancel();
                    Log.e("MiTag", "PAUSE Mapa Activity: Se destruyo Timer RUTA.");
                    routeTimerActive = 0;
                } catch (Exception e) {
                    Log.e("MiTag", "PAUSE Mapa Activity: Fatal Exception", e);
                }
            }
            // Setting these timers to null matters beyond cancelling. A run already posted to the
            // UI thread checks them for null and skips. The first LocationUpdateTask tick after a
            // resume can also schedule them again while nothing is loaded.
            if (officialRouteTimer != null) {
                officialRouteTimer.cancel();
                officialRouteTimer = null;
            }
            if (stopsTimer != null) {
                stopsTimer.cancel();
                stopsTimer = null;
            }
            //SERVICIO DE MONITOREO DE DISTANCIA
            Log.e("MiTag", "SERVICIO - Flag Monitorea Distancia:" + MainActivity.distanceMonitorState);
            // distanceMonitorState tracks the distance monitoring service: 0 means not started, 1 means
            // started here, and 2 is set by the back key. The service is started only from 0, so
            // leaving by the back key does not start it.
            if (MainActivity.distanceMonitorState == 0) {
                // Started only from state 0; the state then becomes 1 so that onResume, onDestroy
                // or restartActivity stop it again.
                Intent intent2 = new Intent(this, ServiceMonitorea.class);
                startService(intent2);
                MainActivity.distanceMonitorState = 1;
                Log.e("MiTag", "SERVICIO - Iniciado");
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    /**
     * Runs after onCreate and after every return to the screen. The service is stopped first, and
     * then setupMap restarts markerTimer if onPause cancelled it. State 2 left by the back key is
     * not changed here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MainActivity.distanceMonitorState==1) {
            try { //Destruccion de Servicio de Monitoreo
                stopService(new Intent(this, ServiceMonitorea.class));
                MainActivity.distanceMonitorState = 0;
            } catch (Exception e) {
                Log.e("MiTag", "Fatal Exception", e);
            }
        }
        setupMap();
    }
    /**
     * The bundle passes through navigationDrawer.a and then accountHeader.a, and the result of
     * each call is what goes on to the next step and to super.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle = navigationDrawer.a(bundle);
        super.onSaveInstanceState(accountHeader.a(bundle));
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Leaves the map for MainActivity. It cancels markerTimer and routeTimer when active, stops
     * the monitor service when its state is 1, then finishes and starts MainActivity. Each cleanup
     * step has its own catch, so a failure in one still lets the later steps and the switch of
     * screens run.
     */
    protected void restartActivity() {
        Intent main = new Intent(MapaActivity.this, MainActivity.class);
        if (markerTimerActive == 1) {
            try {
                markerTimer.cancel();
                markerTimer.purge();
                markerTask.cancel();
                Log.e("MiTag", "Mapa Activity: Se destruyo Timer MARCADOR.");
                markerTimerActive = 0;
            } catch (Exception e) {
                Log.e("MiTag", "Fatal Exception", e);
            }
        }
        if (routeTimerActive == 1) {
            try { // Confirma destruccion del Timer
                routeTimer.cancel();
                routeTimer.purge();
                routeTask.cancel();
                Log.e("MiTag", "Mapa Activity: Se destruyo Timer RUTA.");
                routeTimerActive = 0;
            } catch (Exception e) {
                Log.e("MiTag", "Mapa Activity: Fatal Exception", e);
            }
        }
        if (MainActivity.distanceMonitorState==1) {
            try { //Destruccion de Servicio de Monitoreo
                stopService(new Intent(this, ServiceMonitorea.class));
                MainActivity.distanceMonitorState = 0;
            } catch (Exception e) {
                Log.e("MiTag", "Fatal Exception", e);
            }
        }
        finish();
        startActivity(main);
    }
    //Tarea-Hilo para actualizar Ubicacion
    class LocationUpdateTask extends TimerTask {
        /**
         * One refresh of the tracking view. The whole body, requests included, runs on the UI
         * thread through runOnUiThread, so it can touch the map and views directly. Any exception
         * on the connected path ends in the action 2 notice.
         */
        @Override
        public void run() {
            MapaActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    // A tick with the literal "null" token does nothing, not even an error marker.
                    // With a token but no connection, the official marker becomes a notice at a
                    // fixed point.
                    if (!token.equals("null")) {
                        // Revisa estado de conexion a internet
                        if (MainActivity.isNetworkConnected()) {
                            try {
                                loginClient = new LoginActivity();
                                String loginResponse = loginClient.requestLogin(token);
                                // The boxes are hidden at the start of each tick and shown again
                                // only when an alternate reply arrives, so they stay hidden while
                                // only the official position exists.
                                officialCheckBox.setVisibility(View.GONE);
                                alternateCheckBox.setVisibility(View.GONE);
                                int success = 1;
                                String parameter = "";
                                String title = "";
                                // Known error replies clear success and set the title and text for
                                // the fixed-point notice. Any other reply, once trimmed, counts as
                                // data, but the untrimmed reply is what gets split below.
                                switch (loginResponse.trim()) { // Procesa los diferentes tipos de codigos de Error, si los hubiera.
                                    case "ex001":
                                        success = 0;
                                        title = "TOKEN NO DISPONIBLE";
                                        parameter = "El Token ingresado ya no es Válido. Por favor contacte al emisor del Token.";
                                        break;
                                    case "ex002":
                                        success = 0;
                                        title = "TOKEN NO AUTORIZADO";
                                        parameter = "El acceso para este Token mediante la App ya no esta Autorizado. Por favor contacte al emisor del Token.";
                                        break;
                                    case "ex003":
                                        success = 0;
                                        title = "DISPOSITIVO NO AUTORIZADO";
                                        parameter = "El acceso a este Token, no esta autorizado para este dispositivo. Por favor contacte al emisor del Token.";
                                        break;
                                    case "null":
                                        success = 0;
                                        title = "TOKEN NO DISPONIBLE";
                                        parameter = "El Token ingresado ya no es Válido. Por favor contacte al emisor del Token.";
                                        break;
                                    case "lagInternet":
                                        success = 0;
                                        title = "CONEXION A INTERNET LENTA";
                                        parameter = "Reintentaremos desplegar la ubicacion nuevamente en unos segundos. Gracias.";
                                        break;
                                }
                                if (success == 1) {
                                    // A data reply needs at least 12 comma-separated fields:
                                    // vehicleId, busName, routeName, latitude, longitude, date,
                                    // time, vehicleStatus, restrictedSchedule, scheduleAllowed,
                                    // accessCode and alarmPrefix. lastUpdate joins the date and
                                    // time fields with a space. Fewer fields throw and end in the
                                    // catch.
                                    String[] values = loginResponse.split(",");
                                    vehicleId = values[0];
                                    busName = values[1];
                                    routeName = values[2];
                                    latitudeText = values[3];
                                    longitudeText = values[4];
                                    lastUpdateDate = values[5];
                                    lastUpdateTime = values[6];
                                    vehicleStatus = values[7];
                                    restrictedSchedule = values[8];
                                    scheduleAllowed = values[9];
                                    lastUpdate = lastUpdateDate + " " + lastUpdateTime;
                                    accessCode = values[10];
                                    alarmPrefix = values[11];
                                    restrictedFlag = 0; //Resetea bandera de Horario restringido
                                    // Runs on the first successful reply of this instance only.
                                    if (tokensUpdated == 0) { // Llama una unica vez a Nombre del Token en lista almacenada
                                        // Modifica la Etiqueta del Token registrado con el valor del Bus
                                        SharedPreferences prefs = getSharedPreferences("MONFORM2", Context.MODE_PRIVATE);
                                        // The stored "tokens" value holds comma-separated
                                        // label:token pairs; "null" means nothing was ever stored,
                                        // and an empty string is skipped too.
                                        String valuesAlmacenados = prefs.getString("tokens", "null");
                                        if (!valuesAlmacenados.equals("null")) { // Si no es primera vez
                                            if (valuesAlmacenados.length() > 0) { // Si no es vacio
                                                String tokensSeparados = "";
                                                // Each entry is split at ":" and its second part
                                                // compared with the current token. With
                                                // "Casa:abc,Otro:xyz", token "abc" and busName "Bus
                                                // 12", the result is "Bus 12:abc,Otro:xyz," with a
                                                // trailing comma. An entry without a colon throws
                                                // and ends in the catch.
                                                String[] valuesAlmacenados1 = valuesAlmacenados.split(",");
                                                int totalUbicaciones = valuesAlmacenados1.length;
                                                String[] valuesAlmacenados2;
                                                String estaEtiqueta, cambiarEtiqueta;
                                                for (int ix = 0; ix < totalUbicaciones; ix++) {
                                                    valuesAlmacenados2 = valuesAlmacenados1[ix].split(":");
                                                    estaEtiqueta = valuesAlmacenados2[1];
                                                    if (estaEtiqueta.equals(token)) {
                                                        cambiarEtiqueta = busName;
                                                        tokensSeparados += cambiarEtiqueta + ":" + valuesAlmacenados2[1] + ",";
                                                    } else {
                                                        cambiarEtiqueta = valuesAlmacenados1[ix];
                                                        tokensSeparados += cambiarEtiqueta + ",";
                                                    }
                                                }
                                                // commit writes synchronously, here on the UI
                                                // thread.
                                                SharedPreferences.Editor editorUsuario = prefs.edit();
                                                editorUsuario.putString("tokens", tokensSeparados);
                                                editorUsuario.commit();
                                            }
                                        }
                                        // Set even when no list was stored, so the list is not
                                        // read again by this instance.
                                        tokensUpdated = 1;
                                    }
                                    // Si se cumple horario para Restringido
                                    if (restrictedSchedule.equals("1") && !scheduleAllowed.equals("1")) {
                                        // This branch runs when restrictedSchedule is "1" and
                                        // scheduleAllowed is not "1". A notice at the fixed point
                                        // replaces the official marker, a CameraPosition there is
                                        // applied, and restrictedFlag skips the normal drawing.
                                        // With both at "1", the normal path runs.
                                        markerLatitude = -16.6333812;
                                        markerLongitude = -67.7912399;
                                        MarkerOptions options = new MarkerOptions().a(new LatLng(markerLatitude, markerLongitude))
                                                .a("TOKEN RESTRINGIDO POR HORARIO")
                                                .b("Contacte al emisor del Token para consultar los horarios permitidos de seguimiento.");
                                        options.a(com.google.android.gms.maps.model.b.a(R.drawable.marcador));
                                        if (officialMarker != null)
                                            officialMarker.a();
                                        officialMarker = googleMap.a(options);
                                        officialMarker.d();  // Pulsacion del Maker - Abre por defecto el Maker
                                        CameraPosition cameraPosition = new CameraPosition.a_2()
                                                .a(new LatLng(markerLatitude, markerLongitude)).a(17).a();
                                        googleMap.a(com.google.android.gms.maps.b.a(cameraPosition));
                                        restrictedFlag = 1; //SE MARCA POR HORARIO RESTRINGIDO
                                    }
                                    // Si NO se cumple horario para Restringido
                                    if (restrictedFlag != 1) {
                                        // zoomBuilder collects each position drawn this tick,
                                        // official first, for the fit used when both boxes are
                                        // checked.
                                        LatLngBounds.a_2 zoomBuilder = new LatLngBounds.a_2(); //Para aplicar ZOOM
                                        int actualizarNroGpsAlterno = 0; //GPS ALTERNOS ACTUALIZADOS?
                                        int markerImage;
                                        // Only the digits of busName pick the icon. "Bus 07" gives
                                        // "07" and icon_bus_7, while "Bus 7" gives "7", "BUS"
                                        // gives "" and "AB-123" gives "123", all of which take the
                                        // default icon_bus_1.
                                        String placaMarcador = busName;
                                        String group = "";
                                        final int stringSize = placaMarcador.length();
                                        for (int i = 0; i < stringSize; i++) {
                                            if (Character.isDigit(placaMarcador.charAt(i))) {
                                                group += placaMarcador.charAt(i);
                                            }
                                        }
                                        // Only the two-digit strings "01" to "40" have an icon of
                                        // their own.
                                        switch (group) {
                                            case "01":
                                                markerImage = R.drawable.icon_bus_1;
                                                break;
                                            case "02":
                                                markerImage = R.drawable.icon_bus_2;
                                                break;
                                            case "03":
                                                markerImage = R.drawable.icon_bus_3;
                                                break;
                                            case "04":
                                                markerImage = R.drawable.icon_bus_4;
                                                break;
                                            case "05":
                                                markerImage = R.drawable.icon_bus_5;
                                                break;
                                            case "06":
                                                markerImage = R.drawable.icon_bus_6;
                                                break;
                                            case "07":
                                                markerImage = R.drawable.icon_bus_7;
                                                break;
                                            case "08":
                                                markerImage = R.drawable.icon_bus_8;
                                                break;
                                            case "09":
                                                markerImage = R.drawable.icon_bus_9;
                                                break;
                                            case "10":
                                                markerImage = R.drawable.icon_bus_10;
                                                break;
                                            case "11":
                                                markerImage = R.drawable.icon_bus_11;
                                                break;
                                            case "12":
                                                markerImage = R.drawable.icon_bus_12;
                                                break;
                                            case "13":
                                                markerImage = R.drawable.icon_bus_13;
                                                break;
                                            case "14":
                                                markerImage = R.drawable.icon_bus_14;
                                                break;
                                            case "15":
                                                markerImage = R.drawable.icon_bus_15;
                                                break;
                                            case "16":
                                                markerImage = R.drawable.icon_bus_16;
                                                break;
                                            case "17":
                                                markerImage = R.drawable.icon_bus_17;
                                                break;
                                            case "18":
                                                markerImage = R.drawable.icon_bus_18;
                                                break;
                                            case "19":
                                                markerImage = R.drawable.icon_bus_19;
                                                break;
                                            case "20":
                                                markerImage = R.drawable.icon_bus_20;
                                                break;
                                            case "21":
                                                markerImage = R.drawable.icon_bus_21;
                                                break;
                                            case "22":
                                                markerImage = R.drawable.icon_bus_22;
                                                break;
                                            case "23":
                                                markerImage = R.drawable.icon_bus_23;
                                                break;
                                            case "24":
                                                markerImage = R.drawable.icon_bus_24;
                                                break;
                                            case "25":
                                                markerImage = R.drawable.icon_bus_25;
                                                break;
                                            case "26":
                                                markerImage = R.drawable.icon_bus_26;
                                                break;
                                            case "27":
                                                markerImage = R.drawable.icon_bus_27;
                                                break;
                                            case "28":
                                                markerImage = R.drawable.icon_bus_28;
                                                break;
                                            case "29":
                                                markerImage = R.drawable.icon_bus_29;
                                                break;
                                            case "30":
                                                markerImage = R.drawable.icon_bus_30;
                                                break;
                                            case "31":
                                                markerImage = R.drawable.icon_bus_31;
                                                break;
                                            case "32":
                                                markerImage = R.drawable.icon_bus_32;
                                                break;
                                            case "33":
                                                markerImage = R.drawable.icon_bus_33;
                                                break;
                                            case "34":
                                                markerImage = R.drawable.icon_bus_34;
                                                break;
                                            case "35":
                                                markerImage = R.drawable.icon_bus_35;
                                                break;
                                            case "36":
                                                markerImage = R.drawable.icon_bus_36;
                                                break;
                                            case "37":
                                                markerImage = R.drawable.icon_bus_37;
                                                break;
                                            case "38":
                                                markerImage = R.drawable.icon_bus_38;
                                                break;
                                            case "39":
                                                markerImage = R.drawable.icon_bus_39;
                                                break;
                                            case "40":
                                                markerImage = R.drawable.icon_bus_40;
                                                break;
                                            default:
                                                markerImage = R.drawable.icon_bus_1;
                                                break;
                                        }
                                        //Actualiza Objetos Marcador Ubicación del Dispositivo
                                        // Convertir y separar valores de Latitud y Longitud
                                        markerLatitude = Double.parseDouble(latitudeText);
                                        // Both coordinates are decimal-degree text; a value that
                                        // Double.parseDouble rejects throws and ends in the catch.
                                        markerLongitude = Double.parseDouble(longitudeText);
                                        MarkerOptions options = new MarkerOptions()
                                                .a(new LatLng(markerLatitude, markerLongitude))
                                                .a(busName)
                                                .b(lastUpdateDate + "\n" + lastUpdateTime); // Despues de pulsar marcador
                                        options.a(com.google.android.gms.maps.model.b.a(markerImage));
                                        // Verifica si el marcador esta creado, lo borra y lo crea de cero
                                        if (officialMarker != null)
                                            officialMarker.a(); //Borra marcador (Marker) "officialMarker" de la pantalla.
                                        // The previous official marker, if any, was removed just
                                        // before, so this path leaves one official marker on the
                                        // map.
                                        officialMarker = googleMap.a(options); // Crea un objeto marcador con las opciones definidas.
                                        zoomBuilder.a(new LatLng(markerLatitude, markerLongitude));
                                        //Inicializa valores de GPS alternos
                                        String latActualizar = "", lngActualizar = "", alternateDateTimeText = "", horaAlterno = "";
                                        // Procesa ingreso y muestra de ubicaciones en Mapa
                                        // Marcador Ubicacion GPS Alterno 01
                                        alternateClient = new AlternoActivity();
                                        // The alternate reply is requested with the same token on
                                        // every tick. A non-empty reply is split into status,
                                        // plate, route, latitude, longitude, date and time, the
                                        // alternate marker is redrawn, and actualizarNroGpsAlterno
                                        // becomes 1.
                                        String alternateResponse = alternateClient.requestAlternate(token);
                                        Log.i("MiTag", "Alterno 1:" + alternateResponse);
                                        // TextUtils.isEmpty is true for both null and "". Any
                                        // other reply must have at least seven comma-separated
                                        // fields with numeric coordinates, or it throws into the
                                        // catch.
                                        if (!TextUtils.isEmpty(alternateResponse) && !alternateResponse.equals(null)) {
                                            officialCheckBox.setVisibility(View.VISIBLE);
                                            alternateCheckBox.setVisibility(View.VISIBLE);
                                            String[] valuesAlternos = alternateResponse.split(",");
                                            String statusAlterno = valuesAlternos[0];
                                            String placaAlterna = valuesAlternos[1];
                                            String rutaAlterna = valuesAlternos[2];
                                            String latitudAlterno = valuesAlternos[3];
                                            String longitudAlterno = valuesAlternos[4];
                                            String fechaAlterno = valuesAlternos[5];
                                            horaAlterno = valuesAlternos[6];
                                            alternateDateTimeText = fechaAlterno + " " + horaAlterno;
                                            latActualizar = valuesAlternos[3];
                                            lngActualizar = valuesAlternos[4];
                                            double valorLat2 = Double.parseDouble(latitudAlterno);
                                            double valorLng2 = Double.parseDouble(longitudAlterno);
                                            if (alternateMarker != null)
                                                alternateMarker.a(); //Borra marcador (Marker) "alternateMarker" de la pantalla.
                                            MarkerOptions options2 = new MarkerOptions()
                                                    .a(new LatLng(valorLat2, valorLng2))
                                                    .a(placaAlterna)
                                                    .b(fechaAlterno + "\n" + horaAlterno);
                                            // Cambia icono del marcador
                                            options2.a(com.google.android.gms.maps.model.b.a(R.drawable.alterno1));
                                            alternateMarker = googleMap.a(options2);
                                            zoomBuilder.a(new LatLng(valorLat2, valorLng2));
                                            actualizarNroGpsAlterno = 1;
                                        }


                                        // The two times are compared only when an alternate time
                                        // exists. Both must match dd-MM-yyyy HH:mm:ss, or the
                                        // parse throws and the tick ends in the catch.
                                        if (!TextUtils.isEmpty(alternateDateTimeText) && !alternateDateTimeText.equals(null)) {
                                            //COMPARA FECHAS PARA SABER CUAL ES MAS RECIENTE
                                            SimpleDateFormat sdfrmt2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                            Date date1 = sdfrmt2.parse(lastUpdate);
                                            Date date2 = sdfrmt2.parse(alternateDateTimeText);
                                            Log.i("MiTag", "date1:" + date1);
                                            Log.i("MiTag", "date2:" + date2);
                                            // The newer time gets "(Reciente)" on its box. With
                                            // the same date, an official time of 10:00:00 and an
                                            // alternate time of 10:00:30 give compareTo below 0,
                                            // so the alternate box is marked; equal times mark the
                                            // official box.
                                            if (date1.compareTo(date2) < 0) {
                                                Log.i("MiTag", "date1 menor que date2");
                                                officialCheckBox.setText("GPS Oficial:  " + lastUpdateTime);
                                                alternateCheckBox.setText("GPS Alterno: " + horaAlterno + " (Reciente)");
                                            } else {
                                                Log.i("MiTag", "date1 mayor que date2");
                                                officialCheckBox.setText("GPS Oficial:  " + lastUpdateTime + " (Reciente)");
                                                alternateCheckBox.setText("GPS Alterno: " + horaAlterno);
                                            }
                                        }

                                        // Without an alternate position this tick,
                                        // officialMarker.d() is called and a CameraPosition at the
                                        // official coordinates is applied.
                                        if (actualizarNroGpsAlterno == 0) { //Si no se actualizo el marcardor de GPS Alterno
                                            // Muestra marcador GPS Oficial
                                            officialMarker.d(); // Abre el marcador por defecto para acciones del maker
                                            CameraPosition cameraPosition = new CameraPosition.a_2()
                                                    .a(new LatLng(markerLatitude, markerLongitude)).a(17).a();
                                            googleMap.a(com.google.android.gms.maps.b.a(cameraPosition));
                                        }

                                        // With an alternate position, the boxes decide the view.
                                        // Official only, or neither, uses the official
                                        // coordinates, and neither also re-checks the official
                                        // box. Alternate only uses the alternate coordinates, and
                                        // both use zoomBuilder's bounds with a margin of 10.
                                        if (actualizarNroGpsAlterno == 1) {
                                            Log.i("MiTag", "Checkbox GPS Oficial: " + officialCheckBox.isChecked());
                                            Log.i("MiTag", "Checkbox GPS Alterno 1: " + alternateCheckBox.isChecked());
                                            if (officialCheckBox.isChecked() && !alternateCheckBox.isChecked()) {
                                                Log.i("MiTag", "Checkbox GPS OFICIAL 1, ALTERNO 0");
                                                //GPS oficial se activó y GPS Alterno no
                                                officialMarker.d(); // Abre por defecto el marcardor
                                                CameraPosition cameraPosition = new CameraPosition.a_2()
                                                        .a(new LatLng(markerLatitude, markerLongitude)).a(17).a();
                                                googleMap.a(com.google.android.gms.maps.b.a(cameraPosition));
                                            }

                                            if (!officialCheckBox.isChecked() && alternateCheckBox.isChecked()) {
                                                Log.i("MiTag", "Checkbox GPS OFICIAL 0, ALTERNO 1");
                                                //GPS Alterno y oficial no
                                                alternateMarker.d(); // Abre marcardor seleccionado
                                                double valorLat = Double.parseDouble(latActualizar);
                                                double valorLng = Double.parseDouble(lngActualizar);
                                                CameraPosition cameraPosition = new CameraPosition.a_2()
                                                        .a(new LatLng(valorLat, valorLng)).a(17).a();
                                                googleMap.a(com.google.android.gms.maps.b.a(cameraPosition));
                                            }

                                            if (!officialCheckBox.isChecked() && !alternateCheckBox.isChecked()) {
                                                Log.i("MiTag", "Checkbox GPS OFICIAL 0, ALTERNO 0");
                                                // Re-checking the official box makes the next tick
                                                // take the official-only branch instead of this one.
                                                officialCheckBox.setChecked(true);
                                                //GPS Alterno y oficial no, elige por defecto oficial
                                                officialMarker.d(); // Abre marcardor seleccionado
                                                CameraPosition cameraPosition = new CameraPosition.a_2()
                                                        .a(new LatLng(markerLatitude, markerLongitude)).a(17).a();
                                                googleMap.a(com.google.android.gms.maps.b.a(cameraPosition));
                                            }

                                            if (officialCheckBox.isChecked() && alternateCheckBox.isChecked()) {
                                                //Mueve de acuerdo a los puntos geograficos e integra al zoom
                                                officialMarker.d(); //Abre marcardor cegun seleccionado
                                                Log.i("MiTag", "Checkbox GPS OFICIAL 1, ALTERNO 1");
                                                int margen = 10;
                                                com.google.android.gms.maps.a_2 camara = com.google.android.gms.maps.b.a(zoomBuilder.a(), margen);
                                                googleMap.a(camara);
                                            }
                                        }


                                        //Inicia otras tareas en paralelo
                                        int sdk = android.os.Build.VERSION.SDK_INT;
                                        //TAREA RUTA
                                        if (showRouteFlag.equals("1")) {
                                            // The possible route needs the route preference at
                                            // "1", MainActivity.lastStatus at 1 and API 16 or
                                            // newer. It is scheduled once, with a 10 s first
                                            // delay, and then redrawn every intervalMs until a
                                            // pause. With lastStatus not 1, a notice asking for
                                            // GPS appears on each tick instead.
                                            if (MainActivity.lastStatus == 1) {
                                                if (routeTimerActive == 0 && sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { // Solo una vez, y no para SDK < 16
                                                    Log.i("MiTag", "Tarea Ruta Alterna, Oficial y Paradas iniciada por unica vez");
                                                    routeTimerActive = 1;
                                                    routeTimer = new Timer();
                                                    routeTask = new PossibleRouteTask();
                                                    routeTimer.schedule(routeTask, 10000, Integer.parseInt(intervalMs));
                                                }
                                            } else {
                                                if (sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                                    showSnackbar("Para conocer la Ruta posible, debe activar su GPS.", "amarillo", 0);
                                                }
                                            }
                                        }
                                        // The official route and the stops need API 16 or newer
                                        // but none of the preference or status checks above.
                                        if (sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                            // The loaded flags turn to 1 only when the task itself
                                            // runs. Until then a timer already scheduled is kept,
                                            // so a later tick schedules none; onPause cancels them
                                            // and the first tick after resuming schedules again.
                                            if (officialRouteLoaded == 0 && officialRouteTimer == null) {
                                                officialRouteTimer = new Timer();
                                                officialRouteTask = new OfficialRouteTask();
                                                // First delays of 12 s and 14 s place these loads
                                                // after the 10 s delay of the route task.
                                                officialRouteTimer.schedule(officialRouteTask, 12000, Integer.parseInt(intervalMs));
                                            }
                                            if (stopsLoaded == 0 && stopsTimer == null) {
                                                stopsTimer = new Timer();
                                                stopsTask = new StopsTask();
                                                stopsTimer.schedule(stopsTask, 14000, Integer.parseInt(intervalMs));
                                            }
                                        }

                                        Log.i("MiTag", "ALARMA - La Alarma por cercania esta en estado: " + alarmFlag);
                                        // The proximity alarm needs the alarm preference at "1"
                                        // and MainActivity.lastStatus at 1. lastLatitude and
                                        // lastLongitude must both be nonzero, since 0 counts as no
                                        // position. The distance runs from there to the official
                                        // marker.
                                        if (alarmFlag.equals("1")) {
                                            if (MainActivity.lastStatus == 1) {
                                                Log.i("MiTag", "ALARMA - Ingreso a condicion de Alarma: " + alarmFlag);
                                                Log.i("MiTag", "ALARMA - Alarma, Latitud y Longitud actual: " + MainActivity.lastLatitude + ", " + MainActivity.lastLongitude);
                                                if (MainActivity.lastLatitude != 0 && MainActivity.lastLongitude != 0) {
                                                    double distanceNumber = distanceBetween(MainActivity.lastLatitude, MainActivity.lastLongitude, markerLatitude, markerLongitude, "K");
                                                    Log.i("MiTag", "ALARMA - La distancia entre mi ubicacion y la del dispositivo es: " + distanceNumber);
                                                    // Only NaN skips both the alarm and the notice; 0
                                                    // means the phone is at the device.
                                                    if (distanceNumber >= 0) {
                                                        // Kilometers to meters: 0.5234 km gives 523.4 m and
                                                        // the text "523.40", or "523,40" in a locale that
                                                        // uses a decimal comma, since String.format follows
                                                        // the default locale.
                                                        double distanceMeter = distanceNumber * 1000;
                                                        String distanceMeterText = String.format("%.2f", distanceMeter);
                                                        Log.i("MiTag", "ALARMA: Estado FLAG SILENCIAR " + MapaActivity.silenced);
                                                        Log.i("MiTag", "ALARMA: valAlarmaSonido " + alarmSoundFlag);
                                                        // Comparando distancia con parametros de Alarma
                                                        if (Double.parseDouble(alarmDistance) > distanceMeter) {
                                                            // This branch runs when alarmDistance exceeds
                                                            // distanceMeter; with the default 800, 523.40 m is
                                                            // inside. The sound plays when the sound preference
                                                            // is "1" and silenced is 0, and the action 1 notice
                                                            // appears on every tick while inside. At 800 m or
                                                            // more the action 0 notice shows the distance.
                                                            if (alarmSoundFlag.equals("1")) {
                                                                if (MapaActivity.silenced == 0) {
                                                                    Log.i("MiTag", "ALARMA: LLAMANDO A FUNCION SONIDO");
                                                                    playAlarmSound();
                                                                }
                                                            }
                                                            String distanceMeterExit = "Alarma!. " + MainActivity.positionMessagePrefix + distanceMeterText + " mts.";
                                                            showSnackbar(distanceMeterExit, "rojo", 1);
                                                        } else {
                                                            String distanceMeter2 = MainActivity.positionMessagePrefix + distanceMeterText + " mts.";
                                                            showSnackbar(distanceMeter2, "amarillo", 0);
                                                        }
                                                    }
                                                }
                                            } else {
                                                showSnackbar("Para recibir la Alarma de cercania, debe activar su GPS.", "amarillo", 0);
                                            }
                                        }
                                    } //Fin de Horario Permitido
                                } else { //Mensaje de Error
                                    //MuestraError
                                    markerLatitude = -16.6333812;
                                    markerLongitude = -67.7912399;
                                    // Error reply: the title and text chosen by the switch go on a
                                    // marker at the fixed point that replaces the official marker,
                                    // and a CameraPosition there is applied. The timer keeps
                                    // running, so a later tick can show data again.
                                    MarkerOptions options = new MarkerOptions()
                                            .a(new LatLng(markerLatitude, markerLongitude))
                                            .a(title)
                                            .b(parameter);
                                    options.a(com.google.android.gms.maps.model.b.a(R.drawable.marcador));
                                    if (officialMarker != null)
                                        officialMarker.a();
                                    officialMarker = googleMap.a(options);
                                    officialMarker.d();  // Pulsacion del Maker - Abre por defecto el Maker
                                    CameraPosition cameraPosition = new CameraPosition.a_2()
                                            .a(new LatLng(markerLatitude, markerLongitude)).a(17).a();
                                    googleMap.a(com.google.android.gms.maps.b.a(cameraPosition));
                                }
                            } catch (Exception e) {
                                // Any exception on the connected path ends here with the action 2
                                // notice, such as a short reply, a bad number or date, or a stored
                                // entry without a colon. Static fields and markers set before the
                                // failure keep their values.
                                showSnackbar("Conexión a Internet inestable, por favor ingrese nuevamente.", "rojo", 2);
                            }
                        } else { //NO HAY CONEXION
                            // Offline: no request is made, and the official marker becomes a
                            // notice at the fixed point.
                            markerLatitude = -16.6333812;
                            markerLongitude = -67.7912399;
                            MarkerOptions options = new MarkerOptions()
                                    .a(new LatLng(markerLatitude, markerLongitude))
                                    .a("SIN CONEXION A INTERNET")
                                    .b("Por favor revise su conexión\n e ingrese nuevamente.");
                            options.a(com.google.android.gms.maps.model.b.a(R.drawable.marcador));
                            if (officialMarker != null)
                                officialMarker.a();
                            officialMarker = googleMap.a(options);
                            officialMarker.d();  // Pulsacion del Maker - Abre por defecto el Maker
                            CameraPosition cameraPosition = new CameraPosition.a_2()
                                    .a(new LatLng(markerLatitude, markerLongitude)).a(17).a();
                            googleMap.a(com.google.android.gms.maps.b.a(cameraPosition));
                        }
                    }
                }
            });
        }
    }

    //Tarea-Hilo para actualizar Ruta Posible
    class PossibleRouteTask extends TimerTask {
        /**
         * Redraws the possible route on each routeTimer tick. The last markers are removed,
         * AlternateRouteLoader is started, and its lists are read once its pending flag turns
         * false. The empty loop spins on the UI thread until then.
         */
        @Override
        public void run() {
            MapaActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    int markerImage = R.drawable.punto_5; //Por defecto El iconito del dispositivo
                    // Borrar antes los anteriores
                    int totalColaPrimero = possibleMarkers.size();
                    for (int ix = 0; ix < totalColaPrimero; ix++) { //Aqui borra los anteriores
                        //Si existe objeto
                        if (possibleMarkers.get(ix) != null) {
                            possibleMarkers.get(ix).a();
                        }
                    }
                    possibleMarkers = new ArrayList<com.google.android.gms.maps.model.c>();
                    List<String> latList = new ArrayList<String>();
                    List<String> lngList = new ArrayList<String>();
                    List<String> times = new ArrayList<String>();
                    // A new loader is made for every run, so nothing from the previous run's data
                    // is reused.
                    possibleRouteData = new AlternateRouteLoader();
                    possibleRouteData.load();
                    // Se espera a cumplir 'pending' por el Hilo de carga de datos (Load)
                    while (possibleRouteData.pending) {
                    }
                    latList = possibleRouteData.getLats();
                    lngList = possibleRouteData.getLngs();
                    times = possibleRouteData.getDepartureTimes();
                    // latList, lngList and times are read by the same index, so lngList and times
                    // need at least as many entries as latList.
                    int byList = latList.size();
                    String latData, lngData, timeText;
                    if (byList > 0) { // Si no viene vacio
                        int random;
                        // nextInt(10) + 1 gives 1 to 10. Most values pick punto_N, while 2 and 5
                        // keep the punto_5 set above. The choice holds for every point of this
                        // run, so the icon can change from one refresh to the next.
                        random = new Random().nextInt(10) + 1;
                        switch (random) {
                            case 1:
                                markerImage = R.drawable.punto_1;
                                break;
                            case 2:
                            case 5:
                                break;
                            case 3:
                                markerImage = R.drawable.punto_3;
                                break;
                            case 4:
                                markerImage = R.drawable.punto_4;
                                break;
                            case 6:
                                markerImage = R.drawable.punto_6;
                                break;
                            case 7:
                                markerImage = R.drawable.punto_7;
                                break;
                            case 8:
                                markerImage = R.drawable.punto_8;
                                break;
                            case 9:
                                markerImage = R.drawable.punto_9;
                                break;
                            case 10:
                                markerImage = R.drawable.punto_10;
                                break;
                            default:
                                markerImage = R.drawable.punto_2;
                        }
                        //Dibuja los puntos de Ruta posible.
                        for (int ix = 0; ix < byList; ix++) {
                            // Lectura por cada elemento
                            latData = latList.get(ix);
                            lngData = lngList.get(ix);
                            timeText = times.get(ix);
                            // Points with an empty coordinate are skipped and the loop goes on; a
                            // non-numeric coordinate throws, and no catch in this task handles it.
                            if (!TextUtils.isEmpty(latData) && !TextUtils.isEmpty(lngData)) {
                                com.google.android.gms.maps.model.c marker = googleMap.a(new MarkerOptions()
                                        .a(new LatLng(Double.parseDouble(latData),
                                                Double.parseDouble(lngData)))
                                        .a("Ruta posible")
                                        .b(timeText)
                                        .a(com.google.android.gms.maps.model.b.a(markerImage)));
                                possibleMarkers.add(marker);
                            }
                        }
                    }
                }
            });
        }
    }
    //Tarea-Hilo para actulizar Ruta Oficial
    class OfficialRouteTask extends TimerTask {
        /**
         * Draws the official route once. The guard passes only while nothing is loaded and
         * officialRouteTimer is still set, and the loader's lists are read after pending turns
         * false. Each point becomes a marker that no field keeps, and the timer is then cancelled
         * and officialRouteLoaded set to 1.
         */
        @Override
        public void run() {
            MapaActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Si no se cargo anteriormente, y onPause no cancelo el Timer
                    if (officialRouteLoaded == 0 && officialRouteTimer != null) {
                        List<String> latList = new ArrayList<String>();
                        List<String> lngList = new ArrayList<String>();
                        officialRouteData = new RouteLoader();
                        officialRouteData.load();
                        // Se espera a cumplir 'pending' por el Hilo de carga de datos (Load)
                        while (officialRouteData.pending) {
                        }
                        latList = officialRouteData.getLats();
                        lngList = officialRouteData.getLngs();
                        int byList = latList.size();
                        String latData, lngData;
                        if (byList > 0) {
                            // A bad number stops the remaining points, yet the timer is still
                            // cancelled below and the route counts as loaded.
                            try { //Dibuja los puntos de la linea oficial.
                                for (int ix = 0; ix < byList; ix++) {
                                    latData = latList.get(ix);
                                    lngData = lngList.get(ix);
                                    if (!TextUtils.isEmpty(latData) && !TextUtils.isEmpty(lngData)) {
                                        googleMap.a(new MarkerOptions()
                                                .a(new LatLng(Double.parseDouble(latData),
                                                        Double.parseDouble(lngData)))
                                                .a("Ruta Oficial")
                                                .a(com.google.android.gms.maps.model.b.a(officialRouteIcon))
                                        );
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Cancelling from inside its own run ends the periodic schedule after this
                        // pass. officialRouteTimer keeps its reference, but officialRouteLoaded
                        // now blocks any new schedule.
                        officialRouteTimer.cancel(); //Detiene hilo
                        officialRouteTimer.purge();
                        officialRouteTask.cancel();
                        officialRouteLoaded = 1; //Ya no se volvera a cargar
                    }
                }
            });
        }
    }
    //Tarea-Hilo para actualizar Paradas de Ruta Oficial
    class StopsTask extends TimerTask {
        /**
         * Draws the stops once, with the same guard, wait and cancel steps as OfficialRouteTask,
         * using StopsXmlLoader and its loading flag.
         */
        @Override
        public void run() {
            MapaActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Si no se cargo anteriormente, y onPause no cancelo el Timer
                    if (stopsLoaded == 0 && stopsTimer != null) {
                        List<String> latList = new ArrayList<String>();
                        List<String> lngList = new ArrayList<String>();
                        List<String> times = new ArrayList<String>();
                        List<String> informations = new ArrayList<String>();
                        stopsData = new StopsXmlLoader();
                        stopsData.loadStops();
                        // Se espera a cumplir 'loading' por el Hilo de carga de datos (Load)
                        while (stopsData.loading) {
                        }
                        // getTitles supplies each marker's title and getComments its snippet. Both
                        // are read by the same index as the coordinates, so all four lists need
                        // matching lengths.
                        times = stopsData.getTitles();
                        latList = stopsData.getLatitudes();
                        lngList = stopsData.getLongitudes();
                        informations = stopsData.getComments();
                        int byList = latList.size();
                        String latData1, lngData1, stopTitle, maxTime;
                        if (byList > 0) {
                            // As with the official route, one bad number ends the drawing of the
                            // remaining stops without undoing the ones drawn.
                            try { //Dibuja las paradas.
                                for (int ix = 0; ix < byList; ix++) {
                                    latData1 = latList.get(ix);
                                    lngData1 = lngList.get(ix);
                                    maxTime = times.get(ix);
                                    stopTitle = informations.get(ix);
                                    if (!TextUtils.isEmpty(latData1) && !TextUtils.isEmpty(lngData1)) {
                                        googleMap.a(new MarkerOptions().a(new LatLng(Double.parseDouble(latData1),
                                                Double.parseDouble(lngData1))).a(maxTime)
                                                .b(stopTitle)
                                                .a(com.google.android.gms.maps.model.b.a(stopIcon)));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // After this pass the stops count as loaded for the life of the instance,
                        // even when the loader returned no points.
                        stopsTimer.cancel(); //Detiene hilo
                        stopsTimer.purge();
                        stopsTask.cancel();
                        stopsLoaded = 1; //Ya no se volvera a cargar
                    }
                }
            });
        }
    }
}
