package com.evdelix.net_retry.callback;

import com.evdelix.net_retry.EvdelixRetryModel;
import com.evdelix.net_retry.http.response.HttpResponse;

/**
 * Told each try's result.
 */
public interface IRetryListener {
    void onRetry(EvdelixRetryModel model, HttpResponse<String> response);
}
