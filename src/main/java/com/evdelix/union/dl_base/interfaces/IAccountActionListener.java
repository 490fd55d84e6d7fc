package com.evdelix.union.dl_base.interfaces;

import org.json.JSONObject;

/**
 * Account events that the channel starts on its own, outside a call of the game's.
 */
public interface IAccountActionListener {
    void preAccountSwitch();

    void afterAccountSwitch(int status, JSONObject userInfo);

    void onAccountLogout();

    void onGuestBind(JSONObject userInfo);
}
