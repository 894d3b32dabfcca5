/*
 * Serves every request under the app's query path from one handler, which reads the data rows
 * again on each request and picks its reply by the last path segment with the app's version
 * suffix. Unknown names get 404, a fail row matching the found prefix gets 500, and an empty reply
 * gets a 200 with no body. Login looks up vehicle rows by passTok, and a drop row cuts the
 * connection after the headers. Route and stop replies use the vehicle whose twelfth record field,
 * MD5-hashed after each segment code, matches cip, pid and tok.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.welsarel.carlosbeltran.MainActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the tracking company's web server, which the app reaches at www.tracking.example
 * and www.fleetwatch.example: the JDK's HttpsServer on 127.0.0.1:443, with the certificate that
 * the build makes (target/tracking-server.p12). Every answer is worked out from the request and
 * the rows of tracking-data.txt beside this file. stubs/hosts points both names at this machine.
 */
public final class TrackingServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Path DATA = Paths.get("stubs/server/tracking-data.txt");
    /** Each message that contactanos.php receives is appended here. */
    public static final Path MESSAGES = Paths.get("target/contactanos.log");
    private static HttpsServer server;

    private TrackingServer() {
    }

    /** Starts the server once in this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tracking-server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/clientes/consultas/" + MainActivity.appIdentifier + "/", TrackingServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String version = "_" + MainActivity.versionCode + ".php";
        Map<String, String> fields = parse("POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        List<String[]> rows = rows();
        String reply;
        if (name.equals("login" + version)) {
            String passTok = fields.get("passTok");
            if (find(rows, "drop", passTok) != null) {
                // Headers go out, then the connection closes before the body.
                exchange.sendResponseHeaders(200, 0);
                throw new IOException("connection dropped for " + passTok);
            }
            reply = login(find(rows, "vehicle", passTok), fields.get("mac"));
        } else if (name.equals("alterno" + version)) {
            String[] row = find(rows, "alterno", fields.get("passTok"));
            reply = row == null ? "" : row[2];
        } else if (name.equals("ruta_alternativa" + version)) {
            reply = markers(rows, fields, "route", new String[]{MainActivity.segmentCodeF, MainActivity.segmentCodeM,
                    MainActivity.segmentCodeR}, "name", "lat", "lng", "fechadisp", "horadisp");
        } else if (name.equals("ruta_oficial" + version)) {
            reply = markers(rows, fields, "official", new String[]{MainActivity.segmentCodeR2, MainActivity.segmentCodeF2,
                    MainActivity.segmentCodeG}, "lat", "lng");
        } else if (name.equals("paradas_oficial" + version)) {
            reply = markers(rows, fields, "stop", new String[]{MainActivity.segmentCodeA, MainActivity.segmentCodeB,
                    MainActivity.segmentCodeC}, "titulo", "lat", "lng", "comentario");
        } else if (name.equals("contactanos.php")) {
            reply = contact(fields);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String login(String[] vehicle, String mac) {
        if (vehicle == null) return "ex001";
        if (!vehicle[2].equals("1")) return "ex002";
        if (!vehicle[3].equals("*") && !vehicle[3].equals(mac)) return "ex003";
        return vehicle[4];
    }

    /**
     * The markers of the vehicle whose alarm prefix, after each segment code, hashes to cip, pid
     * and tok; an empty list when none does, and null (an error status) when a fail row names it.
     */
    private static String markers(List<String[]> rows, Map<String, String> query, String kind, String[] codes,
                                  String... attributes) {
        String prefix = null;
        for (String[] row : rows) {
            String[] record = row[0].equals("vehicle") ? row[4].split(",") : new String[0];
            if (record.length > 11 && md5(codes[0] + record[11]).equals(query.get("cip"))
                    && md5(codes[1] + record[11]).equals(query.get("pid"))
                    && md5(codes[2] + record[11]).equals(query.get("tok"))) {
                prefix = record[11];
            }
        }
        if (find(rows, "fail", prefix) != null) return null;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<markers>\n");
        for (String[] row : rows) {
            if (row[0].equals(kind) && row[1].equals(prefix)) {
                xml.append("<marker");
                for (int i = 0; i < attributes.length; i++) {
                    xml.append(' ').append(attributes[i]).append("=\"").append(row[i + 2]).append('"');
                }
                xml.append("></marker>\n");
            }
        }
        return xml.append("</markers>\n").toString();
    }

    private static String contact(Map<String, String> form) throws IOException {
        for (String field : new String[]{"nombre", "telefono", "comentario"}) {
            String value = form.get(field);
            if (value == null || value.trim().isEmpty()) return "cong002";
        }
        Files.createDirectories(MESSAGES.getParent());
        Files.write(MESSAGES, (form + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "cong001";
    }

    private static String[] find(List<String[]> rows, String kind, String key) {
        for (String[] row : rows) {
            if (row[0].equals(kind) && row[1].equals(key)) return row;
        }
        return null;
    }

    private static List<String[]> rows() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\|"));
        }
        return rows;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
