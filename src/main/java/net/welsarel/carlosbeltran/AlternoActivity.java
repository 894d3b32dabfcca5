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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
 * Esta clase maneja las conexiones de la aplicacion con el servidor para la
 * consulta alterna.
 */
public class AlternoActivity extends android.support.v7.a.f {

    /**
     * Se declara el objeto para la conexion a Google API.
     */
    private com.google.android.gms.common.api.c apiClient;

    /**
     * El metodo readStream permite a la aplicacion leer la respuesta del servidor de
     * acuerdo al Http Post enviado.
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
        // Every line, including the last, gets "\n". CRLF endings become LF, and an empty stream
        // yields "".
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // readLine removes the line terminator, so it is added back below.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read error ends the loop; the text read so far is still returned.
            e.printStackTrace();
        } finally {

            /**
             * Al final se cierra el flujo de entrada.
             */
            try {
                // Only the stream passed in is closed. The reader wraps it, so nothing else holds
                // an open resource.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * El metodo md5Hex() permite generar un String hasheado {@code hashText}
     * en hexadecimal a partir de otro String con MD5.
     * @param txt es el String que quiere Hashearse
     * @return el metodo md5Hex() devuelve un String, o null si MD5 no esta disponible
     */
    private static String md5Hex(String txt) {
        MessageDigest m = null;
        String hashText = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.reset();
            // getBytes uses the platform default charset, so the hash depends on that encoding for
            // non-ASCII text.
            m.update(txt.getBytes());
            byte[] bytes = m.digest();
            // Two hex characters per byte: a 16-byte MD5 digest gives 32 characters.
            StringBuilder hexString = new StringBuilder(bytes.length << 1);
            for (byte aByte : bytes) {
                // The high nibble comes first and digits are lowercase. The mask drops sign bits,
                // so (byte)0xF3 gives "f3", not a negative value.
                hexString.append(Character.forDigit((aByte & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit(aByte & 0x0f, 16));
            }
            hashText = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Falls through and returns null.
            e.printStackTrace();
        }
        return hashText;
    }

    /**
     * El metodo requestAlternate() se utiliza para enviar la peticion alterna al servidor.
     * Este método utiliza la clase OkHttpClient para el envio del Http Post
     * en las versiones de Android posteriores a la 15.
     * @param frase es el String que se concatena al token de paso.
     * @return el metodo requestAlternate() devuelve un String con lo recolectado del
     * readStream de la respuesta del servidor.
     */
    public String requestAlternate(String frase) {
        // The text "null" is returned, not a null reference, when tokens is empty or the legacy
        // request fails. A failed background task returns a real null instead, so callers must
        // handle both.
        String result = "null";
        // The three parts are joined in this order. The request is sent only if at least one of
        // them is non-empty.
        String tokens = MainActivity.pendingToken + MainActivity.platformName + frase;
        // The current retry flag is sent as "acceso". This method leaves
        // MainActivity.loginRetryFlag unchanged.
        String acceso = String.valueOf(MainActivity.loginRetryFlag);
        // Example: if versionCode is 3, the path ends in "/alterno_3.php".
        String URL = MainActivity.urlScheme + "www.tracking.example/clientes/consultas/" + MainActivity.appIdentifier + "/alterno_" + MainActivity.versionCode + ".php";
        // If all three parts are empty, nothing is sent and result stays "null".
        if (tokens.length() > 0) {
            Log.i("MiFormTag", "Version:" + MainActivity.appVersion);
            Log.i("MiFormTag", "Disp:" + MainActivity.deviceName);
            Log.i("MiFormTag", "MAC:" + MainActivity.macAddress);
            Log.i("MiFormTag", "Flag Ini:" + acceso);
            // API 16 and above post through OkHttp on an AsyncTask. API 15 and below post through
            // the Apache client on the calling thread.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                AlternoTask alternoTask = new AlternoTask(MainActivity.appVersion, MainActivity.deviceName, MainActivity.macAddress, acceso, tokens);
                try {
                    // get() blocks the caller until the task finishes, so this method is
                    // synchronous in both branches. ExecutionException includes anything thrown
                    // while the form body is built, because that happens outside the task's try.
                    result = (String) alternoTask.execute(new String[]{URL}).get();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    result = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            else{
                // Only this branch sends the 32-character MD5 hex of tokens as passTok. The task
                // branch is given tokens unchanged.
                String md5pass = md5Hex(tokens);
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(URL);
                try {
                    // The 6 is only an initial capacity; five pairs are added.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                    nameValuePairs.add(new BasicNameValuePair("version", MainActivity.appVersion));
                    nameValuePairs.add(new BasicNameValuePair("disp", MainActivity.deviceName));
                    nameValuePairs.add(new BasicNameValuePair("mac", MainActivity.macAddress));
                    nameValuePairs.add(new BasicNameValuePair("acceso", acceso));
                    nameValuePairs.add(new BasicNameValuePair("passTok", md5pass));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httppost);
                    // The body is read line by line, so the result ends with "\n" even if the
                    // server sent no final newline.
                    result = readStream(response.getEntity().getContent());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * La clase AlternoTask se utiliza para poder crear un hilo secundario al de la interface
     * de usuario.
     */
    private class AlternoTask extends AsyncTask {
        /**
         * Each task builds its own OkHttpClient, so nothing is shared between requests.
         */
        OkHttpClient httpClient = new OkHttpClient();
        String version;
        String disp;
        String mac;
        String acceso;
        String passToken;

        public AlternoTask(String version, String disp, String mac, String acceso, String passToken) {
            this.version = version;
            this.disp = disp;
            this.mac = mac;
            this.acceso = acceso;
            this.passToken = passToken;
        }

        /**
         * El metodo postRequest se utiliza para incluir los tags necesarios para
         * el envio del Http Post con el formato y los tags correspondientes.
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
            // "lagInternet" survives only an EOFException. Every other failure, including a
            // non-2xx status, returns null.
            String response = "lagInternet";
            try {
                Response responseObj = this.httpClient.newCall(request).execute();
                if (!responseObj.isSuccessful()) {
                    // A non-2xx status is closed and turned into an exception so it ends up in the
                    // generic catch with a null result.
                    responseObj.close();
                    throw new IOException("Unexpected code" + responseObj.toString());
                }
                // string() reads the whole body into memory and closes the response.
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
            // execute was given a String[], and AsyncTask passes that same array here, so the cast
            // holds. An Object[] would throw ClassCastException.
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
     * la Actividad Alterno y la indica de la pagina de la Actividad.
     */
    @Override
    public void onStart() {
        super.onStart();
        apiClient.e();

        // Built with the same type, title and URIs as in onStop; change both together.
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
     * la Actividad Alterno y la indica de la pagina de la Actividad.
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
