package com.evdelix.union.dl_base.interfaces;

import org.json.JSONObject;

/**
 * Result of a channel call: a code (0 for success) and its data, which may be null.
 */
public interface IDispatcherCb {
    void onFinished(int code, JSONObject data);
}
