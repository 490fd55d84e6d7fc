/*
 * Generic result callback: onSuccess with data, or onFailure with a message.
 */
package com.seldalor.sdk.callback;

public interface UnionCallback<T> {
    void onSuccess(T data);

    void onFailure(String message);
}
