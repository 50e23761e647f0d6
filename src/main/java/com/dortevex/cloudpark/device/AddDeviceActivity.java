/*
 * Adds a parking lock or phone holder by finding a typed or scanned MAC in a Bluetooth LE scan,
 * connecting to it through LeProxy and running a text handshake whose replies arrive as local
 * broadcasts. addDevice starts the scan and a one-second countdown, and the scan callback
 * connects. The receiver then moves mConnectionLevel from 1 to 5 as each expected reply comes
 * back, while sendMessage repeats each outgoing step. If the device says the user owns it, it is
 * registered with the server and then written to the device table; failures, timeouts and
 * rejections reset mIsAdd and turn off auto-connect.
 */
package com.dortevex.cloudpark.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.widget.WaitDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;
import com.google.zxing.client.android.ScanQRActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 添加车位锁或魔夹："com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE"为true添加车位锁，false添加魔夹。
 * 输入或扫码得到设备的MAC和密码，扫描到该设备后连接，由本界面完成握手：
 * mac -> code:400 -> pwd -> code:200 -> con:add -> con:型号 -> us:用户名 -> ower:true/false。
 * 添加期间mIsAdd和mAddMac让DeviceProvider不处理该设备的数据。
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code used to tell the QR scan result apart in onActivityResult.
     */
    private static final int REQUEST_MAC_CODE = 880;

    /**
     * These are static, so every instance and any other class shares them; onCreate and onDestroy
     * reset them so a finished add attempt never leaves them set.
     */
    public static boolean mIsAdd;
    public static String mAddMac;

    private boolean mIsParkinglock;
    /**
     * Upper-case MAC with colons, set by addDevice; the scan match, every LeProxy call and the
     * broadcast address filter all compare against it.
     */
    private String mMac;
    private String mPassword;
    private String mModel;
    /**
     * Defaults that are stored when the device sends no ver, bat or oma reply before registration.
     */
    private String mVersion = "1.0";
    private String mBattery = "0";
    private String mOADMac = "";
    /**
     * mIsOwner comes from the device's ower reply; mIsOwnerShow is set only when that reply is
     * false, so the disconnect that follows shows the failure dialog.
     */
    private boolean mIsOwner;
    private boolean mIsOwnerShow;
    /**
     * When false, the next GATT disconnect does not end the attempt: the receiver only sets the
     * flag back to true.
     */
    private boolean mIsAuto;
    /**
     * Handshake step: 1 after the MAC is sent, 2 after the password, 3 after con:add, 4 after the
     * user name and 5 once ower is received. Each reply is acted on only at its matching step, so
     * repeated copies of a reply are ignored.
     */
    private int mConnectionLevel;
    /**
     * Seconds left in the countdown; addDevice resets it to 30 for each attempt, and the scan
     * callback reads it to decide whether there is still time to connect.
     */
    private int TIME_OUT = 30;

    private EditText mMacEditText;
    private EditText mPasswordEditText;
    private BluetoothAdapter mBluetoothAdapter;
    private MyProgressDialog mMyProgressDialog;
    private WaitDialog mWaitDialog;

    private Handler mHandler = new Handler();
    /**
     * Message that mSendMsgRunnable keeps sending and the number of sends left; sendMessage sets
     * both of them together.
     */
    private String mSendMsg;
    private int mSendTimeOut;

    /**
     * 每20ms重发一次，最多10次，收到对应回复后移除
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            // With mSendTimeOut starting at 10, the message goes out up to 10 times, about 20 ms
            // apart (roughly 200 ms in all), unless a reply handler or disDialog removes the
            // runnable first.
            if (mSendTimeOut > 0) {
                if (mSendMsg != null) {
                    LeProxy.getInstance().send(mMac, mSendMsg.getBytes(), true);
                }
                mSendTimeOut--;
                mHandler.postDelayed(this, 20);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * 30秒倒计时，超时结束添加并断开设备
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 30, the display counts down 29s to 0s over 30 ticks, and the 31st tick
            // takes TIME_OUT to -1 and ends the attempt, about 31 seconds after addDevice.
            TIME_OUT--;
            if (TIME_OUT < 0) {
                stopScan();
                disDialog();
                showDialog(getString(R.string.add_device_time_out));
                setDialogImage(R.drawable.ic_add_device_notice_icon);
                delayedDisDialog();
                // The static flag and auto-connect are turned off before the disconnect, so the
                // device is not reconnected and its data is no longer held back from other
                // handling.
                mIsAdd = false;
                LeProxy.getInstance().setAutoConnect(mMac, false);
                LeProxy.getInstance().disconnect(mMac);
            } else {
                if (mWaitDialog != null) {
                    // The wait dialog can be null if the countdown runs before showWaitDialog has
                    // ever been called.
                    mWaitDialog.setMessage(getString(R.string.add_device_count_down) + TIME_OUT + "s");
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to true, so starting this activity without the extra adds a parking
        // lock.
        mIsParkinglock = getIntent().getBooleanExtra("com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE", true);
        setToolBarTitle(mIsParkinglock ? R.string.add_device_parkinglock_title : R.string.add_device_phoneholder_title);
        setContentView(R.layout.activity_add_device);
        mMacEditText = (EditText) findViewById(R.id.macEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        findViewById(R.id.scanRelativeLayout).setOnClickListener(this);
        findViewById(R.id.addButton).setOnClickListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        // Clears a flag that an earlier instance may have left set, because the field is static.
        mIsAdd = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable: the countdown, message resends, the
        // 5-second reconnect, the 3-second registration and the delayed dialog closes, so none of
        // them run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        stopScan();
        // mAddMac is set as soon as a valid MAC is entered, so auto-connect is turned off even if
        // the attempt never got past the duplicate check.
        if (mAddMac != null) {
            LeProxy.getInstance().setAutoConnect(mAddMac, false);
        }
        mIsAdd = false;
        mAddMac = null;
        disDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanRelativeLayout:
                // The scanner's text comes back in onActivityResult under the "result" extra.
                startActivityForResult(new Intent(this, ScanQRActivity.class), REQUEST_MAC_CODE);
                break;
            case R.id.addButton:
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                // The adapter is looked up on each press and kept in a field, so stopScan and
                // addDevice use the adapter that was just checked as present and enabled.
                mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    showDialog(getString(R.string.add_device_open_phone_bluetooth));
                    setDialogImage(R.drawable.ic_add_device_error_icon);
                    delayedDisDialog();
                    return;
                }
                addDevice();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_MAC_CODE) {
            // 设备二维码的内容为"mac:A1B2C3D4E5F6,pwd:123456"
            try {
                // For the sample content, splitting on commas gives "mac:A1B2C3D4E5F6" and
                // "pwd:123456", and index 1 of each split on ":" gives the values. Missing data,
                // or content without a comma or colon, throws an exception, which the catch turns
                // into a scan-error toast.
                String[] datas = data.getStringExtra("result").trim().split(",");
                mMacEditText.setText(datas[0].split(":")[1]);
                mPasswordEditText.setText(datas[1].split(":")[1]);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplication(), R.string.add_device_phoneholder_scan_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Checks the input, refuses a device this user already has, and otherwise starts the countdown
     * and the LE scan; the handshake goes on in the scan callback and the broadcast receiver.
     */
    private void addDevice() {
        String mac = mMacEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(mac)) {
            Toast.makeText(this, R.string.add_device_input_mac, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.add_device_input_password, Toast.LENGTH_SHORT).show();
        } else {
            // 带冒号的大写MAC，与设备表的jid和蓝牙地址一致
            mMac = BluetoothUtil.addMacColon(mac).toUpperCase();
            // Published before the duplicate check, so other code that reads the static field
            // treats this MAC as being added from this point.
            mAddMac = mMac;
            mPassword = password;
            // Only rows added by the current user count here; a row for the same MAC added by
            // another user does not block the attempt and is overwritten later in addDeviceToDB.
            if (hasUserBind(mMac)) {
                showDialog(getString(R.string.add_device_has_add));
                setDialogImage(R.drawable.ic_add_device_notice_icon);
                delayedDisDialog();
            } else {
                mIsOwnerShow = false;
                mIsAuto = false;
                showWaitDialog();
                // The countdown must be reset before the first tick is posted, because the
                // runnable decrements whatever value it finds.
                TIME_OUT = 30;
                mHandler.postDelayed(mTimeoutRunnable, 1000);
                // mBluetoothAdapter was set and checked as enabled in onClick just before this
                // method is called.
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    private void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The scan can report the same device many times, and each match runs this block again
            // until stopScan takes effect.
            if (mMac != null && mMac.equalsIgnoreCase(device.getAddress())) {
                mIsAdd = true;
                mConnectionLevel = 0;
                stopScan();
                // A match found with fewer than 5 seconds left stops the scan, but no connection
                // is made, and the countdown ends the attempt.
                if (TIME_OUT >= 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!LeProxy.getInstance().isConnected(mMac)) {
                                mIsAuto = true;
                                connect();
                            } else {
                                // 已连接的先断开，重新连接后才会再次发现服务，开始握手
                                LeProxy.getInstance().disconnect(mMac);
                                // mIsAuto stays false on this path, so the receiver ignores the
                                // disconnect caused here. After 5 seconds the connection is opened
                                // again, and discovering its services starts the handshake.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connect();
                                    }
                                }, 5000);
                            }
                        }
                    });
                }
            }
        }
    };

    private void connect() {
        // Decoding is switched on only when LeProxy accepts the connect request.
        if (LeProxy.getInstance().connect(mMac, true, false)) {
            LeProxy.getInstance().setDecode(true);
        }
    }

    private void sendMessage(String str) {
        mSendMsg = str;
        // Resetting the count and removing the runnable before posting it means a new step
        // replaces the previous message, and two resend loops never run at once.
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.post(mSendMsgRunnable);
    }

    /**
     * 当前用户是否已添加过该设备
     */
    private boolean hasUserBind(String mac) {
        // Matches on the colon-separated upper-case MAC, which is the form stored as jid.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=? and add_user=?",
                new String[]{mac, User.get(this).getUsername()}, null);
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }

    private boolean hasBind(String mac) {
        // Unlike hasUserBind, this matches a row added by any user; addDeviceToDB uses it to
        // choose between update and insert.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }

    /**
     * 握手完成后把设备登记到服务器（车位锁addParkinglock，魔夹changePhoneholderName），成功后写入设备表
     */
    private void upDataDeviceToService() {
        // The name is a type label plus the last four characters of the MAC without colons: for
        // A1B2C3D4E5F6, substring(8) gives E5F6.
        String name = getString(mIsParkinglock ? R.string.add_device_parkinglock_name : R.string.add_device_phoneholder_name)
                + BluetoothUtil.deleteMacColon(mMac).substring(8);
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so dialog and database work is moved
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addFail(null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String message = null;
                boolean success = false;
                try {
                    // A missing body, non-JSON text or an exception from the parser leaves success
                    // false and message null, so addFail shows its generic failure text.
                    JSONObject json = new JSONObject(response.body().string());
                    // Any code other than 200, or no code at all, counts as a failure, and the
                    // server's message is shown if it is not empty.
                    success = json.optInt("code") == 200;
                    message = json.optString("message");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean isSuccess = success;
                final String msg = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            addDeviceToDB(name);
                        } else {
                            addFail(msg);
                        }
                    }
                });
            }
        };
        String userId = User.get(this).getUserId();
        // Both device types are sent with the MAC without colons; which endpoint is used depends
        // only on the type chosen in onCreate.
        if (mIsParkinglock) {
            ServiceApi.addParkinglock(userId, BluetoothUtil.deleteMacColon(mMac), name, callback);
        } else {
            ServiceApi.changePhoneholderName(userId, BluetoothUtil.deleteMacColon(mMac), name, callback);
        }
    }

    private void addFail(String msg) {
        // Only the dialogs and auto-connect are reset here; mAddMac keeps its value until
        // onDestroy.
        mIsAdd = false;
        disDialog();
        LeProxy.getInstance().setAutoConnect(mMac, false);
        showDialog(TextUtils.isEmpty(msg) ? getString(R.string.add_device_add_fail) : msg);
        setDialogImage(R.drawable.ic_add_device_error_icon);
        delayedDisDialog();
    }

    private void addDeviceToDB(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("online", true);
        values.put("password", mPassword);
        values.put("owner", mIsOwner);
        values.put("rssi", 0);
        values.put("version", mVersion);
        values.put("oadmac", mOADMac);
        values.put("battery", mBattery);
        values.put("model", mModel);
        values.put("rgroup", "null");
        values.put("latitude", "-1");
        values.put("longitude", "-1");
        values.put("add_user", User.get(this).getUsername());
        if (mIsParkinglock) {
            values.put("type", DeviceMetaData.TYPE_PARKINGLOCK);
            // The model comes from the device's con reply and is compared case-insensitively; any
            // other model, or a null one, falls back to the default product id.
            values.put("product_id", "pl02".equalsIgnoreCase(mModel)
                    ? DeviceMetaData.PARKINGLOCK_PROUDUCT_ID_PL02 : DeviceMetaData.PARKINGLOCK_PROUDUCT_ID);
            values.put("lock", false);
            values.put("share_state", "0");
            values.put("share_type", false);
            values.put("operator_user", "null");
        } else {
            values.put("type", DeviceMetaData.TYPE_PHONE_HOLDER);
            values.put("product_id", "m2s".equalsIgnoreCase(mModel)
                    ? DeviceMetaData.PHONEHOLDER_PROUDUCT_ID_M2S : DeviceMetaData.PHONEHOLDER_PROUDUCT_ID);
        }
        // Because hasUserBind has already excluded this user's own row, an existing row here was
        // added by another user and is taken over, including add_user.
        if (hasBind(mMac)) {
            getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mMac});
        } else {
            // jid is set only on insert; on update the where clause already identifies the row.
            values.put("jid", mMac);
            getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
        }
        // The flag is cleared before the success dialog so other handling of this device's data
        // starts again while the dialog is still showing.
        mIsAdd = false;
        disDialog();
        showDialog(getString(R.string.add_device_add_success));
        setDialogImage(R.drawable.ic_add_device_success_icon);
        // disDialog runs again here because this runnable is posted after disDialog was called,
        // and finish follows one second after the success message.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
                finish();
            }
        }, 1000);
    }

    private void showDialog(String str) {
        // Each call creates a new dialog and keeps only the latest one in the field, so disDialog
        // can close only the most recent progress dialog.
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(str);
    }

    private void showWaitDialog() {
        mWaitDialog = WaitDialog.show(this);
        mWaitDialog.setMessage(getString(R.string.add_device_count_down) + TIME_OUT + "s");
    }

    private void setDialogImage(int drawableRes) {
        if (mMyProgressDialog != null) {
            // Turns off the dialog's message animation so the result icon and text stay still.
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(drawableRes);
        }
    }

    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * 关闭对话框，同时停止重发和倒计时
     */
    private void disDialog() {
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every LeProxy broadcast for any device comes here, so events for other addresses are
            // dropped before mConnectionLevel or the resend loop is touched.
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (!address.equalsIgnoreCase(mMac)) {
                return;
            }
            // The action names are the ones registered in makeFilter.
            switch (intent.getAction()) {
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    // 握手第一步：发送不带冒号的MAC
                    mConnectionLevel = 1;
                    // The MAC is sent without colons, so A1:B2:C3:D4:E5:F6 goes out as
                    // mac:A1B2C3D4E5F6.
                    sendMessage("mac:" + BluetoothUtil.deleteMacColon(mMac));
                    break;
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    // Repeated sends on a link that has gone down are pointless, so the resend
                    // loop always stops on disconnect.
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    // 连接错误或超时后的断开才结束添加，重连前主动断开的那一次不算
                    if (mIsAuto) {
                        // Closes the wait dialog and stops the countdown; the failure dialog
                        // appears only after an ower:false reply, and other disconnects close the
                        // dialogs without a message.
                        disDialog();
                        LeProxy.getInstance().setAutoConnect(address, false);
                        if (mIsOwnerShow) {
                            mIsOwnerShow = false;
                            showDialog(getString(R.string.add_device_add_fail));
                            setDialogImage(R.drawable.ic_add_device_error_icon);
                            delayedDisDialog();
                        }
                    } else {
                        // This disconnect is not treated as the end of the attempt; setting the
                        // flag back to true means the next disconnect will be.
                        mIsAuto = true;
                    }
                    break;
                case ".LeProxy.ACTION_CONNECT_ERROR":
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    // Clearing mIsAuto means the disconnect that follows goes to the branch that
                    // only re-arms the flag.
                    mIsAuto = false;
                    break;
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    try {
                        // Replies have the form key:value, so "code:400" becomes {"code", "400"};
                        // a reply with no colon or no data throws, and the catch stops the resend
                        // loop.
                        String[] strs = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA")).split(":");
                        // Replies not listed below are ignored, and the current message keeps
                        // being resent.
                        switch (strs[0]) {
                            case "code":
                                switch (Integer.valueOf(strs[1])) {
                                    case 400:
                                        // A repeated 400 at a later step is ignored, so the
                                        // password is sent only once per handshake.
                                        if (mConnectionLevel == 1) {
                                            mConnectionLevel = 2;
                                            sendMessage("pwd:" + mPassword);
                                        }
                                        break;
                                    case 200:
                                        // Code 200 is acted on only after the password step, so a
                                        // stray 200 cannot skip the password.
                                        if (mConnectionLevel == 2) {
                                            mConnectionLevel = 3;
                                            sendMessage("con:add");
                                        }
                                        break;
                                    case 201:
                                        // 201 answers the password and 401 answers the MAC; both
                                        // end the attempt at any step.
                                        endAdd(address, R.string.add_device_password_error);
                                        break;
                                    case 401:
                                        endAdd(address, R.string.add_device_mac_error);
                                        break;
                                }
                                break;
                            case "con":
                                if (mConnectionLevel == 3) {
                                    mConnectionLevel = 4;
                                    // The text after "con:" is taken as the device model and later
                                    // decides the product id.
                                    mModel = strs[1];
                                    sendMessage("us:" + User.get(AddDeviceActivity.this).getUsername());
                                }
                                break;
                            case "ver":
                                // The ver, oma and ower replies stop the resend loop, and bat does
                                // not; they are stored whenever they arrive, at any step.
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                mVersion = strs[1];
                                break;
                            case "bat":
                                mBattery = strs[1];
                                break;
                            case "oma":
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                mOADMac = strs[1];
                                break;
                            case "ower":
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                // Boolean.valueOf gives true only for the text "true" in any
                                // letter case, so any other value is handled as not owned.
                                mIsOwner = Boolean.valueOf(strs[1]);
                                // The countdown has already been removed above, so from here the
                                // attempt ends either through the disconnect path or through the
                                // delayed registration.
                                if (mConnectionLevel == 4) {
                                    mConnectionLevel = 5;
                                    if (!mIsOwner) {
                                        // 设备已属于别人，随后的断开显示添加失败
                                        mIsAdd = false;
                                        // The dialogs are closed here, and the failure dialog is
                                        // shown later by the disconnect branch, which checks
                                        // mIsOwnerShow.
                                        mIsOwnerShow = true;
                                        disDialog();
                                        LeProxy.getInstance().setAutoConnect(address, false);
                                        Toast.makeText(getApplication(), R.string.add_device_no_pressiom,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // 等3秒收齐版本、电量等上报后再登记
                                        mHandler.postDelayed(new Runnable() {
                                            // The 3-second delay gives the device time to send its
                                            // remaining ver, bat and oma reports before mVersion,
                                            // mBattery and mOADMac are stored.
                                            @Override
                                            public void run() {
                                                upDataDeviceToService();
                                            }
                                        }, 3000);
                                    }
                                }
                                break;
                        }
                    } catch (Exception e) {
                        // Any parse failure also stops the resend loop, so a malformed reply ends
                        // repeated sending of the current step.
                        e.printStackTrace();
                        mHandler.removeCallbacks(mSendMsgRunnable);
                    }
                    break;
            }
        }
    };

    /**
     * 密码或MAC错误，结束本次添加
     */
    private void endAdd(String address, int msgRes) {
        // The dialogs, countdown and resends stop here, but the link is not disconnected directly.
        disDialog();
        LeProxy.getInstance().setAutoConnect(address, false);
        Toast.makeText(getApplication(), msgRes, Toast.LENGTH_SHORT).show();
        mIsAdd = false;
    }

    /**
     * Lists each LeProxy action the receiver handles; an action missing here would never reach
     * onReceive.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return filter;
    }
}
