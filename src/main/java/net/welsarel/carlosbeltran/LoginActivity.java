package net.welsarel.carlosbeltran;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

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
 * Esta clase maneja las conexiones de la aplicacion con el servidor para
 * solicitar el login.
 */
public class LoginActivity extends android.support.v7.a.f {

    /**
     * Se declara el objeto para la conexion a Google API.
     */
    private com.google.android.gms.common.api.c apiClient;

    /**
     * El metodo readStream permite a la aplicacion leer la respuesta del servidor de
     * acuerdo al Http Post enviado en este caso de la peticion del login.
     *
     * @param in es objeto que contiene el flujo de entrada con la
     *           respuesta del servidor.
     * @return el metodo readStream devuelve un String con la respuesta.
     */
    public static String readStream(InputStream in) {

        /**
         * El siguiente BufferedReader{@code reader} permite agregar buffer
         * al InputStream in y leerlo de acuerdo a cada linea almacenando
         * esa misma informacion en el StringBuilder{@code sb} y luego
         * se retorna todo el objeto sb como un String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        // Each line gets "\n", CRLF becomes LF, and an empty stream gives "".
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // readLine removes terminators, so "\n" is appended below.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read error stops reading; the partial text is returned.
            e.printStackTrace();
        } finally {

            /**
             * Al final se cierra el flujo de entrada.
             */
            try {
                // Only the caller's stream is closed; the wrapping reader holds nothing else open.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * El metodo requestLogin() se utiliza para solicitar la peticion al servidor
     * del login. Este método utiliza la clase OkHttpClient para el envio del
     * Http Post en las versiones de Android posteriores a la 15.
     * @param frase es el String que se concatena al token de paso.
     * @return el metodo requestLogin() devuelve un String con lo recolectado del
     * readStream de la respuesta del servidor.
     */
    public String requestLogin(String frase) {
        // The text "null" is the result when tokens is empty or the legacy post fails. A failed
        // task gives a real null.
        String result = "null";
        // The three parts are joined in this order. If all are empty, nothing is sent.
        String tokens = MainActivity.pendingToken + MainActivity.platformName + frase;
        String acceso = String.valueOf(MainActivity.loginRetryFlag);
        // Example: if versionCode is 3, the path ends in "/login_3.php".
        String URL = MainActivity.urlScheme + "www.tracking.example/clientes/consultas/" + MainActivity.appIdentifier + "/login_" + MainActivity.versionCode + ".php";
        if (tokens.length() > 0) {
            // API 16 and above use OkHttp on an AsyncTask. API 15 and below use the Apache client
            // on the calling thread.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                LoginTask loginTask = new LoginTask(MainActivity.appVersion, MainActivity.deviceName, MainActivity.macAddress, acceso, tokens);
                try {
                    // get() blocks until the task ends. Exceptions from the task, including any
                    // thrown while the form body is built, arrive as ExecutionException and give
                    // null.
                    result = (String) loginTask.execute(new String[]{URL}).get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    result = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            else{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(URL);
                try {
                    // Initial capacity only; five pairs are added.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    nameValuePairs.add(new BasicNameValuePair("version", MainActivity.appVersion));
                    nameValuePairs.add(new BasicNameValuePair("disp", MainActivity.deviceName));
                    nameValuePairs.add(new BasicNameValuePair("mac", MainActivity.macAddress));
                    nameValuePairs.add(new BasicNameValuePair("acceso", acceso));
                    // Both branches send tokens itself as passTok, without hashing.
                    nameValuePairs.add(new BasicNameValuePair("passTok", tokens));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);
                    // Each response line gets "\n", so the result ends with a newline.
                    result = readStream(response.getEntity().getContent());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reset to 1 after every call, including when nothing was sent because tokens was empty.
        MainActivity.loginRetryFlag = 1;
        return result;
    }

    /**
     * Posts the login form from a background thread. The caller's get() waits for its result.
     */
    private class LoginTask extends AsyncTask {
        /**
         * A new client is created for each task.
         */
        OkHttpClient httpClient = new OkHttpClient();
        String version;
        String disp;
        String mac;
        String acceso;
        String passToken;

        /**
         * El metodo LoginTask es el constructor de la clase con todos los
         * campos a enviar en el Http Post al servidor.
         * @param version es la version enviada en el login.
         * @param disp es el tipo del dispositivo.
         * @param mac es la direccion MAC o clave del dispositivo.
         * @param acceso es el indicador de acceso.
         * @param passToken es el token de paso.
         */
        public LoginTask(String version, String disp, String mac, String acceso, String passToken) {
            this.version = version;
            this.disp = disp;
            this.mac = mac;
            this.acceso = acceso;
            this.passToken = passToken;
        }

        /**
         * El metodo postRequest se utiliza para incluir los tags necesarios para
         * el envio del Http Post con el formato y los tags correspondientes
         * para el login.
         * @param params son los parametros correspondientes a las etiquetas que se
         *               envian en el Http Post.
         * @return Este metodo da una respuesta por parte del servidor de tipo String.
         */
        protected String postRequest(String... params) {
            FormBody body = new FormBody.Builder()
                    .add("version", this.version)
                    .add("disp", this.disp)
                    .add("mac", this.mac)
                    .add("acceso", this.acceso)
                    .add("passTok", this.passToken)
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
                    // Turns a non-2xx status into an exception so it gives null, after closing it.
                    responseObj.close();
                    throw new IOException("Unexpected code" + responseObj.toString());
                }
                // Reads the whole body and closes the response.
                response = responseObj.body().string();
            } catch (EOFException eofe) {
                // Se conserva la respuesta por defecto.
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because requestLogin passes a String[] to execute.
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
     * la Actividad Login y la indica de la pagina de la Actividad.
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
     * la Actividad Login y la indica de la pagina de la Actividad.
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
