/*
 * Shows and controls one parking lock, chosen by the jid extra, by reading its row from the
 * DeviceMetaData provider and sending short text commands such as "lock:true" through LeProxy. The
 * provider row drives the screen: a ContentObserver on it reruns upDataView, which refreshes
 * online state, lock position, battery, sensitivity and tilt, and starts the lift animation when
 * the position changes. LeProxy broadcasts for this address carry command replies, failures,
 * signal, version and debug traffic. A per-second timeout runnable re-enables the buttons if no
 * reply comes, and a 30-second LE scan reconnects an offline lock. The same cleanup (observer,
 * receiver, runnables, dialogs, auto-connect off) runs from both the back key and onDestroy.
 */
package com.dortevex.cloudpark.parkinglock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.parkinglockshare.ParkinglockShareListActivity;
import com.dortevex.cloudpark.parkinglot.ParkingLotTotalListActivity;
import com.dortevex.cloudpark.state.ParkingLockStateDetailsActivity;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.widget.ParkinglockSensitDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so initView can register the activity itself on each tappable
 * row; onClick then dispatches by view id.
 */
public class ParkinglockPL02Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Gate for showMsgDialog so only one failure dialog is open at a time; set when one is shown,
     * cleared by its OK button.
     */
    private boolean hasDialogShow;

    /**
     * Running debug trail shown in mDebugText; scan, connect, sent and received steps are appended
     * with a "/" separator, and clearButton empties it.
     */
    private String mDebudStr;
    private TextView mDebugText;
    /**
     * One player is reused for every prompt; each new sound resets and releases the previous
     * player before a new one is created.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Row URI built from the row's _id; stays null when no row matches mJid, in which case no
     * observer is registered.
     */
    private Uri mDeviceUri;
    /**
     * Key for this lock across the whole screen: the provider "jid=?" queries, every LeProxy call,
     * the broadcast address filter and the LE scan match against BluetoothDevice.getAddress().
     */
    private String mJid;
    /**
     * Last battery percentage read from the provider; 5 or below adds a low-battery confirmation
     * before lock moves, 15 or below turns the text red.
     */
    private int mButtery;
    /**
     * Image level currently drawn by mLockImageLevelRunnable, stepped by 14 toward 0 or 100.
     */
    private int mLevel;
    /**
     * Last target level seen by upDataView; when a refresh brings a different target, the
     * animation is restarted.
     */
    private int mLastLevel;
    /**
     * True when the provider buzzer column is 0; mirrored into the mute checkbox.
     */
    private boolean mBuzzer;
    /**
     * Lock position from the provider (lock column equal to 1); used to restore the button
     * highlight when a command times out.
     */
    private boolean mLock;
    /**
     * Current dcs flag from the provider; onButteryLockImageView sends its opposite.
     */
    private boolean mDcs;
    private String mSensit;
    private String mName;
    /**
     * Direction of the lift animation, copied from mLock on each refresh after the first.
     */
    private boolean mIsLockUp;
    private String mAddress;
    /**
     * Whether the user session is online, from the intent extra; gates server features such as
     * renaming, sharing, open records and binding.
     */
    private boolean mIsUserOnline;
    /**
     * Whether the lock itself is online, from the provider row; gates every command sent to the
     * device.
     */
    private boolean mIsOnline;
    private boolean mIsOperator = false;
    /**
     * Last lock position confirmed by a "lock:" reply while voice prompts play; compared with each
     * new reply to choose between an immediate and a delayed success sound.
     */
    private boolean mCurrentLock;
    /**
     * Target level for the lock image: 100 when locked, 0 when not.
     */
    private int mCurrentLevel;
    /**
     * Reset to false by each command; the first "lock:" reply that differs from mCurrentLock only
     * sets it, so the success sound waits for a later reply.
     */
    private boolean mIsVoice = false;
    /**
     * Ensures at most one success sound per command; reset to false whenever a command is sent.
     */
    private boolean mIsPlay = false;
    /**
     * The address label is read only on the first refresh, so later provider changes do not
     * overwrite it.
     */
    private boolean mIsAddressFirst = true;
    /**
     * Makes the low-battery toast appear only once per screen, however many refreshes report 15%
     * or less.
     */
    private boolean mIsButteryFirst = false;
    /**
     * False until the first refresh, which jumps the image straight to the target level instead of
     * animating.
     */
    private boolean mIsLockFirstLoad;

    private Handler mHandler = new Handler();
    private MyProgressDialog mDialog;
    /**
     * Seconds left for a pending command; set to 9, and mTimeOutRunnable fails only once it drops
     * below zero, so the wait is about 11 seconds.
     */
    private int mTimeOut;

    private CheckBox mMuteCheck;
    private ImageView mButteryLockImageView;
    private ImageView mBatteryImageView;
    private TextView mBatteryTextView;
    private TextView mRssiTextView;
    private ImageView mLockStateImageView;
    private Button mUpButton;
    private Button mDownButton;
    private RelativeLayout mForceRelativeLayout;

    private RelativeLayout mNameRelativeLayout;
    private TextView mNameTextView;
    private RelativeLayout mAddressRelativeLayout;
    private TextView mAddressTextView;
    private RelativeLayout mOpenRecordRelativeLayout;
    private RelativeLayout mShareRelativeLayout;
    private RelativeLayout mLockConnectionRelativeLayout;
    private RelativeLayout mSensitRelativeLayout;
    private TextView mSensitTextView;
    private RelativeLayout mTiltRelativeLayout;
    private TextView mTiltTextView;
    private RelativeLayout mBindParkingRelativeLayout;
    private RelativeLayout mTransportRelativeLayout;
    private TextView mTransportTextView;
    private TextView mBindTextView;
    private TextView mConnectionTipTextView;

    /**
     * Read from the intent only for operators; passed to getParkingInfoOnWexin on each resume.
     */
    private String mWeiXinId;
    /**
     * Server ids filled by getParkingOnId and forwarded to the parking state details screen.
     */
    private String mParkingLotId;
    private String mParkingSpaceId;
    private String mMapId;
    /**
     * True when the server reports a parking space bound to this lock; decides whether the binding
     * row edits the binding or opens the lot list.
     */
    private boolean mIsBindPakring = false;

    private ParkinglockSensitDialog mParkinglockSensitDialog;

    private BluetoothAdapter mBluetoothAdapter;

    private LinearLayout mNbSignalLinearLayout;
    private ImageView mNbSignalImageView;
    private TextView mNbSignalTextView;

    private Button mClearButton;

    private MyProgressDialog mConnectionDialog;
    /**
     * Countdown for the scan-and-connect attempt; starts at 30 and the attempt fails when it
     * reaches 0, about 31 seconds after the first tick.
     */
    private int mConnectionTimeOut;
    /**
     * Any change to this lock's provider row reruns upDataView; the Handler is built with the
     * activity, so onChange runs on its thread.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            upDataView();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must exist before getUserInfo, which changes the binding row visibility.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_pl02);
        setToolBarTitle(R.string.parkinglock_title);
        setRightButtonText("远程控制");
        Log.e("pl02车位锁", "pl02车位锁");
        // A missing extra counts as the user being offline.
        mIsUserOnline = getIntent().getBooleanExtra("com.dortevex.EXTRA_HAS_OFFLINE", false);
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        initView();

        getUserInfo();

        // Only the first row matching the jid is used; the battery is shown here before upDataView
        // runs.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
            try {
                // A non-numeric battery value throws inside the try and leaves the battery views
                // as the layout sets them.
                if (c.getString(c.getColumnIndex("battery")) != null) {
                    int battery = Integer.valueOf(c.getString(c.getColumnIndex("battery")));
                    mButtery = battery;
                    // Example: 16% is shown grey, 15% red.
                    if (battery > 15) {
                        mBatteryTextView.setTextColor(Color.GRAY);
                    } else {
                        mBatteryTextView.setTextColor(Color.RED);
                    }
                    mBatteryTextView.setText(battery + "%");
                    mBatteryImageView.setImageLevel(battery);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        //注册广播
        IntentFilter filter = new IntentFilter();
        // The receiver accepts these three actions and then drops any intent whose address extra
        // is not this lock.
        filter.addAction(".LeProxy.ACTION_OPEN_LOCK");
        filter.addAction(".Leproxy.ACTION_DEBUG");
        filter.addAction(".Leproxy.ACTION_UP_DEBUG");
        registerReceiver(mBluetoothReceiver, filter);
        // upDataView sets mIsOnline, which the visibility choice below reads.
        upDataView();

        if (!mIsOnline) {
            mLockConnectionRelativeLayout.setVisibility(View.VISIBLE);
            mConnectionTipTextView.setVisibility(View.VISIBLE);
            mLockStateImageView.setVisibility(View.GONE);
        } else {
            mLockConnectionRelativeLayout.setVisibility(View.GONE);
            mConnectionTipTextView.setVisibility(View.GONE);
            mLockStateImageView.setVisibility(View.VISIBLE);
        }
        // Without a row there is no URI to observe, so the screen gets no live updates.
        if (mDeviceUri != null) {
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }

        // The click toggles the checkbox before this runs, so a box that turns checked sends
        // "buzzer:false"; when offline only a toast appears.
        mMuteCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsOnline){
                    Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
                }else {
                    // The buzzer state shown afterwards comes from the provider row through the
                    // observer, not from this send.
                    LeProxy.getInstance().send(mJid, ("buzzer:" + !mMuteCheck.isChecked()).getBytes(), true);
                }

            }
        });
        // Clears the failure-dialog gate for this new screen.
        hasDialogShow = false;
    }

    /**
     * Decides whether the binding row appears: only an online user whose stored user type is
     * operator gets it and has mWeiXinId read from the intent.
     */
    private void getUserInfo() {
        try {
            if (mIsUserOnline) {
                // Parses the stored user info as a JSON array; a parse error or missing type lands
                // in the catch and the user is treated as a non-operator.
                JSONArray userInfo = new JSONArray(User.get(this).getUserInfo());
                if (UserType.getUserTypeId(userInfo).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
                    mIsOperator = true;
                    mWeiXinId = getIntent().getStringExtra("com.dortevex.EXTRA_WEXIN_ID");
                    mBindParkingRelativeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mIsOperator = false;
                mBindParkingRelativeLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mIsOperator = false;
            mBindParkingRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view and registers the activity as click listener for the tappable rows and
     * buttons.
     */
    private void initView() {
        mMuteCheck = findViewById(R.id.muteCheck);

        mButteryLockImageView = findViewById(R.id.butteryLockImageView);
        mBatteryImageView = findViewById(R.id.batteryImageView);
        mBatteryTextView = findViewById(R.id.batteryTextView);
        mRssiTextView = findViewById(R.id.rssiTextView);
        mLockStateImageView = findViewById(R.id.lockStateImageView);
        mUpButton = findViewById(R.id.upButton);
        mDownButton = findViewById(R.id.downButton);
        mForceRelativeLayout = findViewById(R.id.forceRelativeLayout);
        mNameRelativeLayout = findViewById(R.id.nameRelativeLayout);
        mNameTextView = findViewById(R.id.nameTextView);
        mAddressRelativeLayout = findViewById(R.id.addressRelativeLayout);
        mAddressTextView = findViewById(R.id.addressTextView);
        mOpenRecordRelativeLayout = findViewById(R.id.openRecordRelativeLayout);
        mShareRelativeLayout = findViewById(R.id.shareRelativeLayout);
        mLockConnectionRelativeLayout = findViewById(R.id.lockConnectionRelativeLayout);
        mConnectionTipTextView = findViewById(R.id.connectionTipTextView);
        mSensitRelativeLayout = findViewById(R.id.sensitRelativeLayout);
        mSensitTextView = findViewById(R.id.sensitTextView);
        mTiltRelativeLayout = findViewById(R.id.tiltRelativeLayout);
        mTiltTextView = findViewById(R.id.tiltTextView);
        mBindParkingRelativeLayout = findViewById(R.id.bindParkingRelativeLayout);
        mBindTextView = findViewById(R.id.bindTextView);

        mNbSignalLinearLayout = findViewById(R.id.nbSignalLinearLayout);
        mNbSignalImageView = findViewById(R.id.nbSignalImageView);
        mNbSignalTextView = findViewById(R.id.nbSignalTextView);
        mTransportRelativeLayout = findViewById(R.id.transportRelativeLayout);
        mTransportTextView = findViewById(R.id.transportTextView);

        mClearButton = findViewById(R.id.clearButton);
        mDebugText = findViewById(R.id.debugText);

        mLockConnectionRelativeLayout.setOnClickListener(this);
        mUpButton.setOnClickListener(this);
        mDownButton.setOnClickListener(this);
        mForceRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mOpenRecordRelativeLayout.setOnClickListener(this);
        mButteryLockImageView.setOnClickListener(this);
        mSensitRelativeLayout.setOnClickListener(this);
        mTiltRelativeLayout.setOnClickListener(this);
        mBindParkingRelativeLayout.setOnClickListener(this);
        mTransportRelativeLayout.setOnClickListener(this);
        mClearButton.setOnClickListener(this);

        // The NB signal row is shown regardless of layout defaults.
        mNbSignalLinearLayout.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the binding label refreshes after returning from the binding
        // screens.
        if (mIsUserOnline && mIsOperator) {
            Log.e("微信id", "微信id=" + mWeiXinId);
            getParkingInfoOnWexin(mWeiXinId);
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down everything this screen started, so no posted runnable, dialog or broadcast
        // touches views after destroy.
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
        try {
            if (mMediaPlayer != null){
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            // Each runnable reposts itself, so removing them stops the timeout, animation and
            // connection countdowns.
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.removeCallbacks(mLockImageLevelRunnable);
            mHandler.removeCallbacks(mConnectionRunnable);
            disDialog();
            disConnectionDialog();
            // If the back-key path already unregistered the receiver, this call throws
            // IllegalArgumentException; the catch absorbs it and the steps after it are skipped.
            unregisterReceiver(mBluetoothReceiver);
            // Turns off auto-connect for this lock and restarts the app-wide connection service
            // that onConnectionClick stopped.
            LeProxy.getInstance().setAutoConnect(mJid, false);
            BluetoothControl.getInstance().getApplicationService().startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs the same cleanup as onDestroy, then finishes and consumes the event
        // instead of passing it to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getContentResolver().unregisterContentObserver(mDevicesObserver);
            try {
                mHandler.removeCallbacks(mTimeOutRunnable);
                mHandler.removeCallbacks(mLockImageLevelRunnable);
                mHandler.removeCallbacks(mConnectionRunnable);
                disDialog();
                disConnectionDialog();
                unregisterReceiver(mBluetoothReceiver);
                LeProxy.getInstance().setAutoConnect(mJid, false);
                BluetoothControl.getInstance().getApplicationService().startConnection();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click registered in initView by view id.
        switch (v.getId()) {
            case R.id.forceRelativeLayout:
                onForceClick();
                break;
            case R.id.openRecordRelativeLayout:
                onOpenRecordClick();
                break;
            case R.id.upButton:
                onUpClick();
                break;
            case R.id.downButton:
                onDownClcik();
                break;
            case R.id.nameRelativeLayout:
                // Renaming needs the user online because the new name is also sent to the server.
                if (mIsUserOnline) {
                    onEditNameClick();
                } else {
                    Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.sensitRelativeLayout:
                onSensitClick();
                break;
            case R.id.butteryLockImageView:
                onButteryLockImageView();
                break;
            case R.id.lockConnectionRelativeLayout:
                onConnectionClick();
                break;
            case R.id.tiltRelativeLayout:
                onTiltClick();
                break;
            case R.id.transportRelativeLayout:
                onTransportClick();
                break;
            case R.id.bindParkingRelativeLayout:
                // With a bound space, opens the details screen in edit mode with the stored ids
                // and the label text; otherwise opens the lot list to pick one.
                if (mIsBindPakring) {
                    Intent it = new Intent(this, ParkingLockStateDetailsActivity.class);
                    it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", mParkingLotId);
                    it.putExtra("com.dortevex.EXTRA_ADDRESS", mBindTextView.getText().toString());
                    it.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingSpaceId);
                    it.putExtra("com.dortevex.EXTRA_MAP_ID", mMapId);
                    it.putExtra("com.dortevex.EXTRA_ACTION_EDIT", true);
                    startActivity(it);
                } else {
                    startActivity(new Intent(this, ParkingLotTotalListActivity.class));
                }
                break;
            case R.id.clearButton:
                // Empties both the trail string and its view.
                mDebudStr = "";
                mDebugText.setText(mDebudStr);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        // Opens the remote control screen for the same lock.
        Intent it = new Intent(this, LongRangeParkingLockActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(it);
    }

    private void onConnectionClick() {
        // Only acts when the lock is offline; taps while online do nothing.
        if (!mIsOnline) {
            //搜索蓝牙
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            mBluetoothAdapter = bluetoothAdapter;
            // Bluetooth must exist and be on; otherwise the user is asked to enable it.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                try {
                    // Stops the app-wide device connections and scan so this screen's own LE scan
                    // runs alone; they are restarted in the cleanup paths.
                    BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                    BluetoothControl.getInstance().getApplicationService().stopScan();
                    mDebudStr += "/" + "开始搜索蓝牙=";
                    mDebugText.setText(mDebudStr);
                    startBluetoothScan();
                    showConnectionDialog();
                    // The countdown is cancelled by upDataView once the row turns online, which is
                    // how a successful connect ends the attempt.
                    mConnectionTimeOut = 30;
                    mHandler.postDelayed(mConnectionRunnable, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplication(), "请先开启蓝牙", Toast.LENGTH_SHORT).show();
            }

        }
    }

    private Runnable mConnectionRunnable = new Runnable() {

        @Override
        public void run() {
            // Ticks once per second; with 30 the failure branch runs on the 31st tick, about 31
            // seconds after the scan began.
            if (mConnectionTimeOut > 0) {
                mConnectionTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                try {
                    // On expiry the scan is stopped, the dialog closed, and auto-connect and the
                    // link for this lock dropped before the failure toast.
                    stopBluetoothScan();
                    disConnectionDialog();
                    mHandler.removeCallbacks(this);
                    LeProxy.getInstance().setAutoConnect(mJid, false);
                    LeProxy.getInstance().disconnect(mJid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(getApplication(), "连接失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * mBluetoothAdapter is set only by onConnectionClick, so before any scan both start and stop
     * are no-ops.
     */
    private void startBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    private void stopBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Matches the scanned address to mJid ignoring case; the first match stops the scan
            // and, on the UI thread, updates the dialog and asks LeProxy to connect.
            if (mJid.equalsIgnoreCase(device.getAddress())) {
                stopBluetoothScan();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mDebudStr += "/" + "开始连接车位锁=";
                        mDebugText.setText(mDebudStr);
                        setDialogMsg("正在连接车位锁");
                        // Success is not reported here; it shows up later as online in the
                        // provider row, which closes the dialog through upDataView.
                        LeProxy.getInstance().connect(mJid, true, false);
                    }
                });
            }
        }
    };

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch below runs only for intents whose address extra equals mJid, ignoring
            // case.
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mJid != null && address != null && address.equalsIgnoreCase(mJid)) {
                switch (intent.getAction()) {
                    case ".LeProxy.ACTION_OPEN_LOCK": {
                        try {
                            String msg = intent.getStringExtra(".LeProxy.EXTRA_DATA");
                            switch (msg) {
                                // Reply to a dcs toggle: ends the wait; the new dcs icon arrives
                                // through the provider row.
                                case "dcs":
                                    if (mJid != null && address != null && address.equalsIgnoreCase(mJid)) {
                                        mHandler.removeCallbacks(mTimeOutRunnable);
                                        disDialog();
                                    }
                                    break;
                                default: {
                                    // Replies have the form name:value, e.g. "fail:01" gives
                                    // state[0]="fail" and state[1]="01"; a reply without a colon
                                    // throws on state[1] and the outer catch drops it.
                                    String[] state = msg.split(":");
                                    // A failure ends the wait and picks a message by code; codes
                                    // not listed keep the generic lift-failure text.
                                    if (state[0].equalsIgnoreCase("fail")) {
                                        mHandler.removeCallbacks(mTimeOutRunnable);
                                        disDialog();
                                        String parkingMsg = getString(R.string.parkinglock_up_fail);
                                        // Codes 01 and 02 also park the image at level 50 and sync
                                        // both level fields, so the next refresh animates from the
                                        // middle.
                                        if (state[1].equalsIgnoreCase("01")) {
                                            parkingMsg = getString(R.string.parkinglock_err_01);
                                            mLockStateImageView.setImageLevel(50);
                                            mLastLevel = 50;
                                            mLevel = mLastLevel;
                                        } else if (state[1].equalsIgnoreCase("02")) {
                                            parkingMsg = getString(R.string.parkinglock_err_02);
                                            mLockStateImageView.setImageLevel(50);
                                            mLastLevel = 50;
                                            mLevel = mLastLevel;
                                        } else if (state[1].equalsIgnoreCase("03")) {
                                            parkingMsg = getString(R.string.parkinglock_err_03);
                                        } else if (state[1].equalsIgnoreCase("04")) {
                                            parkingMsg = getString(R.string.parkinglock_err_04);
                                        } else if (state[1].equalsIgnoreCase("10")) {
                                            parkingMsg = getString(R.string.parkinglock_err_10);
                                        } else if (state[1].equalsIgnoreCase("11")) {
                                            parkingMsg = getString(R.string.parkinglock_err_11);
                                        } else if (state[1].equalsIgnoreCase("12")) {
                                            parkingMsg = getString(R.string.parkinglock_err_12);
                                        }
                                        // Shown only if no other failure dialog is open.
                                        showMsgDialog(parkingMsg);
                                    } else if (state[0].equalsIgnoreCase("lock")) {
                                        mHandler.removeCallbacks(mTimeOutRunnable);
                                        disDialog();
                                        final boolean currentLock = Boolean.valueOf(state[1]);
                                        // Example: mCurrentLock false, user lifts and "lock:true"
                                        // arrives: this first differing reply only sets mIsVoice;
                                        // a second "lock:true" then plays the close-success sound
                                        // now and sets mCurrentLock to true.
                                        if (!mIsVoice && mCurrentLock != currentLock) {
                                            mIsVoice = true;
                                        } else {
                                            if (!mIsPlay) {
                                                mIsPlay = true;
                                                if (User.get(ParkinglockPL02Activity.this).isParkingVoice()) {
                                                    // A reply equal to the last confirmed position plays
                                                    // its success sound after one second instead of at
                                                    // once.
                                                    if (mCurrentLock == currentLock) {
                                                        mHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mMediaPlayer != null) {
                                                                    mMediaPlayer.reset();
                                                                    mMediaPlayer.release();
                                                                }
                                                                if (currentLock) {
                                                                    mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.close_parking_lock_success);
                                                                    mMediaPlayer.start();
                                                                    mMediaPlayer.seekTo(0);
                                                                } else {
                                                                    mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.open_parking_lock_success);
                                                                    mMediaPlayer.start();
                                                                    mMediaPlayer.seekTo(0);
                                                                }
                                                            }
                                                        }, 1000);
                                                    } else {
                                                        // Only this branch updates mCurrentLock, and only
                                                        // when voice prompts are enabled.
                                                        mCurrentLock = currentLock;
                                                        if (mMediaPlayer != null) {
                                                            mMediaPlayer.reset();
                                                            mMediaPlayer.release();
                                                        }
                                                        if (currentLock) {
                                                            mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.close_parking_lock_success);
                                                            mMediaPlayer.start();
                                                            mMediaPlayer.seekTo(0);
                                                        } else {
                                                            mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.open_parking_lock_success);
                                                            mMediaPlayer.start();
                                                            mMediaPlayer.seekTo(0);
                                                        }
                                                    }

                                                }
                                            }
                                        }

                                    } else if (state[0].equalsIgnoreCase("nbcsq")) {
                                        // Signal value in text, e.g. "nbcsq:-85", mapped to an
                                        // icon level by upDateSignal.
                                        upDateSignal(state[1]);
                                    } else if (state[0].equalsIgnoreCase("ver")) {
                                        // Reports the firmware version with colons removed from
                                        // the address, the same id form used for renaming.
                                        UpDataDeviceServiceUtil.upDeviceVersion(BluetoothUtil.deleteMacColon(address), state[1]);
                                    } else if (state[0].equalsIgnoreCase("storage")) {
                                        // The transport label is set only from this reply, never
                                        // from the provider row.
                                        mTransportTextView.setText(state[1].equalsIgnoreCase("true") ? "开启" : "关闭");
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case ".Leproxy.ACTION_DEBUG": {
                        try {
                            String msg = intent.getStringExtra(".LeProxy.EXTRA_DATA");
                            // Debug traffic: "接收" marks received data, "发送" below marks sent data.
                            mDebudStr += "/" + "接收=" + msg;
                            mDebugText.setText(mDebudStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case ".Leproxy.ACTION_UP_DEBUG": {
                        try {
                            String msg = intent.getStringExtra(".LeProxy.EXTRA_DATA");
                            mDebudStr += "/" + "发送=" + msg;
                            mDebugText.setText(mDebudStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Re-reads the provider row and rebuilds the whole screen from it; called from onCreate and on
     * every observer change.
     */
    private void upDataView() {
        Cursor c = null;
        try {
            c = getContentResolver().query(mDeviceUri, null, null, null, null);

            // A missing row means the lock no longer exists locally, so the screen closes.
            if (c.moveToFirst()) {
                mIsOnline = c.getInt(c.getColumnIndex("online")) == 1;
                // The buzzer column is inverted here: 0 means buzzer on and the box checked.
                mBuzzer = c.getInt(c.getColumnIndex("buzzer")) == 0;

                mMuteCheck.setChecked(mBuzzer);

                mName = c.getString(c.getColumnIndex("name"));
                mNameTextView.setText(mName);
                setToolBarTitle(mName);

                if (mIsAddressFirst) {
                    mIsAddressFirst = false;
                    String address = c.getString(c.getColumnIndex("address"));
                    // A null column or the literal string "null" shows the no-address text.
                    mAddressTextView.setText((address == null || address.equalsIgnoreCase("null")) ? getString(R.string.parkinglock_adress_no) : address);
                }

                mLock = c.getInt(c.getColumnIndex("lock")) == 1;
                // Maps position to image level, e.g. locked gives 100.
                mCurrentLevel = mLock ? 100 : 0;
                setButtonBackground(mLock);

                // The first refresh jumps the image, syncs both level fields and enables the
                // buttons without animating.
                if (!mIsLockFirstLoad) {
                    mIsLockFirstLoad = true;
                    mUpButton.setEnabled(true);
                    mDownButton.setEnabled(true);
                    mLockStateImageView.setImageLevel(mCurrentLevel);
                    mLevel = mCurrentLevel;
                    mLastLevel = mCurrentLevel;
                } else {
                    mIsLockUp = mLock;
                    // A new target restarts the animation after 10 ms; buttons are re-enabled when
                    // it finishes, or right away if the target is unchanged.
                    if (mLastLevel != mCurrentLevel) {
                        mLastLevel = mCurrentLevel;
                        mHandler.removeCallbacks(mLockImageLevelRunnable);
                        mHandler.postDelayed(mLockImageLevelRunnable, 10);
                    } else {
                        mUpButton.setEnabled(true);
                        mDownButton.setEnabled(true);
                    }
                }

                mDcs = c.getInt(c.getColumnIndex("dcs")) == 1;
                mButteryLockImageView.setBackgroundResource(mDcs ? R.drawable.ic_battery_lock_open : R.drawable.ic_battery_lock_lock);

                // Same parsing as in onCreate; at 15% or below the text turns red and the one-time
                // low-battery toast appears.
                if (c.getString(c.getColumnIndex("battery")) != null) {
                    int battery = Integer.valueOf(c.getString(c.getColumnIndex("battery")));
                    mButtery = battery;
                    if (battery > 15) {
                        mBatteryTextView.setTextColor(Color.GRAY);
                    } else {
                        if (!mIsButteryFirst) {
                            mIsButteryFirst = true;
                            Toast.makeText(getApplication(), "电量过低，请及时更换车位锁电池", Toast.LENGTH_SHORT).show();
                        }
                        mBatteryTextView.setTextColor(Color.RED);
                    }
                    mBatteryTextView.setText(battery + "%");
                    mBatteryImageView.setImageLevel(battery);
                }


                // Coming online closes the connection dialog and cancels its countdown, finishing
                // a scan-and-connect attempt.
                if (mIsOnline) {
                    disConnectionDialog();
                    mHandler.removeCallbacks(mConnectionRunnable);
                    mLockConnectionRelativeLayout.setVisibility(View.GONE);
                    mConnectionTipTextView.setVisibility(View.GONE);
                    mLockStateImageView.setVisibility(View.VISIBLE);
                    mLockStateImageView.setImageResource(R.drawable.ic_parkinglock_state_level);

                } else {
                    mLockConnectionRelativeLayout.setVisibility(View.VISIBLE);
                    mConnectionTipTextView.setVisibility(View.VISIBLE);
                    mLockStateImageView.setVisibility(View.GONE);
                    mLockStateImageView.setImageResource(R.drawable.ic_parkinglock_state_0);
                    // Offline shows signal "0", which upDateSignal maps to level 0.
                    upDateSignal("0");
                }

                // Known values get Chinese labels, any other string is shown as is; a null column
                // throws here and the catch skips the tilt label.
                mSensit = c.getString(c.getColumnIndex("sensit"));
                if (mSensit.equalsIgnoreCase("high")) {
                    mSensitTextView.setText("高灵敏度");
                } else if (mSensit.equalsIgnoreCase("mid")) {
                    mSensitTextView.setText("中灵敏度");
                } else if (mSensit.equalsIgnoreCase("low")) {
                    mSensitTextView.setText("低灵敏度");
                } else {
                    mSensitTextView.setText(mSensit);
                }

                mTiltTextView.setText(c.getInt(c.getColumnIndex("tilt")) == 1 ? "开启" : "关闭");

            } else {
                // No row for the URI: the lock was removed, so the screen closes.
                finish();
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Progress dialog for the scan; setDialogMsg changes its text once the lock is found.
     */
    private void showConnectionDialog() {
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage("正在搜索车位锁");
    }

    /**
     * Null-guarded because a scan result could arrive before any dialog exists.
     */
    private void setDialogMsg(String msg) {
        if (mConnectionDialog != null) {
            mConnectionDialog.setMessage(msg);
        }
    }

    /**
     * Safe to call from cleanup when no connection dialog was ever shown.
     */
    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     * Sends "force:lock" after a confirmation, plus a low-battery confirmation when the battery is
     * 5% or less; nothing happens if LeProxy is not connected.
     */
    private void onForceClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: 5% asks twice before sending, 6% asks only the force question.
        if (mButtery <= 5) {
            new AlertDialog.Builder(this)
                    .setTitle("操作提示")
                    .setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (LeProxy.getInstance().isConnected(mJid)) {
                                new AlertDialog.Builder(ParkinglockPL02Activity.this)
                                        .setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip)
                                        .setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Same send sequence as the up and down buttons:
                                                // reset voice flags, optional prompt, send, progress
                                                // dialog, 9-second timeout and disabled buttons.
                                                mIsVoice = false;
                                                mIsPlay = false;
                                                if (User.get(ParkinglockPL02Activity.this).isParkingVoice()) {
                                                    if (mMediaPlayer != null) {
                                                        mMediaPlayer.reset();
                                                        mMediaPlayer.release();
                                                    }
                                                    mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.close_parking_lock);
                                                    mMediaPlayer.start();
                                                    mMediaPlayer.seekTo(0);
                                                }
                                                String msg = "force:lock";
                                                // Keeps the following refresh on the animated path.
                                                mIsLockFirstLoad = true;
                                                LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                                                mDialog = MyProgressDialog.show(ParkinglockPL02Activity.this);
                                                mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                                mTimeOut = 9;
                                                mHandler.postDelayed(mTimeOutRunnable, 1000);
                                                mUpButton.setEnabled(false);
                                                mDownButton.setEnabled(false);
                                            }
                                        }).setNegativeButton(android.R.string.cancel, null).show();

                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // Not connected means the tap is silently ignored.
        if (LeProxy.getInstance().isConnected(mJid)) {
            new AlertDialog.Builder(ParkinglockPL02Activity.this)
                    .setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip)
                    .setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsVoice = false;
                            mIsPlay = false;
                            if (User.get(ParkinglockPL02Activity.this).isParkingVoice()) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.reset();
                                    mMediaPlayer.release();
                                }
                                mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.close_parking_lock);
                                mMediaPlayer.start();
                                mMediaPlayer.seekTo(0);
                            }
                            String msg = "force:lock";
                            mIsLockFirstLoad = true;
                            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                            mDialog = MyProgressDialog.show(ParkinglockPL02Activity.this);
                            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                            mTimeOut = 9;
                            mHandler.postDelayed(mTimeOutRunnable, 1000);
                            mUpButton.setEnabled(false);
                            mDownButton.setEnabled(false);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();

        }
    }

    /**
     * Raises the lock by sending "lock:true", which plays the close-lock prompt when voice is
     * enabled.
     */
    private void onUpClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            return;
        }
        // At 5% or less the user confirms first; the command is still sent only if LeProxy reports
        // a connection.
        if (mButtery <= 5) {
            new AlertDialog.Builder(this)
                    .setTitle("操作提示")
                    .setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (LeProxy.getInstance().isConnected(mJid)) {
                                if (User.get(ParkinglockPL02Activity.this).isParkingVoice()) {
                                    if (mMediaPlayer != null) {
                                        mMediaPlayer.reset();
                                        mMediaPlayer.release();
                                    }
                                    mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.close_parking_lock);
                                    mMediaPlayer.start();
                                    mMediaPlayer.seekTo(0);
                                }
                                String msg = "lock:true";
                                mIsLockFirstLoad = true;
                                // Voice flags are reset before sending so the reply logic plays
                                // one success sound for this command.
                                mIsVoice = false;
                                mIsPlay = false;
                                LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                                mDialog = MyProgressDialog.show(ParkinglockPL02Activity.this);
                                mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                mTimeOut = 9;
                                // The timeout tick starts one second later; a reply removes it and
                                // upDataView re-enables the buttons.
                                mHandler.postDelayed(mTimeOutRunnable, 1000);
                                mUpButton.setEnabled(false);
                                mDownButton.setEnabled(false);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }

        // Normal path for battery above 5%: identical send sequence without the extra prompt.
        if (LeProxy.getInstance().isConnected(mJid)) {
            if (User.get(this).isParkingVoice()) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
                mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.close_parking_lock);
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);
            }
            String msg = "lock:true";
            mIsLockFirstLoad = true;
            mIsVoice = false;
            mIsPlay = false;
            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
            mDialog = MyProgressDialog.show(ParkinglockPL02Activity.this);
            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
            mTimeOut = 9;
            mHandler.postDelayed(mTimeOutRunnable, 1000);

            mUpButton.setEnabled(false);
            mDownButton.setEnabled(false);
        }
    }

    /**
     * Lowers the lock by sending "lock:false", with the open-lock prompt when voice is enabled;
     * otherwise mirrors onUpClick.
     */
    private void onDownClcik() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mButtery <= 5) {
            new AlertDialog.Builder(this)
                    .setTitle("操作提示")
                    .setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (LeProxy.getInstance().isConnected(mJid)) {
                                if (User.get(ParkinglockPL02Activity.this).isParkingVoice()) {
                                    if (mMediaPlayer != null) {
                                        mMediaPlayer.reset();
                                        mMediaPlayer.release();
                                    }
                                    mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.open_parking_lock);
                                    mMediaPlayer.start();
                                    mMediaPlayer.seekTo(0);
                                }
                                String msg = "lock:false";
                                mIsLockFirstLoad = true;
                                mIsVoice = false;
                                mIsPlay = false;
                                LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                                mDialog = MyProgressDialog.show(ParkinglockPL02Activity.this);
                                mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                mTimeOut = 9;
                                mHandler.postDelayed(mTimeOutRunnable, 1000);

                                mUpButton.setEnabled(false);
                                mDownButton.setEnabled(false);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        if (LeProxy.getInstance().isConnected(mJid)) {
            if (User.get(this).isParkingVoice()) {

                if (mMediaPlayer != null) {
                    mMediaPlayer.reset();
                    mMediaPlayer.release();
                }
                mMediaPlayer = MediaPlayer.create(ParkinglockPL02Activity.this, R.raw.open_parking_lock);
                mMediaPlayer.start();
                mMediaPlayer.seekTo(0);
            }
            String msg = "lock:false";
            mIsLockFirstLoad = true;
            mIsVoice = false;
            mIsPlay = false;
            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
            mDialog = MyProgressDialog.show(ParkinglockPL02Activity.this);
            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
            mTimeOut = 9;
            mHandler.postDelayed(mTimeOutRunnable, 1000);

            mUpButton.setEnabled(false);
            mDownButton.setEnabled(false);
        }

    }

    /**
     * Toggles dcs by sending the opposite of the current flag; there is no low-battery check here,
     * and the "dcs" reply ends the wait.
     */
    private void onButteryLockImageView() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        if (LeProxy.getInstance().isConnected(mJid)) {
            String msg;
            if (mDcs) {
                msg = "dcs:false";
            } else {
                msg = "dcs:true";
            }
            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
            mDialog = MyProgressDialog.show(ParkinglockPL02Activity.this);
            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
            mTimeOut = 9;
            mHandler.postDelayed(mTimeOutRunnable, 1000);

            mUpButton.setEnabled(false);
            mDownButton.setEnabled(false);
        }
    }

    /**
     * Public and taking a View, unlike the other handlers; opens the share list for this lock and
     * needs the user online.
     */
    public void onShareClick(View v) {
        if (!mIsUserOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent it = new Intent(this, ParkinglockShareListActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(it);
    }

    private void onEditNameClick() {
        editName();
    }

    /**
     * Items 0 to 2 send low, mid and high; item 3 opens a custom dialog seeded with the current
     * value. The label updates through the provider row.
     */
    private void onSensitClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(R.array.parking_sensit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index order must match the items in R.array.parking_sensit.
                        switch (which) {
                            case 0:
                                LeProxy.getInstance().send(mJid, ("sensit:low").getBytes(), true);
                                break;
                            case 1:
                                LeProxy.getInstance().send(mJid, ("sensit:mid").getBytes(), true);
                                break;
                            case 2:
                                LeProxy.getInstance().send(mJid, ("sensit:high").getBytes(), true);
                                break;
                            case 3:
                                changeSensit(mSensit);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Item 0 enables tilt, item 1 disables it; the label follows the provider row.
     */
    private void onTiltClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(R.array.parkinglock_tilt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                LeProxy.getInstance().send(mJid, ("tilt:true").getBytes(), true);
                                break;
                            case 1:
                                LeProxy.getInstance().send(mJid, ("tilt:false").getBytes(), true);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Reuses the tilt item labels, so item 0 sends "storage:true" and item 1 "storage:false"; the
     * label updates from the "storage" reply.
     */
    private void onTransportClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setItems(R.array.parkinglock_tilt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                LeProxy.getInstance().send(mJid, ("storage:true").getBytes(), true);
                                break;
                            case 1:
                                LeProxy.getInstance().send(mJid, ("storage:false").getBytes(), true);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Opens the open record list for this lock; needs the user online.
     */
    private void onOpenRecordClick() {
        if (!mIsUserOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent it = new Intent(this, ParkinglockOpenRecordActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(it);
    }

    /**
     * Edits the name in a dialog prefilled with the current one; the trimmed text must not be
     * empty.
     */
    private void editName() {
        if (!mIsUserOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.layout_parkinglock_name_edit, null);
        final EditText edit = view.findViewById(R.id.edit);
        edit.setText(mName);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.parkinglock_chnge_name))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = edit.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(getApplication(), R.string.parkinglock_input_name, Toast.LENGTH_SHORT).show();
                        } else {
                            // The server call starts first, then the local row is updated at once
                            // so the observer shows the new name before the server answers.
                            upDateDeviceName(name);
                            ContentValues v = new ContentValues();
                            v.put("name", name);
                            getContentResolver().update(DeviceMetaData.CONTENT_URI, v, "jid=?", new String[]{mJid});
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

    }

    private void upDateDeviceName(String name) {
        String userId = User.get(this).getUserId();
        // The server id is mJid passed through BluetoothUtil.deleteMacColon, the same form used
        // for the version report. A failure puts the old name back in the local row.
        final String oldName = mName;
        // The response counts as success only when the JSON body has code 200; any other code or
        // an unparseable body restores the old name.
        ServiceApi.addParkinglock(userId, BluetoothUtil.deleteMacColon(mJid), name, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                restoreDeviceName(oldName, R.string.device_info_change_name_fail_network);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (new JSONObject(response.body().string()).optInt("code") != 200) {
                        restoreDeviceName(oldName, R.string.device_info_change_name_fail_value);
                    }
                } catch (Exception e) {
                    restoreDeviceName(oldName, R.string.device_info_change_name_fail_value);
                }
            }
        });
    }

    /**
     * Callbacks arrive off the UI thread, so the rollback write and toast are posted to it; the
     * write triggers the observer, which redraws the old name.
     */
    private void restoreDeviceName(final String name, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("name", name);
                getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                Toast.makeText(getApplication(), messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Steps the image by 14 every 410 ms while the level is within 0 to 100, then clamps, draws
     * the final level and re-enables the buttons.
     */
    private Runnable mLockImageLevelRunnable = new Runnable() {

        @Override
        public void run() {
            // Example lifting from 0: draws 0, 14 and so on up to 98; the next value 112 is
            // clamped to 100 about 3.3 seconds after the start.
            if (mLevel <= 100 && mLevel >= 0) {
                mLockStateImageView.setImageLevel(mLevel);

                if (mIsLockUp) {
                    mLevel += 14;
                } else {
                    mLevel -= 14;
                }
                mHandler.postDelayed(this, 410);
            } else {
                if (mLevel > 100) mLevel = 100;
                else if (mLevel < 0) mLevel = 0;
                mLockStateImageView.setImageLevel(mLevel);
                mHandler.removeCallbacks(this);
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
            }
        }
    };

    /**
     * The highlighted button shows the current position: up when locked, down when not.
     */
    private void setButtonBackground(boolean lock) {
        mUpButton.setBackgroundResource(lock ? R.drawable.rounded_rectangle_parkinglock_check : R.drawable.rounded_rectangle_parkinglock_uncheck);
        mDownButton.setBackgroundResource(!lock ? R.drawable.rounded_rectangle_parkinglock_check : R.drawable.rounded_rectangle_parkinglock_uncheck);
    }

    /**
     * Each tick lowers mTimeOut; after ticks 9 down to -1 the next one fails, about 11 seconds in,
     * unless a reply removed it first.
     */
    private Runnable mTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            if (mTimeOut < 0) {
                mHandler.removeCallbacks(this);
                disDialog();

                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
                // On timeout the highlight goes back to the last provider position and the user is
                // told the command failed.
                setButtonBackground(mLock);

                Toast.makeText(getApplication(), R.string.parkinglock_control_fail, Toast.LENGTH_SHORT).show();
            } else {
                mTimeOut--;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Null and showing checks make this safe when no command dialog exists.
     */
    private void disDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * The dialog starts at the current sensitivity; OK sends "sensit:" plus the chosen type,
     * cancel only closes it.
     */
    private void changeSensit(String sinsit) {
        mParkinglockSensitDialog = new ParkinglockSensitDialog(this, sinsit, new ParkinglockSensitDialog.DialogListener() {
            @Override
            public void cancelListener(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void okListener(Dialog dialog, String type) {
                dialog.dismiss();
                LeProxy.getInstance().send(mJid, ("sensit:" + type).getBytes(), true);
            }
        });
        mParkinglockSensitDialog.show();
    }

    /**
     * Asks the server for this operator's binding; the body is parsed off the UI thread and the
     * views are updated on it.
     */
    private void getParkingInfoOnWexin(String wexinid) {
        ServiceApi.getParkingInfoOnWEXIN(wexinid, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.fragment_parking_get_ercode_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("微信查询信息", "微信查询信息=" + json.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Bound only when the code is 200 and record.parkingspaceid is present
                            // and neither "" nor "null"; then the details are fetched for the
                            // label.
                            if (json.optInt("code") == 200) {
                                if (((!json.optJSONObject("record").isNull("parkingspaceid")) && (!json.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase(""))) && (!json.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("null"))) {
                                    mIsBindPakring = true;
                                    mParkingSpaceId = json.optJSONObject("record").optString("parkingspaceid");
                                    getParkingOnId(mParkingSpaceId);
                                } else {
                                    mIsBindPakring = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBindTextView.setText(getString(R.string.parkinglock_bind_parkinglock));
                                        }
                                    });


                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBindTextView.setText(getString(R.string.parkinglock_bind_parkinglock));
                                    }
                                });
                                mIsBindPakring = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // An unreadable or non-JSON body also falls back to the unbound state.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsBindPakring = false;
                            mBindTextView.setText(getString(R.string.parkinglock_bind_parkinglock));
                        }
                    });

                }
            }
        });
    }

    /**
     * A network failure is ignored, leaving the label as it was.
     */
    private void getParkingOnId(String parkiglockid) {
        ServiceApi.getParkingInfoOnId(parkiglockid, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject parkingObject = new JSONObject(response.body().string()).optJSONObject("record");
                    Log.e("车位锁具体信息", "车位锁具体信息=" + parkingObject);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The label joins lot name, building, floor and region with tabs; the
                            // lot and map ids are stored for the details screen.
                            mBindTextView.setText(parkingObject.optString("parkinglotname") + "\t" +
                                    parkingObject.optString("building") + "\t" +
                                    parkingObject.optString("floor") + "\t" +
                                    parkingObject.optString("region"));
                            mParkingLotId = parkingObject.optString("parkinglotid");
                            mMapId = parkingObject.optString("parkinglotmapid");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //信号
    private void upDateSignal(String signal) {
        // The raw text is shown before parsing, so it appears even if the value is not a number.
        mNbSignalTextView.setText(signal);
        // A non-numeric value throws NumberFormatException to the caller; the receiver catches it.
        int signalValude = Integer.valueOf(signal);
        // Bands: exactly 0 gives level 0; -70 gives 100, -85 gives 80, -100 gives 40; -113 and
        // below give 0.
        if (signalValude == 0) {
            mNbSignalImageView.setImageLevel(0);
        } else if ((signalValude) > -80) {
            mNbSignalImageView.setImageLevel(100);
        } else if ((signalValude) > -88) {
            mNbSignalImageView.setImageLevel(80);
        } else if ((signalValude) > -95) {
            mNbSignalImageView.setImageLevel(60);
        } else if ((signalValude) > -105) {
            mNbSignalImageView.setImageLevel(40);
        } else if ((signalValude) > -113) {
            mNbSignalImageView.setImageLevel(20);
        } else {
            mNbSignalImageView.setImageLevel(0);
        }
    }

    /**
     * Shows a failure dialog only if none is open; the flag is cleared only by the OK button.
     */
    private void showMsgDialog(String msg) {
        if (!hasDialogShow) {
            hasDialogShow = true;
            new AlertDialog.Builder(ParkinglockPL02Activity.this).setTitle(R.string.parkinglock_lock_fail)
                    .setMessage(msg).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasDialogShow = false;

                        }
                    }).show();
        }
    }
}
