/*
 * Keeps the local device table behind DeviceMetaData.CONTENT_URI in step with the server's records
 * for the signed-in user, covering phone holders (type "ym") and parking locks (type "ds").
 * setContext must run before any query: it stores the context and takes snapshots of local holder
 * and lock MACs, which later responses are compared against to delete rows the server no longer
 * lists. Each query goes through ServiceApi with an OkHttp callback, and successful responses
 * upsert rows keyed by the colon-form MAC in "jid", using hasUserBind to choose update or insert.
 * Holders with the master role lead to a lookup of their linked locks, whose MACs are sent to the
 * holder over LeProxy when it is online.
 */
package com.dortevex.cloudpark.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpDataDeviceServiceUtil {
	/**
	 * Every method dereferences this, so setContext has to have been called first.
	 */
	private static Context mContext;
	private static List<String> mBindidList = new ArrayList<>();

	/**
	 * Lock jids for the current user, taken by getParkinglockMacForDB when setContext runs and
	 * compared against the server list in queryAllBindParkinglock.
	 */
	private static List<String> mParkinglockMacs = new ArrayList<>();
	/**
	 * Holder jids taken by getDBPhoneholder; upDateDBForPhoneholder clears it after reconciling
	 * against a non-empty server list.
	 */
	private static List<String> mPhoneholderMac = new ArrayList<>();

	private static UpDataDeviceServiceUtil mInstance;

	/**
	 * All members are static, so the instance carries no state of its own.
	 */
	public static UpDataDeviceServiceUtil getInstance() {
		if (mInstance == null) {
			mInstance = new UpDataDeviceServiceUtil();
		}
		return mInstance;
	}

	/**
	 * The context is stored first because both snapshot methods query the content resolver through
	 * it.
	 */
	public static void setContext(Context mContext) {
		UpDataDeviceServiceUtil.mContext = mContext;
		UpDataDeviceServiceUtil.getParkinglockMacForDB();
		UpDataDeviceServiceUtil.getDBPhoneholder();
	}

	/**
	 * 查询用户的所有驿蒙
	 */
	public static void queryAllBindPhoneholder() {
		ServiceApi.getAllPhoneHolder(User.get(mContext).getUserId(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject obj = new JSONObject(response.body().string());
					if (obj.optInt("code") == 200) {
						JSONArray array = obj.optJSONArray("records");
						// Reconciliation runs before the upsert loop, so local holders missing
						// from the server list are removed before the listed ones are written.
						upDateDBForPhoneholder(array);
						if (array != null && array.length() > 0) {
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject item = array.optJSONObject(i);
								ContentValues values = new ContentValues();
								// Stored as a boolean that is true only when the role is "master",
								// in any letter case.
								values.put("owner", item.optString("role").equalsIgnoreCase("master"));
								values.put("add_user", User.get(mContext).getUsername());
								values.put("type", "ym");
								values.put("name", item.optString("name"));

								// Upper-cased and put into colon form so it matches the jid key
								// used by hasUserBind and the update selection.
								String mac = item.optString("phoneholdermac").toUpperCase();
								mac = BluetoothUtil.addMacColon(mac);
								if (hasUserBind(mac)) {

									mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
								} else {
									values.put("jid", mac);
									// Only newly inserted rows get "-1" coordinates, so an update
									// keeps any stored location.
									values.put("longitude", "-1");
									values.put("latitude", "-1");
									mContext.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
								}
								// Only master holders query their linked locks; every holder then
								// fetches its device info, which fills password, product and model
								// on the same row.
								if (item.optString("role").equalsIgnoreCase("master")) {
									queryPhpneHoldeRelationParkinglock(mac);
								}
								getPhoneHolderDeviceInfo(mac);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The server is queried with the colon-stripped MAC, while the local row stays keyed by the
	 * colon form passed in.
	 */
	private static void getPhoneHolderDeviceInfo(final String mac) {
		ServiceApi.queryDeviceInfo(BluetoothUtil.deleteMacColon(mac), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject obj = new JSONObject(response.body().string());
					if (obj.optInt("code") == 200) {
						JSONObject item = obj.optJSONObject("record");
						ContentValues values = new ContentValues();
						values.put("password", item.optString("password"));
						values.put("product_id", item.optString("productid"));
						// "yqxmj" is stored as "m3s" and "yqxmj_m2s" as "m2s". Other models are
						// stored as the server sends them.
						if (item.optString("model").equalsIgnoreCase("yqxmj")) {
							values.put("model", "m3s");
						} else if (item.optString("model").equalsIgnoreCase("yqxmj_m2s")) {
							values.put("model", "m2s");
						} else {
							values.put("model", item.optString("model"));
						}
						// If the row is gone by the time this response arrives, it is inserted
						// again, here with add_user since this path may create the row.
						if (hasUserBind(mac)) {
							mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
						} else {
							values.put("jid", mac);
							values.put("longitude", "-1");
							values.put("latitude", "-1");
							values.put("add_user", User.get(mContext).getUsername());
							mContext.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 查询驿蒙关联的车位锁
	 *
	 * @param phoneholdermac
	 */
	public static void queryPhpneHoldeRelationParkinglock(final String phoneholdermac) {
		ServiceApi.queryPhoneholderRelationParkinglock(BluetoothUtil.deleteMacColon(phoneholdermac),
				User.get(mContext).getUserId(), new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						try {
							JSONObject obj = new JSONObject(response.body().string());
							JSONArray array = obj.optJSONArray("records");
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.optJSONObject(i);
									String parkingmac = item.optString("parkinglockmac").toUpperCase();
									parkingmac = BluetoothUtil.addMacColon(parkingmac);
									ContentValues values = new ContentValues();
									// Links the lock to the holder through rgroup, which
									// sendlockMAC later selects on.
									values.put("rgroup", phoneholdermac);
									// A lock already in the table is only relinked; an unknown
									// lock is fetched in full, with its index i passed along as
									// the slot number for the message sent to the holder.
									if (hasUserBind(parkingmac)) {
										mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI,
												values, "jid=?", new String[]{parkingmac});
									} else {
										queryParkingInfoOnMac(parkingmac, BluetoothUtil.addMacColon(phoneholdermac), i);
									}
									// Checked for each record, so when the holder is online every
									// lock grouped under it is resent once per record.
									if (phoneHolderHasOnline(phoneholdermac)) {
										sendlockMAC(phoneholdermac);
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Selects all "ym" rows whatever their add_user, unlike the lock snapshot, which is filtered
	 * by user.
	 */
	private static void getDBPhoneholder() {
		mPhoneholderMac.clear();
		Cursor mCursor = mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI,
				null,
				"type=?",
				new String[] {
						"ym"
				},
				null);
		while (mCursor.moveToNext()) {
			mPhoneholderMac.add(mCursor.getString(mCursor.getColumnIndex("jid")));
		}
		mCursor.close();
	}

	/**
	 * With server holders present, each local jid missing from them is deleted; for example local
	 * [A, B] and server [A] deletes B. A null or empty server list deletes every snapshot jid, and
	 * in that branch the list is not cleared.
	 */
	private static void upDateDBForPhoneholder(JSONArray array) {
		if (array != null && array.length() > 0) {
			if (mPhoneholderMac.size() > 0) {
				for (int i = 0; i < mPhoneholderMac.size(); i++) {
					String mac = mPhoneholderMac.get(i);
					boolean hasExit = false;
					for (int j = 0; j < array.length(); j++) {
						// Server MACs are put into colon form and compared without regard to case,
						// matching how jids are stored.
						if (BluetoothUtil.addMacColon(array.optJSONObject(j).optString("phoneholdermac")).equalsIgnoreCase(mac)) {
							hasExit = true;
							break;
						}
					}
					if (!hasExit) {
						mContext.getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?",
								new String[]{mac});
					}
				}
				mPhoneholderMac.clear();
			}
		} else {
			if (mPhoneholderMac.size() > 0) {
				for (int i = 0; i < mPhoneholderMac.size(); i++) {
					mContext.getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?",
							new String[]{mPhoneholderMac.get(i)});
				}
			}
		}
	}

	/**
	 * A missing row and any "online" value other than 1 both give false.
	 */
	private static boolean phoneHolderHasOnline(String mac) {
		boolean isOnline = false;
		Cursor mCursor = mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
				"jid=?",
				new String[]{
						mac
				},
				null);
		if (mCursor.moveToFirst()) {
			if (mCursor.getInt(mCursor.getColumnIndex("online")) == 1) {
				isOnline = true;
			} else {
				isOnline = false;
			}

		}
		mCursor.close();
		return isOnline;
	}

	/**
	 * Sends up to five messages of the form "ma<n>:<mac>" with n counting from 1 and 10 ms between
	 * sends; for two locks that is "ma1:" then "ma2:", each followed by the colon-stripped jid.
	 */
	private static void sendlockMAC(String phoneholderMac) {
		int i = 0;
		Cursor mCursor = null;
		try {
			mCursor = mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
					"rgroup=?",
					new String[]{
							phoneholderMac
					},
					null);
			// moveToNext is evaluated before the limit, so once five are sent the cursor still
			// advances once more, but nothing further is sent.
			while (mCursor.moveToNext() && i < 5) {
				SystemClock.sleep(10);
				String mac = mCursor.getString(mCursor.getColumnIndex("jid"));
				mac = BluetoothUtil.deleteMacColon(mac);
				i++;
				String mData = "ma" + i + ":" + mac;
				LeProxy.getInstance().send(phoneholderMac, mData.getBytes(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// After a failure, one more message with the next slot number and the text "null" is
			// sent.
			if (i <= 5) {
				i++;
				String mData = "ma" + i + ":" + "null";
				LeProxy.getInstance().send(phoneholderMac, mData.getBytes(), true);
			}
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

	}

	/**
	 * Every listed lock is upserted as owned, with bindid "000000", zeroed rssi and battery, and
	 * unlocked.
	 */
	public static void queryAllBindParkinglock() {
		ServiceApi.queryAllBindParkinglock(User.get(mContext).getUserId(), new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject obj = new JSONObject(response.body().string());
					if (obj.optInt("code") == 200) {
						JSONArray array = obj.optJSONArray("records");
						if (array != null && array.length() > 0) {
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject item = array.optJSONObject(i);
								String mac = item.optString("mac").toUpperCase();
								mac = BluetoothUtil.addMacColon(mac);
								ContentValues values = new ContentValues();
								values.put("owner", true);
								values.put("bindid", "000000");
								values.put("add_user", User.get(mContext).getUsername());
								values.put("rssi", 0);
								values.put("battery", "0");
								values.put("lock", false);
								values.put("type", "ds");
								values.put("product_id", item.optString("productid"));
								values.put("parkinglockcode", item.optString("parkinglockcode"));
								// Latitude and longitude are written only when an address is
								// present, so a record without an address leaves the stored
								// coordinates unchanged on update.
								if (item.isNull("address") ||
										item.optString("address").equalsIgnoreCase("") ) {
									values.put("address", item.optString("null"));
								} else {
									values.put("address", item.optString("address"));
									values.put("latitude", item.optString("latitude"));
									values.put("longitude", item.optString("longitude"));
								}
								values.put("password", item.optString("password"));
								values.put("name", item.optString("nickname"));
								if (hasUserBind(mac)) {
									mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});

								} else {
									values.put("jid", mac);
									// rgroup is set to "null" only on insert, so an update keeps
									// the existing holder link.
									values.put("rgroup", "null");
									mContext.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
								}
							}
						}
						// Deletion uses the snapshot from the last setContext call. An empty
						// records array deletes every snapshot lock, while a missing array deletes
						// none.
						if (array != null && mParkinglockMacs.size() > 0) {
							for (int j = 0; j < mParkinglockMacs.size(); j++) {
								parkinglockHasExit(mParkinglockMacs.get(j), array);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only locks whose add_user is the current username are taken, so other users' rows are never
	 * reconciled here.
	 */
	private static void getParkinglockMacForDB() {
		mParkinglockMacs.clear();
		Cursor cursor = mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
				"type=? and "
						+ "add_user=?",
				new String[]{
						"ds", User.get(mContext).getUsername()
				},
				null);
		while (cursor.moveToNext()) {
			String mac = cursor.getString(cursor.getColumnIndex("jid"));
			mParkinglockMacs.add(mac);
		}
		cursor.close();
	}

	private static void parkinglockHasExit(String mac, JSONArray array) {
		boolean hasExit = false;
		int len = array.length();
		for (int i = 0; i < len; i++) {
			// The stored jid goes through deleteMacColon before being compared, without regard to
			// case, with the server's raw "mac" value.
			if (BluetoothUtil.deleteMacColon(mac).equalsIgnoreCase(array.optJSONObject(i).optString("mac"))) {
				hasExit = true;
				break;
			}
		}
		if (!hasExit) {
			mContext.getContentResolver().delete(DeviceMetaData.CONTENT_URI,
					"jid=?",
					new String[]{mac});

		}
	}

	/**
	 * True when any row has this jid, whatever its type or owner.
	 */
	private static boolean hasUserBind(String mac) {
		boolean ishasBind = false;
		Cursor mCursor = mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI,
				null,
				"jid=?",
				new String[]{
						mac
				},
				null);
		if (mCursor.moveToFirst()) {
			ishasBind = true;
		}
		mCursor.close();
		return ishasBind;
	}

	/**
	 * Builds a complete lock row from the server record. code is the caller's loop index, starting
	 * at 0, and is used as the slot in the message to the holder.
	 */
	private static void queryParkingInfoOnMac(final String mac, final String pnonemac, final int code) {
		ServiceApi.queryParkingInfoOnMac(mac, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject obj = new JSONObject(response.body().string());
					JSONObject item = obj.optJSONObject("record");
					ContentValues values = new ContentValues();
					values.put("type", "ds");
					values.put("password", item.optString("password"));
					values.put("name", item.optString("nickname"));
					values.put("add_user", User.get(mContext).getUsername());
					values.put("address", item.optString("address"));
					values.put("product_id", "5974e1d8486dabbab427f017566d8a72");
					values.put("owner", true);
					values.put("rssi", 0);
					values.put("lock", false);
					values.put("battery", "0");
					values.put("rgroup", pnonemac);
					values.put("city_code", item.optString("areacode"));
					if (item.isNull("operatoruserid") ||
							item.optString("operatoruserid").equalsIgnoreCase("null") ||
							item.optString("operatoruserid").equalsIgnoreCase("")) {
						values.put("operator_user", "null");
					} else {
						values.put("operator_user", item.optString("operatoruserid"));
					}
					// "yqds" and any unrecognised model are both stored as "pl01"; only "pl02" is
					// kept as is.
					if (item.optString("model").equalsIgnoreCase("yqds")) {
						values.put("model", "pl01");
					} else if (item.optString("model").equalsIgnoreCase("pl02")) {
						values.put("model", "pl02");
					} else {
						values.put("model", "pl01");
					}
					values.put("sensit", "low");
					values.put("tilt", false);
					values.put("parkinglockcode", item.optString("parkinglockcode"));
					// Keeps the text after the last '/', so "a/b/c" gives "c", and a value with no
					// '/' is kept whole.
					String[] strs = item.optString("wechatqrticket").split("/");
					String wexinid = strs[strs.length - 1];
					values.put("wechatqrticket", wexinid);
					values.put("add_user", User.get(mContext).getUsername());
					values.put("share_type", false);
					values.put("share_state", item.optString("0"));
					if (hasUserBind(mac)) {
						mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, values,
								"jid=?",
								new String[]{
										mac
								});
					} else {
						values.put("jid", mac);
						mContext.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
					}
					// Unlike sendlockMAC, this sends a single message for this lock only, and only
					// if the holder row says it is online.
					if (phoneHolderHasOnline(pnonemac)) {
						String mData = "ma" + code + ":" + BluetoothUtil.deleteMacColon(mac);
						LeProxy.getInstance().send(pnonemac, mData.getBytes(), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Reports the version to the server; the outcome is ignored whether the call succeeds or
	 * fails.
	 */
	public static void upDeviceVersion(String mac, String version) {
		ServiceApi.upDataDeviceVersion(mac, version, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
			}
		});
	}
}
