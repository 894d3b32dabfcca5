package net.welsarel.carlosbeltran;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * La clase StopsXmlLoader es la responsable de descargar el XML correspondiente a las
 * paradas oficiales utilizadas en la ruta.
 */
public class StopsXmlLoader {
    /**
     * Inicializa la instancia XmlPullParserFactory factory.
     */
    private XmlPullParserFactory factory;
    /**
     * Se inician las listas titles, latitudes, longitudes y comments.
     */
    private List<String> titles = new ArrayList<>(), latitudes = new ArrayList<>(),
            longitudes = new ArrayList<>(), comments = new ArrayList<>();
    /**
     * loadStops appends a query string to this field on every call. Call it once per instance, or
     * the parameters are sent twice.
     */
    private String url = "";

    /**
     * La bandera loading indica si se esta realizando la carga de las paradas;
     * pasa a false cuando se termina de recorrer el xml, o cuando la carga falla.
     */
    public volatile boolean loading = true;

    /**
     * Constructor del objeto de clase de descarga de paradas.
     */
    public StopsXmlLoader() {

        // Read once at construction, so later changes to these MainActivity fields are not seen.
        url = MainActivity.urlScheme+"www.tracking.example/clientes/consultas/"+MainActivity.appIdentifier+"/paradas_oficial_" + MainActivity.versionCode + ".php";
    }

    /**
     * El metodo parseXml() permite a la aplicacion recorrer los elementos descargados del xml.
     * @param parser es la instancia responsable de recorrer debido al parser y factory configurados para tal fin.
     */
    private void parseXml(XmlPullParser parser)
    {
        try
        {
            int eventType = parser.getEventType();
            if(eventType!=XmlPullParser.END_DOCUMENT) {
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text events, but it is only dereferenced in the START_TAG
                    // case.
                    String name = parser.getName();
                    switch (eventType) {

                        /**
                         * La etiqueta START_TAG del switch identifica la etiqueta marker del xml y entonces agrega
                         * sus atributos titulo, lat, lng y comentario respectivos a las listas.
                         */
                        case XmlPullParser.START_TAG:
                            if (name.equals("marker")) {
                                // The four lists are appended together, so index i in each refers
                                // to the same marker.
                                titles.add(parser.getAttributeValue(null, "titulo"));

                                latitudes.add(parser.getAttributeValue(null, "lat"));
                                longitudes.add(parser.getAttributeValue(null, "lng"));
                                comments.add(parser.getAttributeValue(null, "comentario"));
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            }
            // Only reached when parsing completes. If an exception is thrown, loadStops sets it.
            loading = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Genera el hash MD5 en hexadecimal del mensaje, o null si MD5 no esta disponible.
     */
    private static String md5Hex (String message) {
        MessageDigest m = null;
        String hash = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(message.getBytes());
            byte[] bytes = m.digest();
            StringBuilder hexString = new StringBuilder(bytes.length << 1);
            for (byte aByte : bytes) {
                hexString.append(Character.forDigit((aByte & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit(aByte & 0x0f, 16));
            }
            hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * El metodo getLatitudes() provee la respectiva lista de latitudes.
     * @return la lista latitudes
     */
    public List getLatitudes(){
        // These getters return the live lists, not copies. Check that loading is false first: the
        // volatile write after the last add makes those adds visible to the reader.
        return latitudes;
    }

    /**
     * El metodo getLongitudes() provee la respectiva lista de longitudes.
     * @return la lista longitudes
     */
    public List getLongitudes(){
        return longitudes;
    }

    /**
     * El metodo getTitles() provee la respectiva lista de titulos.
     * @return la lista titles
     */
    public List getTitles(){
        return titles;
    }

    /**
     * El metodo getComments() provee la respectiva lista de comentarios.
     * @return la lista comments
     */
    public List getComments(){
        return comments;
    }

    /**
     * El metodo loadStops() inicia un hilo secundario en el que se realiza la conexion con el servidor y se extrae la
     * informacion a las respectivas listas.
     */
    public void loadStops() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String prefix = MapaActivity.alarmPrefix;
                    // Each of the three values hashes a different prefix plus the same name,
                    // giving 32 hex characters each.
                    final String cip = md5Hex(MainActivity.segmentCodeA+prefix);
                    final String pid = md5Hex(MainActivity.segmentCodeB+prefix);
                    final String tok = md5Hex(MainActivity.segmentCodeC+prefix);
                    // The hashes are hex and need no URL encoding. The time-zone id is encoded, since
                    // it may hold a '+'.
                    url=url+"?cip="+cip+"&pid="+pid+"&tok="+tok+"&tzn="+java.net.URLEncoder.encode(MainActivity.timeZoneId, "UTF-8");

                    Log.i("MiXMLTag","XML RUTA URL COMPLETA: "+url);
                    java.net.URL url2 = new java.net.URL(url);
                    HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                    // 10-second read timeout and 20-second connect timeout. A failure ends in the
                    // catch, and finally sets loading false with the lists empty.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(20000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    // Throws for HTTP error statuses, which also ends with loading false and the
                    // lists empty.
                    InputStream stream = conn.getInputStream();

                    factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take the charset from the XML declaration.
                    parser.setInput(stream, null);

                    parseXml(parser);
                    // Closed only on the success path.
                    stream.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    loading = false;
                }
            }
        });
        thread.start();
    }
}
