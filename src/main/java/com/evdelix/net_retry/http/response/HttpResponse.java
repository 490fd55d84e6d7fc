/*
 * Pairs an HTTP status code with a typed result, and defines the callbacks a caller receives at
 * request start, on a response, on an I/O error and at finish.
 */
package com.evdelix.net_retry.http.response;

import java.io.IOException;

public class HttpResponse<T> {
    private int mResponseCode;
    private T mResult;

    public HttpResponse(int code, T result) {
        mResult = result;
        mResponseCode = code;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public T getResult() {
        return mResult;
    }

    /**
     * Only 2xx codes count as success: 200 through 299 pass, anything else fails.
     */
    public boolean isSuccess() {
        return mResponseCode >= 200 && mResponseCode < 300;
    }

    public interface Listener<T> {
        void onStart();

        void onResponse(T response);

        void onError(IOException e);

        void onFinish();
    }
}
