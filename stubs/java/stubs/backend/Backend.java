package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the tenant's API server (https://&lt;server&gt;/api/v6/...) and for the Google web
 * services that ApiUrls names (maps.googleapis.com). An HTTPS server on 127.0.0.1 whose state is
 * kept in memory, seeded at each start from the JSON data file (stubs/backend/data.json, or the
 * file named by -Dbackend.data). Sign-in checks the password and hands out the auth key that
 * later calls carry as the auth_key query; writes change what later reads return.
 *
 * The app's URLs stay as written: the run maps the host names to 127.0.0.1 with a JVM hosts file
 * (-Djdk.net.hosts.file=stubs/backend/hosts) and trusts the certificate of stubs/backend/keystore.p12
 * through -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 (password "stand-in").
 *
 * Start: Backend.start() in-process (returns the port; the app reaches it as the server
 * "tenant.example:&lt;port&gt;"), or main: java stubs.backend.Backend [port, default 443].
 * Endpoint groups register in MODULES; another group is one more entry there.
 */
public final class Backend {

    /** Route groups: each adds its routes with route()/open(). */
    private static final Runnable[] MODULES = {
            AccountApi::register, FleetApi::register, TripApi::register,
            VehicleCareApi::register, LimitApi::register, GoogleApi::register, TrackingApi::register,
            PubSubApi::register,
    };

    public interface Handler {
        /** Returns a JSONObject/JSONArray/String/byte[] (a file; status 200), a Reply, or throws Fail. */
        Object handle(Call call) throws Exception;
    }

    /** One request: method, path variables, query, body and the signed-in user. */
    public static final class Call {
        public final String method;
        public final List<String> vars = new ArrayList<>();
        public final Map<String, List<String>> query = new HashMap<>();
        public final String body;
        public final String host;
        public JSONObject user;

        Call(String method, String rawQuery, String body, String host) {
            this.method = method;
            this.body = body;
            this.host = host;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }
        }

        public String query(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        public long id(int index) {
            try {
                return Long.parseLong(vars.get(index));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not an id: " + vars.get(index));
            }
        }

        /** The body as a JSON object; an empty body is {}. */
        public JSONObject json() throws Fail {
            if (body == null || body.trim().isEmpty()) return new JSONObject();
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                throw new Fail(400, error("The request body is not valid JSON"));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** An answer with a status other than 200. */
    public static final class Reply {
        final int status;
        final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A refused request: status and JSON body. */
    public static final class Fail extends Exception {
        final int status;
        final JSONObject body;

        public Fail(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(String method, Pattern pattern, boolean open, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.open = open;
            this.handler = handler;
        }
    }

    static final String API = "/api/v6/";
    private static final List<Route> routes = new ArrayList<>();
    private static final Map<String, Long> sessions = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;
    private static Store store;

    private Backend() {
    }

    /** Adds a route that needs a valid auth_key. A pattern without a leading "/" is under /api/v6/. */
    public static synchronized void route(String method, String pattern, Handler handler) {
        add(method, pattern, false, handler);
    }

    /** Adds a route that is reached without signing in. */
    public static synchronized void open(String method, String pattern, Handler handler) {
        add(method, pattern, true, handler);
    }

    private static void add(String method, String pattern, boolean open, Handler handler) {
        String path = pattern.startsWith("/") ? pattern : API + pattern;
        String regex = Pattern.quote(path).replaceAll("\\{\\w+}", "\\\\E([^/]+)\\\\Q");
        routes.add(new Route(method, Pattern.compile(regex), open, handler));
    }

    /** Starts on a free port and returns it. */
    public static int start() {
        return start(0);
    }

    /** Starts on the given port (0: a free one), seeded from the data file; returns the port. */
    public static synchronized int start(int port) {
        if (server != null) return server.getAddress().getPort();
        try {
            if (routes.isEmpty()) {
                for (Runnable module : MODULES) module.run();
            }
            String dataFile = System.getProperty("backend.data", "stubs/backend/data.json");
            store = new Store(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
            sessions.clear();

            String keystoreFile = System.getProperty("backend.keystore", Paths.get(dataFile).resolveSibling("keystore.p12").toString());
            char[] password = "stand-in".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(keystoreFile))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", Backend::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return server.getAddress().getPort();
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("backend did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The state of the running backend, for checks. */
    public static synchronized Store store() {
        return store;
    }

    /** Signs a user in and returns the new auth key. */
    static String newSession(long userId) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) key.append(String.format("%02x", b));
        sessions.put(key.toString(), userId);
        return key.toString();
    }

    static void endSession(String authKey) {
        sessions.remove(authKey);
    }

    /** The user of a valid auth key, or null. */
    static JSONObject sessionUser(String authKey) {
        Long userId = authKey == null ? null : sessions.get(authKey);
        return userId == null ? null : store.find("users", userId);
    }

    /** {"status":"error","message":...}, the error body the app's error model reads. */
    public static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("status", "error").put("message", message);
        } catch (Exception ignored) {
        }
        return o;
    }

    private static void serve(HttpExchange exchange) {
        int status;
        Object answer;
        try {
            byte[] in = readAll(exchange.getRequestBody());
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                    new String(in, StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Host"));
            Object result;
            synchronized (Backend.class) {
                result = dispatch(call, exchange.getRequestURI().getRawPath());
            }
            if (result instanceof Reply) {
                status = ((Reply) result).status;
                answer = ((Reply) result).body;
            } else {
                status = 200;
                answer = result;
            }
        } catch (Fail f) {
            status = f.status;
            answer = f.body;
        } catch (IllegalArgumentException e) {
            status = 422;
            answer = error(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = error(String.valueOf(e));
        }
        try {
            byte[] out = answer instanceof byte[] ? (byte[]) answer : (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream"
                    : answer instanceof JSONObject || answer instanceof JSONArray ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static Object dispatch(Call call, String path) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(call.method)) continue;
            for (int i = 1; i <= m.groupCount(); i++) call.vars.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            call.user = sessionUser(call.query("auth_key"));
            if (!route.open && call.user == null) {
                JSONObject body = error("You need to sign in before continuing.");
                body.put("error_description", new JSONObject());
                throw new Fail(401, body);
            }
            return route.handler.handle(call);
        }
        throw new Fail(pathKnown ? 405 : 404, error((pathKnown ? "Method not allowed: " : "Not found: ") + call.method + " " + path));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("backend listening on https://127.0.0.1:" + port + API);
        Thread.currentThread().join();
    }
}
