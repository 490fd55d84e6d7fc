package com.evdelix.net_retry.http.request;

public class Request {

    public enum RequestMethod {
        GET,
        POST
    }

    /**
     * How the data goes out: HTTP as form or query pairs, JSON as a JSON body.
     */
    public enum DataType {
        HTTP,
        JSON
    }
}
