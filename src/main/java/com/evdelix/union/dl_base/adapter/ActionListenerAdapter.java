/*
 * Gives each account action callback an empty body, so a subclass overrides only the events it
 * needs and the rest are ignored.
 */
package com.evdelix.union.dl_base.adapter;

import com.evdelix.union.dl_base.interfaces.IAccountActionListener;

import org.json.JSONObject;

public class ActionListenerAdapter implements IAccountActionListener {
    @Override
    public void preAccountSwitch() {

    }

    @Override
    public void afterAccountSwitch(int status, JSONObject userInfo) {

    }

    @Override
    public void onAccountLogout() {

    }

    @Override
    public void onGuestBind(JSONObject userInfo) {

    }
}
