/*
 * Collects the string keys the app uses for Intent actions, broadcast actions and Intent extras,
 * so that senders and receivers name the same key. Android matches these values as exact strings.
 * A changed value silently breaks any sender or receiver still using the old text, and two
 * constants sharing a value would read each other's data. LifeKit starts and stops its keep-alive
 * service with ACTION_KEEP_ALIVE, while LifeService broadcasts several of the action values as
 * literal strings instead of through these fields.
 */
package com.dortevex.life.core;

/**
 * Holds only public static final Strings initialised from literals, so they are compile-time
 * constants and other classes copy the value in when they are compiled.
 */
public class IntentConstant {
	public static final String ACTION_REMOVE_LUNCHERNO = "com.dortevex.life.ACTION_REMOVE_LUNCHERNO";
	// network connection successful
	public static final String ACTION_NETWORK_CONNECTION_SUCCESSFUL = "com.dortevex.life.ACTION_NETWORK_CONNECTION_SUCCESSFUL";
	// keep connection
	public final static String ACTION_KEEP_ALIVE = "com.dortevex.life.intent.KEEP_ALIVE";
	/**
	 * LifeService broadcasts this same text as a literal when a stream error with the conflict
	 * condition closes the connection, so the two texts must stay identical.
	 */
	public static final String ACTION_CONDITION_CONFLICT = "com.dortevex.life.ACTION_CONDITION_CONFLICT";
	/**
	 * Also sent by LifeService as a literal: when authentication reports false, and once per
	 * connected event after a reconnection fails.
	 */
	public static final String ACTION_CONDITION_CONNECTFAIL = "com.dortevex.life.ACTION_CONDITION_CONNECTFAIL";

	/**
	 * LifeService sends this text as a literal when a ping fails or when the connection closes
	 * with an error that is not a stream error.
	 */
	public static final String ACTION_NETWORK_RECONNECTION = "com.dortevex.life.ACTION_NETWORK_RECONNECTION";
	// google GCM Token
	public static final String GCM_TOKEN = "com.dortevex.gcm.token";

	/**
	 * Extras are stored under the exact text of their key, so the putExtra call of the sender and
	 * the get call of the receiver must both use the same constant.
	 */
	public static final String EXTRA_AREA_TYPE = "com.dortevex.EXTRA_AREA_TYPE";
	public static final String EXTRA_ADD_BLUETOOTH_TYPE = "com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE";
	public static final String EXTRA_LONGITDUE = "com.dortevex.EXTRA_LONGITDUE";
	public static final String EXTRA_LATITUDE = "com.dortevex.EXTRA_LATITUDE";
	public static final String EXTRA_STREET = "com,dortevex.EXTRA_STREET";
	public static final String EXTRA_ADDRESS = "com.dortevex.EXTRA_ADDRESS";
	public static final String EXTRA_HOST = "com.dortevex.EXTRA_HOST";
	public static final String EXTRA_PORT = "com.dortevex.EXTRA_PORT";
	public static final String EXTRA_ACTION_ADD = "com.dortevex.EXTRA_ACTION_ADD";
	public static final String EXTRA_ACTION_EDIT = "com.dortevex.EXTRA_ACTION_EDIT";
	public static final String EXTRA_ACTION_REGISTER = "com.dortevex.EXTRA_ACTION_REGISTER";
	public static final String EXTRA_ACTION_SOURCE = "com.dortevex.EXTRA_ACTION_SOURCE";
	public static final String EXTRA_PROVINCE = "com.dortevex.EXTRA_PROVINCE";
	public static final String EXTRA_CITY = "com.dortevex.EXTRA_CITY";
	public static final String EXTRA_COUNTY = "com.dortevex.EXTRA_COUNTY";
	public static final String EXTRA_ICON = "com.dortevex.EXTRA_ICON";
	public static final String EXTRA_TYPE = "com.dortevex.EXTRA_TYPE";
	public static final String EXTRA_PRODUCT_ID = "com.dortevex.EXTRA_PRODUCT_ID";
	public static final String EXTRA_SERIAL_NO = "com.dortevex.EXTRA_SERIAL_NO";
	public static final String EXTRA_SCENE = "com.dortevex.EXTRA_SCENE";
	public static final String EXTRA_GROUP = "com.dortevex.EXTRA_GROUP";
	public static final String EXTRA_HIDEN = "com.dortevex.EXTRA_HIDEN";
	public static final String EXTRA_MAP_ID = "com.dortevex.EXTRA_MAP_ID";
	public static final String EXTRA_XMPP_ID = "com.dortevex.EXTRA_XMPP_ID";
	public static final String EXTRA_DOOR_USER_TYPE = "com.amartline.EXTRA_DOOR_USER_TYPE";
	public static final String EXTRA_GROUP_ID = "com.dortevex.EXTRA_GROUP_ID";
	public static final String EXTRA_ID = "com.dortevex.EXTRA_ID";
	public static final String EXTRA_JID = "com.dortevex.EXTRA_JID";
	public static final String EXTRA_MODEL = "com.dortevex.EXTRA_MODEL";
	public static final String EXTRA_SERVICE = "com.dortevex.EXTRA_SERVICE";
	public static final String EXTRA_NAME = "com.dortevex.EXTRA_NAME";
	public static final String EXTRA_AREA = "com.dortevex.EXTRA_AREA";
	public static final String EXTRA_TITLE = "com.dortevex.EXTRA_TITLE";
	public static final String EXTRA_PASSWORD = "com.dortevex.EXTRA_PASSWORD";
	public static final String EXTRA_BSSID = "com.dortevex.EXTRA_BSSID";
	public static final String EXTRA_SSID = "com.dortevex.EXTRA_SSID";
	public static final String EXTRA_WIFI = "com.dortevex.EXTRA_WIFI";
	public static final String EXTRA_VERIFY_CODE = "com.dortevex.EXTRA_VERIFY_CODE";
	public static final String EXTRA_SMARTCONFIG = "com.dortevex.EXTRA_SMARTCONFIG";
	public static final String EXTRA_BLUETOOTH_DEVICE = "com.dortevex.EXTRA_BLUETOOTH_DEVICE";
	public static final String EXTRA_PARKING_ID = "com.dortevex.EXTRA_PARKING_ID";
	public static final String EXTRA_HAS_OPERATOR = "com.dortevex.EXTRA_HAS_OPERATOR";
	public static final String EXTRA_HAS_OFFLINE = "com.dortevex.EXTRA_HAS_OFFLINE";
	public static final String EXTRA_PROPERTY_INFO = "com.dortevex.EXTRA_PROPERTY_INFO";
	public static final String EXTRA_PARKING_LOTID = "com.dortevex.EXTRA_PARKING_LOTID";
	public static final String EXTRA_CAR_ID = "com.dortevex.EXTRA_CAR_ID";
	public static final String EXTRA_PAY_TYPE = "com.dortevex.EXTRA_PAY_TYPE";
	public static final String EXTRA_PAY_MONEY = "com.dortevex.EXTRA_PAY_MONEY";
	public static final String EXTRA_ORDER_INFO = "com.dortevex.EXTRA_ORDER_INFO";
	public static final String EXTRA_ORDER_ID = "com.dortevex.EXTRA_ORDER_ID";
	public static final String EXTRA_WEXIN_ID = "com.dortevex.EXTRA_WEXIN_ID";
	public static final String EXTRA_SCENCE_TYPE = "com.dortevex.EXTRA_SCENCE_TYPE";
	public static final String EXTRA_VALUE = "com.dortevex.EXTRA_VALUE";
	public static final String EXTRA_SCAN = "com.dortevex.EXTRA_SCAN";
	/**
	 * EXTRA_AP_SSID and the ACCESSPOINT keys below have different text, so a value stored under
	 * one is not found under another.
	 */
	public static final String EXTRA_AP_SSID = "com.dortevex.EXTRA_AP_SSID";
	/** 内网AP通信密匙 */
	public static final String EXTRA_ACCESSPOINT_PASSWORD = "com.dortevex.EXTRA_ACCESSPOINT_PASSWORD";
	/** 内网AP通信WIFI名 */
	public static final String EXTRA_ACCESSPOINT_SSID = "com.dortevex.EXTRA_ACCESSPOINT_SSID";
	/** 内网AP通信WIFI BSSID */
	public static final String EXTRA_ACCESSPOINT_BSSID = "com.dortevex.EXTRA_ACCESSPOINT_BSSID";
	/**
	 * Both keys extend the EXTRA_SMARTCONFIG text but are independent keys, since Intent extras do
	 * no prefix matching.
	 */
	public static final String EXTRA_SMARTCONFIG_TIP = "com.dortevex.EXTRA_SMARTCONFIG_TIP";
	public static final String EXTRA_SMARTCONFIG_VER = "com.dortevex.EXTRA_SMARTCONFIG_VER";
}
