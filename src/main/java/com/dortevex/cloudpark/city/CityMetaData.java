/*
 * Names the city table, its columns and the content URIs used to reach that table through the
 * provider.
 */
package com.dortevex.cloudpark.city;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 城市数据存取
 */

public class CityMetaData implements BaseColumns {

    public static final String TABLE_NAME = "citys";
    /**
     * AUTHORITY is not final, but AUTHORITY_URI is computed once when the class loads, so a later
     * change to AUTHORITY does not change either URI.
     */
    public static String AUTHORITY = "com.dortevex.cloudpark.city.provider";
    public static final String AREA_CODE = "areacode";// 区域编码
    public static final String SUPERIOR_CODE = "superiorcode";// 上级区域编码
    public static final String AREA_NAME = "areaname";// 区域名称
    public static final String AREAN_NAME_PINYIN = "areanamepinyin";// 区域名称全拼
    public static final String FIRST_LETTER = "firstletter";// 区域名称首字母
    public static final String HAS_NEAR = "has_near";// 有没有附近商家

    /**
     * 访问地址
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * 访问城市表
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

}
