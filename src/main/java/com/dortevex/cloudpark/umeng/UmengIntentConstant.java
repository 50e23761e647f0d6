/*
 * Holds the keys under which extras are put into and read from intents; each key is the shared
 * "com.dortevex.umeng." prefix followed by its own constant name.
 */
package com.dortevex.cloudpark.umeng;

public class UmengIntentConstant {

    /**
     * Keys for whole payloads, as opposed to the single status fields below.
     */
    public static final String EXTRA_DATA = "com.dortevex.umeng.EXTRA_DATA";
    public static final String EXTRA_SHARE_DATA = "com.dortevex.umeng.EXTRA_SHARE_DATA";

    /**
     * Sender and receiver must use the same constant, since a lookup under any other key string
     * finds no extra and returns null or the default.
     */
    public static final String EXTRA_ORDER_STATUS = "com.dortevex.umeng.EXTRA_ORDER_STATUS";
    public static final String EXTRA_UPDATA_STAUS = "com.dortevex.umeng.EXTRA_UPDATA_STAUS";
    public static final String EXTRA_ORDER_ID = "com.dortevex.umeng.EXTRA_ORDER_ID";
    public static final String EXTRA_STATUS_MAC = "com.dortevex.umeng.EXTRA_STATUS_MAC";
    public static final String EXTRA_STATUS_DATA = "com.dortevex.umeng.EXTRA_STATUS_DATA";
    public static final String EXTRA_STATUS_LOCK = "com.dortevex.umeng.EXTRA_STATUS_LOCK";
    public static final String EXTRA_STATUS_BATTERY = "com.dortevex.umeng.EXTRA_STATUS_BATTERY";
    public static final String EXTRA_STATUS_ERROR = "com.dortevex.umeng.EXTRA_STATUS_ERROR";
    public static final String EXTRA_STATUS_HAS_PARKING_CAR = "com.dortevex.umeng.EXTRA_STATUS_HAS_PARKING_CAR";

    public static final String EXTRA_ORDER_DATA = "com.dortevex.umeng.EXTRA_ORDER_DATA";
    public static final String EXTRA_FINISH_ORDER = "com.dortevex.umeng.EXTRA_FINISH_ORDER";

}
