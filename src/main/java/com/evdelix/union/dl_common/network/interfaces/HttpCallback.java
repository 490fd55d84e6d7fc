/*
 * Result of an HTTP request: the parsed answer, or a status code with a message.
 */
package com.evdelix.union.dl_common.network.interfaces;

public interface HttpCallback<T> {
    void onSuccess(T result);

    void onFail(int code, String message);
}
