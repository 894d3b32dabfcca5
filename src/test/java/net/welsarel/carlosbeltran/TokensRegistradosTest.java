/*
 * Covers the saved-token list screen. The openSavedTokens helper logs in with two tokens,
 * relaunches the token screen, clicks Registros and builds the list screen from the recorded
 * intent. Tapping a row writes that row's token to fPass in MONFORM1. Eliminar and Seleccionar
 * then act on that pick. The tokens themselves are stored as one comma-joined string in MONFORM2.
 */
package net.welsarel.carlosbeltran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TokensRegistradosTest extends AppTestSupport {

    /** Logs in with both tokens, then opens the saved list from Registros on a new token screen. */
    private TokensRegistrados openSavedTokens() {
        MainActivity first = launchMain();
        login(first, "BUS05");
        login(first, "BUS12");
        // The second launch is the one whose Registros button is checked, after the two logins
        // have saved their tokens.
        MainActivity main = launchMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.botonRegistros).getVisibility());
        main.findViewById(R.id.botonRegistros).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TokensRegistrados.class.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent gives the list screen the same extras the click sent.
        return Robolectric.buildActivity(TokensRegistrados.class, intent).setup().get();
    }

    private static String row(TokensRegistrados tokens, int position) {
        // The adapter items are the display strings of the rows.
        return (String) ((ListView) tokens.findViewById(R.id.list)).getAdapter().getItem(position);
    }

    private static void tapRow(TokensRegistrados tokens, int position) {
        ListView list = tokens.findViewById(R.id.list);
        // populateItems makes the ListView create its child rows, which performItemClick needs
        // before it can click a position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void pickedTokenIsUsedOnTheMap() {
        TokensRegistrados tokens = openSavedTokens();
        // Rows show the label nulo with a number one higher than the position, not the token
        // itself.
        assertEquals("1.- nulo", row(tokens, 0));
        assertEquals(2, ((ListView) tokens.findViewById(R.id.list)).getCount());
        tapRow(tokens, 0);
        // Row 0 holds the first token saved, BUS05.
        assertEquals("BUS05", app.getSharedPreferences("MONFORM1", 0).getString("fPass", null));
        tokens.findViewById(R.id.botonSelecciona).performClick();
        assertTrue(tokens.isFinishing());
        assertEquals(MapaActivity.class.getName(), shadowOf(tokens).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eliminarRemovesThePickedTokenAndTheLastOneClearsTheStore() {
        TokensRegistrados tokens = openSavedTokens();
        tapRow(tokens, 0);
        tokens.findViewById(R.id.botonElimina).performClick();
        // The BUS05 entry is gone from the stored string, and the list shrinks to one row,
        // renumbered from 1.
        assertEquals("nulo:BUS12,", app.getSharedPreferences("MONFORM2", 0).getString("tokens", null));
        ListView list = tokens.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("1.- nulo", row(tokens, 0));
        // The deleted token is no longer picked: a second press deletes nothing.
        tokens.findViewById(R.id.botonElimina).performClick();
        assertEquals("No seleccionó ningún Item.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        tapRow(tokens, 0);
        assertEquals("BUS12", app.getSharedPreferences("MONFORM1", 0).getString("fPass", null));
        tokens.findViewById(R.id.botonElimina).performClick();
        // Removing the last token removes the tokens key itself rather than storing an empty
        // value.
        assertFalse(app.getSharedPreferences("MONFORM2", 0).contains("tokens"));
        assertEquals(0, list.getCount());
        // With the list empty and nothing picked, Seleccionar only shows the toast.
        tokens.findViewById(R.id.botonSelecciona).performClick();
        assertEquals("No seleccionó ningún Item.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsWithNoRowPickedSayNothingWasChosen() {
        TokensRegistrados tokens = openSavedTokens();
        tokens.findViewById(R.id.botonElimina).performClick();
        assertEquals("No seleccionó ningún Item.", ShadowToast.getTextOfLatestToast());
        // The stored string still holds both tokens in login order.
        assertEquals("nulo:BUS05,nulo:BUS12", app.getSharedPreferences("MONFORM2", 0).getString("tokens", null));
        tokens.findViewById(R.id.botonSelecciona).performClick();
        assertFalse(tokens.isFinishing());
    }

    @Test
    public void regresarAndTheBackKeyReturnToTheTokenScreen() {
        TokensRegistrados tokens = openSavedTokens();
        tokens.findViewById(R.id.botonRegresar).performClick();
        assertTrue(tokens.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(tokens).getNextStartedActivity().getComponent().getClassName());
        // A separate instance built without the Registros intent checks the back key on its own.
        TokensRegistrados again = Robolectric.buildActivity(TokensRegistrados.class).setup().get();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
