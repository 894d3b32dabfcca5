package net.welsarel.carlosbeltran;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * El clase ContactFormActivity maneja la conexion de la aplicacion en caso de ser
 * necesario contactar al servidor a traves del formulario de contactos.
 */
public class ContactFormActivity extends android.support.v7.a.f {

    /**
     * Se declara el objeto {@code apiClient} para la conexion a la API de Google.
     */
    private com.google.android.gms.common.api.c apiClient;

    /**
     * El metodo readStream permite a la aplicacion leer la respuesta del servidor de
     * acuerdo al Http Post enviado en este caso del formulario de contactos.
     * @param in es objeto que contiene el flujo de entrada con la
     *           respuesta del servidor.
     * @return el metodo readStream devuelve un String con la respuesta.
     */
    public static String readStream(InputStream in) {

        /**
         * La siguiente instancia de un Buffered Reader la variable
         * {@code reader} permite almacenar el InputStream {@code in} en un
         * buffer pera entonces ir leyendo linea por linea.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        /**
         * La instancia de un StringBuilder la variable {@code sb} permite
         * agregar cada una de las lineas generadas por el {@code reader}
         */
        StringBuilder sb = new StringBuilder();
        // Same rules as the other readStream: each line gets "\n", CRLF becomes LF, and an empty
        // stream gives "".
        String line;
        try {
            // readLine removes line terminators, so "\n" is added back below.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read error ends the loop; the partial text is still returned.
            e.printStackTrace();
        } finally {

            /**
             * Al final se cierra el flujo de entrada.
             */
            try {
                // Only the stream passed in is closed. The wrapping reader holds nothing else
                // open.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * El metodo sendContactForm se utiliza para solicitar la peticion al servidor
     * para el envio de un mensaje a traves del formulario de contacto,
     * utilizando la clase OkHttpClient para el envio del Http Post
     * en las versiones de Android posteriores a la 15.
     * @param nam es el String del nombre incluido en el formulario de contacto.
     * @param tel es el String del telefono incluido en el formulario de contacto.
     * @param ema es el String del email incluido en el formulario de contacto.
     * @param mens es el String del mensaje incluido en el formulario de contacto.
     * @return el metodo sendContactForm() devuelve un String con lo recolectado del
     * readStream de la respuesta del servidor.
     */
    public String sendContactForm(String nam, String tel, String ema, String mens) {
        // Coordinates are turned into text with String.valueOf so they can be sent as form fields.
        String latc = String.valueOf(MainActivity.lastLatitude);
        String lonc = String.valueOf(MainActivity.lastLongitude);
        String URL = MainActivity.urlScheme + "www.tracking.example/clientes/consultas/" + MainActivity.appIdentifier + "/contactanos.php";
        // Left unassigned here; each branch sets it before use.
        String result;
        // API 16 and above post through OkHttp on an AsyncTask. API 15 and below use the Apache
        // client on the calling thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ContactTask contactTask = new ContactTask(MainActivity.deviceName, MainActivity.macAddress, latc, lonc, nam, tel, ema, mens);
            try {
                // get() blocks until the task finishes. Any exception from the task, including one
                // thrown while the form body is built, arrives as ExecutionException and gives
                // null.
                result = (String) contactTask.execute(new String[]{URL}).get();
            } catch (ExecutionException e) {
                e.printStackTrace();
                result = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = null;
            }
        } else {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(URL);
            // In the legacy branch the default is the text "null", unlike the null reference from
            // a failed task.
            result = "null";
            try {
                // Eight pairs, in the same order and with the same names as ContactTask's form
                // body.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
                nameValuePairs.add(new BasicNameValuePair("disp", MainActivity.deviceName));
                nameValuePairs.add(new BasicNameValuePair("mac", MainActivity.macAddress));
                nameValuePairs.add(new BasicNameValuePair("lat", latc));
                nameValuePairs.add(new BasicNameValuePair("lon", lonc));
                nameValuePairs.add(new BasicNameValuePair("nombre", nam));
                nameValuePairs.add(new BasicNameValuePair("telefono", tel));
                nameValuePairs.add(new BasicNameValuePair("email", ema));
                nameValuePairs.add(new BasicNameValuePair("comentario", mens));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                String url_content = readStream(response.getEntity().getContent());
                // The response is logged only in the legacy branch.
                Log.i("connContactanosTag", "CONN SERVIDOR: Http Post Respuesta> " + url_content);
                result = url_content;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reset to 1 after every attempt, whether it succeeded or failed, and only after the
        // blocking call returns.
        MainActivity.contactRetryFlag = 1;
        return result;
    }

    /**
     * La clase ContactTask se utiliza para poder crear un hilo secundario al de la interface
     * de usuario.
     */
    private class ContactTask extends AsyncTask {

        /**
         * Each task creates its own client; nothing is shared between submissions.
         */
        OkHttpClient httpClient = new OkHttpClient();
        String disp;
        String mac;
        String lat;
        String lon;
        String nombre;
        String phone;
        String email;
        String comment;

        /**
         * El metodo ContactTask es el constructor de la clase con todos los
         * campos a enviar en el Http Post al servidor.
         * @param disp es el tipo del dispositivo.
         * @param mac es la direccion MAC o clave del dispositivo.
         * @param lat es la latitud del ultimo estado de ubicacion en la memoria
         * del dispositivo.
         * @param lon es la longitud del ultimo estado de ubicacion en la memoria
         * del dispositivo.
         * @param nombre es el String del nombre del contacto.
         * @param telefono es el String del telefono del contacto.
         * @param email es el String del email del contacto.
         * @param comentario es el String del comentario o solicitud del contacto.
         */
        public ContactTask(String disp, String mac, String lat, String lon, String nombre, String telefono, String email, String comentario) {
            this.disp = disp;
            this.mac = mac;
            this.lat = lat;
            this.lon = lon;
            this.nombre = nombre;
            // The phone and comment fields have English names, but they are sent under "telefono"
            // and "comentario".
            this.phone = telefono;
            this.email = email;
            this.comment = comentario;
        }

        /**
         * El metodo postRequest se utiliza para incluir los tags necesarios para
         * el envio del Http Post con el formato y los tags correspondientes para
         * el envio del mensaje del formulario de contactos.
         * @param params son los parametros correspondientes a las etiquetas que se
         *               envian en el Http Post.
         * @return Este metodo da una respuesta por parte del servidor de tipo String.
         */
        protected String postRequest(String... params) {
            // Field names and order match the legacy branch of sendContactForm, so the server gets
            // the same form on every API level.
            FormBody body = new FormBody.Builder()
                    .add("disp", this.disp)
                    .add("mac", this.mac)
                    .add("lat", this.lat)
                    .add("lon", this.lon)
                    .add("nombre", this.nombre)
                    .add("telefono", this.phone)
                    .add("email", this.email)
                    .add("comentario", this.comment)
                    .build();
            Request request = new Request.Builder()
                    .url(params[0])
                    .post(body)
                    .build();
            // "lagInternet" is kept only for an EOFException. Other failures, including non-2xx
            // statuses, return null.
            String response = "lagInternet";
            try {
                Response responseObj = this.httpClient.newCall(request).execute();
                if (!responseObj.isSuccessful()) {
                    // Closes non-2xx responses and forces them into the generic catch, so they
                    // return null.
                    responseObj.close();
                    throw new IOException("Unexpected code" + responseObj.toString());
                }
                // string() reads the whole body and closes the response.
                response = responseObj.body().string();
            } catch (EOFException eofe) {
                // Se conserva la respuesta por defecto.
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        /**
         * El metodo doInBackgroud hace en AsyncTask la llamada al metodo postRequest para
         * realizar el envio del Http Post.
         * @param params contiene la URL del servidor.
         * @return la respuesta del servidor.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because sendContactForm passes a String[] to execute. Any other array
            // type would throw ClassCastException.
            return postRequest((String[]) params);
        }

    }

    /**
     * El metodo OnCreate crea la instancia del objeto apiClient que contiene dentro
     * la API de servicios de Google para esta actividad.
     * @param savedInstanceState is the object with the State of this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new com.google.android.gms.common.api.c.a_2(this).a(com.google.android.gms.a.b.a).b();
    }

    /**
     * El metodo onStart conecta la instancia de la API de Google con el cliente para
     * la Actividad ContactForm y la indica de la pagina de la Actividad.
     */
    @Override
    public void onStart() {
        super.onStart();
        apiClient.e();
        // Same type, title and URIs as in onStop; change both together.
        com.google.android.gms.a.a_2 viewAction = com.google.android.gms.a.a_2.a(
                "http://schema.org/ViewAction",
                "connServidor Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.example.seguimiento/http/host/path")
        );
        com.google.android.gms.a.b.c.a(apiClient, viewAction);
    }

    /**
     * El metodo onStop desconecta la instancia de la API de Google con el cliente para
     * la Actividad ContactForm y la indica de la pagina de la Actividad.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Same values as in onStart.
        com.google.android.gms.a.a_2 viewAction = com.google.android.gms.a.a_2.a(
                "http://schema.org/ViewAction",
                "connServidor Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.example.seguimiento/http/host/path")
        );
        com.google.android.gms.a.b.c.b(apiClient, viewAction);
        apiClient.g();
    }
}
