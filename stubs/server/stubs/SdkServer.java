package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the SDK's server (statistics, account, login, pay-failure report and WeChat pay
 * order), which is the game maker's own service. It listens on 127.0.0.1 at the port of the
 * manifest's FN_CGI_PREFIX, keeps every form posted to it for the start command and the tests
 * to read, and works each answer out from what was posted. It marks nothing paid: an order
 * only gets its prepay fields.
 */
public class SdkServer {

    /** One form posted to the server. */
    public static class Request {
        public final String path;
        public final Map<String, String> form;

        Request(String path, Map<String, String> form) {
            this.path = path;
            this.form = form;
        }

        @Override
        public String toString() {
            return "POST " + path + " " + form;
        }
    }

    private static final Set<String> PATHS = Set.of("/box/stats_sdk_new", "/box/app/account",
            "/box/app/login", "/box/app/payfail", "/wxpay/v2/app_order");

    private static SdkServer instance;

    /** The manifest's FN_CGI_PREFIX, where this server listens. */
    public final String prefix;

    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final Set<String> knownGuids = ConcurrentHashMap.newKeySet();
    private final Set<String> openIdReported = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private int orders;

    /**
     * Starts the server once per JVM at the port that the manifest named in Robolectric's
     * test_config.properties gives to FN_CGI_PREFIX.
     */
    public static synchronized SdkServer start() throws IOException {
        if (instance == null) {
            Properties config = new Properties();
            try (InputStream in = SdkServer.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
                config.load(in);
            }
            String manifest = new String(Files.readAllBytes(Paths.get(config.getProperty("android_merged_manifest"))),
                    StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"FN_CGI_PREFIX\"\\s+android:value=\"([^\"]+)\"").matcher(manifest);
            if (!m.find()) {
                throw new IOException("FN_CGI_PREFIX missing from " + config.getProperty("android_merged_manifest"));
            }
            instance = new SdkServer(m.group(1));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(instance.prefix).getPort()), 0);
            http.createContext("/", instance::handle);
            http.start();
        }
        return instance;
    }

    private SdkServer(String prefix) {
        this.prefix = prefix;
    }

    public List<Request> received() {
        return Collections.unmodifiableList(received);
    }

    public void clear() {
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!PATHS.contains(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        received.add(new Request(path, form));

        JSONObject reply = new JSONObject();
        try {
            reply.put("ret", 0);
            String guid = String.valueOf(form.get("guid"));
            switch (path) {
                case "/box/stats_sdk_new":
                    if ("openId".equals(form.get("report_type"))) {
                        openIdReported.add(guid);
                    }
                    break;
                case "/box/app/account":
                    reply.put("data", new JSONObject()
                            .put("is_new", knownGuids.add(guid))
                            .put("is_reported_openid", openIdReported.contains(guid)));
                    break;
                case "/box/app/login":
                    String code = form.getOrDefault("auth_code", "");
                    String who = code.isEmpty() ? "guest:" + guid : "wx:" + code;
                    JSONObject user = new JSONObject()
                            .put("openid", "o" + hash(who))
                            .put("union_id", "u" + hash("union/" + who))
                            .put("mini_openid", "m" + hash("mini/" + who))
                            .put("guestid", "g" + hash(guid));
                    users.put(guid, user);
                    reply.put("data", user);
                    break;
                case "/box/app/payfail":
                    // Answers with the user it knows for that guid.
                    JSONObject known = users.get(guid);
                    if (known == null) {
                        reply.put("ret", 1).put("msg", "unknown guid");
                    } else {
                        reply.put("data", known);
                    }
                    break;
                case "/wxpay/v2/app_order":
                    reply.put("data", prepay(form));
                    break;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The prepay fields of an unpaid order, made from the posted order. */
    private synchronized JSONObject prepay(Map<String, String> order) throws JSONException {
        int number = ++orders;
        String prepayId = "wx" + hash(order.get("game_appid") + order.get("game_openid") + order.get("pid")
                + order.get("price") + order.get("params") + number);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("appid", order.get("game_appid"));
        fields.put("noncestr", hash(prepayId + System.nanoTime()));
        fields.put("package", "Sign=WXPay");
        fields.put("partnerid", "p" + hash(String.valueOf(order.get("game_appid"))).substring(0, 10));
        fields.put("prepayid", prepayId);
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        JSONObject data = new JSONObject(fields);
        data.put("sign", hash(fields.toString()).toUpperCase());
        data.put("extData", order.getOrDefault("params", ""));
        return data;
    }

    private static String hash(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
