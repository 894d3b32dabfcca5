/*
 * Downloads route points as XML on a background thread and collects the lat and lng attributes of
 * each marker element into two parallel lists. load builds the request URL from hashed codes and a
 * time zone, opens a GET connection and passes the stream to parseXml, which appends to the lists
 * while walking the parser events. Callers poll pending and then read getLats and getLngs, which
 * return the live field lists themselves.
 */
package net.welsarel.carlosbeltran;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RouteLoader {

    private XmlPullParserFactory parserFactory;

    /**
     * Parallel lists: both adds happen together, so index i in lats and lngs is the same marker.
     * Entries are raw attribute strings and are null where a marker lacks that attribute.
     */
    private List<String> lats = new ArrayList<String>();
    private List<String> lngs = new ArrayList<String>();

    /**
     * Base address set by the constructor; load appends the query string to it.
     */
    private String url = "";
    /**
     * Volatile, so another thread sees it set after the list additions. Read the lists only once
     * it is false. A failed request or parse also sets it false, leaving the lists empty or
     * partial.
     */
    public volatile boolean pending = true;

    public RouteLoader(){

        url = MainActivity.urlScheme + "www.fleetwatch.example/clientes/consultas/" + MainActivity.appIdentifier + "/ruta_oficial_" + MainActivity.versionCode + ".php";

    }

    /**
     * Only marker start tags add entries. An exception stops the walk and leaves the markers read
     * so far in the lists, and pending is then cleared by load's finally.
     */
    private void parseXml(XmlPullParser parser){
        try {

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                // Null for TEXT events; it is dereferenced only in the START_TAG case, where the
                // attributes are readable.
                String nodeName = parser.getName();
                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        if (nodeName.equals("marker")) {

                            lats.add(parser.getAttributeValue(null, "lat"));
                            lngs.add(parser.getAttributeValue(null, "lng"));

                        }

                        break;

                    default:
                        break;

                }

                eventType = parser.next();

            }

            // Reached only after END_DOCUMENT, when every marker has been read.
            pending = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns each of the 16 digest bytes into two lowercase hex digits, giving 32 characters. For
     * byte 0xAB, (0xAB & 0xf0) >> 4 is 10, giving 'a', and 0xAB & 0x0f is 11, giving 'b'. The
     * masks also drop the sign that a byte carries. Returns null if MD5 is unavailable. getBytes
     * uses the platform default charset.
     */
    private static String md5Hex (String message) {

        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(message.getBytes());

            byte[] hash = md.digest();
            StringBuilder hex = new StringBuilder(hash.length * 2);

            for (byte aHash : hash) {
                hex.append(Character.forDigit((aHash & 0xf0) >> 4, 16));
                hex.append(Character.forDigit((aHash & 0x0f), 16));
            }
            digest = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    public List getLats(){

        return lats;
    }

    public List getLngs(){

        return lngs;
    }

    /**
     * Returns at once; the request and parse run on the new thread.
     */
    public void load(){

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    String prefix = MapaActivity.alarmPrefix;

                    String cip = md5Hex(MainActivity.segmentCodeR2 + prefix);
                    String pid = md5Hex(MainActivity.segmentCodeF2 + prefix);
                    String tok = md5Hex(MainActivity.segmentCodeG + prefix);
                    // The time zone is read from MainActivity here, and no coordinates are sent
                    // with this request. It is URL-encoded, since an id may hold a '+'.
                    String tzn = URLEncoder.encode(MainActivity.timeZoneId, "UTF-8");

                    url = url + "?cip=" + cip + "&pid=" + pid + "&tok=" + tok + "&tzn=" + tzn;

                    URL url_object = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();
                    connection.setReadTimeout(10000 /* milliseconds */ );
                    // A connect taking over 20 s, or a read stalling over 10 s, throws into the
                    // catch below.
                    connection.setConnectTimeout(20000 /* milliseconds */ );
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();

                    InputStream stream = connection.getInputStream();

                    parserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = parserFactory.newPullParser();
                    // With namespaces off, getName returns the tag name as written, which the
                    // "marker" test compares against.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser detect the charset from the stream.
                    parser.setInput(stream, null);
                    parseXml(parser);
                    stream.close();

                }catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    pending = false;
                }

            }

        });

        thread.start();

    }
}
