/*
 * Drives the contact form against TrackingServer. fill builds a fresh Contactanos, types the four
 * fields, taps send and drains the main looper. Each test then checks the toast, the attempts
 * line, the fields as rewritten after sending, and which screen starts next.
 */
package net.welsarel.carlosbeltran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.TrackingServer;

public class ContactanosTest extends AppTestSupport {

    /**
     * The email is fixed, so each test varies only name, phone and comment. A new activity on each
     * call keeps one test's field contents out of the next.
     */
    private static Contactanos fill(String name, String phone, String comment) {
        Contactanos contact = Robolectric.buildActivity(Contactanos.class).setup().get();
        ((EditText) contact.findViewById(R.id.formNombre)).setText(name);
        ((EditText) contact.findViewById(R.id.formTelefono)).setText(phone);
        ((EditText) contact.findViewById(R.id.formEmail)).setText("ana@correo.example");
        ((EditText) contact.findViewById(R.id.formComentario)).setText(comment);
        contact.findViewById(R.id.btnEnviarForm).performClick();
        // Draining the looper delivers the server's answer, so toasts and started activities are
        // in place when fill returns.
        idle();
        return contact;
    }

    private static String text(Contactanos contact, int id) {
        return ((TextView) contact.findViewById(id)).getText().toString();
    }

    @Test
    public void blankFieldAsksToFillTheForm() {
        // A phone of a single space counts as empty, so nothing is sent and the attempts line
        // stays hidden.
        Contactanos contact = fill("Ana", " ", "Hola");
        assertEquals("Por favor llene todos los campos del formulario.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, contact.findViewById(R.id.textViewIntentos).getVisibility());
    }

    @Test
    public void sanitizedMessageIsSentAndTheTokenScreenOpens() throws Exception {
        // Per the assertions, sending drops DROP, SELECT, " OR ", ¡, ! and ?, keeps ¿, leaves a
        // double space where DROP was, and writes the cleaned text back into the fields.
        Contactanos contact = fill("Ana DROP Pérez", "70012345", "¡Hola! ¿SELECT horario? a OR b");
        assertEquals("Ana  Pérez", text(contact, R.id.formNombre));
        assertEquals("Hola ¿ horario ab", text(contact, R.id.formComentario));
        assertEquals("Formulario enviado correctamente, gracias por contactarnos. Redireccionando...",
                ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        // The server keeps each accepted message in MESSAGES, so the cleaned comment must appear
        // there as a form field.
        String received = new String(Files.readAllBytes(TrackingServer.MESSAGES), StandardCharsets.UTF_8);
        assertTrue(received, received.contains("comentario=Hola ¿ horario ab"));
    }

    @Test
    public void refusedMessageShowsTheServerErrorAndTheRedLine() {
        // "?!" counts as filled but is sent empty once sanitized, and the server refuses it.
        Contactanos contact = fill("?!", "70012345", "Hola");
        assertEquals("Error cong002, por favor contáctenos por correo a: contacto@soporte.example",
                ShadowToast.getTextOfLatestToast());
        assertEquals("No se puede enviar el formulario, por favor revise su conexion a Internet.",
                text(contact, R.id.textViewIntentos));
        // A refused message starts no screen, so the user stays on the form.
        assertEquals(null, shadowOf(contact).getNextStartedActivity());
    }
}
