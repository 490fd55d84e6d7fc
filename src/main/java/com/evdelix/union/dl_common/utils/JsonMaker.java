/*
 * Builds the login answer JSON from its parts. The channel id and the guest flag use literal keys,
 * while the rest use DLUserInfo's constants. A null argument is left out of the object, and on a
 * JSONException the object keeps the fields already put.
 */
package com.evdelix.union.dl_common.utils;

import com.evdelix.union.dl_base.channelapi.bean.DLUserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMaker {

    /**
     * The login answer the game gets from the channel's login.
     */
    public static JSONObject makeLoginResponse(String uid, String name, String sessionId, String channelId,
                                               boolean isGuest, String extraInfo) {
        JSONObject response = new JSONObject();
        try {
            response.put(DLUserInfo.UID, uid);
            response.put(DLUserInfo.USER_NAME, name);
            response.put(DLUserInfo.SESSION_ID, sessionId);
            response.put("channel_id", channelId);
            response.put("is_guest", isGuest);
            response.put(DLUserInfo.EXTRA_INFO, extraInfo);
        } catch (JSONException e) {
            LogUtil.e("makeLoginResponse: " + e.getMessage());
        }
        return response;
    }
}
