/*
 * Shows live pressure, temperature and status for the four wheels of one car, and lets the user
 * bind a tire sensor to an empty wheel by scanning its QR code. Bindings, latest readings, limits
 * and display units sit in content-provider tables keyed by car and user. initData loads them into
 * mTireAddMap and initView paints each wheel, while the LE scan callback sends each advertisement,
 * matched by MAC, to a per-wheel update method that stores the reading and repaints. Handler
 * runnables blink alarm markers every 500 ms and check each second whether a wheel's stored
 * timestamp has gone stale. Binding runs in order: scan result, server validity check, optional
 * rebind confirmation, server registration, then bindDevice writes the row and notifies online
 * related devices over BLE.
 */
package com.dortevex.cloudpark.pressure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.api.DataUtil;
import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.widget.PressureAlarmDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Each wheel is handled by four parallel copies of the same logic, keyed "left_top", "right_top",
 * "left_bottom" and "right_bottom". A change to one wheel's handling needs the same change in
 * initView, upDataValue, its upData...Tire method, its alarm and timeout runnables, onClick, and
 * the cleanup in onRightButtonClick and onDestroy.
 */
public class PressureActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Car key read from the launching intent. It filters car_id in every provider query, goes to
     * TireSettingActivity, and is sent to the server as platenumber.
     */
    private String mCarId;

    /**
     * Seconds left before a pending binding is given up. It is set to 30 when a valid scan starts
     * and counted down once per second by mBindTimeOutRunnable.
     */
    private int mBindTimeOut;

    /**
     * Its checked state is written straight into the user's pressure voice flag, and
     * startAlarmVoice plays sound only while that flag is true.
     */
    private CheckBox mMuteCheck;
    private ImageView mLeftTopTireImageView;
    private ImageView mRightTopTireImageView;
    private ImageView mLeftBottomTireImageView;
    private ImageView mRightBottomTireImageView;

    /**
     * Per-wheel cause icons. The pressure icon marks a reading outside the min/max pressure
     * limits, the temp icon a temperature above the limit, and the blow icon a status of 1, 2 or
     * 3. onClick reads their visibility back to fill the alarm dialog.
     */
    private ImageView mLeftTopBlowImageView;
    private ImageView mLeftTopTempImageView;
    private ImageView mLeftTopPressureImageView;

    private ImageView mRightTopPressureImageView;
    private ImageView mRightTopTempImageView;
    private ImageView mRightTopBlowImageView;

    private ImageView mLeftBottomBlowImageView;
    private ImageView mLeftBottomTempImageView;
    private ImageView mLeftBottomPressureImageView;

    private ImageView mRightBottomPressureImageView;
    private ImageView mRightBottomTempImageView;
    private ImageView mRightBottomBlowImageView;

    /**
     * Markers that the four alarm runnables toggle every 500 ms while a wheel is in alarm.
     */
    private ImageView mLeftTopAlarmImageView;
    private ImageView mRightTopAlarmImageView;
    private ImageView mLeftBottomAlarmImageView;
    private ImageView mRightBottomAlarmImageView;

    /**
     * Tap targets for onClick; their background switches between the none, normal and alarm tire
     * drawables.
     */
    private RelativeLayout mLeftTopTireRelativeLayout;
    private RelativeLayout mRightTopTireRelativeLayout;
    private RelativeLayout mLeftBottomTireRelativeLayout;
    private RelativeLayout mRightBottomTireRelativeLayout;

    /**
     * Shown when a bound wheel is first painted after a load, and hidden when that wheel's first
     * advertisement arrives or its reading goes stale.
     */
    private LinearLayout mLeftTopMatchingLinearLayout;
    private LinearLayout mRightTopMatchingLinearLayout;
    private LinearLayout mLeftBottomMatchingLinearLayout;
    private LinearLayout mRightBottomMatchingLinearLayout;

    /**
     * Scan prompt for an unbound wheel; the value layouts below show readings for a bound wheel,
     * and the two are always switched together.
     */
    private LinearLayout mLeftTopScanLinearLayout;
    private LinearLayout mRightTopScanLinearLayout;
    private LinearLayout mLeftBottomScanLinearLayout;
    private LinearLayout mRightBottomScanLinearLayout;

    private LinearLayout mLeftTopValueLinearLayout;
    private LinearLayout mRightTopValueLinearLayout;
    private LinearLayout mLeftBottomValueLinearLayout;
    private LinearLayout mRightBottomValueLinearLayout;

    /**
     * Reading texts in the display unit. initNoView sets them to "--".
     */
    private TextView mLeftTopPressureTextView;
    private TextView mLeftTopTemperatureTextView;

    private TextView mRightTopPressureTextView;
    private TextView mRightTopTemperatureTextView;

    private TextView mLeftBottomPressureTextView;
    private TextView mLeftBottomTemperatureTextView;

    private TextView mRightBottomPressureTextView;
    private TextView mRightBottomTemperatureTextView;

    /**
     * Shown in place of the value layout when the wheel's stored timestamp is more than 30 seconds
     * old.
     */
    private TextView mLeftTopDisconnectionTextView;
    private TextView mRightTopDisconnectionTextView;
    private TextView mLeftBottomDisconnectionTextView;
    private TextView mRightBottomDisconnectionTextView;

    /**
     * Unit labels, filled from the string arrays by initCompanyText.
     */
    private TextView mLeftTopPressureCompanyTextView;
    private TextView mLeftTopTemperatureCompanyTextView;

    private TextView mRightTopPressureCompanyTextView;
    private TextView mRightTopTemperatureCompanyTextView;

    private TextView mLeftBottomPressureCompanyTextView;
    private TextView mLeftBottomTemperatureCompanyTextView;

    private TextView mRightBottomPressureCompanyTextView;
    private TextView mRightBottomTemperatureCompanyTextView;

    /**
     * Maps each wheel key to the bound sensor's row (type, jid, temperature, pressure, status), or
     * to null when nothing is bound. initTireHasAdd always puts all four keys, so a null from get
     * means unbound, not missing.
     */
    private Map<String, Bundle> mTireAddMap;
    /**
     * Index into mTemperatureTypeValue. 0 shows the stored value as it is; any other value
     * converts it for display.
     */
    private int mTemperatureType;
    /**
     * Index into mPressureTypeValue. 0 shows stored pressure as it is, 1 scales it by 14.5, and
     * any other value scales it by 100.0.
     */
    private int mPressureType;
    /**
     * Limits read from the car row. They are compared with stored readings, which are always in
     * the unconverted unit, so the chosen display unit never changes when an alarm fires.
     */
    private double mMaxPressure;
    private int mMaxTemperature;
    private double mMinPressure;
    /**
     * Main-thread handler that runs every timer on this screen. Most of its runnables repost
     * themselves, so they must be removed by hand.
     */
    private Handler mHandler;
    /**
     * Kept so showAlarmDialog can close the previous dialog and onDestroy can close the current
     * one.
     */
    private PressureAlarmDialog mPressureAlarmDialog;
    private MediaPlayer mMediaPlayer;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Request code for the system prompt that turns Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the QR scanner opened by scanQR.
     */
    private static final int REQUEST_MAC_CODE = 880;

    /**
     * Set from the car row by getPressureId. It is stored on new sensor rows and sent to the
     * server as tmpssuitid.
     */
    private String mPressureId;
    /**
     * MAC being bound. It is in colon form once the server accepts it, and is cleared on every
     * failure path and after bindDevice.
     */
    private String mAddMac;
    private boolean mHasAdd;
    /**
     * Wheel key picked by the tap that started a binding. hasPressureDevice,
     * upDataPressureToService and bindDevice read it, and it is cleared with mAddMac.
     */
    private String mAddTireType;

    /**
     * Progress dialog for the binding flow. showDialog replaces it and showDialogState turns it
     * into a result message.
     */
    private MyProgressDialog mMyProgressDialog;

    /**
     * Unit labels, indexed by mPressureType and mTemperatureType.
     */
    private String[] mPressureTypeValue;

    private String[] mTemperatureTypeValue;

    /**
     * Logged-in user. It holds the voice flag, and its username is the add_user filter in the
     * queries.
     */
    private User mUser;

    /**
     * True until the first onResume, which is the only time the Bluetooth prompt is offered.
     */
    private boolean mIsFirstShow;
    /**
     * Per-wheel flags that let initView show the matching layout once per load. onRightButtonClick
     * sets them back to true.
     */
    private boolean mIsLeftTopFirstLoad;
    private boolean mIsRightTopFirstLoad;
    private boolean mIsLeftBottomFirstLoad;
    private boolean mIsRightBottomFirstLoad;
    /**
     * Per-wheel flags meaning that wheel's blink runnable is scheduled. They stop a second copy
     * from being posted, and onClick opens the alarm dialog only while one is set.
     */
    private boolean mIsLeftTopAlarmRun;
    private boolean mIsRightTopAlarmRun;
    private boolean mIsLeftBottomAlarmRun;
    private boolean mIsRightBottomAlarmRun;

    /**
     * Set when leaving for TireSettingActivity so that the next onResume reloads data, timers and
     * scanning.
     */
    private boolean mIsTireSetting;

    /**
     * Binds views, wires listeners and loads stored state. getPressureId, initData and
     * upDataDBTime run in that order, so the pressure id and the wheel map are filled before the
     * timeout runnables first run. Scanning starts later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pressure);
        setToolBarTitle(R.string.pressure_title);
        mCarId = getIntent().getStringExtra("com.dortevex.EXTRA_CAR_ID");
        setRightButtonText("调胎");
        mUser = User.get(this);

        // The clip is created once and replayed by startAlarmVoice; onDestroy releases it and
        // drops the reference.
        mMediaPlayer = MediaPlayer.create(this, R.raw.pressure_alarm);

        mHandler = new Handler();
        mPressureTypeValue = getResources().getStringArray(R.array.pressure_pressure_list);
        mTemperatureTypeValue = getResources().getStringArray(R.array.pressure_temperature_list);

        mTireAddMap = new HashMap<>();
        mLeftTopTireImageView = (ImageView) findViewById(R.id.leftTopTireImageView);
        mRightTopTireImageView = (ImageView) findViewById(R.id.rightTopTireImageView);
        mLeftBottomTireImageView = (ImageView) findViewById(R.id.leftBottomTireImageView);
        mRightBottomTireImageView = (ImageView) findViewById(R.id.rightBottomTireImageView);

        mLeftTopBlowImageView = (ImageView) findViewById(R.id.leftTopBlowImageView);
        mLeftTopTempImageView = (ImageView) findViewById(R.id.leftTopTempImageView);
        mLeftTopPressureImageView = (ImageView) findViewById(R.id.leftTopPressureImageView);

        mRightTopPressureImageView = (ImageView) findViewById(R.id.rightTopPressureImageView);
        mRightTopTempImageView = (ImageView) findViewById(R.id.rightTopTempImageView);
        mRightTopBlowImageView = (ImageView) findViewById(R.id.rightTopBlowImageView);

        mLeftBottomBlowImageView = (ImageView) findViewById(R.id.leftBottomBlowImageView);
        mLeftBottomTempImageView = (ImageView) findViewById(R.id.leftBottomTempImageView);
        mLeftBottomPressureImageView = (ImageView) findViewById(R.id.leftBottomPressureImageView);

        mRightBottomPressureImageView = (ImageView) findViewById(R.id.rightBottomPressureImageView);
        mRightBottomTempImageView = (ImageView) findViewById(R.id.rightBottomTempImageView);
        mRightBottomBlowImageView = (ImageView) findViewById(R.id.rightBottomBlowImageView);

        mLeftTopAlarmImageView = (ImageView) findViewById(R.id.leftTopAlarmImageView);
        mRightTopAlarmImageView = (ImageView) findViewById(R.id.rightTopAlarmImageView);
        mLeftBottomAlarmImageView = (ImageView) findViewById(R.id.leftBottomAlarmImageView);
        mRightBottomAlarmImageView = (ImageView) findViewById(R.id.rightBottomAlarmImageView);

        mLeftTopTireRelativeLayout = (RelativeLayout) findViewById(R.id.leftTopTireRelativeLayout);
        mRightTopTireRelativeLayout = (RelativeLayout) findViewById(R.id.rightTopTireRelativeLayout);
        mLeftBottomTireRelativeLayout = (RelativeLayout) findViewById(R.id.leftBottomTireRelativeLayout);
        mRightBottomTireRelativeLayout = (RelativeLayout) findViewById(R.id.rightBottomTireRelativeLayout);

        mLeftTopMatchingLinearLayout = (LinearLayout) findViewById(R.id.leftTopMatchingLinearLayout);
        mRightTopMatchingLinearLayout = (LinearLayout) findViewById(R.id.rightTopMatchingLinearLayout);
        mLeftBottomMatchingLinearLayout = (LinearLayout) findViewById(R.id.leftBottomMatchingLinearLayout);
        mRightBottomMatchingLinearLayout = (LinearLayout) findViewById(R.id.rightBottomMatchingLinearLayout);

        mLeftTopScanLinearLayout = (LinearLayout) findViewById(R.id.leftTopScanLinearLayout);
        mRightTopScanLinearLayout = (LinearLayout) findViewById(R.id.rightTopScanLinearLayout);
        mLeftBottomScanLinearLayout = (LinearLayout) findViewById(R.id.leftBottomScanLinearLayout);
        mRightBottomScanLinearLayout = (LinearLayout) findViewById(R.id.rightBottomScanLinearLayout);

        mLeftTopValueLinearLayout = (LinearLayout) findViewById(R.id.leftTopValueLinearLayout);
        mRightTopValueLinearLayout = (LinearLayout) findViewById(R.id.rightTopValueLinearLayout);
        mLeftBottomValueLinearLayout = (LinearLayout) findViewById(R.id.leftBottomValueLinearLayout);
        mRightBottomValueLinearLayout = (LinearLayout) findViewById(R.id.rightBottomValueLinearLayout);

        mLeftTopPressureTextView = (TextView) findViewById(R.id.leftTopPressureTextView);
        mLeftTopTemperatureTextView = (TextView) findViewById(R.id.leftTopTemperatureTextView);

        mRightTopPressureTextView = (TextView) findViewById(R.id.rightTopPressureTextView);
        mRightTopTemperatureTextView = (TextView) findViewById(R.id.rightTopTemperatureTextView);

        mLeftBottomPressureTextView = (TextView) findViewById(R.id.leftBottomPressureTextView);
        mLeftBottomTemperatureTextView = (TextView) findViewById(R.id.leftBottomTemperatureTextView);

        mRightBottomPressureTextView = (TextView) findViewById(R.id.rightBottomPressureTextView);
        mRightBottomTemperatureTextView = (TextView) findViewById(R.id.rightBottomTemperatureTextView);

        mLeftTopDisconnectionTextView = (TextView) findViewById(R.id.leftTopDisconnectionTextView);
        mRightTopDisconnectionTextView = (TextView) findViewById(R.id.rightTopDisconnectionTextView);
        mLeftBottomDisconnectionTextView = (TextView) findViewById(R.id.leftBottomDisconnectionTextView);
        mRightBottomDisconnectionTextView = (TextView) findViewById(R.id.rightBottomDisconnectionTextView);

        mLeftTopPressureCompanyTextView = (TextView) findViewById(R.id.leftTopPressureCompanyTextView);
        mLeftTopTemperatureCompanyTextView = (TextView) findViewById(R.id.leftTopTemperatureCompanyTextView);

        mRightTopPressureCompanyTextView = (TextView) findViewById(R.id.rightTopPressureCompanyTextView);
        mRightTopTemperatureCompanyTextView = (TextView) findViewById(R.id.rightTopTemperatureCompanyTextView);

        mLeftBottomPressureCompanyTextView = (TextView) findViewById(R.id.leftBottomPressureCompanyTextView);
        mLeftBottomTemperatureCompanyTextView = (TextView) findViewById(R.id.leftBottomTemperatureCompanyTextView);

        mRightBottomPressureCompanyTextView = (TextView) findViewById(R.id.rightBottomPressureCompanyTextView);
        mRightBottomTemperatureCompanyTextView = (TextView) findViewById(R.id.rightBottomTemperatureCompanyTextView);

        mMuteCheck = (CheckBox) findViewById(R.id.muteCheck);

        mLeftTopTireRelativeLayout.setOnClickListener(this);
        mRightTopTireRelativeLayout.setOnClickListener(this);
        mLeftBottomTireRelativeLayout.setOnClickListener(this);
        mRightBottomTireRelativeLayout.setOnClickListener(this);

        mMuteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved on every toggle, so the next startAlarmVoice call sees it at
                // once.
                mUser.setPressureVoice(isChecked);
            }
        });
        // Called after the listener is attached, so the stored value is also written back once
        // through it.
        mMuteCheck.setChecked(mUser.isPressureVoice());

        // The flags start as a fresh load: matching layouts will show and no blink runnable is
        // scheduled.
        mIsFirstShow = true;
        mIsLeftTopFirstLoad = true;
        mIsRightTopFirstLoad = true;
        mIsLeftBottomFirstLoad = true;
        mIsRightBottomFirstLoad = true;
        mIsLeftTopAlarmRun = false;
        mIsRightTopAlarmRun = false;
        mIsLeftBottomAlarmRun = false;
        mIsRightBottomAlarmRun = false;

        mIsTireSetting = false;

        // initData and the timeout runnables need mCarId, which was read above.
        getPressureId();
        initData();
        upDataDBTime();
    }

    /**
     * Fetches the adapter again on each resume. The enable prompt is shown only on the first
     * resume. On return from TireSettingActivity the map, timestamps and scan are rebuilt, because
     * onRightButtonClick stopped them.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mIsFirstShow) {
            mIsFirstShow = false;
            // A null adapter, meaning no Bluetooth on the device, also takes the prompt path, and
            // scanning then waits for onActivityResult.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                startBluetoothScan();
            }
        }

        // Runs only after onRightButtonClick removed every timer, so upDataDBTime posts single
        // copies again.
        if (mIsTireSetting) {
            mIsTireSetting = false;
            initData();
            upDataDBTime();
            startBluetoothScan();
        }

    }

    /**
     * Handles two results. For the Bluetooth prompt, refusing closes the screen. For the QR
     * scanner, the trimmed text must be exactly 12 characters; a valid code opens a progress
     * dialog, starts the countdown and asks the server, in upper case, whether it is a known
     * sensor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                // The adapter is read again so startBluetoothScan uses the one that is now
                // enabled.
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                Toast.makeText(this, "蓝牙已开启", Toast.LENGTH_SHORT).show();
                startBluetoothScan();
            } else {
                Toast.makeText(this, "请先开启蓝牙", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == REQUEST_MAC_CODE && resultCode == RESULT_OK) {
            try {
                String result = data.getStringExtra("result").trim();
                if (result.length() == 12) {
                    mBindTimeOut = 30;
                    showDialog("正在绑定设备");
                    // Removing before posting keeps a single countdown if a second scan arrives
                    // while one is pending.
                    mHandler.removeCallbacks(mBindTimeOutRunnable);
                    // First tick after one second. The tick at 1 s takes 30 to 29, the tick at 30
                    // s takes 1 to 0, and the tick at 31 s times out, so the user waits about 31
                    // seconds.
                    mHandler.postDelayed(mBindTimeOutRunnable, 1000);
                    hasPressureDevice(result.toUpperCase());
                } else {
                    Toast.makeText(getApplication(), R.string.add_device_phoneholder_scan_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplication(), R.string.add_device_phoneholder_scan_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stops scanning and releases the player. It then removes every repeating runnable, since each
     * one reposts itself and would otherwise keep reaching this activity's views after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopBluetoothScan();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        mHandler.removeCallbacks(mBindTimeOutRunnable);
        // At most one alarm dialog exists, so only the tracked one needs closing.
        if (mPressureAlarmDialog != null && mPressureAlarmDialog.isShowing()) {
            mPressureAlarmDialog.dismiss();
        }

        mHandler.removeCallbacks(mLeftTopAlarmRunnable);
        mHandler.removeCallbacks(mRightTopAlarmRunnable);
        mHandler.removeCallbacks(mLeftBottomAlarmRunnable);
        mHandler.removeCallbacks(mRightBottomAlarmRunnable);

        mHandler.removeCallbacks(mLeftTopTimeOutRunnable);
        mHandler.removeCallbacks(mRightTopTimeOutRunnable);
        mHandler.removeCallbacks(mLeftBottomTimeOutRunnable);
        mHandler.removeCallbacks(mRightBottomTimeOutRunnable);
    }

    /**
     * For a bound wheel, the alarm dialog opens only while its blink runnable is running, with the
     * cause icons that are visible; a bound wheel without an alarm ignores the tap. For an unbound
     * wheel, its key is stored and the QR scanner opens, which starts the binding flow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftTopTireRelativeLayout:
                // A null value means no sensor is bound to this wheel.
                if (mTireAddMap.get("left_top") != null) {
                    if (mIsLeftTopAlarmRun) {
                        boolean pressure;
                        if (mLeftTopPressureImageView.getVisibility() == View.VISIBLE) {
                            pressure = true;
                        } else {
                            pressure = false;
                        }

                        boolean blow;
                        if (mLeftTopBlowImageView.getVisibility() == View.VISIBLE) {
                            blow = true;
                        } else {
                            blow = false;
                        }

                        boolean temp;
                        if (mLeftTopTempImageView.getVisibility() == View.VISIBLE) {
                            temp = true;
                        } else {
                            temp = false;
                        }

                        // The three flags come from icon visibility, so the dialog lists the same
                        // causes the screen shows.
                        showAlarmDialog("左前轮", pressure, blow, temp);
                    }
                } else {
                    mAddTireType = "left_top";
                    scanQR();
                }
                break;

            // Same handling as left_top, using the right_top views and flag.
            case R.id.rightTopTireRelativeLayout:
                if (mTireAddMap.get("right_top") != null) {
                    if (mIsRightTopAlarmRun) {
                        boolean pressure;
                        if (mRightTopPressureImageView.getVisibility() == View.VISIBLE) {
                            pressure = true;
                        } else {
                            pressure = false;
                        }

                        boolean blow;
                        if (mRightTopBlowImageView.getVisibility() == View.VISIBLE) {
                            blow = true;
                        } else {
                            blow = false;
                        }

                        boolean temp;
                        if (mRightTopTempImageView.getVisibility() == View.VISIBLE) {
                            temp = true;
                        } else {
                            temp = false;
                        }
                        showAlarmDialog("右前轮", pressure, blow, temp);
                    }
                } else {
                    mAddTireType = "right_top";
                    scanQR();
                }
                break;

            // Same handling as left_top, using the left_bottom views and flag.
            case R.id.leftBottomTireRelativeLayout:
                if (mTireAddMap.get("left_bottom") != null) {
                    if (mIsLeftBottomAlarmRun) {
                        boolean pressure;
                        if (mLeftBottomPressureImageView.getVisibility() == View.VISIBLE) {
                            pressure = true;
                        } else {
                            pressure = false;
                        }

                        boolean blow;
                        if (mLeftBottomBlowImageView.getVisibility() == View.VISIBLE) {
                            blow = true;
                        } else {
                            blow = false;
                        }

                        boolean temp;
                        if (mLeftBottomTempImageView.getVisibility() == View.VISIBLE) {
                            temp = true;
                        } else {
                            temp = false;
                        }

                        showAlarmDialog("左后轮", pressure, blow, temp);
                    }
                } else {
                    mAddTireType = "left_bottom";
                    scanQR();
                }
                break;

            // Same handling as left_top, using the right_bottom views and flag.
            case R.id.rightBottomTireRelativeLayout:
                if (mTireAddMap.get("right_bottom") != null) {
                    if (mIsRightBottomAlarmRun) {
                        boolean pressure;
                        if (mRightBottomPressureImageView.getVisibility() == View.VISIBLE) {
                            pressure = true;
                        } else {
                            pressure = false;
                        }

                        boolean blow;
                        if (mRightBottomBlowImageView.getVisibility() == View.VISIBLE) {
                            blow = true;
                        } else {
                            blow = false;
                        }

                        boolean temp;
                        if (mRightBottomTempImageView.getVisibility() == View.VISIBLE) {
                            temp = true;
                        } else {
                            temp = false;
                        }

                        showAlarmDialog("右后轮", pressure, blow, temp);
                    }
                } else {
                    mAddTireType = "right_bottom";
                    scanQR();
                }
                break;
        }
    }

    /**
     * Puts the screen into an idle state before opening TireSettingActivity. It resets the
     * first-load and alarm flags, removes all blink and timeout runnables, blanks readings with
     * initNoView and stops scanning. mIsTireSetting makes onResume rebuild everything on return,
     * and the removals stop upDataDBTime from adding a second copy of each timeout loop.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        mIsTireSetting = true;
        mIsLeftTopFirstLoad = true;
        mIsRightTopFirstLoad = true;
        mIsLeftBottomFirstLoad = true;
        mIsRightBottomFirstLoad = true;
        mIsLeftTopAlarmRun = false;
        mIsRightTopAlarmRun = false;
        mIsLeftBottomAlarmRun = false;
        mIsRightBottomAlarmRun = false;

        mHandler.removeCallbacks(mLeftTopAlarmRunnable);
        mHandler.removeCallbacks(mRightTopAlarmRunnable);
        mHandler.removeCallbacks(mLeftBottomAlarmRunnable);
        mHandler.removeCallbacks(mRightBottomAlarmRunnable);

        mHandler.removeCallbacks(mLeftTopTimeOutRunnable);
        mHandler.removeCallbacks(mRightTopTimeOutRunnable);
        mHandler.removeCallbacks(mLeftBottomTimeOutRunnable);
        mHandler.removeCallbacks(mRightBottomTimeOutRunnable);

        initNoView();

        stopBluetoothScan();
        Intent it = new Intent(this, TireSettingActivity.class);
        it.putExtra("com.dortevex.EXTRA_CAR_ID", mCarId);
        startActivity(it);
    }

    /**
     * Opens the scanner with show_edit set. The result comes back to onActivityResult under
     * REQUEST_MAC_CODE, and mAddTireType must already hold the tapped wheel.
     */
    private void scanQR() {
        Intent intent = new Intent(this, ScanQRActivity.class);
        intent.putExtra("show_edit", true);
        startActivityForResult(intent, REQUEST_MAC_CODE);
    }

    /**
     * Stops the shared application service's scan, then starts this screen's own LE scan with
     * mLeScanCallback. It needs mBluetoothAdapter to be non-null, and callers reach it only once
     * the adapter was seen enabled or the user accepted the prompt.
     */
    private void startBluetoothScan() {
        BluetoothControl.getInstance().getApplicationService().stopScan();
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    private void stopBluetoothScan() {
        // The check covers cases where no adapter was found.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Copies pressure_id from the first car row that matches mCarId. With no row, mPressureId
     * keeps its earlier value, which is null on the first call.
     */
    private void getPressureId() {
        Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, "car_id=?",
                new String[]{mCarId}, null);
        if (c.moveToFirst()) {
            mPressureId = c.getString(c.getColumnIndex("pressure_id"));
        }
        c.close();
    }

    /**
     * Puts all four keys with null values, so each wheel starts unbound before initData fills in
     * rows.
     */
    private void initTireHasAdd() {
        mTireAddMap.put("left_top", null);
        mTireAddMap.put("right_top", null);
        mTireAddMap.put("left_bottom", null);
        mTireAddMap.put("right_bottom", null);
    }

    /**
     * Reads the limits and unit indexes from the first matching car row. Pressure limits are
     * stored as text and parsed with Double.valueOf, while the temperature limit and the indexes
     * are read as integers. With no row, the earlier values stay, which are 0 on the first load.
     */
    private void initLimit() {
        Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, "car_id=?",
                new String[]{mCarId}, null);
        if (c.moveToFirst()) {
            mMaxPressure = Double.valueOf(c.getString(c.getColumnIndex("max_pressure")));
            mMinPressure = Double.valueOf(c.getString(c.getColumnIndex("min_pressure")));
            mMaxTemperature = c.getInt(c.getColumnIndex("max_temperature"));

            mPressureType = c.getInt(c.getColumnIndex("pressure_company"));
            mTemperatureType = c.getInt(c.getColumnIndex("temperature_company"));
        }
        c.close();
    }

    /**
     * Looks up the labels by index. Both indexes come from initLimit and must fall within their
     * string arrays.
     */
    private void initCompanyText() {
        String pressureCompany = mPressureTypeValue[mPressureType];
        String temperatureCompany = mTemperatureTypeValue[mTemperatureType];

        mLeftTopPressureCompanyTextView.setText(pressureCompany);
        mRightTopPressureCompanyTextView.setText(pressureCompany);
        mLeftBottomPressureCompanyTextView.setText(pressureCompany);
        mRightBottomPressureCompanyTextView.setText(pressureCompany);

        mLeftTopTemperatureCompanyTextView.setText(temperatureCompany);
        mRightTopTemperatureCompanyTextView.setText(temperatureCompany);
        mLeftBottomTemperatureCompanyTextView.setText(temperatureCompany);
        mRightBottomTemperatureCompanyTextView.setText(temperatureCompany);
    }

    /**
     * Rebuilds the wheel map from scratch. It clears all four wheels to null, reloads limits and
     * unit labels, then copies each of this user's sensor rows for the car into a Bundle under its
     * type. Rows whose type is not one of the four keys are dropped, and if two rows share a type
     * the later one wins. It ends with initView, so callers get a repainted screen.
     */
    private void initData() {
        initTireHasAdd();
        initLimit();
        initCompanyText();
        String type;
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "car_id=? and add_user=?",
                new String[]{mCarId, User.get(this).getUsername()}, null);
        while (c.moveToNext()) {
            type = c.getString(c.getColumnIndex("type"));
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            bundle.putString("jid", c.getString(c.getColumnIndex("jid")));
            bundle.putString("temperature", c.getString(c.getColumnIndex("temperature")));
            bundle.putString("pressure", c.getString(c.getColumnIndex("pressure")));
            bundle.putInt("status", c.getInt(c.getColumnIndex("status")));
            // The check keeps an unknown type from adding a fifth entry.
            if (mTireAddMap.containsKey(type)) {
                mTireAddMap.put(type, bundle);
            }
        }
        c.close();
        initView();
    }

    /**
     * Sets the timestamp to now on each of this user's rows for the car whose stored timestamp is
     * positive, then starts the four timeout runnables. This gives each sensor seen before 30
     * seconds from now to report before it shows as disconnected. Rows still at -1 from bindDevice
     * are skipped here, and the runnables leave them alone too, because their time is not
     * positive.
     */
    private void upDataDBTime() {
        List<String> macList = new ArrayList<>();
        String temperature;
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "car_id=? and add_user=?",
                new String[]{mCarId, User.get(this).getUsername()}, null);
        while (c.moveToNext()) {
            String tt = c.getString(c.getColumnIndex("timestamp"));
            // A null timestamp is skipped before parsing.
            if (tt != null && Long.valueOf(tt) > 0) {
                macList.add(c.getString(c.getColumnIndex("jid")));
            }
        }
        c.close();

        // The local named temperature holds the current time in milliseconds as text, and every
        // update in the loop shares it.
        temperature = Long.toString(System.currentTimeMillis());
        if (macList.size() > 0) {
            for (int i = 0; i < macList.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("timestamp", temperature);
                // The update matches jid alone, so a row for the same sensor under another user or
                // car also gets the new time.
                getContentResolver().update(PressureMetaData.CONTENT_URI, values, "jid=?",
                        new String[]{macList.get(i)});
            }
        }


        // Posted with no delay, so the first stale check runs as soon as the main thread is free;
        // each runnable then repeats every second.
        mHandler.post(mLeftTopTimeOutRunnable);
        mHandler.post(mRightTopTimeOutRunnable);
        mHandler.post(mLeftBottomTimeOutRunnable);
        mHandler.post(mRightBottomTimeOutRunnable);
    }

    /**
     * Paints every wheel from mTireAddMap. A bound wheel gets its value layout, converted readings
     * and alarm state from the stored row. An unbound wheel stops its blink and timeout runnables
     * and goes back to the scan prompt with every icon hidden. HashMap order is not fixed, but
     * each key touches only its own views, so the order does not matter.
     */
    private void initView() {
        for (Map.Entry<String, Bundle> entry : mTireAddMap.entrySet()) {
            switch (entry.getKey()) {
                case "left_top":
                    if (entry.getValue() != null) {
                        mLeftTopScanLinearLayout.setVisibility(View.GONE);
                        mLeftTopValueLinearLayout.setVisibility(View.VISIBLE);
                        // The normal background is set first and replaced below with the alarm one
                        // if the stored reading is out of range.
                        mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);

                        // After the first paint the flag stays false, so later repaints, such as
                        // the one in bindDevice for another wheel, do not bring the matching
                        // layout back.
                        if (mIsLeftTopFirstLoad) {
                            mIsLeftTopFirstLoad = false;
                            mLeftTopMatchingLinearLayout.setVisibility(View.VISIBLE);
                        }

                        // These are stored strings. Pressure is the raw byte divided by 10 and
                        // temperature an integer string, as written by upDataLeftTopTire. They are
                        // null until a first advertisement stores them.
                        String temperature = entry.getValue().getString("temperature");
                        String pressure = entry.getValue().getString("pressure");
                        int status = entry.getValue().getInt("status");

                        if (temperature != null) {
                            if (mTemperatureType == 0) {
                                mLeftTopTemperatureTextView.setText(temperature);
                            } else {
                                // Any temperature unit index other than 0 shows the stored Celsius
                                // value in Fahrenheit (x 1.8 + 32). For example, a stored "25" shows as 77.0.
                                mLeftTopTemperatureTextView.setText(OrderUtil.add(OrderUtil.mul(Double.valueOf(temperature), 1.8), 32) + "");
                            }
                        }

                        // Pressure index 1 passes the value and 14.5 to OrderUtil.mul, and any
                        // other non-zero index passes 100.0. For a stored "2.3", index 1 shows the
                        // product of 2.3 and 14.5, and index 2 the product of 2.3 and 100.0.
                        if (pressure != null) {
                            if (mPressureType == 0) {
                                mLeftTopPressureTextView.setText(pressure);
                            } else if (mPressureType == 1) {
                                mLeftTopPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 14.5) + "");
                            } else {
                                mLeftTopPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 100.0) + "");
                            }
                        }

                        // The alarm check needs both readings, so a new binding with no reading
                        // keeps the normal background. Example with max pressure 3.0, min 1.8 and
                        // max temperature 70: stored "3.5" and "40" with status 0 alarm on
                        // pressure only, so only the pressure icon is shown.
                        if (temperature != null && pressure != null) {
                            if (mMaxPressure < Double.valueOf(pressure)
                                    || mMaxTemperature < Integer.valueOf(temperature)
                                    || mMinPressure > Double.valueOf(pressure)
                                    || status == 1
                                    || status == 2
                                    || status == 3) {
                                startAlarmVoice();
                                mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);

                                // The flag stops a repaint from posting a second blink runnable,
                                // which would double the blink rate.
                                if (!mIsLeftTopAlarmRun) {
                                    mIsLeftTopAlarmRun = true;
                                    mHandler.postDelayed(mLeftTopAlarmRunnable, 500);
                                }

                                if (mMaxPressure < Double.valueOf(pressure) || mMinPressure > Double.valueOf(pressure)) {
                                    mLeftTopPressureImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mLeftTopPressureImageView.setVisibility(View.GONE);
                                }

                                if (mMaxTemperature < Integer.valueOf(temperature)) {
                                    mLeftTopTempImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mLeftTopTempImageView.setVisibility(View.GONE);
                                }

                                if (status == 1 || status == 2 || status == 3) {
                                    mLeftTopBlowImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mLeftTopBlowImageView.setVisibility(View.GONE);
                                }
                            } else {
                                // The flag and the runnable are cleared together so onClick stops
                                // offering the alarm dialog.
                                mIsLeftTopAlarmRun = false;
                                mHandler.removeCallbacks(mLeftTopAlarmRunnable);
                                mLeftTopPressureImageView.setVisibility(View.GONE);
                                mLeftTopTempImageView.setVisibility(View.GONE);
                                mLeftTopBlowImageView.setVisibility(View.GONE);
                                mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);
                            }
                        }
                    } else {
                        // This stops the timeout loop for a wheel with no binding; bindDevice
                        // posts it again.
                        mHandler.removeCallbacks(mLeftTopAlarmRunnable);
                        mHandler.removeCallbacks(mLeftTopTimeOutRunnable);
                        mLeftTopScanLinearLayout.setVisibility(View.VISIBLE);
                        mLeftTopValueLinearLayout.setVisibility(View.GONE);
                        mLeftTopMatchingLinearLayout.setVisibility(View.GONE);
                        mLeftTopAlarmImageView.setVisibility(View.GONE);
                        mLeftTopPressureImageView.setVisibility(View.GONE);
                        mLeftTopBlowImageView.setVisibility(View.GONE);
                        mLeftTopTempImageView.setVisibility(View.GONE);
                        mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_none);
                    }
                    break;
                // Same handling as left_top, using the right_top views, flags and runnables.
                case "right_top":
                    if (entry.getValue() != null) {
                        mRightTopScanLinearLayout.setVisibility(View.GONE);
                        mRightTopValueLinearLayout.setVisibility(View.VISIBLE);
                        mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);

                        if (mIsRightTopFirstLoad) {
                            mIsRightTopFirstLoad = false;
                            mRightTopMatchingLinearLayout.setVisibility(View.VISIBLE);
                        }

                        String temperature = entry.getValue().getString("temperature");
                        String pressure = entry.getValue().getString("pressure");
                        int status = entry.getValue().getInt("status");

                        if (temperature != null) {
                            if (mTemperatureType == 0) {
                                mRightTopTemperatureTextView.setText(temperature);
                            } else {
                                mRightTopTemperatureTextView.setText(OrderUtil.add(OrderUtil.mul(Double.valueOf(temperature), 1.8), 32) + "");
                            }
                        }

                        if (pressure != null) {
                            if (mPressureType == 0) {
                                mRightTopPressureTextView.setText(pressure);
                            } else if (mPressureType == 1) {
                                mRightTopPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 14.5) + "");
                            } else {
                                mRightTopPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 100.0) + "");
                            }
                        }

                        if (temperature != null && pressure != null) {
                            if (mMaxPressure < Double.valueOf(pressure)
                                    || mMaxTemperature < Integer.valueOf(temperature)
                                    || mMinPressure > Double.valueOf(pressure)
                                    || status == 1
                                    || status == 2
                                    || status == 3) {
                                startAlarmVoice();
                                mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);

                                if (!mIsRightTopAlarmRun) {
                                    mIsRightTopAlarmRun = true;
                                    mHandler.postDelayed(mRightTopAlarmRunnable, 500);
                                }

                                if (mMaxPressure < Double.valueOf(pressure) || mMinPressure > Double.valueOf(pressure)) {
                                    mRightTopPressureImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mRightTopPressureImageView.setVisibility(View.GONE);
                                }

                                if (mMaxTemperature < Integer.valueOf(temperature)) {
                                    mRightTopTempImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mRightTopTempImageView.setVisibility(View.GONE);
                                }

                                if (status == 1 || status == 2 || status == 3) {
                                    mRightTopBlowImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mRightTopBlowImageView.setVisibility(View.GONE);
                                }
                            } else {
                                mIsRightTopAlarmRun = false;
                                mHandler.removeCallbacks(mRightTopAlarmRunnable);
                                mRightTopPressureImageView.setVisibility(View.GONE);
                                mRightTopTempImageView.setVisibility(View.GONE);
                                mRightTopBlowImageView.setVisibility(View.GONE);
                                mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);
                            }
                        }
                    } else {
                        mHandler.removeCallbacks(mRightTopAlarmRunnable);
                        mHandler.removeCallbacks(mRightTopTimeOutRunnable);
                        mRightTopScanLinearLayout.setVisibility(View.VISIBLE);
                        mRightTopValueLinearLayout.setVisibility(View.GONE);
                        mRightTopMatchingLinearLayout.setVisibility(View.GONE);
                        mRightTopAlarmImageView.setVisibility(View.GONE);
                        mRightTopPressureImageView.setVisibility(View.GONE);
                        mRightTopBlowImageView.setVisibility(View.GONE);
                        mRightTopTempImageView.setVisibility(View.GONE);
                        mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_none);
                    }
                    break;
                // Same handling as left_top, using the left_bottom views, flags and runnables.
                case "left_bottom":
                    if (entry.getValue() != null) {
                        mLeftBottomScanLinearLayout.setVisibility(View.GONE);
                        mLeftBottomValueLinearLayout.setVisibility(View.VISIBLE);
                        mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);

                        if (mIsLeftBottomFirstLoad) {
                            mIsLeftBottomFirstLoad = false;
                            mLeftBottomMatchingLinearLayout.setVisibility(View.VISIBLE);
                        }

                        String temperature = entry.getValue().getString("temperature");
                        String pressure = entry.getValue().getString("pressure");
                        int status = entry.getValue().getInt("status");

                        if (temperature != null) {
                            if (mTemperatureType == 0) {
                                mLeftBottomTemperatureTextView.setText(temperature);
                            } else {
                                mLeftBottomTemperatureTextView.setText(OrderUtil.add(OrderUtil.mul(Double.valueOf(temperature), 1.8), 32) + "");
                            }
                        }

                        if (pressure != null) {
                            if (mPressureType == 0) {
                                mLeftBottomPressureTextView.setText(pressure);
                            } else if (mPressureType == 1) {
                                mLeftBottomPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 14.5) + "");
                            } else {
                                mLeftBottomPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 100.0) + "");
                            }
                        }

                        if (temperature != null && pressure != null) {
                            if (mMaxPressure < Double.valueOf(pressure)
                                    || mMaxTemperature < Integer.valueOf(temperature)
                                    || mMinPressure > Double.valueOf(pressure)
                                    || status == 1
                                    || status == 2
                                    || status == 3) {
                                startAlarmVoice();
                                mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);

                                if (!mIsLeftBottomAlarmRun) {
                                    mIsLeftBottomAlarmRun = true;
                                    mHandler.postDelayed(mLeftBottomAlarmRunnable, 500);
                                }

                                if (mMaxPressure < Double.valueOf(pressure) || mMinPressure > Double.valueOf(pressure)) {
                                    mLeftBottomPressureImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mLeftBottomPressureImageView.setVisibility(View.GONE);
                                }

                                if (mMaxTemperature < Integer.valueOf(temperature)) {
                                    mLeftBottomTempImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mLeftBottomTempImageView.setVisibility(View.GONE);
                                }

                                if (status == 1 || status == 2 || status == 3) {
                                    mLeftBottomBlowImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mLeftBottomBlowImageView.setVisibility(View.GONE);
                                }
                            } else {
                                mIsLeftBottomAlarmRun = false;
                                mHandler.removeCallbacks(mLeftBottomAlarmRunnable);
                                mLeftBottomPressureImageView.setVisibility(View.GONE);
                                mLeftBottomTempImageView.setVisibility(View.GONE);
                                mLeftBottomBlowImageView.setVisibility(View.GONE);
                                mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);
                            }
                        }
                    } else {
                        mHandler.removeCallbacks(mLeftBottomAlarmRunnable);
                        mHandler.removeCallbacks(mLeftBottomTimeOutRunnable);
                        mLeftBottomScanLinearLayout.setVisibility(View.VISIBLE);
                        mLeftBottomValueLinearLayout.setVisibility(View.GONE);
                        mLeftBottomMatchingLinearLayout.setVisibility(View.GONE);
                        mLeftBottomAlarmImageView.setVisibility(View.GONE);
                        mLeftBottomPressureImageView.setVisibility(View.GONE);
                        mLeftBottomBlowImageView.setVisibility(View.GONE);
                        mLeftBottomTempImageView.setVisibility(View.GONE);
                        mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_none);
                    }
                    break;
                // Same handling as left_top, using the right_bottom views, flags and runnables.
                case "right_bottom":
                    if (entry.getValue() != null) {
                        mRightBottomScanLinearLayout.setVisibility(View.GONE);
                        mRightBottomValueLinearLayout.setVisibility(View.VISIBLE);
                        mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);

                        if (mIsRightBottomFirstLoad) {
                            mIsRightBottomFirstLoad = false;
                            mRightBottomMatchingLinearLayout.setVisibility(View.VISIBLE);
                        }

                        String temperature = entry.getValue().getString("temperature");
                        String pressure = entry.getValue().getString("pressure");
                        int status = entry.getValue().getInt("status");

                        if (temperature != null) {
                            if (mTemperatureType == 0) {
                                mRightBottomTemperatureTextView.setText(temperature);
                            } else {
                                mRightBottomTemperatureTextView.setText(OrderUtil.add(OrderUtil.mul(Double.valueOf(temperature), 1.8), 32) + "");
                            }
                        }

                        if (pressure != null) {
                            if (mPressureType == 0) {
                                mRightBottomPressureTextView.setText(pressure);
                            } else if (mPressureType == 1) {
                                mRightBottomPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 14.5) + "");
                            } else {
                                mRightBottomPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 100.0) + "");
                            }
                        }

                        if (temperature != null && pressure != null) {
                            if (mMaxPressure < Double.valueOf(pressure)
                                    || mMaxTemperature < Integer.valueOf(temperature)
                                    || mMinPressure > Double.valueOf(pressure)
                                    || status == 1
                                    || status == 2
                                    || status == 3) {
                                startAlarmVoice();
                                mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);

                                if (!mIsRightBottomAlarmRun) {
                                    mIsRightBottomAlarmRun = true;
                                    mHandler.postDelayed(mRightBottomAlarmRunnable, 500);
                                }

                                if (mMaxPressure < Double.valueOf(pressure) || mMinPressure > Double.valueOf(pressure)) {
                                    mRightBottomPressureImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mRightBottomPressureImageView.setVisibility(View.GONE);
                                }

                                if (mMaxTemperature < Integer.valueOf(temperature)) {
                                    mRightBottomTempImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mRightBottomTempImageView.setVisibility(View.GONE);
                                }

                                if (status == 1 || status == 2 || status == 3) {
                                    mRightBottomBlowImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mRightBottomBlowImageView.setVisibility(View.GONE);
                                }
                            } else {
                                mIsRightBottomAlarmRun = false;
                                mHandler.removeCallbacks(mRightBottomAlarmRunnable);
                                mRightBottomPressureImageView.setVisibility(View.GONE);
                                mRightBottomTempImageView.setVisibility(View.GONE);
                                mRightBottomBlowImageView.setVisibility(View.GONE);
                                mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);
                            }
                        }
                    } else {
                        mHandler.removeCallbacks(mRightBottomAlarmRunnable);
                        mHandler.removeCallbacks(mRightBottomTimeOutRunnable);
                        mRightBottomScanLinearLayout.setVisibility(View.VISIBLE);
                        mRightBottomValueLinearLayout.setVisibility(View.GONE);
                        mRightBottomMatchingLinearLayout.setVisibility(View.GONE);
                        mRightBottomAlarmImageView.setVisibility(View.GONE);
                        mRightBottomPressureImageView.setVisibility(View.GONE);
                        mRightBottomBlowImageView.setVisibility(View.GONE);
                        mRightBottomTempImageView.setVisibility(View.GONE);
                        mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_none);
                    }
                    break;
            }
        }
    }

    /**
     * Opens a new progress dialog and keeps its reference, so showDialogState and disDialog act on
     * the latest one.
     */
    private void showDialog(String message) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(message);
    }

    /**
     * Calls setMessageRunnable(false), swaps in the result icon and text, and closes the dialog
     * one second later through the handler. The delayed close still runs if no dialog exists, and
     * disDialog then does nothing.
     */
    private void showDialogState(int res, final String text) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(res);
            mMyProgressDialog.setMessage(text);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    /**
     * Does nothing when no dialog exists or it is already closed, so every failure path can call
     * it.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Last step after server registration. It writes the binding for mAddMac under mAddTireType
     * with timestamp -1 and the current pressure id, notifies related online devices, then reloads
     * the screen. A row for this MAC added by any user is updated in place, which moves it to this
     * user, car and wheel; otherwise a new row is inserted with the MAC as jid.
     */
    private void bindDevice() {
        ContentValues values = new ContentValues();
        values.put("type", mAddTireType);
        values.put("add_user", User.get(this).getUsername());
        values.put("car_id", mCarId);
        // -1 marks a sensor that is bound but not yet heard from. upDataDBTime and the timeout
        // runnables skip such rows until the first advertisement writes a real time.
        values.put("timestamp", -1);
        values.put("pressure_id", mPressureId);

        if (hasExit(mAddMac)) {
            getContentResolver().update(PressureMetaData.CONTENT_URI, values, "jid=?", new String[]{mAddMac});
        } else {
            values.put("jid", mAddMac);
            getContentResolver().insert(PressureMetaData.CONTENT_URI, values);
        }

        // This has to run before the two fields are cleared below, since it reads both.
        updataPhoneHolder(mCarId, mAddTireType, mAddMac, false);

        mAddMac = null;
        mAddTireType = null;
        showDialogState(R.drawable.ic_add_device_success_icon, "绑定成功");
        // Reloading puts the new row into mTireAddMap, so upDataValue starts matching this
        // sensor's advertisements.
        initData();
        // Removing before posting keeps each timeout runnable to one loop, including those
        // initView had stopped for wheels that were unbound.
        mHandler.removeCallbacks(mLeftTopTimeOutRunnable);
        mHandler.removeCallbacks(mRightTopTimeOutRunnable);
        mHandler.removeCallbacks(mLeftBottomTimeOutRunnable);
        mHandler.removeCallbacks(mRightBottomTimeOutRunnable);
        mHandler.post(mLeftTopTimeOutRunnable);
        mHandler.post(mRightTopTimeOutRunnable);
        mHandler.post(mLeftBottomTimeOutRunnable);
        mHandler.post(mRightBottomTimeOutRunnable);
        // Ends the countdown so a timeout cannot be reported after a success.
        mHandler.removeCallbacks(mBindTimeOutRunnable);
    }

    /**
     * True when any row has this jid, whatever the user or car.
     */
    private boolean hasExit(String jid) {
        boolean isExit = false;
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (c.moveToFirst()) {
            isExit = true;
        }
        c.close();
        return isExit;
    }

    /**
     * The same test, limited to rows added by the current user.
     */
    private boolean hasUserExit(String jid) {
        boolean isExit = false;
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "jid=? and add_user=?",
                new String[]{jid, User.get(this).getUsername()}, null);
        if (c.moveToFirst()) {
            isExit = true;
        }
        c.close();
        return isExit;
    }

    /**
     * Checks only the first of this user's rows for the jid and compares types ignoring case;
     * false when there is no row.
     */
    private boolean hasTypeExit(String jid, String type) {
        boolean isExit = false;
        String userType;
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "jid=? and add_user=?",
                new String[]{jid, User.get(this).getUsername()}, null);
        if (c.moveToFirst()) {
            userType = c.getString(c.getColumnIndex("type"));
            if (userType.equalsIgnoreCase(type)) {
                isExit = true;
            }
        }
        c.close();
        return isExit;
    }

    /**
     * Wheel key of the first row with this jid, whatever the user, or null.
     */
    private String getTireType(String jid) {
        String type = null;
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (c.moveToFirst()) {
            type = c.getString(c.getColumnIndex("type"));
        }
        c.close();
        return type;
    }

    /**
     * Maps that key to the Chinese wheel label used in the rebind prompt. It returns null when
     * there is no row or the key is not one of the four.
     */
    private String getTireTypeString(String jid) {
        String type = null;
        String typeString = null;
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (c.moveToFirst()) {
            type = c.getString(c.getColumnIndex("type"));
        }

        c.close();
        if (type != null) {
            switch (type) {
                case "left_top":
                    typeString = "左前轮";
                    break;
                case "right_top":
                    typeString = "右前轮";
                    break;
                case "left_bottom":
                    typeString = "左后轮";
                    break;
                case "right_bottom":
                    typeString = "右后轮";
                    break;
            }
        }
        return typeString;
    }

    /**
     * Countdown for a pending binding. Each run uses one second of mBindTimeOut and reposts
     * itself; at zero it closes the progress dialog, drops mAddMac and shows a timeout toast.
     * bindDevice and onDestroy remove it.
     */
    private Runnable mBindTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBindTimeOut > 0) {
                mBindTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                disDialog();
                mAddMac = null;
                // The current run has already left the queue, so this removes only any other
                // pending copy.
                mHandler.removeCallbacks(this);
                Toast.makeText(getApplication(), "绑定超时，请检查设备是否存在或者是否在附近", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Replaces any alarm dialog on screen with a new one for the named wheel and its three cause
     * flags; OK just closes it.
     */
    private void showAlarmDialog(String frontText, boolean isPressuare, boolean isBlow, boolean isTemperature) {
        if (mPressureAlarmDialog != null && mPressureAlarmDialog.isShowing()) {
            mPressureAlarmDialog.dismiss();
        }

        mPressureAlarmDialog = new PressureAlarmDialog(this, frontText, isPressuare,
                isBlow, isTemperature, new PressureAlarmDialog.DialogOkListener() {
            @Override
            public void okListener(Dialog dialog) {
                dialog.dismiss();
            }
        });

        mPressureAlarmDialog.show();
    }

    /**
     * Gets every LE advertisement seen while the scan runs, from any device; upDataValue drops
     * those from sensors not bound here.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // 只处理长度超过26字节的广播数据，取前26字节解析
            if (scanRecord.length > 26) {
                // getAddress gives the colon form, which matches jid values stored by bindDevice
                // after addMacColon; upDataValue compares them ignoring case.
                upDataValue(device.getAddress(), subBytes(scanRecord, 0, 26));
            }
        }
    };

    /**
     * Copies count bytes from begin into a new array. begin plus count must not exceed src.length,
     * which the length check in the callback ensures for (0, 26).
     */
    public byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    /**
     * Sends one advertisement to each wheel whose bound jid equals the sender's MAC, ignoring
     * case; advertisements from other devices match no wheel. A match first hides that wheel's
     * matching layout, then logs the bytes as hex and applies the reading.
     */
    private void upDataValue(String mac, byte[] data) {
        for (Map.Entry<String, Bundle> entry : mTireAddMap.entrySet()) {
            switch (entry.getKey()) {
                case "left_top":
                    if (entry.getValue() != null) {
                        if (mac.equalsIgnoreCase(entry.getValue().getString("jid"))) {
                            Log.e("左前轮数据", "左前轮数据=" + DataUtil.byteArrayToHex(data));
                            mLeftTopMatchingLinearLayout.setVisibility(View.GONE);
                            upDataLeftTopTire(mac, data);
                        }
                    }
                    break;
                case "right_top":
                    if (entry.getValue() != null) {
                        if (mac.equalsIgnoreCase(entry.getValue().getString("jid"))) {
                            Log.e("右前轮数据", "右前轮数据=" + DataUtil.byteArrayToHex(data));
                            mRightTopMatchingLinearLayout.setVisibility(View.GONE);
                            upDataRightTopTire(mac, data);
                        }
                    }
                    break;
                case "left_bottom":
                    if (entry.getValue() != null) {
                        if (mac.equalsIgnoreCase(entry.getValue().getString("jid"))) {
                            Log.e("左后轮数据", "左后轮数据=" + DataUtil.byteArrayToHex(data));
                            mLeftBottomMatchingLinearLayout.setVisibility(View.GONE);
                            upDataLeftBottomTire(mac, data);
                        }
                    }
                    break;
                case "right_bottom":
                    if (entry.getValue() != null) {
                        if (mac.equalsIgnoreCase(entry.getValue().getString("jid"))) {
                            Log.e("右后轮数据", "右后轮数据=" + DataUtil.byteArrayToHex(data));
                            mRightBottomMatchingLinearLayout.setVisibility(View.GONE);
                            upDataRightBottomTire(mac, data);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Stores the temperature text and a fresh timestamp on rows with this jid, and does nothing
     * when there is no row. The new timestamp is what stops the timeout runnables from marking the
     * wheel disconnected.
     */
    private void upDataTemperature(String jid, String temperature) {
        if (hasExit(jid)) {
            ContentValues values = new ContentValues();
            values.put("temperature", temperature);
            values.put("timestamp", Long.toString(System.currentTimeMillis()));
            getContentResolver().update(PressureMetaData.CONTENT_URI, values, "jid=?",
                    new String[]{jid});
        }
    }

    /**
     * Same as upDataTemperature, for the pressure text; it also refreshes the timestamp.
     */
    private void upDataPressure(String jid, String pressure) {
        if (hasExit(jid)) {
            ContentValues values = new ContentValues();
            values.put("pressure", pressure);
            values.put("timestamp", Long.toString(System.currentTimeMillis()));
            getContentResolver().update(PressureMetaData.CONTENT_URI, values, "jid=?",
                    new String[]{jid});
        }
    }

    /**
     * Same as upDataTemperature, for the status integer; it also refreshes the timestamp.
     */
    private void upDataStatus(String jid, int status) {
        if (hasExit(jid)) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("timestamp", Long.toString(System.currentTimeMillis()));
            getContentResolver().update(PressureMetaData.CONTENT_URI, values, "jid=?",
                    new String[]{jid});
        }
    }

    // 参数为毫秒时间戳字符串，返回两者相差的秒数
    private long getTimeOut(String startTime, String endTime) {
        long time;
        try {
            // Integer division truncates, so 30,999 ms gives 30 and fails the > 30 test, while
            // 31,000 ms gives 31 and passes. A parse failure returns 0, which counts as fresh.
            time = (Long.parseLong(endTime) - Long.parseLong(startTime)) / 1000;
            return time;
        } catch (Exception e) {
            e.printStackTrace();
            time = 0;
        }
        return time;
    }

    /**
     * Stored timestamp in milliseconds, or -1 when there is no row. -1 is also what bindDevice
     * writes, so both cases skip the stale check.
     */
    private long getTimeOnDB(String jid) {
        long time = -1;
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (c.moveToFirst()) {
            time = Long.valueOf(c.getString(c.getColumnIndex("timestamp")));
        }
        c.close();
        return time;
    }

    /**
     * Reads one 26-byte record for the left_top wheel: byte 20 divided by 10 is pressure, byte 21
     * is temperature, byte 24 is status. Java bytes are signed, so each reads as -128 to 127; a
     * byte of 23 gives pressure "2.3" and a byte of 30 gives temperature "30". The reading is
     * stored first, in three separate writes that each refresh the timestamp, then shown and
     * checked exactly as initView does.
     */
    private void upDataLeftTopTire(String jid, byte[] data) {
        // Dividing by 10.0 keeps one decimal: 23 becomes 2.3 and -5 becomes -0.5.
        String pressure = Double.toString(data[20] / 10.0);
        String temperature = Integer.toString(data[21]);
        int status = data[24];

        upDataTemperature(jid, temperature);
        upDataPressure(jid, pressure);
        upDataStatus(jid, status);

        // Temperature index 0 shows the integer string; any other index goes through the same
        // conversion initView uses.
        if (mTemperatureType == 0) {
            mLeftTopTemperatureTextView.setText(temperature);
        } else {
            mLeftTopTemperatureTextView.setText(OrderUtil.add(OrderUtil.mul(Double.valueOf(temperature), 1.8), 32) + "");
        }

        // Same scaling as initView: index 1 uses 14.5, any other non-zero index 100.0, applied
        // only to the displayed text.
        if (mPressureType == 0) {
            mLeftTopPressureTextView.setText(pressure);
        } else if (mPressureType == 1) {
            mLeftTopPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 14.5) + "");
        } else {
            mLeftTopPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 100.0) + "");
        }

        // Alarm when pressure is above max or below min, temperature is above max, or status is 1,
        // 2 or 3. startAlarmVoice runs on every alarming advertisement, not only the first, so
        // sound repeats while sensors keep reporting.
        if (mMaxPressure < Double.valueOf(pressure)
                || mMaxTemperature < Integer.valueOf(temperature)
                || mMinPressure > Double.valueOf(pressure)
                || status == 1
                || status == 2
                || status == 3) {
            startAlarmVoice();
            mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);

            if (!mIsLeftTopAlarmRun) {
                mIsLeftTopAlarmRun = true;
                // The removal guards against a copy left pending when the flag was cleared
                // elsewhere without removing it.
                mHandler.removeCallbacks(mLeftTopAlarmRunnable);
                mHandler.postDelayed(mLeftTopAlarmRunnable, 500);
            }

            // Each cause icon is set on its own, so one advertisement can show any mix of the
            // three.
            if (mMaxPressure < Double.valueOf(pressure) || mMinPressure > Double.valueOf(pressure)) {
                mLeftTopPressureImageView.setVisibility(View.VISIBLE);
            } else {
                mLeftTopPressureImageView.setVisibility(View.GONE);
            }

            if (mMaxTemperature < Integer.valueOf(temperature)) {
                mLeftTopTempImageView.setVisibility(View.VISIBLE);
            } else {
                mLeftTopTempImageView.setVisibility(View.GONE);
            }

            if (status == 1 || status == 2 || status == 3) {
                mLeftTopBlowImageView.setVisibility(View.VISIBLE);
            } else {
                mLeftTopBlowImageView.setVisibility(View.GONE);
            }
        } else {
            // A normal reading stops the blink and clears every cause icon, and onClick stops
            // offering the dialog.
            mIsLeftTopAlarmRun = false;
            mHandler.removeCallbacks(mLeftTopAlarmRunnable);
            mLeftTopPressureImageView.setVisibility(View.GONE);
            mLeftTopTempImageView.setVisibility(View.GONE);
            mLeftTopBlowImageView.setVisibility(View.GONE);
            mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);
        }
    }

    /**
     * Same decoding, storage, display and alarm handling as upDataLeftTopTire, for the right_top
     * views and flag.
     */
    private void upDataRightTopTire(String jid, byte[] data) {
        String pressure = Double.toString(data[20] / 10.0);
        String temperature = Integer.toString(data[21]);
        int status = data[24];

        upDataTemperature(jid, temperature);
        upDataPressure(jid, pressure);
        upDataStatus(jid, status);

        if (mTemperatureType == 0) {
            mRightTopTemperatureTextView.setText(temperature);
        } else {
            mRightTopTemperatureTextView.setText(OrderUtil.add(OrderUtil.mul(Double.valueOf(temperature), 1.8), 32) + "");
        }

        if (mPressureType == 0) {
            mRightTopPressureTextView.setText(pressure);
        } else if (mPressureType == 1) {
            mRightTopPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 14.5) + "");
        } else {
            mRightTopPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 100.0) + "");
        }

        if (mMaxPressure < Double.valueOf(pressure)
                || mMaxTemperature < Integer.valueOf(temperature)
                || mMinPressure > Double.valueOf(pressure)
                || status == 1
                || status == 2
                || status == 3) {
            startAlarmVoice();
            mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);

            if (!mIsRightTopAlarmRun) {
                mIsRightTopAlarmRun = true;
                mHandler.removeCallbacks(mRightTopAlarmRunnable);
                mHandler.postDelayed(mRightTopAlarmRunnable, 500);
            }

            if (mMaxPressure < Double.valueOf(pressure) || mMinPressure > Double.valueOf(pressure)) {
                mRightTopPressureImageView.setVisibility(View.VISIBLE);
            } else {
                mRightTopPressureImageView.setVisibility(View.GONE);
            }

            if (mMaxTemperature < Integer.valueOf(temperature)) {
                mRightTopTempImageView.setVisibility(View.VISIBLE);
            } else {
                mRightTopTempImageView.setVisibility(View.GONE);
            }

            if (status == 1 || status == 2 || status == 3) {
                mRightTopBlowImageView.setVisibility(View.VISIBLE);
            } else {
                mRightTopBlowImageView.setVisibility(View.GONE);
            }
        } else {
            mIsRightTopAlarmRun = false;
            mHandler.removeCallbacks(mRightTopAlarmRunnable);
            mRightTopPressureImageView.setVisibility(View.GONE);
            mRightTopTempImageView.setVisibility(View.GONE);
            mRightTopBlowImageView.setVisibility(View.GONE);
            mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);
        }
    }

    /**
     * Same decoding, storage, display and alarm handling as upDataLeftTopTire, for the left_bottom
     * views and flag.
     */
    private void upDataLeftBottomTire(String jid, byte[] data) {
        String pressure = Double.toString(data[20] / 10.0);
        String temperature = Integer.toString(data[21]);
        int status = data[24];

        upDataTemperature(jid, temperature);
        upDataPressure(jid, pressure);
        upDataStatus(jid, status);

        if (mTemperatureType == 0) {
            mLeftBottomTemperatureTextView.setText(temperature);
        } else {
            mLeftBottomTemperatureTextView.setText(OrderUtil.add(OrderUtil.mul(Double.valueOf(temperature), 1.8), 32) + "");
        }

        if (mPressureType == 0) {
            mLeftBottomPressureTextView.setText(pressure);
        } else if (mPressureType == 1) {
            mLeftBottomPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 14.5) + "");
        } else {
            mLeftBottomPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 100.0) + "");
        }

        if (mMaxPressure < Double.valueOf(pressure)
                || mMaxTemperature < Integer.valueOf(temperature)
                || mMinPressure > Double.valueOf(pressure)
                || status == 1
                || status == 2
                || status == 3) {
            startAlarmVoice();
            mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);

            if (!mIsLeftBottomAlarmRun) {
                mIsLeftBottomAlarmRun = true;
                mHandler.removeCallbacks(mLeftBottomAlarmRunnable);
                mHandler.postDelayed(mLeftBottomAlarmRunnable, 500);
            }

            if (mMaxPressure < Double.valueOf(pressure) || mMinPressure > Double.valueOf(pressure)) {
                mLeftBottomPressureImageView.setVisibility(View.VISIBLE);
            } else {
                mLeftBottomPressureImageView.setVisibility(View.GONE);
            }

            if (mMaxTemperature < Integer.valueOf(temperature)) {
                mLeftBottomTempImageView.setVisibility(View.VISIBLE);
            } else {
                mLeftBottomTempImageView.setVisibility(View.GONE);
            }

            if (status == 1 || status == 2 || status == 3) {
                mLeftBottomBlowImageView.setVisibility(View.VISIBLE);
            } else {
                mLeftBottomBlowImageView.setVisibility(View.GONE);
            }
        } else {
            mIsLeftBottomAlarmRun = false;
            mHandler.removeCallbacks(mLeftBottomAlarmRunnable);
            mLeftBottomPressureImageView.setVisibility(View.GONE);
            mLeftBottomTempImageView.setVisibility(View.GONE);
            mLeftBottomBlowImageView.setVisibility(View.GONE);
            mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);
        }
    }

    /**
     * Same decoding, storage, display and alarm handling as upDataLeftTopTire, for the
     * right_bottom views and flag.
     */
    private void upDataRightBottomTire(String jid, byte[] data) {
        String pressure = Double.toString(data[20] / 10.0);
        String temperature = Integer.toString(data[21]);
        int status = data[24];

        upDataTemperature(jid, temperature);
        upDataPressure(jid, pressure);
        upDataStatus(jid, status);

        if (mTemperatureType == 0) {
            mRightBottomTemperatureTextView.setText(temperature);
        } else {
            mRightBottomTemperatureTextView.setText(OrderUtil.add(OrderUtil.mul(Double.valueOf(temperature), 1.8), 32) + "");
        }

        if (mPressureType == 0) {
            mRightBottomPressureTextView.setText(pressure);
        } else if (mPressureType == 1) {
            mRightBottomPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 14.5) + "");
        } else {
            mRightBottomPressureTextView.setText(OrderUtil.mul(Double.valueOf(pressure), 100.0) + "");
        }

        if (mMaxPressure < Double.valueOf(pressure)
                || mMaxTemperature < Integer.valueOf(temperature)
                || mMinPressure > Double.valueOf(pressure)
                || status == 1
                || status == 2
                || status == 3) {
            startAlarmVoice();
            mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);

            if (!mIsRightBottomAlarmRun) {
                mIsRightBottomAlarmRun = true;
                mHandler.removeCallbacks(mRightBottomAlarmRunnable);
                mHandler.postDelayed(mRightBottomAlarmRunnable, 500);
            }

            if (mMaxPressure < Double.valueOf(pressure) || mMinPressure > Double.valueOf(pressure)) {
                mRightBottomPressureImageView.setVisibility(View.VISIBLE);
            } else {
                mRightBottomPressureImageView.setVisibility(View.GONE);
            }

            if (mMaxTemperature < Integer.valueOf(temperature)) {
                mRightBottomTempImageView.setVisibility(View.VISIBLE);
            } else {
                mRightBottomTempImageView.setVisibility(View.GONE);
            }

            if (status == 1 || status == 2 || status == 3) {
                mRightBottomBlowImageView.setVisibility(View.VISIBLE);
            } else {
                mRightBottomBlowImageView.setVisibility(View.GONE);
            }
        } else {
            mIsRightBottomAlarmRun = false;
            mHandler.removeCallbacks(mRightBottomAlarmRunnable);
            mRightBottomPressureImageView.setVisibility(View.GONE);
            mRightBottomTempImageView.setVisibility(View.GONE);
            mRightBottomBlowImageView.setVisibility(View.GONE);
            mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_normal);
        }
    }


    /**
     * Toggles the left_top marker and reposts itself every 500 ms, so the marker is on for half a
     * second and off for half a second until a normal reading, unbinding, onRightButtonClick or
     * onDestroy removes it.
     */
    private Runnable mLeftTopAlarmRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLeftTopAlarmImageView.getVisibility() == View.VISIBLE) {
                mLeftTopAlarmImageView.setVisibility(View.GONE);
            } else {
                mLeftTopAlarmImageView.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Same 500 ms toggle loop for the right_top marker.
     */
    private Runnable mRightTopAlarmRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRightTopAlarmImageView.getVisibility() == View.VISIBLE) {
                mRightTopAlarmImageView.setVisibility(View.GONE);
            } else {
                mRightTopAlarmImageView.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Same 500 ms toggle loop for the left_bottom marker.
     */
    private Runnable mLeftBottomAlarmRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLeftBottomAlarmImageView.getVisibility() == View.VISIBLE) {
                mLeftBottomAlarmImageView.setVisibility(View.GONE);
            } else {
                mLeftBottomAlarmImageView.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Same 500 ms toggle loop for the right_bottom marker.
     */
    private Runnable mRightBottomAlarmRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRightBottomAlarmImageView.getVisibility() == View.VISIBLE) {
                mRightBottomAlarmImageView.setVisibility(View.GONE);
            } else {
                mRightBottomAlarmImageView.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Checks each second whether the bound left_top sensor has reported lately. If its positive
     * stored time is more than 30 seconds old, the value and matching layouts are hidden, the
     * disconnection text is shown and the alarm background is set; otherwise the value layout
     * comes back. A wheel with no binding, or a row with no positive time, is skipped, but the
     * runnable still reposts itself.
     */
    private Runnable mLeftTopTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTireAddMap.get("left_top") != null) {
                String jid = mTireAddMap.get("left_top").getString("jid");
                // This makes one provider query per bound wheel per second while the screen is
                // open.
                long dbTime = getTimeOnDB(jid);
                if (dbTime > 0) {
                    if (getTimeOut(Long.toString(dbTime), Long.toString(System.currentTimeMillis())) > 30) {
                        mLeftTopValueLinearLayout.setVisibility(View.GONE);
                        mLeftTopDisconnectionTextView.setVisibility(View.VISIBLE);
                        mLeftTopMatchingLinearLayout.setVisibility(View.GONE);
                        mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);
                    } else {
                        // A fresh advertisement brings the values back on the next tick but does
                        // not reset the background; the next alarm check in upDataLeftTopTire sets
                        // it.
                        mLeftTopValueLinearLayout.setVisibility(View.VISIBLE);
                        mLeftTopDisconnectionTextView.setVisibility(View.GONE);
                    }
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Same one-second stale check for the right_top wheel.
     */
    private Runnable mRightTopTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTireAddMap.get("right_top") != null) {
                String jid = mTireAddMap.get("right_top").getString("jid");
                long dbTime = getTimeOnDB(jid);
                if (dbTime > 0) {
                    if (getTimeOut(Long.toString(dbTime), Long.toString(System.currentTimeMillis())) > 30) {
                        mRightTopValueLinearLayout.setVisibility(View.GONE);
                        mRightTopDisconnectionTextView.setVisibility(View.VISIBLE);
                        mRightTopMatchingLinearLayout.setVisibility(View.GONE);
                        mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);
                    } else {
                        mRightTopValueLinearLayout.setVisibility(View.VISIBLE);
                        mRightTopDisconnectionTextView.setVisibility(View.GONE);
                    }
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Same one-second stale check for the left_bottom wheel.
     */
    private Runnable mLeftBottomTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTireAddMap.get("left_bottom") != null) {
                String jid = mTireAddMap.get("left_bottom").getString("jid");
                long dbTime = getTimeOnDB(jid);
                if (dbTime > 0) {
                    if (getTimeOut(Long.toString(dbTime), Long.toString(System.currentTimeMillis())) > 30) {
                        mLeftBottomValueLinearLayout.setVisibility(View.GONE);
                        mLeftBottomDisconnectionTextView.setVisibility(View.VISIBLE);
                        mLeftBottomMatchingLinearLayout.setVisibility(View.GONE);
                        mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);
                    } else {
                        mLeftBottomValueLinearLayout.setVisibility(View.VISIBLE);
                        mLeftBottomDisconnectionTextView.setVisibility(View.GONE);
                    }
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Same one-second stale check for the right_bottom wheel.
     */
    private Runnable mRightBottomTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTireAddMap.get("right_bottom") != null) {
                String jid = mTireAddMap.get("right_bottom").getString("jid");
                long dbTime = getTimeOnDB(jid);
                if (dbTime > 0) {
                    if (getTimeOut(Long.toString(dbTime), Long.toString(System.currentTimeMillis())) > 30) {
                        mRightBottomValueLinearLayout.setVisibility(View.GONE);
                        mRightBottomDisconnectionTextView.setVisibility(View.VISIBLE);
                        mRightBottomMatchingLinearLayout.setVisibility(View.GONE);
                        mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_alarm);
                    } else {
                        mRightBottomValueLinearLayout.setVisibility(View.VISIBLE);
                        mRightBottomDisconnectionTextView.setVisibility(View.GONE);
                    }
                }
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Hides every alarm marker and cause icon and shows "--" for each reading while
     * TireSettingActivity is open. Backgrounds and layouts stay as they were until initView runs
     * on return.
     */
    private void initNoView() {
        mLeftTopAlarmImageView.setVisibility(View.GONE);
        mRightTopAlarmImageView.setVisibility(View.GONE);
        mLeftBottomAlarmImageView.setVisibility(View.GONE);
        mRightBottomAlarmImageView.setVisibility(View.GONE);

        mLeftTopBlowImageView.setVisibility(View.GONE);
        mLeftTopTempImageView.setVisibility(View.GONE);
        mLeftTopPressureImageView.setVisibility(View.GONE);

        mRightTopPressureImageView.setVisibility(View.GONE);
        mRightTopTempImageView.setVisibility(View.GONE);
        mRightTopBlowImageView.setVisibility(View.GONE);

        mLeftBottomBlowImageView.setVisibility(View.GONE);
        mLeftBottomTempImageView.setVisibility(View.GONE);
        mLeftBottomPressureImageView.setVisibility(View.GONE);

        mRightBottomPressureImageView.setVisibility(View.GONE);
        mRightBottomTempImageView.setVisibility(View.GONE);
        mRightBottomBlowImageView.setVisibility(View.GONE);

        mLeftTopPressureTextView.setText("--");
        mLeftTopTemperatureTextView.setText("--");

        mRightTopPressureTextView.setText("--");
        mRightTopTemperatureTextView.setText("--");

        mLeftBottomPressureTextView.setText("--");
        mLeftBottomTemperatureTextView.setText("--");

        mRightBottomPressureTextView.setText("--");
        mRightBottomTemperatureTextView.setText("--");
    }

    /**
     * Collects the jids of devices linked to this car for the current user, matching the car key
     * against the card_id column, and sends the wheel binding to each one whose device row shows
     * it online. With remove true a clear message goes out for the wheel instead of the MAC.
     * Offline or unknown devices get nothing.
     */
    private void updataPhoneHolder(String carId, String type, String tirmac, boolean remove) {
        List<String> list = new ArrayList<>();
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI, null,
                "card_id=? and add_user=?", new String[]{carId, User.get(this).getUsername()}, null);
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndex("jid")));
        }
        c.close();

        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String mac = list.get(i);
                if (hasOnline(mac)) {
                    sendTire(mac, type, tirmac, remove);
                }
            }
        }
    }

    /**
     * True only when the first device row for the jid has online equal to 1; false when there is
     * no row.
     */
    private boolean hasOnline(String jid) {
        boolean isOnline = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{jid}, null);
        if (c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex("online")) == 1) {
                isOnline = true;
            } else {
                isOnline = false;
            }
        }
        c.close();
        return isOnline;
    }

    /**
     * Builds a text message starting with "ty1" for left_top, "ty2" for right_top, "ty3" for
     * left_bottom or "ty4" for right_bottom, then a colon and either the MAC without colons or
     * "null" to clear. Its bytes go through LeProxy to the device jid. A type outside the four
     * keys sends nothing.
     */
    private void sendTire(String jid, String type, String mac, boolean remove) {
        switch (type) {
            case "left_top":
                if (remove) {
                    byte[] data = "ty1:null".getBytes();
                    LeProxy.getInstance().send(jid, data, true);
                } else {
                    String str = "ty1:" + BluetoothUtil.deleteMacColon(mac);
                    byte[] data = str.getBytes();
                    LeProxy.getInstance().send(jid, data, true);
                }
                break;
            case "right_top":
                if (remove) {
                    byte[] data = "ty2:null".getBytes();
                    LeProxy.getInstance().send(jid, data, true);
                } else {
                    String str = "ty2:" + BluetoothUtil.deleteMacColon(mac);
                    byte[] data = str.getBytes();
                    LeProxy.getInstance().send(jid, data, true);
                }
                break;
            case "left_bottom":
                if (remove) {
                    byte[] data = "ty3:null".getBytes();
                    LeProxy.getInstance().send(jid, data, true);
                } else {
                    String str = "ty3:" + BluetoothUtil.deleteMacColon(mac);
                    byte[] data = str.getBytes();
                    LeProxy.getInstance().send(jid, data, true);
                }
                break;
            case "right_bottom":
                if (remove) {
                    byte[] data = "ty4:null".getBytes();
                    LeProxy.getInstance().send(jid, data, true);
                } else {
                    String str = "ty4:" + BluetoothUtil.deleteMacColon(mac);
                    byte[] data = str.getBytes();
                    LeProxy.getInstance().send(jid, data, true);
                }
                break;
        }
    }

    /**
     * Plays the alarm clip from the start when the user's voice flag is on. A clip already playing
     * is rewound, so repeated alarms restart it instead of overlapping. After onDestroy has nulled
     * the player nothing plays, and any player exception is caught and printed, so the repaint
     * that called it still finishes.
     */
    private void startAlarmVoice() {
        try {
            Log.e("启动警报", "启动警报");
            Log.e("警报状态", "警报状态=" + mUser.isPressureVoice());
            if (mUser.isPressureVoice() && mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.seekTo(0);
                } else {
                    mMediaPlayer.start();
                    mMediaPlayer.seekTo(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether the scanned code is a known sensor. Every branch posts its work with
     * runOnUiThread before touching fields or views. With code 200 and valid 1, the MAC is kept in
     * colon form and the flow goes on to upDataPressureToService; if this user already has the
     * sensor on a different wheel, the user must confirm first. Every other outcome clears the
     * pending MAC and wheel and closes the progress dialog with a toast.
     */
    private void hasPressureDevice(final String mac) {
        ServiceApi.hasPressureDevice(mac, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddMac = null;
                        mAddTireType = null;
                        disDialog();
                        Toast.makeText(getApplication(), "添加失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the callback's thread; a parse failure goes
                    // to the catch below.
                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("服务器胎压数据", "服务器胎压数据=" + json);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (json.optInt("code") == 200) {
                                if (json.optInt("valid") == 1) {
                                    mAddMac = BluetoothUtil.addMacColon(mac.toUpperCase());
                                    // A sensor this user has not bound yet, including one another
                                    // user has, goes straight to registration; bindDevice later
                                    // takes over any existing row.
                                    if (hasUserExit(mAddMac)) {
                                        // The same sensor on the same wheel also goes straight to
                                        // registration.
                                        if (!hasTypeExit(mAddMac, mAddTireType)) {
                                            // The progress dialog is closed so the confirm dialog
                                            // can be seen; it reopens if the user confirms.
                                            disDialog();
                                            new AlertDialog.Builder(PressureActivity.this)
                                                    .setTitle("绑定提示")
                                                    .setMessage("该设备已经绑定" + getTireTypeString(mAddMac) + "，是否重新绑定到另外一个轮胎上面")
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            showDialog("绑定胎压设备");
                                                            // getTireType still returns the old wheel here,
                                                            // because the local row is rewritten only later in
                                                            // bindDevice, so related devices get a clear for
                                                            // that old wheel.
                                                            updataPhoneHolder(mCarId, getTireType(mAddMac), mAddMac, true);
                                                            // A 100 ms pause on the main thread between the
                                                            // clear message and the registration call.
                                                            SystemClock.sleep(100);
                                                            upDataPressureToService(BluetoothUtil.deleteMacColon(mAddMac), mAddTireType);
                                                        }
                                                    })
                                                    .setNegativeButton(android.R.string.cancel, null)
                                                    .show();
                                        } else {
                                            upDataPressureToService(BluetoothUtil.deleteMacColon(mAddMac), mAddTireType);
                                        }
                                    } else {
                                        upDataPressureToService(BluetoothUtil.deleteMacColon(mAddMac), mAddTireType);
                                    }
                                } else {
                                    mAddMac = null;
                                    mAddTireType = null;
                                    disDialog();
                                    Toast.makeText(getApplication(), "无效二维码", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                mAddMac = null;
                                mAddTireType = null;
                                disDialog();
                                Toast.makeText(getApplication(), "添加失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAddMac = null;
                            mAddTireType = null;
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers the sensor with the server, sending the user id, pressure id and car key, plus the
     * MAC without colons under a field named for the wheel. Code 200 leads to bindDevice; any
     * other code shows the server's message. A network or parse failure clears the pending binding
     * and closes the progress dialog.
     */
    private void upDataPressureToService(final String jid, String type) {
        Map<String, String> args = new HashMap<>();
        args.put("userid", User.get(this).getUserId());
        args.put("tmpssuitid", mPressureId);
        args.put("platenumber", mCarId);
        // One call sends only one of the four wheel fields; a type outside the four keys sends
        // none.
        switch (type) {
            case "left_top":
                args.put("leftfronttmpsmac", jid);
                break;
            case "right_top":
                args.put("rightfronttmpsmac", jid);
                break;
            case "left_bottom":
                args.put("leftbacktmpsmac", jid);
                break;
            case "right_bottom":
                args.put("rightbacktmpsmac", jid);
                break;
        }

        ServiceApi.addPressureDevice(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddMac = null;
                        mAddTireType = null;
                        disDialog();
                        Toast.makeText(getApplication(), "绑定失败，请重试", Toast.LENGTH_SHORT).show();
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
                            // bindDevice runs on the main thread here, since it touches views and
                            // the handler.
                            if (json.optInt("code") == 200) {
                                mHasAdd = true;
                                bindDevice();
                            } else {
                                mAddMac = null;
                                mAddTireType = null;
                                disDialog();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAddMac = null;
                            mAddTireType = null;
                            disDialog();
                            Toast.makeText(getApplication(), "解析，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
