/*
 * Checks MainActivity's token screen as a user drives it. It covers launch through the manifest
 * and logins against TrackingServer with tokens it accepts, refuses or does not know. It also
 * covers the three-try limit, the location permission flow, the location refresh and its listener,
 * the drawer and the exit button. Results are read from widgets, toasts, the activity Robolectric
 * records as started, and the preference files MONFORM1 and MONFORM2, where a login keeps the
 * current token and the list of tokens.
 */
package net.welsarel.carlosbeltran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestSupport {

    @Test
    public void launcherShowsTokenScreenWithToolbarAndButtons() {
        MainActivity main = launchMain();
        assertNotNull(main.getActionBar());
        assertEquals(View.VISIBLE, main.findViewById(R.id.formContrasena).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.botonIngresar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.botonSalir).getVisibility());
        // No token saved yet.
        assertEquals(View.GONE, main.findViewById(R.id.botonRegistros).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textViewIntentos).getVisibility());
    }

    @Test
    public void offlineShowsTheRedLineAndDisablesLogin() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees being offline. It hides the token field,
        // disables Ingresar and paints the red line before any login can happen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = launchMain();
        TextView line = main.findViewById(R.id.textViewIntentos);
        assertEquals("Para usar la App necesita estar conectado a Internet", line.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) line.getBackground()).getColor());
        assertFalse(main.findViewById(R.id.botonIngresar).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.formContrasena).getVisibility());
    }

    @Test
    public void knownTokenIsSavedAndOpensTheMap() {
        MainActivity main = launchMain();
        login(main, "BUS05");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), next.getComponent().getClassName());
        // MONFORM1's fPass holds the token in use, and MONFORM2's tokens holds label:token pairs.
        // A new token is labelled nulo until a vehicle record renames it, as MapaActivityTest
        // shows with BUS-12:BUS12,.
        assertEquals("BUS05", app.getSharedPreferences("MONFORM1", 0).getString("fPass", null));
        assertEquals("nulo:BUS05", app.getSharedPreferences("MONFORM2", 0).getString("tokens", null));
        assertEquals("Datos Correctos; redireccionando...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachNewTokenIsAddedOnceToTheSavedList() {
        MainActivity main = launchMain();
        login(main, "BUS05");
        login(main, "BUS12");
        login(main, "BUS05");
        // Logging in with BUS05 again leaves the list unchanged, because a token already listed is
        // not appended. fPass follows the latest login.
        assertEquals("nulo:BUS05,nulo:BUS12", app.getSharedPreferences("MONFORM2", 0).getString("tokens", null));
        assertEquals("BUS05", app.getSharedPreferences("MONFORM1", 0).getString("fPass", null));
    }

    @Test
    public void unknownTokenCountsDownAndThreeFailuresHideIngresar() {
        MainActivity main = launchMain();
        // Each unknown token costs one of three tries, so the count reads 3 - 1 = 2 after the
        // first. After the third it reads 0, Ingresar disappears, the field is disabled and
        // nothing is saved.
        login(main, "NADIE");
        assertEquals("El Código ingresado no es Válido", ShadowToast.getTextOfLatestToast());
        TextView attempts = main.findViewById(R.id.textViewIntentos);
        assertEquals("Intentos Restantes: 2", attempts.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.botonIngresar).getVisibility());
        login(main, "NADIE");
        login(main, "NADIE");
        assertEquals("Intentos Restantes: 0", attempts.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.botonIngresar).getVisibility());
        assertFalse(main.findViewById(R.id.formContrasena).isEnabled());
        assertFalse(app.getSharedPreferences("MONFORM1", 0).contains("fPass"));
    }

    @Test
    public void refusedTokensShowTheirOwnLongMessages() {
        MainActivity main = launchMain();
        // Refused tokens also count as tries: BUS08 and BUS09 take two of the three, leaving 1.
        // Each refusal has its own two-line toast.
        login(main, "BUS08");
        assertEquals("El acceso a este Código mediante la Aplicación No está Autorizado.\nPor favor contacte al emisor del Token.",
                ShadowToast.getTextOfLatestToast());
        login(main, "BUS09");
        assertEquals("El acceso a este Código, No esta Autorizado para este Dispositivo.\nPor favor contacte al emisor del Token.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("Intentos Restantes: 1", ((TextView) main.findViewById(R.id.textViewIntentos)).getText().toString());
        assertFalse(app.getSharedPreferences("MONFORM1", 0).contains("fPass"));
    }

    @Test
    public void emptyFieldAsksForTheTokenWithoutCountingATry() {
        MainActivity main = launchMain();
        // Blanks are trimmed, so three spaces count as an empty field and do not cost a try. The
        // attempts line stays hidden.
        login(main, "   ");
        assertEquals("Por favor ingrese su Token de Acceso.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.textViewIntentos).getVisibility());
    }

    @Test
    public void withoutPermissionItAsksAfterADenialExplainsAndAGrantStartsTheRefresh() {
        MainActivity main = launchMain();
        // Launching without the location permission asks for it with request code 200, the code
        // the results below are sent back with.
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With the rationale flag set, a denial shows an explanatory dialog instead of giving up.
        // Its positive button asks again, which assertNotSame detects as a new request object
        // carrying the same code.
        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Para el funcionamiento de la App, es necesario autorizar el acceso a la ubicación.",
                shadowOf(dialog).getMessage().toString());
        Object firstRequest = shadowOf(main).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(firstRequest, shadowOf(main).getLastRequestedPermission());
        assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
        // The grant starts the location refresh.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(main.refreshTimer);
        // The refresh timer is cancelled so it does not keep running into later tests.
        main.refreshTimer.cancel();
    }

    @Test
    public void gpsFixesFromTheTrackerLandInMainActivity() {
        // With the permission granted before launch, onCreate starts the refresh timer at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launchMain();
        assertNotNull(main.refreshTimer);
        // The timer is cancelled and its task run by hand, so exactly one run is counted.
        // lastStatus 1 records that the GPS provider is enabled.
        main.refreshTimer.cancel();
        main.refreshTask.run();
        assertEquals(1, MainActivity.refreshFired);
        assertEquals(1, MainActivity.lastStatus);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-16.501);
        fix.setLongitude(-68.12);
        // The simulated location reaches the app's listener, which stores its coordinates in the
        // static lastLatitude and lastLongitude. Turning the provider off then sets lastStatus
        // back to 0.
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals(-16.501, MainActivity.lastLatitude, 1e-9);
        assertEquals(-68.12, MainActivity.lastLongitude, 1e-9);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(0, MainActivity.lastStatus);
    }

    @Test
    public void drawerItemStartsItsScreenAndBackClosesTheDrawerFirst() {
        MainActivity main = launchMain();
        tapDrawerItem(main, "Contáctenos");
        assertEquals(Contactanos.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        openDrawer(main);
        // While the drawer is open, the first back press only closes it; the second one finishes
        // the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void salirEndsTheApp() {
        MainActivity main = launchMain();
        // Salir both finishes the screen and kills the app's process.
        main.findViewById(R.id.botonSalir).performClick();
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
