package com.evdelix.net_retry.callback;

import com.evdelix.net_retry.EvdelixRetryModel;

/**
 * Called before each try; it may change the model or destroy it.
 */
public interface IRetryBeforeListener {
    void onRetryBefore(EvdelixRetryModel model);
}
