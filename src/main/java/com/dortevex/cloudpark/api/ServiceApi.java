/*
 * Each public method picks one remote method name and a set of fields, and the private post builds
 * and enqueues the request, so no method here waits for or reads a response. Fields come either
 * from fields(...), which pairs names and values in the order written, or straight from a caller's
 * Map, whose keys must already be the server's field names. The client and base URL live in static
 * fields filled by initialize, so initialize must run before the first request. A single File
 * among the values turns every field of that request into a multipart part.
 */
package com.dortevex.cloudpark.api;

import android.content.Context;

import com.dortevex.cloudpark.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 云停车服务接口。
 * Every method posts its arguments as form fields to {@code <base url><method name>} (a File as a
 * multipart part) and hands the answer to the caller's Callback on an OkHttp thread. The base URL
 * is the string resource service_api_base_url.
 */
public class ServiceApi {

    /**
     * Every uploaded file gets this one generic binary type, whatever its real content.
     */
    private static final MediaType FILE_TYPE = MediaType.parse("application/octet-stream");

    /**
     * One client is shared by every request, so OkHttp pools its connections and threads; it stays
     * null until initialize runs and is replaced whole if initialize runs again.
     */
    private static OkHttpClient sClient;

    /**
     * This is the prefix of every request URL, and post appends the method name with nothing in
     * between, so any separator must already end this string.
     */
    private static String sBaseUrl;

    /**
     * 初始化接口: builds the one HTTP client, with the client certificate of MySSLSocketFactory
     * when its key stores are among the assets.
     */
    public static void initialize(Context context) {
        // The value is read once here, so a different resource value only takes effect on a later
        // initialize call.
        sBaseUrl = context.getString(R.string.service_api_base_url);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Both key store files must be present before MySSLSocketFactory is tried; if either is
        // missing, the builder keeps OkHttp's default TLS settings.
        if (hasKeyStores(context)) {
            SSLSocketFactory factory = MySSLSocketFactory.getSocketFactory(context);
            // A null factory leaves both the socket factory and the host name check at their
            // defaults, so the custom verifier is only installed together with the client
            // certificate.
            if (factory != null) {
                // PlatformHostnameVerifier passes the decision to the default verifier that
                // HttpsURLConnection uses.
                builder.sslSocketFactory(factory).hostnameVerifier(new PlatformHostnameVerifier());
            }
        }
        // The build comes only after the optional TLS setup, because a built OkHttpClient cannot
        // be changed.
        sClient = builder.build();
    }

    /**
     * Only the top level of the assets folder is listed, so the key stores must sit there and not
     * in a subfolder; a failed listing counts as absent.
     */
    private static boolean hasKeyStores(Context context) {
        try {
            List<String> assets = Arrays.asList(context.getAssets().list(""));
            return assets.contains("httpsclientkey.bks") && assets.contains("httpsclientkey.p12");
        } catch (IOException e) {
            return false;
        }
    }

    /** Pairs of field name and value; null names and values are left out of the request. */
    private static Map<String, Object> fields(Object... namesAndValues) {
        // Insertion order is kept, so fields reach the server in the order the caller wrote them;
        // a repeated name replaces the earlier value but keeps its first position.
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        // The loop steps two at a time and stops when no value follows, so a trailing name without
        // a value is dropped: fields("a", 1, "b") yields only a=1. Each name must be a String, or
        // the cast throws.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            fields.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return fields;
    }

    private static void post(String method, Map<String, ?> fields, Callback callback) {
        // Every value is scanned first, because the body type must be chosen before any field is
        // added; one photo File among ten text fields makes all eleven of them multipart parts.
        boolean multipart = false;
        for (Object value : fields.values()) {
            if (value instanceof File) {
                multipart = true;
            }
        }
        RequestBody body;
        if (multipart) {
            // The FORM type gives multipart/form-data: text values become plain parts, and files
            // become parts that carry their file name.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, ?> field : fields.entrySet()) {
                if (field.getKey() == null || field.getValue() == null) {
                    continue;
                }
                // The file is not read here; OkHttp streams its content when it writes the
                // request, so the file must still exist until the call is sent.
                if (field.getValue() instanceof File) {
                    File file = (File) field.getValue();
                    builder.addFormDataPart(field.getKey(), file.getName(), RequestBody.create(FILE_TYPE, file));
                } else {
                    // Values that are not files go through toString, so a number stored by
                    // fields(...) is sent as its decimal text.
                    builder.addFormDataPart(field.getKey(), field.getValue().toString());
                }
            }
            body = builder.build();
        } else {
            // Without a File the fields are URL-encoded; an empty map still gives a valid, empty
            // POST body, as for getBannerInfo.
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, ?> field : fields.entrySet()) {
                if (field.getKey() != null && field.getValue() != null) {
                    builder.add(field.getKey(), field.getValue().toString());
                }
            }
            body = builder.build();
        }
        // Request.Builder throws here, on the caller's thread, if the joined text is not a valid
        // http or https URL, so that error never reaches the Callback.
        Request request = new Request.Builder().url(sBaseUrl + method).post(body).build();
        // enqueue returns at once, and the answer or an IOException arrives on one of OkHttp's
        // dispatcher threads, so views may only be touched after switching back to the main
        // thread.
        sClient.newCall(request).enqueue(callback);
    }

    // ---- 登录、注册、证书 ----

    public static void getCertificateOnPassword(Map<String, String> args, Callback callback) {
        // Map-based methods send the caller's entries unchanged and in the map's own iteration
        // order; no field name is added or checked here.
        post("getCertificateOnPassword", args, callback);
    }

    public static void getCertificateOnCode(Map<String, String> params, Callback callback) {
        post("getCertificateOnCode", params, callback);
    }

    public static void upDataCertificate(Map<String, String> args, Callback callback) {
        post("upDataCertificate", args, callback);
    }

    public static void login(String userType, String username, String password, Callback callback) {
        // A null argument cannot be sent as an empty field, because it is dropped; a caller that
        // needs an empty field must pass an empty string.
        post("login", fields("userType", userType, "username", username, "password", password), callback);
    }

    public static void rgister(String userType, String username, String password, String name, Callback callback) {
        // The first argument of post is appended verbatim to the base URL, so it is exactly the
        // path the server sees.
        post("rgister", fields("userType", userType, "username", username, "password", password, "name", name), callback);
    }

    public static void restPassword(String userType, String username, String password, Callback callback) {
        post("restPassword", fields("userType", userType, "username", username, "password", password), callback);
    }

    public static void getCode(String userType, String phone, String aim, String language, Callback callback) {
        // All four values, including aim and language, are sent exactly as the caller passes them;
        // nothing is validated or defaulted here.
        post("getCode", fields("userType", userType, "phone", phone, "aim", aim, "language", language), callback);
    }

    public static void confirmCode(String verifyid, String verifycode, Callback callback) {
        post("confirmCode", fields("verifyid", verifyid, "verifycode", verifycode), callback);
    }

    public static void getUserId(String userType, String account, Callback callback) {
        post("getUserId", fields("userType", userType, "account", account), callback);
    }

    // ---- 用户 ----

    public static void queryUserInfo(String userid, Callback callback) {
        // Single-field lookups like this one still go out when userid is null, with an empty form
        // body.
        post("queryUserInfo", fields("userid", userid), callback);
    }

    public static void switchUserType(String userroleid, Callback callback) {
        post("switchUserType", fields("userroleid", userroleid), callback);
    }

    public static void queryBaseUserInfo(String userid, Callback callback) {
        post("queryBaseUserInfo", fields("userid", userid), callback);
    }

    public static void upDataUserInfo(Map<String, String> args, Callback callback) {
        post("upDataUserInfo", args, callback);
    }

    public static void upDataHeadPortrait(String userid, File file, Callback callback) {
        // This request is multipart, with the part named file, only when file is non-null; a null
        // file leaves userid alone, URL-encoded.
        post("upDataHeadPortrait", fields("userid", userid, "file", file), callback);
    }

    public static void upDataUmengToken(Map<String, String> args, Callback callback) {
        post("upDataUmengToken", args, callback);
    }

    public static void upDataLoginAddress(String userid, String longitude, String latitude, Callback callback) {
        // The coordinates travel as the caller's strings, so their precision and format are set by
        // the caller, not here.
        post("upDataLoginAddress", fields("userid", userid, "longitude", longitude, "latitude", latitude), callback);
    }

    public static void queryLoginRecord(Map<String, String> args, Callback callback) {
        post("queryLoginRecord", args, callback);
    }

    public static void upDataLocation(String longitude, String latitude, Callback callback) {
        // Unlike upDataLoginAddress, no userid is sent, only the two coordinates.
        post("upDataLocation", fields("longitude", longitude, "latitude", latitude), callback);
    }

    public static void submitMsg(Map<String, String> args, Callback callback) {
        post("submitMsg", args, callback);
    }

    // ---- 钱包 ----

    public static void getBalanceInfo(String userid, Callback callback) {
        post("getBalanceInfo", fields("userid", userid), callback);
    }

    public static void getOrderDetails(Map<String, String> args, Callback callback) {
        post("getOrderDetails", args, callback);
    }

    public static void queryIncomeAndExpenditure(String userid, Callback callback) {
        post("queryIncomeAndExpenditure", fields("userid", userid), callback);
    }

    public static void putForwardMoney(String userid, String account, String money, String name, Callback callback) {
        // money is sent as the caller's text, so this method does no rounding or formatting of the
        // amount.
        post("putForwardMoney", fields("userid", userid, "account", account, "money", money, "name", name), callback);
    }

    public static void getWeixinOrderInfo(String userid, String amount, String body, Callback callback) {
        // Only the request is sent; whatever the server returns for the order is left to the
        // callback to parse.
        post("getWeixinOrderInfo", fields("userid", userid, "amount", amount, "body", body), callback);
    }

    public static void getZhifubaoOrderInfo(String userid, String amount, String subject, String body, Callback callback) {
        // This has one more field than getWeixinOrderInfo: subject sits between amount and body.
        post("getZhifubaoOrderInfo", fields("userid", userid, "amount", amount, "subject", subject, "body", body), callback);
    }

    // ---- 消息、申请、活动 ----

    public static void queryMessageList(Map<String, String> args, Callback callback) {
        post("queryMessageList", args, callback);
    }

    public static void setMessageHasRead(String messageId, Callback callback) {
        post("setMessageHasRead", fields("messageId", messageId), callback);
    }

    public static void removeMessage(String messageId, Callback callback) {
        post("removeMessage", fields("messageId", messageId), callback);
    }

    public static void applyCity(String userid, String cityCode, String msg, Callback callback) {
        post("applyCity", fields("userid", userid, "cityCode", cityCode, "msg", msg), callback);
    }

    public static void queryCityApply(String userid, String cityCode, Callback callback) {
        post("queryCityApply", fields("userid", userid, "cityCode", cityCode), callback);
    }

    public static void applyParkingLockOperator(String userid, String mac, String desc, Callback callback) {
        post("applyParkingLockOperator", fields("userid", userid, "mac", mac, "desc", desc), callback);
    }

    public static void queryApplyList(Map<String, String> args, Callback callback) {
        post("queryApplyList", args, callback);
    }

    public static void getBannerInfo(Callback callback) {
        // fields() with no arguments gives an empty map, so the request is a POST with an empty
        // form body.
        post("getBannerInfo", fields(), callback);
    }

    // ---- 地区 ----

    public static void queryAllCity(Callback callback) {
        post("queryAllCity", fields(), callback);
    }

    public static void queryALLArea(String parentAreacode, Callback callback) {
        post("queryALLArea", fields("parentAreacode", parentAreacode), callback);
    }

    public static void queryArea(String areacode, String pagesize, String page, Callback callback) {
        // pagesize and page are strings, so any paging arithmetic happens in the caller.
        post("queryArea", fields("areacode", areacode, "pagesize", pagesize, "page", page), callback);
    }

    public static void getCityCode(String cityName, Callback callback) {
        post("getCityCode", fields("cityName", cityName), callback);
    }

    public static void upSelectorCity(String userid, String areacode, Callback callback) {
        post("upSelectorCity", fields("userid", userid, "areacode", areacode), callback);
    }

    public static void queryPartnerCity(String userid, Callback callback) {
        post("queryPartnerCity", fields("userid", userid), callback);
    }

    // ---- 停车场、车位 ----

    public static void getAreaParkingInfoNew(Map<String, String> args, Callback callback) {
        post("getAreaParkingInfoNew", args, callback);
    }

    public static void queryOperatorParking(Map<String, String> args, Callback callback) {
        post("queryOperatorParking", args, callback);
    }

    public static void queryTotalParkingLot(Map<String, String> args, Callback callback) {
        post("queryTotalParkingLot", args, callback);
    }

    public static void queryParkingInfo(String parkinglotid, Callback callback) {
        post("queryParkingInfo", fields("parkinglotid", parkinglotid), callback);
    }

    public static void getParkingList(Map<String, String> args, Callback callback) {
        // Both getParkingList overloads post to the same remote method: this one lets the caller
        // choose any fields, while the next fixes them to parkinglotid, pagesize and page.
        post("getParkingList", args, callback);
    }

    public static void getParkingList(String parkinglotid, String pagesize, String page, Callback callback) {
        // Argument order matches field order, so parkinglotid, pagesize and page reach the server
        // in that sequence.
        post("getParkingList", fields("parkinglotid", parkinglotid, "pagesize", pagesize, "page", page), callback);
    }

    public static void getParkingInfoOnId(String parkingspaceid, Callback callback) {
        post("getParkingInfoOnId", fields("parkingspaceid", parkingspaceid), callback);
    }

    public static void getParkingInfoOnCityCode(String cityCode, String parkinglockcode, Callback callback) {
        post("getParkingInfoOnCityCode", fields("cityCode", cityCode, "parkinglockcode", parkinglockcode), callback);
    }

    public static void getParkingInfoOnWEXIN(String wexinid, Callback callback) {
        post("getParkingInfoOnWEXIN", fields("wexinid", wexinid), callback);
    }

    public static void oneKeyParking(String parkinglotid, Callback callback) {
        post("oneKeyParking", fields("parkinglotid", parkinglotid), callback);
    }

    public static void queryParkingMap(String mapId, Callback callback) {
        post("queryParkingMap", fields("mapId", mapId), callback);
    }

    public static void getParkingLotAllMac(String parkinglotid, Callback callback) {
        post("getParkingLotAllMac", fields("parkinglotid", parkinglotid), callback);
    }

    public static void setParkingLockInfo(Map<String, String> args, Callback callback) {
        post("setParkingLockInfo", args, callback);
    }

    public static void unBindParkingLock(String userid, String parkingspaceid, Callback callback) {
        post("unBindParkingLock", fields("userid", userid, "parkingspaceid", parkingspaceid), callback);
    }

    public static void getCurrentTime(Callback callback) {
        // This takes no arguments, like getServiceTime below; the two differ only in the remote
        // method name.
        post("getCurrentTime", fields(), callback);
    }

    public static void getServiceTime(Callback callback) {
        post("getServiceTime", fields(), callback);
    }

    // ---- 订单 ----

    public static void getBespeakPrice(Callback callback) {
        post("getBespeakPrice", fields(), callback);
    }

    public static void bespeakOrLeaseParking(String userid, String parkingspaceid, String bespeakMinutes, String leaseMinutes, Callback callback) {
        // Both minute counts are sent as given; if one is null it is dropped, and the server
        // receives only the other.
        post("bespeakOrLeaseParking", fields("userid", userid, "parkingspaceid", parkingspaceid,
                "bespeakMinutes", bespeakMinutes, "leaseMinutes", leaseMinutes), callback);
    }

    public static void normalLeaseParking(String userid, String parkingspaceid, String minutes, Callback callback) {
        post("normalLeaseParking", fields("userid", userid, "parkingspaceid", parkingspaceid, "minutes", minutes), callback);
    }

    public static void leaseParkingLock(String userid, String orderId, Callback callback) {
        post("leaseParkingLock", fields("userid", userid, "orderId", orderId), callback);
    }

    public static void cancelBespeakOrder(String userid, String orderId, Callback callback) {
        post("cancelBespeakOrder", fields("userid", userid, "orderId", orderId), callback);
    }

    public static void finishOrder(String userid, String orderId, Callback callback) {
        post("finishOrder", fields("userid", userid, "orderId", orderId), callback);
    }

    public static void normalFinishOrder(String userid, String orderId, Callback callback) {
        post("normalFinishOrder", fields("userid", userid, "orderId", orderId), callback);
    }

    public static void addLeaseTime(String userid, String minutes, String orderId, Callback callback) {
        // The parameters run userid, minutes, orderId, the same order in which the fields are
        // sent.
        post("addLeaseTime", fields("userid", userid, "minutes", minutes, "orderId", orderId), callback);
    }

    public static void getCurrentOrder(String userid, Callback callback) {
        post("getCurrentOrder", fields("userid", userid), callback);
    }

    public static void getOrderList(String userid, String pagesize, String page, Callback callback) {
        post("getOrderList", fields("userid", userid, "pagesize", pagesize, "page", page), callback);
    }

    public static void getOrderOnId(String orderId, Callback callback) {
        post("getOrderOnId", fields("orderId", orderId), callback);
    }

    public static void upDataPhoneHonderOrderState(String orderId, String state, Callback callback) {
        // state is passed through as text; this method does not restrict which values it may hold.
        post("upDataPhoneHonderOrderState", fields("orderId", orderId, "state", state), callback);
    }

    // ---- 收益统计 ----

    public static void queryParkingLockOperatorList(Map<String, String> args, Callback callback) {
        post("queryParkingLockOperatorList", args, callback);
    }

    public static void queryParkingLotOperator(Map<String, String> args, Callback callback) {
        post("queryParkingLotOperator", args, callback);
    }

    public static void queryParkListTotalOperator(Map<String, String> args, Callback callback) {
        post("queryParkListTotalOperator", args, callback);
    }

    public static void queryTotalOperator(Map<String, String> args, Callback callback) {
        post("queryTotalOperator", args, callback);
    }

    public static void queryOrderDayNumber(Map<String, String> args, Callback callback) {
        post("queryOrderDayNumber", args, callback);
    }

    public static void queryParkingTotalNumber(String userid, Callback callback) {
        post("queryParkingTotalNumber", fields("userid", userid), callback);
    }

    public static void queryParkingLockStateAll(String userid, Callback callback) {
        post("queryParkingLockStateAll", fields("userid", userid), callback);
    }

    // ---- 故障 ----

    public static void upDataFault(Map<String, String> args, File file1, File file2, File file3, Callback callback) {
        // The files go into the map first and args afterwards, so the files lead the request, and
        // a key in args named file1, file2 or file3 replaces that file.
        Map<String, Object> fields = fields("file1", file1, "file2", file2, "file3", file3);
        // putAll copies into the new map made by fields, so the caller's args map is not modified.
        fields.putAll(args);
        // The body is multipart only when at least one of the three files is non-null; with all
        // three null, the args alone go out URL-encoded.
        post("upDataFault", fields, callback);
    }

    public static void finishFaultParkList(String userid, String faultId, Callback callback) {
        post("finishFaultParkList", fields("userid", userid, "faultId", faultId), callback);
    }

    public static void finishFault(Map<String, String> args, Callback callback) {
        post("finishFault", args, callback);
    }

    public static void queryFaultHistoryParkList(Map<String, String> args, Callback callback) {
        post("queryFaultHistoryParkList", args, callback);
    }

    // ---- 车位锁 ----

    public static void queryDeviceInfo(String mac, Callback callback) {
        post("queryDeviceInfo", fields("mac", mac), callback);
    }

    public static void queryParkingInfoOnMac(String mac, Callback callback) {
        post("queryParkingInfoOnMac", fields("mac", mac), callback);
    }

    public static void queryAllBindParkinglock(String userid, Callback callback) {
        post("queryAllBindParkinglock", fields("userid", userid), callback);
    }

    public static void queryFaultParkList(Map<String, String> args, Callback callback) {
        post("queryFaultParkList", args, callback);
    }

    public static void addParkinglock(String userid, String mac, String name, Callback callback) {
        // mac, name and userid all go out together; a null name is dropped, and the request still
        // carries userid and mac.
        post("addParkinglock", fields("userid", userid, "mac", mac, "name", name), callback);
    }

    public static void removeParkingLock(String userid, String mac, Callback callback) {
        post("removeParkingLock", fields("userid", userid, "mac", mac), callback);
    }

    public static void parkingHasExit(String userid, String mac, Callback callback) {
        post("parkingHasExit", fields("userid", userid, "mac", mac), callback);
    }

    public static void unBindParkingLockOperator(String userid, String mac, Callback callback) {
        post("unBindParkingLockOperator", fields("userid", userid, "mac", mac), callback);
    }

    public static void upDataBluetoothDeviceState(Map<String, String> args, Callback callback) {
        post("upDataBluetoothDeviceState", args, callback);
    }

    public static void sendControlToNB(Map<String, String> args, Callback callback) {
        post("sendControlToNB", args, callback);
    }

    public static void upDateParkinglockOpenLock(String mac, String unlocktype, String unlocktime, Callback callback) {
        // unlocktime is sent as the caller's string, so its format is set by whoever calls this.
        post("upDateParkinglockOpenLock", fields("mac", mac, "unlocktype", unlocktype, "unlocktime", unlocktime), callback);
    }

    public static void getParkinglockOpenLock(String mac, String pagesize, String page, Callback callback) {
        // This uses the same pagesize and page string pair as the other paged calls here.
        post("getParkinglockOpenLock", fields("mac", mac, "pagesize", pagesize, "page", page), callback);
    }

    public static void upDataDeviceVersion(String mac, String version, Callback callback) {
        post("upDataDeviceVersion", fields("mac", mac, "version", version), callback);
    }

    public static void queryDeviceVersionInfo(String productid, Callback callback) {
        post("queryDeviceVersionInfo", fields("productid", productid), callback);
    }

    // ---- 车位锁分享 ----

    public static void addParkinglockShare(String mac, String userid, String shareUserId, String name, String status, Callback callback) {
        // Five fields are sent in the order mac, userid, shareUserId, name, status, matching the
        // parameter order.
        post("addParkinglockShare", fields("mac", mac, "userid", userid, "shareUserId", shareUserId,
                "name", name, "status", status), callback);
    }

    public static void queryParkinglockShareUser(String mac, String userid, Callback callback) {
        post("queryParkinglockShareUser", fields("mac", mac, "userid", userid), callback);
    }

    public static void queryParkinglockMyShare(String userid, Callback callback) {
        post("queryParkinglockMyShare", fields("userid", userid), callback);
    }

    public static void removeParkinglockShare(String sid, Callback callback) {
        post("removeParkinglockShare", fields("sid", sid), callback);
    }

    // ---- 魔夹 ----

    public static void getAllPhoneHolder(String userid, Callback callback) {
        post("getAllPhoneHolder", fields("userid", userid), callback);
    }

    public static void changePhoneholderName(String userid, String mac, String name, Callback callback) {
        post("changePhoneholderName", fields("userid", userid, "mac", mac, "name", name), callback);
    }

    public static void removePhoneHolder(String userid, String mac, Callback callback) {
        post("removePhoneHolder", fields("userid", userid, "mac", mac), callback);
    }

    public static void phoneholderRelationParkinglock(String phoneholderMac, String parkinglockMac, String userid, Callback callback) {
        // userid comes last both in the parameters and in the fields, after the two mac values.
        post("phoneholderRelationParkinglock", fields("phoneholderMac", phoneholderMac,
                "parkinglockMac", parkinglockMac, "userid", userid), callback);
    }

    public static void queryPhoneholderRelationParkinglock(String phoneholderMac, String userid, Callback callback) {
        post("queryPhoneholderRelationParkinglock", fields("phoneholderMac", phoneholderMac, "userid", userid), callback);
    }

    public static void removeRelationParkinglock(String phoneholderMac, String parkinglockMac, String userid, Callback callback) {
        post("removeRelationParkinglock", fields("phoneholderMac", phoneholderMac,
                "parkinglockMac", parkinglockMac, "userid", userid), callback);
    }

    public static void getSOSList(String mac, Callback callback) {
        post("getSOSList", fields("mac", mac), callback);
    }

    public static void addSOSUser(String mac, String username, String myname, String friendphone, String friendname, String catnumber, Callback callback) {
        // Six fields are sent in parameter order, with mac first, and a null one is simply
        // dropped.
        post("addSOSUser", fields("mac", mac, "username", username, "myname", myname, "friendphone", friendphone,
                "friendname", friendname, "catnumber", catnumber), callback);
    }

    public static void removeSOSUser(String mac, String contactPhone, Callback callback) {
        post("removeSOSUser", fields("mac", mac, "contactPhone", contactPhone), callback);
    }

    public static void sendSOS(String mac, String longitude, String latitude, Callback callback) {
        // Like every call here, this returns before the server has the request, and delivery is
        // known only from the callback.
        post("sendSOS", fields("mac", mac, "longitude", longitude, "latitude", latitude), callback);
    }

    // ---- 胎压 ----

    public static void hasPressureDevice(String mac, Callback callback) {
        post("hasPressureDevice", fields("mac", mac), callback);
    }

    public static void addPressureDevice(Map<String, String> args, Callback callback) {
        post("addPressureDevice", args, callback);
    }

    public static void queryPressureDevice(String userid, Callback callback) {
        post("queryPressureDevice", fields("userid", userid), callback);
    }

    public static void removePressureDevice(String userid, String tmpssuitid, Callback callback) {
        // This takes both userid and tmpssuitid, while queryPressureDevice above sends userid
        // alone.
        post("removePressureDevice", fields("userid", userid, "tmpssuitid", tmpssuitid), callback);
    }
}
