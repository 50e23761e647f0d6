/*
 * Declares the column names, content authority and content URIs for a content provider of device
 * rows, plus fixed product identifier strings and two-letter device type codes. Because it
 * implements BaseColumns it also carries the standard _ID and _COUNT column names. LeProxy queries
 * CONTENT_URI by JID and reads ONLINE from the matching row.
 */
package com.dortevex.cloudpark.device;

import android.net.Uri;
import android.provider.BaseColumns;

public class DeviceMetaData implements BaseColumns {

    /**
     * Path segment appended to AUTHORITY_URI to form CONTENT_URI.
     */
    public static final String TABLE_NAME = "devices";

    /**
     * Not final, but AUTHORITY_URI and the two URIs built from it are computed once when the class
     * initializes. Assigning AUTHORITY later leaves them on the value it had at that moment.
     */
    public static String AUTHORITY = "com.dortevex.cloudpark.device.provider";

    public static final String CARD_ID = "card_id";

    public static final String PRODUCT_ID = "product_id";

    public static final String LONGITUDE = "longitude";

    public static final String LATITUDE = "latitude";

    public static final String PARKING_TIME = "parking_time";

    public static final String ADDRESS = "address";

    public static final String OPERATOR_USER = "operator_user";

    public static final String CITY_CODE = "city_code";

    public static final String AUTOS = "autos";

    public static final String TYPE = "type";

    public static final String RELATION_ID = "relation_id";

    /**
     * Only serves as the path segment of CONTENT_RELATION_URI. Its value does not match the
     * constant's name, so refer to it through the constant.
     */
    public static final String RELATION_NAME = "pressure_car";

    public static final String NAME = "name";

    public static final String START = "start";

    public static final String SENSIT = "sensit";

    public static final String FNUM = "fnum";

    public static final String OWNER = "owner";

    public static final String OADMAC = "oadmac";

    public static final String VERSION = "version";

    public static final String MAC = "mac";

    /**
     * LeProxy.hasDeviceOnline matches this column against a device address to find a row.
     */
    public static final String JID = "jid";

    public static final String FAIL = "fail";

    public static final String ANSWER = "answer";

    public static final String GROUP = "rgroup";

    public static final String LOCK = "lock";

    public static final String FINGER_MODE = "finger_mode";

    public static final String PASSWORD = "password";

    /**
     * hasDeviceOnline reads this column as an int and treats only 1 as online; any other value, or
     * no row, means offline.
     */
    public static final String ONLINE = "online";

    public static final String KEYSIGN = "keysign";

    public static final String MODE = "mode";

    public static final String SOSUSER = "sos_ueer";

    public static final String REL_USER = "reluser";

    public static final String ADD_USER = "add_user";

    public static final String DCS = "dcs";

    public static final String CURT = "curt";

    public static final String DLOCK = "dlock";

    public static final String BUZZER = "buzzer";

    public static final String BRAK = "brak";

    public static final String TILT = "tilt";

    public static final String CHARGE = "charge";

    public static final String WECHATQRTICKET = "wechatqrticket";

    public static final String PARKINGLOCK_CODE = "parkinglockcode";

    public static final String BIND_ID = "bindid";

    public static final String MODEL = "model";

    public static final String RSSI = "rssi";

    public static final String SPEEK = "speek";

    public static final String IRMODE = "irmode";

    public static final String INFRED = "infred";

    public static final String SPEECH = "speech";

    public static final String TONG = "tone";

    public static final String TATUTO = "tauto";

    public static final String BATTERY = "battery";

    public static final String PRESSFING = "pressfing";

    public static final String SHARE_TYPE = "share_type";

    public static final String CONNECTION_STATE = "connection_state";

    public static final String SHARE_STATE = "share_state";

    public static final String THIGTEMP = "thigtemp";

    public static final String WEATHER = "weather";

    public static final String TMAXVAL = "tmaxval";

    public static final String TMINVAL = "tminval";

    /**
     * Fixed product identifier strings with nothing here deriving them, so they must be kept
     * exactly as written.
     */
    public static final String PHONEHOLDER_PROUDUCT_ID = "c15d41a716c16deddc87a1670a167417";

    public static final String PARKINGLOCK_PROUDUCT_ID = "5974e1d8486dabbab427f017566d8a72";

    //2代手机支架
    public static final String PHONEHOLDER_PROUDUCT_ID_M2S = "70d43b3cafbd6791aa28f4fa3edd11ac";

    public static final String PARKINGLOCK_PROUDUCT_ID_PL02 = "7001b0a56d74a7edb96c0ce759cd8526";


    /**
     * Two-letter type codes for the phone holder, its 2S model and the parking lock.
     */
    public static final String TYPE_PHONE_HOLDER = "ym";

    public static final String TYPE_PHONE_HOLDER_2S = "zm";

    public static final String TYPE_PARKINGLOCK = "ds";

    /**
     * Built as the content scheme plus AUTHORITY; the next two URIs each append one path segment,
     * TABLE_NAME or RELATION_NAME.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Base URI for the devices table; hasDeviceOnline runs its JID selection against it.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final Uri CONTENT_RELATION_URI = Uri.withAppendedPath(AUTHORITY_URI, RELATION_NAME);
}
