/*
 * Runs a contact form screen. On submit, the name, phone and comment fields are checked for
 * non-blank text and stripped of a fixed list of substrings. A background thread then passes all
 * four fields to formClient.sendContactForm and reports progress through a Handler that drives a
 * ProgressDialog. The UI thread waits for that thread with join, and the returned submitSuccess
 * flag decides between a success toast with a jump to MainActivity and a red status message.
 * Static hostActivity and appContext, set in onCreate, let closeActivity and isNetworkConnected
 * work without an instance, while the drawer built in onCreate starts other screens, calls
 * MainActivity.shareApp, or closes all open screens and kills the process.
 */
package net.welsarel.carlosbeltran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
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

/**
 * Form fields, the progress dialog and the result strings are instance state shared by the click
 * handler, the worker Runnable and the Handler; the static fields outlive the instance and are
 * reassigned on every onCreate.
 */
public class Contactanos extends android.support.v7.a.f {

    private com.mikepenz.materialdrawer.a_2 accountHeader = null;
    private c_2 drawer = null;
    /**
     * Static: reset to false at the start of sendForm, set to true by the worker only on a
     * "cong001" reply, then read by sendForm after join.
     */
    private static boolean submitSuccess = false;

    ProgressDialog progressDialog;
    /**
     * Set in onCreate; closeActivity and the success-path Intent both dereference it, so they need
     * onCreate to have run first.
     */
    private static Activity hostActivity;
    /**
     * Must be set before isNetworkConnected runs, otherwise its getSystemService call dereferences
     * null; onCreate assigns it just before the first check.
     */
    private static Context appContext = null;

    EditText nameField;
    EditText phoneField;
    EditText emailField;
    EditText commentField;
    Button submitButton;

    /**
     * Created fresh in each onCreate and called from the worker thread in FormSubmitTask.
     */
    public static ContactFormActivity formClient = null;

    /**
     * Removes each listed substring wherever it occurs, one replace per token in the order
     * written. Matching is case-sensitive, so "select" or "drop" stay. Order matters: "DRSELECTOP"
     * becomes "DROP" after the SELECT pass and then "" after the later DROP pass. Only ¡ is
     * removed, not ¿, so "Hola! ¿Qué tal?" ends as "Hola ¿Qué tal". A null argument would throw,
     * but validateForm only calls it with text that has non-blank content.
     */
    private String sanitizeInput(String userValue) {

        String formattedValue = "";

        formattedValue = userValue.replace("SELECT", "");
        formattedValue = formattedValue.replace("COPY", "");
        formattedValue = formattedValue.replace("DELETE", "");
        formattedValue = formattedValue.replace("DROP", "");
        formattedValue = formattedValue.replace("DUMP", "");
        // The spaces belong to the token, so only " OR " between words is removed, e.g. "A OR B"
        // becomes "AB", while "OR" at the start, at the end or next to punctuation stays.
        formattedValue = formattedValue.replace(" OR ", "");
        formattedValue = formattedValue.replace("%", "");
        formattedValue = formattedValue.replace("LIKE", "");
        formattedValue = formattedValue.replace("--", "");
        formattedValue = formattedValue.replace("^", "");
        formattedValue = formattedValue.replace("[", "");
        formattedValue = formattedValue.replace("]", "");
        formattedValue = formattedValue.replace("\n", "");
        formattedValue = formattedValue.replace("!","");
        formattedValue = formattedValue.replace("¡","");
        formattedValue = formattedValue.replace("?","");
        formattedValue = formattedValue.replace("=","");
        formattedValue = formattedValue.replace("&","");

        return formattedValue;

    }

    private void buildHeader(boolean fullscreen, Bundle savedInstanceState) {
        // Create the AccountHeader
        accountHeader = new b_2()
                .a(this)
                .a(R.drawable.header)
                .a(fullscreen)
                .a(savedInstanceState)
                .a();
    }

    /**
     * Called from the exit item's handler below when MainActivity.contactanosOpen is set; it
     * throws if no instance has yet run onCreate.
     */
    public static void closeActivity() {
        hostActivity.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        outState = drawer.a(outState);
        //add the values which need to be saved from the accountHeader to the bundle
        outState = accountHeader.a(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        //handle the back press :D close the drawer first and if the drawer is closed close the activity
        if (drawer != null && drawer.c()) {
            drawer.b();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetworkConnected() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        isConnected = (activeNetwork != null) && (activeNetwork.isConnected());
        return isConnected;
    }

    TextView statusText;
    Handler handler;
    /**
     * Runs FormSubmitTask; sendForm starts it and blocks on join until it ends.
     */
    Thread worker;
    /**
     * Written by the worker for error replies and read on the UI thread by showResultMessage when
     * a code-3 message arrives.
     */
    public String resultMessage = "";
    /**
     * "corto" selects a short toast; any other value, including the "largo" the worker sets and
     * the initial "", selects a long one.
     */
    public String resultLength = "";

    /**
     * Runs off the UI thread and reports only through handler messages: 0 replaces the dialog text
     * with obj, 1 and 2 close the dialog, and 3 closes it and shows resultMessage.
     */
    private class FormSubmitTask implements Runnable {
        Message message;

        @Override
        public void run() {

            try {

                final int successCode = 1;

                // A fresh Message is built for every send, since one handed to sendMessage belongs
                // to the queue and can't be reused.
                message = new Message();
                message.what = 0;
                message.obj = "Conectando al Servidor";
                handler.sendMessage(message);

                String _nombre = nameField.getText().toString();
                String _telefono = phoneField.getText().toString();
                String _email = emailField.getText().toString();
                String _comentario = commentField.getText().toString();

                // A null reply makes the switch below throw a NullPointerException, which lands in
                // the catch and reports the generic send error.
                String result = formClient.sendContactForm(_nombre, _telefono, _email, _comentario);

                int serverReply = 0;

                // The reply is trimmed before matching, so "cong001\n" still counts as success.
                switch (result.trim()) {

                    // The only success code; it also sets MainActivity.contactRetryFlag to 1.
                    case "cong001":
                        serverReply = successCode;
                        MainActivity.contactRetryFlag = 1;
                        break;

                    // Both error branches build a code-3 message but don't send it; the else
                    // branch below sends it after the switch.
                    case "cong002":
                        message = new Message();
                        message.what = 3;
                        resultMessage = "Error cong002, por favor contáctenos por correo a: contacto@soporte.example";
                        resultLength = "largo";
                        break;

                    default:
                        message = new Message();
                        message.what = 3;
                        resultMessage = "Error no identificado, por favor contáctenos a: contacto@soporte.example ";
                        resultLength = "largo";
                        break;
                }

                // serverReply stays 0 for every reply except "cong001", so any unknown text takes
                // the error path.
                if (serverReply == successCode) {

                    Log.i("ContactanosTag", "Servidor: Respuesta correcta");

                    // The success path returns before the final code-2 message, so code 1 alone
                    // closes the dialog.
                    message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);

                    // The join in sendForm makes this write visible to the UI thread when it reads
                    // the flag.
                    submitSuccess = true;

                    return;

                } else {

                    // Code 3, built above, shows resultMessage.
                    handler.sendMessage(message);
                    // Queued after the code-3 message, so it sets the text of a dialog that
                    // message has already cancelled; the code-2 message after the try then cancels
                    // it once more.
                    message = new Message();
                    message.what = 0;
                    message.obj = resultMessage;
                    handler.sendMessage(message);

                    Log.e("ContactanosTag", "Servidor: Error codigo " + result.trim());

                }

            } catch (Exception ex) {
                // Any exception in the try ends here, whether from reading the fields or from
                // sendContactForm. The code-2 message below then closes the dialog, and
                // submitSuccess stays false.
                message = new Message();
                message.what = 0;
                message.obj = "Error Sending Form Data";
                handler.sendMessage(message);
            }

            // Reached after an error reply and after an exception, never after success, which
            // returned early.
            message = new Message();
            message.what = 2;

            handler.sendMessage(message);

        } //Method run

    } //Class FormSubmitTask

    /**
     * Shows a non-cancelable indeterminate dialog, creates the Handler on the calling thread, then
     * runs FormSubmitTask on a new thread and waits for it with join. While the UI thread is held
     * in join, the queued messages wait, and they are processed only after this method and the
     * click handler return. The result is the worker's submitSuccess.
     */
    @SuppressLint("HandlerLeak")
    private boolean sendForm() {

        // Reset before each send, so a success from an earlier attempt can't be returned.
        submitSuccess = false;

        try {

            progressDialog = ProgressDialog.show(this, "Enviando Formulario", "Guardando datos...", true, false);

            handler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            progressDialog.setMessage("" + msg.obj);
                            break;
                        case 1:
                            progressDialog.cancel();
                            break;
                        case 2:
                            progressDialog.cancel();
                            break;
                        case 3:
                            progressDialog.cancel();
                            showResultMessage();
                            break;
                    }
                    super.handleMessage(msg);
                }
            };

            worker = new Thread(new FormSubmitTask());
            worker.start();
            // Besides waiting, join orders the worker's writes to submitSuccess, resultMessage and
            // resultLength before the reads that follow.
            worker.join();

            worker.interrupt(); //stop thread

            return(submitSuccess);

        } catch (Exception ex) {

            // Sends code 1 so the Handler cancels the dialog; the send then counts as failed.
            ex.printStackTrace();
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
            return false;
        }

    }

    /**
     * Checks name, phone and comment only; email is neither checked nor rewritten. A field counts
     * as filled when its trimmed text is non-empty, and a filled field is replaced in its EditText
     * by the sanitizeInput result, so the worker later reads the rewritten text. Returns false,
     * with a toast, if any of the three is blank; it also returns false on any exception.
     */
    private boolean validateForm() {

        boolean valid = false;

        try {

            valid = true;

            //Nombre
            String selectedNameValue = nameField.getText().toString();

            Integer ValidNombre = 0;

            // Blank after trimming counts as empty, so "   " is rejected while " a " passes and
            // keeps its spaces.
            if (selectedNameValue == null) ValidNombre = 0;
            else if (selectedNameValue.trim().length() == 0) ValidNombre = 0;
            else ValidNombre = 1;

            if (ValidNombre == 1) {
                String selectedNameValueFormatted;
                selectedNameValueFormatted = sanitizeInput(selectedNameValue);
                nameField.setText(selectedNameValueFormatted);
            }

            //Telefono
            String selectedPhoneValue = phoneField.getText().toString();

            Integer ValidTelefono = 0;

            if (selectedPhoneValue == null) ValidTelefono = 0;
            else if (selectedPhoneValue.trim().length() == 0) ValidTelefono = 0;
            else ValidTelefono = 1;

            if (ValidTelefono == 1) {
                String selectedPhoneValueFormatted;
                selectedPhoneValueFormatted = sanitizeInput(selectedPhoneValue);
                phoneField.setText(selectedPhoneValueFormatted);
            }

            //Comentario
            String selectedCommentValue = commentField.getText().toString();

            Integer ValidComentario = 0;

            if (selectedCommentValue == null) ValidComentario = 0;
            else if (selectedCommentValue.trim().length() == 0) ValidComentario = 0;
            else ValidComentario = 1;

            if (ValidComentario == 1) {
                String selectedCommentValueFormatted;
                selectedCommentValueFormatted = sanitizeInput(selectedCommentValue);
                commentField.setText(selectedCommentValueFormatted);
            }

            // All three fields must be filled. A single blank field fails the whole form, although
            // the filled ones have already been rewritten.
            if (!(ValidNombre == 1 && ValidTelefono == 1 && ValidComentario == 1)) {

                Toast.makeText(getApplicationContext(), "Por favor llene todos los campos del formulario.",
                        Toast.LENGTH_SHORT).show();

                valid = false;

            }

        } catch (Exception ex) {

            ex.printStackTrace();
            valid = false;

        }

        return valid;

    }

    /**
     * Called only from the Handler's code-3 case, on the UI thread.
     */
    private void showResultMessage() {

        //LENGTH_LONG = 1
        //LENGTH_SHORT = 0
        if(resultLength.equals("corto")) {

            Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_SHORT).show();

        }else{

            Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Order matters here: appContext is set before the first isNetworkConnected call, and
     * hostActivity before any drawer or button handler can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactanos_main);

        // Read by the exit item handler below, which then calls closeActivity on this screen.
        MainActivity.contactanosOpen = true;

        nameField = (EditText) findViewById(R.id.formNombre);
        emailField = (EditText) findViewById(R.id.formEmail);
        phoneField = (EditText) findViewById(R.id.formTelefono);
        commentField = (EditText) findViewById(R.id.formComentario);
        statusText = (TextView) findViewById(R.id.textViewIntentos);

        // The status line stays hidden unless the network check or a send fails.
        statusText.setVisibility(View.GONE);
        submitButton = (Button) findViewById(R.id.btnEnviarForm);

        formClient = new ContactFormActivity();

        appContext = getBaseContext();

        // Without a connection at startup, every input and the send button are disabled, and
        // nothing in this class enables them again.
        if (!isNetworkConnected()) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setBackgroundColor(Color.RED);
            statusText.setText("Para enviar el formulario necesita estar conectado a Internet." +
                    " Por favor revise su conexion e intente nuevamente.");
            nameField.setEnabled(false);
            phoneField.setEnabled(false);
            emailField.setEnabled(false);
            commentField.setEnabled(false);
            submitButton.setEnabled(false);
        }

        hostActivity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        a(toolbar);

        buildHeader(false, savedInstanceState);

        drawer = new d_2()
                .a(this)
                .a(toolbar)
                .a(true)
                .a(accountHeader)
                .a(
                        new k().a(R.string.drawer_item_home).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_home).a(1L),
                        new k().a(R.string.drawer_item_tokens).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_database).a(2L),
                        new k().a(R.string.drawer_item_settings).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_cog).a(3L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new k().a(R.string.drawer_item_contact).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_envelope).a(4L),
                        new k().a(R.string.drawer_item_share).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_share_alt).a(5L),
                        new k().a(R.string.drawer_item_help).b(Color.parseColor(MainActivity.accentColor)).a(FontAwesome.a_2.faw_question).a(6L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new k().a(R.string.drawer_item_exit).a(FontAwesome.a_2.faw_times).a(7L))
                .a(new c_2.d() {
                    @Override
                    public boolean a(View view) {
                        //Close this Activity
                        finish();

                        return true;
                    }
                })
                .a(new c_2.a_2() {
                    @Override
                    public boolean a(View view, int position, com.mikepenz.materialdrawer.d.a.a_2 drawerItem) {
                        // The handler compares drawerItem.c() against 1, 2, 3, 5, 6 and 7; 4
                        // matches no branch, so intent stays null and nothing happens.
                        if (drawerItem != null) {
                            Intent intent = null;
                            // 1 opens Acercade and keeps this screen; 2, 3 and 6 finish this
                            // screen before the new one starts.
                            if (drawerItem.c() == 1) {
                                intent = new Intent(Contactanos.this, Acercade.class);
                            } else if (drawerItem.c() == 2) {
                                intent = new Intent(Contactanos.this, TokensRegistrados.class);
                                Contactanos.this.finish();
                            } else if (drawerItem.c() == 3) {
                                intent = new Intent(Contactanos.this, Configuracion.class);
                                Contactanos.this.finish();
                            } else if (drawerItem.c() == 5) {
                                //Init Share Activity List
                                MainActivity.shareApp();
                            } else if (drawerItem.c() == 6) {
                                intent = new Intent(Contactanos.this, Acercade.class);
                                Contactanos.this.finish();
                            } else if (drawerItem.c() == 7) {

                                //Close all opened Activities
                                if(MainActivity.acercadeOpen) {
                                    // Each screen whose flag in MainActivity is set is closed
                                    // through its static closeActivity; this screen's flag was set
                                    // in onCreate, so its own closeActivity runs too.
                                    Acercade.closeActivity();
                                }
                                if(MainActivity.compartirOpen) {
                                    Compartir.closeActivity();
                                }
                                if(MainActivity.configuracionOpen) {
                                    Configuracion.closeActivity();
                                }
                                if(MainActivity.tokensOpen) {
                                    TokensRegistrados.closeActivity();
                                }
                                if(MainActivity.contactanosOpen) {
                                    Contactanos.closeActivity();
                                }
                                if(MainActivity.mapaOpen) {
                                    MapaActivity.closeActivity();
                                }

                                // killProcess follows finish at once and ends the whole process.
                                Contactanos.this.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }

                            if (intent != null) {
                                Contactanos.this.startActivity(intent);
                            }

                        }

                        return false;
                    }
                })
                .a(savedInstanceState)
                .b(true)
                .e();

        // The steps run in order: validate (which may rewrite fields), recheck connectivity, then
        // send synchronously. A false from sendForm covers error replies and exceptions alike, so
        // the status line blames the connection in both cases.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean formOk = validateForm();

                if (formOk) {

                    if (isNetworkConnected()) {

                        boolean sendOk = sendForm();

                        if (sendOk) {

                            Log.i("ContactanosTag", "Se recibio respuesta correcta de FormSubmit");
                            Toast.makeText(getApplicationContext(), "Formulario enviado correctamente, gracias por contactarnos. Redireccionando...",
                                    Toast.LENGTH_LONG).show();

                            //Navigation back to Mapa Activity
                            Intent intent = new Intent(Contactanos.hostActivity, MainActivity.class);
                            // Uses hostActivity, which is this instance; this screen is not
                            // finished on success.
                            startActivity(intent);

                        } else {

                            statusText.setVisibility(View.VISIBLE);
                            statusText.setBackgroundColor(Color.RED);
                            statusText.setText("No se puede enviar el formulario, por favor revise su conexion a Internet.");

                        }


                    } else {

                        // Unlike the startup check, the fields stay enabled here, so the user can
                        // press send again once connected.
                        statusText.setBackgroundColor(Color.RED);
                        statusText.setText("Para usar la App necesita estar conectado a Internet");
                        statusText.setVisibility(View.VISIBLE);
                    }

                }

            }
        });

    }

}
