/*
 * Describes one HTTP request to retry: URL, method, body text with its data type, headers, delay
 * and creation time. It also carries the database row id and a destroy flag that makes push skip
 * it. The body is turned into a string once, as a query string or as JSON text, so it can be
 * stored and resent unchanged. Headers go to the database as Base64 of a JSON object through
 * buildHeaderString and come back through stringToParams.
 */
package com.evdelix.net_retry;

import android.text.TextUtils;
import android.util.Base64;

import com.evdelix.net_retry.http.request.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EvdelixRetryModel {
    private String url;
    private Request.RequestMethod requestMethod;
    private Request.DataType dataType;
    private String data;
    private boolean isDestroy;
    private long delayMillis;
    private Map<String, String> headerMap;
    private long dbId;
    private long createTime;

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public EvdelixRetryModel(String url, Request.RequestMethod requestMethod, Map<String, String> headerMap, long delayMillis, long createTime) {
        this.url = url;
        this.requestMethod = requestMethod;
        this.headerMap = headerMap;
        this.delayMillis = delayMillis;
        this.createTime = createTime;
    }

    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * HTTP data becomes a query string and JSON data becomes JSON object text; for any other type
     * the type is recorded but data is left as it was.
     */
    public void setData(Map<String, Object> map, Request.DataType dataType) {
        this.dataType = dataType;
        if (dataType == Request.DataType.HTTP) {
            this.data = buildHttpQuery(map);
        } else if (dataType == Request.DataType.JSON) {
            this.data = setJsonData(map);
        }
    }

    /**
     * Takes already serialized data as is; rows read from the database restore their body this
     * way.
     */
    public void setData(String data, Request.DataType dataType) {
        this.dataType = dataType;
        this.data = data;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequestMethod(Request.RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setDestroy(boolean destroy) {
        isDestroy = destroy;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    private String setJsonData(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }

    /**
     * Joins each entry as key=value followed by "&" in the map's iteration order, so {a=1, b=2}
     * yields "a=1&b=2&", trailing separator included; each value is written with its toString.
     */
    private String buildHttpQuery(Map<String, Object> params) {
        StringBuilder result = new StringBuilder();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            Object value = params.get(key);
            result.append(key).append("=").append(value).append("&");
        }
        return result.toString();
    }

    /**
     * An empty string for null or empty headers keeps the NOT NULL header column filled, and it
     * decodes back to null in stringToParams.
     */
    public String buildHeaderString() {
        if (headerMap == null || headerMap.isEmpty()) {
            return "";
        }
        return mapToBase64(headerMap);
    }

    /**
     * Reverses buildHeaderString by Base64-decoding and then parsing JSON. Empty input returns
     * null, malformed JSON is printed and gives an empty map, and every value is read as a string.
     */
    public Map<String, String> stringToParams(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        String jsonString = new String(Base64.decode(data, Base64.DEFAULT));
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.optString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;
    }

    private String mapToBase64(Map<String, String> map) {
        try {
            JSONObject jsonObject = new JSONObject();
            Set<String> keys = map.keySet();
            for (String key : keys) {
                String value = map.get(key);
                jsonObject.put(key, value);
            }
            // The bytes use the platform default charset, matching the new String call in
            // stringToParams; the DEFAULT flag wraps long output with line breaks, which decode
            // accepts.
            return Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Renders the url, then "?", then the body, so url "/p" with data "a=1&" gives "/p?a=1&";
        // with no data only the "?" is added.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url).append("?");
        if (!TextUtils.isEmpty(data)) {
            stringBuilder.append(data);
        }
        return stringBuilder.toString();
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getData() {
        return data;
    }

    public Request.DataType getDataType() {
        return dataType;
    }

    public long getDbId() {
        return dbId;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public Request.RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDestroy() {
        return isDestroy;
    }
}
