/*
 * Holds the WeChat app ID, merchant number, API key and share secret as public static string
 * constants.
 */
package com.dortevex.cloudpark.wxapi;

public class Constants {
    // APP ID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    // 商户号
    public static final String MCH_ID = "";
    // API密钥，在商户平台设置
    public static final String API_KEY = "YOUR_WECHAT_API_KEY";
    //微信分享秘钥
    public static final String SECRET="";
}
