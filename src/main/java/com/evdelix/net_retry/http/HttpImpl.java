/*
 * Sends retry models over HttpURLConnection on one shared scheduled thread. addRetryModel
 * schedules send after the model's delay. send lets the manager's before-listener change or
 * destroy the model, executes the request and drops the model's stored row on success. It then
 * tells the manager's listener and, on failure, schedules the same model again. There is no limit
 * on tries: a model stops only on success or when it is destroyed. start() must run before
 * addRetryModel, which uses the executor that start() creates.
 */
package com.evdelix.net_retry.http;

import com.evdelix.net_retry.EvdelixRetryManager;
import com.evdelix.net_retry.EvdelixRetryModel;
import com.evdelix.net_retry.callback.IRetryBeforeListener;
import com.evdelix.net_retry.callback.IRetryListener;
import com.evdelix.net_retry.http.request.Request;
import com.evdelix.net_retry.http.response.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends retry models on one worker thread, each after its delay, until an answer is 2xx.
 */
public class HttpImpl {
    /**
     * One thread for all models, so requests go out one at a time in the order their delays run
     * out.
     */
    private static ScheduledExecutorService sWorker;

    public static synchronized void start() {
        // Repeated calls keep the first executor.
        if (sWorker == null) {
            sWorker = Executors.newSingleThreadScheduledExecutor();
        }
    }

    public static synchronized void addRetryModel(final EvdelixRetryModel model) {
        // Each try is scheduled from the end of the previous one. With a 500 ms delay, a retry
        // starts 500 ms after the failed try and its listener call finish.
        sWorker.schedule(new Runnable() {
            @Override
            public void run() {
                send(model);
            }
        }, model.getDelayMillis(), TimeUnit.MILLISECONDS);
    }

    private static void send(EvdelixRetryModel model) {
        EvdelixRetryManager manager = EvdelixRetryManager.getInstance();
        IRetryBeforeListener beforeListener = manager.getRetryBeforeListener();
        if (beforeListener != null) {
            beforeListener.onRetryBefore(model);
        }
        // A destroyed model is dropped without a request, a listener call or another try.
        if (model.isDestroy()) {
            return;
        }
        HttpResponse<String> response;
        try {
            response = execute(model);
        } catch (IOException e) {
            // An I/O failure becomes code -1 with no body, and goes on through the same listener
            // and retry steps as an HTTP answer.
            response = new HttpResponse<>(-1, null);
        }
        // Only models with a stored id above 0 have a row to delete.
        if (response.isSuccess() && model.getDbId() > 0) {
            manager.deleteTask(model.getDbId());
        }
        IRetryListener listener = manager.getRetryListener();
        if (listener != null) {
            listener.onRetry(model, response);
        }
        if (!response.isSuccess()) {
            // The same model object is scheduled again, so any change the before-listener made is
            // kept for the next try.
            addRetryModel(model);
        }
    }

    private static HttpResponse<String> execute(EvdelixRetryModel model) throws IOException {
        String data = model.getData() == null ? "" : model.getData();
        boolean post = model.getRequestMethod() == Request.RequestMethod.POST;
        String url = model.getUrl();
        // For a GET, the data is appended to the query: a URL without '?' gets "?a=1" and one that
        // already has '?' gets "&a=1".
        if (!post && !data.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + data;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The HTTP method is the enum constant's name.
            connection.setRequestMethod(model.getRequestMethod().name());
            if (model.getHeaderMap() != null) {
                for (Map.Entry<String, String> header : model.getHeaderMap().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (post) {
                connection.setDoOutput(true);
                // The body is written as UTF-8; JSON data is sent as application/json and anything
                // else as form-encoded.
                connection.setRequestProperty("Content-Type", model.getDataType() == Request.DataType.JSON
                        ? "application/json" : "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(data.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null; a null
            // stream leaves the body empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
            }
            return new HttpResponse<>(code, body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
