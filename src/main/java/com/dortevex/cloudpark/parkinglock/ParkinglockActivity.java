/*
 * Shows and controls one parking lock, identified by the Bluetooth address in mJid, and keeps the
 * screen in step with that lock's row in the DeviceMetaData content provider. Commands go out as
 * short key:value text through LeProxy.send, and replies come back as ACTION_OPEN_LOCK broadcasts
 * that mBluetoothReceiver splits on ':' to update the fault, sound, signal, version and transport
 * display. The lock position itself is read from the provider: a ContentObserver calls upDataView
 * on each change, which animates the lock image through mLockImageLevelRunnable when the stored
 * level differs from the last one. Each raise, lower, force or dcs command arms a countdown in
 * mTimeOutRunnable that a fail, lock or dcs reply cancels. The offline connect path scans,
 * connects and gives up in mConnectionRunnable, and for operator users onResume asks the server
 * which parking space the lock is bound to.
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
import android.os.Build;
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
 * Implements OnClickListener so that every row and button registered in onCreate routes through
 * the single switch on view id in onClick.
 */
public class ParkinglockActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bluetooth address of the lock, read from EXTRA_JID. It is the key for every LeProxy call and
     * the jid filter for provider queries, and with colons removed it is the id sent to the
     * server. Broadcasts carrying any other address are ignored.
     */
    private String mJid;
    /**
     * Progress dialog shown while a command waits for its reply. It is dismissed by disDialog from
     * the receiver, the timeout or teardown, and each new command creates a new one and overwrites
     * this reference.
     */
    private MyProgressDialog mDialog;
    private ImageView mButteryLockImageView;
    //下降
    private Button mDownButton;
    /**
     * Created on the main thread, so the timeout, animation and connection Runnables it runs all
     * touch views on the UI thread.
     */
    private Handler mHandler = new Handler();
    //是否开启静音
    private boolean mBuzzer;
    /**
     * Direction for mLockImageLevelRunnable: true steps the image level up by 14, false steps it
     * down. Set from the provider's lock flag in upDataView just before an animation is posted.
     */
    private boolean mIsLockUp;
    /**
     * 车位锁是否在线
     */
    private boolean mIsOnline;
    //车位锁初次加载
    private boolean mIsLockFirstLoad;
    //电池电量
    private ImageView mBatteryImageView;
    /**
     * Lock picture driven by its image level: 0 when lowered, 100 when raised, 50 after some fault
     * replies, and intermediate values while animating.
     */
    private ImageView mLockStateImageView;
    /**
     * Level the animation is currently at. It moves in steps of 14 and is clamped back into 0..100
     * once it leaves that range.
     */
    private int mLevel;
    /**
     * Target level derived from the provider: 100 when the lock column is 1, otherwise 0.
     */
    private int mCurrentLevel;
    //车位锁之前的等级
    private int mLastLevel;
    //车位锁当前状态
    private boolean mCurrentLock;
    /**
     * Lock state last read from the provider; the button backgrounds are redrawn from it when a
     * command times out.
     */
    private boolean mLock;
    /**
     * Row that starts the force-raise flow in onForceClick.
     */
    private RelativeLayout mForceRelativeLayout;
    //车位锁按钮上升
    private Button mUpButton;
    //车位锁剩余电池
    private TextView mBatteryTextView;
    /**
     * The address text is filled only on the first upDataView, so later provider changes never
     * overwrite it.
     */
    private boolean mIsAddressFirst = true;
    private RelativeLayout mOpenRecordRelativeLayout;
    //车位锁连接分享
    private RelativeLayout mShareRelativeLayout;
    private RelativeLayout mNameRelativeLayout;
    private RelativeLayout mAddressRelativeLayout;
    private TextView mAddressTextView;
    //判断连接自动搜索
    private RelativeLayout mLockConnectionRelativeLayout;
    //车位锁静音
    private CheckBox mMuteCheck;
    //车位锁安装信号触发级别
    private RelativeLayout mSensitRelativeLayout;
    //倾斜告警
    private RelativeLayout mTiltRelativeLayout;
    //绑定停车场
    private RelativeLayout mBindParkingRelativeLayout;
    /**
     * Set from the server reply in getParkingInfoOnWexin. It decides whether the bind row opens
     * the space details for editing or the parking lot list; while false, including before the
     * reply arrives, the list opens.
     */
    private boolean mIsBindPakring = false;
    //判断是否是运维人员
    private boolean mIsOperator = false;
    //停车场id
    private String mParkingLotId;
    /**
     * Space, map and lot ids are filled from the server replies in getParkingInfoOnWexin and
     * getParkingOnId and handed to ParkingLockStateDetailsActivity; they stay null until those
     * replies are processed.
     */
    private String mParkingSpaceId;
    private String mMapId;
    private String mAddress;
    /**
     * Name from the provider row; upDateDeviceName also captures it as the value to write back
     * when a rename fails on the server.
     */
    private String mName;
    //传输模式
    private RelativeLayout mTransportRelativeLayout;
    /**
     * Shown together with mTextFaultRelativeLayout when a fail reply carries a known code, and
     * hidden again on a lock reply or an unknown code.
     */
    private View mFaultView;
    /**
     * Cleared by every up, down and force command. The first lock reply afterwards whose state
     * differs from mCurrentLock only sets this flag and returns, so that reply plays no sound and
     * changes nothing else.
     */
    private boolean mIsVoice = false;
    private TextView mTransportTextView;
    /**
     * At most one player exists at a time: every playback resets and releases the previous
     * instance before creating the next, and onDestroy releases the last one.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Lets only the first lock reply that gets past the mIsVoice check play a success sound;
     * cleared by each up, down and force command.
     */
    private boolean mIsPlay = false;
    /**
     * Limits the low-battery toast to once per online period; upDataView clears it whenever it
     * sees the lock offline.
     */
    private boolean mIsButteryFirst = false;
    /**
     * Battery percentage last read from the provider. At 5 or below the raise, lower and force
     * actions first ask for confirmation; it stays 0 when no battery value was ever read, which
     * also triggers that prompt.
     */
    private int mButtery;
    /**
     * mBindTextView shows either the bound lot description or the bind prompt; mTextFaultTextView
     * holds the latest fault message.
     */
    private TextView mBindTextView,mTextFaultTextView;
    /**
     * Read from EXTRA_HAS_OFFLINE, defaulting to false. When false, rename, open records, share
     * and parking binding are refused with a toast and the bind row is hidden.
     */
    private boolean mIsUserOnline;
    /**
     * Keeps showMsgDialog to one fault dialog at a time; only that dialog's OK handler clears it.
     */
    private boolean hasDialogShow;
    /**
     * Read from EXTRA_WEXIN_ID only when the user is an operator, and passed to
     * getParkingInfoOnWexin on every onResume.
     */
    private String mWeiXinId;
    //倾斜告警
    private TextView mTiltTextView;
    //安装信号触发级别
    private TextView mSensitTextView, mNameTextView;
    /**
     * Provider's dcs flag. It picks the battery-lock icon, and onButteryLockImageView sends its
     * inverse to the lock.
     */
    private boolean mDcs;
    //安装信号触发级别参数
    private String mSensit;
    //NB信号Linearlayout布局
    private LinearLayout mNbSignalLinearLayout;
    //NB信号图片
    private ImageView mNbSignalImageView;
    //NB信号Textview布局
    private TextView mNbSignalTextView;
    //故障提示框
    private RelativeLayout mTextFaultRelativeLayout;
    /**
     * Provider row for this jid, built from the row's _id in onCreate. It stays null when no row
     * matches, and then no content observer is registered.
     */
    private Uri mDeviceUri;
    /**
     * 装位锁重置连接超时
     */
    private int mConnectionTimeOut;
    /**
     * 连接停车位
     */
    private  MyProgressDialog mConnectionDialog;
    /**
     * 停车装位锁连接异常消息提示
     */
    private TextView mConnectionTipTextView;
    /**
     * Custom sensitivity dialog created by changeSensit; its OK button sends sensit: followed by
     * the chosen type.
     */
    private  ParkinglockSensitDialog mParkinglockSensitDialog;
    /**
     * 蓝牙适配器
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Reruns upDataView whenever this lock's provider row changes, keeping online state, lock
     * level, battery, sensitivity and tilt on screen in step with the stored values. Its Handler
     * is created on the main thread, so onChange runs there.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDataView();
        }
    };
    /**
     * 设备列表开启扫描
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Called for every advertisement seen during the scan. Only the device whose address
        // matches mJid, compared without case, stops the scan and, on the UI thread, updates the
        // dialog text and asks LeProxy to connect.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mJid.equalsIgnoreCase(device.getAddress())) {
                stopBluetoothScan();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //正在连接停车位
                        setDialogMsg("正在连接车位锁");
                        // After this call the countdown in mConnectionRunnable keeps running; it
                        // ends only when upDataView sees the row go online and removes it, or when
                        // it runs out.
                        LeProxy.getInstance().connect(mJid, true, false);
                    }
                });
            }
        }
    };

    /**
     * 设备连接循环
     *
     */
    private Runnable mConnectionRunnable = new Runnable() {
        // Counts mConnectionTimeOut down once a second. When it reaches zero without upDataView
        // having removed this Runnable, scanning stops, the dialog closes, auto-connect is turned
        // off, the link is dropped and a failure toast shows. Starting from 30 in
        // onConnectionClick, the thirty-first run gives up, about 31 seconds after the click.
        @Override
        public void run() {
            if (mConnectionTimeOut > 0) {
                mConnectionTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                try {
                    stopBluetoothScan();
                    disConnectionDialog();
                    // This run does not repost itself, so removing any queued copy here ends the
                    // loop.
                    mHandler.removeCallbacks(this);
                    // Turns off auto-connect for this address and drops the link, the same pair of
                    // calls used at teardown.
                    LeProxy.getInstance().setAutoConnect(mJid, false);
                    LeProxy.getInstance().disconnect(mJid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The toast sits outside the try, so it appears even when one of the cleanup calls
                // throws.
                Toast.makeText(getApplication(), "连接失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 车位锁图片等级
     */
    private Runnable mLockImageLevelRunnable = new Runnable() {
        // Animates the lock image toward 100 or 0 in steps of 14 every 410 ms while mLevel is
        // inside 0..100, then clamps, draws the final level and re-enables both buttons. Example
        // going up from 0: levels 0, 14, 28, 42, 56, 70, 84 and 98 are drawn, mLevel becomes 112,
        // and the next run clamps it to 100, so about 3.3 seconds pass after the first 10 ms post.
        // Going down from 100 draws 100, 86, ... 2, then clamps -12 to 0.
        @Override
        public void run() {

            if (mLevel <= 100 && mLevel >= 0) {
                //车位锁设置等级
                mLockStateImageView.setImageLevel(mLevel);
                if (mIsLockUp) {
                    mLevel = mLevel + 14;
                } else {
                    mLevel = mLevel - 14;
                }
                // Posts itself again, so only removeCallbacks or leaving the 0..100 range stops
                // the loop.
                mHandler.postDelayed(this, 410);
            } else {
                if (mLevel > 100) {
                    mLevel = 100;
                } else if (mLevel < 0) {
                    mLevel = 0;
                }
                mLockStateImageView.setImageLevel(mLevel);
                mHandler.removeCallbacks(this);
                // Both buttons stay disabled for the whole animation and become usable again once
                // the final level is drawn.
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
            }
        }
    };

    /**
     * Seconds left for a command reply; each command sets it to 9.
     */
    private int mTimeOut;
    /**
     * 车位锁超时接收上下
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        // Decrements mTimeOut once a second and gives up only after it drops below zero. Starting
        // from 9, the runs see 9, 8, ... 0 and the eleventh run sees -1, about 11 seconds after
        // the command. On giving up it closes the dialog, re-enables the buttons, redraws them
        // from the last provider lock state and shows a failure toast.
        @Override
        public void run() {

            if (mTimeOut < 0) {
                mHandler.removeCallbacks(this);
                disDialog();
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
                setButtonBackground(mLock);
                Toast.makeText(getApplication(), R.string.parkinglock_control_fail, Toast.LENGTH_SHORT).show();
            } else {
                mTimeOut--;
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     *车位锁设置接受信息
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        // Handles command replies from LeProxy. EXTRA_DATA is either the bare word dcs or a
        // key:value pair such as lock:true. Replies with no address, or an address other than
        // mJid, are dropped before the action is examined.
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");

            if (mJid == null || address == null || !address.equalsIgnoreCase(mJid)) {
                return;
            }

            // Only ACTION_OPEN_LOCK is registered in onCreate, so this is the only action that
            // reaches the switch.
            switch (intent.getAction()) {
                case ".LeProxy.ACTION_OPEN_LOCK":
                    try {
                        String data = intent.getStringExtra(".LeProxy.EXTRA_DATA");
                        // A bare dcs reply only ends the pending command: the timeout is cancelled
                        // and the dialog closed. The icon is not changed here; upDataView draws it
                        // from the provider's dcs column. A null EXTRA_DATA throws in this switch
                        // and is absorbed by the catch below.
                        switch (data) {
                            case "dcs":
                                if (mJid == null || address == null || !address.equalsIgnoreCase(mJid)) {
                                    return;
                                }
                                mHandler.removeCallbacks(mTimeOutRunnable);
                                disDialog();
                                return;
                            default:
                                break;
                        }
                        //停车位锁切割字符串
                        String[] strs = data.split(":");
                        // A fail reply cancels the timeout, closes the dialog, shows the fault row
                        // and picks a message by code. Codes 01 and 02 also put the lock image at
                        // the midpoint 50 and make 50 the animation's starting point, so the next
                        // upDataView change animates from 50, e.g. up through 50, 64, 78, 92 and
                        // then clamps at 100.
                        if (strs[0].equalsIgnoreCase("fail")) {
                            //车位锁升降失败
                            mTextFaultRelativeLayout.setVisibility(View.VISIBLE);
                            mFaultView.setVisibility(View.VISIBLE);
                            mHandler.removeCallbacks(mTimeOutRunnable);
                            disDialog();
                            // Default message, kept for any code not matched below.
                            String msg = getString(R.string.parkinglock_up_fail);
                            if (strs[1].equalsIgnoreCase("01")) {
                                msg = getString(R.string.parkinglock_err_01);
                                mLockStateImageView.setImageLevel(50);
                                mLastLevel = 50;
                                mLevel = mLastLevel;
                            } else if (strs[1].equalsIgnoreCase("02")) {
                                msg = getString(R.string.parkinglock_err_02);
                                mLockStateImageView.setImageLevel(50);
                                mLastLevel = 50;
                                mLevel = mLastLevel;
                            } else if (strs[1].equalsIgnoreCase("03")) {
                                msg = getString(R.string.parkinglock_err_03);
                            } else if (strs[1].equalsIgnoreCase("04")) {
                                msg = getString(R.string.parkinglock_err_04);
                            } else if (strs[1].equalsIgnoreCase("05")) {
                                msg = getString(R.string.parkinglock_err_05);
                            } else if (strs[1].equalsIgnoreCase("06")) {
                                msg = getString(R.string.parkinglock_err_06);
                            } else if (strs[1].equalsIgnoreCase("07")) {
                                msg = getString(R.string.parkinglock_err_07);
                            } else if (strs[1].equalsIgnoreCase("10")) {
                                msg = getString(R.string.parkinglock_err_10);
                            } else if (strs[1].equalsIgnoreCase("11")) {
                                msg = getString(R.string.parkinglock_err_11);
                            } else if (strs[1].equalsIgnoreCase("12")) {
                                msg = getString(R.string.parkinglock_err_12);
                            } else {
                                // An unrecognised code hides the fault row again but still writes
                                // the default message to the fault text and the dialog.
                                mTextFaultRelativeLayout.setVisibility(View.GONE);
                                mFaultView.setVisibility(View.GONE);
                            }
                            mTextFaultTextView.setText(msg);
                            // showMsgDialog shows at most one fault dialog until its OK is
                            // pressed; messages arriving meanwhile only update the fault text set
                            // just above.
                            showMsgDialog(msg);
                        } else if (strs[0].equalsIgnoreCase("lock")) {
                            mTextFaultRelativeLayout.setVisibility(View.GONE);
                            //判断故障栏是否隐藏
                            mFaultView.setVisibility(View.GONE);
                            mHandler.removeCallbacks(mTimeOutRunnable);
                            disDialog();
                            // Boolean.valueOf yields true only for the text "true" in any letter
                            // case; any other value is treated as lowered.
                            final boolean lock = Boolean.valueOf(strs[1]);
                            // After a command, the first reply that disagrees with mCurrentLock is
                            // consumed here without sound and without updating mCurrentLock; the
                            // next disagreeing reply gets past this check and is handled below.
                            if (!mIsVoice) {
                                if (mCurrentLock != lock) {
                                    mIsVoice = true;
                                    return;
                                }
                            }

                            //播放声音
                            if (!mIsPlay) {
                                mIsPlay = true;
                                if (User.get(ParkinglockActivity.this).isParkingVoice()) {
                                    // When the reply matches the state already recorded, the
                                    // success sound is delayed by 1 s; otherwise mCurrentLock is
                                    // updated first and the sound plays at once. A true reply uses
                                    // close_parking_lock_success, false uses
                                    // open_parking_lock_success.
                                    if (mCurrentLock == lock) {
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs a second later, so the player may have been
                                                // replaced in between; whichever instance is current
                                                // is released before the new one is created.
                                                if (mMediaPlayer != null) {
                                                    mMediaPlayer.reset();// 重置音频文件
                                                    mMediaPlayer.release();// 释放播放器
                                                }
                                                if (lock) {
                                                    mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.close_parking_lock_success);
                                                    mMediaPlayer.start();
                                                    mMediaPlayer.seekTo(0);
                                                } else {
                                                    mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.open_parking_lock_success);
                                                    mMediaPlayer.start();
                                                    mMediaPlayer.seekTo(0);
                                                }
                                            }
                                        }, 1000);

                                    } else {
                                        // The only assignment to mCurrentLock, which starts as
                                        // false.
                                        mCurrentLock = lock;
                                        if (mMediaPlayer != null) {
                                            mMediaPlayer.reset();// 重置音频文件
                                            mMediaPlayer.release();// 释放播放器
                                        }
                                        if (lock) {
                                            mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.close_parking_lock_success);
                                            mMediaPlayer.start();
                                            mMediaPlayer.seekTo(0);
                                        } else {
                                            mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.open_parking_lock_success);
                                            mMediaPlayer.start();
                                            mMediaPlayer.seekTo(0);
                                        }
                                    }

                                }

                            }
                        } else if (strs[0].equalsIgnoreCase("nbcsq")) {
                            //车位锁获取网络信号
                            upDateSignal(strs[1]);
                        } else if (strs[0].equalsIgnoreCase("ver")) {
                            //车位锁升级服务器获取当前车位锁版本号
                            //更新车位锁版本号
                            UpDataDeviceServiceUtil.upDeviceVersion(BluetoothUtil.deleteMacColon(address), strs[1]);
                        } else if (strs[0].equalsIgnoreCase("storage")) {
                            //进入传输模式
                            mTransportTextView.setText(strs[1].equalsIgnoreCase("true") ? "开启" : "关闭");
                        }
                    } catch (Exception e) {
                        // A parse or view error in a reply is printed and dropped; the command
                        // timeout keeps running unless the branch above had already cancelled it.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Binds views and listeners, decides operator mode, reads the provider row once for battery
     * and model, registers the reply receiver, then draws the full state through upDataView before
     * choosing between the connect row and the lock image. mJid from EXTRA_JID keys every step
     * after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock);
        setToolBarTitle(R.string.parkinglock_title);
        //判断用户是否在线
        mIsUserOnline = getIntent().getBooleanExtra("com.dortevex.EXTRA_HAS_OFFLINE", false);
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mMuteCheck = (CheckBox) findViewById(R.id.muteCheck);
        mButteryLockImageView = (ImageView) findViewById(R.id.butteryLockImageView);
        //车位锁电池电量
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        //车位锁电池电量数字
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        //车位锁连接状态标志
        mLockStateImageView = (ImageView) findViewById(R.id.lockStateImageView);
        //车位锁立即上升
        mUpButton = (Button) findViewById(R.id.upButton);
        //车位锁立即下降
        mDownButton = (Button) findViewById(R.id.downButton);
        mForceRelativeLayout = (RelativeLayout) findViewById(R.id.forceRelativeLayout);
        //车位锁名字设置
        mNameRelativeLayout = (RelativeLayout) findViewById(R.id.nameRelativeLayout);
        //车位锁名字栏
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mAddressRelativeLayout = (RelativeLayout) findViewById(R.id.addressRelativeLayout);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mOpenRecordRelativeLayout = (RelativeLayout) findViewById(R.id.openRecordRelativeLayout);
        //控制分享
        mShareRelativeLayout = (RelativeLayout) findViewById(R.id.shareRelativeLayout);
        //车位锁连接
        mLockConnectionRelativeLayout = (RelativeLayout) findViewById(R.id.lockConnectionRelativeLayout);
        //连接上车位锁提示
        mConnectionTipTextView = (TextView) findViewById(R.id.connectionTipTextView);
        //车位锁感应灵镁度
        mSensitRelativeLayout = (RelativeLayout) findViewById(R.id.sensitRelativeLayout);
        //车位锁感应灵镁度提示栏
        mSensitTextView = (TextView) findViewById(R.id.sensitTextView);
        //车位锁倾斜告警
        mTiltRelativeLayout = (RelativeLayout) findViewById(R.id.tiltRelativeLayout);
        //车位锁倾斜告警提示栏
        mTiltTextView = (TextView) findViewById(R.id.tiltTextView);
        //车位锁绑定停车场
        mBindParkingRelativeLayout = (RelativeLayout) findViewById(R.id.bindParkingRelativeLayout);
        //车位锁绑定停车场提示
        mBindTextView = (TextView) findViewById(R.id.bindTextView);
        //NB信号
        mNbSignalLinearLayout = (LinearLayout) findViewById(R.id.nbSignalLinearLayout);
        //NB信号图片
        mNbSignalImageView = (ImageView) findViewById(R.id.nbSignalImageView);
        //NB 信号提示栏
        mNbSignalTextView = (TextView) findViewById(R.id.nbSignalTextView);
        //故障提示框
        mTextFaultRelativeLayout = (RelativeLayout) findViewById(R.id.textFaultRelativeLayout);
        //故障提示
        mTextFaultTextView = (TextView) findViewById(R.id.textFaultTextView);
        mFaultView = (View)findViewById(R.id.faultView);
        //设备处理模式
        mTransportRelativeLayout = (RelativeLayout) findViewById(R.id.transportRelativeLayout);
        //设备模式
        mTransportTextView = (TextView) findViewById(R.id.transportTextView);

        mLockConnectionRelativeLayout.setOnClickListener(this);
        mUpButton.setOnClickListener(this);
        mDownButton.setOnClickListener(this);
        mForceRelativeLayout.setOnClickListener(this);
        mNameRelativeLayout.setOnClickListener(this);
        mOpenRecordRelativeLayout.setOnClickListener(this);
        mButteryLockImageView.setOnClickListener(this);
        mSensitRelativeLayout.setOnClickListener(this);
        mTiltRelativeLayout.setOnClickListener(this);
        //进入传输模式
        mTransportRelativeLayout.setOnClickListener(this);
        mBindParkingRelativeLayout.setOnClickListener(this);
        // Operator mode needs both an online user and a user info JSON array whose type id equals
        // TYPE_OPERATOR, compared without case. Any exception while parsing falls back to
        // non-operator with the bind row hidden.
        try {
            //判断用户是否在线
            if (mIsUserOnline) {
                JSONArray array = new JSONArray(User.get(this).getUserInfo());
                String userType = UserType.getUserTypeId(array);
                if (userType.equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
                    //是运维人员
                    mIsOperator = true;
                    //接收微信信息参数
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
        // Looks up this lock's row by jid. Only the first match is used, and its _id becomes
        // mDeviceUri for later queries and the observer.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
            try {
                // The battery column is stored as text. Above 15 it shows gray, 15 and below red;
                // for example "12" shows 12% in red. A value that is not a number throws and is
                // caught below, leaving the battery views as laid out.
                if (c.getString(c.getColumnIndex("battery")) != null) {
                    int battery = Integer.valueOf(c.getString(c.getColumnIndex("battery")));
                    mButtery = battery;
                    String model = c.getString(c.getColumnIndex("model"));
                    if (battery > 15) {
                        mBatteryTextView.setTextColor(Color.GRAY);
                    } else {
                        mBatteryTextView.setTextColor(Color.RED);
                    }
                    mBatteryTextView.setText(battery + "%");
                    mBatteryImageView.setImageLevel(battery);
                    // Only model pl02, compared without case, shows the NB signal row; other
                    // models hide it.
                    if (model.equalsIgnoreCase("pl02")) {
                        //NB 设备才有
                        mNbSignalLinearLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNbSignalLinearLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        // The receiver is registered before the first upDataView. On Android 13 and later it is
        // registered as not exported, so other apps cannot deliver broadcasts to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_OPEN_LOCK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBluetoothReceiver, filter);
        }
        // mIsOnline is only known after upDataView has read the row; the branch below repeats the
        // visibility choice that upDataView also makes.
        upDataView();
        if (!mIsOnline) {
            //判断停车位锁是否连接
            mLockConnectionRelativeLayout.setVisibility(View.VISIBLE);
            mConnectionTipTextView.setVisibility(View.VISIBLE);
            mLockStateImageView.setVisibility(View.GONE);
        } else {
            mLockConnectionRelativeLayout.setVisibility(View.GONE);
            mConnectionTipTextView.setVisibility(View.GONE);
            mLockStateImageView.setVisibility(View.VISIBLE);
        }
        // Without a provider row there is no observer, so the screen then never refreshes from
        // later changes.
        if (mDeviceUri != null) {
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }
        // The box is checked when the provider's buzzer column is 0, and a click sends the inverse
        // of the new state: checked sends buzzer:false, unchecked buzzer:true. Offline, the box
        // still toggles on screen until the next upDataView resets it from the provider.
        mMuteCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
                } else {
                    //判断静音开启状态
                    LeProxy.getInstance().send(mJid, ("buzzer:" + (mMuteCheck.isChecked() ? false : true)).getBytes(), true);
                }
            }
        });
        hasDialogShow = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the binding screens fetches the binding again
        // for operators.
        if (mIsUserOnline && mIsOperator) {
            Log.e("微信id", "微信id=" + mWeiXinId);
            getParkingInfoOnWexin(mWeiXinId);
        }
    }

    /**
     * Tears down in order: observer, player, all three Handler loops, both dialogs, the receiver,
     * then turns off auto-connect for this lock and calls the application service's
     * startConnection, the counterpart of the stopAllDevice and stopScan in onConnectionClick.
     * After the back key has already run onKeyDown's teardown, unregisterReceiver throws here and
     * the catch skips the repeated auto-connect and startConnection calls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();// 重置音频文件
                mMediaPlayer.release();// 释放播放器
                mMediaPlayer = null;
            }
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.removeCallbacks(mLockImageLevelRunnable);
            mHandler.removeCallbacks(mConnectionRunnable);
            disDialog();
            disConnectionDialog();
            unregisterReceiver(mBluetoothReceiver);
            LeProxy.getInstance().setAutoConnect(mJid, false);
            BluetoothControl.getInstance().getApplicationService().startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the same teardown as onDestroy, apart from releasing the player, then finishes
        // the activity and consumes the key; all other keys get the default handling.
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
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id. The up, down, force, battery-lock, sensitivity, tilt and
        // transport handlers each check mIsOnline themselves, onConnectionClick acts only while
        // offline, and rename checks mIsUserOnline here and again in editName.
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
                if (!mIsUserOnline) {
                    Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
                } else {
                    onEditNameClick();
                }
                break;
            case R.id.sensitRelativeLayout:
                onSensitClick();
                break;
            case R.id.butteryLockImageView:
                onButteryLockImageView();
                break;
            case R.id.lockConnectionRelativeLayout:
                //连接车位锁
                onConnectionClick();
                break;
            case R.id.tiltRelativeLayout:
                //倾斜检测
                onTiltClick();
                break;
            case R.id.transportRelativeLayout:
                //进入传输模式
                onTransportClick();
                break;
            case R.id.bindParkingRelativeLayout:
                //绑定停车场
                if (mIsBindPakring) {
                    Intent it = new Intent(ParkinglockActivity.this, ParkingLockStateDetailsActivity.class);
                    it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", mParkingLotId);
                    it.putExtra("com.dortevex.EXTRA_ADDRESS", mBindTextView.getText().toString());
                    it.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingSpaceId);
                    it.putExtra("com.dortevex.EXTRA_MAP_ID", mMapId);
                    it.putExtra("com.dortevex.EXTRA_ACTION_EDIT", true);
                    startActivity(it);
                } else {
                    Intent it = new Intent(ParkinglockActivity.this, ParkingLotTotalListActivity.class);
                    startActivity(it);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while the lock is online. Otherwise, with Bluetooth enabled, it stops the
     * application service's devices and scan, starts this screen's own LE scan, shows the search
     * dialog and starts the connection countdown; with Bluetooth off or absent it only shows a
     * toast.
     */
    private void onConnectionClick() {
        if (!mIsOnline) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Kept in a field because startBluetoothScan and stopBluetoothScan, including the
            // stops from the scan callback and the countdown, use it; both do nothing while it is
            // null.
            mBluetoothAdapter = bluetoothAdapter;
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                try {
                    //开启蓝牙连接
                    BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                    BluetoothControl.getInstance().getApplicationService().stopScan();
                    startBluetoothScan();
                    showConnectionDialog();
                    // Thirty ticks of one second each; the first tick runs 1 s after the dialog
                    // appears.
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

    /**
     * Uses mLeScanCallback so stopBluetoothScan can stop the same scan; does nothing until
     * onConnectionClick has stored the adapter.
     */
    private void startBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Stopping needs the same callback instance that started the scan.
     */
    private void stopBluetoothScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * 车位锁数据变化时更新
     */
    private void upDataView() {
        // Reads the row at mDeviceUri and pushes each column into the UI: online, buzzer, name,
        // address on the first call only, lock level, dcs, battery, signal, sensitivity and tilt.
        // If the row no longer exists the activity finishes. Any exception, such as a missing
        // column, is printed and the cursor closed, leaving the remaining views unchanged.
        Cursor c = null;
        try {
            c = getContentResolver().query(mDeviceUri, null, null, null, null);
            if (c.moveToFirst()) {
                //判断停车位是否连接
                mIsOnline = c.getInt(c.getColumnIndex("online")) == 1;
                // A buzzer value of 0 checks the box; any other value clears it.
                mBuzzer = c.getInt(c.getColumnIndex("buzzer")) == 0;
                mMuteCheck.setChecked(mBuzzer);
                mName = c.getString(c.getColumnIndex("name"));
                mNameTextView.setText(mName);
                setToolBarTitle(mName);
                if (mIsAddressFirst) {
                    mIsAddressFirst = false;
                    String address = c.getString(c.getColumnIndex("address"));
                    // A null address or the literal text "null" shows the no-address string
                    // instead.
                    mAddressTextView.setText((address == null || address.equalsIgnoreCase("null")) ? getString(R.string.parkinglock_adress_no) : address);
                }
                mLock = c.getInt(c.getColumnIndex("lock")) == 1;
                // Lock 1 maps to level 100, anything else to 0, and the button backgrounds are
                // drawn from the same flag.
                mCurrentLevel = mLock ? 100 : 0;
                setButtonBackground(mLock);
                // The first call after creation jumps straight to the stored level. Later calls
                // animate only when the level differs from mLastLevel and otherwise just re-enable
                // the buttons. Nothing sets mIsLockFirstLoad back to false, so only that first
                // call jumps.
                if (!mIsLockFirstLoad) {
                    mIsLockFirstLoad = true;
                    mUpButton.setEnabled(true);
                    mDownButton.setEnabled(true);
                    mLockStateImageView.setImageLevel(mCurrentLevel);
                    mLevel = mCurrentLevel;
                    mLastLevel = mCurrentLevel;
                } else {
                    mIsLockUp = mLock;
                    if (mLastLevel != mCurrentLevel) {
                        mLastLevel = mCurrentLevel;
                        // Removing first keeps a single animation running when changes arrive in
                        // quick succession; the new run starts from wherever mLevel currently is.
                        mHandler.removeCallbacks(mLockImageLevelRunnable);
                        mHandler.postDelayed(mLockImageLevelRunnable, 10);
                    } else {
                        mUpButton.setEnabled(true);
                        mDownButton.setEnabled(true);
                    }
                }
                mDcs = c.getInt(c.getColumnIndex("dcs")) == 1;
                // dcs 1 shows the open battery-lock icon, anything else the locked one.
                mButteryLockImageView.setBackgroundResource(mDcs ? R.drawable.ic_battery_lock_open : R.drawable.ic_battery_lock_lock);
                // Same coloring rule as onCreate, with 15 the last red value; the low-battery
                // toast appears once and is re-armed only after the lock goes offline.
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
                // Online: the connect dialog and its countdown end here, which is how a successful
                // connect stops mConnectionRunnable.
                if (mIsOnline) {
                    disConnectionDialog();
                    mHandler.removeCallbacks(mConnectionRunnable);
                    mLockConnectionRelativeLayout.setVisibility(View.GONE);
                    mConnectionTipTextView.setVisibility(View.GONE);
                    mLockStateImageView.setVisibility(View.VISIBLE);
                    mLockStateImageView.setImageResource(R.drawable.ic_parkinglock_state_level);
                } else {
                    //车位锁没连接
                    upDateSignal("0");
                    // Offline: the signal is reset to level 0, the battery shows 0% in red
                    // whatever the stored value, the connect row replaces the lock image and the
                    // low-battery toast is re-armed. mButtery keeps its stored value, so the
                    // low-battery prompts still use it.
                    mIsButteryFirst = false;
                    mLockConnectionRelativeLayout.setVisibility(View.VISIBLE);
                    mConnectionTipTextView.setVisibility(View.VISIBLE);
                    mLockStateImageView.setVisibility(View.GONE);
                    mLockStateImageView.setImageResource(R.drawable.ic_parkinglock_state_0);
                    mBatteryTextView.setTextColor(Color.RED);
                    mBatteryTextView.setText("0%");
                    mBatteryImageView.setImageLevel(0);
                }
                // The known values high, mid and low, compared without case, get fixed labels;
                // anything else is shown exactly as stored.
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
                // A tilt value of 1 shows on, anything else off.
                boolean tilt = (c.getInt(c.getColumnIndex("tilt")) == 1);
                mTiltTextView.setText(tilt ? "开启" : "关闭");
            } else {
                // The row is gone, so there is no lock left to show.
                finish();
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The cursor may still be null when the query itself threw.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Reuses the tilt options array: the first item sends storage:true, the second storage:false.
     * The storage reply in the receiver updates the transport text.
     */
    private void onTransportClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this).setItems(R.array.parkinglock_tilt, new DialogInterface.OnClickListener() {// 弹出列表项
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            LeProxy.getInstance().send(mJid, "storage:true".getBytes(), true);
                            break;
                        case 1:
                            LeProxy.getInstance().send(mJid, "storage:false".getBytes(), true);
                            break;

                        default:
                            break;
                    }
                }
            }).show();
        }
    }

    private void showConnectionDialog() {
        // Shown by onConnectionClick; the scan callback replaces its text once the lock is found.
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage("正在搜索车位锁");
    }


    /**
     * Does nothing when no connection dialog was ever created.
     */
    private void setDialogMsg(String msg) {
        if (mConnectionDialog != null) {
            mConnectionDialog.setMessage(msg);
        }
    }

    /**
     * Dismisses only a dialog that is showing, so the countdown, upDataView and both teardown
     * paths can all call it.
     */
    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     *停车位强制上升键点击准备发送信息
     */
    private void onForceClick() {
        // Sends force:lock after up to two confirmations: a low-battery warning when mButtery is 5
        // or less, then the force warning. Both paths require LeProxy to report the link
        // connected, otherwise nothing happens, not even a toast. The prompt sound plays before
        // the command only while the parking voice setting is on.
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            // Example: a stored battery of 5 takes the warning path, while 6 goes straight to the
            // force prompt.
            if (mButtery <= 5) {
                new AlertDialog.Builder(this).setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (LeProxy.getInstance().isConnected(mJid)) {
                            new AlertDialog.Builder(ParkinglockActivity.this).setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip).setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIsVoice = false;
                                    mIsPlay = false;
                                    if (User.get(ParkinglockActivity.this).isParkingVoice()) {
                                        if (mMediaPlayer != null) {
                                            mMediaPlayer.reset();// 重置音频文件
                                            mMediaPlayer.release();// 释放播放器
                                        }
                                        // Plays the close prompt sound, the same one used when
                                        // raising.
                                        mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.close_parking_lock);
                                        mMediaPlayer.start();
                                        mMediaPlayer.seekTo(0);
                                    }
                                    String msg = "force:lock";
                                    // Keeps upDataView in animate mode, so the resulting change
                                    // moves the image instead of jumping to it.
                                    mIsLockFirstLoad = true;
                                    LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                                    mDialog = MyProgressDialog.show(ParkinglockActivity.this);
                                    mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                    // Nine makes the timeout fire about 11 s from now unless a
                                    // fail or lock reply cancels it first.
                                    mTimeOut = 9;
                                    mHandler.postDelayed(mTimeOutRunnable, 1000);
                                    // The buttons stay disabled until the animation ends, an
                                    // upDataView finds no level change, or the timeout fires.
                                    mUpButton.setEnabled(false);
                                    mDownButton.setEnabled(false);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            } else {
                // Normal battery: only the force confirmation, and only while connected.
                if (LeProxy.getInstance().isConnected(mJid)) {
                    new AlertDialog.Builder(this).setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip).setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsVoice = false;
                            mIsPlay = false;
                            if (User.get(ParkinglockActivity.this).isParkingVoice()) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.reset();// 重置音频文件
                                    mMediaPlayer.release();// 释放播放器
                                }
                                mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.close_parking_lock);
                                mMediaPlayer.start();
                                mMediaPlayer.seekTo(0);
                            }
                            String msg = "force:lock";
                            mIsLockFirstLoad = true;
                            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                            mDialog = MyProgressDialog.show(ParkinglockActivity.this);
                            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                            mTimeOut = 9;
                            mHandler.postDelayed(mTimeOutRunnable, 1000);
                            mUpButton.setEnabled(false);
                            mDownButton.setEnabled(false);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        }
    }

    /***
     *车位锁上升键点击准备发送信息
     */
    private void onUpClick() {
        // Sends lock:true. At 5% or lower the user first confirms a low-battery dialog that has
        // only an OK button, so back is the way out; above 5% it proceeds at once. Either way it
        // needs LeProxy connected, then shows the progress dialog, arms the nine-second timeout
        // and disables both buttons.
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            if (mButtery <= 5) {
                new AlertDialog.Builder(this).setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (LeProxy.getInstance().isConnected(mJid)) {
                            if (User.get(ParkinglockActivity.this).isParkingVoice()) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.reset();// 重置音频文件
                                    mMediaPlayer.release();// 释放播放器
                                }
                                // The close prompt sound plays before the command while the user's
                                // parking voice setting is on.
                                mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.close_parking_lock);
                                mMediaPlayer.start();
                                mMediaPlayer.seekTo(0);
                            }
                            // lock:true raises the lock; the matching lock reply later drives the
                            // success sound.
                            String msg = "lock:true";
                            mIsLockFirstLoad = true;
                            // Re-arms the reply handling so the next lock reply can play a success
                            // sound.
                            mIsVoice = false;
                            mIsPlay = false;
                            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                            mDialog = MyProgressDialog.show(ParkinglockActivity.this);
                            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                            mTimeOut = 9;
                            mHandler.postDelayed(mTimeOutRunnable, 1000);
                            mUpButton.setEnabled(false);
                            mDownButton.setEnabled(false);
                        }
                    }
                }).show();
            } else {
                // Same sequence as the low-battery path, without the prompt.
                if (LeProxy.getInstance().isConnected(mJid)) {
                    if (User.get(ParkinglockActivity.this).isParkingVoice()) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.reset();// 重置音频文件
                            mMediaPlayer.release();// 释放播放器
                        }
                        mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.close_parking_lock);
                        mMediaPlayer.start();
                        mMediaPlayer.seekTo(0);
                    }
                    String msg = "lock:true";
                    mIsLockFirstLoad = true;
                    mIsVoice = false;
                    mIsPlay = false;
                    LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                    mDialog = MyProgressDialog.show(ParkinglockActivity.this);
                    mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                    mTimeOut = 9;
                    mHandler.postDelayed(mTimeOutRunnable, 1000);
                    mUpButton.setEnabled(false);
                    mDownButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * 车位锁下降键点击准备发送信息
     */
    private void onDownClcik() {
        // Counterpart of onUpClick that sends lock:false and plays the open prompt sound; here the
        // low-battery dialog also has a cancel button.
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            if (mButtery <= 5) {
                new AlertDialog.Builder(this).setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (LeProxy.getInstance().isConnected(mJid)) {
                            if (User.get(ParkinglockActivity.this).isParkingVoice()) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.reset();// 重置音频文件
                                    mMediaPlayer.release();// 释放播放器
                                }
                                mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.open_parking_lock);
                                mMediaPlayer.start();
                                mMediaPlayer.seekTo(0);
                            }
                            // lock:false lowers the lock.
                            String msg = "lock:false";
                            mIsLockFirstLoad = true;
                            mIsVoice = false;
                            mIsPlay = false;
                            LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                            mDialog = MyProgressDialog.show(ParkinglockActivity.this);
                            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                            mTimeOut = 9;
                            mHandler.postDelayed(mTimeOutRunnable, 1000);
                            mUpButton.setEnabled(false);
                            mDownButton.setEnabled(false);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            } else {
                if (LeProxy.getInstance().isConnected(mJid)) {
                    if (User.get(ParkinglockActivity.this).isParkingVoice()) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.reset();// 重置音频文件
                            mMediaPlayer.release();// 释放播放器
                        }
                        mMediaPlayer = MediaPlayer.create(ParkinglockActivity.this, R.raw.open_parking_lock);
                        mMediaPlayer.start();
                        mMediaPlayer.seekTo(0);
                    }
                    String msg = "lock:false";
                    // Reset per command, as in onUpClick, so the sound and animation rules apply
                    // to this command's reply.
                    mIsLockFirstLoad = true;
                    mIsVoice = false;
                    mIsPlay = false;
                    LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                    mDialog = MyProgressDialog.show(ParkinglockActivity.this);
                    mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                    mTimeOut = 9;
                    mHandler.postDelayed(mTimeOutRunnable, 1000);
                    mUpButton.setEnabled(false);
                    mDownButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Toggles dcs by sending the inverse of the provider's flag, with the same progress dialog,
     * timeout and button disabling as the lock commands. The bare dcs reply in the receiver ends
     * the dialog and timeout but does not re-enable the buttons; that happens on the next
     * upDataView where the lock level is unchanged, or when the timeout fires.
     */
    private void onButteryLockImageView() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            if (LeProxy.getInstance().isConnected(mJid)) {
                String msg;
                if (mDcs) {
                    msg = "dcs:false";
                } else {
                    msg = "dcs:true";
                }
                LeProxy.getInstance().send(mJid, msg.getBytes(), true);
                mDialog = MyProgressDialog.show(this);
                mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                mTimeOut = 9;
                mHandler.postDelayed(mTimeOutRunnable, 1000);
                mUpButton.setEnabled(false);
                mDownButton.setEnabled(false);
            }

        }
    }

    /**
     * 点击跳转到分享页面
     * @param v
     */
    public void onShareClick(View v) {
        // Opens the share list for this jid; refused with a toast when mIsUserOnline is false.
        if (!mIsUserOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
        } else {
            Intent it = new Intent(this, ParkinglockShareListActivity.class);
            it.putExtra("com.dortevex.EXTRA_JID", mJid);
            startActivity(it);
        }
    }

    /**
     * 点击出现修改车位锁名字
     */
    private void onEditNameClick() {
        // editName repeats the online check, so this path is guarded twice.
        editName();
    }

    /**
     * 水平感应触发灵敏度
     */
    private void onSensitClick() {
        // Items 0 to 2 send the fixed levels low, mid and high; item 3 opens changeSensit
        // preloaded with the current mSensit.
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this).setItems(R.array.parking_sensit, new DialogInterface.OnClickListener() {// 弹出列表项
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            LeProxy.getInstance().send(mJid, "sensit:low".getBytes(), true);
                            break;
                        case 1:
                            LeProxy.getInstance().send(mJid, "sensit:mid".getBytes(), true);
                            break;
                        case 2:
                            LeProxy.getInstance().send(mJid, "sensit:high".getBytes(), true);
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
    }

    /**
     * 倾斜告警
     */
    private void onTiltClick() {
        // Item 0 sends tilt:true, item 1 tilt:false; the on-screen text follows the provider's
        // tilt column rather than the click.
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this).setItems(R.array.parkinglock_tilt, new DialogInterface.OnClickListener() {// 弹出列表项
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            LeProxy.getInstance().send(mJid, "tilt:true".getBytes(), true);
                            break;
                        case 1:
                            LeProxy.getInstance().send(mJid, "tilt:false".getBytes(), true);
                            break;
                        default:
                            break;
                    }
                }
            }).show();
        }
    }

    /**
     * 显示停车位开锁记录
     */
    private void onOpenRecordClick() {
        // Needs mIsUserOnline; passes the jid on to ParkinglockOpenRecordActivity.
        if (!mIsUserOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
        } else {
            Intent it = new Intent(this, ParkinglockOpenRecordActivity.class);
            it.putExtra("com.dortevex.EXTRA_JID", mJid);
            startActivity(it);
        }
    }

    /**
     * Prefills the dialog with the current name. An empty or whitespace-only entry is refused with
     * a toast; otherwise the server rename starts and the provider row is updated at once, before
     * the server answers.
     */
    private void editName() {
        if (!mIsUserOnline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_parkinglock_name_edit, null);
            final EditText edit = (EditText) view.findViewById(R.id.edit);
            edit.setText(mName);
            new AlertDialog.Builder(this).setTitle(getString(R.string.parkinglock_chnge_name)).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = edit.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(getApplication(), R.string.parkinglock_input_name, Toast.LENGTH_SHORT).show();
                    } else {
                        // Called before the local update, so it captures the current mName as the
                        // value to write back on failure.
                        upDateDeviceName(name);
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});

                    }
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * 修改设备名字
     */
    private void upDateDeviceName(String name) {
        // Sends the new name to the server with the user id and the jid without colons. A network
        // failure, a code other than 200 or an unreadable body writes oldName back to the provider
        // and shows a matching toast; success changes nothing further.
        final String oldName = mName;
        ServiceApi.addParkinglock(User.get(this).getUserId(), BluetoothUtil.deleteMacColon(mJid), name, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                restoreDeviceName(oldName, R.string.device_info_change_name_fail_network);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Example: a body of {"code":200} keeps the new name, while {"code":500}, or a
                    // body with no code, which optInt reads as 0, rolls it back.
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
     * OkHttp callbacks run off the main thread, so the provider write and the toast are posted to
     * the UI thread.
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
     * 设置车位锁升降两个键点击效果
     *
     * @param lock 车位锁开关状态
     */
    private void setButtonBackground(boolean lock) {
        // The button matching the state gets the checked background: up when raised, down when
        // lowered.
        mUpButton.setBackgroundResource(lock ? R.drawable.rounded_rectangle_parkinglock_check : R.drawable.rounded_rectangle_parkinglock_uncheck);
        mDownButton.setBackgroundResource(!lock ? R.drawable.rounded_rectangle_parkinglock_check : R.drawable.rounded_rectangle_parkinglock_uncheck);
    }

    /**
     * 窗口消失
     */
    private void disDialog() {
        // Dismisses only a showing dialog; mDialog keeps its reference afterwards until the next
        // command replaces it.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * 车位锁灵镁度改变
     * @param sinsit
     */
    private void changeSensit(String sinsit) {
        // Cancel only closes the dialog; OK closes it and sends sensit: followed by whatever type
        // the dialog returns.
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
     * 获取微信端车位锁ID
     */
    private void getParkingInfoOnWexin(String wexinid) {
        // Asks the server for the record tied to this id. On code 200 a parkingspaceid that is
        // absent, JSON null, empty or the text "null" marks the lock unbound and shows the bind
        // prompt; any other value marks it bound and chains getParkingOnId. A network error shows
        // a toast, while a non-200 code or an unreadable body shows the bind prompt.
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
                    // The body is read and parsed on the OkHttp thread; only the field updates and
                    // view changes run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (json.optInt("code") == 200) {
                                //获取相应数据
                                if (json.optJSONObject("record").isNull("parkingspaceid") || json.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("")
                                        || json.optJSONObject("record").optString("parkingspaceid").equalsIgnoreCase("null")) {
                                    mIsBindPakring = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBindTextView.setText(getString(R.string.parkinglock_bind_parkinglock));
                                        }
                                    });
                                } else {
                                    mIsBindPakring = true;
                                    mParkingSpaceId = json.optJSONObject("record").optString("parkingspaceid");
                                    // The bind row text is replaced only when this second request
                                    // succeeds.
                                    getParkingOnId(mParkingSpaceId);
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
     * 根据停车位具体ID获取信息
     *
     * @param parkiglockid
     */
    private void getParkingOnId(String parkiglockid) {
        // Fills the bind row with lot name, building, floor and region separated by tabs, and
        // stores the lot and map ids for the details screen. Missing fields print as empty
        // strings, so a record with only a lot name shows that name followed by three tabs.
        // Network failures are ignored and leave the previous text.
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
                            mBindTextView.setText(parkingObject.optString("parkinglotname") + "\t" + parkingObject.optString("building") + "\t" + parkingObject.optString("floor") + "\t" + parkingObject.optString("region"));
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

    /**
     * Shows the raw value, then maps it to an image level in steps of 20. Zero is treated as no
     * signal; otherwise each threshold is a strict greater-than, so -85 gives 80, -95 gives 40 and
     * -113 gives 0. Text that is not a number throws NumberFormatException to the caller after the
     * text has been set.
     */
    private void upDateSignal(String signal) {
        mNbSignalTextView.setText(signal);
        int sin = Integer.valueOf(signal);
        if (sin == 0) {
            //基站未找到
            mNbSignalImageView.setImageLevel(0);
        } else if (sin > -80) {
            //信号超强
            mNbSignalImageView.setImageLevel(100);
        } else if (sin > -88) {
            //信号强
            mNbSignalImageView.setImageLevel(80);
        } else if (sin > -95) {
            //信号良好
            mNbSignalImageView.setImageLevel(60);
        } else if (sin > -105) {
            //信号可用
            mNbSignalImageView.setImageLevel(40);
        } else if (sin > -113) {
            //信号差
            mNbSignalImageView.setImageLevel(20);
        } else {
            //信号无
            mNbSignalImageView.setImageLevel(0);
        }
    }

    //显示故障信息
    private void showMsgDialog(String msg) {
        // The flag is set before the dialog is built and cleared only in its OK handler.
        if (!hasDialogShow) {
            hasDialogShow = true;
            new AlertDialog.Builder(this).setTitle(R.string.parkinglock_lock_fail).setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hasDialogShow = false;
                }
            }).show();
        }
    }
}
