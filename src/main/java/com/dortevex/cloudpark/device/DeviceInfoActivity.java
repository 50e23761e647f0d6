/*
 * Shows one Bluetooth device (a parking lock or a phone holder) from the DeviceMetaData provider
 * row matching the jid extra, lets the user rename it through ServiceApi, and runs an over-the-air
 * firmware update. The update path is: query the server version, download the .bin into the app
 * files directory, repeatedly send "oad:true" to the device until it replies "oma", then have
 * OADProxy prepare and program the file while the OADListener callbacks drive the progress and
 * result dialogs. One Handler runs every timer: the connection timeout, the 500 ms sender, the
 * countdown and the OAD reconnect. The public static flags mIsConnection and mIsUpDataing carry
 * update state that other classes can read.
 */
package com.dortevex.cloudpark.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.city.CityMetaData;
import com.dortevex.cloudpark.parkinglock.ParkinglockOpenRecordActivity;
import com.dortevex.cloudpark.parkinglock.ParkinglockSelectorCityActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Acts as the OADListener for the proxy created in onCreate and as the click handler for the four
 * rows; all timers are posted to mHandler, which is built with the activity and so runs on the
 * main looper.
 */
public class DeviceInfoActivity extends BaseActivity implements OADListener, View.OnClickListener {
    private static final int REQ_FILE_PATH = 1;
    /**
     * Directory under getFilesDir() that holds downloaded firmware; it is joined directly to the
     * absolute files path, so it needs its leading and trailing slashes.
     */
    public static final String BLUETOOTH_BIN = "/Download/";
    /**
     * Static, so its value outlives this instance; onCreate and onDestroy reset it to false,
     * updataDevice and mConnection set it to true, and onInterrupted and onStatusChange clear it.
     */
    public static boolean mIsConnection = false;
    /**
     * True from the moment the update is started (or the OAD address is found by scan) until
     * onFinished, onInterrupted or onDestroy; the receiver only reacts to device data while it is
     * true, and mTimeRunnable uses it to tell a timeout from a finished update.
     */
    public static boolean mIsUpDataing = false;

    /**
     * Seconds left on whichever countdown mTimeRunnable is running: set to 60 for the download,
     * 120 for programming and 25 for the restart wait after onFinished.
     */
    private int mUpDataTime = 180;
    private int SCAN_PERIOD = 5000;
    /**
     * Latest version from the server, compared numerically with the device version string and
     * appended to the firmware file name, so a version of 2 becomes "2.0" in the name.
     */
    private double mFinlVersion;//最新版本
    private Handler mHandler = new Handler();
    private String mModel;
    private String mProductId;
    private String mTypeName;
    private ProgressBar mUpProgressBar;
    private Dialog mUpDialog;
    private MyProgressDialog mMyProgressDialog;
    private boolean mIsUserOnline;
    private TextView mTimeTipTextView;
    /**
     * Seconds left before a reconnect attempt gives up; each confirmation of the reconnect dialog
     * resets it to 30.
     */
    private int mConnetionTime = 30;

    /**
     * Re-reads the device row on any change under the provider URI, so online, name and version
     * edits made elsewhere reach this screen; this is also how a successful reconnect is detected
     * in upDateView.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };
    /**
     * Ticks once a second while a reconnect is pending: it is first posted with a 1 s delay, so
     * with 30 seconds left it gives up after about 31 s, closes the progress dialog, stops
     * scanning and turns off auto-connect for mJid. upDateView removes it early once the row
     * reports the device online.
     */
    private Runnable mConnectionDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            if (mConnetionTime > 0) {
                mConnetionTime--;
                mHandler.postDelayed(this, 1000);
            } else {
                disConnectionDialog();
                Toast.makeText(getApplication(), "连接超时，请确认车位锁是否在附近", Toast.LENGTH_SHORT).show();
                try {
                    stopScan();
                    LeProxy.getInstance().setAutoConnect(mJid, false);
                    mHandler.removeCallbacks(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Replaces any earlier reference with a fresh progress dialog; disConnectionDialog only
     * dismisses the latest one.
     */
    private void showConnectionDialog() {
        mConnectionDialog = null;
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(getString(R.string.device_info_dialog_connection_device));
    }

    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     * Resends mSendMsg to mJid every 500 ms until removed; it stops on the device's "oma" reply,
     * in onPrepared, on the update timeout, in onDestroy or when the receiver throws.
     */
    private Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSendMsg != null) {
                LeProxy.getInstance().send(mJid, mSendMsg.getBytes(), true);
            }
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Handles scan results in two modes chosen by mIsNormalConnection: in the reconnect mode it
     * waits for mJid itself, and in the other mode it waits for the OAD address stored in mOADmac.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mIsNormalConnection) {
                // mScanning is cleared on the first match so that repeated advertisements from the
                // same device queue only one connect.
                if (mScanning && device.getAddress().equalsIgnoreCase(mJid)) {
                    mScanning = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopScan();
                            // Blocks the main thread for one second between stopping the scan and
                            // issuing the connect.
                            SystemClock.sleep(1000);
                            LeProxy.getInstance().connect(mJid, true, false);
                        }
                    });
                }
            } else {
                // mOADmac is stored without colons, so colons are inserted and the result
                // uppercased before comparing; for example "aabbccddeeff" is compared as the
                // colon-separated uppercase address.
                if (mOADmac != null && device.getAddress().equalsIgnoreCase(BluetoothUtil.addMacColon(mOADmac.toUpperCase()))) {
                    mIsUpDataing = true;
                    stopScan();
                    // Hands the actual connect to mConnection one second after the scan stops.
                    mHandler.postDelayed(mConnection, 1000);
                }
            }
        }
    };

    /**
     * Shared one-second countdown for both the download dialog and the update dialog. At zero it
     * closes the download dialog and then branches on mIsUpDataing: if it is false (onFinished has
     * restarted the count at 25) and the update dialog is still up, the device is marked offline
     * and the user is told to restart it; if it is true, the update took longer than its 120 s and
     * is reported as failed, with the sender stopped.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUpDataTime > 0) {
                mTimeText.setText(mUpDataTime + "S");
                mUpDataTime--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (mIsUpDataing == false) {
                    if (mUpDialog != null && mUpDialog.isShowing()) {
                        try {
                            mUpDialog.dismiss();
                            mIsUpDataing = false;
                            if (mIsParking) {
                                // For a parking lock, auto-connect to the OAD address is turned
                                // off so the app does not keep reattaching to the rebooting
                                // device.
                                LeProxy.getInstance().setAutoConnect(BluetoothUtil.addMacColon(mOADmac), false);
                            }
                            ContentValues values = new ContentValues();
                            values.put("online", false);
                            getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                            Toast.makeText(getApplication(), R.string.device_info_device_restart_device, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    mHandler.removeCallbacks(mSendRunnable);
                    if (mUpDialog != null && mUpDialog.isShowing()) {
                        mUpDialog.dismiss();
                        mIsUpDataing = false;
                        stopScan();
                        Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
    /**
     * Polls once a second until the device row has supplied an OAD address (neither null nor the
     * literal text "null"), then connects to that address; decoding is enabled only when the
     * connect call reports success.
     */
    private Runnable mConnection = new Runnable() {
        @Override
        public void run() {
            if (mOADmac == null || mOADmac.equalsIgnoreCase("null")) {
                mHandler.postDelayed(this, 1000);
            } else {
                boolean tmp;
                mIsConnection = true;
                boolean isConnection = LeProxy.getInstance().isConnected(BluetoothUtil.addMacColon(mOADmac.toUpperCase()));
                if (!isConnection) {
                    tmp = LeProxy.getInstance().connect(BluetoothUtil.addMacColon(mOADmac.toUpperCase()), true, true);
                    if (tmp) {
                        LeProxy.getInstance().setDecode(true);
                    }
                } else {
                    // An existing link is dropped first and the connect is retried 5 s later, so
                    // the OAD session always starts on a fresh connection.
                    LeProxy.getInstance().disconnect(BluetoothUtil.addMacColon(mOADmac.toUpperCase()));
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean tmp = LeProxy.getInstance().connect(BluetoothUtil.addMacColon(mOADmac.toUpperCase()), true, true);
                            if (tmp) {
                                LeProxy.getInstance().setDecode(true);
                            }
                        }
                    }, 5000);
                }
            }
        }
    };


    /**
     * Adapter saved by onUpgradedClick; startLeDevice and stopScan do nothing while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private String mFilePath;
    private LinearLayout mUpgradedLinearLayout;
    private TextView mNewTextView;
    private TextView mVersionTextView;
    private Dialog mDialog;
    private String mLoadUrl;
    /**
     * Set only by onStatusChange once the device reports after programming.
     */
    private boolean mIsUpdateSuccess;
    private TextView mNameTextView;
    private RelativeLayout mOpenRecordRelativeLayout;
    private RelativeLayout mCurrentCityRelativeLayout;
    private TextView mCityTextView;
    private TextView mTimeText;
    private TextView mTypeTextView;
    private String mName;
    private String mJid;
    private TextView mUdidTextView;
    private LinearLayout mNameLinearLayout;
    private boolean mIsParking;
    /**
     * Whether the current user owns the device, from the row's owner column; version checks and
     * upgrades are limited to owners.
     */
    private boolean mOwner;
    private String mVersion;
    private boolean mIsOnline;
    /**
     * Payload that mSendRunnable keeps resending; updataDevice sets it to "oad:true".
     */
    private String mSendMsg;
    private OADProxy mOADProxy;
    /**
     * OAD address from the row's "oadmac" column, kept without colons and converted with
     * BluetoothUtil.addMacColon wherever it is used.
     */
    private String mOADmac;
    /**
     * Set when the server reports a newer version; upgrade clicks do nothing while it is false.
     */
    private boolean mIsUpdate;
    /**
     * Set when the user asks to reconnect an offline device; upDateView clears it and reports
     * success the first time the row shows online.
     */
    private boolean mIsParkinglcokShow;
    private TextView mModelTextView;
    private MyProgressDialog mConnectionDialog;
    /**
     * Chooses the scan callback branch: true means wait for mJid, false means wait for the OAD
     * address.
     */
    private boolean mIsNormalConnection;
    /**
     * Guards upDataFinish so a failure and a status callback cannot both open a result dialog.
     */
    private boolean mHasDialogShow;
    private boolean mIsAuto;
    /**
     * Volatile because the scan callback reads it outside the code that sets it.
     */
    private volatile boolean mScanning;

    /**
     * Reads the jid, device type and user-online extras, shows the city and record rows only for
     * parking locks, and resets the static flags a previous instance may have left set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        setToolBarTitle(R.string.device_info_title);
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mIsParking = getIntent().getBooleanExtra("com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE", false);
        mIsUserOnline = getIntent().getBooleanExtra("com.dortevex.EXTRA_HAS_OFFLINE", false);
        mNameLinearLayout = (LinearLayout) findViewById(R.id.nameLinearLayout);
        mUpgradedLinearLayout = (LinearLayout) findViewById(R.id.upgradedLinearLayout);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mUdidTextView = (TextView) findViewById(R.id.udidTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mNewTextView = (TextView) findViewById(R.id.newTextView);
        mVersionTextView = (TextView) findViewById(R.id.versionTextView);
        mModelTextView = (TextView) findViewById(R.id.modelTextView);
        mCityTextView = (TextView) findViewById(R.id.cityTextView);
        mOpenRecordRelativeLayout = (RelativeLayout) findViewById(R.id.openRecordRelativeLayout);
        mCurrentCityRelativeLayout = (RelativeLayout) findViewById(R.id.currentCityRelativeLayout);
        if (mIsParking) {
            // mTypeName becomes the prefix of the downloaded firmware file name.
            mTypeName = "parking";
            mCurrentCityRelativeLayout.setVisibility(View.VISIBLE);
            mOpenRecordRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            mTypeName = "xiaomojia";
            mCurrentCityRelativeLayout.setVisibility(View.GONE);
            mOpenRecordRelativeLayout.setVisibility(View.GONE);
        }
        mNameLinearLayout.setOnClickListener(this);
        mUpgradedLinearLayout.setOnClickListener(this);
        mOpenRecordRelativeLayout.setOnClickListener(this);
        mCurrentCityRelativeLayout.setOnClickListener(this);
        mIsUpdate = false;
        mIsConnection = false;
        mIsUpdateSuccess = false;
        mIsParkinglcokShow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // requestConnectionPriority is only available from API 21.
            LeProxy.getInstance().requestConnectionPriority(mJid, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        // Creates the OAD proxy for the cc2640_r2 type with this activity as its listener;
        // onDestroy releases it.
        mOADProxy = LeProxy.getInstance().getOADProxy(this, OADType.cc2640_r2_oad);
        // upDateView has to run before the version query, because mOwner and mProductId come from
        // the row it reads.
        upDateView();
        if (mOwner) {
            queryDeviceVersionInfo(mProductId);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
    }

    /**
     * Every teardown step shares one try block, so their order matters: an exception at any step
     * skips all the steps after it and is only printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A phone holder that was mid-update is marked offline in the provider so it is not
            // shown as connected.
            if (mIsUpDataing && !mIsParking) {
                ContentValues values = new ContentValues();
                values.put("online", false);
                getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
            }
            // Closes the OAD link; when it is not connected, auto-connect is turned off first so
            // the link is not reopened in the background.
            if (mOADmac != null) {
                if (LeProxy.getInstance().isConnected(BluetoothUtil.addMacColon(mOADmac).toUpperCase())) {
                    LeProxy.getInstance().disconnect(BluetoothUtil.addMacColon(mOADmac).toUpperCase());
                } else {
                    //停止自动连接
                    LeProxy.getInstance().setAutoConnect(BluetoothUtil.addMacColon(mOADmac).toUpperCase(), false);
                    LeProxy.getInstance().disconnect(BluetoothUtil.addMacColon(mOADmac).toUpperCase());
                }
            }
            mIsConnection = false;
            mIsUpDataing = false;
            if (mOADProxy != null) {
                mOADProxy.release();
            }
            // A connected parking lock is disconnected; in every other case only auto-connect to
            // mJid is turned off.
            if (mIsParking && LeProxy.getInstance().isConnected(mJid)) {
                LeProxy.getInstance().disconnect(mJid);
            } else {
                LeProxy.getInstance().setAutoConnect(mJid, false);
            }
            mHandler.removeCallbacks(mConnection);
            mHandler.removeCallbacks(mSendRunnable);
            mHandler.removeCallbacks(mTimeRunnable);
            stopScan();
            mHandler.removeCallbacks(mConnectionDeviceRunnable);
            disUpDialog();
            disConnectionDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            // Restarts the background connection service that the upgrade path stopped with
            // stopScan, stopAutoConnection or stopAllDevice.
            BluetoothControl.getInstance().getApplicationService().startConnection();
            getContentResolver().unregisterContentObserver(mDevicesObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Renaming and upgrading need the user to be online (mIsUserOnline comes from the intent
        // extra); the record and city rows just open their screens for this jid.
        switch (v.getId()) {
            case R.id.nameLinearLayout:
                if (mIsUserOnline) {
                    editName();
                } else {
                    Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.upgradedLinearLayout:
                if (mIsUserOnline) {
                    onUpgradedClick();
                } else {
                    Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.openRecordRelativeLayout:
                Intent it = new Intent(this, ParkinglockOpenRecordActivity.class);
                it.putExtra("com.dortevex.EXTRA_JID", mJid);
                startActivity(it);
                break;
            case R.id.currentCityRelativeLayout:
                Intent city = new Intent(this, ParkinglockSelectorCityActivity.class);
                city.putExtra("com.dortevex.EXTRA_JID", mJid);
                startActivity(city);
                break;
        }
    }

    /**
     * Requires an enabled Bluetooth adapter. Because mIsUpdate is only ever set for owners, both
     * branches need an owner with a newer version. A parking lock marked offline always gets the
     * reconnect prompt; otherwise an online device that LeProxy reports connected goes straight to
     * the download prompt, and any other case gets the reconnect prompt. With no update available
     * nothing happens.
     */
    private void onUpgradedClick() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            mBluetoothAdapter = bluetoothAdapter;
            if (mIsParking && !mIsOnline && mIsUpdate) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.device_info_dialog_device_offline_tip)
                        .setMessage(R.string.device_info_dialog_device_offline_message)
                        .setPositiveButton(R.string.device_info_dialog_download_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts a reconnect in the mJid scan mode: background scanning
                                // and device links are stopped so this screen owns the radio, the
                                // 30 s timeout starts one second after scanning, and success is
                                // detected through the provider observer.
                                mIsParkinglcokShow = true;
                                mConnetionTime = 30;
                                BluetoothControl.getInstance().getApplicationService().stopScan();
                                BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                                mIsNormalConnection = true;
                                showConnectionDialog();
                                startLeDevice();
                                mHandler.postDelayed(mConnectionDeviceRunnable, 1000);
                            }
                        }).setNegativeButton(R.string.device_info_dialog_download_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else if (mOwner && mIsUpdate) {
                // Background scanning and auto-connect are stopped and every other device is
                // dropped, so only this device stays linked through download and programming.
                if (mIsOnline && LeProxy.getInstance().isConnected(mJid)) {
                    BluetoothControl.getInstance().getApplicationService().stopScan();
                    BluetoothControl.getInstance().getApplicationService().stopAutoConnection();
                    disOtherDeviceOffline(mJid);
                    showDownLoadDialog();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.device_info_dialog_device_offline_tip)
                            .setMessage(R.string.device_info_dialog_device_offline_message)
                            .setPositiveButton(R.string.device_info_dialog_download_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same reconnect sequence as the offline parking-lock branch
                                    // above.
                                    mIsParkinglcokShow = true;
                                    mConnetionTime = 30;
                                    BluetoothControl.getInstance().getApplicationService().stopScan();
                                    BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                                    mIsNormalConnection = true;
                                    showConnectionDialog();
                                    startLeDevice();
                                    mHandler.postDelayed(mConnectionDeviceRunnable, 1000);
                                }
                            }).setNegativeButton(R.string.device_info_dialog_download_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        } else {
            Toast.makeText(getApplication(), "请先开启蓝牙", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefills the current name; an empty or blank entry is rejected with a toast and no request
     * is sent.
     */
    private void editName() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_parkinglock_name_edit, null);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setText(mName);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.parkinglock_chnge_name))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = edit.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(getApplication(), R.string.parkinglock_input_name, Toast.LENGTH_SHORT).show();
                        } else {
                            // Parking locks and phone holders are renamed through different server
                            // calls.
                            if (mIsParking) {
                                upDataParkingLockName(name);
                            } else {
                                upDataPhoneholderName(name);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Loads this device's row into the fields and views; if the row is missing (for example after
     * the device is deleted) the activity finishes.
     */
    private void upDateView() {
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        if (c.moveToFirst()) {
            mName = c.getString(c.getColumnIndex("name"));
            mNameTextView.setText(mName);
            mUdidTextView.setText(mJid);
            mOwner = c.getInt(c.getColumnIndex("owner")) == 1;
            mIsOnline = c.getInt(c.getColumnIndex("online")) == 1;
            mVersion = c.getString(c.getColumnIndex("version"));
            mOADmac = c.getString(c.getColumnIndex("oadmac"));
            mProductId = c.getString(c.getColumnIndex("product_id"));
            mVersionTextView.setText(mVersion);
            String type = c.getString(c.getColumnIndex("type"));
            // A type of "ds" in any letter case is shown as a parking lock; every other type is
            // shown as a phone holder.
            mTypeTextView.setText(type.equalsIgnoreCase("ds") ? getString(R.string.device_info_parking_lock) : getString(R.string.device_info_phone_holder));
            // Completes a reconnect started in onUpgradedClick: the first time the row shows
            // online, the dialog and timeout are cleared and success is shown once.
            if (mIsOnline && mIsParkinglcokShow) {
                mIsParkinglcokShow = false;
                disConnectionDialog();
                mHandler.removeCallbacks(mConnectionDeviceRunnable);
                Toast.makeText(getApplication(), R.string.device_info_dialog_connection_success, Toast.LENGTH_SHORT).show();
            }
            // A null model or city column throws here and is caught, leaving mProductId as read
            // from the row and the city text unchanged.
            try {
                mModel = c.getString(c.getColumnIndex("model")).toUpperCase();
                mModelTextView.setText(mModel);
                // The m3s and pl02 models replace the row's product id with fixed ids before the
                // version query uses it.
                if (mModel.equalsIgnoreCase("m3s")) {
                    mProductId = "c15d41a716c16deddc87a1670a167417";
                } else if (mModel.equalsIgnoreCase("pl02")) {
                    mProductId = "7001b0a56d74a7edb96c0ce759cd8526";
                }
                mCityTextView.setText(getCityName(c.getString(c.getColumnIndex("city_code"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
        c.close();
    }

    /**
     * Closes the rename progress dialog if it is showing.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Replaces any earlier rename progress dialog with a new one.
     */
    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.device_info_changing_name));
    }

    /**
     * Updates the name column for mJid; the observer then calls upDateView, which refreshes the
     * title text.
     */
    private void upDataDBDeviceName(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
    }

    /**
     * Looks up the area name for a city code in the city provider and returns an empty string when
     * nothing matches.
     */
    private String getCityName(final String code) {
        String str = "";
        Cursor c = getContentResolver().query(CityMetaData.CONTENT_URI, null, "areacode=?", new String[]{code}, null);
        if (c.moveToFirst()) {
            str = c.getString(c.getColumnIndex("areaname"));
        }
        c.close();
        return str;
    }

    /**
     * Sends the new parking lock name with the address stripped of colons; OkHttp calls back on
     * its own thread, so every UI step goes through runOnUiThread, and the local row is only
     * renamed when the server returns code 200.
     */
    private void upDataParkingLockName(final String name) {
        showDialog();
        ServiceApi.addParkinglock(User.get(this).getUserId(), BluetoothUtil.deleteMacColon(mJid), name, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.device_info_change_name_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {//success
                                upDataDBDeviceName(name);
                                Toast.makeText(getApplication(), R.string.device_info_chang_success, Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other code shows the server's message text as it is.
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.device_info_change_name_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as upDataParkingLockName, using the phone-holder rename call.
     */
    private void upDataPhoneholderName(final String name) {
        showDialog();
        ServiceApi.changePhoneholderName(User.get(this).getUserId(), BluetoothUtil.deleteMacColon(mJid), name, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.device_info_change_name_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {//success
                                upDataDBDeviceName(name);
                                Toast.makeText(getApplication(), R.string.device_info_chang_success, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.device_info_change_name_fail_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Skipped when the user is offline, and a network failure is ignored silently. On code 200 it
     * stores record.url and record.version, then on the UI thread shows the "new" badge when the
     * server version is numerically higher; for example a server version of 1.3 against a device
     * version "1.2" sets mIsUpdate. A missing record or a non-numeric device version throws and is
     * caught, so no badge appears.
     */
    private void queryDeviceVersionInfo(String productid) {
        if (mIsUserOnline) {
            ServiceApi.queryDeviceVersionInfo(productid, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.optInt("code") == 200) {//success
                            JSONObject object = json.optJSONObject("record");
                            mLoadUrl = object.optString("url");
                            mFinlVersion = object.optDouble("version");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mOwner) {
                                        try {//根据版本号显示新版本
                                            if (mFinlVersion > Double.valueOf(mVersion)) {
                                                mIsUpdate = true;
                                                mNewTextView.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Confirmation step before the firmware download.
     */
    private void showDownLoadDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_info_dialog_download_select_tip)
                .setMessage(R.string.device_info_dialog_download_select_message)
                .setPositiveButton(R.string.device_info_dialog_download_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downLoad();
                    }
                }).setNegativeButton(R.string.device_info_dialog_download_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Shows a non-cancelable dialog sized to 80% of the screen width and 30% of its height with a
     * 60 s countdown, then downloads mLoadUrl on a background task.
     */
    private void downLoad() {
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView) view.findViewById(R.id.add_device_connect_remain_time);
        TextView tip = (TextView) view.findViewById(R.id.tipText);
        tip.setText(getString(R.string.device_info_device_loading));
        mUpDataTime = 60;
        mTimeText.setText(mUpDataTime + "S");
        mDialog = new Dialog(this);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(point);
        params.width = (int) (point.x * 0.8);
        params.height = (int) (point.y * 0.3);
        window.setAttributes(params);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);

        // With type "parking" and version 1.2 this resolves to the files directory, then Download,
        // then parking1.2.bin.
        final String bluebin = getFilesDir().getAbsolutePath() + BLUETOOTH_BIN + "/" + mTypeName + mFinlVersion + ".bin";

        new AsyncTask<Void,Integer,Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                File bin = new File(bluebin);
                if (!bin.getParentFile().exists()) {
                    bin.getParentFile().mkdir();
                }
                InputStream is = null;
                OutputStream os = null;
                try {
                    URL url = new URL(mLoadUrl);
                    URLConnection connection = url.openConnection();
                    // getContentLength returns -1 when the server sends no length, and the
                    // progress bar uses it as its maximum.
                    final int contentLength = connection.getContentLength();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(contentLength);
                        }
                    });
                    is = connection.getInputStream();
                    byte[] data = new byte[1024];
                    os = new FileOutputStream(bin);
                    int len;
                    int total = 0;
                    // Copies in 1024-byte chunks and publishes the running byte total, so the bar
                    // fills toward the content length.
                    while ((len = is.read(data)) != -1) {
                        os.write(data, 0, len);
                        total += len;
                        publishProgress(total);
                    }
                    os.close();
                    is.close();
                    // The countdown is stopped on success and on both failure paths;
                    // Handler.removeCallbacks may be called from this background thread.
                    mHandler.removeCallbacks(mTimeRunnable);
                    return true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } finally {
                    // Both streams are closed again here, which also covers the paths where an
                    // exception skipped the closes above.
                    Util.closeQuietly(os);
                    Util.closeQuietly(is);
                }

                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Runs on the UI thread; a successful download records the file path for the "oma"
                // handler and offers to start the update, and a failure only shows a toast.
                mDialog.dismiss();
                if (aBoolean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFilePath = getFilesDir().getAbsolutePath() + BLUETOOTH_BIN + mTypeName + mFinlVersion + ".bin";
                            showUpdataDialog();
                        }
                    });
                } else {
                    Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();


    }

    /**
     * Confirmation step before programming the device.
     */
    private void showUpdataDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.device_info_dialog_updata_device)
                .setMessage(R.string.device_info_dialog_updata_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updataDevice();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Stops background scanning and RSSI polling, opens the status dialog with its countdown, and
     * starts resending "oad:true" to mJid every 500 ms; the device's "oma" reply, handled in
     * mLocalReceiver, moves on to prepare.
     */
    private void updataDevice() {
        try {
            BluetoothControl.getInstance().getApplicationService().stopScan();
            LeProxy.getInstance().stoopRssi();
            showUpdataStatuDialog();
            mIsConnection = true;
            mHasDialogShow = false;
            mIsUpDataing = true;
            mSendMsg = "oad:true";
            mHandler.post(mSendRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same layout as the download dialog but keeps references to its progress bar and tip
     * text, which onProgressChanged and onFinished update; it allows 120 s before mTimeRunnable
     * reports failure.
     */
    private void showUpdataStatuDialog() {
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        mUpProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView) view.findViewById(R.id.add_device_connect_remain_time);
        mTimeTipTextView = (TextView) view.findViewById(R.id.timeTipTextView);
        TextView tip = (TextView) view.findViewById(R.id.tipText);
        tip.setText(getString(R.string.device_info_device_updataing));
        if (mIsParking) {
            mUpDataTime = 120;
        } else {
            mUpDataTime = 120;
        }
        mTimeText.setText(mUpDataTime + "S");
        mUpDialog = new Dialog(this);
        mUpDialog.setContentView(view);
        Window window = mUpDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(point);
        params.width = (int) (point.x * 0.8);
        params.height = (int) (point.y * 0.3);
        window.setAttributes(params);
        mUpDialog.setCanceledOnTouchOutside(false);
        mUpDialog.setCancelable(false);
        mUpDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);
    }

    /**
     * mScanning is set before scanning starts so that the first matching result passes the check
     * in the callback.
     */
    private void startLeDevice() {
        if (mBluetoothAdapter != null) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Does nothing while the adapter is still null.
     */
    private void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void disUpDialog() {
        if (mUpDialog != null && mUpDialog.isShowing()) {
            mUpDialog.dismiss();
        }
    }

    /**
     * Shows the result once; OK finishes the activity, while cancel leaves mHasDialogShow true, so
     * no later result dialog appears for this instance.
     */
    private void upDataFinish(String tipmsg) {
        if (!mHasDialogShow) {
            mHasDialogShow = true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.device_info_dialog_updata_tip)
                    .setMessage(tipmsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHasDialogShow = false;
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Only ACTION_DATA_AVAILABLE is acted on, and only while an update is running; the other
     * registered actions fall through. The payload is decoded as text and its command is the part
     * before the first colon.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            switch (action) {
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    try {
                        if (mIsUpDataing) {
                            byte[] value = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                            String tmp = new String(value);
                            String cmd = tmp.split(":")[0];
                            switch (cmd) {
                                // On "oma" the sender stops. A repeated "oma" while programming
                                // stops programming and the countdown; otherwise, once a file has
                                // been downloaded, the MTU is raised to 251 on API 21 and above
                                // and prepare runs one second later on mJid.
                                case "oma":
                                    mHandler.removeCallbacks(mSendRunnable);
                                    if (mOADProxy.isProgramming()) {
                                        mOADProxy.stopProgramming();
                                        mHandler.removeCallbacks(mTimeRunnable);
                                    } else {
                                        if (mFilePath != null) {
                                            if (Build.VERSION.SDK_INT > 20) {
                                                LeProxy.getInstance().getBluetoothGatt(address).requestMtu(251);
                                            }
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        mOADProxy.prepare(mJid, mFilePath, false);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.removeCallbacks(mSendRunnable);
                    }
                    break;
            }
        }
    };

    /**
     * Local broadcast actions published by LeProxy; this receiver is registered in onCreate and
     * removed in onDestroy.
     */
    private IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        intentFilter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    ///////////////////////////oad listener////////////////////////////////////
    @Override
    public void onPrepared(String s) {
        // Device is ready for the image: pending reconnects and "oad:true" sends are cancelled,
        // then programming starts with 30 as its argument, run directly for parking locks and
        // posted to the handler otherwise.
        mHandler.removeCallbacks(mConnection);
        mHandler.removeCallbacks(mSendRunnable);
        if (mIsParking) {
            mOADProxy.startProgramming(30);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOADProxy.startProgramming(30);
                }
            });
        }
    }

    @Override
    public void onInterrupted(String s, int i, int i1, long l) {
        // Programming stopped partway: flags and timers are cleared and, on the UI thread, the
        // status dialog is replaced by the failure dialog.
        mIsConnection = false;
        mIsUpDataing = false;
        mHandler.removeCallbacks(mTimeRunnable);
        mHandler.removeCallbacks(mConnection);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disUpDialog();
                    upDataFinish(getString(R.string.device_info_dialog_updata_fail));
                    // A parking lock loses auto-connect and its OAD link; a phone holder is
                    // disconnected and marked offline by jid.
                    if (mIsParking) {
                        LeProxy.getInstance().setAutoConnect(BluetoothUtil.addMacColon(mOADmac), false);
                        LeProxy.getInstance().disconnect(BluetoothUtil.addMacColon(mOADmac.toUpperCase()));
                    } else {
                        upDataOffline(mJid);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onProgressChanged(String s, final int i, final int i1, long l) {
        // i is the amount written and i1 the total, so 512 of 2048 shows a quarter-full bar;
        // nothing is drawn before the status dialog exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpDialog != null && mUpProgressBar != null) {
                    mUpProgressBar.setMax(i1);
                    mUpProgressBar.setProgress(i);
                }
            }
        });
    }

    /**
     * Block writes are not tracked; progress comes from onProgressChanged.
     */
    @Override
    public void onBlockWrite(byte[] bytes) {

    }

    @Override
    public void onFinished(String s, int i, long l) {
        // Clearing the flag makes the next countdown end take the restart branch of mTimeRunnable
        // rather than the failure branch.
        mIsUpDataing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Restarts the countdown at 25 s for the device reboot and disables the
                    // upgrade row so a second update cannot start.
                    mUpDataTime = 25;
                    mUpgradedLinearLayout.setClickable(false);
                    mUpgradedLinearLayout.setEnabled(false);
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.post(mTimeRunnable);
                    if (mTimeTipTextView != null) {
                        mTimeTipTextView.setText("设备正在重启，请稍等");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStatusChange(String address, int status) {
        // Every status change is treated as the end of a successful update; the status value is
        // not checked. It shows the new version, drops the status dialog (so a later countdown end
        // finds nothing showing), stops auto-connect for a parking lock, shows the finish dialog
        // and marks the row offline.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mIsConnection = false;
                    mIsUpdateSuccess = true;
                    disUpDialog();
                    mNewTextView.setVisibility(View.GONE);
                    mVersionTextView.setText(mFinlVersion + "");
                    if (mIsParking) {
                        if (mOADmac != null) {
                            //停止自动连接
                            LeProxy.getInstance().setAutoConnect(BluetoothUtil.addMacColon(mOADmac), false);
                        }
                    }

                    upDataFinish(getString(R.string.device_info_dialog_updata_finish));
                    ContentValues values = new ContentValues();
                    values.put("online", false);
                    getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Disconnects the address and resets its row to offline with rssi 0; the observer then
     * refreshes the screen.
     */
    private void upDataOffline(String mac) {
        try {
            LeProxy.getInstance().disconnect(mac);
            ContentValues values = new ContentValues();
            values.put("online", false);
            values.put("rssi", 0);
            getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every device row and turns off auto-connect and disconnects each jid that differs from
     * mac, ignoring case, so the target keeps the only active link.
     */
    private void disOtherDeviceOffline(String mac) {
        try {
            String jid;
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null);
            while (c.moveToNext()) {
                jid = c.getString(c.getColumnIndex("jid"));
                if (!mac.equalsIgnoreCase(jid)) {
                    LeProxy.getInstance().setAutoConnect(jid, false);
                    LeProxy.getInstance().disconnect(jid);
                }
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
