/*
 * Registers a finger-start Bluetooth LE device for the signed-in user. The plate, MAC and password
 * come from text fields, and the MAC and password can be filled from a scanned QR code. An LE scan
 * then looks for that MAC and, once it is seen, LeProxy connects to it. Local broadcasts from
 * LeProxy drive a handshake through mConnectionLevel 1 to 5: the activity sends mac, pwd, con:add
 * and us messages, and each expected reply moves it one level on while it also collects the values
 * the device reports. An "ower:true" reply at level 4 writes the row to the DeviceMetaData
 * provider and closes the screen, while a 30-second countdown aborts the attempt.
 */
package com.dortevex.cloudpark.fingerstart;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.AppService;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.widget.WaitDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

/**
 * 添加手指启动设备
 */
public class AddFingerCarActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the QR scanner, so onActivityResult only parses results coming from that
     * scan.
     */
    private static final int REQUEST_MAC_CODE = 880;

    /**
     * Set from the device's "ower" reply and stored as the owner column; false stops the add.
     */
    private boolean mIsOwner;
    private boolean mIsUpDataService;
    private String mMac;
    private String mPassword;
    private String mSendMsg;
    private String mCarId;
    private String mModel;
    /**
     * mOADMac, mBattery, mVersion and mFnum keep these defaults in the stored row unless an oma,
     * bat or ver reply replaces them first.
     */
    private String mOADMac = "";
    private String mBattery = "0";
    /**
     * Every device added from this screen is stored with this type.
     */
    private String mCarType = "finger";
    private int mFingerMode;
    private boolean mIsStart;
    private boolean mIsAutos;
    private String mVersion = "1.0";
    private String mFnum = "";
    private BluetoothAdapter mBluetoothAdapter;
    private MyProgressDialog mMyProgressDialog;
    private WaitDialog mWaitDialog;
    private EditText mCarTypeEditText;
    private EditText mCarIdEditText;
    private EditText mMacEditText;
    private EditText mPasswordEditText;
    private Button mAddButton;
    private RelativeLayout mScanRelativeLayout;
    private final int SCAN_PERIOD = 5000;
    private boolean mIsOwnerShow;
    /**
     * Seconds left in the countdown, reset to 30 before each scan; onLeScan only connects while at
     * least 5 remain.
     */
    private int TIME_OUT = 30;
    private boolean mIsParkinglockFirst;
    private boolean mIsScanDevice;
    /**
     * Handshake step: 0 when the device is found, 1 after services are discovered, then 2 to 5 as
     * each expected reply arrives. Each reply is acted on only at its expected level, so a
     * repeated or out-of-order reply does nothing.
     */
    private int mConnectionLevel;
    /**
     * Static, so the values outlive this instance; onCreate and onDestroy reset them, and mAddMac
     * tells onDestroy which device to stop auto-connecting.
     */
    public static boolean mIsAdd;
    public static String mAddMac;
    /**
     * Remaining writes for the current message; sendMessage sets it to 10.
     */
    private int mSendTimeOut;
    private Handler mHandler = new Handler();
    /**
     * Writes mSendMsg every 20 ms while the counter is positive, so with a count of 10 the message
     * goes out up to 10 times over about 200 ms. Replies that remove this callback end the repeats
     * early.
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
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
     * Decides how a GATT disconnect is handled: the first one only sets this true, and one
     * arriving while it is true ends the attempt. Connect errors and timeouts reset it to false.
     */
    private boolean mIsAuto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_finger_car);
        setToolBarTitle(R.string.add_car_title);
        mCarIdEditText = (EditText) findViewById(R.id.carIdEditText);
        mCarTypeEditText = (EditText) findViewById(R.id.carTypeEditText);
        mMacEditText = (EditText) findViewById(R.id.macEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mAddButton = (Button) findViewById(R.id.addButton);
        mScanRelativeLayout = (RelativeLayout) findViewById(R.id.scanRelativeLayout);
        mAddButton.setOnClickListener(this);
        mScanRelativeLayout.setOnClickListener(this);
        // Registered before any connect so no LeProxy event is missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        // Clears static flags that a previous instance may have left set.
        mIsAdd = false;
        mIsOwnerShow = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scanRelativeLayout:
                Intent intent = new Intent(AddFingerCarActivity.this, ScanQRActivity.class);
                startActivityForResult(intent, REQUEST_MAC_CODE);
                break;
            case R.id.addButton:
                BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                mBluetoothAdapter = bluetoothAdapter;
                // Without an enabled adapter the attempt is cancelled: the error dialog shows for
                // 1 s and no scan starts.
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mIsAdd = false;
                    disDialog();
                    showDialog(getString(R.string.add_device_open_phone_bluetooth));
                    setDialogImage(R.drawable.ic_add_device_error_icon);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    }, 1000);
                    return;
                }

                // Cleared so a disconnect from this new attempt does not show the failure dialog
                // left armed by an earlier non-owner reply.
                mIsOwnerShow = false;
                addDevice();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == RESULT_OK)) {
            if (requestCode == REQUEST_MAC_CODE) {
                try {
                    // Expects two comma-separated fields, each "label:value". Only the text
                    // between the first and second colon of each field is kept, so
                    // "m:AABBCCDDEEFF,p:123456" fills AABBCCDDEEFF and 123456. A missing extra or
                    // field throws and lands in the catch, which shows the scan-error toast.
                    String result = data.getStringExtra("result").trim();
                    String[] datas = result.split(",");
                    String macStr = datas[0];
                    String[] macs = macStr.split(":");
                    String pasStr = datas[1];
                    String[] pwds = pasStr.split(":");
                    mMacEditText.setText(macs[1]);
                    mPasswordEditText.setText(pwds[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    disDialog();
                    Toast.makeText(getApplication(), R.string.add_device_phoneholder_scan_error,
                            Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Turns off auto-connect for the MAC of the last attempt, which is null if no attempt
            // was made.
            LeProxy.getInstance().setAutoConnect(mAddMac, false);
            mIsAdd = false;
            mAddMac = null;
            disDialog();
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mSendMsgRunnable);
            mHandler.removeCallbacksAndMessages(null);
            // Puts back the same values addDeviceToDB restores, undoing the 10000 set in onLeScan
            // when the screen closes without a successful add.
            AppService.TIME_OUT = 5500;
            LeProxy.getInstance().setConnectionTimeout(3000);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            if (mBluetoothAdapter != null) {
                stopScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the plate, then the MAC, then the password, and stops with a toast at the first empty
     * one; only the plate is trimmed. The MAC gets colons added and is upper-cased so it matches
     * the "jid" column and the scan address. Devices already bound to this user only get a notice.
     * Otherwise the countdown and scan start, after a confirmation when 3 or more devices are
     * connected.
     */
    private void addDevice() {
        mCarId = mCarIdEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();
        String mac = mMacEditText.getText().toString();

        mIsUpDataService = false;
        if (TextUtils.isEmpty(mCarId)) {
            Toast.makeText(getApplication(), "请输入车牌号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mac)) {
            Toast.makeText(this, R.string.add_device_input_mac, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.add_device_input_password, Toast.LENGTH_SHORT).show();
        } else {
            mMac = BluetoothUtil.addMacColon(mac).toUpperCase();
            mAddMac = mMac;
            mPassword = password;

            if (!hasUserBind(mMac)) {
                // With 3 or more links open, the user must confirm before the other devices are
                // stopped; Cancel leaves everything as it is and no scan starts.
                if (LeProxy.getInstance().getConnectedDevices().size() >= 3) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.add_device_max_connection)
                            .setMessage(R.string.add_device_max_connection_msg)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BluetoothControl.getInstance().getApplicationService().stopScan();
                                            BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                                            showWaitDialog();
                                            TIME_OUT = 30;
                                            // The first countdown tick comes 1 s after the scan
                                            // starts.
                                            mHandler.postDelayed(mTimeoutRunnable, 1000);
                                            startScanLan();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    try {
                        showWaitDialog();
                        TIME_OUT = 30;
                        mHandler.postDelayed(mTimeoutRunnable, 1000);
                        // Only this branch checks the application service for null before stopping
                        // its scan and devices.
                        if (BluetoothControl.getInstance().getApplicationService() != null) {
                            BluetoothControl.getInstance().getApplicationService().stopScan();
                            BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                        }
                        startScanLan();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                showDialog(getString(R.string.add_device_has_add));
                setDialogImage(R.drawable.ic_add_device_notice_icon);
                delayedDisDialog();
            }
        }
    }

    /**
     * Each call shows a new progress dialog, and the field keeps only the latest one, which is the
     * one disDialog closes.
     */
    private void showDialog(String str) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(str);
    }

    /**
     * The text starts at 30s to match the reset of TIME_OUT; mTimeoutRunnable updates it each
     * second.
     */
    private void showWaitDialog() {
        mWaitDialog = null;
        mWaitDialog = WaitDialog.show(this);
        mWaitDialog.setMessage(getString(R.string.add_device_count_down) + "30s");
    }

    /**
     * Turns the current progress dialog into a result display with an icon; does nothing if none
     * has been shown.
     */
    private void setDialogImage(int drawableRes) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(drawableRes);
        }
    }

    /**
     * Closes the dialogs after 1 s; because disDialog also cancels the resend loop and countdown,
     * those stop at the same time.
     */
    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Any path that closes the dialogs also ends the resend loop and the countdown.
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

    /**
     * True when the provider already holds a row for this MAC added by the current username.
     */
    private boolean hasUserBind(String mac) {
        boolean result = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=? and add_user=?",
                new String[]{mac, User.get(this).getUsername()}, null);

        if (c.moveToFirst()) {
            result = true;
        }

        c.close();
        return result;
    }


    /**
     * True when any user has a row for this MAC; addDeviceToDB uses it to choose update or insert.
     */
    private boolean hasBind(String mac) {
        boolean result = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{mac}, null);

        if (c.moveToFirst()) {
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * Replaces any message still being repeated and restarts the count; removing before posting
     * keeps only one resend loop running.
     */
    private void sendMessage(String str) {
        mSendMsg = str;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.post(mSendMsgRunnable);
    }

    /**
     * Runs once per second. Starting from 30, the first tick shows 29s, and the tick that takes it
     * to -1, about 31 s after the start, stops the scan, shows the timeout notice and disconnects
     * the device.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            TIME_OUT--;
            if (TIME_OUT < 0) {
                mIsScanDevice = true;
                stopScan();
                disDialog();
                mHandler.removeCallbacks(mSendMsgRunnable);
                showDialog(getString(R.string.add_device_time_out));
                setDialogImage(R.drawable.ic_add_device_notice_icon);
                delayedDisDialog();
                mHandler.removeCallbacks(this);
                LeProxy.getInstance().disconnect(mMac);
            } else {
                if (mWaitDialog != null) {
                    mWaitDialog.setMessage(getString(R.string.add_device_count_down) + TIME_OUT + "s");
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the row from the handshake values plus fixed initial values. "jid" is added only on
     * insert, because an update selects the row by it. It then restores the connection timeouts,
     * shows success and finishes the activity 1 s later.
     */
    private void addDeviceToDB() {
        ContentValues values = new ContentValues();
        values.put("card_id", mCarId);
        values.put("online", true);
        values.put("password", mPassword);
        values.put("owner", mIsOwner);
        values.put("type", mCarType);
        values.put("rssi", 0);
        values.put("version", mVersion);
        values.put("oadmac", mOADMac);
        values.put("battery", mBattery);
        values.put("model", mModel);
        // These columns get fixed starting values that do not come from the device.
        values.put("rgroup", "null");
        values.put("latitude", "-1");
        values.put("longitude", "-1");
        values.put("add_user", User.get(this).getUsername());
        values.put("share_state", "0");
        values.put("share_type", false);
        values.put("tilt", false);
        values.put("finger_mode", mFingerMode);
        values.put("fnum", mFnum);
        values.put("start", mIsStart);
        values.put("autos", mIsAutos);
        values.put("keysign", false);
        values.put("pressfing", false);
        values.put("brak", false);
        values.put("speek", false);
        if (hasBind(mMac)) {
            getContentResolver().update(DeviceMetaData.CONTENT_URI, values,
                    "jid=?", new String[]{mMac});
        } else {
            values.put("jid", mMac);
            getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
        }

        disDialog();

        AppService.TIME_OUT = 5500;

        LeProxy.getInstance().setConnectionTimeout(3000);

        showDialog(getString(R.string.add_device_add_success));
        setDialogImage(R.drawable.ic_add_device_success_icon);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
                finish();
            }
        }, 1000);

        mIsAdd = false;
    }

    /**
     * Uses the legacy LeScanCallback API; mBluetoothAdapter is set by the add button click, which
     * always runs before the scan starts.
     */
    private void startScanLan() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    private void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Compares each scan result with mMac ignoring case. The first match stops the scan and resets
     * the handshake level, and connection work moves to the UI thread. A device that is already
     * connected is disconnected and reconnected after 5 s, so the handshake runs on a new
     * connection.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mMac.equalsIgnoreCase(device.getAddress())) {
                mIsAdd = true;
                mIsScanDevice = true;
                mConnectionLevel = 0;
                stopScan();

                // Skips connecting when fewer than 5 countdown seconds remain, leaving the
                // countdown to report the timeout.
                if (TIME_OUT >= 5) {
                    AddFingerCarActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Raises AppService.TIME_OUT for the add; addDeviceToDB and onDestroy
                            // set it back to 5500.
                            AppService.TIME_OUT = 10000;

                            boolean isConnected = LeProxy.getInstance().isConnected(mMac);
                            mIsParkinglockFirst = false;
                            if (!isConnected) {
                                boolean connectStatus = LeProxy.getInstance().connect(mMac, true, false);
                                if (connectStatus) {
                                    // Decoding is enabled only when LeProxy reports that the
                                    // connect call started.
                                    LeProxy.getInstance().setDecode(true);
                                }
                            } else {
                                LeProxy.getInstance().disconnect(mMac);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean connectStatus = LeProxy.getInstance().connect(mMac, true, false);
                                        if (connectStatus) {
                                            LeProxy.getInstance().setDecode(true);
                                        }
                                    }
                                }, 5000);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Handles LeProxy events only for the MAC being added and drives the handshake from them.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (address.equalsIgnoreCase(mMac)) {
                switch (intent.getAction()) {
                    case ".LeProxy.ACTION_GATT_CONNECTED":
                        break;
                    case ".LeProxy.ACTION_GATT_DISCONNECTED":
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        if (mIsAuto) {
                            disDialog();
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            LeProxy.getInstance().setAutoConnect(address, false);
                            // The failure dialog appears only after a non-owner reply armed it,
                            // and it is disarmed after one use.
                            if (mIsOwnerShow) {
                                mIsOwnerShow = false;
                                showDialog(getString(R.string.add_device_add_fail));
                                setDialogImage(R.drawable.ic_add_device_error_icon);
                                delayedDisDialog();
                            }
                        } else {
                            mIsAuto = true;
                        }
                        break;
                    case ".LeProxy.ACTION_CONNECT_ERROR":
                        // A connect error or timeout stops the resend loop and makes the next
                        // disconnect count as the first one again.
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mIsAuto = false;
                        break;
                    case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mIsAuto = false;
                        break;
                    case ".LeProxy.ACTION_DATA_AVAILABLE":
                        try {
                            // Payload text is "tag:value". The tag selects the handler, and
                            // split(":")[1] takes the text up to any second colon. Parse errors,
                            // such as a missing value, stop the resend loop through the catch.
                            String str = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA"));
                            String tag = str.split(":")[0];
                            switch (tag) {
                                case "code":// 返回请求数据的状态
                                    String value = str.split(":")[1];
                                    int status = Integer.valueOf(value);
                                    // 400 at level 1 sends the password and 200 at level 2 sends
                                    // "con:add". 201 and 401 end the attempt with the password or
                                    // MAC error toast, and other codes are ignored.
                                    switch (status) {
                                        case 400:
                                            if (mConnectionLevel == 1) {
                                                mConnectionLevel = 2;
                                                String msg = "pwd:" + mPassword;
                                                sendMessage(msg);
                                            }
                                            break;
                                        case 200:
                                            if (mConnectionLevel == 2) {
                                                mConnectionLevel = 3;
                                                sendMessage("con:add");
                                            }
                                            break;
                                        case 201:
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            disDialog();
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            Toast.makeText(getApplication(), R.string.add_device_password_error,
                                                    Toast.LENGTH_SHORT).show();
                                            mIsAdd = false;
                                            break;
                                        case 401:// mac error
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            disDialog();
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            Toast.makeText(getApplication(), R.string.add_device_mac_error,
                                                    Toast.LENGTH_SHORT).show();
                                            mIsAdd = false;
                                            break;
                                    }
                                    break;
                                // The reply to "con:add" carries the model; the username is then
                                // sent, moving to level 4.
                                case "con": // 校验密码正确之后 返回 车型
                                    if (mConnectionLevel == 3) {
                                        mConnectionLevel = 4;
                                        mModel = str.split(":")[1];
                                        String msg = "us:" + User.get(AddFingerCarActivity.this).getUsername();
                                        sendMessage(msg);
                                    }
                                    break;
                                case "bat": // 返回电压或电池电量
                                    mBattery = str.split(":")[1];
                                    break;
                                case "oma": // 返回OAD OAD的Mac地址
                                    // The oma and ver replies stop the resend loop, and the values
                                    // they carry go into the stored row.
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mOADMac = str.split(":")[1];
                                    break;
                                case "ver": // 返回设备软件版本号
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mVersion = str.split(":")[1];
                                    break;
                                // Stops resending and the countdown whatever the level, but
                                // decides only at level 4. Boolean.valueOf yields false for
                                // anything but "true" in any case. On true the row is written 3 s
                                // later, and bat or ver replies arriving in the meantime still
                                // reach it. On false the add stops and the next disconnect shows
                                // the failure dialog.
                                case "ower": // 返回是否有权限添加 true/false
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mIsOwner = Boolean.valueOf(str.split(":")[1]);
                                    if (mConnectionLevel == 4) {
                                        mConnectionLevel = 5;
                                        if (!mIsOwner) {
                                            mIsAdd = false;
                                            mIsOwnerShow = true;
                                            disDialog();
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            Toast.makeText(getApplication(), R.string.add_device_no_pressiom,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addDeviceToDB();
                                                }
                                            }, 3000);
                                        }
                                    }
                                    break;
                                // These tags are recognised but ignored.
                                case "fail":
                                    break;
                                case "sensit":
                                    break;
                                case "fnum":
                                    break;
                                case "fingermode":
                                    // Text that is not an integer throws and is handled by the
                                    // catch below.
                                    mFingerMode = Integer.valueOf(str.split(":")[1]);
                                    break;
                                case "start":
                                    mIsStart = Boolean.valueOf(str.split(":")[1]);
                                    break;
                                case "autos":
                                    mIsAutos = Boolean.valueOf(str.split(":")[1]);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.removeCallbacks(mSendMsgRunnable);
                        }
                        break;
                    // Service discovery starts the handshake at level 1 by sending the MAC passed
                    // through BluetoothUtil.deleteMacColon.
                    case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                        mConnectionLevel = 1;
                        String msg = "mac:" + BluetoothUtil.deleteMacColon(mMac);
                        sendMessage(msg);
                        break;
                }
            }
        }
    };

    /**
     * Action strings must match the cases in mLocalReceiver exactly, or those events are never
     * delivered.
     */
    private IntentFilter makeFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return filter;
    }
}
