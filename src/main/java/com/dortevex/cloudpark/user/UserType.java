package com.dortevex.cloudpark.user;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Role ids of an account. queryUserInfo returns one entry per role the account holds (stored with
 * User.setUserInfo); each entry's "roleid" is one of these values and the active role has
 * "iscurrent" equal to 1. The values equal the role codes sent as "userrole".
 */
public class UserType {
    /** 普通用户（租车位） */
    public static final String TYPE_LEASE = "3";
    /** 运营商（投资车位锁），查询时带 operatoruserid */
    public static final String TYPE_OPERATOR = "1";
    /** 场地方，查询时带 owneruserid */
    public static final String TYPE_FIELD = "0";
    /** 物业，查询时带 propertyuserid */
    public static final String TYPE_PROPERTY = "6";
    /** 城市合伙人，查询时带 citypartneruserid */
    public static final String TYPE_PARTNER = "5";

    /**
     * Returns the roleid of the first entry whose iscurrent is 1, or null when no entry is current
     * or the array is empty.
     */
    public static String getUserTypeId(JSONArray json) {
        String userType = null;
        if (json != null && json.length() > 0) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject object = json.optJSONObject(i);
                if (object.optInt("iscurrent") == 1) {
                    userType = object.optString("roleid");
                    break;
                }
            }
        }
        return userType;
    }
}
