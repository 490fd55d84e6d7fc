/*
 * Holds the logged-in account and the current game role as one mutable record shared through
 * getters and setters. Account fields come either from setters or from loadFromRsp, which parses a
 * login response and sets the logged-in flag when it succeeds. Role, zone, server and money fields
 * are filled only by setters. Several string fields start at "-1" or empty instead of null, so
 * their getters return those values until a setter runs, while fields such as roleId, roleName,
 * roleLevel and serverID start as null.
 */
package com.evdelix.union.dl_base.channelapi.bean;

import com.evdelix.union.dl_common.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DLUserInfo {
    public String name;
    public String rolePower;

    public String uid;
    public String sessionID;
    public String zeusUserId;

    private int age;
    private int vipLevel;
    /**
     * Starts at -1, so getBalance returns -1 until setBalance is called, unlike age and vipLevel,
     * which start at 0.
     */
    private int balance = -1;

    private String roleId;
    private String roleType = "";
    private String roleGender = "";
    private String roleName;
    private String roleLevel;
    /**
     * The association, camp ID and zone fields below default to "-1", while roleType, roleGender
     * and roleCampName default to an empty string.
     */
    private String roleAssociationId = "-1";
    private String roleAssociationName = "-1";
    private String roleAssociationRank = "-1";
    private String roleAssociationPosition = "-1";
    private String roleCampId = "-1";
    private String roleCampName = "";
    private String zoneId = "-1";
    private String zoneName = "-1";
    private String serverID;
    private String restMoney;
    private String extraInfo;
    private String serverName;


    /**
     * Becomes true only through a successful loadFromRsp or setIsLogined, and only setIsLogined
     * can set it back to false.
     */
    private boolean isLogined = false; // default: false


    /**
     * Json key ---> Start
     **/
    public static final String UID = "uid";
    public static final String USER_NAME = "user_name";
    public static final String SESSION_ID = "session_id";

    public static final String ROLE_ID = "role_id";
    public static final String ROLE_NAME = "role_name";
    public static final String ROLE_LEVEL = "role_level";
    public static final String VIP_LEVEL = "vip_level"; // 玩家 VIP 等级
    public static final String REST_MONEY = "rest_money"; // 用户余额
    public static final String SERVER_NAME = "server_name";
    public static final String SERVER_ID = "server_id";
    public static final String EXTRA_INFO = "extra_info";


    /**
     * Json key ---> end
     **/

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }


    public void setRolePower(String rolePower) {
        this.rolePower = rolePower;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public void setRoleGender(String roleGender) {
        this.roleGender = roleGender;
    }

    public void setRoleAssociationId(String roleAssociationId) {
        this.roleAssociationId = roleAssociationId;
    }

    public void setRoleAssociationName(String roleAssociationName) {
        this.roleAssociationName = roleAssociationName;
    }

    public void setRoleAssociationRank(String roleAssociationRank) {
        this.roleAssociationRank = roleAssociationRank;
    }

    public void setRoleCampId(String roleCampId) {
        this.roleCampId = roleCampId;
    }

    public void setRoleCampName(String roleCampName) {
        this.roleCampName = roleCampName;
    }

    /**
     * Expects a JSON object whose int "code" is 0 on success, with a "loginInfo" object holding
     * string "uid" and "token". The token is stored as the session ID. Returns false on a non-zero
     * code, on unparsable text, or when any of these keys is missing.
     */
    public boolean loadFromRsp(String rsp) {
        LogUtil.d("UserInfo loadFromRsp: " + rsp);

        try {
            JSONObject loginRspJsonObj = new JSONObject(rsp);
            // getInt throws JSONException when "code" is missing or cannot be read as an int,
            // which leads to the catch block and a false result.
            int loginRspCode = loginRspJsonObj.getInt("code");
            LogUtil.i("userInformation response code: " + loginRspCode);

            if (loginRspCode == 0) {
                JSONObject loginInfoObj = loginRspJsonObj.getJSONObject("loginInfo");

                // The uid is assigned before the token is read. With
                // {"code":0,"loginInfo":{"uid":"42"}}, uid becomes "42", the missing token throws,
                // sessionID and isLogined keep their old values, and the method returns false.
                this.uid = loginInfoObj.getString("uid");
                this.sessionID = loginInfoObj.getString("token");
                // This line runs only after both uid and token have been read, so the flag is
                // never set on a partial parse.
                this.isLogined = true;
            } else {
                // A non-zero code, for example 1, returns false without changing any field.
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.e("Fail to parse login json: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Getter & Setter
     **/

    public void setIsLogined(boolean isLogined) {
        this.isLogined = isLogined;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRestMoney(String restMoney) {
        this.restMoney = restMoney;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }
    public void setAge(int age) {
       this.age= age;
    }

    public void setZeusUserId(String zeusUserId) {
        this.zeusUserId = zeusUserId;
    }

    public void setRoleAssociationPosition(String roleAssociationPosition) {
        this.roleAssociationPosition = roleAssociationPosition;
    }
    public void setBalance(int balance) {
        this.balance = balance;
    }


    public int getAge() {
        return age;
    }
    public int getBalance() {
        return balance;
    }


    public String getExtraInfo() {
        return extraInfo;
    }

    public String getName() {
        return name;
    }

    public String getRestMoney() {
        return restMoney;
    }

    public String getRoleAssociationId() {
        return roleAssociationId;
    }

    public String getRoleAssociationName() {
        return roleAssociationName;
    }

    public String getRoleAssociationPosition() {
        return roleAssociationPosition;
    }

    public String getRoleAssociationRank() {
        return roleAssociationRank;
    }

    public String getRoleCampId() {
        return roleCampId;
    }

    public String getRoleCampName() {
        return roleCampName;
    }

    public String getRoleGender() {
        return roleGender;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRolePower() {
        return rolePower;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getServerID() {
        return serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUid() {
        return uid;
    }

    public int getVipLevel() {
        return vipLevel;
    }
    public String getZeusUserId() {
        return zeusUserId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public boolean isLogined() {
        return isLogined;
    }

    @Override
    public String toString() {
        return "";
    }
}
