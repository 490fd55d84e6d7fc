/*
 * Wraps one shared OkHttp client, with 20-second connect and read timeouts, for form or JSON posts
 * and for file downloads. post builds a body, using toJson to turn nested maps, collections and
 * getter-bearing beans into JSON, then enqueues the call. OkHttp runs its callbacks on its own
 * threads, and each outcome is relayed through mainHandler: success directly and failure via fail.
 */
package com.seldalor.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.seldalor.sdk.callback.UnionCallback;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The union SDK's requests to its servers. Results reach the callback on the main thread. OkHttp
 * only logs an IOException thrown from onResponse, so a body that can't be read or written is
 * answered as a failure here.
 */
public class BHttpUtil {
    /**
     * Content type for JSON bodies; the charset makes OkHttp encode the string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static BHttpUtil instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazily creates the one shared instance under the class lock; the context argument is not
     * used.
     */
    public static synchronized BHttpUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BHttpUtil();
        }
        return instance;
    }

    /**
     * Posts the parameters, as a JSON body when isJson is set, else as a form; the answer's body
     * goes to onSuccess. Every caller posts, answers on the main thread and sends plain text, so
     * isPost, onMainThread and isEncrypt take no other branch.
     */
    public void post(String url, Map<String, Object> params, boolean isPost, boolean isJson, boolean onMainThread,
                     boolean isEncrypt, final UnionCallback callback) {
        RequestBody body;
        if (isJson) {
            // toJson on a Map returns a JSONObject, whose toString is the body. A value it cannot
            // convert throws IllegalArgumentException here, on the caller's thread, before any
            // request starts.
            body = RequestBody.create(JSON, toJson(params).toString());
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Form values go through String.valueOf, so null becomes the text null and a
                // nested map becomes its toString.
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
            body = form.build();
        }
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String content;
                try {
                    // string() reads the whole body and closes it, before the status is checked.
                    content = response.body().string();
                } catch (IOException e) {
                    // A read error reuses onFailure, so the caller gets a single failure message.
                    onFailure(call, e);
                    return;
                }
                if (!response.isSuccessful()) {
                    // A non-2xx status fails with only the code, for example "http 500", and the
                    // body text is dropped.
                    fail(callback, "http " + response.code());
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(content);
                    }
                });
            }
        });
    }

    /**
     * Downloads the url to the path; onSuccess gets the path.
     */
    public void download(String url, final String path, final UnionCallback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Here the status is checked first, so nothing is written for a failed download.
                if (!response.isSuccessful()) {
                    fail(callback, "http " + response.code());
                    return;
                }
                // Parent directories are created so the copy can open the target path; if they
                // already exist, mkdirs just returns false.
                new File(path).getParentFile().mkdirs();
                try {
                    // copyFile gets the body stream and the target path, and a write error goes to
                    // onFailure.
                    FileUtils.copyFile(response.body().byteStream(), path);
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(path);
                    }
                });
            }
        });
    }

    /**
     * Every failure message is posted to the main thread, as success is.
     */
    private void fail(final UnionCallback callback, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(message);
            }
        });
    }

    /**
     * Maps, lists and beans (through their getters) as JSON.
     */
    private static Object toJson(Object value) {
        // Recursion handles nesting, so a map value that is a list of beans becomes an array of
        // objects.
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(toJson(item));
                }
                return array;
            }
            // Null and plain values pass through unchanged; a null map value makes JSONObject.put
            // drop that key.
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                return value;
            }
            JSONObject bean = new JSONObject();
            // getMethods lists public methods, including inherited ones, so getters from a
            // superclass count. getClass is declared on Object and is skipped by the check below.
            for (java.lang.reflect.Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                if (name.startsWith("get") && name.length() > 3 && getter.getParameterTypes().length == 0
                        && getter.getDeclaringClass() != Object.class) {
                    // The key is the getter name without get, lowercased: getOut_trade_no gives
                    // out_trade_no, while getProductId would give productid.
                    bean.put(name.substring(3).toLowerCase(), toJson(getter.invoke(value)));
                }
            }
            return bean;
        } catch (Exception e) {
            // Reflection and JSON errors become unchecked, so post throws to its caller instead of
            // calling back.
            throw new IllegalArgumentException(e);
        }
    }
}
