/*
 * Stand-in for the outside world: one server on 127.0.0.1:80 and :443 (TLS) answering by Host
 * header for the app's backend (Backend), Facebook Graph (Graph), Google reverse geocoding (here)
 * and PubNub (PubNub), with state in memory seeded from stubs/seed.json. System properties:
 * stubs.seed (default stubs/seed.json), stubs.keystore (default target/stubs.jks from
 * stubs/keystore.sh, password changeit). Clients need -Djdk.net.hosts.file=stubs/hosts
 * -Djavax.net.ssl.trustStore=target/stubs.jks -Djavax.net.ssl.trustStorePassword=changeit.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter PARSE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS]Z");
    private static StubServer sInstance;

    private final JsonObject mSeed;
    private final Graph mGraph;
    private final Backend mBackend;
    private final PubNub mPubNub;

    private StubServer(JsonObject seed) {
        mSeed = seed;
        mGraph = new Graph(seed);
        mPubNub = new PubNub();
        mBackend = new Backend(seed, mGraph, mPubNub);
        mPubNub.mBackend = mBackend;
    }

    /**
     * Starts the server once per JVM and returns it. A second class loader (a Robolectric sandbox)
     * finds the ports taken by the first start and gets an instance that serves nothing itself.
     */
    public static synchronized StubServer startOnce() throws Exception {
        if (sInstance == null) {
            System.setProperty("java.awt.headless", "true");
            Path seed = Path.of(System.getProperty("stubs.seed", "stubs/seed.json"));
            StubServer server = new StubServer(JsonParser.parseString(Files.readString(seed)).getAsJsonObject());
            try {
                server.listen();
                System.setProperty("stubs.running", "true");
            } catch (BindException e) {
                if (System.getProperty("stubs.running") == null) {
                    throw e;
                }
            }
            sInstance = server;
        }
        return sInstance;
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Stand-in server listening on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
        }
        // The servers' dispatcher threads take the daemon flag of the thread that starts them.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange ex) {
        try {
            Call c = new Call(ex);
            String host = String.valueOf(c.header("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            Reply r = host.equals("backend.service.example") ? mBackend.handle(c)
                    : host.equals("graph.facebook.com") ? mGraph.handle(c)
                    : host.equals("maps.googleapis.com") ? geocode(c)
                    : host.matches("pubsub(-\\d+)?\\.pubnub\\.com") ? mPubNub.handle(c)
                    : json(404, Map.of("error", "unknown host " + host));
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Google reverse geocoding (/maps/api/geocode/json?latlng=lat,lng): the nearest seed city. */
    private Reply geocode(Call c) {
        // A request without latlng makes the split give one empty string, so parsing throws and
        // handle answers 500, whereas Google's service answers such a request with status
        // INVALID_REQUEST.
        String[] latLng = c.q("latlng").split(",");
        JsonObject city = nearestCity(mSeed, Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        String name = str(city, "name"), state = str(city, "state"), country = str(city, "country_name");
        // The reply is always status OK with exactly one result, the nearest seed city however far
        // away, and the key parameter is never read; Google's service can answer ZERO_RESULTS,
        // usually lists several results and rejects requests without a valid key.
        return json(200, obj("status", "OK", "results", List.of(obj("formatted_address", name + ", " + country,
                "address_components", List.of(obj("long_name", name, "short_name", name, "types", List.of("locality", "political")),
                        obj("long_name", state, "short_name", state, "types", List.of("administrative_area_level_1", "political")),
                        obj("long_name", country, "short_name", str(city, "country"), "types", List.of("country", "political")))))));
    }

    static JsonObject nearestCity(JsonObject seed, double lat, double lng) {
        JsonObject best = null;
        for (JsonElement e : seed.getAsJsonArray("cities")) {
            JsonObject city = e.getAsJsonObject();
            if (best == null || km(lat, lng, city) < km(lat, lng, best)) {
                best = city;
            }
        }
        return best;
    }

    static double km(double lat, double lng, JsonObject place) {
        return km(lat, lng, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Message times: "yyyy-MM-dd'T'HH:mm:ss.SSSZ" in UTC. */
    static String millis(long time) {
        return MILLIS.format(java.time.Instant.ofEpochMilli(time));
    }

    /** Birthdays, event and Hello times: "yyyy-MM-dd'T'HH:mm:ssZ" in UTC. */
    static String seconds(long time) {
        return SECONDS.format(java.time.Instant.ofEpochMilli(time));
    }

    /** Either format back to epoch milliseconds, or -1 when it is neither (such as "0.0"). */
    static long parseTime(String s) {
        try {
            return OffsetDateTime.parse(s, PARSE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A generated PNG: one vertical band per key, coloured from the key, with a light disc on top. */
    static Reply png(int size, String... keys) throws IOException {
        size = Math.max(1, Math.min(size, 1024));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int n = Math.max(1, keys.length);
        for (int i = 0; i < n; i++) {
            String key = keys.length == 0 ? "" : keys[i];
            g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f));
            g.fillRect(i * size / n, 0, (i + 1) * size / n - i * size / n, size);
        }
        g.setColor(new Color(255, 255, 255, 100));
        g.fillOval(size / 4, size / 6, size / 2, size / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Percent-decoding that keeps '+' (none of the clients encodes a space as '+'). */
    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A JSON object from keys and values (any Gson can write); null values are left out. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
            }
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** One request as the handlers see it. */
    static final class Call {
        final HttpExchange mExchange;
        final String mMethod;
        final String mPath;
        final Map<String, String> mQuery = new HashMap<>();
        final byte[] mBody;

        Call(HttpExchange ex) throws IOException {
            mExchange = ex;
            mMethod = ex.getRequestMethod();
            mPath = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int i = pair.indexOf('=');
                    mQuery.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
                }
            }
            mBody = ex.getRequestBody().readAllBytes();
        }

        String q(String key) {
            return mQuery.getOrDefault(key, "");
        }

        String header(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            String s = new String(mBody, StandardCharsets.UTF_8).trim();
            return s.startsWith("{") ? JsonParser.parseString(s).getAsJsonObject() : new JsonObject();
        }

        /** This server's own origin as the client addressed it, e.g. http://backend.service.example. */
        String self() {
            return (mExchange instanceof HttpsExchange ? "https://" : "http://") + header("Host");
        }
    }

    record Reply(int status, String type, byte[] body) {
    }
}
