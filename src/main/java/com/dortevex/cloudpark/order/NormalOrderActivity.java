/*
 * Drives one parking-lock rental order screen. It shows lock and order details, lets the user pick
 * a rental length, and opens, closes or force-closes the lock over Bluetooth LE before asking the
 * server to create or finish the order. Server work goes through OrderUtil, whose OrderState
 * callbacks re-enter here and move to the UI thread. Device work goes through LeProxy, whose
 * replies arrive as local broadcasts parsed in mLocalReceiver. Flag fields such as mHasOpen,
 * mHasClose, mIsLeaseOrder and mHasLockFirst carry state between these paths, and every timed step
 * is a Runnable on mHandler, so teardown must remove each one.
 */
package com.dortevex.cloudpark.order;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.MyApplocation;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.fault.FaultActivity;
import com.dortevex.cloudpark.navigation.IndoorNavigationActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.TimeUtil;
import com.dortevex.cloudpark.wallet.RechargeActivity;
import com.dortevex.cloudpark.widget.ActionSheet;
import com.dortevex.cloudpark.widget.AddTimeDialog;
import com.dortevex.cloudpark.widget.ListViewForScrollView;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 普通订单界面
 */

public class NormalOrderActivity extends BaseActivity implements View.OnClickListener, OrderUtil.OrderState{

    /**
     * Set when the settlement button starts a rent-and-open flow with no order yet. The "ower"
     * handler clears it and, unless the order is already in state 11, asks the server to lease
     * before unlocking. It also makes onBluetoothDeviceInfoSuccess re-arm the 30-tick connection
     * timeout.
     */
    private boolean mIsLeaseOrder;
    /**
     * Tariff description lines shown by mAdapter. The whole list is replaced when parking info
     * arrives and is then handed to the adapter through setDescList.
     */
    private List<String> mDescList = new ArrayList<>();
    /**
     * Price rules from OrderUtil.getPrices. Every cost estimate and the balance check pass
     * mAllLeaseMinute through OrderUtil.getPrice against this list, so estimates made before
     * parking info arrives use an empty list.
     */
    private List<JSONObject> mPrices = new ArrayList<>();// 金额等
    /**
     * Starts as device time and is then overwritten by getCurrentTime with the server timestamp,
     * or 0 if the reply has none. getTime and getTimeHour use it to choose which weekday's open
     * period to read.
     */
    private long mTimestamp;// 当前时间

    // 订单信息
    private JSONObject mOrderJson;
    /**
     * Comes from the launching intent and is used to load lock info and to lease. It is also
     * passed to the fault and indoor navigation screens.
     */
    private String mParkingId;
    private String mParkingLotId;
    /**
     * Lock address, upper-cased and colon-separated by BluetoothUtil.addMacColon. Each lock button
     * copies it into mMac. It stays null until parking info arrives, and the buttons show a
     * message and stop while it is null.
     */
    private String mParkingMac;
    private String mParkingName;
    private String mMapId;
    /**
     * Password from the device-info record. It is sent as "pwd:" plus this value when the lock
     * answers code 400 at handshake level 1.
     */
    private String mPassword;
    private String mAllCost;
    /**
     * Rental length in minutes, hour*60+minute from the two pickers. A value of 0 blocks the
     * rent-and-open flow. The same value is priced, checked against the opening hours and sent
     * with the lease request.
     */
    private int mAllLeaseMinute;
    private String mLeaseduration;
    private String mLeaseStartTime;
    private String mLeaseEndTime;
    /**
     * Last process value passed to setProgressState. A value of 11 keeps mTimeRunnable counting
     * into negative overtime, and makes the lease-and-open path only unlock instead of leasing
     * again.
     */
    private int mOrderState;

    /**
     * Address of the lock being driven. It is static, so all instances share one value. When it is
     * non-null, mLocalReceiver handles broadcasts for this address only. Timeouts, errors and
     * teardown disconnect it and set it back to null.
     */
    public static String mMac;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Handshake step. It is 0 after the scan finds the lock and 1 after services are discovered,
     * then moves to 2, 3, 4 and 5 as the lock answers code 400, code 200, con and ower. Each reply
     * advances only from its expected level, so repeats caused by the resend loop are ignored.
     */
    private int mConnectionLevel;
    /**
     * Minute-precision format for the displayed rental start. mFormatDate adds seconds and feeds
     * OrderUtil.getTimeOut when settled durations are recomputed.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat mFormatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Becomes true once the lock sends "ower" or "rssi". While true, lock buttons send the command
     * at once instead of fetching the password and scanning. Disconnects, connect errors, timeouts
     * and the 401 or 201 replies clear it.
     */
    private boolean mIsOnline;
    /**
     * Starts false. The first GATT disconnect only sets it, and a later disconnect while it is set
     * closes the dialog and turns auto-connect off. Connect errors and timeouts reset it, so one
     * disconnect after each of those is tolerated.
     */
    private boolean mIsAuto;
    /**
     * Last lock state the device reported in a "lock" packet. mCurrentLock keeps the state for
     * which a success sound last played without delay.
     */
    private boolean mLock;
    private boolean mCurrentLock;
    /**
     * Connection deadline counter, reset to 30 before each scan path. mTimeoutRunnable lowers it
     * once per second and gives up once it drops below zero. The scan callback connects only while
     * it is 5 or more.
     */
    private int TIME_OUT = 30;
    /**
     * Milliseconds between mScanRunnable checks. A scan that has not found the lock is restarted
     * every 5000 ms until it finds the lock or the timeout sets mIsScanDevice.
     */
    private final int SCAN_PERIOD = 5000;

    /**
     * Handshake message resent by mSendMsgRunnable. mSendTimeOut limits it to 10 sends, 20 ms
     * apart.
     */
    private String mSendMsg;
    private int mSendTimeOut;

    /**
     * Lot coordinates from parking info, used as the navigation destination in onLocationSuccess.
     */
    private double mParkingLatitude;
    private double mParkingLongitude;
    /**
     * Records which action-sheet entry was picked. onLocationSuccess builds the first app's
     * direction URI when true and the second app's route URI otherwise.
     */
    private boolean mIsBaidu;
    /**
     * Cleared on each menu pick and set by the first location fix, so one pick launches a map app
     * at most once even if several fixes arrive.
     */
    private boolean mIsStartMap;

    /**
     * Say which lock command the running flow wants. The "ower" handler sends lock:false for
     * mHasOpen, and lock:true or force:lock for mHasClose. A "lock" reply counts as success only
     * when its state matches the flag, and the flag is cleared once that reply is handled.
     */
    private boolean mHasOpen;
    private boolean mHasClose;

    private ScrollView mScrollView;
    private LinearLayout mSurplusTimeLinearLayout;
    private TextView mSurplusTipTextView;
    private TextView mSurplusTimeTextView;
    private Button mSettlementButton;
    private LinearLayout mTimeNormalLinearLayout;
    private RelativeLayout mOpenLockRelativeLayout;
    private RelativeLayout mAddTimeRelativeLayout;
    private RelativeLayout mForceRelativeLayout;
    private TextView mExpectedCostTipTextView;
    private TextView mExpectedCostTextView;
    private LinearLayout mButtonLinearLayout;

    /* 占位符 */
    private View mView1;
    private View mView2;
    /* 状态 */
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private TextView mStartStateTextView;
    private TextView mLeaseSussessStateTextView;
    private TextView mLeaseSussessStateTimeTextView;
    private TextView mSettlementStateTextView;
    /* 地址 */
    private TextView mAddressTextView;
    private ImageView mMapNavigationImageView;
    /* 详情 */
    private TextView mNumberTextView;
    private ImageView mIndoorNavigationImageView;
    private TextView mPositionTextView;
    private TextView mTypeTextView;
    private TextView mOpentimeTextView;
    private LinearLayout mChargingPileLinearLayout;
    private TextView mChargingPileTextView;
    private TextView mLengthTextView;
    private TextView mWidthTextView;
    private TextView mHeightTextView;
    /* 租赁时间 */
    private TextView mDetailsLeaseTimeTextView;
    private LinearLayout mTimeSelectorLinearLayout;
    private TextView mLeaseTimeHourTextView;
    private TextView mLeaseTimeHourTipTextView;
    private TextView mLeaseTimeMinuteTextView;
    private TextView mLeaseTimeMinuteTipTextView;
    private TextView mSettlementTextView;
    /* 选择器 */
    private int mLeaseHour;
    private int mLeaseMinute;
    private NumberPickerView mLeaseHourTimePicker;
    private NumberPickerView mLeaseMinuteTimePicker;
    private TextView mSelectorSurplusTimeTextView;
    /* 详细列表 */
    private ListViewForScrollView mListView;
    private DescAdapter mAdapter;

    private ImageView mHasParkingImageView;

    private View mLeaseStateView;
    /**
     * Cleared when a command sound plays and set when its success sound plays. Repeated lock
     * reports for the same command therefore play the success sound only once.
     */
    private boolean mIsPlay;
    /**
     * Tells onOrderInfoSuccess which role a reply plays. True means the reply is the pre-lease
     * check for an existing order; false means it is a refresh to render.
     */
    private boolean mHasLeaseParking;
    private boolean mIsParkinglockFirst;
    /**
     * Today's opening and closing hours from getTimeHour, or -1 when the period can't be read.
     * getServiceTime passes them to OrderUtil.hasOpen and hasTimeLong.
     */
    private int mStartHour;
    private int mEndHour;

    /**
     * When the close command goes out after an offline connect, this makes it force:lock instead
     * of lock:true and selects the force-lock dialog text.
     */
    private boolean mIsForceLock;

    /**
     * Remaining rental ticks, taken from rentexpireperiod. mTimeRunnable shows and lowers it once
     * per second, and settled states set it to 0.
     */
    private int mTimeOut;

    /**
     * Reads the parking id and an optional order JSON from the intent, builds the views, and
     * renders the order if one was passed. A malformed order string is caught and leaves
     * mOrderJson null, which falls back to the new-rental layout. It then requests lock info and
     * registers both receivers, which onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_order);
        setToolBarTitle(R.string.normal_order_title);
        // Device time serves until getCurrentTime's asynchronous reply replaces it.
        mTimestamp = System.currentTimeMillis();
        getCurrentTime();
        try {
            mParkingId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter = new DescAdapter(this, mDescList);
        initView();
        if (mOrderJson != null) {
            // 倒计时，
            int orderSta = mOrderJson.optInt("orderprocess");
            if (orderSta == 11) {
                mTimeOut = mOrderJson.optInt("rentexpireperiod");
                if (mTimeOut > 0) {
                    mAddTimeRelativeLayout.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.postDelayed(mTimeRunnable, 1000);
                } else {
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.postDelayed(mTimeRunnable, 1000);
                    mAddTimeRelativeLayout.setVisibility(View.GONE);
                    mSurplusTipTextView.setText(R.string.normal_order_lease_time_out_tip);
                    mSurplusTipTextView.setTextColor(Color.RED);
                    mSurplusTimeTextView.setText(OrderUtil.getTime(mTimeOut));
                    mSurplusTimeTextView.setTextColor(Color.RED);
                }
            }
            setProgressState(orderSta, mOrderJson);
        } else {
            setRightButtonImageAndText(R.drawable.ic_failure_declaration_icon, R.string.normal_order_failure_declaration);
            setStateInfo(1);
        }
        // mHasLockFirst starts true, so lock reports that arrive before any command is sent are
        // only uploaded and not treated as a result.
        mHasLeaseParking = false;
        mHasLockFirst = true;
        mIsForceLock = false;
        // Makes this activity the target of OrderUtil's OrderState callbacks. onDestroy and the
        // back key pass null to detach it.
        OrderUtil.setBespeakOrderState(this);
        // Requests lock details for mParkingId. Until onParkinglockInfoSuccess runs, mParkingMac
        // is null and mPrices is empty.
        OrderUtil.getParkingOnId(mParkingId);
        // mLocalReceiver goes through the local broadcast manager while mOrderReceiver is a system
        // receiver, and each is unregistered through the same channel.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dortevex.umeng.EXTRA_ORDER_DATA");
        filter.addAction("com.dortevex.umeng.EXTRA_STATUS_DATA");
        registerReceiver(mOrderReceiver, filter);
    }

    /**
     * Opens the fault report screen. It passes the order id when an order exists, the displayed
     * lock code only when it is non-empty, and mParkingId as the lot extra.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent it = new Intent(NormalOrderActivity.this, FaultActivity.class);
        if (mOrderJson != null) {
            it.putExtra("com.dortevex.EXTRA_ORDER_ID", mOrderJson.optString("parkingspaceorderid"));
        }
        String mac = mPositionTextView.getText().toString().trim();
        if (!TextUtils.isEmpty(mac)) {
            it.putExtra("com.dortevex.EXTRA_PARKING_ID", mac);
        }
        it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", mParkingId);
        startActivity(it);
    }

    /**
     * Stops what this screen started: it disconnects the active lock, closes the dialog, releases
     * the player, removes five handler runnables, and detaches both receivers and the OrderUtil
     * callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMac != null) {
            LeProxy.getInstance().disconnect(mMac);
            mIsOnline = false;
        }
        disDialog();
        mMac = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mHandler.removeCallbacks(mTimeRunnable);
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.removeCallbacks(mTimeoutRunnable);
        mHandler.removeCallbacks(mOpenLockRunnable);
        mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
        OrderUtil.setBespeakOrderState(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mOrderReceiver);
    }

    /**
     * Back runs most of onDestroy's teardown itself, then finishes and consumes the key. Any other
     * key goes to the superclass. The system receiver and the media player are left for onDestroy.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isReturn = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                mHandler.removeCallbacks(mOpenLockRunnable);
                mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                if (mMac != null) {
                    LeProxy.getInstance().disconnect(mMac);
                    mIsOnline = false;
                }
                disDialog();
                mMac = null;
                mHandler.removeCallbacks(mTimeRunnable);
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(mTimeoutRunnable);
                OrderUtil.setBespeakOrderState(null);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isReturn = super.onKeyDown(keyCode, event);
        }
        return isReturn;
    }

    /**
     * 初始化界面
     */
    private void initView() {
        // 滑动
        mScrollView = (ScrollView) findViewById(R.id.scrollview);

        // 状态
        mImageView1 = (ImageView) findViewById(R.id.imageView1);
        mImageView2 = (ImageView) findViewById(R.id.imageView2);
        mImageView3 = (ImageView) findViewById(R.id.imageView3);

        // 占位
        mView1 = findViewById(R.id.view1);
        mView2 = findViewById(R.id.view2);

        // 描述
        mStartStateTextView = (TextView) findViewById(R.id.startStateTextView);
        mLeaseSussessStateTextView = (TextView) findViewById(R.id.leaseSussessStateTextView);
        mSettlementStateTextView = (TextView) findViewById(R.id.settlementStateTextView);
        mLeaseSussessStateTimeTextView = (TextView) findViewById(R.id.leaseSussessStateTimeTextView);

        // 地址
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mMapNavigationImageView = (ImageView) findViewById(R.id.mapNavigationImageView);

        // 详情
        mNumberTextView = (TextView) findViewById(R.id.numberTextView);
        mIndoorNavigationImageView = (ImageView) findViewById(R.id.indoorNavigationImageView);
        mPositionTextView = (TextView) findViewById(R.id.positionTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mOpentimeTextView = (TextView) findViewById(R.id.opentimeTextView);
        mLengthTextView = (TextView) findViewById(R.id.lengthTextView);
        mWidthTextView = (TextView) findViewById(R.id.widthTextView);
        mHeightTextView = (TextView) findViewById(R.id.heightTextView);
        mChargingPileLinearLayout = (LinearLayout) findViewById(R.id.chargingPileLinearLayout);
        mChargingPileTextView = (TextView) findViewById(R.id.chargingPileTextView);
        // 时间选择器
        mDetailsLeaseTimeTextView = (TextView) findViewById(R.id.detailsLeaseTimeTextView);
        mSettlementTextView = (TextView) findViewById(R.id.settlementTextView);
        // 状态文本
        mLeaseStateView = findViewById(R.id.leaseStateView);
        mTimeSelectorLinearLayout = (LinearLayout) findViewById(R.id.timeSelectorLinearLayout);
        mTimeNormalLinearLayout = (LinearLayout) findViewById(R.id.timeNormalLinearLayout);
        mLeaseHourTimePicker = (NumberPickerView) findViewById(R.id.leaseHourTimePicker);
        mLeaseMinuteTimePicker = (NumberPickerView) findViewById(R.id.leaseMinuteTimePicker);
        mSelectorSurplusTimeTextView = (TextView) findViewById(R.id.selectorSurplusTimeTextView);
        mLeaseTimeHourTextView = (TextView) findViewById(R.id.leaseTimeHourTextView);
        mLeaseTimeHourTipTextView = (TextView) findViewById(R.id.leaseTimeHourTipTextView);
        mLeaseTimeMinuteTextView = (TextView) findViewById(R.id.leaseTimeMinuteTextView);
        mLeaseTimeMinuteTipTextView = (TextView) findViewById(R.id.leaseTimeMinuteTipTextView);
        // 倒计时
        mSurplusTimeLinearLayout = (LinearLayout) findViewById(R.id.surplusTimeLinearLayout);
        mSurplusTipTextView = (TextView) findViewById(R.id.surplusTipTextView);
        mSurplusTimeTextView = (TextView) findViewById(R.id.surplusTimeTextView);
        mAddTimeRelativeLayout = (RelativeLayout) findViewById(R.id.addTimeRelativeLayout);
        mHasParkingImageView = (ImageView) findViewById(R.id.hasParkingImageView);
        mOpenLockRelativeLayout = (RelativeLayout) findViewById(R.id.openLockRelativeLayout);
        // 费用
        mExpectedCostTipTextView = (TextView) findViewById(R.id.expectedCostTipTextView);
        mExpectedCostTextView = (TextView) findViewById(R.id.expectedCostTextView);
        // 资费
        mListView = (ListViewForScrollView) findViewById(R.id.listview);
        // 按钮
        mButtonLinearLayout = (LinearLayout) findViewById(R.id.buttonLinearLayout);
        mForceRelativeLayout = (RelativeLayout) findViewById(R.id.forceRelativeLayout);
        mSettlementButton = (Button) findViewById(R.id.settlementButton);

        // 监听
        mMapNavigationImageView.setOnClickListener(this);
        mIndoorNavigationImageView.setOnClickListener(this);
        mAddTimeRelativeLayout.setOnClickListener(this);
        mForceRelativeLayout.setOnClickListener(this);
        mSettlementButton.setOnClickListener(this);
        mOpenLockRelativeLayout.setOnClickListener(this);

        // 初始化数据
        mListView.setAdapter(mAdapter);
        // The change listeners parse the selected label as an integer, so every entry in
        // lease_hour_time and lease_hour_minute must be numeric.
        String[] leaseHourTime = getResources().getStringArray(R.array.lease_hour_time);
        String[] leaseMinuteTime = getResources().getStringArray(R.array.lease_hour_minute);
        mLeaseHourTimePicker.refreshByNewDisplayedValues(leaseHourTime);
        mLeaseMinuteTimePicker.refreshByNewDisplayedValues(leaseMinuteTime);
        mLeaseHourTimePicker.setOnValueChangedListener(mLeaseTimeHourValueChangeListener);
        mLeaseMinuteTimePicker.setOnValueChangedListener(mLeaseTimeMinuteValueChangeListener);
    }

    /**
     * Routes the screen's buttons. The three lock buttons share one pattern: Bluetooth must be on
     * and the lock address known, then the open or close flags are set. The command is sent at
     * once when mIsOnline, otherwise the scan path starts (dialog, 30-tick timeout, device-info
     * request) and ends in the "ower" handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forceRelativeLayout:
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_open_bluetooth, Toast.LENGTH_SHORT).show();
                    } else {
                        // Copies the address into the static mMac. From here on mLocalReceiver
                        // accepts broadcasts for this lock.
                        mMac = mParkingMac;
                        if (mMac == null) {
                            Toast.makeText(getApplication(), "请先获取完整信息", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 强制锁车
                        new AlertDialog.Builder(this).setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip)
                                .setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // Force close. Online, it sends force:lock now and arms the
                                    // command timeout, about 11 s: ten decrements, then failure on
                                    // the next tick. Offline, it fetches the device password
                                    // first, and force:lock is sent once the handshake reaches
                                    // "ower".
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mIsOnline) {
                                            mIsPlay = false;
                                            // Voice prompts play only when the user's setting
                                            // allows. The previous player is released before a new
                                            // one is created.
                                            if (User.get(NormalOrderActivity.this).isParkingVoice()) {
                                                if (mMediaPlayer != null) {
                                                    mMediaPlayer.release();
                                                }
                                                mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.close_parking_lock);
                                                mMediaPlayer.start();
                                                mMediaPlayer.seekTo(0);
                                            }
                                            mHasOpen = false;
                                            mHasClose = true;
                                            mIsForceLock = true;
                                            sendLockState("force:lock");
                                            showDialog(getString(R.string.bespeak_order_bespeak_lock_parking_force_lock));
                                            mOpenLockTimeOut = 10;
                                            mHandler.postDelayed(mOpenLockTimeOutRunnable, 1000);
                                        } else {
                                            // Offline: reset the 30-tick deadline and
                                            // mIsScanDevice so the coming scan can start, arm the
                                            // timeout, then request the password. The scan itself
                                            // starts in onBluetoothDeviceInfoSuccess.
                                            TIME_OUT = 30;
                                            mHasOpen = false;
                                            mHasClose = true;
                                            mIsScanDevice = false;
                                            mIsForceLock = true;
                                            showDialog(getString(R.string.normal_order_scan_bluetooth));
                                            mHandler.postDelayed(mTimeoutRunnable, 1000);
                                            OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                                        }
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.settlementButton:
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_open_bluetooth, Toast.LENGTH_SHORT).show();
                    } else {
                        mMac = mParkingMac;
                        if (mMac == null) {
                            Toast.makeText(getApplication(), "请先获取完整信息", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 结算
                        if (mOrderJson == null) { // 结算并租赁
                            // mAllLeaseMinute is 0 until a picker value changes, and a 0 h 0 min
                            // choice is rejected here as well.
                            if (mAllLeaseMinute <= 0) {
                                Toast.makeText(getApplication(), "请先设置租赁时长", Toast.LENGTH_SHORT).show();
                            } else if (!mIsOnline) {
                                mHasLeaseParking = true;
                                mHasOpen = true;
                                mIsLeaseOrder = true;
                                mHasClose = false;
                                mIsForceLock = false;
                                showDialog(getString(R.string.normal_order_get_info));
                                getServiceTime();
                            } else {
                                LeProxy.getInstance().disconnect(mMac);
                                showDialog(getString(R.string.normal_order_get_info));
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHasLeaseParking = true;
                                        mHasOpen = true;
                                        mIsLeaseOrder = true;
                                        mHasClose = false;
                                        mIsForceLock = false;
                                        getServiceTime();
                                    }
                                }, 3000);
                            }
                        } else { // 结算
                            // With an existing order, closing the lock ends the order. Online,
                            // lock:true is sent now and the matching lock:true reply calls
                            // normalOrderFinsh. Offline, the scan path runs first.
                            if (mIsOnline) {
                                mIsPlay = false;
                                if (User.get(this).isParkingVoice()) {
                                    if (mMediaPlayer != null) {
                                        mMediaPlayer.release();
                                    }
                                    mMediaPlayer = MediaPlayer.create(this, R.raw.close_parking_lock);
                                    mMediaPlayer.start();
                                    mMediaPlayer.seekTo(0);
                                }
                                mHasOpen = false;
                                mHasClose = true;
                                mIsForceLock = false;
                                sendLockState("lock:true");
                                showDialog(getString(R.string.bespeak_order_bespeak_lock_parking_lock));
                                mOpenLockTimeOut = 10;
                                mHandler.postDelayed(mOpenLockTimeOutRunnable, 1000);
                            } else {
                                TIME_OUT = 30;
                                mHasOpen = false;
                                mHasClose = true;
                                mIsScanDevice = false;
                                mIsForceLock = false;
                                showDialog(getString(R.string.normal_order_scan_bluetooth));
                                mHandler.postDelayed(mTimeoutRunnable, 1000);
                                OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.mapNavigationImageView:
                // && binds tighter than ||, so the condition reads (API 23+ and fine location
                // missing) or coarse location missing. Both rationale branches make the same
                // request with code 0. The map chooser opens only when the condition is false.
                if (Build.VERSION.SDK_INT >= 23
                        && ActivityCompat.checkSelfPermission(NormalOrderActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(NormalOrderActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(NormalOrderActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(NormalOrderActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(NormalOrderActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                0);
                    } else {
                        // 拒绝后的方案
                        ActivityCompat.requestPermissions(NormalOrderActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                0);
                    }
                } else {
                    selsetorNav();
                }
                break;
            case R.id.indoorNavigationImageView:
                // mMapId and mParkingLotId come from parking info, so both extras are null if it
                // hasn't arrived yet.
                Intent nav = new Intent(NormalOrderActivity.this, IndoorNavigationActivity.class);
                nav.putExtra("com.dortevex.EXTRA_MAP_ID", mMapId);
                nav.putExtra("com.dortevex.EXTRA_PARKING_LOTID", mParkingLotId);
                nav.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
                startActivity(nav);
                break;
            case R.id.addTimeRelativeLayout:
                mAddTimeDialog = new AddTimeDialog(this, new AddTimeDialog.DialogListener() {
                    @Override
                    public void cancelListener(Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void okListener(Dialog dialog, String hour, String minute) {
                        dialog.dismiss();
                        // Delay length in minutes: hour "1" and minute "15" give 75.
                        // Integer.valueOf throws on non-numeric text, and a total of 0 is rejected
                        // before the server call.
                        int time = Integer.valueOf(hour) * 60 + Integer.valueOf(minute);
                        if (time <= 0) {
                            Toast.makeText(getApplication(), "延时时间不能小于0", Toast.LENGTH_SHORT).show();
                        } else {
                            String orderid = mOrderJson.optString("parkingspaceorderid");
                            showDialog("正在延时租赁");
                            OrderUtil.addTime(User.get(NormalOrderActivity.this).getUserId(), time + "", orderid);
                        }
                    }
                });
                mAddTimeDialog.show();
                break;
            case R.id.openLockRelativeLayout:
                try {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_open_bluetooth, Toast.LENGTH_SHORT).show();
                    } else {
                        // Unlike the other buttons, a missing address shows a dialog instead of a
                        // toast. The flags are set before branching, so when the offline path
                        // reaches "ower" after the handshake, that handler also sends lock:false.
                        mMac = mParkingMac;
                        if (mMac == null) {
                            new AlertDialog.Builder(this)
                                    .setTitle("车位信息")
                                    .setMessage("地锁信息不完整，请联系当地运营商或稍后重试")
                                    .setPositiveButton(android.R.string.ok, null).show();
                            return;
                        }
                        mHasOpen = true;
                        mHasClose = false;
                        mIsForceLock = false;
                        if (mIsOnline) { // 在线
                            mIsPlay = false;
                            if (User.get(this).isParkingVoice()) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.release();
                                }
                                mMediaPlayer = MediaPlayer.create(this, R.raw.open_parking_lock);
                                mMediaPlayer.start();
                                mMediaPlayer.seekTo(0);
                            }
                            sendLockState("lock:false");
                            showDialog(getString(R.string.bespeak_order_bespeak_open_parking_lock));
                            mOpenLockTimeOut = 10;
                            mHandler.postDelayed(mOpenLockTimeOutRunnable, 1000);
                        } else { // 离线
                            showDialog(getString(R.string.normal_order_scan_bluetooth));
                            mIsScanDevice = false;
                            TIME_OUT = 30;
                            mHandler.postDelayed(mTimeoutRunnable, 1000);
                            OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 设置结算状态
     *
     * @param state
     * @param order
     */
    private void setProgressState(int state, JSONObject order) {
        // Renders the order for a process state. State 0 shows the duration pickers, 11 shows the
        // active rental with countdown and lock buttons, and 12 to 14 show the settled view with
        // the buttons hidden. Any other state stores the fields but changes no views. A parse
        // failure, such as a non-numeric rentstarttime, throws inside the try and skips every view
        // update.
        try {
            mOrderState = state;
            mLeaseduration = order.optString("rentduration");
            mAllCost = order.optString("projectedtotalcost");
            mLeaseStartTime = order.optString("rentstarttime");
            mLeaseEndTime = order.optString("rentendtime");
            // Settled orders show the actual cost. The duration is recomputed from the start and
            // end millisecond fields: each is formatted with seconds and passed to
            // OrderUtil.getTimeOut.
            if (state == 12 || state == 13 || state == 14) {
                mAllCost = order.optString("actualtotalcost");
                mLeaseduration = OrderUtil.getTimeOut(mFormatDate.format(Long.valueOf(order.optLong("rentstarttime"))), mFormatDate.format(Long.valueOf(order.optLong("rentendtime")))) + "";
            }
            // rentstarttime must be a numeric millisecond string, or Long.valueOf throws.
            Date dateDate = new Date(Long.valueOf(mLeaseStartTime));
            switch (state) {
                case 0: // 创建订单
                    // 实时选择租赁时长
                    mTimeSelectorLinearLayout.setVisibility(View.VISIBLE);
                    mTimeNormalLinearLayout.setVisibility(View.GONE);
                    setStateInfo(1);
                    mSettlementButton.setText(R.string.normal_order_open_lock_settlement);
                    setRightButtonImageAndText(R.drawable.ic_failure_declaration_icon, R.string.normal_order_failure_declaration);
                    break;
                case 11: // 租赁成功
                    setStateInfo(2);
                    mTimeSelectorLinearLayout.setVisibility(View.GONE);
                    mTimeNormalLinearLayout.setVisibility(View.VISIBLE);
                    mSurplusTimeLinearLayout.setVisibility(View.VISIBLE);
                    if (mTimeOut > 0) {
                        mSurplusTipTextView.setText(R.string.bespeak_order_lease_surplus);
                        mAddTimeRelativeLayout.setVisibility(View.VISIBLE);
                    } else {
                        mSurplusTipTextView.setText(R.string.normal_order_lease_time_out_tip);
                        mAddTimeRelativeLayout.setVisibility(View.GONE);
                    }
                    mOpenLockRelativeLayout.setVisibility(View.VISIBLE);
                    mLeaseStateView.setVisibility(View.VISIBLE);
                    mForceRelativeLayout.setVisibility(View.VISIBLE);
                    mSettlementButton.setText(R.string.normal_order_lock_settlement);
                    // 本次租赁时
                    mLeaseSussessStateTimeTextView.setText(Double.toString(Double.valueOf(mLeaseduration)));
                    // 开始租赁
                    mDetailsLeaseTimeTextView.setText(formatDate.format(dateDate));
                    // Unlike the line above, Integer.valueOf needs rentduration to be an integer
                    // string. OrderUtil.getTimes splits it: the first element fills the hour text
                    // and the second the minute text, and each pair is hidden when its value is 0.
                    int[] leaseTimes = OrderUtil.getTimes(Integer.valueOf(mLeaseduration));
                    if (leaseTimes[0] > 0) {
                        mLeaseTimeHourTextView.setText("" + leaseTimes[0]);
                        mLeaseTimeHourTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeHourTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeHourTextView.setVisibility(View.GONE);
                        mLeaseTimeHourTipTextView.setVisibility(View.GONE);
                    }
                    if (leaseTimes[1] > 0) {
                        mLeaseTimeMinuteTextView.setText("" + leaseTimes[1]);
                        mLeaseTimeMinuteTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeMinuteTextView.setVisibility(View.GONE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.GONE);
                    }
                    // 预计费用
                    mExpectedCostTextView.setText(mAllCost + "元");

                    setRightButtonImageAndText(R.drawable.ic_failure_declaration_icon, R.string.normal_order_failure_declaration);
                    break;
                case 12: // 结算成功
                case 13:
                case 14: // 自动结算
                    // Settled: the countdown is stopped and set to 0, so mTimeRunnable can't
                    // resume the overtime display.
                    mTimeOut = 0;
                    mHandler.removeCallbacks(mTimeRunnable);
                    setStateInfo(3);
                    mTimeSelectorLinearLayout.setVisibility(View.GONE);
                    mTimeNormalLinearLayout.setVisibility(View.VISIBLE);
                    mAddTimeRelativeLayout.setVisibility(View.GONE);
                    mOpenLockRelativeLayout.setVisibility(View.GONE);
                    mSurplusTimeLinearLayout.setVisibility(View.GONE);
                    mLeaseStateView.setVisibility(View.VISIBLE);
                    // 隐藏底部按钮
                    mButtonLinearLayout.setVisibility(View.GONE);
                    // 本次租赁时
                    mLeaseSussessStateTimeTextView.setText(Double.toString(Double.valueOf(mLeaseduration)));
                    // 开始租赁
                    mDetailsLeaseTimeTextView.setText(formatDate.format(dateDate));
                    // 已结算
                    if (state == 12 || state == 13) {
                        mSettlementTextView.setText(R.string.normal_order_has_settlement);
                    } else {
                        mSettlementTextView.setText(R.string.order_list_auto_settlement);
                    }
                    int[] leaseTimes1 = OrderUtil.getTimes(Integer.valueOf(mLeaseduration));
                    if (leaseTimes1[0] > 0) {
                        mLeaseTimeHourTextView.setText("" + leaseTimes1[0]);
                        mLeaseTimeHourTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeHourTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeHourTextView.setVisibility(View.GONE);
                        mLeaseTimeHourTipTextView.setVisibility(View.GONE);
                    }
                    if (leaseTimes1[1] > 0) {
                        mLeaseTimeMinuteTextView.setText("" + leaseTimes1[1]);
                        mLeaseTimeMinuteTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeMinuteTextView.setVisibility(View.GONE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.GONE);
                    }
                    // 本次费用
                    mExpectedCostTipTextView.setText(R.string.normal_order_lease_expected_cost_tip);
                    mExpectedCostTextView.setText(mAllCost + "元");
                    setRightButtonImageAndText(0, 0);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置进度状态
     *
     * @param state
     */
    private void setStateInfo(int state) {
        // Colours the three-step progress bar. State 1 checks the first step; 2 also checks the
        // second step and its connector; 3 checks all three steps and both connectors. Any other
        // value changes nothing.
        switch (state) {
            case 1:
                mImageView1.setBackgroundResource(R.drawable.ic_bespeak_start_check);
                mStartStateTextView.setTextColor(Color.BLACK);
                break;
            case 2:
                // image
                mImageView1.setBackgroundResource(R.drawable.ic_bespeak_start_check);
                mImageView2.setBackgroundResource(R.drawable.ic_bespeak_check);
                // text
                mStartStateTextView.setTextColor(Color.BLACK);
                mLeaseSussessStateTextView.setTextColor(0xff9cdb6d);
                mLeaseSussessStateTimeTextView.setTextColor(0xff9cdb6d);
                // view
                mView1.setBackgroundColor(0xff9cdb6d);
                break;
            case 3:
                // image
                mImageView1.setBackgroundResource(R.drawable.ic_bespeak_start_check);
                mImageView2.setBackgroundResource(R.drawable.ic_bespeak_check);
                mImageView3.setBackgroundResource(R.drawable.ic_bespeak_check);
                // text
                mStartStateTextView.setTextColor(Color.BLACK);
                mLeaseSussessStateTextView.setTextColor(Color.BLACK);
                mLeaseSussessStateTimeTextView.setTextColor(Color.BLACK);
                mSettlementStateTextView.setTextColor(0xff9cdb6d);
                // view
                mView1.setBackgroundColor(0xff9cdb6d);
                mView2.setBackgroundColor(0xff9cdb6d);
                break;
        }
    }

    /**
     * 选择导航
     */
    private void selsetorNav() {
        // Each entry checks that its map app package is installed, records which app was picked,
        // clears mIsStartMap and requests a location fix. The app is launched from
        // onLocationSuccess with the user's position as origin.
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(R.string.bespeak_order_bespeak_baidu_map, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OrderUtil.isAvilible(NormalOrderActivity.this, "com.baidu.BaiduMap")) {
                    Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_install_baidu_map, Toast.LENGTH_SHORT).show();
                } else {
                    mIsBaidu = true;
                    mIsStartMap = false;
                    OrderUtil.location(NormalOrderActivity.this);
                    showDialog(getString(R.string.bespeak_order_bespeak_start_map));
                }
            }
        });
        actionSheet.addMenuItem(R.string.bespeak_order_bespeak_gad_map, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OrderUtil.isAvilible(NormalOrderActivity.this, "com.autonavi.minimap")) {
                    Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_install_gad_map, Toast.LENGTH_SHORT).show();
                } else {
                    mIsBaidu = false;
                    mIsStartMap = false;
                    OrderUtil.location(NormalOrderActivity.this);
                    showDialog(getString(R.string.bespeak_order_bespeak_start_map));
                }
            }
        });
        actionSheet.show();
    }

    @Override
    public void onNetworkError(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mOpenLockRunnable);
                mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                Toast.makeText(getApplication(), getString(R.string.normal_order_network_error) + state, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAnalysisError(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mOpenLockRunnable);
                mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                if (state == 1) {
                    Toast.makeText(getApplication(), "获取信息异常，由于网络原因，服务器解析格式不对，请稍后重试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplication(), getString(R.string.normal_order_values_error) + state, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onParkinglockInfoSuccess(final JSONObject json, JSONArray descArray) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mParkingLotId = json.optString("parkinglotid");
                    mParkingName = json.optString("parkinglotname");
                    // Upper-cased and given colons, the colon-separated form that
                    // BluetoothDevice.getAddress uses and that lock broadcasts are compared
                    // against.
                    mParkingMac = BluetoothUtil.addMacColon(json.optString("parkinglockmac").toUpperCase());
                    Log.e("锁的mac", "锁的mac=" + mParkingMac);
                    mMapId = json.optString("parkinglotmapid");
                    // 地址
                    mAddressTextView.setText(json.optString("parkinglotname") + "\t" + json.optString("building")
                            + "\t" + json.optString("floor") + "\t" + json.optString("region"));
                    // 地址导航
                    mMapNavigationImageView.setVisibility(View.VISIBLE);
                    // 室内导航
                    mIndoorNavigationImageView.setVisibility(View.GONE);

                    // 车位详情
                    // 编号
                    mNumberTextView.setText(json.optString("serialnumber"));
                    // 车位号
                    mPositionTextView.setText(json.optString("parkinglockcode"));
                    mParkingLatitude = json.optDouble("parkinglotlatitude");
                    mParkingLongitude = json.optDouble("parkinglotlongitude");
                    // 车位类型
                    mTypeTextView.setText("标准车位");
                    // 开放时间
                    mStartHour = getTimeHour(json, true);
                    mEndHour = getTimeHour(json, false);
                    mOpentimeTextView.setText(getTime(json, true) + "~" + getTime(json, false));
                    mChargingPileTextView.setText(json.optInt("havechargingpile") == 1
                            ? getString(R.string.parkinglock_list_has_charging_pile) : getString(R.string.parkinglock_list_no_charging_pile));
                    // 充电桩
                    if (json.optInt("havechargingpile") == 1) {
                        mChargingPileLinearLayout.setVisibility(View.VISIBLE);
                        mChargingPileTextView.setTextColor(Color.GREEN);
                    } else {
                        mChargingPileLinearLayout.setVisibility(View.GONE);
                    }
                    // 长宽高
                    mLengthTextView.setText((json.optDouble("length") / 100) + "m");
                    mWidthTextView.setText((json.optDouble("width") / 100) + "m");
                    mHeightTextView.setText((json.optDouble("height") / 100) + "m");

                    // parkinglockcarparkon of 1 shows the car indicator. Later park packets and
                    // status broadcasts update it.
                    boolean hasCar = json.optInt("parkinglockcarparkon") == 1;
                    mHasParkingImageView.setVisibility(hasCar ? View.VISIBLE : View.GONE);

                    // Prices shown before this point were computed against the old list. They are
                    // recomputed only when a picker changes.
                    mDescList = OrderUtil.getDesc(json);
                    mPrices = OrderUtil.getPrices(json);
                    mAdapter.setDescList(mDescList);
                    // 暂无地点信息
                    if (mOrderJson == null && (json.isNull("parkinglockcode") || json.optString("parkinglockcode").equalsIgnoreCase(""))) {
                        new AlertDialog.Builder(NormalOrderActivity.this)
                                .setTitle(R.string.normal_order_no_parking_tip)
                                .setMessage(R.string.normal_order_no_parking_msg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                    // Posted so the scroll runs after this round of view updates has been handled.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(View.FOCUS_UP);// 跳到顶部
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBespeakParkingSuccess(JSONObject json) {

    }

    @Override
    public void onCancelBespeakOrderSussecc(JSONObject json) {

    }

    @Override
    public void onBalanceInfoSuccess(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double cost = OrderUtil.getPrice(mAllLeaseMinute, mPrices);
                JSONObject record = json.optJSONObject("record");
                if (record == null) {
                    onAnalysisError(2);
                    return;
                }
                double balance = record.optDouble("balance");
                if (balance >= cost) {
                    OrderUtil.getCurrentOrderInfo(NormalOrderActivity.this);
                } else {
                    disDialog();
                    // Clearing mMac makes mLocalReceiver ignore the lock until another button tap
                    // sets it again.
                    mMac = null;
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    new AlertDialog.Builder(NormalOrderActivity.this)
                            .setTitle(R.string.bespeak_order_balance_insufficient_tip)
                            .setMessage(R.string.bespeak_order_balance_insufficient)
                            .setPositiveButton(R.string.bespeak_order_balance_to_recharge, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent it = new Intent(NormalOrderActivity.this, RechargeActivity.class);
                                    startActivity(it);
                                }

                            }).setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        });
    }

    @Override
    public void onLeaseParkingLockSuccess(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Activity activity : MyApplocation.mListActivity) {
                    activity.finish();
                }
                OrderUtil.getCurrentOrderInfo(NormalOrderActivity.this);
                if (json.optInt("code") == 200) {
                    if (mIsOnline) {
                        mIsPlay = false;
                        if (User.get(NormalOrderActivity.this).isParkingVoice()) {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                            }
                            mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.open_parking_lock);
                            mMediaPlayer.start();
                            mMediaPlayer.seekTo(0);
                        }
                        sendLockState("lock:false");
                        setDialogMsg(getString(R.string.bespeak_order_bespeak_open_parking_lock));
                        mOpenLockTimeOut = 10;
                        mHandler.postDelayed(mOpenLockTimeOutRunnable, 1000);
                    }
                } else {
                    disDialog();
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    @Override
    public void onFinishOrderSuccess(final JSONObject json) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    if (json.optInt("code") == 200) {
                        String orderid = mOrderJson.optString("parkingspaceorderid");
                        OrderUtil.getOrderDetails(orderid);
                        setProgressState(12, mOrderJson);
                        setStateInfo(3);
                        showDialogState(R.drawable.ic_reset_success_icon, getString(R.string.normal_order_bespeak_peaking_close_success));
                    } else {
                        disDialog();
                        Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            disDialog();
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mTimeRunnable);
            mHandler.removeCallbacks(mSendMsgRunnable);
        }
    }

    @Override
    public void onOrderInfoSuccess(final JSONObject json) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHasLeaseParking) {
                        if (json.has("record")) {
                            disDialog();
                            mMac = null;
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            Toast.makeText(getApplication(), R.string.normal_order_current_has_order, Toast.LENGTH_SHORT).show();
                        } else {
                            mHasLeaseParking = false;
                            mIsScanDevice = false;
                            OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                        }
                    } else {
                        if (json.has("record")) {
                            // 显示详情
                            mOrderJson = json.optJSONObject("record");
                            int orderSta = json.optJSONObject("record").optInt("orderprocess");
                            setProgressState(orderSta, json.optJSONObject("record"));
                            // 剩余倒计时
                            if (orderSta == 11) {
                                mTimeOut = json.optJSONObject("record").optInt("rentexpireperiod");
                                if (mTimeOut > 0) {
                                    mSurplusTipTextView.setText(R.string.bespeak_order_lease_surplus);
                                    mHandler.removeCallbacks(mTimeRunnable);
                                    mHandler.postDelayed(mTimeRunnable, 1000);
                                } else {
                                    mSurplusTipTextView.setText(R.string.normal_order_lease_time_out_tip);
                                    mSurplusTipTextView.setTextColor(Color.RED);
                                    mSurplusTimeTextView.setText(R.string.normal_order_lease_time_out);
                                    mSurplusTimeTextView.setTextColor(Color.RED);
                                }
                            }
                        } else {
                            mOrderJson = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            disDialog();
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
    }

    /**
     * False from the moment sendLockState sends a command until a matching lock reply is handled.
     * While it is true, lock reports only update the server record.
     */
    private boolean mHasLockFirst;

    @Override
    public void onBluetoothDeviceInfoSuccess(final JSONObject json) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject info = json.optJSONObject("record");
                        mPassword = info.optString("password");
                        setDialogMsg(getString(R.string.normal_order_scan_bluetooth));
                        if (mIsLeaseOrder) {
                            TIME_OUT = 30;
                            mHandler.postDelayed(mTimeoutRunnable, 1000);
                        }
                        BluetoothControl.getInstance().getApplicationService().stopScan();
                        scanLeDevice(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mIsScanDevice = true;
            mHandler.removeCallbacks(mScanRunnable);
            scanLeDevice(false);
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mSendMsgRunnable);
            LeProxy.getInstance().disconnect(mMac);
            disDialog();
            mMac = null;
            Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_connection_time_out, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLocationSuccess(double longitude, double latitude) {
        try {
            disDialog();
            if (!mIsStartMap) {
                mIsStartMap = true;
                if (mIsBaidu) {
                    double[] ll = BluetoothUtil.bd_encrypt(mParkingLongitude, mParkingLatitude);
                    Intent i1 = new Intent();
                    i1.setData(Uri.parse("baidumap://map/direction?&origin="
                            + latitude + "," + longitude
                            + "&destination=latlng:" + ll[1] + "," + ll[0] + "|name:"
                            + mParkingName + "&mode=driving"));
                    startActivity(i1);
                } else if (!mIsBaidu) {
                    BluetoothUtil.bdToGaoDe(latitude, longitude);
                    Intent i2 = new Intent();
                    i2.setAction("android.intent.action.VIEW");
                    i2.addCategory("android.intent.category.DEFAULT");
                    i2.setData(Uri.parse("amapuri://route/plan/?isd=BGVIS1did=BGVIS2"
                            + "&dlat=" + mParkingLatitude
                            + "&dlon=" + mParkingLongitude
                            + "&dname=" + mParkingName + "&dev=0&t=0"));
                    i2.setPackage("com.autonavi.minimap");
                    startActivity(i2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            disDialog();
        }
    }

    @Override
    public void onBeasePriceSuccess(JSONArray priceArray) {

    }

    @Override
    public void onAddTimeSuccess(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                if (json.optInt("code") == 200) {
                    OrderUtil.getCurrentOrderInfo(NormalOrderActivity.this);
                }
                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onOrderDetailsSuccess(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int orderSta = json.optInt("orderprocess");
                setProgressState(orderSta, json);
            }
        });
    }

    @Override
    public void onOrderPhoneHolderSuccess(JSONObject json) {

    }

    /**
     * Each call creates a new progress dialog and replaces the field, so disDialog and
     * setDialogMsg reach only the latest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void setDialogMsg(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /**
     * Turns the current dialog into a result view with an icon and closes it one second later. The
     * delayed close is posted even when no dialog exists.
     */
    private void showDialogState(int resId, String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
            mMyProgressDialog.setMessage(msg);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    /**
     * Opening time string for today. TimeUtil.getWeek(mTimestamp) values 1 to 7 select the Monday
     * to Sunday period field, and any other value returns an empty string. isFast true gives the
     * start time, false the end time.
     */
    private String getTime(JSONObject item, boolean isFast) {
        String time = "";
        int week = TimeUtil.getWeek(mTimestamp);
        switch (week) {
            case 1:
                time = getTimeDetails(item.optString("openperiodmon"), isFast);
                break;
            case 2:
                time = getTimeDetails(item.optString("openperiodtue"), isFast);
                break;
            case 3:
                time = getTimeDetails(item.optString("openperiodweb"), isFast);
                break;
            case 4:
                time = getTimeDetails(item.optString("openperiodthu"), isFast);
                break;
            case 5:
                time = getTimeDetails(item.optString("openperiodfri"), isFast);
                break;
            case 6:
                time = getTimeDetails(item.optString("openperiodsat"), isFast);
                break;
            case 7:
                time = getTimeDetails(item.optString("openperiodsun"), isFast);
                break;
        }
        return time;
    }

    /**
     * Reads a comma-separated hour list. split drops a trailing empty entry, so "10,12,14,16,"
     * gives start 10 and end 16, shown as 09:00 and 15:59. A leading 0 makes the second entry the
     * start: "0,8,20" gives 07:00 and 19:59. A list of two or fewer entries starting with 0
     * returns 00:00 for both start and end. A non-numeric entry throws and the method returns "".
     */
    private String getTimeDetails(String time, boolean isFast) {
        String str = "";
        try {
            String[] strs = time.split(",");
            // [10,12,14,16,]
            int start = Integer.valueOf(strs[0]);
            if (start == 0) {
                if (strs.length <= 2) {
                    return "00:00";
                } else {
                    start = Integer.valueOf(strs[1]);
                }
            }
            int end = Integer.valueOf(strs[strs.length - 1]);
            if (isFast) {
                if (start <= 10) {
                    str = "0" + (start - 1) + ":00";
                } else {
                    str = (start - 1) + ":00";
                }
            } else {
                if (end <= 10) {
                    str = "0" + (end - 1) + ":59";
                } else {
                    str = (end - 1) + ":59";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Same weekday lookup as getTime, but returns hours as integers, with -1 for an unknown
     * weekday.
     */
    private int getTimeHour(JSONObject item, boolean isFast) {
        int time = -1;
        int week = TimeUtil.getWeek(mTimestamp);
        switch (week) {
            case 1:
                time = getTimeHourDetails(item.optString("openperiodmon"), isFast);
                break;
            case 2:
                time = getTimeHourDetails(item.optString("openperiodtue"), isFast);
                break;
            case 3:
                time = getTimeHourDetails(item.optString("openperiodweb"), isFast);
                break;
            case 4:
                time = getTimeHourDetails(item.optString("openperiodthu"), isFast);
                break;
            case 5:
                time = getTimeHourDetails(item.optString("openperiodfri"), isFast);
                break;
            case 6:
                time = getTimeHourDetails(item.optString("openperiodsat"), isFast);
                break;
            case 7:
                time = getTimeHourDetails(item.optString("openperiodsun"), isFast);
                break;
        }
        return time;
    }

    /**
     * The start hour is the first entry minus 1. When the first entry is 0, it is the second entry
     * minus 1 if there are more than two entries, otherwise -1. The end hour is the last entry
     * unchanged, so "10,12,14,16" gives 9 and 16. Any parse failure returns -1.
     */
    private int getTimeHourDetails(String time, boolean isFast) {
        try {
            int hour = -1;
            String[] strs = time.split(",");
            if (isFast) {
                int start = Integer.valueOf(strs[0]);
                if (start == 0) {
                    if (strs.length > 2) {
                        hour = Integer.valueOf(strs[1]) - 1;
                    } else {
                        hour = -1;
                    }
                } else {
                    hour = start - 1;
                }
            } else {
                int end = Integer.valueOf(strs[strs.length - 1]);
                hour = end;
            }
            return hour;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Replaces mTimestamp with the server timestamp on OkHttp's callback thread; on failure the
     * device time stays. The opening hours use whichever value is set when parking info arrives.
     */
    private void getCurrentTime() {
        ServiceApi.getCurrentTime(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    mTimestamp = json.optLong("timestamp");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取服务器时间并校验开放时间
     */
    private void getServiceTime() {
        ServiceApi.getServiceTime(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure ends the rental chain before the balance or device steps.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "查询车位信息失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    final JSONObject item = json;
                    final long current = item.optLong("timestamp");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (item.optInt("code") == 200) {
                                if (OrderUtil.hasOpen(current, mStartHour, mEndHour)) {
                                    if (OrderUtil.hasTimeLong(current, mEndHour, mAllLeaseMinute)) {
                                        disDialog();
                                        Toast.makeText(getApplication(), "租赁时间超出开放时间，请重新设置", Toast.LENGTH_SHORT).show();
                                    } else {
                                        OrderUtil.getBalanceInfo(NormalOrderActivity.this);
                                    }
                                } else {
                                    disDialog();
                                    Toast.makeText(getApplication(), "车位锁还未开放，请选择另一个", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), item.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that isn't JSON also ends the chain, with a parse message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Holds one prompt sound at a time. Each play site releases the previous player before
     * creating the next, and onDestroy releases the last one.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Starts a handshake send. The message goes out at once and is resent every 20 ms, 10 sends in
     * all, unless data from the lock arrives first, which removes the resend loop.
     */
    private void sendMessage(String msg) {
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.post(mSendMsgRunnable);
    }

    /**
     * Sends a lock command now, then again every 500 ms through mOpenLockRunnable until a lock
     * reply, fail reply, command timeout or teardown removes it. Clearing mHasLockFirst arms the
     * lock-reply handler to treat the next matching state as the result.
     */
    private void sendLockState(String state) {
        mHasLockFirst = false;
        LeProxy.getInstance().send(mMac, state.getBytes(), true);
        mOpenLockMsg = state;
        mHandler.postDelayed(mOpenLockRunnable, 500);
    }

    private MyProgressDialog mMyProgressDialog;
    private AddTimeDialog mAddTimeDialog;

    /**
     * Handler on the main thread. Every countdown, resend and delayed step is posted here, so
     * removeCallbacks on it is how each flow is cancelled.
     */
    private Handler mHandler = new Handler();

    /**
     * Looks up the label at the picked value minus the picker's minimum and recomputes the total.
     * Example: hour label 2 with a stored minute of 30 gives 150. The hour text then shows 150
     * with the minute suffix, and both price views show the OrderUtil.getPrice result with the
     * currency suffix.
     */
    private NumberPickerView.OnValueChangeListener mLeaseTimeHourValueChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            mLeaseHour = Integer.valueOf(content[newVal - picker.getMinValue()]);
            mAllLeaseMinute = mLeaseHour * 60 + mLeaseMinute;
            mLeaseTimeHourTextView.setText(mAllLeaseMinute + getString(R.string.bespeak_order_bespeak_time_minute));
            String price = OrderUtil.getPrice(mAllLeaseMinute, mPrices) + getString(R.string.parking_lot_operator_rmb);
            mExpectedCostTextView.setText(price);
            mSelectorSurplusTimeTextView.setText(price);
        }
    };

    /**
     * Minute version of the hour listener. It keeps the stored mLeaseHour, so choosing 1 hour and
     * then 45 minutes gives 105.
     */
    private NumberPickerView.OnValueChangeListener mLeaseTimeMinuteValueChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            mLeaseMinute = Integer.valueOf(content[newVal - picker.getMinValue()]);
            mAllLeaseMinute = mLeaseHour * 60 + mLeaseMinute;
            mLeaseTimeHourTextView.setText(mAllLeaseMinute + getString(R.string.bespeak_order_bespeak_time_minute));
            String price = OrderUtil.getPrice(mAllLeaseMinute, mPrices) + getString(R.string.parking_lot_operator_rmb);
            mExpectedCostTextView.setText(price);
            mSelectorSurplusTimeTextView.setText(price);
        }
    };

    /**
     * 租赁剩余时间倒计时
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimeOut > 0) {
                String str = OrderUtil.getTime(mTimeOut);
                mSurplusTimeTextView.setText(str);
                mTimeOut--;
                mHandler.postDelayed(this, 1000);
                mAddTimeRelativeLayout.setVisibility(View.VISIBLE);
                mSurplusTipTextView.setText(R.string.bespeak_order_lease_surplus);
            } else {
                try {
                    mAddTimeRelativeLayout.setVisibility(View.GONE);
                    if (mOrderState == 11) {
                        String str = OrderUtil.getTime(mTimeOut);
                        mSurplusTimeTextView.setText(str);
                        mSurplusTipTextView.setText(R.string.normal_order_lease_time_out_tip);
                        mSurplusTipTextView.setTextColor(Color.RED);
                        mSurplusTimeTextView.setTextColor(Color.RED);
                        mTimeOut--;
                        mHandler.postDelayed(this, 1000);
                    } else {
                        String str = OrderUtil.getTime(mTimeOut);
                        mSurplusTimeTextView.setText(str);
                        mSurplusTipTextView.setText(R.string.normal_order_lease_time_out_tip);
                        mSurplusTipTextView.setTextColor(Color.RED);
                        mSurplusTimeTextView.setText(R.string.normal_order_lease_time_out);
                        mSurplusTimeTextView.setTextColor(Color.RED);
                        mHandler.removeCallbacks(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 发送指令
     */
    private Runnable mSendMsgRunnable = new Runnable() {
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
     * 蓝牙超时
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        public void run() {
            if (TIME_OUT < 0) {
                mIsScanDevice = true;
                scanLeDevice(false);
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(mOpenLockRunnable);
                if (mMac != null) {
                    LeProxy.getInstance().setAutoConnect(mMac, false);
                    LeProxy.getInstance().disconnect(mMac);
                }
                mIsOnline = false;
                disDialog();
                mMac = null;
                Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_connection_time_out, Toast.LENGTH_SHORT).show();
                mHandler.removeCallbacks(this);
            } else {
                TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private String mOpenLockMsg;
    /**
     * Resends mOpenLockMsg every 500 ms with no count of its own, so mOpenLockTimeOutRunnable or a
     * device reply has to remove it.
     */
    private Runnable mOpenLockRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpenLockMsg != null) {
                LeProxy.getInstance().send(mMac, mOpenLockMsg.getBytes(), true);
                mHandler.postDelayed(this, 500);
            }
        }
    };

    private int mOpenLockTimeOut = 0;
    /**
     * Limits a lock command. Starting from 10, it decrements each second, and on the tick that
     * sees 0 (about 11 s after posting) it stops the resend loop and shows the failure toast.
     */
    private Runnable mOpenLockTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpenLockTimeOut > 0) {
                mOpenLockTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(mOpenLockRunnable);
                mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                mHandler.removeCallbacks(this);
                Toast.makeText(getApplication(), R.string.normal_order_open_lock_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Becomes true once the lock is found or the flow is stopped. It blocks scanLeDevice(true) and
     * makes mScanRunnable stop the scan. Each scan path clears it first.
     */
    private boolean mIsScanDevice;
    /**
     * Runs SCAN_PERIOD after each scan start. It stops the scan if the lock was found; otherwise
     * it calls scanLeDevice(true) again, which restarts the scan and reposts this check.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsScanDevice) {
                scanLeDevice(false);
            } else {
                scanLeDevice(true);
            }
        }
    };
    /**
     * Called for every advertisement; only the lock at mMac is acted on. The first match stops
     * scanning, resets the handshake level, and connects on the UI thread only if at least 5
     * timeout ticks remain. A link that is already open is dropped and reconnected after 5
     * seconds. A successful connect request turns on LeProxy decoding.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, final byte[] scanRecord) {
            if (mMac != null && mMac.equalsIgnoreCase(device.getAddress())) {
                mIsScanDevice = true;
                mConnectionLevel = 0;
                scanLeDevice(false);
                mHandler.removeCallbacks(mScanRunnable);
                // With fewer than 5 ticks left, the lock is found but not connected, and the
                // timeout ends the attempt.
                if (TIME_OUT >= 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDialogMsg(getString(R.string.bespeak_order_bespeak_connection_bluetooth));
                            boolean isConnection = LeProxy.getInstance().isConnected(mMac);
                            mIsParkinglockFirst = true;
                            if (!isConnection) {
                                boolean isGo = LeProxy.getInstance().connect(mMac, true, false);
                                if (isGo) {
                                    LeProxy.getInstance().setDecode(true);
                                }
                            } else {
                                LeProxy.getInstance().disconnect(mMac);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean isGo = LeProxy.getInstance().connect(mMac, true, false);
                                        if (isGo) {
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
     * Uses the adapter fetched by the most recent lock button tap, so a tap must come before any
     * scan.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            if (!mIsScanDevice) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            }
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Handles LeProxy broadcasts for the lock at mMac only. Data packets are ASCII "key:value"
     * text split on ':', so "code:400" gives key code and value 400. Any packet stops the current
     * handshake resend, and a parse failure in the data branch is caught and ignored.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if ((mMac == null) || (!address.equalsIgnoreCase(mMac)))
                return;
            switch (intent.getAction()) {
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                    try {
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        byte[] data = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                        String[] strs = new String(data).split(":");
                        // The handshake sends mac, then pwd, then con:con, then us:public. Each
                        // reply advances only from its expected level, and "ower" at level 4 moves
                        // to level 5 and sends the pending lock command.
                        switch (strs[0]) {
                            case "con":
                                if (mConnectionLevel == 3) {
                                    mConnectionLevel = 4;
                                    String msg = "us:" + "public";
                                    sendMessage(msg);
                                }
                                break;
                            case "code":
                                // The value is parsed with Integer.valueOf; codes other than the
                                // four handled here are ignored.
                                switch (Integer.valueOf(strs[1])) {
                                    case 200:
                                        if (mConnectionLevel == 2) {
                                            mConnectionLevel = 3;
                                            sendMessage("con:con");
                                        }
                                        break;
                                    case 400:
                                        if (mConnectionLevel == 1) {
                                            mConnectionLevel = 2;
                                            String msg = "pwd:" + mPassword;
                                            sendMessage(msg);
                                        }
                                        break;
                                    // Replies 401 and 201 end the attempt: the timeout is removed,
                                    // auto-connect disabled and the dialog closed, each with its
                                    // own error toast.
                                    case 401:
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mIsOnline = false;
                                        LeProxy.getInstance().setAutoConnect(address, false);
                                        disDialog();
                                        Toast.makeText(getApplication(), R.string.add_device_mac_error, Toast.LENGTH_SHORT).show();
                                        break;
                                    case 201:
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mIsOnline = false;
                                        LeProxy.getInstance().setAutoConnect(address, false);
                                        disDialog();
                                        Toast.makeText(getApplication(), R.string.add_device_password_error, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                break;
                            case "ower":
                                // Any ower packet marks the link online, even outside the
                                // handshake; the command is sent only on the step from 4 to 5.
                                mIsOnline = true;
                                if (mConnectionLevel == 4) {
                                    mConnectionLevel = 5;
                                    if (mHasOpen) {
                                        if (mIsLeaseOrder) { // 是否是租赁并开锁
                                            mIsLeaseOrder = false;
                                            // With mOrderState 11 only lock:false is sent.
                                            // Otherwise leaseNormalParkingLock runs first and
                                            // onLeaseParkingLockSuccess sends lock:false.
                                            if (mOrderState == 11) { // 只开锁
                                                mIsPlay = false;
                                                if (User.get(NormalOrderActivity.this).isParkingVoice()) {
                                                    if (mMediaPlayer != null) {
                                                        mMediaPlayer.release();
                                                    }
                                                    mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.open_parking_lock);
                                                    mMediaPlayer.start();
                                                    mMediaPlayer.seekTo(0);
                                                }
                                                setDialogMsg(getString(R.string.bespeak_order_bespeak_open_parking_lock));
                                                sendLockState("lock:false");
                                            } else { // 租赁并开锁
                                                setDialogMsg(getString(R.string.bespeak_order_bespeak_confirm_order_info));
                                                OrderUtil.leaseNormalParkingLock(NormalOrderActivity.this, mParkingId, mAllLeaseMinute + "");
                                            }
                                        } else { // 只开锁
                                            mIsPlay = false;
                                            if (User.get(NormalOrderActivity.this).isParkingVoice()) {
                                                if (mMediaPlayer != null) {
                                                    mMediaPlayer.release();
                                                }
                                                mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.open_parking_lock);
                                                mMediaPlayer.start();
                                                mMediaPlayer.seekTo(0);
                                            }
                                            setDialogMsg(getString(R.string.bespeak_order_bespeak_open_parking_lock));
                                            sendLockState("lock:false");
                                        }
                                    } else if (mHasClose) { // 锁车（结算）
                                        mIsPlay = false;
                                        if (User.get(NormalOrderActivity.this).isParkingVoice()) {
                                            if (mMediaPlayer != null) {
                                                mMediaPlayer.release();
                                            }
                                            mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.close_parking_lock);
                                            mMediaPlayer.start();
                                            mMediaPlayer.seekTo(0);
                                        }
                                        if (mIsForceLock) {
                                            setDialogMsg(getString(R.string.bespeak_order_bespeak_lock_parking_force_lock));
                                        } else {
                                            setDialogMsg(getString(R.string.bespeak_order_bespeak_lock_parking_lock));
                                        }
                                        String msg = "lock:true";
                                        if (mIsForceLock) {
                                            msg = "force:lock";
                                        }
                                        sendLockState(msg);
                                    }
                                }
                                break;
                            case "lock":
                                // Every lock report is uploaded as 1 or 0. It counts as the
                                // command's result only while mHasLockFirst is false and the state
                                // matches the pending command: false with mHasOpen, true with
                                // mHasClose.
                                mLock = Boolean.valueOf(strs[1]);
                                OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address), mLock ? "1" : "0", null, "0");
                                if (!mLock && mHasOpen && !mHasLockFirst) {
                                    if (!mIsPlay) {
                                        mIsPlay = true;
                                        if (User.get(NormalOrderActivity.this).isParkingVoice()) {
                                            // When the reported state equals the one whose success
                                            // sound last played without delay, the sound waits one
                                            // second. A new state plays at once and is stored in
                                            // mCurrentLock.
                                            if (mCurrentLock == mLock) {
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mMediaPlayer != null) {
                                                            mMediaPlayer.release();
                                                        }
                                                        mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.open_parking_lock_success);
                                                        mMediaPlayer.start();
                                                        mMediaPlayer.seekTo(0);
                                                    }
                                                }, 1000);
                                            } else {
                                                mCurrentLock = mLock;
                                                if (mMediaPlayer != null) {
                                                    mMediaPlayer.release();
                                                }
                                                mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.open_parking_lock_success);
                                                mMediaPlayer.start();
                                                mMediaPlayer.seekTo(0);
                                            }
                                        }
                                    }
                                    mHandler.removeCallbacks(mOpenLockRunnable);
                                    mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    // Unlock done. Resetting mHasLockFirst and mHasOpen turns
                                    // later false reports into plain uploads, and the dialog shows
                                    // success and closes after a second.
                                    mHasLockFirst = true;
                                    mHasOpen = false;
                                    showDialogState(R.drawable.ic_reset_success_icon, getString(R.string.normal_order_bespeak_peaking_open_success));
                                } else if (mLock && mHasClose && !mHasLockFirst) {
                                    if (!mIsPlay) {
                                        mIsPlay = true;
                                        if (User.get(NormalOrderActivity.this).isParkingVoice()) {
                                            if (mCurrentLock == mLock) {
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mMediaPlayer != null) {
                                                            mMediaPlayer.release();
                                                        }
                                                        mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.close_parking_lock_success);
                                                        mMediaPlayer.start();
                                                        mMediaPlayer.seekTo(0);
                                                    }
                                                }, 1000);
                                            } else {
                                                mCurrentLock = mLock;
                                                if (mMediaPlayer != null) {
                                                    mMediaPlayer.release();
                                                }
                                                mMediaPlayer = MediaPlayer.create(NormalOrderActivity.this, R.raw.close_parking_lock_success);
                                                mMediaPlayer.start();
                                                mMediaPlayer.seekTo(0);
                                            }
                                        }
                                    }
                                    mHandler.removeCallbacks(mOpenLockRunnable);
                                    mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mHandler.removeCallbacks(mTimeRunnable);
                                    mHasLockFirst = true;
                                    mHasClose = false;
                                    // Close done. The countdown stops, and the server is asked to
                                    // finish the order with the id from mOrderJson; the reply
                                    // arrives in onFinishOrderSuccess.
                                    String orderid = mOrderJson.optString("parkingspaceorderid");
                                    OrderUtil.normalOrderFinsh(NormalOrderActivity.this, orderid);
                                }
                                break;
                            case "bat":
                                // The battery value goes in the third argument; the other optional
                                // slots stay null.
                                OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address), null, strs[1], null);
                                break;
                            case "rssi": // 信号
                                // A signal report also marks the link online.
                                mIsOnline = true;
                                break;
                            case "park":
                                // Boolean.valueOf returns true only for "true" in any case, so any
                                // other value hides the indicator.
                                boolean hasCar = Boolean.valueOf(strs[1]);
                                if (hasCar) {
                                    mHasParkingImageView.setVisibility(View.VISIBLE);
                                } else {
                                    mHasParkingImageView.setVisibility(View.GONE);
                                }
                                break;
                            case "ver":
                                UpDataDeviceServiceUtil.upDeviceVersion(BluetoothUtil.deleteMacColon(address), strs[1]);
                                break;
                            case "oma":

                                break;
                            // The device reported a failed command. The command resend, command
                            // timeout and connection timeout stop. Codes 02, 03, 04, 11 and 12 get
                            // their own message resources and anything else the generic one. The
                            // raw code is uploaded as the fourth argument.
                            case "fail":
                                mHandler.removeCallbacks(mOpenLockRunnable);
                                mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                String msg = getString(R.string.normal_order_bespeak_peaking_close_fail);
                                if (strs[1].equalsIgnoreCase("02")) {
                                    msg = getString(R.string.normal_order_bespeak_peaking_close_fail_02);
                                } else if (strs[1].equalsIgnoreCase("03")) {
                                    msg = getString(R.string.normal_order_bespeak_peaking_close_fail_03);
                                } else if (strs[1].equalsIgnoreCase("04")) {
                                    msg = getString(R.string.normal_order_bespeak_peaking_close_fail_04);
                                } else if (strs[1].equalsIgnoreCase("11")) {
                                    msg = getString(R.string.normal_order_bespeak_peaking_close_fail_11);
                                } else if (strs[1].equalsIgnoreCase("12")) {
                                    msg = getString(R.string.normal_order_bespeak_peaking_close_fail_12);
                                }
                                showDialogState(R.drawable.ic_add_device_error_icon, msg);
                                OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address), null, null, strs[1]);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Services are discovered, so the handshake begins at level 1 by sending the lock
                // address without colons.
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    setDialogMsg(getString(R.string.bespeak_order_bespeak_confirm_bluetooth));
                    mConnectionLevel = 1;
                    String msg = "mac:" + BluetoothUtil.deleteMacColon(mMac);
                    sendMessage(msg);
                    break;
                // Link lost: the handshake resend and the command timeout stop. If mIsAuto is
                // already set, the attempt ends here; otherwise only mIsAuto is set and the
                // connection timeout keeps running.
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    mIsOnline = false;
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                    if (mIsAuto) {
                        disDialog();
                        LeProxy.getInstance().setAutoConnect(address, false);
                        mHandler.removeCallbacks(mTimeoutRunnable);
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                    } else {
                        mIsAuto = true;
                    }
                    break;
                case ".LeProxy.ACTION_GATT_CONNECTED":
                    break;
                // Connect errors and timeouts mark the link offline and reset mIsAuto, so the next
                // disconnect is tolerated once.
                case ".LeProxy.ACTION_CONNECT_ERROR":
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsOnline = false;
                    mIsAuto = false;
                    break;
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    mIsOnline = false;
                    mIsAuto = false;
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    break;
            }
        }
    };

    /**
     * System broadcasts about this lock and order. A status message for mParkingMac updates the
     * car indicator. An order message with status 12, 13 or 14 for the current order stops the
     * timers, renders the settled view as 12 and requests the details. Exceptions, such as a
     * missing extra, are caught and ignored.
     */
    private BroadcastReceiver mOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "com.dortevex.umeng.EXTRA_STATUS_DATA": // 锁的状态变化
                        // The pushed address is normalized the same way as mParkingMac before the
                        // comparison.
                        String status_mac = BluetoothUtil.addMacColon(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_MAC").toUpperCase());
                        if (status_mac.equalsIgnoreCase(mParkingMac)) {
                            int temp = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_HAS_PARKING_CAR"));
                            boolean hasCar = temp == 1;
                            if (hasCar) {
                                mHasParkingImageView.setVisibility(View.VISIBLE);
                            } else {
                                mHasParkingImageView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case "com.dortevex.umeng.EXTRA_ORDER_DATA": // 服务器订单状态变化
                        String order_staus = intent.getStringExtra("com.dortevex.umeng.EXTRA_ORDER_STATUS");
                        String orderid = intent.getStringExtra("com.dortevex.umeng.EXTRA_ORDER_ID");
                        if (order_staus.equalsIgnoreCase("12") || order_staus.equalsIgnoreCase("13") || order_staus.equalsIgnoreCase("14")) {
                            if (orderid.equalsIgnoreCase(mOrderJson.optString("parkingspaceorderid"))) {
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mHandler.removeCallbacks(mTimeRunnable);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                OrderUtil.getOrderDetails(orderid);
                                setProgressState(12, mOrderJson);
                                setStateInfo(3);
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The actions added here must match the strings mLocalReceiver switches on.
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
}
