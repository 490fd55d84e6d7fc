// STAND-IN for the vendor's servers (see the class comment); not the vendor's code.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the vendor's servers, which can't be had here: the update, plugin, analysis and
 * login endpoints that the SDK's fixed URLs name, answered from the requests. It listens on 443
 * (TLS, with the key that the build makes and the JVM's javax.net.ssl.keyStore names) and on 80;
 * stubs/hosts maps the vendor's host names to this machine. One server a JVM.
 */
public final class VendorBackend {
    private static VendorBackend instance;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> recalledVersions = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Integer> failuresLeft = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

    private volatile byte[] updatePackage;
    private volatile int updateVersionCode;
    private volatile String updateVersionName;
    private volatile int updateLevel;
    private volatile boolean honourRange = true;
    private volatile long chunkDelayMillis;

    private volatile byte[] plugin;
    private volatile String pluginVersion;

    public static synchronized VendorBackend start() throws Exception {
        if (instance == null) {
            instance = new VendorBackend();
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", instance::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
        }
        return instance;
    }

    /** The package that the update URL offers, at the given version and update level. */
    public void servePackage(byte[] apk, int versionCode, String versionName, int level) {
        updatePackage = apk;
        updateVersionCode = versionCode;
        updateVersionName = versionName;
        updateLevel = level;
    }

    /** False: the package is always sent whole with 200, as by a server that ignores Range. */
    public void setHonourRange(boolean honourRange) {
        this.honourRange = honourRange;
    }

    /** A pause after each 8 KiB of a package or plugin file, so that a download can be stopped midway. */
    public void setChunkDelayMillis(long chunkDelayMillis) {
        this.chunkDelayMillis = chunkDelayMillis;
    }

    /** The plugin that the plugin update URL offers. */
    public void servePlugin(byte[] apk, String sdkVersion) {
        plugin = apk;
        pluginVersion = sdkVersion;
    }

    /** Plugin versions that the recall URL answers as recalled. */
    public void recall(String... versions) {
        Collections.addAll(recalledVersions, versions);
    }

    /** The next count requests to the path answer 500. */
    public void failNext(String path, int count) {
        failuresLeft.put(path, count);
    }

    /** Each request so far as "METHOD path?query body". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Back to serving nothing. */
    public void reset() {
        requests.clear();
        recalledVersions.clear();
        failuresLeft.clear();
        updatePackage = null;
        plugin = null;
        honourRange = true;
        chunkDelayMillis = 0;
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
            Integer failures = failuresLeft.get(path);
            if (failures != null && failures > 0) {
                failuresLeft.put(path, failures - 1);
                send(exchange, 500, "{\"ret\":0,\"msg\":\"failure asked for\"}");
                return;
            }
            Map<String, String> form = parseForm(body);
            switch (path) {
                case "/v1/zgx/sdkVersionUpdateInfo":
                    updateInfo(exchange, form);
                    break;
                case "/v1/plugin/recall":
                    boolean recalled = recalledVersions.contains(form.get("old_sdk_version"));
                    send(exchange, 200, "{\"ret\":1,\"content\":{\"status\":" + recalled + "}}");
                    break;
                case "/v1/plugin/updateInfo":
                    pluginInfo(exchange);
                    break;
                case "/v1/data/analysis":
                    send(exchange, body.contains("\"event\"") ? 200 : 400, "{\"ret\":1}");
                    break;
                case "/v1/login/token":
                    login(exchange, parseForm(query == null ? "" : query));
                    break;
                default:
                    if (path.startsWith("/pkg/") && updatePackage != null) {
                        sendFile(exchange, updatePackage, honourRange);
                    } else if (path.startsWith("/plugin/") && plugin != null) {
                        sendFile(exchange, plugin, true);
                    } else {
                        send(exchange, 404, "not found");
                    }
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    private void updateInfo(HttpExchange exchange, Map<String, String> form) throws Exception {
        byte[] apk = updatePackage;
        int installed;
        try {
            installed = Integer.parseInt(form.get("package_version_code"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "{\"ret\":0,\"msg\":\"package_version_code\"}");
            return;
        }
        if (apk == null || updateVersionCode <= installed) {
            send(exchange, 200, "{\"update_level\":0}");
            return;
        }
        send(exchange, 200, "{\"update_level\":" + updateLevel
                + ",\"version_code\":\"" + updateVersionCode + "\""
                + ",\"version_name\":\"" + updateVersionName + "\""
                + ",\"pkg_url\":\"https://sdk.example/pkg/game_" + updateVersionCode + ".apk\""
                + ",\"file_md5\":\"" + md5(apk) + "\"}");
    }

    private void pluginInfo(HttpExchange exchange) throws Exception {
        byte[] apk = plugin;
        if (apk == null) {
            send(exchange, 200, "{\"ret\":0,\"content\":{}}");
            return;
        }
        send(exchange, 200, "{\"ret\":1,\"content\":{\"file_md5\":\"" + md5(apk) + "\",\"sdk_version\":\"" + pluginVersion
                + "\",\"url\":\"https://sdk.example/plugin/evdelix_sdk_" + pluginVersion + ".apk\"}}");
    }

    private void login(HttpExchange exchange, Map<String, String> query) throws Exception {
        String uid = query.get("uid");
        String sessionId = query.get("session_id");
        if (uid == null || uid.isEmpty() || sessionId == null || sessionId.isEmpty()) {
            send(exchange, 400, "{\"code\":1,\"msg\":\"uid and session_id needed\"}");
            return;
        }
        String token = md5((uid + ":" + sessionId).getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, "{\"code\":0,\"loginInfo\":{\"uid\":\"" + uid + "\",\"token\":\"" + token + "\"}}");
    }

    private void sendFile(HttpExchange exchange, byte[] file, boolean rangeAllowed) throws Exception {
        int from = 0;
        int to = file.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (rangeAllowed && matcher != null && matcher.matches()) {
            from = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(matcher.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", rangeAllowed ? "bytes" : "none");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(status, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = from; offset <= to; offset += 8192) {
                out.write(file, offset, Math.min(8192, to + 1 - offset));
                out.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (IOException e) {
            // The client stopped reading: a paused download.
        }
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
