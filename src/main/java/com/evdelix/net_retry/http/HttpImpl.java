package com.evdelix.net_retry.http;

import com.evdelix.net_retry.EvdelixRetryModel;

/**
 * SKELETON: to be written.
 */
public class HttpImpl {

    public static void start() {
    }

    public static void addRetryModel(EvdelixRetryModel model) {
    }
}
