/*
 * Holds endpoint addresses, each one a path appended to the same host constant, so changing the
 * host moves all three.
 */
package com.seldalor.common.config;

/**
 * The union SDK's server addresses.
 */
public class Url {
    private static final String HOST = "https://sdk.example";

    public static final String RECALL_URL = HOST + "/v1/plugin/recall";
    public static final String GET_PLUGIN_UPDATE_INFO = HOST + "/v1/plugin/updateInfo";
    public static final String DATA_ANALYSIS_URL = HOST + "/v1/data/analysis";
}
