package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's servers, which cannot be reached from here: the event and log
 * collector, attribution, deferred deep link, global config and remote config. One HTTP server on
 * 127.0.0.1 (port chosen at start) that stores what it receives and answers from that and from
 * what its caller put in it (clicks, remote config values, global settings). Not part of the app:
 * tests and the SDK example start it and point the SDK at baseUrl() through the SDK's custom
 * domain setting (receiverDomain = ruleDomain = baseUrl()).
 */
public class SdkServerStub {

    public static final String EVENTS = "datareceiver/receive/v1/api";
    public static final String DEBUG_EVENTS = "datareceiver/receive/v1/debugApi";
    public static final String ATTRIBUTION = "receiver/api/sdk/attr/v3";
    public static final String DEFERRED_DEEPLINK = "receiver/api/sdk/deeplink";
    public static final String REMOTE_CONFIG = "rule/config/get";
    public static final String GLOBAL_CONFIG = "rule/config/global/info";

    /**
     * One request as it arrived: path (without the leading "/"), the first value of each header,
     * the body as JSONObject, JSONArray or (when it is not JSON) String, and the arrival time.
     */
    public static final class Received {
        public final String path;
        public final Map<String, String> headers;
        public final Object body;
        public final long time;

        Received(String path, Map<String, String> headers, Object body, long time) {
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.time = time;
        }

        public String header(String name) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }
    }

    private static final class StoredEvent {
        final JSONObject event;
        final long time;

        StoredEvent(JSONObject event, long time) {
            this.event = event;
            this.time = time;
        }
    }

    private HttpServer server;
    private final List<Received> received = new ArrayList<>();
    /** Events by appkey + "\n" + distinct id, in arrival order. */
    private final Map<String, List<StoredEvent>> events = new LinkedHashMap<>();
    private final List<JSONObject> clicks = new ArrayList<>();
    /** The click each device consumed through a deferred deep link, by appkey + "\n" + distinct id. */
    private final Map<String, JSONObject> matchedClicks = new HashMap<>();
    /** Remote config params by appkey ("" = for any appkey), and the version of each set. */
    private final Map<String, JSONArray> remoteConfigs = new HashMap<>();
    private final Map<String, Integer> remoteConfigVersions = new HashMap<>();
    private int remoteConfigUpdates;
    private JSONObject globalConfig = new JSONObject();

    public synchronized SdkServerStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A tracking-link click: turl_id, sedp_link, sedp_urlscheme and optionally _gaid, _android_id,
     * _distinct_id naming the device it belongs to (none given: any device).
     */
    public synchronized void putClick(JSONObject click) {
        clicks.add(click);
    }

    /** The params served for appKey (null: for any appkey without its own set). */
    public synchronized void putRemoteConfig(String appKey, JSONArray params) {
        String key = appKey == null ? "" : appKey;
        remoteConfigs.put(key, params);
        remoteConfigVersions.put(key, ++remoteConfigUpdates);
    }

    /** The global settings served, e.g. {"attRetryLimit":3}. */
    public synchronized void putGlobalConfig(JSONObject settings) {
        globalConfig = settings;
    }

    /** The requests received on path (with or without the leading "/"), in arrival order. */
    public synchronized List<Received> received(String path) {
        String wanted = path.startsWith("/") ? path.substring(1) : path;
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(wanted)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The events stored for appKey, all devices, in arrival order. */
    public synchronized List<JSONObject> events(String appKey) {
        List<JSONObject> result = new ArrayList<>();
        for (List<StoredEvent> list : events.values()) {
            for (StoredEvent stored : list) {
                if (stored.event.optString("_appkey").equals(appKey)) {
                    result.add(stored.event);
                }
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (!header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Object body = parse(text);
            Received request = new Received(path, headers, body, System.currentTimeMillis());
            synchronized (this) {
                received.add(request);
                switch (path) {
                    case EVENTS:
                    case DEBUG_EVENTS:
                        if (!(body instanceof JSONArray)) {
                            status = 400;
                            answer = new JSONObject().put("error", "body is not a JSON array").toString();
                        } else {
                            answer = storeEvents((JSONArray) body, request.time).toString();
                        }
                        break;
                    case ATTRIBUTION:
                        answer = attribution(request).toString();
                        break;
                    case DEFERRED_DEEPLINK:
                        answer = deferredDeeplink(request).toString();
                        break;
                    case REMOTE_CONFIG:
                        answer = remoteConfig(request).toString();
                        break;
                    case GLOBAL_CONFIG:
                        answer = new JSONObject().put("status", 0).put("data", globalConfig).toString();
                        break;
                    default:
                        status = 404;
                        answer = new JSONObject().put("error", "no such endpoint: " + path).toString();
                        break;
                }
            }
        } catch (JSONException e) {
            status = 500;
            answer = "{}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject storeEvents(JSONArray batch, long time) throws JSONException {
        int count = 0;
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.optJSONObject(i);
            if (event != null) {
                events.computeIfAbsent(device(event), k -> new ArrayList<>()).add(new StoredEvent(event, time));
                count++;
            }
        }
        return new JSONObject().put("status", 0).put("count", count);
    }

    private JSONObject attribution(Received request) throws JSONException {
        JSONObject body = request.body instanceof JSONObject ? (JSONObject) request.body : new JSONObject();
        if (!signed(request) || body.optString("_appkey").isEmpty() || body.optString("_distinct_id").isEmpty()) {
            return new JSONObject().put("status", 1001);
        }
        StoredEvent install = null;
        for (StoredEvent stored : events.getOrDefault(device(body), new ArrayList<>())) {
            if ("_appInstall".equals(stored.event.optString("_event_name"))) {
                install = stored;
                break;
            }
        }
        JSONObject data = new JSONObject();
        if (install != null) {
            JSONObject properties = install.event.optJSONObject("properties");
            JSONObject click = matchedClicks.get(device(body));
            data.put("_distinct_id", body.optString("_distinct_id"));
            data.put("_channel", properties == null ? "" : properties.optString("_channel"));
            data.putOpt("_install_referrer", properties == null ? null : properties.opt("_install_referrer"));
            data.putOpt("_turl_id", click == null ? null : click.opt("turl_id"));
            data.putOpt("_sedp_link", click == null ? null : click.opt("sedp_link"));
            data.put("_install_time", install.time);
        }
        return new JSONObject().put("status", 0).put("data", data);
    }

    private JSONObject deferredDeeplink(Received request) throws JSONException {
        JSONObject body = request.body instanceof JSONObject ? (JSONObject) request.body : new JSONObject();
        if (!signed(request) || body.optString("_appkey").isEmpty()) {
            return new JSONObject().put("status", 1);
        }
        for (int i = clicks.size() - 1; i >= 0; i--) {
            JSONObject click = clicks.get(i);
            if (matches(click, body, "_gaid") && matches(click, body, "_android_id")
                    && matches(click, body, "_distinct_id")) {
                clicks.remove(i);
                matchedClicks.put(device(body), click);
                JSONObject data = new JSONObject()
                        .put("sedp_link", click.optString("sedp_link"))
                        .put("sedp_urlscheme", click.optString("sedp_urlscheme"))
                        .put("turl_id", click.optString("turl_id"));
                return new JSONObject().put("status", 0).put("sedp_status", true).put("data", data);
            }
        }
        return new JSONObject().put("status", 0).put("sedp_status", false);
    }

    private JSONObject remoteConfig(Received request) throws JSONException {
        JSONObject body = request.body instanceof JSONObject ? (JSONObject) request.body : new JSONObject();
        String key = body.optString("_appkey");
        if (!remoteConfigs.containsKey(key)) {
            key = "";
        }
        JSONArray params = remoteConfigs.getOrDefault(key, new JSONArray());
        JSONObject data = new JSONObject()
                .put("_combination_id", String.valueOf(remoteConfigVersions.getOrDefault(key, 0)))
                .put("params", params);
        return new JSONObject().put("status", 0).put("data", data);
    }

    /** The signature's key is the SDK's secret, so only its form (32 hex digits) is checked. */
    private static boolean signed(Received request) {
        String sig = request.header("Sig");
        return sig != null && sig.matches("[0-9a-fA-F]{32}");
    }

    private static boolean matches(JSONObject click, JSONObject body, String field) {
        String wanted = click.optString(field);
        return wanted.isEmpty() || wanted.equals(body.optString(field));
    }

    private static String device(JSONObject json) {
        return json.optString("_appkey") + "\n" + json.optString("_distinct_id");
    }

    private static Object parse(String text) {
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
        } catch (JSONException e) {
            // Not JSON: kept as text.
        }
        return text;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
