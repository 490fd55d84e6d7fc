package com.evdelix.net_retry.callback;

import com.evdelix.net_retry.EvdelixRetryModel;
import com.evdelix.net_retry.http.response.HttpResponse;

/**
 * Told each try's result; an I/O error comes as code -1 with no result.
 */
public interface IRetryListener {
    void onRetry(EvdelixRetryModel model, HttpResponse<String> response);
}
