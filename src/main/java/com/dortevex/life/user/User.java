/*
 * Keeps per-user settings and session values in one private SharedPreferences file named "User",
 * reached through a single lazily created instance from get(Context). Each setter opens an editor,
 * writes or removes one key, and calls commit(), which writes synchronously, so the value is on
 * disk when the call returns. Getters read with a fixed default per key, and those defaults differ
 * between keys. String setters treat null as "remove the key", so a later read returns null. The
 * generic setString/getString/setInt/getInt/setLong/getLong/setBoolean/getBoolean methods and the
 * per-device code methods share one key namespace with the named constants below.
 */
package com.dortevex.life.user;

import android.content.Context;
import android.content.SharedPreferences;

public class User {
	/**
	 * Each string value here is the actual key stored in the "User" file, not the field name.
	 * Changing a value leaves existing data under the old key, where no getter here will find it.
	 */
	public static final String IS_FIRST_LOGIN = "is_first_login";
	public static final String PARKING_VOICE = "parking_voice";
	public static final String PRESSUER_VOICE = "pressure_voice";
	public static final String UMENG_PHONE = "umeng_phone";
	public static final String CITY_LOAD = "city_load";
	public static final String MORE_OAD = "more_oad";
	public static final String MORE_SWITCH_USER = "more_switch_user";
	public static final String MORE_FIRST = "more_first";
	public static final String FIELD_MONEY = "field_money";
	public static final String FIELD_MANAGER = "field_manager";
	public static final String FIELD_USER = "field_user";
	public static final String FIELD_MAIN_FIRST = "field_main_first";
	public static final String OPERATOR_MONEY = "operator_money";
	public static final String OPERATOR_MANAGER = "operator_manager";
	public static final String OPERATOR_FAULT = "operator_fault";
	public static final String OPERATOR_USER = "operator_user";
	public static final String OPERATOR_MAIN_FIRST = "operator_main_first";
	public static final String NORMAL_LEASE = "normal_lease";
	public static final String NORMAL_BESPEAK = "normal_bespeak";
	public static final String NORMAL_MAIN_FIRST = "normal_main_first";
	public static final String WELCOME_FIRST = "welcome_first";
	public static final String NORMAL_USER = "normal_user";
	public static final String MUSIC_TPPE = "music_type";
	public static final String IS_BAIDU_MAP = "is_baidu";
	public static final String CERIFICATE = "certificate";
	public static final String RONG_IM_FRIEND_TOKEN = "rong_im_friend_token";
    public static final String RONG_IM_TOKEN = "rong_im_token";

	public static final String USERINFO = "userinfo";
	public static final String SHOW_MAP = "show_map";
    public static final String VERIFYID = "verifyid";
    public static final String VERIFY_CODE = "verify_code";
    public static final String USERID = "userid";
    public static final String GROUP="group";
	
	/**
	 * Keys are case-sensitive, so "TYPE" is a different entry from any lower-case "type" key
	 * written through setString.
	 */
	public static final String TYPE = "TYPE";
	
	public static final String MODEL = "model";
	public static final String TITLE = "title";
	public static final String USERNAME = "username";
	public static final String USERTYPE = "usertype";
	public static final String PASSWORD = "password";
	public static final String CLOSELI_CODE = "closeli_code";
	public static final String ACCOUNT_TYPE = "account_type";
	
	public static final String COUNTRY_CODE   = "country_code";
	public static final String COUNTRY_NUMBER = "country_number";
	
	public static final String SERVER_HOST = "server_host";
	public static final String SERVER_PORT = "server_port";
	public static final String SERVER_SERVICE = "server_service";
	
	public static final String TYPE_PHONE_NUMBER = "phoneNumber";
	public static final String TYPE_EMAIL = "email";
	public static final String USER_TYPE_OPERATOR = "operator";
	public static final String USER_TYPE_NORMAL = "normal";
	
	
	/**
	 * The single shared instance, created on the first get call and then reused, so any Context
	 * passed to later get calls is ignored.
	 */
	private static User mUser;
	/**
	 * The backing store for every getter and setter, opened once in the constructor.
	 */
	private SharedPreferences mPreferences;
	
	/**
	 * MODE_PRIVATE keeps the "User" file readable only by this app. The Context is used only to
	 * open the file and is not kept.
	 */
	private User(Context context) {
		mPreferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
	}
	
	/**
	 * Callers must use this method because the constructor is private. The first caller's Context
	 * decides which preferences file is opened.
	 */
	public static User get(Context context) {
		if (mUser == null) {
			mUser = new User(context);
		}
		
		return mUser;
	}
	
	/**
	 * commit() returns a success flag that is ignored here. A failed write leaves the old value
	 * without any signal to the caller.
	 */
	public void setIsFirstLogin(boolean isFirst){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(IS_FIRST_LOGIN, isFirst);
		editor.commit();
	}
	
	/**
	 * Returns false until setIsFirstLogin has been called, or again after clear().
	 */
	public boolean getIsFirstLogin(){
		return mPreferences.getBoolean(IS_FIRST_LOGIN, false);
	}
	
	/**
	 * Passing null deletes the entry instead of storing it, so getRongImFriendToken returns null
	 * both before any call and after a null call.
	 */
	public void setRongImFriendToken(String friendToken){
		SharedPreferences.Editor editor = mPreferences.edit();
		if(friendToken == null){
			editor.remove(RONG_IM_FRIEND_TOKEN);
		}else{
			editor.putString(RONG_IM_FRIEND_TOKEN, friendToken);
		}
		editor.commit();
	}
	public String getRongImFriendToken(){
		return mPreferences.getString(RONG_IM_FRIEND_TOKEN, null);
	}

	/**
	 * Writes the RONG_IM_TOKEN key despite the parameter name. Null removes the key, matching the
	 * other string setters.
	 */
	public void setRongImToken(String friendToken){
		SharedPreferences.Editor editor = mPreferences.edit();
		if(friendToken == null){
			editor.remove(RONG_IM_TOKEN);
		}else{
			editor.putString(RONG_IM_TOKEN, friendToken);
		}
		editor.commit();
	}
	public String getRongImToken(){
		return mPreferences.getString(RONG_IM_TOKEN, null);
	}

	public void setParkingVoice(boolean isShowVoice){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(PARKING_VOICE, isShowVoice);
		editor.commit();
	}
	
	/**
	 * Defaults to true, unlike most flags in this class, so the setting counts as on until it is
	 * explicitly set to false.
	 */
	public boolean isParkingVoice(){
		return mPreferences.getBoolean(PARKING_VOICE, true);
	}
	
	/**
	 * Stores the given string under UMENG_PHONE. Null deletes the key, so getUmeng returns null.
	 */
	public void setUmeng(String isUmengStart){
		SharedPreferences.Editor editor = mPreferences.edit();
		if (isUmengStart == null) {
			editor.remove(UMENG_PHONE);
		} else {
			editor.putString(UMENG_PHONE, isUmengStart);
		}
		editor.commit();
	}
	
	public String  getUmeng(){
		return mPreferences.getString(UMENG_PHONE, null);
	}
	
	public void setPressureVoice(boolean isShowVoice){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(PRESSUER_VOICE, isShowVoice);
		editor.commit();
	}
	
	/**
	 * Also defaults to true when the key has never been written or after clear().
	 */
	public boolean isPressureVoice(){
		return mPreferences.getBoolean(PRESSUER_VOICE, true);
	}
	
	/**
	 * Stores a plain int. getCityLoad returns 0 when nothing is stored, so a stored 0 cannot be
	 * told apart from "never set".
	 */
	public void setCityLoad(int city_name){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(CITY_LOAD, city_name);
		editor.commit();
	}
	
	public int getCityLoad(){
		return mPreferences.getInt(CITY_LOAD, 0);
	}
	
	/**
	 * This setter and each boolean setter that follows up to setIsWelcome write one independent
	 * flag. Their getters all default to false.
	 */
	public void setMoreOad(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(MORE_OAD, first);
		editor.commit();
	}
	
	public boolean isMoreOad(){
		return mPreferences.getBoolean(MORE_OAD, false);
	}
	
	public void setMoreSwitchUser(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(MORE_SWITCH_USER, first);
		editor.commit();
	}
	
	public boolean isMoreSwitchUser(){
		return mPreferences.getBoolean(MORE_SWITCH_USER, false);
	}
	
	public void setMoreFirst(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(MORE_FIRST, first);
		editor.commit();
	}
	
	public boolean isMoreFirst(){
		return mPreferences.getBoolean(MORE_FIRST, false);
	}
	
	public void setFieldMoney(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(FIELD_MONEY, first);
		editor.commit();
	}
	
	public boolean isFieldMoney(){
		return mPreferences.getBoolean(FIELD_MONEY, false);
	}
	
	public void setFieldManager(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(FIELD_MANAGER, first);
		editor.commit();
	}
	
	public boolean isFieldManager(){
		return mPreferences.getBoolean(FIELD_MANAGER, false);
	}
	
	public void setFieldUser(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(FIELD_USER, first);
		editor.commit();
	}
	
	public boolean isFieldUser(){
		return mPreferences.getBoolean(FIELD_USER, false);
	}
	
	public void setFieldMainFirst(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(FIELD_MAIN_FIRST, first);
		editor.commit();
	}
	
	public boolean isFieldMainFirst(){
		return mPreferences.getBoolean(FIELD_MAIN_FIRST, false);
	}
	
	public void setOperatorMoney(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(OPERATOR_MONEY, first);
		editor.commit();
	}
	
	public boolean isOperatorMoney(){
		return mPreferences.getBoolean(OPERATOR_MONEY, false);
	}
	
	public void setOperatorManager(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(OPERATOR_MANAGER, first);
		editor.commit();
	}
	
	public boolean isOperatorManager(){
		return mPreferences.getBoolean(OPERATOR_MANAGER, false);
	}
	
	public void setOperatorFault(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(OPERATOR_FAULT, first);
		editor.commit();
	}
	
	public boolean isOperatorFault(){
		return mPreferences.getBoolean(OPERATOR_FAULT, false);
	}
	
	public void setOperatorUser(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(OPERATOR_USER, first);
		editor.commit();
	}
	
	public boolean isOperatorUser(){
		return mPreferences.getBoolean(OPERATOR_USER, false);
	}
	
	public void setOperatorMainFirst(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(OPERATOR_MAIN_FIRST, first);
		editor.commit();
	}
	
	public boolean isOperatorMainFirst(){
		return mPreferences.getBoolean(OPERATOR_MAIN_FIRST, false);
	}
	
	public void setNormalUser(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(NORMAL_USER, first);
		editor.commit();
	}
	
	/**
	 * Reads the NORMAL_USER key written by setNormalUser.
	 */
	public boolean isNormaUser(){
		return mPreferences.getBoolean(NORMAL_USER, false);
	}
	
	public void setNormalLease(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(NORMAL_LEASE, first);
		editor.commit();
	}
	
	/**
	 * Reads the NORMAL_LEASE key written by setNormalLease, defaulting to false.
	 */
	public boolean isNormaLease(){
		return mPreferences.getBoolean(NORMAL_LEASE, false);
	}
	
	public void setNormalBespeak(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(NORMAL_BESPEAK, first);
		editor.commit();
	}
	
	/**
	 * Reads the NORMAL_BESPEAK key written by setNormalBespeak, defaulting to false.
	 */
	public boolean isNormaBespeak(){
		return mPreferences.getBoolean(NORMAL_BESPEAK, false);
	}
	
	public void setNormalMainFirst(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(NORMAL_MAIN_FIRST, first);
		editor.commit();
	}
	
	public boolean isNormalMainFirst(){
		return mPreferences.getBoolean(NORMAL_MAIN_FIRST, false);
	}
	
	public void setIsWelcome(boolean first){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(WELCOME_FIRST, first);
		editor.commit();
	}
	
	/**
	 * Reads WELCOME_FIRST and returns false before setIsWelcome(true) has ever been committed.
	 */
	public boolean isWelcome(){
		return mPreferences.getBoolean(WELCOME_FIRST, false);
	}
	
	
	/**
	 * Stores the string under the CERIFICATE constant, whose key value is "certificate". Null
	 * deletes the entry.
	 */
	public void setCertificate(String info){
		SharedPreferences.Editor editor = mPreferences.edit();
		if (info == null) {
			editor.remove(CERIFICATE);
		} else {
			editor.putString(CERIFICATE, info);
		}
		editor.commit();
	}
	
	public String getCertificate(){
		return mPreferences.getString(CERIFICATE, null);
	}
	
	/**
	 * Writes the IS_BAIDU_MAP key, "is_baidu". isBaiDu returns false until this is called with
	 * true.
	 */
	public void setIsBaiBu(boolean userinfo){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(IS_BAIDU_MAP, userinfo);
		editor.commit();
	}
	
	public boolean isBaiDu(){
		return mPreferences.getBoolean(IS_BAIDU_MAP, false);
	}
	
	public void setMusicType(int userinfo){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(MUSIC_TPPE, userinfo);
		editor.commit();
	}
	
	public int getMusicType(){
		// Defaults to 1, not 0, so callers see 1 before setMusicType has been called.
		return mPreferences.getInt(MUSIC_TPPE, 1);
	}
	
	/**
	 * Stores the given string as is, with no parsing. Null removes USERINFO, so getUserInfo
	 * returns null.
	 */
	public void setUserInfo(String userinfo){
		SharedPreferences.Editor editor = mPreferences.edit();
		if (userinfo == null) {
			editor.remove(USERINFO);
		} else {
			editor.putString(USERINFO, userinfo);
		}
		editor.commit();
	}
	
	public String getUserInfo(){
		return mPreferences.getString(USERINFO, null);
	}
	
	public void setVerifyid(String verifyid) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (verifyid == null) {
			editor.remove(VERIFYID);
		} else {
			editor.putString(VERIFYID, verifyid);
		}
		editor.commit();
	}

	public String getVerifyid() {
		return mPreferences.getString(VERIFYID, null);
	}
	
	public void setVerifyCode(String verifyCode) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (verifyCode == null) {
			editor.remove(VERIFY_CODE);
		} else {
			editor.putString(VERIFY_CODE, verifyCode);
		}
		editor.commit();
	}

	public String getVerifyCode() {
		return mPreferences.getString(VERIFY_CODE, null);
	}

	
	public void setUserId(String userId) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (userId == null) {
			editor.remove(USERID);
		} else {
			editor.putString(USERID, userId);
		}
		editor.commit();
	}
	
	public String getUserId() {
		return mPreferences.getString(USERID, null);
	}

	/**
	 * Stores SHOW_MAP. getShowMap defaults to true, so a missing key reads the same as an explicit
	 * true.
	 */
	public void setShowMap(boolean isshow){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(SHOW_MAP, isshow);
		editor.commit();
	}
	
	public boolean getShowMap(){
		return mPreferences.getBoolean(SHOW_MAP, true);
	}
	
	public void setGroup(String group) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (group == null) {
			editor.remove(GROUP);
		} else {
			editor.putString(GROUP, group);
		}
		editor.commit();
	}

	public String getGroup() {
		return mPreferences.getString(GROUP,null);
	}
	
	public void setType(String type) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (type == null) {
			editor.remove(TYPE);
		} else {
			editor.putString(TYPE, type);
		}
		editor.commit();
	}

	public String getType() {
		return mPreferences.getString(TYPE, null);
	}

	
	
	
	
	public void setModel(String model) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (model == null) {
			editor.remove(MODEL);
		} else {
			editor.putString(MODEL, model);
		}
		editor.commit();
	}

	public String getModel() {
		return mPreferences.getString(MODEL, null);
	}
	
	public void setTitle(String title){
		SharedPreferences.Editor editor = mPreferences.edit();
		if (title == null) {
			editor.remove(TITLE);
		} else {
			editor.putString(TITLE, title);
		}
		editor.commit();
	}
	
	public String getTitle(){
		return mPreferences.getString(TITLE, null);
	}
	
	public void setUsername(String username) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (username == null) {
			editor.remove(USERNAME);
		} else {
			editor.putString(USERNAME, username);
		}
		editor.commit();
	}
	
	public String getUsername() {
		return mPreferences.getString(USERNAME, null);
	}
	
	public void setUserType(String ussertype) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (ussertype == null) {
			editor.remove(USERTYPE);
		} else {
			editor.putString(USERTYPE, ussertype);
		}
		editor.commit();
	}
	
	public String getUsertype() {
		return mPreferences.getString(USERTYPE, null);
	}
	
	/**
	 * Requires a stored username: with none, getUsername returns null and startsWith throws
	 * NullPointerException. A value starting with "+" keeps only its last 11 characters. For
	 * example, "+1234567890123" has length 14, so substring(3) gives "34567890123". A "+" value
	 * shorter than 11 characters makes the start index negative and throws
	 * StringIndexOutOfBoundsException. Values without "+" are returned unchanged.
	 */
	public String getAccount() {
		String account = getUsername();
		if( account.startsWith("+") ) {
			account = account.substring(account.length() - 11);
		}
		return account;
	}
	
	public void setPassword(String password) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (password == null) {
			editor.remove(PASSWORD);
		} else {
			editor.putString(PASSWORD, password);
		}
		editor.commit();
	}
	
	public String getPassword() {
		return mPreferences.getString(PASSWORD, null);
	}
	
	/**
	 * The udid itself is the preference key, so it shares the namespace with the constants. A udid
	 * equal to a constant such as "username" would overwrite that entry. With a null udid neither
	 * branch runs, and the commit writes nothing.
	 */
	public void setVideogoVerifyCode(String udid, String verifycode) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if( udid != null && verifycode == null ) {
			editor.remove(udid);
		} else if( udid != null && verifycode != null ) {
			editor.putString(udid, verifycode);
		}
		editor.commit();
	}
	
	/**
	 * Returns null when no code has been stored for this udid.
	 */
	public String getVideogoVerifyCode(String udid) {
		return getString(udid);
	}
	
	/**
	 * Uses the same scheme as setVideogoVerifyCode: the uid is the key and the password is the
	 * value. A null password removes the entry, and a null uid writes nothing.
	 */
	public void setLinkBellPassword(String uid, String password) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if( uid != null && password == null ) {
			editor.remove(uid);
		} else if( uid != null && password != null ) {
			editor.putString(uid, password);
		}
		editor.commit();
	}
	
	/**
	 * Returns null when no password has been stored under this uid.
	 */
	public String getLinkBellPassword(String uid) {
		return getString(uid);
	}
	
	public void setCloseliCode(int code) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(CLOSELI_CODE, code);
		editor.commit();
	}
	
	/**
	 * Defaults to -1, so a stored 0 can be told apart from "never set".
	 */
	public int getCloseliCode() {
		return mPreferences.getInt(CLOSELI_CODE, -1);
	}
	
	/**
	 * This method and the wrappers below delegate to the generic setters and getters. A null
	 * string therefore removes the key, and reads default to null.
	 */
	public void setAccountType(String type) {
		setString(ACCOUNT_TYPE, type);
	}
	
	public String getAccountType() {
		return getString(ACCOUNT_TYPE);
	}
	
	public void setCountryCode(String code){
		setString(COUNTRY_CODE, code);
	}
	
	public String getCountryCode(){
		return getString(COUNTRY_CODE);
	}
	
	public String getCountryNumber(){
		return getString(COUNTRY_NUMBER);
	}
	
	public void setCountryNumber(String number){
		setString(COUNTRY_NUMBER, number);
	}
	
	public void setServerHost(String host) {
		setString(SERVER_HOST, host);
	}
	
	public String getServerHost() {
		return getString(SERVER_HOST);
	}
	
	public void setServerPort(int port){
		setInt(SERVER_PORT, port);
	}
	
	/**
	 * Uses getInt's default, so the result is 0 when no port has been stored.
	 */
	public int getServerPort(){
		return getInt(SERVER_PORT);
	}
	
	public String getServerService(){
		return getString(SERVER_SERVICE);
	}
	
	public void setServerService(String serverService){
		setString(SERVER_SERVICE,serverService);
	}
	
	/**
	 * Shared by all string wrappers. Null means delete rather than store, which is why string
	 * getters can never return a stored null.
	 */
	public void setString(String key, String value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}
	
	/**
	 * Removes any entry type under the key. Calling it for a key that is not present still commits
	 * without error.
	 */
	public void removeValue(String key){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(key);
		editor.commit();
	}
	
	/**
	 * Defaults to null for a missing key. Like the other typed getters, SharedPreferences throws
	 * ClassCastException if the key holds a different type, for example reading CLOSELI_CODE,
	 * which is stored as an int.
	 */
	public String getString(String key) {
		return mPreferences.getString(key, null);
	}
	
	/**
	 * Defaults to 0 for a missing key, so 0 is ambiguous between "stored 0" and "absent".
	 */
	public int getInt(String key){
		return mPreferences.getInt(key, 0);
	}
	
	public void setInt(String key, int value){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Stores a long. Reading the same key through getInt would throw ClassCastException, because
	 * SharedPreferences keeps the stored type.
	 */
	public void setLong(String key, long value){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	/**
	 * Defaults to 0 when the key is missing.
	 */
	public long getLong(String key){
		return mPreferences.getLong(key, 0);
	}
	
	public void setBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Defaults to false, unlike the voice and map flags, whose named getters default to true.
	 */
	public boolean getBoolean(String key) {
		return mPreferences.getBoolean(key, false);
	}
	
	/**
	 * Removes every key in the file, including tokens, credentials and per-device codes. Each
	 * named getter then returns its own default, for example isParkingVoice returns true and
	 * getCloseliCode returns -1.
	 */
	public void clear() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Passes the listener straight to the backing SharedPreferences, so it hears about changes
	 * made through any setter in this class. Every register call should be paired with a call to
	 * unregisterOnSharedPreferenceChangeListener.
	 */
	public void registerOnSharedPreferenceChangeListener( SharedPreferences.OnSharedPreferenceChangeListener listener ) {
		mPreferences.registerOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Removes a listener added with registerOnSharedPreferenceChangeListener. After this, later
	 * commits no longer notify it.
	 */
	public void unregisterOnSharedPreferenceChangeListener( SharedPreferences.OnSharedPreferenceChangeListener listener ) {
		mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	
}
