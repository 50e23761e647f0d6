/*
 * Runs the screen for a reserve-then-lease order on one parking space. With no order, the user
 * picks reservation and lease minutes and sees a price quote. With an order, setProgressState
 * renders progress, countdown and actions from the order JSON's orderprocess value. Server calls
 * go through OrderUtil and ServiceApi, and results return through the OrderState callbacks
 * implemented here, most of which switch to the UI thread first. Lock actions reach the parking
 * lock over Bluetooth LE through LeProxy: a scan finds the MAC, a mac/pwd/con/us handshake raises
 * mConnectionLevel to 5, and only then are lock commands repeated until a reply arrives or a
 * mHandler timer gives up.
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
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.dortevex.cloudpark.device.DeviceMetaData;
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
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity registers itself with OrderUtil.setBespeakOrderState(this) in onCreate and clears
 * it in onDestroy and on back, so it receives the OrderState callbacks only while it is alive. The
 * callbacks may arrive off the UI thread, which is why nearly every override wraps its view work
 * in runOnUiThread. Order state, Bluetooth progress and timers are all plain fields shared between
 * click handlers, callbacks, broadcast receivers and Runnables, all of which run on the main
 * looper.
 */
public class BespeakOrderActivity extends BaseActivity implements View.OnClickListener, OrderUtil.OrderState {

    /**
     * Shown in place of the progress row only for cancelled (4) and auto-released (5) orders;
     * setProgressState toggles the two layouts in opposite directions.
     */
    private LinearLayout mOrderErrorLinearlayout;
    private LinearLayout mOrderProcessLinearLayout;

    /**
     * Step icons for the four-stage progress row; setStateInfo sets the icon of every stage up to
     * the requested one, so stage 3 also marks icons 1 and 2.
     */
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private ImageView mImageView4;

    /**
     * Connector bars between the progress icons; setStateInfo paints mView1 from stage 2, mView2
     * from stage 3 and mView3 only at stage 4.
     */
    private View mView1;
    private View mView2;
    private View mView3;

    private TextView mStartStateTextView; //预订开始
    private TextView mBespeakSuccessStateTextView;//预约成功
    private TextView mLeaseSussessStateTextView;//开锁成功
    private TextView mSettlementStateTextView;//结算

    private TextView mBespeakSuccessStateTimeTextView;//预约时间
    private TextView mLeaseSussessStateTimeTextView;//开锁成功时间


    /**
     * Filled in onParkinglockInfoSuccess by joining the lot name, building, floor and region with
     * tab characters.
     */
    private TextView mAddressTextView;
    private ImageView mMapNavigationImageView;//地图导航
    private TextView mNumberTextView;
    private ImageView mIndoorNavigationImageView;//室内导航
    private LinearLayout mNavigationSwitchLinearLayout;
    /**
     * Its container is made INVISIBLE rather than GONE for finished states, so the row keeps its
     * space in the layout.
     */
    private CheckBox mNavigationSwitch;
    private ImageView mOrderErrorImageView;
    private TextView mOrderErrorTextView;
    /**
     * Unlock button; visible only while leasing (state 2), and its click either sends "lock:false"
     * to an online lock or starts the scan and handshake first.
     */
    private RelativeLayout mOpenLockRelativeLayout;//开锁
    private ImageView mHasParkingImageView;
    /**
     * Force-lock button; shown in state 2 and hidden otherwise, and its click only acts when
     * orderprocess is 2 or 11.
     */
    private RelativeLayout mForceRelativeLayout;//强制锁止
    /**
     * Entry point for syncing the order to a phone holder; every branch of setProgressState hides
     * it, and its click only proceeds when mOrderState is 1.
     */
    private RelativeLayout mPhoneholderRelativeLayout;

    /**
     * Holds the lock code from the parking info; onRightButtonClick forwards its trimmed text to
     * the fault page only when it is not empty.
     */
    private TextView mCodeTextView;
    private TextView mTypeTextView;
    private TextView mOpentimeTextView;

    /**
     * Dimension fields show the server values divided by 100 with an "m" suffix, so a length of
     * 520 shows as "5.2m".
     */
    private TextView mLengthTextView;
    private TextView mWidthTextView;
    private TextView mHeightTextView;

    private LinearLayout mChargingPileLinearLayout;
    private TextView mChargingPileTextView;

    //进入页面选择预约、租赁时间
    private LinearLayout mSelectorTimeLinearLayout;
    /**
     * The pickers hold string arrays from resources, and each listener turns the chosen string
     * back into an int, so each array entry must parse as a whole number.
     */
    private NumberPickerView mBespeakNumberPickerView;
    private NumberPickerView mLeaseHourNumberPickerView;
    private NumberPickerView mLeaseMinuteNumberPickerView;
    /**
     * Despite its name, each picker listener writes the same estimated price text here as into
     * mExpectedCostTextView.
     */
    private TextView mSelectorSurplusTimeTextView;

    //确认预约、租赁时间
    private LinearLayout mTimeNormalLinearLayout;
    private TextView mDetailsBespeakTimeTextView;//预约开始日期
    private TextView mBespeakTimeTextView;//预约时间
    private TextView mLeaseTimeHourTextView;//租赁时间--小时
    private TextView mLeaseTimeHourTipTextView;
    private TextView mLeaseTimeMinuteTextView;//租赁时间--分钟
    private TextView mLeaseTimeMinuteTipTextView;
    private TextView mSettlementTextView;//结算结果，多次改变
    private TextView mBespeakSurplusTipTextView;//预订倒计时提示
    private TextView mBespeakSurplusTimeTextView;//倒计时

    /**
     * Extend-time button; shown in state 2 only while rentexpireperiod is positive, and hidden by
     * mTimeRunnable once the countdown reaches zero.
     */
    private RelativeLayout mAddTimeRelativeLayout;//延长时间
    private TextView mExpectedCostTipTextView;
    private TextView mExpectedCostTextView;
    private LinearLayout mButtonLinearLayout;
    /**
     * Serves two roles: with no order it reads as start-reservation (set in state 0) and runs the
     * booking checks; with an order it cancels the reservation.
     */
    private Button mCancelBespeakButton;//取消预约
    /**
     * Its label and action depend on state: in state 1 it starts lease settlement by unlocking, in
     * state 2 or 11 it locks the space and settles.
     */
    private Button mSettlementButton;//结算

    private TextView mChangeBespeakTextView;
    private LinearLayout mChangeBespeakLinearLayout;
    private ListViewForScrollView mListView; //详情
    private ListViewForScrollView mBespeakListView;
    private ScrollView mScrollView;
    /**
     * Replaced wholesale in onParkinglockInfoSuccess by OrderUtil.getDesc, then handed to mAdapter
     * through setDescList.
     */
    private List<String> mDescList = new ArrayList<String>();
    /**
     * Appended to in onBeasePriceSuccess, one "period minutes, price yuan" line per entry of the
     * reservation price array.
     */
    private List<String> mBespeakList = new ArrayList<String>();
    private DescAdapter mAdapter;
    private DescAdapter mBespeakAdapter;

    /**
     * Set false before a location request and true once a map intent is fired, so
     * onLocationSuccess launches navigation only once per menu choice.
     */
    private boolean mIsStartMap;
    /**
     * Picks the branch in onLocationSuccess: true for the first action-sheet map option, false for
     * the second.
     */
    private boolean mIsBaidu;

    /**
     * Comes from the launching intent and is reused for the parking lookup, the booking request,
     * indoor navigation and the fault report.
     */
    private String mParkingId;//停车位ID
    private String mParkingLotId;//停车场ID
    private String mMapId;
    private String mParkingName;

    /**
     * Epoch-millisecond text from appointmentstarttime; setProgressState parses it with
     * Long.valueOf to build the date shown for every non-zero state.
     */
    private String mAppointmentStartTime;//预约开始时间
    /**
     * Shown as text in mBespeakTimeTextView and parsed with Double.valueOf for the progress row,
     * so it must hold a numeric string.
     */
    private String mAppointmentDuration;
    private String mAppointmentCost;//预约消费金额
    /**
     * Parsed with Integer.valueOf and split by OrderUtil.getTimes into hours and minutes. For
     * states 3 and 7 it is recomputed from the rent start and end timestamps.
     */
    private String mLeaseduration;//租赁时长分钟
    /**
     * Projected cost while the order runs; for states 3, 4, 5 and 7 it is replaced with
     * actualtotalcost before display.
     */
    private String mAllCost;
    private String mLeaseStartTime;
    private String mLeaseEndTime; //租赁到期时间

    private String mOrderId;//订单ID
    /**
     * Mirrors the last state passed to setProgressState. mTimeRunnable reads it to keep counting
     * past zero while leasing, and the handshake reads it to choose between a plain unlock and
     * lease settlement.
     */
    private int mOrderState;//订单状态
    /**
     * Null means no current order. The start button then books instead of cancelling, and
     * onParkinglockInfoSuccess may warn about a missing lock code.
     */
    private JSONObject mOrderJson;//订单
    /**
     * True only from the start-reservation click until the next onOrderInfoSuccess. That callback
     * then acts as a has-an-order check before booking, not as a screen refresh.
     */
    private boolean hasBespeakOrder; //预约

    /**
     * Derived from phoneholdersync in setProgressState and flipped in onOrderPhoneHolderSuccess.
     * While true, cancelling goes through the phone holder "order:del" exchange, not straight to
     * the server.
     */
    private boolean mHasBindPhoneHolde;//订单是否已同步到魔夹

    /**
     * Zero until the reservation picker is moved; the start button refuses to book while it is
     * zero or less.
     */
    private int mAllBespeaMinute;


    /**
     * Always mLeaseHour * 60 + mLeaseMinute, recomputed by either lease picker listener.
     */
    private int mAllLeaseMinute; //租赁分钟数


    private int mLeaseHour;//租赁时间--小时
    private int mLeaseMinute;//租赁时间--分钟

    /**
     * Recomputes the quote when the reservation picker moves. The quote is the reservation price
     * alone until a lease length exists, then the reservation price plus the lease price from
     * mPrices, added through OrderUtil.add.
     */
    private NumberPickerView.OnValueChangeListener mBespeakTimeValueChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            // newVal is a picker position, so subtracting the minimum value gives the array index.
            // With displayed values {"15","30","60"}, min 0 and newVal 1, the chosen reservation
            // is 30 minutes.
            mAllBespeaMinute = Integer.valueOf(content[newVal - picker.getMinValue()]);
            mBespeakTimeTextView.setText(mAllBespeaMinute + getString(R.string.bespeak_order_bespeak_time_minute));
            // A lease price is only added once the lease pickers have produced a positive total,
            // so the first quote after choosing a reservation alone is the reservation price only.
            if (mAllLeaseMinute > 0) {
                String price = "" + OrderUtil.add(OrderUtil.getBeasePrice(mAllBespeaMinute, mBesaePriceJsonArray), OrderUtil.getPrice(mAllLeaseMinute, mPrices));
                price += getString(R.string.parking_lot_operator_rmb);
                mExpectedCostTextView.setText(price);
                mSelectorSurplusTimeTextView.setText(price);
            } else {
                String price = "" + OrderUtil.getBeasePrice(mAllBespeaMinute, mBesaePriceJsonArray);
                price += getString(R.string.parking_lot_operator_rmb);
                mExpectedCostTextView.setText(price);
                mSelectorSurplusTimeTextView.setText(price);
            }

        }
    };
    /**
     * Recomputes the lease total and quote when the hour picker moves, keeping the last chosen
     * minute part.
     */
    private NumberPickerView.OnValueChangeListener mLeaseTimeHourValueChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            mLeaseHour = Integer.valueOf(content[newVal - picker.getMinValue()]);
            // Hours and minutes live in separate fields, so either picker can rebuild the total;
            // choosing 2 hours with 15 minutes already picked gives 135 minutes.
            mAllLeaseMinute = mLeaseHour * 60 + mLeaseMinute;
            mLeaseTimeHourTextView.setText(mAllLeaseMinute + getString(R.string.bespeak_order_bespeak_time_minute));

            // Mirrors the reservation listener: both prices are summed only when a reservation
            // length has already been picked.
            if (mAllBespeaMinute > 0) {
                String price = "" + OrderUtil.add(OrderUtil.getBeasePrice(mAllBespeaMinute, mBesaePriceJsonArray), OrderUtil.getPrice(mAllLeaseMinute, mPrices));
                price += getString(R.string.parking_lot_operator_rmb);
                mExpectedCostTextView.setText(price);
                mSelectorSurplusTimeTextView.setText(price);
            } else {
                String price = "" + OrderUtil.getPrice(mAllLeaseMinute, mPrices);
                price += getString(R.string.parking_lot_operator_rmb);
                mExpectedCostTextView.setText(price);
                mSelectorSurplusTimeTextView.setText(price);
            }

        }
    };
    /**
     * Same as the hour listener, but driven by the minute picker; e.g. 1 hour then 45 minutes
     * gives 105.
     */
    private NumberPickerView.OnValueChangeListener mLeaseTimeMinuteValueChangeListener = new NumberPickerView.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            String[] content = picker.getDisplayedValues();
            mLeaseMinute = Integer.valueOf(content[newVal - picker.getMinValue()]);
            mAllLeaseMinute = mLeaseHour * 60 + mLeaseMinute;
            mLeaseTimeHourTextView.setText(mAllLeaseMinute + getString(R.string.bespeak_order_bespeak_time_minute));

            if (mAllBespeaMinute > 0) {
                String price = "" + OrderUtil.add(OrderUtil.getBeasePrice(mAllBespeaMinute, mBesaePriceJsonArray), OrderUtil.getPrice(mAllLeaseMinute, mPrices));
                price += getString(R.string.parking_lot_operator_rmb);
                mExpectedCostTextView.setText(price);
                mSelectorSurplusTimeTextView.setText(price);
            } else {
                String price = "" + OrderUtil.getPrice(mAllLeaseMinute, mPrices);
                price += getString(R.string.parking_lot_operator_rmb);
                mExpectedCostTextView.setText(price);
                mSelectorSurplusTimeTextView.setText(price);
            }
        }
    };


    /**
     * Last command given to sendLockState. mOpenLockRunnable resends it every 500 ms until that
     * Runnable is removed by a lock reply, a failure, a timeout or teardown.
     */
    private String mOpneLockMsg;//开锁消息

    /**
     * Replaced by each showDialog call, so disDialog and setDialogMsg always act on the most
     * recently shown dialog.
     */
    private MyProgressDialog mMyProgressDialog;

    /**
     * Starts as the device clock in onCreate and is replaced by the server timestamp once
     * getCurrentTime answers. getTime uses it to pick which weekday's opening hours to show.
     */
    private long mTimestamp; //时间戳 毫秒

    /**
     * Minute-precision format used for the reservation start date shown in the details block.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Second-precision format used only to turn rent start and end milliseconds into the strings
     * passed to OrderUtil.getTimeOut.
     */
    private SimpleDateFormat mFormatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private double mParkingLatitude;
    private double mParkingLongitude;


    /**
     * Taken from the launching intent, where the missing-value default is -1; the start button
     * refuses to book while it is -1. If the extra is absent altogether, the field keeps its
     * default of 0.
     */
    private int mEndHour;//开放时间，取小时，如23

    /**
     * Remaining seconds of the reservation (state 1) or lease (state 2), counted down once a
     * second by mTimeRunnable and also sent to a phone holder as the "advantime" value.
     */
    private int mTimeOut;// 单位秒Second
    private Handler mHandler = new Handler();
    /**
     * Ticks once a second while posted. It shows the remaining time, and at zero it either keeps
     * counting into negative values during a lease or expires the reservation.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimeOut > 0) {
                String time = OrderUtil.getTime(mTimeOut);
                mBespeakSurplusTimeTextView.setText(time);
                mTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                mAddTimeRelativeLayout.setVisibility(View.GONE);
                // In the lease state the countdown does not stop at zero: mTimeOut goes negative
                // and OrderUtil.getTime of that value keeps being displayed every second.
                if (mOrderState == 2) {
                    String time = OrderUtil.getTime(mTimeOut);
                    mBespeakSurplusTimeTextView.setText(time);
                    mTimeOut--;
                    mHandler.postDelayed(this, 1000);
                } else {
                    // For a reservation, reaching zero means it lapsed. The order JSON is marked
                    // with zero remaining time, the screen switches to the auto-released view (5),
                    // and the order is fetched again so the server state can replace the local
                    // guess.
                    try {
                        //预订时间超时，预订释放
                        mOrderJson.put("appointmentexpireperoid", 0);
                        setProgressState(5, mOrderJson);
                        OrderUtil.getCurrentOrderInfo(BespeakOrderActivity.this);
                        mHandler.removeCallbacks(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Separate handler that only posts mCancelRunnable.
     */
    private Handler mOrderHandler = new Handler();

    /**
     * Keeps resending mOpneLockMsg to the lock every 500 ms while it is non-null; the loop ends
     * only when mOpenLockRunnable is removed from mHandler.
     */
    private Runnable mOpenLockRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpneLockMsg != null) {
                LeProxy.getInstance().send(mMac, mOpneLockMsg.getBytes(), true);
                mHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Seconds left before a lock or unlock command is given up; set to 10 before each command is
     * sent to an online lock.
     */
    private int mOpenLockTimeOut;

    /**
     * One-second watchdog for lock commands. When mOpenLockTimeOut runs out, it stops the resend
     * loop and shows the open-lock failure toast. With the usual value of 10 it gives up roughly
     * 11 seconds after being posted.
     */
    private Runnable mOpenLockTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpenLockTimeOut > 0) {
                mOpenLockTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(mOpenLockRunnable);
                mHandler.removeCallbacks(this);
                Toast.makeText(getApplication(), R.string.normal_order_open_lock_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    //发送消息

    private String mSendMsg; //发送蓝牙消息
    /**
     * Remaining sends for the current handshake or phone holder message; sendMessage and
     * sendOrderMessage both reset it to 10.
     */
    private int mSendTimeOut; //发送蓝牙超时
    /**
     * Resends mSendMsg to the lock every 20 ms while mSendTimeOut is positive. With 10 sends it
     * covers about 180 ms, and any reply from the lock removes it early in the data branch of
     * mLocalReceiver.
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
     * Same resend loop aimed at the phone holder address at 500 ms intervals, so 10 sends span
     * about 4.5 seconds. A matching reply in mOrderReceiver removes it and queues the next message
     * of the exchange.
     */
    private Runnable mOrderSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSendTimeOut > 0) {
                if (mSendMsg != null) {
                    LeProxy.getInstance().send(mPhoneHolderMac, mSendMsg.getBytes(), true);
                }
                mSendTimeOut--;
                mHandler.postDelayed(this, 500);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };


    /**
     * Fetched from BluetoothManager on each lock-related click and used by scanLeDevice, so a scan
     * can only start after one of those clicks.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Milliseconds between scan restarts, scheduled through mScanRunnable.
     */
    private final int SCAN_PERIOD = 5000;
    //连接超时
    private int TIME_OUT = 30;//单位：秒
    /**
     * Static, so the lock address is shared by every instance of this activity and readable from
     * other classes. It is set with colons and uppercase from the order's parkinglockmac on each
     * lock click, and cleared on timeout and teardown.
     */
    public static String mMac; //车位锁MAC
    //开锁结果
    private boolean mHasOpen;//开锁
    /**
     * mHasOpen and mHasClose choose what the handshake does on reaching level 5, and they decide
     * which "lock" report counts as success. Each action sets one and clears the other before
     * starting.
     */
    private boolean mHasClose;//关锁；

    /**
     * Handshake ladder with the lock: 0 after the scan match, 1 after services are discovered (mac
     * sent), 2 after code 400 (pwd sent), 3 after code 200 (con sent), 4 after the con reply (us
     * sent), 5 after the bound reply. Each step checks the previous level, so repeated or
     * out-of-order replies are ignored.
     */
    private int mConnectionLevel;//蓝牙连接状态
    /**
     * True after the lock answers the handshake or reports rssi, and false on any disconnect,
     * error or rejected credentials. Lock clicks use it to decide between sending at once and
     * rescanning.
     */
    private boolean mIsOnline;

    /**
     * Cleared before each lock command and set by the first matching lock report, so the success
     * sound plays at most once per command.
     */
    private boolean mIsPlay;

    /**
     * Last reported lock state, parsed from "lock:true" or "lock:false".
     */
    private boolean mLock;//车位锁锁止状态
    private boolean mCurrentLock;//上一个车位锁锁止状态

    /**
     * Stops the scan loop once true. It is set when the lock is seen or the connection timer
     * expires, and cleared by the unlock and lease-settle clicks before a new scan.
     */
    private boolean mIsScanDevice;//是否正在扫描设备
    /**
     * Reset to false by sendLockState and set true by the first accepted lock report, so later
     * repeated reports of the same state do not trigger a second success or a second finishOrder.
     */
    private boolean mHasLockFirst;//false, 为开锁后第一次上送状态；true，其他情况
    /**
     * Lock password from the device info record; it is sent as "pwd:" when the lock answers the
     * mac step with code 400.
     */
    private String mPassword; //车位锁密码

    //扫描超时

    private Runnable mTimeoutRunnable = new Runnable() {
        // Connection watchdog, ticking each second from TIME_OUT. Starting at 30, it gives up when
        // the value drops below zero, about 32 seconds after the first post. It then stops
        // scanning, resending and lock timers, disconnects the lock, clears mMac and reports a
        // timeout.
        @Override
        public void run() {
            if (TIME_OUT < 0) {//超时
                mIsScanDevice = true;
                scanLeDevice(false);
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mOpenLockRunnable);
                mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                if (mMac != null) {
                    LeProxy.getInstance().disconnect(mMac);
                }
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

    /**
     * Scan results arrive here for every nearby device, and only the one whose address matches
     * mMac is acted on. Scanning stops at the first match so the connection attempt is not
     * disturbed.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mMac != null && mMac.equalsIgnoreCase(device.getAddress())) {
                mIsScanDevice = true;
                mConnectionLevel = 0;
                scanLeDevice(false);
                mHandler.removeCallbacks(mScanRunnable);
                // A match found with fewer than 5 seconds left on the connection watchdog is
                // ignored for connecting: scanning has already stopped and the watchdog will end
                // the attempt.
                if (TIME_OUT >= 5) {//判断有效搜索到车位锁，大于进行有效连接，小于属于无效连接
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDialogMsg(getString(R.string.bespeak_order_bespeak_connection_bluetooth));

                            // An already-open link is dropped and reopened after 5 seconds. The
                            // handshake runs only after a fresh service discovery, and
                            // mConnectionLevel has just been reset to 0.
                            boolean flag = LeProxy.getInstance().isConnected(mMac);
                            mIsParkinglockFirst = true;
                            if (flag == false) {
                                boolean connect = LeProxy.getInstance().connect(mMac, true, false);
                                if (connect) {
                                    // Decoding is switched on only after a connect call that
                                    // returns true.
                                    LeProxy.getInstance().setDecode(true);
                                }
                            } else {
                                LeProxy.getInstance().disconnect(mMac);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean connect = LeProxy.getInstance().connect(mMac, true, false);
                                        if (connect) {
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
     * Runs SCAN_PERIOD after each scan start. It either stops scanning once the lock was found or
     * timed out, or calls scanLeDevice(true) again, which restarts the scan and schedules itself
     * for another round.
     */
    private Runnable mScanRunnable = new Runnable() {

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
     * Holds one sound at a time; each new prompt releases the previous player first, and onDestroy
     * releases the last one.
     */
    private MediaPlayer mMediaPlayer;


    //取消预约
    private int mCancelOrderTimeOut;//取消预约时长单位秒
    /**
     * Watchdog for phone holder sync and cancel. It counts mCancelOrderTimeOut down once a second
     * and, on reaching zero, closes the progress dialog and shows a sync-timeout toast.
     */
    private Runnable mCancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCancelOrderTimeOut > 0) {
                mHandler.postDelayed(this, 1000);
                mCancelOrderTimeOut--;
            } else {
                disDialog();
                Toast.makeText(getApplication(), "同步订单超时，确认魔夹是否连接", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Reads the parking id, optional order JSON and end hour from the intent, builds the views,
     * then shows either the booking pickers (no order) or the order's state, with its countdown
     * started. It then resets the Bluetooth flags, registers for OrderUtil callbacks, asks for
     * reservation prices and parking details, and registers both receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bespeak_order);
        setToolBarTitle(R.string.bespeak_order_title);
        // The device time is only a fallback until getCurrentTime returns the server timestamp
        // used to pick the weekday's opening hours.
        mTimestamp = System.currentTimeMillis();
        getCurrentTime();
        // A malformed order JSON extra is caught here, leaving mOrderJson null, so the screen
        // falls back to the new-booking view.
        try {
            mParkingId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");
            if (getIntent().hasExtra("com.dortevex.EXTRA_ORDER_INFO")) {
                mOrderJson = new JSONObject(getIntent().getStringExtra("com.dortevex.EXTRA_ORDER_INFO"));
            }
            if (getIntent().hasExtra("com.dortevex.EXTRA_END_HOUR")) {
                mEndHour = getIntent().getIntExtra("com.dortevex.EXTRA_END_HOUR", -1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Adapters are created before initView because initView attaches them to the two list
        // views.
        mAdapter = new DescAdapter(this, mDescList);
        mBespeakAdapter = new DescAdapter(this, mBespeakList);
        mHasBindPhoneHolde = false;
        initView();
        if (mOrderJson != null) {
            int state = mOrderJson.optInt("orderprocess");
            // A reservation countdown only starts while seconds remain; otherwise setProgressState
            // shows the stored remaining time without ticking.
            if (state == 1) {//显示预约倒计时
                mTimeOut = mOrderJson.optInt("appointmentexpireperoid");
                if (mTimeOut > 0) {
                    //启动倒计时
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.postDelayed(mTimeRunnable, 1000);
                }
            } else if (state == 2) {
                // A lease always starts the timer, because mTimeRunnable keeps counting past zero
                // in state 2. The else branch adds the red overdue styling for a lease that has
                // already run out.
                mTimeOut = mOrderJson.optInt("rentexpireperiod");
                if (mTimeOut > 0) {
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.postDelayed(mTimeRunnable, 1000);
                } else {
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.postDelayed(mTimeRunnable, 1000);
                    //设置租赁超时界面
                    mBespeakSurplusTipTextView.setTextColor(0xffff0000);
                    mBespeakSurplusTipTextView.setText(R.string.normal_order_lease_time_out_tip);
                    mBespeakSurplusTimeTextView.setText(OrderUtil.getTime(mTimeOut));
                    mBespeakSurplusTimeTextView.setTextColor(0xffff0000);
                }

            }
            // Runs after the timers are posted, so it renders the same mTimeOut the countdown
            // uses.
            setProgressState(state, mOrderJson);
        } else {
            mHasBindPhoneHolde = false;
            setProgressState(0, null);
        }
        // Flags are reset after setProgressState, so a freshly opened screen never continues a
        // lock action from an earlier visit.
        hasBespeakOrder = false;
        mHasLockFirst = false;
        mHasOpen = false;
        mHasClose = false;
        mIsOnline = false;
        mIsForceLock = false;
        // Registers this activity as the receiver of OrderUtil results; it must be cleared again
        // on exit, as onDestroy and the back key do.
        OrderUtil.setBespeakOrderState(this);
        OrderUtil.getLeaseBeasePrice();//获取预约分钟价格
        OrderUtil.getParkingOnId(mParkingId);


        //注册指令接收广播
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mLocalReceiver, makeFilter());


        //注册订单广播
        IntentFilter orderFilter = new IntentFilter();
        // Order status pushes, lock status pushes and phone holder replies are all handled by
        // mOrderReceiver; this receiver is system-wide, unlike the LeProxy one.
        orderFilter.addAction("com.dortevex.umeng.EXTRA_ORDER_DATA");
        orderFilter.addAction("com.dortevex.umeng.EXTRA_STATUS_DATA");
        orderFilter.addAction("com.dortevex.cloudpark.EXTRA_PHONEHOLDER_ORDER_DATA");
        registerReceiver(mOrderReceiver, orderFilter);
    }

    /**
     * Only the first grant result is checked: if it is granted, the map chooser opens; otherwise a
     * toast asks for location permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selsetorNav();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_open_location_permission, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the fault page with the order id when an order exists, the displayed lock code when it
     * is not empty, and always the parking id.
     */
    @Override
    protected void onRightButtonClick(View view) {
        super.onRightButtonClick(view);
        Intent intent = new Intent(this, FaultActivity.class);
        if (mOrderJson != null) {
            intent.putExtra("com.dortevex.EXTRA_ORDER_ID", mOrderJson.optString("parkingspaceorderid"));
        }
        String number = mCodeTextView.getText().toString().trim();
        if (!TextUtils.isEmpty(number)) {
            intent.putExtra("com.dortevex.EXTRA_PARKING_ID", number);
        }
        intent.putExtra("com.dortevex.EXTRA_PARKING_LOTID", mParkingId);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Stops every timer and resend loop, drops the lock link, releases the sound player, ends any
     * scan and unregisters the OrderUtil listener and both receivers. Anything left posted would
     * otherwise keep running against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mOpenLockRunnable);
        mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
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
        mOrderHandler.removeCallbacks(mCancelRunnable);
        mHandler.removeCallbacks(mCancelRunnable);
        mHandler.removeCallbacks(mScanRunnable);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        OrderUtil.setBespeakOrderState(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mOrderReceiver);
    }

    /**
     * The back key does most of the onDestroy cleanup, then finishes, returning true so the
     * default back handling does not run as well. The system receiver is left for onDestroy to
     * unregister.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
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
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Binds every view, wires the click listener to the action views, attaches the two description
     * adapters, and loads the three pickers from string array resources before setting their
     * change listeners.
     */
    private void initView() {
        mOrderErrorLinearlayout = (LinearLayout) findViewById(R.id.orderErrorLinearlayout);
        mOrderErrorImageView = (ImageView) findViewById(R.id.orderErrorImageView);
        mOrderErrorTextView = (TextView) findViewById(R.id.orderErrorTextView);
        mOrderProcessLinearLayout = (LinearLayout) findViewById(R.id.orderProcessLinearLayout);

        mImageView1 = (ImageView) findViewById(R.id.imageView1);
        mImageView2 = (ImageView) findViewById(R.id.imageView2);
        mImageView3 = (ImageView) findViewById(R.id.imageView3);
        mImageView4 = (ImageView) findViewById(R.id.imageView4);

        mView1 = findViewById(R.id.view1);
        mView2 = findViewById(R.id.view2);
        mView3 = findViewById(R.id.view3);

        mStartStateTextView = (TextView) findViewById(R.id.startStateTextView);
        mBespeakSuccessStateTextView = (TextView) findViewById(R.id.bespeakSuccessStateTextView);
        mLeaseSussessStateTextView = (TextView) findViewById(R.id.leaseSussessStateTextView);
        mSettlementStateTextView = (TextView) findViewById(R.id.settlementStateTextView);
        mBespeakSuccessStateTimeTextView = (TextView) findViewById(R.id.bespeakSuccessStateTimeTextView);
        mLeaseSussessStateTimeTextView = (TextView) findViewById(R.id.leaseSussessStateTimeTextView);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mMapNavigationImageView = (ImageView) findViewById(R.id.mapNavigationImageView);
        mNumberTextView = (TextView) findViewById(R.id.numberTextView);
        mIndoorNavigationImageView = (ImageView) findViewById(R.id.indoorNavigationImageView);
        mNavigationSwitchLinearLayout = (LinearLayout) findViewById(R.id.navigationSwitchLinearLayout);
        mNavigationSwitch = (CheckBox) findViewById(R.id.navigationSwitch);
        mCodeTextView = (TextView) findViewById(R.id.codeTextView);
        mTypeTextView = (TextView) findViewById(R.id.typeTextView);
        mOpentimeTextView = (TextView) findViewById(R.id.opentimeTextView);
        mLengthTextView = (TextView) findViewById(R.id.lengthTextView);
        mWidthTextView = (TextView) findViewById(R.id.widthTextView);
        mHeightTextView = (TextView) findViewById(R.id.heightTextView);
        mChargingPileLinearLayout = (LinearLayout) findViewById(R.id.chargingPileLinearLayout);
        mChargingPileTextView = (TextView) findViewById(R.id.chargingPileTextView);

        mSelectorTimeLinearLayout = (LinearLayout) findViewById(R.id.selectorTimeLinearLayout);
        mDetailsBespeakTimeTextView = (TextView) findViewById(R.id.detailsBespeakTimeTextView);
        mBespeakNumberPickerView = (NumberPickerView) findViewById(R.id.bespeakTimePicker);
        mLeaseHourNumberPickerView = (NumberPickerView) findViewById(R.id.leaseHourTimePicker);
        mLeaseMinuteNumberPickerView = (NumberPickerView) findViewById(R.id.leaseMinuteTimePicker);
        mSelectorSurplusTimeTextView = (TextView) findViewById(R.id.selectorSurplusTimeTextView);

        mTimeNormalLinearLayout = (LinearLayout) findViewById(R.id.timeNormalLinearLayout);
        mSettlementTextView = (TextView) findViewById(R.id.settlementTextView);

        mBespeakTimeTextView = (TextView) findViewById(R.id.bespeakTimeTextView);
        mLeaseTimeHourTextView = (TextView) findViewById(R.id.leaseTimeHourTextView);
        mLeaseTimeHourTipTextView = (TextView) findViewById(R.id.leaseTimeHourTipTextView);
        mLeaseTimeMinuteTextView = (TextView) findViewById(R.id.leaseTimeMinuteTextView);
        mLeaseTimeMinuteTipTextView = (TextView) findViewById(R.id.leaseTimeMinuteTipTextView);
        mBespeakSurplusTipTextView = (TextView) findViewById(R.id.bespeakSurplusTipTextView);
        mBespeakSurplusTimeTextView = (TextView) findViewById(R.id.bespeakSurplusTimeTextView);

        mAddTimeRelativeLayout = (RelativeLayout) findViewById(R.id.addTimeRelativeLayout);
        mOpenLockRelativeLayout = (RelativeLayout) findViewById(R.id.openLockRelativeLayout);
        mHasParkingImageView = (ImageView) findViewById(R.id.hasParkingImageView);

        mExpectedCostTipTextView = (TextView) findViewById(R.id.expectedCostTipTextView);
        mExpectedCostTextView = (TextView) findViewById(R.id.expectedCostTextView);
        mListView = (ListViewForScrollView) findViewById(R.id.listview);
        mChangeBespeakLinearLayout = (LinearLayout) findViewById(R.id.changeBespeakLinearLayout);
        mChangeBespeakTextView = (TextView) findViewById(R.id.changeBespeakTextView);
        mBespeakListView = (ListViewForScrollView) findViewById(R.id.bespeakListView);
        mButtonLinearLayout = (LinearLayout) findViewById(R.id.buttonLinearLayout);
        mForceRelativeLayout = (RelativeLayout) findViewById(R.id.forceRelativeLayout);
        mCancelBespeakButton = (Button) findViewById(R.id.cancelBespeakButton);
        mSettlementButton = (Button) findViewById(R.id.settlementButton);
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        mPhoneholderRelativeLayout = (RelativeLayout) findViewById(R.id.phoneholderRelativeLayout);

        mMapNavigationImageView.setOnClickListener(this);
        mIndoorNavigationImageView.setOnClickListener(this);
        mForceRelativeLayout.setOnClickListener(this);
        mCancelBespeakButton.setOnClickListener(this);
        mSettlementButton.setOnClickListener(this);
        mAddTimeRelativeLayout.setOnClickListener(this);
        mOpenLockRelativeLayout.setOnClickListener(this);
        mPhoneholderRelativeLayout.setOnClickListener(this);
        mChangeBespeakLinearLayout.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        mBespeakListView.setAdapter(mBespeakAdapter);

        String[] bespeakTime = getResources().getStringArray(R.array.bespeak_time);
        String[] leaseHourTime = getResources().getStringArray(R.array.lease_hour_time);
        String[] leaseMinuteTime = getResources().getStringArray(R.array.lease_hour_minute);

        // Displayed values must be set before the listeners are attached; the listeners index into
        // getDisplayedValues on every change.
        mBespeakNumberPickerView.refreshByNewDisplayedValues(bespeakTime);
        mLeaseHourNumberPickerView.refreshByNewDisplayedValues(leaseHourTime);
        mLeaseMinuteNumberPickerView.refreshByNewDisplayedValues(leaseMinuteTime);

        mBespeakNumberPickerView.setOnValueChangedListener(mBespeakTimeValueChangeListener);
        mLeaseHourNumberPickerView.setOnValueChangedListener(mLeaseTimeHourValueChangeListener);
        mLeaseMinuteNumberPickerView.setOnValueChangedListener(mLeaseTimeMinuteValueChangeListener);
    }

    /**
     * Dispatches all screen actions. Lock-related actions first read the lock MAC from the order
     * and require Bluetooth to be on. They then either talk to an already bound lock directly or
     * start the device-info, scan and handshake path under the 30-second watchdog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forceRelativeLayout: {
                try {
                    int orderState = mOrderJson.optInt("orderprocess");
                    // The server MAC is uppercased and given colons so it compares with the
                    // addresses reported by scans and LeProxy broadcasts.
                    mMac = BluetoothUtil.addMacColon(mOrderJson.optString("parkinglockmac").toUpperCase());
                    BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bm.getAdapter();
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // Force lock is only offered while the order is leasing (2) or in state
                        // 11; other states ignore the click.
                        if (orderState == 2 || orderState == 11) {
                            new AlertDialog.Builder(this).setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip)
                                    .setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mHasOpen = false;
                                            mHasClose = true;
                                            // mIsForceLock makes the handshake's final step send
                                            // "force:lock" instead of "lock:true" if the lock has
                                            // to be reached by scanning first.
                                            mIsForceLock = true;
                                            mIsPlay = false;
                                            if (mIsOnline) {
                                                if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                                                    if (mMediaPlayer != null) {
                                                        mMediaPlayer.release();
                                                    }
                                                    mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.close_parking_lock);
                                                    mMediaPlayer.start();
                                                    mMediaPlayer.seekTo(0);
                                                }
                                                sendLockState("force:lock");
                                                showDialog(getString(R.string.bespeak_order_bespeak_lock_parking_force_lock));
                                                mOpenLockTimeOut = 10;
                                                mHandler.postDelayed(mOpenLockTimeOutRunnable, 1000);
                                            } else {
                                                showDialog(getString(R.string.bespeak_order_bespeak_scan_bluetooth));
                                                TIME_OUT = 30;
                                                mHandler.postDelayed(mTimeoutRunnable, 1000);
                                                // Fetching the device info supplies the lock
                                                // password; onBluetoothDeviceInfoSuccess then starts
                                                // the scan.
                                                OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                                            }
                                        }
                                    }).show();
                        }
                    } else {
                        Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_open_bluetooth, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.cancelBespeakButton://取消预约
                // With no order, this button starts a booking. Checks run in order (reservation
                // length, lease length, open-hours end hour), and each failure shows a toast and
                // stops before any network call.
                if (mOrderJson == null) {

                    if (mAllBespeaMinute <= 0) {
                        Toast.makeText(getApplication(), "请先设置预约时长", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mAllLeaseMinute <= 0) {
                        Toast.makeText(getApplication(), "请先设置租赁时长", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (mEndHour == -1) {
                        Toast.makeText(getApplication(), "请确认锁是否到开放时间", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showDialog(getString(R.string.bespeak_order_bespeak_parking_being));
                    // Marks the coming onOrderInfoSuccess as a pre-booking check. The chain runs
                    // getServiceTime for the open-hours check, then the balance check, then the
                    // existing-order check, then bespeakParking.
                    hasBespeakOrder = true;
                    getServiceTime();
                } else {
                    // An order not synced to a phone holder is cancelled straight on the server; a
                    // synced one must first be removed from the holder.
                    if (!mHasBindPhoneHolde) {
                        showDialog(getString(R.string.bespeak_order_bespeak_cancel_being));
                        String orderId = mOrderJson.optString("parkingspaceorderid");
                        OrderUtil.cancelBespeakOrder(BespeakOrderActivity.this, orderId);
                    } else {
                        // 获取手机魔夹
                        List<Bundle> onLineHolders = getOnlinePhoneHolder();
                        mPhoneHolderMac = null;
                        mPhoneHolderPassword = null;
                        // With one online holder, the user confirms; with several, the user picks
                        // one from a list. Either way, the holder address and password are stored
                        // before the sync starts.
                        if (onLineHolders.size() > 0) {
                            if (onLineHolders.size() == 1) {
                                Bundle phoneInfo = onLineHolders.get(0);
                                String jid = phoneInfo.getString("jid");
                                String name = phoneInfo.getString("name");
                                String password = phoneInfo.getString("password");
                                mPhoneHolderMac = jid;
                                mPhoneHolderPassword = password;
                                //发送多终端同步设备
                                new AlertDialog.Builder(this).setTitle("同步魔夹")
                                        .setMessage("是否取消" + name + "的订单")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                mIsPhoneholder = false;
                                                mCancelOrderTimeOut = 30;
                                                mOrderHandler.post(mCancelRunnable);
                                                showDialog(getString(R.string.bespeak_order_bespeak_cancel_being));
                                                // State "0" asks the server to mark the holder sync
                                                // as removed. onOrderPhoneHolderSuccess then sends
                                                // "order:del", and the holder's "order" reply
                                                // triggers the actual cancel in mOrderReceiver.
                                                OrderUtil.upDataPhoneHonderOrderState(mOrderJson.optString("parkingspaceorderid"), "0");
                                            }
                                        }).setNegativeButton(android.R.string.cancel, null).show();
                            } else {
                                String[] arrayNames = new String[onLineHolders.size()];
                                for (int i = 0; i < onLineHolders.size(); i++) {
                                    arrayNames[i] = onLineHolders.get(i).getString("name");
                                }
                                //选择需要取消订单的魔夹
                                new AlertDialog.Builder(this).setTitle("选择需要取消订单的魔夹").setItems(arrayNames, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Bundle phoneInfo = onLineHolders.get(i);
                                        mParkingLockMac = mOrderJson.optString("parkinglockmac").toUpperCase();
                                        String jid = phoneInfo.getString("jid");
                                        String name = phoneInfo.getString("name");
                                        String password = phoneInfo.getString("password");
                                        mPhoneHolderMac = jid;
                                        mPhoneHolderPassword = password;
                                        //发送多终端同步设备
                                        mIsPhoneholder = false;
                                        mCancelOrderTimeOut = 30;
                                        mOrderHandler.post(mCancelRunnable);
                                        showDialog(getString(R.string.bespeak_order_bespeak_cancel_being));
                                        OrderUtil.upDataPhoneHonderOrderState(mOrderJson.optString("parkingspaceorderid"), "0");
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                            }
                        } else {
                            Toast.makeText(getApplication(), "请先连接一个魔夹", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case R.id.settlementButton://结算
                try {
                    int orderState = mOrderJson.optInt("orderprocess");
                    mMac = BluetoothUtil.addMacColon(mOrderJson.optString("parkinglockmac").toUpperCase());

                    BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bm.getAdapter();
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        // Settling a reservation means starting the lease by unlocking.
                        // mIsLeaseOrder makes the handshake call leaseParkingLock instead of
                        // sending the unlock straight away.
                        if (orderState == 1) {
                            mHasOpen = true;
                            mHasClose = false;
                            mIsLeaseOrder = true;
                            mIsScanDevice = false;

                            showDialog(getString(R.string.bespeak_order_bespeak_scan_bluetooth));
                            // An already-online lock is disconnected first and the scan is delayed
                            // 3 seconds, so the lock is reached by a fresh scan and handshake.
                            if (mIsOnline) {//设备在线
                                LeProxy.getInstance().disconnect(mMac);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TIME_OUT = 30;
                                        mHandler.postDelayed(mTimeoutRunnable, 1000);
                                        OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                                    }
                                }, 3000);
                            } else {
                                TIME_OUT = 30;
                                mHandler.postDelayed(mTimeoutRunnable, 1000);
                                OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                            }

                        } else if (orderState == 2 || orderState == 11) {
                            mHasOpen = false;
                            mHasClose = true;
                            mIsForceLock = false;
                            mIsPlay = false;
                            if (mIsOnline) {//设备在线
                                if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                                    if (mMediaPlayer != null) {
                                        mMediaPlayer.release();
                                    }
                                    mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.close_parking_lock);
                                    mMediaPlayer.start();
                                    mMediaPlayer.seekTo(0);
                                }
                                //设置正在锁定车位
                                sendLockState("lock:true");
                                showDialog(getString(R.string.bespeak_order_bespeak_lock_parking_lock));
                                mOpenLockTimeOut = 10;
                                mHandler.postDelayed(mOpenLockTimeOutRunnable, 1000);
                            } else {
                                showDialog(getString(R.string.bespeak_order_bespeak_scan_bluetooth));
                                TIME_OUT = 30;
                                mHandler.postDelayed(mTimeoutRunnable, 1000);
                                OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                            }
                        }
                    } else {
                        Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_open_bluetooth, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.mapNavigationImageView://地图导航
                // On API 23 and up a missing fine location permission triggers the request; a
                // missing coarse permission triggers it on any version. Both branches request the
                // same two permissions, and the result arrives in onRequestPermissionsResult.
                if ((Build.VERSION.SDK_INT >= 23 &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)
                        || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);//没有同意过权限，跳转同意权限
                    }
                } else {
                    //已经获取过权限
                    selsetorNav();
                }
                break;
            case R.id.indoorNavigationImageView: {//室内导航
                Intent intent = new Intent(this, IndoorNavigationActivity.class);
                intent.putExtra("com.dortevex.EXTRA_MAP_ID", mMapId);
                intent.putExtra("com.dortevex.EXTRA_PARKING_LOTID", mParkingLotId);
                intent.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
                startActivity(intent);
            }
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
                        // The dialog returns hours and minutes as strings; "1" and "30" become 90
                        // minutes, and a total of zero is refused with a toast.
                        int time = Integer.valueOf(hour) * 60 + Integer.valueOf(minute);
                        if (time <= 0) {
                            Toast.makeText(getApplication(), "延时时间不能小于0", Toast.LENGTH_SHORT).show();
                        } else {
                            String id = mOrderJson.optString("parkingspaceorderid");
                            showDialog("正在延时租赁");
                            OrderUtil.addTime(User.get(BespeakOrderActivity.this).getUserId(), "" + time, id);
                        }
                    }
                });
                mAddTimeDialog.show();
                break;
            // Unlock while leasing. An online lock gets "lock:false" at once with the 10-second
            // watchdog; otherwise mHasOpen carries the unlock through the scan and handshake.
            case R.id.openLockRelativeLayout://开锁
                try {
                    mMac = BluetoothUtil.addMacColon(mOrderJson.optString("parkinglockmac").toUpperCase());
                    BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    mBluetoothAdapter = bm.getAdapter();
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mHasOpen = true;
                        mHasClose = false;
                        if (mIsOnline) {//设备在线

                            mIsPlay = false;
                            if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.release();
                                }
                                mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.open_parking_lock);
                                mMediaPlayer.start();
                                mMediaPlayer.seekTo(0);
                            }
                            sendLockState("lock:false");
                            showDialog(getString(R.string.bespeak_order_bespeak_open_parking_lock));//主界面显示开锁
                            mOpenLockTimeOut = 10;
                            mHandler.postDelayed(mOpenLockTimeOutRunnable, 1000);
                        } else {
                            showDialog(getString(R.string.bespeak_order_bespeak_scan_bluetooth));
                            TIME_OUT = 30;
                            mIsScanDevice = false;
                            mHandler.postDelayed(mTimeoutRunnable, 1000);
                            OrderUtil.getBluetoothDeviceInfo(BluetoothUtil.deleteMacColon(mMac));
                        }
                    } else {
                        Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_open_bluetooth, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Toggles the reservation price list and swaps the toggle label between show and hide.
            case R.id.changeBespeakLinearLayout:
                if (mBespeakListView.getVisibility() == View.VISIBLE) {
                    mBespeakListView.setVisibility(View.GONE);
                    mChangeBespeakTextView.setText("显示");
                } else {
                    mBespeakListView.setVisibility(View.VISIBLE);
                    mChangeBespeakTextView.setText("隐藏");
                }
                break;
            case R.id.phoneholderRelativeLayout:
                if (mOrderJson != null) {
                    // Phone holder sync is only attempted while a reservation is active
                    // (mOrderState 1).
                    if (mOrderState == 1) {
                        // 获取手机魔夹
                        List<Bundle> onLineHolders = getOnlinePhoneHolder();
                        mPhoneHolderMac = null;
                        mPhoneHolderPassword = null;
                        if (onLineHolders.size() > 0) {
                            if (onLineHolders.size() == 1) {
                                Bundle phoneInfo = onLineHolders.get(0);
                                mParkingLockMac = mOrderJson.optString("parkinglockmac").toUpperCase();
                                String jid = phoneInfo.getString("jid");
                                String name = phoneInfo.getString("name");
                                String password = phoneInfo.getString("password");
                                mPhoneHolderMac = jid;
                                mPhoneHolderPassword = password;
                                //发送多终端同步设备
                                new AlertDialog.Builder(this).setTitle("同步魔夹")
                                        .setMessage("是否同步订单到" + name)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Starts the lma, lpw, advantime exchange that
                                                // mOrderReceiver continues as each matching reply
                                                // arrives.
                                                sendOrderMessage("lma:" + mParkingLockMac);
                                            }
                                        }).setNegativeButton(android.R.string.cancel, null).show();
                            } else {
                                String[] arrayNames = new String[onLineHolders.size()];
                                for (int i = 0; i < onLineHolders.size(); i++) {
                                    arrayNames[i] = onLineHolders.get(i).getString("name");
                                }
                                //选择魔夹同步订单信息
                                new AlertDialog.Builder(this).setTitle("选择魔夹同步订单信息").setItems(arrayNames, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Bundle phoneInfo = onLineHolders.get(i);
                                        mParkingLockMac = mOrderJson.optString("parkinglockmac").toUpperCase();
                                        String jid = phoneInfo.getString("jid");
                                        String name = phoneInfo.getString("name");
                                        String password = phoneInfo.getString("password");
                                        mPhoneHolderMac = jid;
                                        mPhoneHolderPassword = password;
                                        //发送多终端同步设备
                                        sendOrderMessage("lma:" + mParkingLockMac);
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                            }
                        } else {
                            Toast.makeText(getApplication(), "请先连接一个魔夹", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                break;
            default:
                break;
        }
    }


    /**
     * Lock MAC sent to the phone holder in "lma:". It is set from the parking info with colons, or
     * from the booking or order JSON without them, and it is also compared with lock status
     * pushes.
     */
    private String mParkingLockMac; //发送车位锁mac
    /**
     * Lock password from the booking response, sent to the phone holder as "lpw:" once it
     * acknowledges the MAC.
     */
    private String mParkingLockPassword; //车位锁密码

    /**
     * Lease price entries from OrderUtil.getPrices, used for every lease quote and for the balance
     * check.
     */
    private List<JSONObject> mPrices = new ArrayList<JSONObject>();
    /**
     * Reservation price array from onBeasePriceSuccess; until it arrives, the quotes call
     * OrderUtil.getBeasePrice with null.
     */
    private JSONArray mBesaePriceJsonArray;//预约分钟价格列表

    /**
     * Renders one order state onto the screen. It copies the order fields, decides whether the
     * order is synced to a phone holder, then shows or hides sections per state. The states are 0
     * (new booking), 1 (reserved), 2 (leasing), 3 or 8 (settled), 4 (cancelled) and 5 (released on
     * timeout). Any parse failure stops the update at that step and is caught at the end.
     */
    private void setProgressState(int state, JSONObject item) {
        try {
            mOrderState = state;
            Date date = null;
            // Cleared on every call, so a state without order data always counts as not synced to
            // a phone holder.
            mHasBindPhoneHolde = false;
            if (state > 0 && item != null) {
                mAppointmentStartTime = item.optString("appointmentstarttime");
                mAppointmentDuration = item.optString("appointmentduration");
                mAppointmentCost = item.optString("appointmentfee");
                mLeaseduration = item.optString("rentduration");
                mAllCost = item.optString("projectedtotalcost");
                mLeaseStartTime = item.optString("rentstarttime");
                mLeaseEndTime = item.optString("rentendtime");
                // Any phoneholdersync value other than JSON null, an empty string, "null" or "0"
                // counts as synced; e.g. "1" sets the flag, "0" clears it.
                if (!item.isNull("phoneholdersync")) {
                    if (!item.optString("phoneholdersync").equalsIgnoreCase("")
                            && !item.optString("phoneholdersync").equalsIgnoreCase("null")
                            && !item.optString("phoneholdersync").equalsIgnoreCase("0")) {
                        mHasBindPhoneHolde = true;
                    } else {
                        mHasBindPhoneHolde = false;
                    }
                } else {
                    mHasBindPhoneHolde = false;
                }
                if (state == 4 || state == 5) {
                    mAllCost = item.optString("actualtotalcost");
                }
                // Settled orders compute the lease length from the rent start and end timestamps
                // instead of the stored duration. State 7 gets these field updates, but the switch
                // below has no branch for it.
                if (state == 3 || state == 7) {
                    mAllCost = item.optString("actualtotalcost");
                    mLeaseduration = "" + OrderUtil.getTimeOut(mFormatDate.format(Long.valueOf(item.optLong("rentstarttime"))), mFormatDate.format(Long.valueOf(item.optLong("rentendtime"))));
                }
                // Built for every non-zero state; a missing start time makes Long.valueOf throw,
                // ending the update here.
                date = new Date(Long.valueOf(mAppointmentStartTime));
            }

            int times[] = null;
            switch (state) {
                case 0:
                    setStateInfo(1);
                    mSelectorTimeLinearLayout.setVisibility(View.VISIBLE);
                    mTimeNormalLinearLayout.setVisibility(View.GONE);
                    mSettlementButton.setVisibility(View.GONE);
                    mPhoneholderRelativeLayout.setVisibility(View.GONE);
                    mCancelBespeakButton.setText(R.string.bespeak_order_start_bespeak);
                    setRightButtonImageAndText(R.drawable.ic_failure_declaration_icon, R.string.normal_order_failure_declaration);
                    break;
                case 1:// 处于预约中
                    mTimeOut = item.optInt("appointmentexpireperoid");
                    // A negative reservation countdown is clamped to zero and its timer removed.
                    if (mTimeOut < 0) {
                        mTimeOut = 0;
                        mHandler.removeCallbacks(mTimeRunnable);
                    }
                    setStateInfo(2);
                    mSelectorTimeLinearLayout.setVisibility(View.GONE);
                    mTimeNormalLinearLayout.setVisibility(View.VISIBLE);
                    mAddTimeRelativeLayout.setVisibility(View.GONE);
                    mOpenLockRelativeLayout.setVisibility(View.GONE);
                    mForceRelativeLayout.setVisibility(View.GONE);
                    mSettlementButton.setVisibility(View.VISIBLE);
                    mPhoneholderRelativeLayout.setVisibility(View.GONE);
                    mSettlementButton.setText(R.string.bespeak_order_lease_settlement);
                    mCancelBespeakButton.setText(R.string.bespeak_order_cancel_bespeak);

                    mDetailsBespeakTimeTextView.setText(formatDate.format(date));
                    mBespeakTimeTextView.setText(mAppointmentDuration);
                    // OrderUtil.getTimes splits the lease minutes; each hour or minute part is
                    // shown with its label only when it is positive, so 90 shows both parts and 60
                    // hides the minutes.
                    times = OrderUtil.getTimes(Integer.valueOf(mLeaseduration));
                    if (times[0] > 0) {
                        mLeaseTimeHourTextView.setText(times[0] + "");
                        mLeaseTimeHourTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeHourTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeHourTextView.setVisibility(View.GONE);
                        mLeaseTimeHourTipTextView.setVisibility(View.GONE);
                    }
                    if (times[1] > 0) {
                        mLeaseTimeMinuteTextView.setText(times[1] + "");
                        mLeaseTimeMinuteTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeMinuteTextView.setVisibility(View.GONE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.GONE);
                    }
                    mBespeakSurplusTimeTextView.setText(OrderUtil.getTime(mTimeOut));
                    mExpectedCostTextView.setText(mAllCost + getString(R.string.parking_lot_operator_rmb));

                    mBespeakSuccessStateTimeTextView.setText(Double.toString(Double.valueOf(mAppointmentDuration)));

                    setRightButtonImageAndText(R.drawable.ic_failure_declaration_icon, R.string.normal_order_failure_declaration);
                    break;
                case 2://租赁中
                    setStateInfo(3);
                    mTimeOut = item.optInt("rentexpireperiod");
                    mSelectorTimeLinearLayout.setVisibility(View.GONE);
                    mTimeNormalLinearLayout.setVisibility(View.VISIBLE);
                    // Extending the lease is only offered while lease time remains.
                    if (mTimeOut > 0) {
                        mAddTimeRelativeLayout.setVisibility(View.VISIBLE);
                    } else {
                        mAddTimeRelativeLayout.setVisibility(View.GONE);
                    }

                    mOpenLockRelativeLayout.setVisibility(View.VISIBLE);
                    mForceRelativeLayout.setVisibility(View.VISIBLE);
                    mCancelBespeakButton.setVisibility(View.GONE);
                    mSettlementButton.setVisibility(View.VISIBLE);
                    mPhoneholderRelativeLayout.setVisibility(View.GONE);


                    mLeaseSussessStateTimeTextView.setText(Double.toString(Double.valueOf(mLeaseduration)));
                    mBespeakSuccessStateTimeTextView.setText(Double.toString(Double.valueOf(mAppointmentDuration)));
                    mDetailsBespeakTimeTextView.setText(formatDate.format(date));
                    mBespeakTimeTextView.setText(mAppointmentDuration);
                    times = OrderUtil.getTimes(Integer.valueOf(mLeaseduration));
                    if (times[0] > 0) {
                        mLeaseTimeHourTextView.setText(times[0] + "");
                        mLeaseTimeHourTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeHourTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeHourTextView.setVisibility(View.GONE);
                        mLeaseTimeHourTipTextView.setVisibility(View.GONE);
                    }

                    if (times[1] > 0) {
                        mLeaseTimeMinuteTextView.setText(times[1] + "");
                        mLeaseTimeMinuteTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeMinuteTextView.setVisibility(View.GONE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.GONE);
                    }

                    // The tip switches to the overdue text once rentexpireperiod is zero or
                    // negative; the timer keeps showing the overrun.
                    if (mTimeOut > 0) {
                        mBespeakSurplusTipTextView.setText(getString(R.string.bespeak_order_lease_surplus));
                    } else {
                        mBespeakSurplusTipTextView.setText(R.string.normal_order_lease_time_out_tip);
                    }
                    mBespeakSurplusTimeTextView.setText(OrderUtil.getTime(mTimeOut));
                    mExpectedCostTextView.setText(mAllCost + getString(R.string.parking_lot_operator_rmb));
                    mSettlementButton.setText(R.string.bespeak_order_lock_settlement);
                    setRightButtonImageAndText(R.drawable.ic_failure_declaration_icon, R.string.normal_order_failure_declaration);
                    break;
                // Settled states freeze the screen: the countdown stops, navigation, lock and
                // action buttons disappear, and the cost shown is the actual total.
                case 3:
                case 8:
                    setStateInfo(4);
                    mHandler.removeCallbacks(mTimeRunnable);
                    mSelectorTimeLinearLayout.setVisibility(View.GONE);
                    mTimeNormalLinearLayout.setVisibility(View.VISIBLE);
                    mMapNavigationImageView.setVisibility(View.GONE);
                    mIndoorNavigationImageView.setVisibility(View.GONE);
                    mNavigationSwitchLinearLayout.setVisibility(View.INVISIBLE);
                    mAddTimeRelativeLayout.setVisibility(View.GONE);
                    mOpenLockRelativeLayout.setVisibility(View.GONE);
                    mButtonLinearLayout.setVisibility(View.GONE);
                    mForceRelativeLayout.setVisibility(View.GONE);

                    mCancelBespeakButton.setVisibility(View.GONE);
                    mSettlementButton.setVisibility(View.GONE);
                    mBespeakSurplusTimeTextView.setVisibility(View.GONE);
                    mBespeakSurplusTipTextView.setVisibility(View.GONE);
                    mPhoneholderRelativeLayout.setVisibility(View.GONE);

                    mBespeakSuccessStateTimeTextView.setText(Double.toString(Double.valueOf(mAppointmentDuration)));
                    mLeaseSussessStateTimeTextView.setText(Double.toString(Double.valueOf(mLeaseduration)));

                    mDetailsBespeakTimeTextView.setText(formatDate.format(date));
                    // State 3 reads as settled and state 8 as automatically settled; everything
                    // else is shared.
                    if (state == 3) {
                        mSettlementTextView.setText(R.string.bespeak_order_has_settlement);
                    } else {
                        mSettlementTextView.setText(R.string.order_list_auto_settlement);
                    }
                    // Overwritten by the hour part a few lines below when the lease has whole
                    // hours, and hidden otherwise.
                    mLeaseTimeHourTextView.setText("" + mLeaseduration);

                    times = OrderUtil.getTimes(Integer.valueOf(mLeaseduration));
                    if (times[0] > 0) {
                        mLeaseTimeHourTextView.setText(times[0] + "");
                        mLeaseTimeHourTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeHourTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeHourTextView.setVisibility(View.GONE);
                        mLeaseTimeHourTipTextView.setVisibility(View.GONE);
                    }

                    if (times[1] > 0) {
                        mLeaseTimeMinuteTextView.setText(times[1] + "");
                        mLeaseTimeMinuteTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeMinuteTextView.setVisibility(View.GONE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.GONE);
                    }
                    mBespeakSurplusTimeTextView.setText(OrderUtil.getTime(mTimeOut));
                    mExpectedCostTipTextView.setText(R.string.normal_order_lease_expected_cost_tip);
                    mExpectedCostTextView.setText(mAllCost + getString(R.string.parking_lot_operator_rmb));

                    // Zero for both resources removes the fault-report button once the order is
                    // over.
                    setRightButtonImageAndText(0, 0);
                    break;

                // Cancelled reservation: the error banner replaces the progress row and the timer
                // stops. The lease details are still shown as booked.
                case 4://预约取消

                    mTimeOut = 0;
                    mHandler.removeCallbacks(mTimeRunnable);
                    setStateInfo(2);
                    mSelectorTimeLinearLayout.setVisibility(View.GONE);
                    mTimeNormalLinearLayout.setVisibility(View.VISIBLE);
                    mOrderErrorLinearlayout.setVisibility(View.VISIBLE);
                    mOrderProcessLinearLayout.setVisibility(View.GONE);
                    mMapNavigationImageView.setVisibility(View.GONE);
                    mIndoorNavigationImageView.setVisibility(View.GONE);
                    mNavigationSwitchLinearLayout.setVisibility(View.INVISIBLE);
                    mAddTimeRelativeLayout.setVisibility(View.GONE);
                    mOpenLockRelativeLayout.setVisibility(View.GONE);
                    mButtonLinearLayout.setVisibility(View.GONE);
                    mForceRelativeLayout.setVisibility(View.GONE);

                    mCancelBespeakButton.setVisibility(View.GONE);
                    mSettlementButton.setVisibility(View.GONE);
                    mBespeakSurplusTimeTextView.setVisibility(View.GONE);
                    mBespeakSurplusTipTextView.setVisibility(View.GONE);
                    mPhoneholderRelativeLayout.setVisibility(View.GONE);

                    mOrderErrorImageView.setBackgroundResource(R.drawable.ic_bespeak_order_cancel_icon);
                    mOrderErrorTextView.setText(getString(R.string.bespeak_order_bespeak_cancel_desc));

                    mBespeakSuccessStateTimeTextView.setText(Double.toString(Double.valueOf(mAppointmentDuration)));


                    mDetailsBespeakTimeTextView.setText(formatDate.format(date));
                    mSettlementTextView.setText(R.string.bespeak_order_has_cancel);
                    mBespeakTimeTextView.setText(mAppointmentDuration);
                    times = OrderUtil.getTimes(Integer.valueOf(mLeaseduration));
                    if (times[0] > 0) {
                        mLeaseTimeHourTextView.setText(times[0] + "");
                        mLeaseTimeHourTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeHourTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeHourTextView.setVisibility(View.GONE);
                        mLeaseTimeHourTipTextView.setVisibility(View.GONE);
                    }
                    if (times[1] > 0) {
                        mLeaseTimeMinuteTextView.setText(times[1] + "");
                        mLeaseTimeMinuteTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeMinuteTextView.setVisibility(View.GONE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.GONE);
                    }
                    mBespeakSurplusTimeTextView.setText(OrderUtil.getTime(mTimeOut));
                    mExpectedCostTipTextView.setText(R.string.normal_order_lease_expected_cost_tip);
                    mExpectedCostTextView.setText(mAllCost + getString(R.string.parking_lot_operator_rmb));

                    setRightButtonImageAndText(0, 0);
                    break;
                // Lapsed reservation: identical to the cancelled view apart from the banner icon,
                // its text and the settlement label.
                case 5://预约自动释放

                    mTimeOut = 0;
                    mHandler.removeCallbacks(mTimeRunnable);
                    setStateInfo(2);
                    mSelectorTimeLinearLayout.setVisibility(View.GONE);
                    mTimeNormalLinearLayout.setVisibility(View.VISIBLE);
                    mOrderErrorLinearlayout.setVisibility(View.VISIBLE);
                    mOrderProcessLinearLayout.setVisibility(View.GONE);
                    mMapNavigationImageView.setVisibility(View.GONE);
                    mIndoorNavigationImageView.setVisibility(View.GONE);
                    mNavigationSwitchLinearLayout.setVisibility(View.INVISIBLE);
                    mAddTimeRelativeLayout.setVisibility(View.GONE);
                    mOpenLockRelativeLayout.setVisibility(View.GONE);
                    mButtonLinearLayout.setVisibility(View.GONE);
                    mForceRelativeLayout.setVisibility(View.GONE);

                    mCancelBespeakButton.setVisibility(View.GONE);
                    mSettlementButton.setVisibility(View.GONE);
                    mBespeakSurplusTimeTextView.setVisibility(View.GONE);
                    mBespeakSurplusTipTextView.setVisibility(View.GONE);
                    mPhoneholderRelativeLayout.setVisibility(View.GONE);

                    mOrderErrorImageView.setBackgroundResource(R.drawable.ic_bespeak_order_time_out_icon);
                    mOrderErrorTextView.setText(getString(R.string.bespeak_order_bespeak_time_out_desc));

                    mBespeakSuccessStateTimeTextView.setText(Double.toString(Double.valueOf(mAppointmentDuration)));


                    mDetailsBespeakTimeTextView.setText(formatDate.format(date));
                    mSettlementTextView.setText(R.string.bespeak_order_has_time_out);
                    mBespeakTimeTextView.setText(mAppointmentDuration);
                    times = OrderUtil.getTimes(Integer.valueOf(mLeaseduration));
                    if (times[0] > 0) {
                        mLeaseTimeHourTextView.setText(times[0] + "");
                        mLeaseTimeHourTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeHourTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeHourTextView.setVisibility(View.GONE);
                        mLeaseTimeHourTipTextView.setVisibility(View.GONE);
                    }
                    if (times[1] > 0) {
                        mLeaseTimeMinuteTextView.setText(times[1] + "");
                        mLeaseTimeMinuteTextView.setVisibility(View.VISIBLE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.VISIBLE);
                    } else {
                        mLeaseTimeMinuteTextView.setVisibility(View.GONE);
                        mLeaseTimeMinuteTipTextView.setVisibility(View.GONE);
                    }
                    mBespeakSurplusTimeTextView.setText(OrderUtil.getTime(mTimeOut));
                    mExpectedCostTipTextView.setText(R.string.normal_order_lease_expected_cost_tip);
                    mExpectedCostTextView.setText(mAllCost + getString(R.string.parking_lot_operator_rmb));

                    setRightButtonImageAndText(0, 0);
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置状态
     *
     * @param state
     */
    private void setStateInfo(int state) {
        // Paints the progress row up to stage 1–4. The current stage's label turns green
        // (0xff9cdb6d), earlier labels black, and each stage's connector bars are painted green.
        // Unknown values change nothing.
        switch (state) {
            case 1:
                mImageView1.setBackgroundResource(R.drawable.ic_bespeak_start_check);
                mStartStateTextView.setTextColor(0xff000000);
                break;
            case 2:
                mImageView1.setBackgroundResource(R.drawable.ic_bespeak_start_check);
                mImageView2.setBackgroundResource(R.drawable.ic_bespeak_check);
                mStartStateTextView.setTextColor(0xff000000);
                mBespeakSuccessStateTextView.setTextColor(0xff9cdb6d);
                mBespeakSuccessStateTimeTextView.setTextColor(0xff9cdb6d);
                mView1.setBackgroundColor(0xff9cdb6d);
                break;
            case 3:
                mImageView1.setBackgroundResource(R.drawable.ic_bespeak_start_check);
                mImageView2.setBackgroundResource(R.drawable.ic_bespeak_check);
                mImageView3.setBackgroundResource(R.drawable.ic_bespeak_check);
                mStartStateTextView.setTextColor(0xff000000);
                mBespeakSuccessStateTextView.setTextColor(0xff000000);
                mBespeakSuccessStateTimeTextView.setTextColor(0xff000000);
                mLeaseSussessStateTextView.setTextColor(0xff9cdb6d);
                mLeaseSussessStateTimeTextView.setTextColor(0xff9cdb6d);
                mView1.setBackgroundColor(0xff9cdb6d);
                mView2.setBackgroundColor(0xff9cdb6d);
                break;
            case 4:
                mImageView1.setBackgroundResource(R.drawable.ic_bespeak_start_check);
                mImageView2.setBackgroundResource(R.drawable.ic_bespeak_check);
                mImageView3.setBackgroundResource(R.drawable.ic_bespeak_check);
                mImageView4.setBackgroundResource(R.drawable.ic_bespeak_check);
                mStartStateTextView.setTextColor(0xff000000);
                mBespeakSuccessStateTextView.setTextColor(0xff000000);
                mBespeakSuccessStateTimeTextView.setTextColor(0xff000000);
                mLeaseSussessStateTextView.setTextColor(0xff000000);
                mLeaseSussessStateTimeTextView.setTextColor(0xff000000);
                mSettlementStateTextView.setTextColor(0xff9cdb6d);
                mView1.setBackgroundColor(0xff9cdb6d);
                mView2.setBackgroundColor(0xff9cdb6d);
                mView3.setBackgroundColor(0xff9cdb6d);
                break;
        }
    }

    //地图导航
    private void selsetorNav() {
        // Offers two navigation apps. The chosen one must be installed, checked by package name;
        // the current location is then requested, and onLocationSuccess builds the matching route
        // intent.
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(R.string.bespeak_order_bespeak_baidu_map, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OrderUtil.isAvilible(BespeakOrderActivity.this, "com.baidu.BaiduMap")) {
                    mIsBaidu = true;
                    mIsStartMap = false;
                    OrderUtil.location(BespeakOrderActivity.this);
                    showDialog(getString(R.string.bespeak_order_bespeak_start_map));
                } else {
                    Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_install_baidu_map, Toast.LENGTH_SHORT).show();
                }
            }
        });

        actionSheet.addMenuItem(R.string.bespeak_order_bespeak_gad_map, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OrderUtil.isAvilible(BespeakOrderActivity.this, "com.autonavi.minimap")) {
                    mIsBaidu = false;
                    mIsStartMap = false;
                    OrderUtil.location(BespeakOrderActivity.this);
                    showDialog(getString(R.string.bespeak_order_bespeak_start_map));
                } else {
                    Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_install_gad_map, Toast.LENGTH_SHORT).show();
                }
            }
        });
        actionSheet.show();
    }

    private AddTimeDialog mAddTimeDialog; //追加时间

    /**
     * Shows a new progress dialog and keeps only the latest in mMyProgressDialog.
     */
    private void showDialog(String text) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(text);
    }

    /**
     * Updates the text of the current progress dialog during a multi-step flow without opening a
     * new one; it does nothing if none exists yet.
     */
    private void setDialogMsg(String text) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(text);
        }
    }

    /**
     * Turns the current dialog into a result view with a fixed icon and message, creating one if
     * needed, then closes it after one second.
     */
    private void showDialogState(int icon, String text) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(icon);
            mMyProgressDialog.setMessage(text);
        } else {
            mMyProgressDialog = MyProgressDialog.show(this);
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(icon);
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
     * Exceptions from dismiss are swallowed, so this can be called when no dialog was ever shown.
     */
    private void disDialog() {
        try {
            mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // week: 1 = 周一 ... 7 = 周日
    private String getTime(JSONObject js, boolean hasStart) {
        // Picks the opening-hours string for today's weekday, where TimeUtil.getWeek gives 1 for
        // Monday through 7 for Sunday, and formats its start or end as HH:MM. Any other value
        // yields an empty string.
        int week = TimeUtil.getWeek(mTimestamp);
        String time = "";
        switch (week) {
            case 1:
                time = getTimeDetails(js.optString("openperiodmon"), hasStart);
                break;
            case 2:
                time = getTimeDetails(js.optString("openperiodtue"), hasStart);
                break;
            case 3:
                time = getTimeDetails(js.optString("openperiodweb"), hasStart);
                break;
            case 4:
                time = getTimeDetails(js.optString("openperiodthu"), hasStart);
                break;
            case 5:
                time = getTimeDetails(js.optString("openperiodfri"), hasStart);
                break;
            case 6:
                time = getTimeDetails(js.optString("openperiodsat"), hasStart);
                break;
            case 7:
                time = getTimeDetails(js.optString("openperiodsun"), hasStart);
                break;
        }
        return time;
    }

    /**
     * Reads a comma-separated list of hour numbers and takes the first entry as the start and the
     * last as the end. A leading 0 is skipped when more entries follow; a leading 0 with two or
     * fewer entries returns "00:00" for both start and end.
     */
    private String getTimeDetails(String details, boolean hasStart) {
        String time = "";
        try {
            String[] detail = details.split(",");
            int start = Integer.valueOf(detail[0]);
            if (start == 0) {
                if (detail.length > 2) {
                    start = Integer.valueOf(detail[1]);
                } else {
                    return "00:00";
                }
            }
            int end = Integer.valueOf(detail[detail.length - 1]);

            // Hour numbers are one higher than the clock hour shown; a start of 9 gives "08:00",
            // and an end of 22 gives "21:59". The pad check uses 10 because 10 - 1 is the largest
            // single-digit hour.
            if (hasStart) {
                if (start <= 10) {
                    time = "0" + (start - 1) + ":00";
                } else {
                    time = (start - 1) + ":00";
                }
            } else {
                if (end <= 10) {
                    time = "0" + (end - 1) + ":59";
                } else {
                    time = (end - 1) + ":59";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Weekday lookup like getTime, but returning an hour number or -1 in place of a formatted
     * string.
     */
    private int getTimeHour(JSONObject js, boolean hasStart) {
        int week = TimeUtil.getWeek(mTimestamp);
        int time = -1;
        switch (week) {
            case 1:
                time = getTimeHourDetails(js.optString("openperiodmon"), hasStart);
                break;
            case 2:
                time = getTimeHourDetails(js.optString("openperiodtue"), hasStart);
                break;
            case 3:
                time = getTimeHourDetails(js.optString("openperiodweb"), hasStart);
                break;
            case 4:
                time = getTimeHourDetails(js.optString("openperiodthu"), hasStart);
                break;
            case 5:
                time = getTimeHourDetails(js.optString("openperiodfri"), hasStart);
                break;
            case 6:
                time = getTimeHourDetails(js.optString("openperiodsat"), hasStart);
                break;
            case 7:
                time = getTimeHourDetails(js.optString("openperiodsun"), hasStart);
                break;
        }
        return time;
    }

    /**
     * For the end, it returns the last list entry unchanged. For the start, only a list led by 0
     * with more than two entries returns a value: the second entry minus one. Other start lists
     * and parse failures give -1.
     */
    private int getTimeHourDetails(String details, boolean hasStart) {
        int time = -1;
        try {
            String[] detail = details.split(",");
            if (hasStart) {
                int start = Integer.valueOf(detail[0]);
                if (start == 0) {
                    if (detail.length > 2) {
                        return Integer.valueOf(detail[1]) - 1;
                    } else {
                        return -1;
                    }
                }
            } else {
                int end = Integer.valueOf(detail[detail.length - 1]);
                return end;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }


    /**
     * Replaces the local clock used for the weekday with the server timestamp; a failure leaves
     * the local value in place.
     */
    private void getCurrentTime() {
        ServiceApi.getCurrentTime(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject js = new JSONObject(response.body().string());
                    mTimestamp = js.optLong("timestamp");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean mIsForceLock;


    /**
     * First step of booking. The server time feeds OrderUtil.hasTimeLong with mEndHour and the
     * combined reservation and lease minutes, and a true result stops with the exceeds-open-hours
     * toast. Otherwise the balance is checked. Every failure path closes the progress dialog.
     */
    private void getServiceTime() {
        ServiceApi.getServiceTime(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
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
                    final JSONObject js = new JSONObject(response.body().string());
                    final long time = js.optLong("timestamp");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (js.optInt("code") == 200) {
                                //时间对比
                                if (OrderUtil.hasTimeLong(time, mEndHour, mAllBespeaMinute + mAllLeaseMinute)) {
                                    disDialog();
                                    Toast.makeText(getApplication(), "租赁和预约时间超出开放时间，请重新设置", Toast.LENGTH_SHORT).show();
                                } else {
                                    OrderUtil.getBalanceInfo(BespeakOrderActivity.this);
                                }
                            } else {
                                disDialog();
                                Toast.makeText(getApplication(), js.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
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


    //OrderUtil.OrderState 回调

    @Override
    public void onNetworkError(int networkCode) {
        // Network failures abort any Bluetooth flow in progress: the dialog closes, scanning,
        // resends and lock timers stop, and the error code is appended to the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mOpenLockRunnable);
                mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                Toast.makeText(getApplication(), getString(R.string.bespeak_order_network_error) + networkCode, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAnalysisError(int analysisCode) {
        // Same cleanup as onNetworkError, for responses that could not be parsed;
        // onBalanceInfoSuccess also routes a missing record here with code 2.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.removeCallbacks(mSendMsgRunnable);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mOpenLockRunnable);
                mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                Toast.makeText(getApplication(), getString(R.string.bespeak_order_values_error) + analysisCode, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onParkinglockInfoSuccess(final JSONObject parkingObject, final JSONArray descArray) {
        // Fills the parking details, stores the lot and map ids, name, coordinates, lock MAC and
        // lease prices for later actions, and shows the car-present icon. With no order, it warns
        // when the space has no lock code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mParkingLotId = parkingObject.optString("parkinglotid");
                mMapId = parkingObject.optString("parkinglotmapid");
                mParkingName = parkingObject.optString("parkinglotname");
                mParkingLockMac = BluetoothUtil.addMacColon(parkingObject.optString("parkinglockmac").toUpperCase());
                mAddressTextView.setText(parkingObject.optString("parkinglotname") + "\t" //title
                        + parkingObject.optString("building") + "\t"
                        + parkingObject.optString("floor") + "\t"
                        + parkingObject.optString("region"));
                mMapNavigationImageView.setVisibility(View.VISIBLE);
                mIndoorNavigationImageView.setVisibility(View.GONE);
                mNumberTextView.setText(parkingObject.optString("serialnumber"));
                mCodeTextView.setText(parkingObject.optString("parkinglockcode"));
                mTypeTextView.setText("标准车位");
                mOpentimeTextView.setText(getTime(parkingObject, true) + "~" + getTime(parkingObject, false));
                mChargingPileTextView.setText(parkingObject.optInt("havechargingpile") == 1 ? getString(R.string.parkinglock_list_has_charging_pile) : getString(R.string.parkinglock_list_no_charging_pile));
                if (parkingObject.optInt("havechargingpile") == 1) {
                    mChargingPileTextView.setTextColor(0xff00ff00);
                    mChargingPileLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    mChargingPileLinearLayout.setVisibility(View.GONE);
                }
                mLengthTextView.setText((parkingObject.optDouble("length")) / 100 + "m");
                mWidthTextView.setText((parkingObject.optDouble("width")) / 100 + "m");
                mHeightTextView.setText((parkingObject.optDouble("height")) / 100 + "m");
                mParkingLatitude = parkingObject.optDouble("parkinglotlatitude");
                mParkingLongitude = parkingObject.optDouble("parkinglotlongitude");


                boolean hasParkingCar = parkingObject.optInt("parkinglockcarparkon") == 1;
                mHasParkingImageView.setVisibility(hasParkingCar ? View.VISIBLE : View.GONE);


                mDescList = OrderUtil.getDesc(parkingObject);
                mPrices = OrderUtil.getPrices(parkingObject);
                mAdapter.setDescList(mDescList);
                //没有订单才提示，
                if (mOrderJson == null) {
                    if (parkingObject.isNull("parkinglockcode")
                            || parkingObject.optString("parkinglockcode").equalsIgnoreCase("")) {
                        new AlertDialog.Builder(BespeakOrderActivity.this).setTitle(R.string.normal_order_no_parking_tip)
                                .setMessage(R.string.normal_order_no_parking_msg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }
                // Posted after the list updates so the scroll to top happens after the new rows
                // are laid out.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //滚到顶部
                        mScrollView.fullScroll(View.FOCUS_UP);
                    }
                });
            }
        });
    }

    @Override
    public void onBalanceInfoSuccess(final JSONObject json) {
        // The required amount uses the same two OrderUtil prices as the quote. A balance at least
        // that large continues to the existing-order check; otherwise a dialog offers the recharge
        // page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                double needMoney = OrderUtil.getBeasePrice(mAllBespeaMinute, mBesaePriceJsonArray) + OrderUtil.getPrice(mAllLeaseMinute, mPrices);
                JSONObject record = json.optJSONObject("record");
                if (record == null) {
                    onAnalysisError(2);
                    return;
                }
                double balance = record.optDouble("balance");
                if (balance >= needMoney) {
                    OrderUtil.getCurrentOrderInfo(BespeakOrderActivity.this);
                } else {
                    disDialog();
                    new AlertDialog.Builder(BespeakOrderActivity.this).setTitle(R.string.bespeak_order_balance_insufficient_tip)
                            .setMessage(R.string.bespeak_order_balance_insufficient)
                            .setPositiveButton(R.string.bespeak_order_balance_to_recharge, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    Intent intent = new Intent(BespeakOrderActivity.this, RechargeActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        });
    }

    @Override
    public void onBespeakParkingSuccess(final JSONObject json) {
        // On a successful booking, it shows success, finishes every activity in
        // MyApplocation.mListActivity, refreshes the order, and offers to sync the order to any
        // online phone holder. The phone holder path needs the lock MAC and password from the
        // response's parkinglock object.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (json.optInt("code") == 200) {
                    hasBespeakOrder = false;
                    showDialogState(R.drawable.ic_reset_success_icon, getString(R.string.bespeak_order_bespeak_parking_success));
                    for (Activity activity : MyApplocation.mListActivity) {
                        activity.finish();
                    }
                    mOrderId = json.optJSONObject("record").optString("parkingspaceorderid");
                    OrderUtil.getCurrentOrderInfo(BespeakOrderActivity.this);
                    // 获取手机魔夹
                    List<Bundle> onLineHolders = getOnlinePhoneHolder();
                    mPhoneHolderMac = null;
                    mPhoneHolderPassword = null;
                    if (onLineHolders.size() > 0) {
                        if (onLineHolders.size() == 1) {
                            Bundle phoneInfo = onLineHolders.get(0);
                            mParkingLockMac = json.optJSONObject("parkinglock").optString("mac").toUpperCase();
                            mParkingLockPassword = json.optJSONObject("parkinglock").optString("password");
                            String jid = phoneInfo.getString("jid");
                            String name = phoneInfo.getString("name");
                            String password = phoneInfo.getString("password");
                            mPhoneHolderMac = jid;
                            mPhoneHolderPassword = password;
                            //发送多终端同步设备
                            new AlertDialog.Builder(BespeakOrderActivity.this).setTitle("同步魔夹")
                                    .setMessage("是否同步订单到" + name)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mIsPhoneholder = false;
                                            mCancelOrderTimeOut = 30;
                                            mOrderHandler.post(mCancelRunnable);
                                            showDialog("正在同步预约订单到魔夹");
                                            // State "1" registers the sync on the server;
                                            // onOrderPhoneHolderSuccess then starts the lma
                                            // exchange, and mCancelRunnable gives it 30 seconds.
                                            OrderUtil.upDataPhoneHonderOrderState(mOrderId, "1");
                                        }
                                    }).setNegativeButton(android.R.string.cancel, null).show();
                        } else {
                            String[] arrayNames = new String[onLineHolders.size()];
                            for (int i = 0; i < onLineHolders.size(); i++) {
                                arrayNames[i] = onLineHolders.get(i).getString("name");
                            }
                            //选择魔夹同步订单信息
                            new AlertDialog.Builder(BespeakOrderActivity.this).setTitle("选择魔夹同步订单信息").setItems(arrayNames, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Bundle phoneInfo = onLineHolders.get(i);
                                    mParkingLockMac = json.optJSONObject("parkinglock").optString("mac").toUpperCase();
                                    mParkingLockPassword = json.optJSONObject("parkinglock").optString("password");
                                    String jid = phoneInfo.getString("jid");
                                    String name = phoneInfo.getString("name");
                                    String password = phoneInfo.getString("password");
                                    mPhoneHolderMac = jid;
                                    mPhoneHolderPassword = password;
                                    //发送多终端同步设备
                                    mIsPhoneholder = false;
                                    mCancelOrderTimeOut = 30;
                                    mOrderHandler.post(mCancelRunnable);
                                    showDialog("正在同步预约订单到魔夹");
                                    OrderUtil.upDataPhoneHonderOrderState(mOrderId, "1");
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                        }
                    }
                } else {
                    disDialog();
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onCancelBespeakOrderSussecc(final JSONObject json) {
        // A successful cancel marks the order as cancelled locally at once (state 4, zero
        // remaining time), then refetches the order from the server.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disDialog();
                    if (json.optInt("code") == 200) {
                        mHasBindPhoneHolde = false;
                        mOrderJson.put("appointmentexpireperoid", 0);
                        setProgressState(4, mOrderJson);
                        showDialogState(R.drawable.ic_reset_success_icon, getString(R.string.bespeak_order_bespeak_cancel_success));
                        OrderUtil.getCurrentOrderInfo(BespeakOrderActivity.this);
                    } else {
                        Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLeaseParkingLockSuccess(final JSONObject json) {
        // After the server turns the reservation into a lease, the lock is told to open if it is
        // online. mHasOpen is set again so the coming "lock:false" report counts as success.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (json.optInt("code") == 200) {
                    OrderUtil.getCurrentOrderInfo(BespeakOrderActivity.this);
                    mHasOpen = true;
                    mHasClose = false;
                    mIsPlay = false;
                    if (mIsOnline) {//设备在线
                        if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.release();
                            }
                            mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.open_parking_lock);
                            mMediaPlayer.start();
                            mMediaPlayer.seekTo(0);
                        }
                        sendLockState("lock:false");
                        setDialogMsg(getString(R.string.bespeak_order_bespeak_open_parking_lock));//主界面显示开锁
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
        // Stops the countdown and Bluetooth timers in every case. On success it shows the settled
        // view at once and requests the order details, whose callback re-renders with the server
        // state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mTimeRunnable);
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.removeCallbacks(mSendMsgRunnable);
                if (json.optInt("code") == 200) {
                    String orderId = mOrderJson.optString("parkingspaceorderid");
                    OrderUtil.getOrderDetails(orderId);
                    setProgressState(3, mOrderJson);
                    setStateInfo(4);
                    showDialogState(R.drawable.ic_reset_success_icon, getString(R.string.bespeak_order_bespeak_lock_success));
                } else {
                    disDialog();
                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onOrderInfoSuccess(final JSONObject json) {
        if (hasBespeakOrder) {
            hasBespeakOrder = false;
            if (json.has("record")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.normal_order_current_has_order, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {//没有
                // Reservation and lease lengths are sent as minute strings.
                OrderUtil.bespeakParking(BespeakOrderActivity.this, mParkingId, "" + mAllBespeaMinute, "" + mAllLeaseMinute);//租赁分钟
            }
        } else {
            if (json.has("record")) {
                mOrderJson = json.optJSONObject("record");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOrderJson = json.optJSONObject("record");
                        int state = json.optJSONObject("record").optInt("orderprocess");
                        if (state == 1) {
                            mTimeOut = json.optJSONObject("record").optInt("appointmentexpireperoid");
                            if (mTimeOut > 0) {
                                mHandler.removeCallbacks(mTimeRunnable);
                                mHandler.postDelayed(mTimeRunnable, 1000);
                            }
                        } else if (state == 2) {
                            mTimeOut = json.optJSONObject("record").optInt("rentexpireperiod");
                            if (mTimeOut > 0) {
                                mHandler.removeCallbacks(mTimeRunnable);
                                mHandler.postDelayed(mTimeRunnable, 1000);
                            } else {
                                //设置租赁超时界面
                                mBespeakSurplusTipTextView.setTextColor(0xffff0000);
                                mBespeakSurplusTipTextView.setText(R.string.normal_order_lease_time_out_tip);
                                mBespeakSurplusTimeTextView.setText(R.string.normal_order_lease_time_out);
                                mBespeakSurplusTimeTextView.setTextColor(0xffff0000);
                            }

                        }
                        setProgressState(state, json.optJSONObject("record"));

                    }
                });
            } else {
                mOrderJson = null;
            }
        }
    }


    private boolean mIsLeaseOrder;

    @Override
    public void onBluetoothDeviceInfoSuccess(final JSONObject json) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject item = json.optJSONObject("record");
                    mPassword = item.optString("password");
                    //蓝牙扫描
                    scanLeDevice(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mIsScanDevice = true;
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
    public void onBeasePriceSuccess(final JSONArray jsonArray) {
        //mBespeakList
        mBesaePriceJsonArray = jsonArray;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.optJSONObject(i);
                        String str = item.optString("period") + "分钟，" + item.optString("price") + "元";
                        mBespeakList.add(str);
                    }
                }
                mBespeakAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAddTimeSuccess(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disDialog();
                if (json.optInt("code") == 200) {
                    OrderUtil.getCurrentOrderInfo(BespeakOrderActivity.this);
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
                int state = json.optInt("orderprocess");
                setProgressState(state, json);
            }
        });
    }

    @Override
    public void onOrderPhoneHolderSuccess(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //写入蓝牙
                if (json.optInt("code") == 200) {
                    if (mHasBindPhoneHolde) {
                        //删除订单
                        mHasBindPhoneHolde = false;
                        sendOrderMessage("order:del");
                    } else {
                        //添加订单
                        mHasBindPhoneHolde = true;
                        sendOrderMessage("lma:" + mParkingLockMac);
                    }
                } else {
                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onLocationSuccess(double longitude, double latitude) {
        try {
            disDialog();
            if (!mIsStartMap) {
                mIsStartMap = true;
                if (mIsBaidu) {
                    double[] doubles = BluetoothUtil.bd_encrypt(mParkingLongitude, mParkingLatitude);
                    Intent intentBaidu = new Intent();
                    intentBaidu.setData(Uri.parse("baidumap://map/direction?&origin=" + latitude + "," + longitude + "&destination=latlng:" + doubles[1] + "," + doubles[0] + "|name:" + mParkingName + "&mode=driving"));
                    startActivity(intentBaidu);
                } else if (!mIsBaidu) {
                    BluetoothUtil.bdToGaoDe(latitude, longitude);//百度坐标转高德坐标
                    Intent intentGad = new Intent();
                    intentGad.setAction("android.intent.action.VIEW");
                    intentGad.addCategory("android.intent.category.DEFAULT");
                    intentGad.setData(Uri.parse("amapuri://route/plan/?isd=BGVIS1did=BGVIS2&dlat=" + mParkingLatitude + "&dlon=" + mParkingLongitude + "&dname=" + mParkingName + "&dev=0&t=0"));
                    intentGad.setPackage("com.autonavi.minimap");
                    startActivity(intentGad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            disDialog();
        }
    }

    /**
     * Starts the fast resend of one handshake message to the lock. The previous loop is removed
     * first, so only the newest message repeats.
     */
    private void sendMessage(String msg) {
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.post(mSendMsgRunnable);
    }

    /**
     * Starts the slow resend of one message to the phone holder, sharing mSendMsg and mSendTimeOut
     * with sendMessage, so the two cannot run at the same time.
     */
    private void sendOrderMessage(String msg) {
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mOrderSendMsgRunnable);
        mHandler.post(mOrderSendMsgRunnable);
    }

    /**
     * Sends a lock command once and schedules repeats every 500 ms. mHasLockFirst is reset so the
     * next matching lock report is accepted as the result.
     */
    private void sendLockState(String msg) {
        mHasLockFirst = false;

        LeProxy.getInstance().send(mMac, msg.getBytes(), true);
        mOpneLockMsg = msg;
        mHandler.postDelayed(mOpenLockRunnable, 500);
    }

    /**
     * 开始/停止蓝牙扫描
     *
     * @param enable
     */
    private void scanLeDevice(boolean enable) {
        // Starting is skipped once mIsScanDevice is set, which ends the restart loop in
        // mScanRunnable. Stopping always removes the pending restart before stopping the scan.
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
     * function: 获取在线手机魔夹
     */
    private List<Bundle> getOnlinePhoneHolder() {
        // Reads the device provider rows of type "ym" and keeps only those whose online column is
        // 1, copying name, jid and password into Bundles. The jid later serves as the phone
        // holder's Bluetooth address.
        List<Bundle> phoneHolders = new ArrayList<Bundle>();
        boolean isOnline;
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "type=?", new String[]{"ym"}, null);
        while (cursor.moveToNext()) {
            isOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1 ? true : false;
            if (isOnline) {
                Bundle bundle = new Bundle();
                bundle.putString("name", cursor.getString(cursor.getColumnIndex("name")));
                bundle.putString("jid", cursor.getString(cursor.getColumnIndex("jid")));
                bundle.putString("password", cursor.getString(cursor.getColumnIndex("password")));
                phoneHolders.add(bundle);
            }
        }
        cursor.close();
        return phoneHolders;
    }

    /**
     * Handles order status pushes for the current order, car-presence pushes for this lock, and
     * phone holder replies. Exceptions, such as a push arriving while mOrderJson is null, are
     * caught and dropped.
     */
    private final BroadcastReceiver mOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "com.dortevex.umeng.EXTRA_ORDER_DATA"://订单
                        int status = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_ORDER_STATUS"));
                        String orderId = intent.getStringExtra("com.dortevex.umeng.EXTRA_ORDER_ID");
                        // Statuses 6, 7 and 8 end the order: timers stop, the settled view is
                        // shown, and the details are refetched. Status 2 just refreshes the order.
                        if (status == 6 || status == 8 || status == 7) {
                            if (orderId.equalsIgnoreCase(mOrderJson.optString("parkingspaceorderid"))) {
                                mHandler.removeCallbacks(mTimeRunnable);
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                OrderUtil.getOrderDetails(orderId);
                                setProgressState(3, mOrderJson);//结算成功
                                setStateInfo(4);
                            }
                        } else if (status == 2) {
                            if (orderId.equalsIgnoreCase(mOrderJson.optString("parkingspaceorderid"))) {
                                OrderUtil.getCurrentOrderInfo(BespeakOrderActivity.this);
                            }
                        }
                        break;
                    case "com.dortevex.umeng.EXTRA_STATUS_DATA"://车位锁状态
                        String parkingMac = intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_MAC");
                        parkingMac = BluetoothUtil.addMacColon(parkingMac.toUpperCase());
                        // The pushed MAC is compared both with colons and without, since
                        // mParkingLockMac may be stored in either form.
                        if (parkingMac.equalsIgnoreCase(mParkingLockMac) || BluetoothUtil.deleteMacColon(parkingMac).equalsIgnoreCase(mParkingLockMac)) {
                            int parkingCarOn = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_STATUS_HAS_PARKING_CAR"));
                            boolean hasCar = parkingCarOn == 1;
                            if (hasCar) {
                                mHasParkingImageView.setVisibility(View.VISIBLE);
                            } else {
                                mHasParkingImageView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case "com.dortevex.cloudpark.EXTRA_PHONEHOLDER_ORDER_DATA":
                        String mac = intent.getStringExtra("com.dortevex.cloudpark.EXTRA_ORDER_MAC");
                        // Only replies from the holder picked for this sync are used. Each reply
                        // names the message it acknowledges, and the next one in the sequence is
                        // then sent.
                        if (mPhoneHolderMac != null && mPhoneHolderMac.equalsIgnoreCase(mac)) {
                            String value = intent.getStringExtra("com.dortevex.cloudpark.EXTRA_ORDER_BLUETOOTH_VALUE");
                            String[] strings = value.split(":");
                            switch (strings[0]) {
                                case "lma":
                                    mHandler.removeCallbacks(mOrderSendMsgRunnable);
                                    sendOrderMessage("lpw:" + mParkingLockPassword);
                                    break;
                                case "lpw":
                                    mHandler.removeCallbacks(mOrderSendMsgRunnable);
                                    sendOrderMessage("advantime:" + mTimeOut);
                                    break;
                                case "advantime":
                                    mHandler.removeCallbacks(mOrderSendMsgRunnable);
                                    // mIsPhoneholder makes the success, or the cancel for the
                                    // "order" reply, happen once even if the holder repeats its
                                    // answer.
                                    if (!mIsPhoneholder) {
                                        mIsPhoneholder = true;
                                        mHandler.removeCallbacks(mCancelRunnable);
                                        showDialogState(R.drawable.ic_reset_success_icon, "同步魔夹成功");
                                    }
                                    break;
                                case "order":
                                    mHandler.removeCallbacks(mOrderSendMsgRunnable);
                                    if (!mIsPhoneholder) {
                                        mIsPhoneholder = true;
                                        mHandler.removeCallbacks(mCancelRunnable);
                                        String cancelOrderId = mOrderJson.optString("parkingspaceorderid");
                                        OrderUtil.cancelBespeakOrder(BespeakOrderActivity.this, cancelOrderId);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Reset to false at the start of each phone holder sync or cancel, and set by the first final
     * reply.
     */
    private boolean mIsPhoneholder;//判断是否发送同步

    /**
     * Bluetooth address (jid) of the phone holder chosen for the current sync; replies from other
     * addresses are ignored.
     */
    private String mPhoneHolderMac;
    private String mPhoneHolderPassword;

    /**
     * Set when a scan match starts a new connection to the lock.
     */
    private boolean mIsParkinglockFirst;//车位锁第一次连接

    /**
     * Receiver for Bluetooth events broadcast by LeProxy.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        // Handles LeProxy events for the lock at mMac only. Disconnects and errors mark it
        // offline, service discovery starts the handshake, and data replies advance
        // mConnectionLevel or report lock, car, battery and failure states.
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mMac != null && address.equalsIgnoreCase(mMac)) {
                switch (intent.getAction()) {
                    case ".LeProxy.ACTION_GATT_CONNECTED":
                        break;
                    case ".LeProxy.ACTION_GATT_DISCONNECTED":
                        mIsOnline = false; //断开连接，停止一切
                        //断开连接之后，车位锁自动连接，直到成功
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                        // mIsAuto is true on the first disconnect that follows a connect error or
                        // timeout. Then the flow ends: the dialog closes, auto-reconnect is
                        // switched off and the timers stop. Otherwise it is set true, so the next
                        // disconnect ends the flow.
                        if (mIsAuto) {
                            disDialog();
                            LeProxy.getInstance().setAutoConnect(address, false); //断开自动连接功能
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                        } else {
                            mIsAuto = true;
                        }
                        break;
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
                    case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                        setDialogMsg(getString(R.string.bespeak_order_bespeak_confirm_bluetooth));
                        mConnectionLevel = 1;
                        // First handshake message: the lock's own MAC without colons, resent until
                        // the lock answers with a code.
                        String msg = "mac:" + BluetoothUtil.deleteMacColon(mMac);
                        sendMessage(msg);
                        break;
                    case ".LeProxy.ACTION_DATA_AVAILABLE": {
                        try {
                            // Any reply ends the pending resend, so each handshake message is
                            // repeated only until the lock answers.
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            byte[] data = intent.getByteArrayExtra(".LeProxy.EXTRA_DATA");
                            String receivedMsg = new String(data);

                            // Replies take the form "key:value", e.g. "code:400" or "lock:false";
                            // array[0] picks the branch and array[1] carries the value.
                            String array[] = receivedMsg.split(":");

                            switch (array[0]) {
                                case "code": {
                                    switch (Integer.valueOf(array[1])) {
                                        case 200:
                                            if (mConnectionLevel == 2) {
                                                mConnectionLevel = 3;
                                                sendMessage("con:con");
                                            }
                                            break;
                                        // Code 401 rejects the MAC and 201 rejects the password.
                                        // Either ends the attempt, with auto-reconnect off and a
                                        // matching toast.
                                        case 401://mac
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            mIsOnline = false;
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            disDialog();
                                            Toast.makeText(getApplication(), R.string.add_device_mac_error, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 201://pwd
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            mIsOnline = false;
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            disDialog();
                                            Toast.makeText(getApplication(), R.string.add_device_password_error, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 400:
                                            if (mConnectionLevel == 1) {
                                                mConnectionLevel = 2;
                                                String msg1 = "pwd:" + mPassword;
                                                sendMessage(msg1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                                case "con": {
                                    if (mConnectionLevel == 3) {
                                        mConnectionLevel = 4;
                                        String msg2 = "us:public";
                                        sendMessage(msg2);
                                    }
                                }
                                break;
                                // The lock accepted the binding. At level 5 the pending action
                                // runs: an unlock during a lease, a lease start through the server
                                // when settling a reservation, or a lock or force lock.
                                case "ower": {//绑定成功
                                    mIsOnline = true;
                                    if (mConnectionLevel == 4) {
                                        mConnectionLevel = 5;
                                        if (mHasOpen) {
                                            if (mIsLeaseOrder) {
                                                mIsLeaseOrder = false;
                                                if (mOrderState == 2) {
                                                    //正常开锁
                                                    mIsPlay = false;
                                                    if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                                                        if (mMediaPlayer != null) {
                                                            mMediaPlayer.release();
                                                        }
                                                        mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.open_parking_lock);
                                                        mMediaPlayer.start();
                                                        mMediaPlayer.seekTo(0);
                                                    }
                                                    setDialogMsg(getString(R.string.bespeak_order_bespeak_open_parking_lock));
                                                    sendLockState("lock:false");
                                                } else {
                                                    //预约未结算，租赁结算开锁
                                                    setDialogMsg(getString(R.string.bespeak_order_bespeak_confirm_order_info));
                                                    String orderId = mOrderJson.optString("parkingspaceorderid");
                                                    OrderUtil.leaseParkingLock(BespeakOrderActivity.this, orderId);
                                                }
                                            } else {
                                                //正常开锁
                                                mIsPlay = false;
                                                if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                                                    if (mMediaPlayer != null) {
                                                        mMediaPlayer.release();
                                                    }
                                                    mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.open_parking_lock);
                                                    mMediaPlayer.start();
                                                    mMediaPlayer.seekTo(0);
                                                }
                                                setDialogMsg(getString(R.string.bespeak_order_bespeak_open_parking_lock));
                                                sendLockState("lock:false");
                                            }
                                        } else if (mHasClose) {//关锁
                                            mIsPlay = false;
                                            if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                                                if (mMediaPlayer != null) {
                                                    mMediaPlayer.release();
                                                }
                                                mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.close_parking_lock);
                                                mMediaPlayer.start();
                                                mMediaPlayer.seekTo(0);
                                            }
                                            if (mIsForceLock) {
                                                setDialogMsg(getString(R.string.bespeak_order_bespeak_lock_parking_force_lock));
                                            } else {
                                                setDialogMsg(getString(R.string.bespeak_order_bespeak_lock_parking_lock));
                                            }
                                            String lockMsg = "lock:true";
                                            if (mIsForceLock) {
                                                lockMsg = "force:lock";
                                            }
                                            sendLockState(lockMsg);
                                        }
                                    }
                                    break;
                                }
                                case "ver": {
                                    UpDataDeviceServiceUtil.upDeviceVersion(BluetoothUtil.deleteMacColon(address), array[1]);
                                    break;
                                }
                                case "lock": {
                                    // Every lock report is forwarded to the server. Only the first
                                    // report after a command that matches the expected state
                                    // (false after an unlock, true after a lock) is taken as the
                                    // result.
                                    mLock = Boolean.valueOf(array[1]);
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address), mLock ? "1" : "0", null, "0");
                                    //开锁成功,mlock为false
                                    if (!mLock && mHasOpen && !mHasLockFirst) {
                                        if (!mIsPlay) {
                                            mIsPlay = true;
                                            if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                                                if (mCurrentLock = mLock) {
                                                    mHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    }, 1000);
                                                } else {
                                                    mCurrentLock = mLock;
                                                    if (mMediaPlayer != null) {
                                                        mMediaPlayer.release();
                                                    }
                                                    mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.open_parking_lock_success);
                                                    mMediaPlayer.start();
                                                    mMediaPlayer.seekTo(0);
                                                }
                                            }
                                        }
                                        // Stops all resends and watchdogs for the command, then
                                        // marks the report consumed so later "lock:false" reports
                                        // do nothing.
                                        mHandler.removeCallbacks(mOpenLockRunnable);
                                        mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mHasLockFirst = true;
                                        mHasOpen = false;
                                        showDialogState(R.drawable.ic_reset_success_icon, getString(R.string.bespeak_order_bespeak_peaking_open_success));

                                    } else if (mLock && mHasClose && !mHasLockFirst) { //关锁成功，mlock为ture
                                        if (!mIsPlay) {
                                            mIsPlay = true;
                                            if (User.get(BespeakOrderActivity.this).isParkingVoice()) {
                                                if (mCurrentLock == mLock) {
                                                    mHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mMediaPlayer != null) {
                                                                mMediaPlayer.release();
                                                            }
                                                            mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.close_parking_lock_success);
                                                            mMediaPlayer.start();
                                                            mMediaPlayer.seekTo(0);
                                                        }
                                                    }, 1000);
                                                } else {
                                                    mCurrentLock = mLock;
                                                    if (mMediaPlayer != null) {
                                                        mMediaPlayer.release();
                                                    }
                                                    mMediaPlayer = MediaPlayer.create(BespeakOrderActivity.this, R.raw.close_parking_lock_success);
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
                                        // A confirmed lock ends the lease: finshOrder settles the
                                        // order, and onFinishOrderSuccess shows the settled view.
                                        String orderId = mOrderJson.optString("parkingspaceorderid");
                                        OrderUtil.finshOrder(BespeakOrderActivity.this, orderId);
                                    }
                                }
                                break;
                                case "park": { //车在车位为true
                                    boolean carOn = Boolean.valueOf(array[1]);
                                    if (carOn) {
                                        mHasParkingImageView.setVisibility(View.VISIBLE);
                                    } else {
                                        mHasParkingImageView.setVisibility(View.GONE);
                                    }
                                }
                                break;
                                case "bat": {
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address), null, array[1], null); //电量
                                }
                                break;
                                case "oma": {
                                }
                                break;
                                case "rssi": {
                                    mIsOnline = true;
                                }
                                break;
                                // The failure code picks a specific message for 02, 03, 04, 11 and
                                // 12, otherwise a generic one, and is forwarded to the server with
                                // the device state.
                                case "fail": {
                                    mHandler.removeCallbacks(mOpenLockRunnable);
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mHandler.removeCallbacks(mOpenLockTimeOutRunnable);
                                    String msg1 = getString(R.string.normal_order_bespeak_peaking_close_fail);
                                    if (array[1].equalsIgnoreCase("02")) {
                                        msg1 = getString(R.string.normal_order_bespeak_peaking_close_fail_02);
                                    } else if (array[1].equalsIgnoreCase("03")) {
                                        msg1 = getString(R.string.normal_order_bespeak_peaking_close_fail_03);
                                    } else if (array[1].equalsIgnoreCase("04")) {
                                        msg1 = getString(R.string.normal_order_bespeak_peaking_close_fail_04);
                                    } else if (array[1].equalsIgnoreCase("11")) {
                                        msg1 = getString(R.string.normal_order_bespeak_peaking_close_fail_11);
                                    } else if (array[1].equalsIgnoreCase("12")) {
                                        msg1 = getString(R.string.normal_order_bespeak_peaking_close_fail_12);
                                    }
                                    showDialogState(R.drawable.ic_add_device_error_icon, msg1);
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address), null, null, array[1]);
                                }
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    };

    //断开后首次为true，再次断开时关闭自动连接
    private boolean mIsAuto;

    /**
     * Lists the LeProxy actions handled by mLocalReceiver; registered on the local broadcast
     * manager in onCreate.
     */
    private static IntentFilter makeFilter() {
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
