/*
 * Sends one POST of form-encoded parameters on a new background thread per call and parses the
 * reply as a JSON object. Every outcome is posted to the main looper, so exactly one callback
 * method runs per request, and it runs on the UI thread. buildQuery writes the body, read collects
 * the reply, and fail posts each error.
 */
package com.evdelix.union.dl_common.common;

import android.os.Handler;
import android.os.Looper;

import com.evdelix.union.dl_common.network.interfaces.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form parameters and hands the JSON answer back on the main thread.
 */
public class RequestManager {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once; all network work happens on the started thread.
     */
    public static void request(final String url, final HashMap<String, Object> params, final HttpCallback<JSONObject> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The code stays -1 for onFail when the connection fails before any status
                // arrives.
                int code = -1;
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(buildQuery(params).getBytes("UTF-8"));
                    out.close();
                    code = connection.getResponseCode();
                    // A status of 400 or more carries its body in the error stream. For example, a
                    // 404 reads the error stream and then fails below with that body as the
                    // message.
                    body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                    connection.disconnect();
                } catch (Exception e) {
                    fail(callback, code, e.toString());
                    return;
                }
                // Any status outside 200 to 299 fails with the body that was read, even a 3xx
                // whose body came from the input stream.
                if (code < 200 || code >= 300) {
                    fail(callback, code, body);
                    return;
                }
                try {
                    // A body that is not a JSON object, including an empty one, fails with the
                    // parser's message.
                    final JSONObject result = new JSONObject(body);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (JSONException e) {
                    fail(callback, code, e.getMessage());
                }
            }
        }).start();
    }

    private static void fail(final HttpCallback<JSONObject> callback, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(code, message);
            }
        });
    }

    /**
     * Joins URL-encoded key=value pairs with & in the map's iteration order. Values go through
     * String.valueOf, so {a: "x y", b: null} gives a=x+y and b=null, in either order.
     */
    private static String buildQuery(Map<String, Object> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream in) throws Exception {
        // getErrorStream can return null when there is no error body, and that case reads as an
        // empty string.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        // The whole reply is buffered and then decoded as UTF-8.
        return new String(out.toByteArray(), "UTF-8");
    }
}
