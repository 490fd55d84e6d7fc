/*
 * Issues the SDK's HTTP calls on one shared OkHttpClient with 20-second connect, read and write
 * timeouts, built once in the static initializer. secondLogin sends an asynchronous GET and hands
 * the body or an error message to the caller on the main thread through mainHandler. onEvent
 * builds an analytics payload with appendEventParams and posts it through BHttpUtil, ignoring the
 * outcome.
 */
package com.seldalor.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.seldalor.common.config.Url;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.seldalor.sdk.bean.AnalysisEventBean;
import com.seldalor.sdk.callback.UnionCallback;
import com.seldalor.sdk.utils.BHttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class HttpHelper {

    private static OkHttpClient mClient;
    private static final int CONNECTION_TIME_OUT = 20;
    private static final int READ_TIME_OUT = 20;
    private static final int WRITE_TIME_OUT = 20;
    /**
     * Bound to the main Looper, so every secondLogin callback runs on the UI thread rather than on
     * OkHttp's worker thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS)
                .build();
    }

    public static void secondLogin(String url, final UnionCallback<String> unionCallback) {
        // A GET, the Request.Builder default, for the URL exactly as given; no parameters or
        // headers are added here.
        Request request = new Request.Builder()
                .url(url)
                .build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Transport failures such as no connection, a timeout or a cancelled call land
                // here and reach the caller as the exception's toString text.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unionCallback.onFailure(e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read once, on the network thread, before posting. Any non-2xx status
                // reaches the caller only as a fixed message, with the body discarded. OkHttp only
                // logs an IOException thrown from here, so a failed read goes to onFailure.
                final String content;
                try {
                    content = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (response.isSuccessful()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            unionCallback.onSuccess(content);
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            unionCallback.onFailure("服务器异常");
                        }
                    });
                }
            }
        });
    }

    public static void onEvent(Context context,String ev){
        // Both callbacks are empty, so a failed upload is dropped without retry or any notice.
        BHttpUtil.getInstance(context).post(Url.DATA_ANALYSIS_URL, appendEventParams(context,ev), true, true, true, false, new UnionCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    public static Map appendEventParams(Context context, String ev) {
        // A TreeMap keeps keys sorted; the payload has a single "click" entry whose value is a
        // one-element list of events.
        Map<String, Object> paramsMap = new TreeMap();
        AnalysisEventBean analysisEventBean=new AnalysisEventBean();
        // Whole seconds, truncated: 12345678 ms becomes 12345.
        analysisEventBean.setCreate_time(System.currentTimeMillis()/1000);
        analysisEventBean.setEvent(ev);
        List<AnalysisEventBean> analysisEventBeans=new ArrayList<>();
        analysisEventBeans.add(analysisEventBean);

        paramsMap.put("click",analysisEventBeans);
        return paramsMap;
    }
}
