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

/**
 * Fetches alternate-route markers as XML on a background thread. pending turns false once the
 * whole document has been read, or the request or parse has failed.
 */
public class AlternateRouteLoader {

    private XmlPullParserFactory parserFactory;

    /**
     * Parallel lists: each marker adds one entry to all five, so index i in every list refers to
     * the same marker.
     */
    private List<String> names = new ArrayList<String>();
    private List<String> lats = new ArrayList<String>();
    private List<String> lngs = new ArrayList<String>();
    private List<String> departureDates = new ArrayList<String>();
    private List<String> departureTimes = new ArrayList<String>();

    private String url = "";
    /**
     * Volatile, so a reading thread sees it flip after the list additions made before it. Read the
     * lists only once it is false. A failed request or parse also sets it false.
     */
    public volatile boolean pending = true;

    public AlternateRouteLoader(){

        url = MainActivity.urlScheme + "www.fleetwatch.example/clientes/consultas/" + MainActivity.appIdentifier + "/ruta_alternativa_" + MainActivity.versionCode + ".php";

    }

    /**
     * Lowercase hex MD5 with two digits per byte, so 32 characters. Masking before the shift drops
     * the byte's sign: 0xA7 gives 'a' then '7'. Returns null if MD5 is unavailable. The text is
     * encoded with the platform default charset.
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

    /**
     * Returns the live list, not a copy; it keeps growing while load is running.
     */
    public List getLats(){

        return lats;
    }

    public void parseXml(XmlPullParser parser){
        try {

            int eventType = parser.getEventType();
            int currentMarker = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                // getName is null for TEXT events, but it is only dereferenced in the START_TAG
                // case, where a name and the attributes exist.
                String nodeName = parser.getName();

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        if (nodeName.equals("marker")) {

                            names.add(parser.getAttributeValue(null, "name"));
                            lats.add(parser.getAttributeValue(null, "lat"));
                            lngs.add(parser.getAttributeValue(null, "lng"));
                            departureDates.add(parser.getAttributeValue(null, "fechadisp"));
                            departureTimes.add(parser.getAttributeValue(null, "horadisp"));
                            currentMarker += 1;

                        }
                        break;

                    case XmlPullParser.TEXT:

                        parser.getText();
                        break;

                    default:
                        break;

                }

                eventType = parser.next();

            }

            // Skipped on an exception; load then sets pending false.
            pending = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public List getLngs(){

        return lngs;
    }

    public List getDepartureTimes(){

        return departureTimes;
    }

    public void load(){

        // The request and parse run off the calling thread, so load returns at once.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    String prefix = MapaActivity.alarmPrefix;

                    String cip = md5Hex(MainActivity.segmentCodeF + prefix);
                    String pid = md5Hex(MainActivity.segmentCodeM + prefix);
                    String tok = md5Hex(MainActivity.segmentCodeR + prefix);
                    String lat = MapaActivity.latitudeText;
                    String lng = MapaActivity.longitudeText;
                    String tzn = URLEncoder.encode(MapaActivity.timeZoneId, "UTF-8");

                    url = url + "?cip=" + cip + "&pid=" + pid + "&tok=" + tok + "&lat=" + lat + "&lng=" + lng + "&tzn=" + tzn;

                    URL url_object = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) url_object.openConnection();
                    // 10 s read timeout and 15 s connect timeout. Either failure lands in the
                    // catch below, and finally sets pending false.
                    connection.setReadTimeout(10000 /* milliseconds */);
                    connection.setConnectTimeout(15000 /* milliseconds */);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();

                    InputStream stream = connection.getInputStream();

                    parserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = parserFactory.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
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
