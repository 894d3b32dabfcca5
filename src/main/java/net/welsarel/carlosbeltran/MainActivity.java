/*
 * Runs the app's start screen, which combines a token login form, a navigation drawer and a
 * repeating location refresh. onCreate seeds default preferences, logs the TLS protocols, builds
 * the toolbar and drawer, and starts a timer that polls the location tracker, or first asks for
 * location permission. The login button checks the input and the network, then sends the token
 * through tokenValidator. A reply other than the three error codes stores the token in two
 * preference files and opens MapaActivity. Three rejections disable the form. Many public static
 * fields are shared with the other screens, and the static activity reference is set in onCreate,
 * so closeActivity and shareApp need onCreate to have run first.
 */
package net.welsarel.carlosbeltran;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.b_2;
import com.mikepenz.materialdrawer.c_2;
import com.mikepenz.materialdrawer.d.k;
import com.mikepenz.materialdrawer.d_2;

import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Static fields live for the whole process, not for one activity instance. They keep their values
 * when the activity is recreated, which is what lets refreshFired stop a second timer from being
 * scheduled.
 */
public class MainActivity extends android.support.v7.a.f  {

    /***************************** Inicio Variables para Token *****************************/

   public static String macAddress;
   /**
    * configureTlsProtocol assigns this same value again after it probes the default SSL context.
    */
   public static String urlScheme = "https://";
   public static String platformName = "GPU";

   /**
    * Filled in onCreate from the default TimeZone ID and null until then.
    */
   public static String timeZoneId;
   public static String appVersion  = "3.0.8";
   public static String appIdentifier = "app_gpejemplosur";
   /**
    * Holds appVersion with the dots removed, so "3.0.8" becomes "308". The two values have to be
    * kept in step by hand.
    */
   public static String versionCode = "308";
   public static String accentColor = "#19865b";
   public static String pendingToken = "";
   public static String segmentCodeA = "A";
   public static String segmentCodeB = "B";
   public static String segmentCodeC = "C";
   public static String segmentCodeF = "F";
   public static String segmentCodeM = "M";
   public static String segmentCodeR = "R";
   /**
    * segmentCodeR2 and segmentCodeF2 hold the same letters as segmentCodeR and segmentCodeF.
    */
   public static String segmentCodeR2 = "R";
   public static String segmentCodeF2 = "F";
   public static String segmentCodeG = "G";
   public static String titleText = "Monitoreo de Góndola en Segundo Plano";
   public static String positionMessagePrefix = "La Góndola está a: ";

    /***************************** Fin Variables para Token *****************************/

    /***************************** Inicio Variables para Seguimiento Geografico *******************/

    public static net.welsarel.carlosbeltran.LocationTracker locationTracker = null;
    /**
     * Assigned in onCreate. The static closeActivity and shareApp dereference it, so either one
     * throws a NullPointerException if it is called before any instance has been created.
     */
    private static Activity activity;
    /**
     * Stays 0 until the first RefreshTask run sets it to 1. onCreate and
     * onRequestPermissionsResult schedule a timer only while it is 0, and the exit drawer entry
     * cancels the timer only when it is 1.
     */
    public static int refreshFired = 0;
    public static double lastLatitude = 0.0;
    public static double lastLongitude = 0.0;
    public static int lastStatus = 0;
    public static boolean appActive = true;

    /***************** Usadas por la opción Salir del menú para cerrar las demás pantallas *****************/

    public static boolean acercadeOpen = false;
    /**
     * This class only reads these flags and never sets them. The exit drawer entry checks each one
     * to decide which screen's static closeActivity to call.
     */
    public static boolean compartirOpen  = false;
    public static boolean configuracionOpen = false;
    public static boolean contactanosOpen  = false;
    public static boolean tokensOpen = false;
    public static boolean mapaOpen = false;
    public static int loginRetryFlag = 0;
    public static int retryCount2 = 0;
    public static int retryCount3 = 0;
    public static int contactRetryFlag = 0;
    public static int distanceMonitorState = 0;

    public static boolean locationGranted = false;
    /**
     * Created in onCreate before the login button gets its listener. validateToken calls
     * requestLogin on it.
     */
    public static LoginActivity tokenValidator = null;
    /**
     * Base context saved in onCreate. If isNetworkConnected runs before it is set, the lookup
     * throws, the catch swallows the exception and the method reports no network.
     */
    public static Context appContext = null;
    public static String deviceName ="";

    /**
     * Returns "" for null or empty input and returns s unchanged when its first character is
     * already uppercase. Otherwise only the first character is upper-cased, so "abc x1" becomes
     * "Abc x1". A leading digit fails isUpperCase, but toUpperCase leaves it as it is, so "1abc"
     * comes back with the same characters.
     */
    private static String capitalizeFirst(String s) {
        if (s == null || s.length() == 0) return "";
        char first = s.charAt(0);
        if (!Character.isUpperCase(first)) {
            StringBuilder sb = new StringBuilder(s.length());
            sb.append(Character.toUpperCase(first)).append(s.substring(1));
            return sb.toString();
        } else { return s; }
    }

    /**
     * Used by onRequestPermissionsResult to show the location rationale, with a listener that asks
     * for the permission again.
     */
    private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new android.support.v7.a.e.a_2(this)
                .b(message)
                .a("OK", onClickListener)
                .b()
                .show();
    }

    /**
     * Simple build of the account header
     *
     * @param compact            passed to the header builder
     * @param savedInstanceState the saved state to restore the header from
     */
    private void buildAccountHeader(boolean compact, Bundle savedInstanceState) {
        // Create the AccountHeader
        accountHeader = new b_2()
                .a(this)
                .a(R.drawable.header)
                .a(compact)
                .a(savedInstanceState)
                .a();
    }

    /**
     * Finishes whichever instance most recently ran onCreate, because the static activity field is
     * overwritten on each creation.
     */
    public static void closeActivity() {
        activity.finish();
    }

    /**
     * Built in buildAccountHeader and handed to the drawer builder, so it has to exist before the
     * drawer is built. onSaveInstanceState also saves its state.
     */
    private com.mikepenz.materialdrawer.a_2 accountHeader = null;
    private c_2 drawer = null;
    Timer refreshTimer;
    MainActivity.RefreshTask refreshTask;
    double currentLatitude = 0.0;
    double currentLongitude = 0.0;
    /**
     * Counts the failed logins left. The login listener lowers it on each rejected token and
     * disables the form at 0. It starts at 3 for every instance, so a recreated activity allows
     * three more tries.
     */
    int remainingAttempts = 3;
    /**
     * Returns true only when an active network exists and reports itself connected. Any exception,
     * including a null appContext, leaves ni null and yields false.
     */
    public static boolean isNetworkConnected() {
        NetworkInfo ni = null;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            ni = cm.getActiveNetworkInfo();
        } catch (Exception e) { }
        return ni != null && ni.isConnected();
    }

    /**
     * Builds a plain-text ACTION_SEND intent with a subject and a message and wraps it in a
     * chooser so the user picks the target app. It starts through the static activity, which is
     * why it can be called without an instance.
     */
    public static void shareApp() {
        String shareText = "";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        shareText = "Para realizar el seguimiento GPS de su góndola; descargue la App ingresando al siguiente enlace: \nhttps://play.google.com/store/apps/details?id=net.welsarel.ejemplosur";
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Góndolas Kinder Ejemplo Sur");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        activity.startActivity(Intent.createChooser(sendIntent, "Compartir mediante:"));
    }

    @Override
    public void onBackPressed() {
        //handle the back press: close the drawer first and if the drawer is closed close the activity
        if (drawer != null && drawer.c()) {
            drawer.b();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Assumes onCreate has already built both drawer and accountHeader. super receives the bundle
     * last, so the platform stores it with both additions in it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        outState = drawer.a(outState);
        //add the values which need to be saved from the accountHeader to the bundle
        outState = accountHeader.a(outState);
        super.onSaveInstanceState(outState);
    }

    /******************************** INICIO METODOS PARA VALIDAR TOKEN *******************************/

    EditText passwordField;
    TextView tokenPromptText;
    TextView attemptsText;
    Button loginButton;
    Button exitButton;
    Button registrosButton;
    /**
     * validateToken sets these two fields for a rejected code and showMessage reads them. A
     * messageLength of "corto" selects a short toast, and any other value selects a long one.
     */
    public String messageText = "";
    public String messageLength = "";
    /**
     * Default shared preferences, assigned in onCreate before initDefaultPreferences reads them.
     */
    private SharedPreferences prefs;

    /**
     * Sends the typed token through tokenValidator.requestLogin and switches on the trimmed reply.
     * ex001, ex002 and ex003 are rejections, each with its own message. Any other reply, including
     * an empty one, counts as success. It shows a toast only for a rejection and returns whether
     * the login was accepted, which the login listener uses to choose between continuing and
     * spending an attempt.
     */
    private boolean validateToken() {
        boolean haveResponse = false;
        String password = passwordField.getText().toString();
        String response = tokenValidator.requestLogin(password);
        switch (response.trim()) {
            case "ex001":
                messageText = "El Código ingresado no es Válido";
                messageLength = "corto";
                break;
            case "ex002":
                messageText = "El acceso a este Código mediante la Aplicación No está Autorizado.\nPor favor contacte al emisor del Token.";
                messageLength = "largo";
                break;
            case "ex003":
                messageText = "El acceso a este Código, No esta Autorizado para este Dispositivo.\nPor favor contacte al emisor del Token.";
                messageLength = "largo";
                break;
            default:
                haveResponse = true;
                break;
        }
        if (haveResponse != true) {
            showMessage();
        }
        return haveResponse;
    }

    /**
     * Whitespace alone counts as no input, since "   " trims to length 0. Any exception from the
     * field is printed and the method returns false.
     */
    private boolean hasPasswordInput() {
        boolean hasValue = false;
        String token = "";
        try {
            token = passwordField.getText().toString();
            if (token != null && token.trim().length() != 0) {
                hasValue = true;
            }
        } catch (Exception e1) { e1.printStackTrace(); }
        return hasValue;
    }

    /**
     * When the model already starts with the manufacturer, the model alone is used so the brand is
     * not repeated. The check is case-sensitive: manufacturer "abc" with model "abc X1" gives "Abc
     * X1", but with model "ABC X1" it gives "Abc ABC X1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * setDefaultValues with readAgain false applies the XML defaults only if they have never been
     * applied. Each block after it acts as a fallback: it writes a hardcoded string only when the
     * key is still missing, commits it synchronously and logs it. Values that already exist are
     * never overwritten.
     */
    private void initDefaultPreferences() {
        // Initialize the Default Prefs via the XML with default values
        PreferenceManager.setDefaultValues(this, R.xml.preferencias, false );
        if (!prefs.contains("listIntervalo")) {
            // The 15000 here equals the period passed to the refresh timer, but the timer uses its
            // own literal and does not read this preference.
            String prefVal = "15000";
            prefs.edit().putString("listIntervalo", prefVal).commit();
            Log.i("MiFormTag","Preferencia Principal: Intervalo - " + prefVal);
        }
        if (!prefs.contains("listRuta")) {
            String prefVal = "0";
            prefs.edit().putString("listRuta", prefVal).commit();
            Log.i("MiFormTag","Preferencia Principal: Ruta Tentativa - " + prefVal);
        }
        if (!prefs.contains("listMiUbicacion")) {
            String prefVal = "1";
            prefs.edit().putString("listMiUbicacion", prefVal).commit();
            Log.i("MiFormTag","Preferencia Principal: Mi Ubicacion - " + prefVal);
        }
        if (!prefs.contains("listAlarma")) {
            String prefVal = "1";
            prefs.edit().putString("listAlarma", prefVal).commit();
            Log.i("MiFormTag","Preferencia Principal: Alarma - " + prefVal);
        }
        if (!prefs.contains("listAlarmaSonido")) {
            String prefVal = "1";
            prefs.edit().putString("listAlarmaSonido", prefVal).commit();
            Log.i("MiFormTag","Preferencia Principal: Alarma Sonido - " + prefVal);
        }
        if (!prefs.contains("listAlarmaDistancia")) {
            String prefVal = "800";
            prefs.edit().putString("listAlarmaDistancia", prefVal).commit();
            Log.i("MiFormTag","Preferencia Principal: Alarma Distancia - " + prefVal);
        }
        if (!prefs.contains("listTipoMapa")) {
            String prefVal = "1";
            prefs.edit().putString("listTipoMapa", prefVal).commit();
            Log.i("MiFormTag","Preferencia Principal: Tipo Mapa - " + prefVal);
        }
    }

    /**
     * Overwrites fPass in MONFORM1 with the entered token, then appends the token to the
     * comma-separated "tokens" list in MONFORM2 as a "nulo:token" entry unless it is already
     * there. With "nulo:abc" stored, entering "xyz" gives "nulo:abc,nulo:xyz". Entering "abc"
     * again leaves the list unchanged.
     */
    public void saveToken(){
        boolean tokenExists = false;
        String passwordValue = passwordField.getText().toString();
        SharedPreferences myPrefs = getSharedPreferences("MONFORM1", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putString("fPass",passwordValue);
        prefsEditor.commit();
        // Secundario
        myPrefs = getSharedPreferences("MONFORM2", Context.MODE_PRIVATE);
        // The literal "null" is the default returned for a missing key and serves as the marker
        // that no list exists yet.
        String savedStatusShared = myPrefs.getString("tokens","null");
        if (!savedStatusShared.equals("null")) {
            String[] arrStatus = savedStatusShared.split(",");
            String strToken = "";
            int cT = 0;
            // Rebuilds the list with a trailing comma so a new entry can be appended straight
            // after it. Each entry is matched on the text between its first and second colon.
            for (String statusInd : arrStatus) {
                strToken += statusInd + ",";
                Log.i("MiFormTag","Contrasena Nro " + cT);
                String[] tokenInd = statusInd.split(":");
                if (tokenInd[1].equals(passwordValue)) tokenExists = true;
                cT++;
            }
            Log.i("MiFormTag","Contrasenas Cadena");
            // When the token is already present, the rebuilt string is thrown away and the stored
            // list stays as it was.
            if (tokenExists == false) {
                strToken +="nulo" + ":" + passwordValue;
                prefsEditor = myPrefs.edit();
                prefsEditor.putString("tokens",strToken);
                prefsEditor.commit();
                Log.i("MiFormTag","Contrasenas Cadena Final");
            }
        } else {
            // The first token creates the list as a single entry with no trailing comma.
            prefsEditor = myPrefs.edit();
            prefsEditor.putString("tokens","nulo" + ":" + passwordValue);
            prefsEditor.commit();
        }
    }

    /**
     * Returns true when the "tokens" key exists and is not empty. onCreate uses it to decide
     * whether to show the saved-tokens button.
     */
    public boolean hasSavedTokens() {
        SharedPreferences myPrefs = getSharedPreferences("MONFORM2", Context.MODE_PRIVATE);
        String savedStatusShared = myPrefs.getString("tokens","null");
        return (!savedStatusShared.equals("null") && savedStatusShared.length() > 0);
    }

    /**
     * this is called when the activity is removed from the memory
     * on some devices this will never be called due to the limited resources some phones have
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * called if the screen is rotated or if you returning to the app from another app
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * if the activity is paused but still in the memory
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * called if the activity is opened again after being stopped
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * called if the screen is rotated or the activity is loaded new
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // appActive is set true on every creation, and nothing in this class sets it false.
        appActive = true;

        TimeZone  tz = TimeZone.getDefault();

        timeZoneId = tz.getID();
        // A fresh tracker replaces any earlier one on each creation. RefreshTask always calls
        // whichever tracker is current.
        locationTracker = new net.welsarel.carlosbeltran.LocationTracker();

        /************ Manage Preferences **********************/

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // prefs has to be assigned on the line before, because initDefaultPreferences reads it.
        initDefaultPreferences();

        /************** Configura Protocolo HTTPS del Equipo ******************************/

        configureTlsProtocol();

        /************* Configuración de Layout del Mapa Drawer *****************/

        activity = this;
        Toolbar mainToolBar = (Toolbar) findViewById(R.id.toolbar);

        mainToolBar.setTitleTextColor(Color.WHITE);
        //setting the actionbar to use it as the default actionbar
        a(mainToolBar);
        // Has to run before the drawer builder, which receives accountHeader.
        buildAccountHeader(false, savedInstanceState);

        drawer = new d_2()
                .a(this)
                .a(mainToolBar)
                .a(true)
                .a(accountHeader)
                .a(
                        new k().a(R.string.drawer_item_home).b(Color.parseColor(accentColor)).a(FontAwesome.a_2.faw_home).a(1L),
                        new k().a(R.string.drawer_item_tokens).b(Color.parseColor(accentColor)).a(FontAwesome.a_2.faw_database).a(2L),
                        new k().a(R.string.drawer_item_settings).b(Color.parseColor(accentColor)).a(FontAwesome.a_2.faw_cog).a(3L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new k().a(R.string.drawer_item_contact).b(Color.parseColor(accentColor)).a(FontAwesome.a_2.faw_envelope).a(4L),
                        new k().a(R.string.drawer_item_share).b(Color.parseColor(accentColor)).a(FontAwesome.a_2.faw_share_alt).a(5L),
                        new k().a(R.string.drawer_item_help).b(Color.parseColor(accentColor)).a(FontAwesome.a_2.faw_question).a(6L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new k().a(R.string.drawer_item_exit).a(FontAwesome.a_2.faw_times).a(7L)
                )
                .a(new c_2.d() {
                    @Override
                    public boolean a(View view) {
                        finish();
                        return true;
                    }
                })
                .a(new c_2.a_2() {
                    // Items 2, 3 and 6 finish this screen before the new one starts, so Back does
                    // not return here. Item 4 opens its screen on top of this one, and item 5
                    // shares without leaving. Item 7 closes every screen flagged as open, stops
                    // the refresh timer if it has run, finishes and kills the process. Any other
                    // item leaves intent null and starts nothing. The listener returns false in
                    // every case.
                    @Override
                    public boolean a(View view, int position, com.mikepenz.materialdrawer.d.a.a_2 drawerItem) {
                        //drawerItem can be null (e.g. clicks on the header or the footer)
                        if (drawerItem != null) {
                            Intent intent = null;
                            // The numbers tested here are the same as the long values passed last
                            // to each item built above.
                            if (drawerItem.c() == 2) {
                                intent = new Intent(MainActivity.this, TokensRegistrados.class);
                                finish();
                            } else if (drawerItem.c() == 3) {
                                intent = new Intent(MainActivity.this, Configuracion.class);
                                finish();
                            } else if (drawerItem.c() == 4) {
                                intent = new Intent(MainActivity.this, Contactanos.class);
                            } else if (drawerItem.c() == 5) {
                                shareApp();
                            } else if (drawerItem.c() == 6) {
                                intent = new Intent(MainActivity.this, Acercade.class);
                                finish();
                            } else if (drawerItem.c() == 7) {
                                if (acercadeOpen) Acercade.closeActivity();
                                if (compartirOpen) Compartir.closeActivity();
                                if (configuracionOpen) Configuracion.closeActivity();
                                if (tokensOpen) TokensRegistrados.closeActivity();
                                if (contactanosOpen) Contactanos.closeActivity();
                                if (mapaOpen) MapaActivity.closeActivity();
                                // The timer is cancelled only after a task has run and
                                // refreshFired is 1. The null check covers an instance that never
                                // scheduled a timer itself.
                                if (refreshFired == 1 && refreshTimer != null) {
                                    refreshTimer.cancel();
                                    refreshTimer.purge();
                                    refreshTask.cancel();
                                }
                                finish();
                                // Killing the process after finish also ends the static state and
                                // the Timer thread.
                                Process.killProcess(Process.myPid());
                            }

                            if (intent != null) {
                                MainActivity.this.startActivity(intent);
                            }
                        }
                        return false;
                    }
                })
                .a(savedInstanceState)
                .b(true)
                .e();

        /******************** Fin de Configuracion de Mapa Drawer **************************/

        /**************** If Permission is Granted Manage Timer ************************/

        if(hasLocationPermission()) {
            Log.i("MiFormTag","Permiso de Ubicacion: Ya se autorizo el permiso");
            // The first run comes after 3000 ms and then every 15000 ms. The refreshFired check
            // stops a recreated activity from adding a second timer once a task has run.
            if (refreshFired == 0) {
                refreshTimer = new Timer();
                refreshTask = new MainActivity.RefreshTask();
                refreshTimer.schedule(refreshTask,3000,15000);
            }
        } else {
            Log.i("MiFormTag","Permiso de Ubicacion: Aun no se autorizo el permiso de ubicacion");
            // The answer arrives in onRequestPermissionsResult with code 200, which schedules the
            // timer if the permission is granted.
            requestLocationPermission();
        }

        /********* Inicio Contenido Validación por Token ************/

        appContext = this.getBaseContext();
        deviceName = getDeviceName();
        tokenValidator = new LoginActivity();// init the login activity helper so he can login the user
        // Get Device MAC Address
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // An empty address, or the literal "null", is replaced with "SinMacAddress", so macAddress
        // is never empty after this point.
        macAddress = wm.getConnectionInfo().getMacAddress();
        if(TextUtils.isEmpty(macAddress) || macAddress.equals("null")) {
            macAddress = "SinMacAddress";
        }
        // Init Fields and Buttons
        passwordField = (EditText) findViewById(R.id.formContrasena);
        tokenPromptText = (TextView) findViewById(R.id.txvIngresetoken);
        loginButton = (Button) findViewById(R.id.botonIngresar);
        registrosButton = (Button) findViewById(R.id.botonRegistros);
        exitButton = (Button) findViewById(R.id.botonSalir);

        //configure the password field so the auto complete and capital letters are turned of
        passwordField.setSingleLine(true);
        // The password variation masks the characters as they are typed.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        attemptsText = (TextView) findViewById(R.id.textViewIntentos);
        // Stays hidden until a login fails or no network is found.
        attemptsText.setVisibility(View.GONE);
            // If Network Not Available
        if (!isNetworkConnected()) {
                // Without a network at startup the form is disabled and the saved-tokens button is
                // hidden. Nothing in this class enables them again, so the screen has to be
                // created anew after connecting.
                attemptsText.setBackgroundColor(Color.RED);
                attemptsText.setText("Para usar la App necesita estar conectado a Internet");
                attemptsText.setVisibility(View.VISIBLE);
                loginButton.setEnabled(false);
                passwordField.setVisibility(View.GONE);
                tokenPromptText.setVisibility(View.GONE);
                registrosButton.setVisibility(View.GONE);
            } else { if (hasSavedTokens()) registrosButton.setVisibility(View.VISIBLE); else registrosButton.setVisibility(View.GONE); }

        /**************************** Handle button Click Events ************************************/

        registrosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished here, so Back returns to the login form.
                Intent intent = new Intent(activity, TokensRegistrados.class);
                startActivity(intent);
            }
        });

        //handle button clicks
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Validate that the user has actually typed something in.
                boolean hasInput = hasPasswordInput();
                // The order is input, then network, then the server check, so an empty field or a
                // missing connection never uses up an attempt.
                if (hasInput) {
                    // Check the network before validating.
                    boolean networkAccess = isNetworkConnected();
                    if (networkAccess) {
                        // Arranca Verificación de Contraseña
                        boolean haveResponse = validateToken();
                        // Main Logic Token Validation OK
                        if (haveResponse) {
                            Log.i("MiFormTag","Se recibio respuesta correcta de FormSubmit");
                            Toast.makeText(getApplicationContext(), "Datos Correctos; redireccionando...", Toast.LENGTH_SHORT).show();
                            // The token is stored only after the server accepts it, so rejected
                            // tokens never enter the saved list.
                            saveToken();
                            Intent intent = new Intent(activity, MapaActivity.class);
                            // This activity is not finished here, but onStop finishes it once the
                            // map screen covers it.
                            startActivity(intent);
                        } else {
                            // Manejo de Fallos de Login (Restantes y otros Errores)
                            attemptsText.setVisibility(View.VISIBLE);
                            attemptsText.setBackgroundColor(Color.RED);
                            // Counts down 3, 2, 1, 0. After the third rejection the text reads
                            // "Intentos Restantes: 0" and both the button and the field are
                            // disabled.
                            remainingAttempts = remainingAttempts - 1;
                            attemptsText.setText("Intentos Restantes: " + Integer.toString(remainingAttempts));
                            if (remainingAttempts == 0) {
                                loginButton.setEnabled(false);
                                loginButton.setVisibility(View.GONE);
                                passwordField.setEnabled(false);
                            }
                        }
                    } else {
                        // Mostrar mensaje visual de que no hay conexion
                        attemptsText.setBackgroundColor(Color.RED);
                        attemptsText.setText("Para usar la App necesita estar conectado a Internet");
                        attemptsText.setVisibility(View.VISIBLE);
                        loginButton.setEnabled(false);
                        passwordField.setVisibility(View.GONE);
                        tokenPromptText.setVisibility(View.GONE);
                    }
                } else {
                    // An empty field shows only a toast and does not change remainingAttempts.
                    Toast.makeText(getApplicationContext(), "Por favor ingrese su Token de Acceso.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //end this activity and kill the process
                finish();
                // finish alone would leave the process and the timer running, and killing the
                // process ends both.
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * Reads messageText and messageLength as set by validateToken just before it is called.
     */
    public void showMessage() {
        if (messageLength.equals("corto"))  Toast.makeText(getApplicationContext(), messageText, Toast.LENGTH_SHORT).show();
        else Toast.makeText(getApplicationContext(), messageText, Toast.LENGTH_LONG).show();
    }

    /**
     * Logs each protocol listed in the default SSL parameters and changes none of them. If the
     * default context cannot be obtained, the exception is ignored and urlScheme keeps its current
     * value.
     */
    public void configureTlsProtocol(){
        try {
            SSLContext context = SSLContext.getDefault();
            SSLParameters sslParameters = context.getDefaultSSLParameters();
            String[] enabledProtocols = sslParameters.getProtocols();
            for (int i = 0; i < enabledProtocols.length; i++)
            {
                Log.i("MiFormTag","PROTOCOLOS: " + enabledProtocols[i]);
            }
            urlScheme = "https://";
        } catch (NoSuchAlgorithmException e) {}
    }

    /**
     * Code 200 matches requestLocationPermission. A grant schedules the refresh timer. After a
     * denial the rationale dialog asks again on OK. When the system says no rationale should be
     * shown, or grantResults is empty, nothing further happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200: {
                // An empty grantResults, as happens when the request is interrupted, counts as not
                // accepted.
                boolean locationAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // A grant starts the location refresh that onCreate could not.
                if (locationAccepted && refreshFired == 0) {
                    refreshTimer = new Timer();
                    refreshTask = new MainActivity.RefreshTask();
                    refreshTimer.schedule(refreshTask,3000,15000);
                }
                // The length check keeps an interrupted request from triggering the rationale
                // dialog.
                if (grantResults.length > 0 && !locationAccepted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            showDialog("Para el funcionamiento de la App, es necesario autorizar el acceso a la ubicación.",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Asks again with the same code, so the answer comes
                                            // back to this method. The cycle repeats for as long
                                            // as the user denies and the system still allows a
                                            // rationale.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                        200);
                                        }
                                    });
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks only fine location and returns true only for PERMISSION_GRANTED.
     */
    public boolean hasLocationPermission() {
        int result = android.support.v4.b.b.a(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result is delivered to onRequestPermissionsResult under request code 200.
     */
    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                200);
    }

    /**************** Timer task that polls the tracker on the UI thread ***************/

    class RefreshTask extends TimerTask {
        /**
         * Runs on the Timer's background thread and posts its work to the main thread, so
         * startLocationUpdates is called there on every period. Setting refreshFired after the
         * first start stops later creations from scheduling another timer.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    locationTracker.startLocationUpdates();
                    refreshFired = 1;
                }
            });
        }
    }

    /**
     * if the activity is closed this is called right before the onDestroy is called
     */
    @Override
    protected void onStop() {
        // Finishing here means that leaving the screen, including when MapaActivity opens, ends
        // this instance. Coming back creates a new one through onCreate, while the static state is
        // kept.
        super.onStop();
        finish();
    }

    /**
     * called the first time a activity is used
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

}
