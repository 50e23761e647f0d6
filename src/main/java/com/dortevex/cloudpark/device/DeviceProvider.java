/*
 * Keeps a local SQLite store of Bluetooth devices and acts as the in-process handler for every
 * message the BLE proxy reports. A local broadcast receiver, registered in onCreate, parses each
 * payload as "key:value", collects matching columns into one ContentValues, and writes them into
 * the devices row whose jid equals the sender address. Along the way it answers the device through
 * LeProxy, forwards some payloads as broadcasts to screens, and reports some to the server through
 * ServiceApi. Helper methods read device, relation, pressure, car and finger rows through the
 * content resolver to build those replies. After services are discovered the provider sends "mac";
 * a "code:200" reply is answered with "con:con", and "code:400" with the stored password. A "con"
 * reply triggers the user name, and an "ower" reply triggers the clock or the lock and tire data.
 * The location listener fills mLatLng, which the delayed SOS report reads.
 */
package com.dortevex.cloudpark.device;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.dortevex.cloudpark.activity.MyApplocation;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.fingerstart.AddFingerCarActivity;
import com.dortevex.cloudpark.fingerstart.FingerMetaData;
import com.dortevex.cloudpark.order.BespeakOrderActivity;
import com.dortevex.cloudpark.order.NormalOrderActivity;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.parkinglockshare.ParkinglockShareControlActivity;
import com.dortevex.cloudpark.pressure.CarMetaData;
import com.dortevex.cloudpark.pressure.PressureMetaData;
import com.dortevex.cloudpark.setting.OADActivity;
import com.dortevex.cloudpark.state.ParkingLockStateConnectionActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.LocationUtil;
import com.dortevex.cloudpark.util.MusicUtil;
import com.dortevex.life.core.BaseContentProvider;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceProvider extends BaseContentProvider implements LocationUtil.LocationChangerListener {

	/**
	 * Handler with no looper argument binds to the thread that constructs the provider. It runs
	 * the repeated mac sends, the batched "rel" writes and the delayed SOS report.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Phone numbers gathered from "rel" messages. There is one list for all devices, and it is
	 * cleared on each "ower" reply from a device whose type is not "ds".
	 */
	private List<String> mPhoneList = new ArrayList<String>();
	/**
	 * Reset to 5 by each sendMac call and copied into that call's runnable as its own counter.
	 */
	private int mSendTime = 5;
	/**
	 * Latest fix from onLocationChange. sendSOSMessage clears it, so only a fix that arrives
	 * during the SOS delay is reported.
	 */
	private LatLng mLatLng;
	/**
	 * Runs on the main looper, where LocalBroadcastManager delivers. The sleeps in the helpers it
	 * calls therefore pause that thread.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mcontext, Intent mIntent) {
			// Columns set by any branch below are collected here and written in a single update at
			// the end of onReceive.
			ContentValues values = new ContentValues();
			String address = mIntent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
			// Skip devices currently handled by a foreground screen
			if (AddDeviceActivity.mIsAdd || DeviceInfoActivity.mIsConnection || OADActivity.mIsConnection
					|| DeviceInfoInActivity.mIsConnection
					|| (AddFingerCarActivity.mAddMac != null && AddFingerCarActivity.mAddMac.equalsIgnoreCase(address))
					|| (AddDeviceActivity.mAddMac != null && AddDeviceActivity.mAddMac.equalsIgnoreCase(address))
					|| (BespeakOrderActivity.mMac != null && BespeakOrderActivity.mMac.equalsIgnoreCase(address))
					|| (NormalOrderActivity.mMac != null && NormalOrderActivity.mMac.equalsIgnoreCase(address))
					|| (ParkinglockShareControlActivity.mMac != null
                    && ParkinglockShareControlActivity.mMac.equalsIgnoreCase(address))
					|| (ParkingLockStateConnectionActivity.mMac != null
					&& ParkingLockStateConnectionActivity.mMac.equalsIgnoreCase(address))) {
                return;
            }
			// The busy-screen check above runs before every action, so error, timeout and
			// disconnect events for those addresses also leave the database untouched.
			switch (mIntent.getAction()) {
			case ".LeProxy.ACTION_DATA_AVAILABLE":
				try {
					// Bytes decode with the platform default charset. "lock:true" splits to
					// strs[0]="lock" and strs[1]="true", and only those two parts are read. A
					// payload without a colon throws when strs[1] is read; the catch below
					// swallows it, and the final update still runs with whatever values were
					// already set.
					String data = new String(mIntent.getByteArrayExtra(".LeProxy.EXTRA_DATA"));
					String[] strs = data.split(":");
					Log.e("通讯数据", "通讯数据=" + data);
					if (MyApplocation.mIsDebug) {
						updataDebugData(mcontext, address, data);
					}
					switch (strs[0]) {
					case "lock":
						// Boolean.valueOf is true only for "true", ignoring case; any other text
						// counts as unlocked. The state goes to OrderUtil as "1" or "0" with the
						// colon-free MAC, and fail is reset to "0" on every lock report.
						OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address),
								Boolean.valueOf(strs[1]) ? "1" : "0", null, "0");
						values.put("lock", Boolean.valueOf(strs[1]));
						values.put("fail", "0");
						updataLockBroadcast(mcontext, address, data);
						break;
					case "fail":
						OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address), null, null,
								strs[1]);
						values.put("fail", strs[1]);
						updataLockBroadcast(mcontext, address, data);
						break;
					case "ver":
						values.put("version", strs[1]);
						UpDataDeviceServiceUtil.upDeviceVersion(BluetoothUtil.deleteMacColon(address), strs[1]);
						break;
					// Integer.valueOf throws on non-numeric text, which the outer catch absorbs.
					// Codes other than 200, 400 and 401 are ignored.
					case "code":
						switch (Integer.valueOf(strs[1])) {
						case 200:
							if (MyApplocation.mIsDebug) {
								updataDebugUpData(mcontext, address, "con:con");
							}
							LeProxy.getInstance().send(address, "con:con".getBytes(), true);
							break;
						case 400:
							// The address is marked sendable before the password goes out, so that
							// the "pwd" command is the first one sent after this flag.
							LeProxy.getInstance().setMacSend(address, true);
							sendPassword(address);
							break;
						case 401:
							LeProxy.getInstance().setMacSend(address, true);
							break;
						}
						break;
					case "con":
						sendUser(address);
						values.put("model", strs[1]);
						break;
					case "disadd":
						if (getType(address).equalsIgnoreCase("finger")) {
							getContentResolver().delete(DeviceMetaData.CONTENT_URI,
									"jid=?", new String[] { address });
						} else {
							removeParkinglockDevice(address);
						}
						break;
					// Marks the device online and stores the owner flag. Devices of type "ds" only
					// receive the clock. All others first have the shared phone list reset, get
					// the grouped lock MACs only when the owner flag is true, and then get tire
					// data.
					case "ower":
						boolean moie = Boolean.valueOf(strs[1]);
						values.put("owner", Boolean.valueOf(strs[1]));
						values.put("online", Boolean.valueOf(true));
						if (getDeviceType(address) != null && getDeviceType(address).equalsIgnoreCase("ds")) {
							sendTime(address);
						} else {
							mPhoneList.clear();
							if (moie) {
								getlockMAC(address);
							}
							sendTirePressure(address);
							sendTirePressureSetting(address);
						}
						break;
					case "remove":
						removeDevice(address);
						break;
					// Each "rel" message appends one number and schedules its own one-second task,
					// and each task writes the whole list. Three numbers "a", "b", "c" arriving
					// within a second give three writes; the last one stores
					// {"users":["a","b","c"]}.
					case "rel":
						mPhoneList.add(strs[1]);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									JSONObject object = new JSONObject();
									JSONArray jsonarray = new JSONArray();
									for (int i = 0; i < mPhoneList.size(); i++) {
										jsonarray.put(mPhoneList.get(i));
									}
									object.put("users", jsonarray);
									setRelUser(object.toString(), address);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 1000);
						break;
					case "bat":
						OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address), null, strs[1],
								null);
						values.put("battery", strs[1]);
						break;
					case "rssi":
						values.put("online", Boolean.valueOf(true));
						values.put("rssi", Integer.valueOf(strs[1]));
						break;
					// Asks LocationUtil for a fix, then schedules the report; the fix reaches
					// mLatLng through onLocationChange.
					case "sos":
						LocationUtil.getSOSLoaction(mcontext);
						sendSOSMessage(address);
						break;
					// Each slot message carries one lock MAC without colons, or "null" for an
					// empty slot. For "ma2:AABBCCDDEEFF" the colons are restored, the lock's row
					// is looked up, and "pw2:<password>" is sent back to the reporting device.
					case "ma1":
					case "ma2":
					case "ma3":
					case "ma4":
					case "ma5":
						switch (strs[1]) {
							case "null":
								break;
							default:
								String macStr = BluetoothUtil.addMacColon(strs[1]);
								String pw = getLockPassword(strs[0], macStr);
								LeProxy.getInstance().send(address, pw.getBytes(), true);
								break;
						}
						break;
					case "oma":
						values.put("oadmac", strs[1]);
						break;
					case "dlock":
						values.put("dlock", Boolean.valueOf(strs[1]));
						break;
					case "buzzer":
						values.put("buzzer", Boolean.valueOf(Boolean.valueOf(strs[1])));
						break;
					case "speek":
						values.put("speek", Boolean.valueOf(strs[1]));
						break;
					case "mode":
						values.put("mode", strs[1]);
						break;
					case "curt":
						values.put("curt", Boolean.valueOf(strs[1]));
						break;
					case "charge":
						values.put("charge", Boolean.valueOf(strs[1]));
						break;
					case "brak":
						values.put("brak", Boolean.valueOf(strs[1]));
						break;
					// Replies with "dpwd:" plus the stored password of the MAC carried in the
					// message.
					case "add":
						LeProxy.getInstance().send(address,
								getParkinglockPassword(BluetoothUtil.addMacColon(strs[1])).getBytes(), true);
						break;
					case "tone":
						values.put("tone", Boolean.valueOf(strs[1]));
						break;
					case "speech":
						values.put("speech", Boolean.valueOf(strs[1]));
						break;
					case "answer":
						values.put("answer", Boolean.valueOf(strs[1]));
						break;
					case "ymapp":
						startYunApp();
						break;
					case "navigate":
						startMap();
						break;
					// These keys are not stored; the whole raw payload goes to order screens
					// through updataOrderBroadcast.
					case "lma":
					case "lpw":
					case "advantime":
					case "order":
					case "nbinit":
						updataOrderBroadcast(mcontext, address, data);
						break;
					// True broadcasts the show-map action. False saves the phone's leave location
					// for this address.
					case "phone":
						boolean mvalue = Boolean.valueOf(strs[1]);
						if (mvalue) {
							broadcastnotera("com.dortevex.xmj.BLUETOOTH_DATA_SHOWMAP");
						} else {
							LocationUtil.savePhoneLeaveLocation(mcontext, address);
						}
						break;
					case "music":
						openMusic();
						break;
					case "light":
						lightSwitch(Boolean.valueOf(strs[1]));
						break;
					case "douyin":
						MusicUtil.startDouyin(getContext());
						break;
					// The broadcast carries the literal "dcs" rather than the full payload, and
					// the flag is stored as well.
					case "dcs":
						updataLockBroadcast(mcontext, address, "dcs");
						values.put("dcs", Boolean.valueOf(Boolean.valueOf(strs[1])));
						break;
					case "sensit":
						values.put("sensit", strs[1]);
						break;
					case "tilt":
						values.put("tilt", Boolean.valueOf(Boolean.valueOf(strs[1])));
						break;
					case "tmaxval":
						values.put("tmaxval", strs[1]);
						break;
					case "tminval":
						values.put("tminval", strs[1]);
						break;
					case "thigtemp":
						values.put("thigtemp", strs[1]);
						break;
					case "autos":
						values.put("autos", Boolean.valueOf(strs[1]));
						break;
					case "tauto":
						values.put("tauto", Boolean.valueOf(strs[1]));
						break;
					// The value is "time,type": "nt:123,2" gives unlocktime "123" and unlocktype
					// "2". A value without a comma throws and is caught below.
					case "nt":
						String[] opens = strs[1].split(",");
						String unlocktype = opens[1];
						String unlocktime = opens[0];
						upDateParkinglockOpen(BluetoothUtil.deleteMacColon(address), unlocktype, unlocktime);
						break;
					case "infred":
						values.put("infred", Boolean.valueOf(strs[1]));
						break;
					case "irmode":
						values.put("irmode", Integer.valueOf(strs[1]));
						break;
					case "start":
						values.put("start", Boolean.valueOf(strs[1]));
						break;
					case "keysign":
						values.put("keysign", Boolean.valueOf(strs[1]));
						break;
					case "nbcsq":
						updataLockBroadcast(mcontext, address, data);
						break;
					case "storage":
						updataLockBroadcast(mcontext, address, data);
						break;
					case "fingermode":
						values.put("finger_mode", Integer.valueOf(strs[1]));
						break;
					// Finger enrolment replies are not stored here; they go to listeners through
					// updataFingerBroadcast.
					case "addfing":
					case "fingok":
					case "errfing":
					case "result":
						updataFingerBroadcast(mcontext, address, data);
						break;
					// fin1 covers finger ids starting at 1, and fin2 covers ids starting at 11.
					case "fin1":
						upDataFinger(strs[1], address);
						break;
					case "fin2":
						upDataFinger02(strs[1], address);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Service discovery starts the handshake by sending the mac command.
			case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
				if (MyApplocation.mIsDebug) {
					updataDebugUpData(mcontext, address, "服务发现");
				}
				sendMac(address);
				break;
			// Error and timeout both mark the device offline with rssi 0. Only the timeout branch
			// also drops the connection.
			case ".LeProxy.ACTION_CONNECT_ERROR":
				if (MyApplocation.mIsDebug) {
					updataDebugUpData(mcontext, address, "连接错误");
				}
				values.put("online", Boolean.valueOf(false));
				values.put("rssi", Integer.valueOf(0));
				break;
			case ".LeProxy.ACTION_CONNECT_TIMEOUT":
				if (MyApplocation.mIsDebug) {
					updataDebugUpData(mcontext, address, "连接超时");
				}
				values.put("online", Boolean.valueOf(false));
				values.put("rssi", Integer.valueOf(0));
				LeProxy.getInstance().disconnect(address);
				break;
			// Connected and RSSI events change nothing, so the final update is skipped because
			// values stays empty.
			case ".LeProxy.ACTION_GATT_CONNECTED":
				break;
			case ".LeProxy.ACTION_RSSI_AVAILABLE":
				break;
			// hasDeviceLocaltion reads the online flag before the update below sets it to false.
			// Moving the update earlier would mean the location is never saved.
			case ".LeProxy.ACTION_GATT_DISCONNECTED":
				if (MyApplocation.mIsDebug) {
					updataDebugUpData(mcontext, address, "连接断开");
				}
				values.put("online", Boolean.valueOf(false));
				values.put("rssi", Integer.valueOf(0));
				if (hasDeviceLocaltion(address)) {
					LocationUtil.savePhoneLeaveLocation(mcontext, address);
				}
				break;
			}
			// The update runs only if a row for this address exists and a branch set at least one
			// column. Messages from unknown addresses therefore never create rows.
			Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
					new String[] { address }, null);
			if (c.moveToFirst()) {
				if (values.size() > 0) {
					getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?",
							new String[] { address });
				}
			}
			c.close();
		}

	};

	/**
	 * The receiver is registered with LocalBroadcastManager, so only broadcasts from inside this
	 * process reach it. The static LocationUtil.mListener is pointed at this provider.
	 */
	@Override
	public boolean onCreate() {
		super.onCreate();
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLocalReceiver, makeFilter());
		LocationUtil.mListener = this;
		return true;
	}

	/**
	 * The actions listed here are the ones the outer switch in onReceive handles.
	 */
	private IntentFilter makeFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
		filter.addAction(".LeProxy.ACTION_RSSI_AVAILABLE");
		filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
		filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
		filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
		filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
		filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
		filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
		return filter;
	}

	/**
	 * Sends "pwd:" plus the stored password. If the address has no row, nothing is sent.
	 */
	private void sendPassword(String mac) {
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mac }, null);
		if (c.moveToFirst()) {
			String pwd = c.getString(c.getColumnIndex("password"));
			String msg = "pwd:" + pwd;
			if (MyApplocation.mIsDebug) {
				updataDebugUpData(getContext(), mac, msg);
			}
			LeProxy.getInstance().send(mac, msg.getBytes(), true);
		}
		c.close();
	}

	// Sends the MAC command up to five times, 200 ms apart
	private void sendMac(String mac) {
		mSendTime = 5;
		// Colons are stripped, so "AA:BB:CC:DD:EE:FF" goes out as "mac:AABBCCDDEEFF".
		final String address = "mac:" + BluetoothUtil.deleteMacColon(mac);
		mHandler.post(new Runnable() {
			// The counter is copied when the runnable is built, so a later sendMac starts a
			// separate chain and leaves this one running. The first send is immediate and four
			// more follow at 200 ms steps, about 800 ms in all; then the runnable stops reposting.
			private int mLeft = mSendTime;

			@Override
			public void run() {
				if (mLeft > 0) {
					mLeft--;
					if (MyApplocation.mIsDebug) {
						updataDebugUpData(getContext(), mac, address);
					}
					LeProxy.getInstance().send(mac, address.getBytes(), true);
					mHandler.postDelayed(this, 200);
				} else {
					mHandler.removeCallbacks(this);
				}
			}
		});
	}

	/**
	 * Sends "us:" plus the signed-in user's name.
	 */
	private void sendUser(String mac) {
		String user = "us:" + User.get(getContext()).getUsername();
		if (MyApplocation.mIsDebug) {
			updataDebugUpData(getContext(), mac, user);
		}
		LeProxy.getInstance().send(mac, user.getBytes(), true);
	}

	/**
	 * Uses Context.sendBroadcast, so this goes out system-wide, unlike the local broadcasts this
	 * provider receives.
	 */
	private void updataLockBroadcast(Context context, String address, String data) {
		Intent intent = new Intent(".LeProxy.ACTION_OPEN_LOCK");
		intent.putExtra(".LeProxy.EXTRA_ADDRESS", address);
		intent.putExtra(".LeProxy.EXTRA_DATA", data);
		context.sendBroadcast(intent);
	}

	/**
	 * Debug copy of an incoming payload, sent only when MyApplocation.mIsDebug is set.
	 */
	private void updataDebugData(Context context, String address, String data) {
		Intent intent = new Intent(".Leproxy.ACTION_DEBUG");
		intent.putExtra(".LeProxy.EXTRA_ADDRESS", address);
		intent.putExtra(".LeProxy.EXTRA_DATA", data);
		context.sendBroadcast(intent);
	}

	/**
	 * Debug copy of an outgoing command or a connection event, sent only when
	 * MyApplocation.mIsDebug is set.
	 */
	private void updataDebugUpData(Context context, String address, String data) {
		Intent intent = new Intent(".Leproxy.ACTION_UP_DEBUG");
		intent.putExtra(".LeProxy.EXTRA_ADDRESS", address);
		intent.putExtra(".LeProxy.EXTRA_DATA", data);
		context.sendBroadcast(intent);
	}

	private void updataOrderBroadcast(Context context, String address, String data) {
		Intent intent = new Intent("com.dortevex.cloudpark.EXTRA_PHONEHOLDER_ORDER_DATA");
		intent.putExtra("com.dortevex.cloudpark.EXTRA_ORDER_MAC", address);
		intent.putExtra("com.dortevex.cloudpark.EXTRA_ORDER_BLUETOOTH_VALUE", data);
		context.sendBroadcast(intent);
	}

	private void updataFingerBroadcast(Context context, String address, String data) {
		Intent intent = new Intent(".Leproxy.ACTION_ADD_FINGER");
		intent.putExtra(".LeProxy.EXTRA_ADDRESS", address);
		intent.putExtra(".LeProxy.EXTRA_DATA", data);
		context.sendBroadcast(intent);
	}

	/**
	 * Returns the type column of the row for this address, or null when no row exists.
	 */
	private String getDeviceType(String mac) {
		String type = null;
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mac }, null);
		if (c.moveToFirst()) {
			type = c.getString(c.getColumnIndex("type"));
		}
		c.close();
		return type;
	}

	// Sends the MACs of up to five locks grouped under this device
	private void getlockMAC(String address) {
		// With no grouped locks, a single "ma1:null" is sent. Otherwise each grouped row is sent
		// as "maN:<jid without colons>" with N counting from 1, after a 10 ms pause, and rows
		// beyond the fifth are skipped. Two grouped locks X and Y give "ma1:X" and "ma2:Y" only.
		int num = 0;
		try {
			Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "rgroup=?",
					new String[] { address }, null);
			if (c.getCount() == 0) {
				String mac = "ma1:null";
				LeProxy.getInstance().send(address, mac.getBytes(), true);
			} else {
				while (c.moveToNext()) {
					if (num < 5) {
						SystemClock.sleep(10);
						String jid = c.getString(c.getColumnIndex("jid"));
						String jids = BluetoothUtil.deleteMacColon(jid);
						num++;
						String mac = "ma" + num + ":" + jids;
						LeProxy.getInstance().send(address, mac.getBytes(), true);
					} else {
						break;
					}
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			// If the query fails, the next slot number is sent as empty.
			if (num <= 5) {
				num++;
				String mac = "ma" + num + ":null";
				LeProxy.getInstance().send(address, mac.getBytes(), true);
			}
		}
	}

	/**
	 * The server removal is only started here, and the local row is deleted right away without
	 * waiting for its result.
	 */
	private void removeParkinglockDevice(String mac) {
		try {
			removeServiceParkinglockDevice(mac);
			getContext().getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?",
					new String[] { mac });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeServiceParkinglockDevice(String mac) {
		try {
			// Both callbacks ignore the outcome; a successful response is only closed.
			ServiceApi.removeParkingLock(User.get(getContext()).getUserId(), BluetoothUtil.deleteMacColon(mac),
					new Callback() {
						@Override
						public void onResponse(Call call, Response response) throws IOException {
							response.close();
						}

						@Override
						public void onFailure(Call call, IOException e) {
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order of steps: start the server removal, turn off auto-connect, delete the row, disconnect,
	 * then delete the current user's relation row if one exists.
	 */
	private void removeDevice(String mac) {
		try {
			removeServiceDevice(mac);
			LeProxy.getInstance().setAutoConnect(mac, false);
			getContext().getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?",
					new String[] { mac });
			LeProxy.getInstance().disconnect(mac);
			if (hasRelationExit(mac)) {
				getContentResolver().delete(DeviceMetaData.CONTENT_RELATION_URI,
						"jid=? and add_user=?",
						new String[] { mac, User.get(getContext()).getUsername() });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeServiceDevice(String mac) {
		try {
			ServiceApi.removePhoneHolder(User.get(getContext()).getUserId(), BluetoothUtil.deleteMacColon(mac),
					new Callback() {
						@Override
						public void onResponse(Call call, Response response) throws IOException {
							response.close();
						}

						@Override
						public void onFailure(Call call, IOException e) {
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when a relation row exists for this address and the signed-in user.
	 */
	private boolean hasRelationExit(String mac) {
		boolean exit = false;
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI, null,
				"jid=? and add_user=?",
				new String[] { mac, User.get(getContext()).getUsername() }, null);
		if (c.moveToFirst()) {
			exit = true;
		}
		c.close();
		return exit;
	}

	/**
	 * Plain system-wide broadcast with no extras.
	 */
	private void broadcastnotera(String action) {
		Intent intent = new Intent(action);
		getContext().sendBroadcast(intent);
	}

	/**
	 * Replaces the reluser column with the JSON built from mPhoneList.
	 */
	private void setRelUser(String json, String address) {
		ContentValues values = new ContentValues();
		values.put("reluser", json);
		getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?",
				new String[] { address });
	}

	/**
	 * Returns the model column of the row for this address, or null when no row exists.
	 */
	private String getModel(String mac) {
		String model = null;
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mac }, null);
		if (c.moveToFirst()) {
			model = c.getString(c.getColumnIndex("model"));
		}
		c.close();
		return model;
	}

	private String getType(String mac) {
		String type = null;
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mac }, null);
		if (c.moveToFirst()) {
			type = c.getString(c.getColumnIndex("type"));
		}
		c.close();
		return type;
	}

	private void sendTime(String mac) {
		// Unix time in whole seconds; 1234567 ms gives "tm:1234" because the division truncates.
		String time = "tm:" + System.currentTimeMillis() / 1000;
		if (MyApplocation.mIsDebug) {
			updataDebugUpData(getContext(), mac, time);
		}
		LeProxy.getInstance().send(mac, time.getBytes(), true);
	}

	// Sends the bound tire sensor MACs (ty1..ty4) for the car linked to this device
	private void sendTirePressure(String mac) {
		// Does nothing unless the model is "m3s", ignoring case. A device with no linked car gets
		// "tdisbind:true" instead of sensor MACs.
		String model = getModel(mac);
		if (model != null && model.equalsIgnoreCase("m3s")) {
			String carId = getCarId(mac);
			// The four positions are seeded with null, so a position without a sensor row is sent
			// as "tyN:null". Rows whose type is not one of these keys are ignored, and a later row
			// of the same type replaces an earlier one.
			Map<String, Bundle> mTireAddMap = new HashMap<String, Bundle>();
			mTireAddMap.put("left_top", null);
			mTireAddMap.put("right_top", null);
			mTireAddMap.put("left_bottom", null);
			mTireAddMap.put("right_bottom", null);
			if (carId != null) {
				Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null,
						"car_id=? and add_user=?",
						new String[] { carId, User.get(getContext()).getUsername() }, null);
				while (c.moveToNext()) {
					Bundle build = new Bundle();
					String type = c.getString(c.getColumnIndex("type"));
					build.putString("type", type);
					build.putString("jid",
							c.getString(c.getColumnIndex("jid")));
					build.putString("add_user",
							c.getString(c.getColumnIndex("add_user")));
					if (mTireAddMap.containsKey(type)) {
						mTireAddMap.put(type, build);
					}
				}
				c.close();
				// HashMap iteration order is unspecified, so ty1 to ty4 are not sent in a fixed
				// order. Each send is followed by a 100 ms pause, about 400 ms in all.
				for (Map.Entry<String, Bundle> entry : mTireAddMap.entrySet()) {
					switch (entry.getKey()) {
					case "left_top":
						if (entry.getValue() != null) {
							String msg = "ty1:"
									+ BluetoothUtil.deleteMacColon(entry.getValue().getString("jid"));
							LeProxy.getInstance().send(mac, msg.getBytes(), true);
						} else {
							LeProxy.getInstance().send(mac, "ty1:null".getBytes(), true);
						}
						break;
					case "right_top":
						if (entry.getValue() != null) {
							String msg = "ty2:"
									+ BluetoothUtil.deleteMacColon(entry.getValue().getString("jid"));
							LeProxy.getInstance().send(mac, msg.getBytes(), true);
						} else {
							LeProxy.getInstance().send(mac, "ty2:null".getBytes(), true);
						}
						break;
					case "left_bottom":
						if (entry.getValue() != null) {
							String msg = "ty3:"
									+ BluetoothUtil.deleteMacColon(entry.getValue().getString("jid"));
							LeProxy.getInstance().send(mac, msg.getBytes(), true);
						} else {
							LeProxy.getInstance().send(mac, "ty3:null".getBytes(), true);
						}
						break;
					case "right_bottom":
						if (entry.getValue() != null) {
							String msg = "ty4:"
									+ BluetoothUtil.deleteMacColon(entry.getValue().getString("jid"));
							LeProxy.getInstance().send(mac, msg.getBytes(), true);
						} else {
							LeProxy.getInstance().send(mac, "ty4:null".getBytes(), true);
						}
						break;
					}
					SystemClock.sleep(100);
				}

			} else {
				LeProxy.getInstance().send(mac, "tdisbind:true".getBytes(), true);
			}
		}
	}

	/**
	 * Runs for "m3s" models only. If no car row matches, the three values stay null and are sent
	 * as the text "null".
	 */
	private void sendTirePressureSetting(String mac) {
		String model = getModel(mac);
		if (model != null && model.equalsIgnoreCase("m3s")) {
			String carId = getCarId(mac);
			if (carId != null) {
				String max_pressure = null;
				String min_pressure = null;
				String max_tem = null;
				Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, "car_id=?",
						new String[] { carId }, null);
				if (c.moveToFirst()) {
					max_pressure = c.getString(c.getColumnIndex("max_pressure"));
					min_pressure = c.getString(c.getColumnIndex("min_pressure"));
					// The temperature column is read as an int and turned into text. The pressures
					// are read as stored text.
					max_tem = "" + c.getInt(c.getColumnIndex("max_temperature"));
				}
				c.close();
				LeProxy.getInstance().send(mac, ("tmaxval:" + max_pressure).getBytes(), true);
				SystemClock.sleep(100);
				LeProxy.getInstance().send(mac, ("tminval:" + min_pressure).getBytes(), true);
				SystemClock.sleep(100);
				LeProxy.getInstance().send(mac, ("thigtemp:" + max_tem).getBytes(), true);
			} else {
				LeProxy.getInstance().send(mac, "tdisbind:true".getBytes(), true);
			}
		}
	}

	/**
	 * The car id is read from the card_id column of the user's relation row. An empty string or
	 * the text "null" counts as no car and is returned as null.
	 */
	private String getCarId(String mac) {
		String carid = null;
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI, null,
				"jid=? and add_user=?",
				new String[] { mac, User.get(getContext()).getUsername() }, null);
		if (c.moveToFirst()) {
			carid = c.getString(c.getColumnIndex("card_id"));
		}
		c.close();
		if (carid != null && (carid.equalsIgnoreCase("") || carid.equalsIgnoreCase("null"))) {
			carid = null;
		}
		return carid;
	}

	/**
	 * The MAC arrives without colons, and the colons are added back to address the device. Only a
	 * JSON reply with code 200 sends "nt:ok". Failed requests and other codes send nothing.
	 */
	private void upDateParkinglockOpen(String mac, String unlocktype, String unlocktime) {
		ServiceApi.upDateParkinglockOpenLock(mac, unlocktype, unlocktime, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject object = new JSONObject(response.body().string());
					int code = object.optInt("code");
					if (code == 200) {
						LeProxy.getInstance().send(BluetoothUtil.addMacColon(mac), "nt:ok".getBytes(), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Waits for a location fix, then reports the SOS with the last known position
	private void sendSOSMessage(final String address) {
		// Clearing first means a stale fix is never reported. If no fix arrives within 3 s, "-1"
		// is sent for both coordinates.
		mLatLng = null;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String longitude = "-1";
				String latitude = "-1";
				if (mLatLng != null) {
					longitude = LocationUtil.getLocationNumber(mLatLng.longitude);
					latitude = LocationUtil.getLocationNumber(mLatLng.latitude);
				}
				ServiceApi.sendSOS(BluetoothUtil.deleteMacColon(address), longitude, latitude, new Callback() {

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						response.close();
					}

					@Override
					public void onFailure(Call call, IOException e) {
					}
				});
			}
		}, 3000);

	}

	/**
	 * The slot digit is the third character of the action, so "ma3" gives "pw3:<password>". If the
	 * lock has no row, the initial default string is returned without a prefix.
	 */
	private String getLockPassword(String action, String mac) {
		String num = "" + action.toCharArray()[2];
		String password = "000000";
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mac }, null);
		if (c.moveToFirst()) {
			String pwd = c.getString(c.getColumnIndex("password"));
			password = "pw" + num + ":" + pwd;
		}
		c.close();
		return password;
	}

	/**
	 * Looks up the upper-cased MAC and always returns the "dpwd:" prefix, followed by the default
	 * when no row exists.
	 */
	private String getParkinglockPassword(String mac) {
		String str = "000000";
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mac.toUpperCase() }, null);
		if (c.moveToFirst()) {
			str = c.getString(c.getColumnIndex("password"));
		}
		c.close();
		return "dpwd:" + str;
	}

	/**
	 * True only if the row exists, its type is "ym" and online is 1. Without a row the type stays
	 * "ds", so the result is false.
	 */
	private boolean hasDeviceLocaltion(String mac) {
		boolean online = false;
		String type = "ds";
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mac }, null);
		if (c.moveToNext()) {
			if (c.getInt(c.getColumnIndex("online")) == 1) {
				online = true;
			} else {
				online = false;
			}
			type = c.getString(c.getColumnIndex("type"));
		}
		c.close();
		if (type.equalsIgnoreCase("ym") && online) {
			return true;
		}
		return false;
	}

	private void upDataFinger(String str, String mac) {
		// Each character is one finger slot: "101" keeps ids 1 and 3 and removes id 2. Any
		// character other than '0' counts as enrolled.
		for (int i = 0; i < str.length(); i++) {
			String id = "" + (i + 1);
			if (str.charAt(i) == '0') {
				removeFingerToDB(id, mac);
			} else {
				upDataFingerToDB(id, mac);
			}
		}
	}

	private void upDataFinger02(String str, String mac) {
		for (int i = 0; i < str.length(); i++) {
			// Same bitmap as upDataFinger, shifted by 11: "01" removes id 11 and keeps id 12.
			String id = "" + (i + 11);
			if (str.charAt(i) == '0') {
				removeFingerToDB(id, mac);
			} else {
				upDataFingerToDB(id, mac);
			}
		}
	}

	/**
	 * True when a finger row with this id and device MAC exists.
	 */
	private boolean hasFingerExit(String id, String mac) {
		boolean exit = false;
		Cursor c = getContentResolver().query(FingerMetaData.CONTENT_URI, null,
				"finger_id=? and finger_mac=?", new String[] { id, mac },
				null);
		if (c.moveToFirst()) {
			exit = true;
		}
		c.close();
		return exit;
	}

	private void upDataFingerToDB(String id, String mac) {
		// Inserts only when absent, so repeated reports create no duplicate rows.
		if (!hasFingerExit(id, mac)) {
			ContentValues values = new ContentValues();
			values.put("finger_id", id);
			values.put("finger_mac", mac);
			getContentResolver().insert(FingerMetaData.CONTENT_URI, values);
		}
	}

	private void removeFingerToDB(String id, String mac) {
		// Deletes only when present, so repeated reports of an empty slot are harmless.
		if (hasFingerExit(id, mac)) {
			getContentResolver().delete(FingerMetaData.CONTENT_URI,
					"finger_id=? and finger_mac=?", new String[] { id, mac });
		}
	}

	/**
	 * Legacy camera that stays open while the torch is on below API 23, and is released when it is
	 * switched off.
	 */
	Camera m_Camera = null;

	/**
	 * From API 23 on, the torch of camera id "0" is toggled through CameraManager and errors are
	 * only logged. Older versions open the legacy camera, set torch flash mode and start a
	 * preview, but only if the system lists the camera-flash feature.
	 */
	private void lightSwitch(boolean lightStatus) {
		CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
		if (!lightStatus) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					manager.setTorchMode("0", false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (null != m_Camera) {
					m_Camera.stopPreview();
					m_Camera.release();
					m_Camera = null;
				}
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					manager.setTorchMode("0", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				PackageManager pm = getContext().getPackageManager();
				FeatureInfo[] features = pm.getSystemAvailableFeatures();
				for (FeatureInfo f : features) {
					if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) {
						// An already open camera is reused, so turning the torch on twice opens
						// the camera only once.
						if (m_Camera == null) {
							m_Camera = Camera.open();
						}
						Camera.Parameters parameters = m_Camera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						m_Camera.setParameters(parameters);
						m_Camera.startPreview();
					}
				}
			}
		}

	}

	private void openMusic() {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		// Starts music of the type saved in the user settings, but only when no music is already
		// playing.
		if (!audioManager.isMusicActive()) {
			int type = User.get(getContext()).getMusicType();
			MusicUtil.startMusic(getContext(), type);
		}
	}

	// Brings the app to front, then opens the preferred installed map app
	private void startMap() {
		Context context = getContext();
		getContext();
		ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at up to 100 running tasks and moves the first one whose top activity belongs to
		// this package to the front.
		List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo rti : taskList) {
			if (rti.topActivity.getPackageName().equals(getContext().getPackageName())) {
				mAm.moveTaskToFront(rti.id, 0);
				break;
			}
		}
		// The user's map preference decides which of the two map apps is tried first, and the
		// other serves as a fallback. If neither is installed, nothing is launched.
		if (User.get((getContext())).isBaiDu()) {
			if (LocationUtil.isAvilible(getContext(), "com.baidu.BaiduMap")) {
				Intent i1 = new Intent();
				i1.setClassName("com.baidu.BaiduMap", "com.baidu.baidumaps.WelcomeScreen");
				i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(i1);
			} else if (LocationUtil.isAvilible(getContext(), "com.autonavi.minimap")) {
				Intent intent = new Intent();
				intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClassName("com.autonavi.minimap", "com.autonavi.map.activity.SplashActivity");
				getContext().startActivity(intent);
			}
		} else {
			if (LocationUtil.isAvilible(getContext(), "com.autonavi.minimap")) {
				Intent intent = new Intent();
				intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClassName("com.autonavi.minimap", "com.autonavi.map.activity.SplashActivity");
				getContext().startActivity(intent);
			} else if (LocationUtil.isAvilible(getContext(), "com.baidu.BaiduMap")) {
				Intent i1 = new Intent();
				i1.setClassName("com.baidu.BaiduMap", "com.baidu.baidumaps.WelcomeScreen");
				i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(i1);
			}
		}

	}

	/**
	 * The provider's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start this
	 * app's splash screen. Launch errors are only logged.
	 */
	private void startYunApp() {
		try {
			Intent i1 = new Intent();
			i1.setClassName("com.dortevex.cloudpark", "com.dortevex.cloudpark.activity.SplashActivity");
			i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new DeviceSQLiteOpenHelper(getContext());
	}

	private class DeviceSQLiteOpenHelper extends SQLiteOpenHelper {

		/**
		 * Raising DATABASE_VERSION runs onUpgrade, which drops and rebuilds both tables, so every
		 * stored row is lost on any version change.
		 */
		private static final String DATABASE_NAME = "devices.db";
		private static final int DATABASE_VERSION = 19;

		public DeviceSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// jid is UNIQUE, so each device address has at most one row. The helpers above all
			// look rows up by this column.
			String deviceSql = "CREATE TABLE IF NOT EXISTS devices(_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT UNIQUE,name TEXT,type TEXT,online INTEGER,version TEXT,owner INTEGER,mac TEXT,password TEXT,rssi TEXT,sos_ueer TEXT,longitude TEXT,latitude TEXT,parking_time TEXT,bindid TEXT,reluser TEXT,oadmac TEXT,lock INTEGER,battery TEXT,address TEXT,model TEXT,add_user TEXT,product_id TEXT,fail TEXT,rgroup TEXT,parkinglockcode TEXT,relation_idTEXT,connection_state INTEGER,share_state TEXT,buzzer INTEGER,mode TEXT,dlock INTEGER,curt INTEGER,charge INTEGER,infred INTEGER,irmode INTEGER,tone INTEGER,speech INTEGER,answer INTEGER,share_type INTEGER,card_id TEXT,dcs INTEGER,sensit TEXT,tilt INTEGER,tmaxval TEXT,tminval TEXT,thigtemp TEXT,wechatqrticket TEXT,tauto INTEGER,finger_mode INTEGER,autos INTEGER,start INTEGER,fnum TEXT,city_code TEXT,keysign INTEGER,pressfing INTEGER,brak INTEGER,speek INTEGER,operator_user TEXT)";
			String relationSql = "CREATE TABLE IF NOT EXISTS pressure_car(_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT,card_id TEXT,add_user TEXT)";
			db.execSQL(deviceSql);
			db.execSQL(relationSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists devices;");
			db.execSQL("drop table if exists pressure_car;");
			onCreate(db);
		}

	}

	/**
	 * Stores each new fix; sendSOSMessage reads the latest one when its delay ends.
	 */
	@Override
	public void onLocationChange(LatLng ll) {
		mLatLng = ll;
	}

}
