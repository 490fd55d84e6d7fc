/*
 * Mutable holder for one pay order, with thirteen private fields, each with a plain setter and
 * getter that neither checks nor converts. Each getter is named get plus the exact field name.
 * BHttpUtil's bean conversion lowercases what follows get, so it yields keys equal to the field
 * names, for example out_trade_no and total_charge.
 */
package com.seldalor.sdk.api;

/**
 * One order handed to the union SDK's pay.
 */
public class UnionPayInfo {
    /**
     * String fields stay null until set, so the bean conversion leaves an unset one out of the
     * JSON.
     */
    private String out_trade_no;
    /**
     * The three int fields (this one, product_amount and rate) read 0 until set and are sent as 0
     * rather than left out.
     */
    private int total_charge;
    private String access_token;
    private String async_callback_url;
    private String product_id;
    private String product_name;
    private int product_amount;
    private String product_desc;
    /**
     * Like the other ints, this is unchecked: a zero or negative value is stored as given.
     */
    private int rate;
    private String role_id;
    private String role_name;
    private String server_id;
    private String extend;

    /**
     * Renaming a getter, not just a field, changes the key that such a conversion produces.
     */
    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setTotal_charge(int total_charge) {
        this.total_charge = total_charge;
    }

    public int getTotal_charge() {
        return total_charge;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAsync_callback_url(String async_callback_url) {
        this.async_callback_url = async_callback_url;
    }

    public String getAsync_callback_url() {
        return async_callback_url;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_amount(int product_amount) {
        this.product_amount = product_amount;
    }

    public int getProduct_amount() {
        return product_amount;
    }

    public void setProduct_desc(String product_desc) {
        this.product_desc = product_desc;
    }

    public String getProduct_desc() {
        return product_desc;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public String getRole_id() {
        return role_id;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }

    public String getRole_name() {
        return role_name;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getExtend() {
        return extend;
    }
}
