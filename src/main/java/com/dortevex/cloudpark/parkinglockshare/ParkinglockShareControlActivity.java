/*
 * Connects over Bluetooth LE to one shared parking lock, picked by a MAC address from the
 * launching intent, and runs a text handshake with it. Once connected, the user can raise, lower
 * or force the lock, and the screen shows the lock's battery, NB signal and position. Startup gets
 * the lock password either from a server query or from a local content provider, then starts a
 * timed LE scan; when a scan result matches the MAC, LeProxy connects to it. LeProxy's local
 * broadcasts then drive mLocalReceiver through handshake stages counted in mConnectionLevel, and
 * replies advance each stage. Every timer is a Runnable on one main-thread Handler, and each works
 * off shared counter fields. Leaving the screen unregisters the receiver, disconnects, and hands
 * Bluetooth back to the application service.
 */
package com.dortevex.cloudpark.parkinglockshare;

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
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Only the force area is routed through onClick; onUpClick and onDownClcik are public and take a
 * View, the signature Android requires for android:onClick handlers named in layout XML.
 */
public class ParkinglockShareControlActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mBatteryImageView;
    private TextView mBatteryTextView,mNameTextView,mAddressTextView,mNbSignalTextView;
    private ImageView mLockStateImageView,mNbSignalImageView;
    private Button mUpButton,mDownButton;
    private RelativeLayout mForceRelativeLayout;
    /**
     * Static, so it can be read without an instance; this class only ever clears it, in onDestroy
     * and on the back key.
     */
    public static boolean mIsShareBroadcast;
    private MediaPlayer mMediaPlayer;
    private MyProgressDialog mMyprogressDialog;
    /**
     * mLevel is the lock image level being animated, from 0 (down) to 100 (up). mLastLevel and
     * mCurrentLevel hold the previous and latest target from lock reports. mConnectionLevel is the
     * handshake stage, from 0 to 5. mBattery is the last battery percent. mOpenTimeOut counts down
     * in seconds after a command is sent.
     */
    private int mLevel,mLastLevel,mCurrentLevel,mConnectionLevel,mBattery,mOpenTimeOut;

    /**
     * Static and kept in colon form, upper case. It is set to null on exit, so any late scan
     * result fails the MAC check in mLeScanCallback.
     */
    public static String mMac;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * SCAN_PERIOD is the length of one LE scan window in milliseconds. TIME_OUT is the overall
     * connection budget in seconds, reset to 30 for each attempt. mSendTimeOut is how many resends
     * of mSendMsg remain.
     */
    private final int SCAN_PERIOD=5*1000;
    private int TIME_OUT=30,mSendTimeOut;
    private boolean mIsUp,mIsFirstControl,mIsOnline,mHasShowDialog,mIsAuto,mIsParkinglockFirst,mIsScanDevice,mCurrentLock,mIsVoice=false,mIsPlay=false,mIsBatteryFirst,mIsUserOnline;

    private String mName,mParkinglockAddress,mSendMsg,mPassword;
    /**
     * mAlertDialog holds the connection-level message dialog, so only one is shown at a time. di
     * holds the connected tip dialog so a later fail report can close it.
     */
    private AlertDialog mAlertDialog,di;
    /**
     * Guards the lock-failure dialog of showMsgDialog(String), so that only one is visible at a
     * time.
     */
    private boolean hasDialogShow;
    private LinearLayout mNbSignalLinearLayout;

    /**
     * Created with the activity on the main thread, so every Runnable posted here, and every
     * shared field it touches, runs on the UI thread.
     */
    private Handler mHandler=new Handler();

    /**
     * Fires SCAN_PERIOD after a scan starts. connectionParkinglock leaves mIsScanDevice true, so
     * the window ends the scan without rescheduling. Only when the flag is false does a new scan
     * start, and that scan posts this Runnable again.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if(mIsScanDevice) {
                scanLeDevice(false);
            }else {
                scanLeDevice(true);
            }
        }
    };

    /**
     * Scan results arrive for every nearby device; only the lock whose address equals mMac ends
     * the scan and leads to a connect.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Also drops results after exit, because mMac is null by then.
            if(mMac==null ||!mMac.equalsIgnoreCase(device.getAddress()) ) {
                return;
            }

            mIsScanDevice=true;
            // Resets the handshake stage; ACTION_GATT_SERVICES_DISCOVERED later moves it to 1.
            mConnectionLevel=0;
            mHandler.removeCallbacks(mScanRunnable);
            scanLeDevice(false);
            // At least 5 of the 30 budget seconds must remain. Otherwise no connect is attempted,
            // and mTimeoutRunnable ends the attempt with its failure dialog.
            if(TIME_OUT>=5) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // LeProxy is called on the UI thread because the scan callback may arrive
                        // on another thread.
                        boolean isConnection=LeProxy.getInstance().isConnected(mMac);
                        if(!isConnection) {
                            // setDecode(true) is switched on only when connect reports that the
                            // request started.
                            boolean flag=LeProxy.getInstance().connect(mMac, true,false);
                            if(flag){
                                LeProxy.getInstance().setDecode(true);
                            }
                        }else {
                            // An existing link is dropped first, and a fresh connect is made 5 s
                            // later, so the handshake starts again from scratch.
                            LeProxy.getInstance().disconnect(mMac);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean flag=LeProxy.getInstance().connect(mMac, true,false);
                                    if(flag){
                                        LeProxy.getInstance().setDecode(true);
                                    }
                                }
                            },5000);
                        }
                    }
                });
            }
        }
    };



    /**
     * Resends the current handshake message every 20 ms while the counter is positive. With the 10
     * set by sendMessage, sends happen at 0, 20, …, 180 ms, which makes ten in all; at 200 ms the
     * counter is 0 and the loop stops. Replies that move the handshake on, and all error paths,
     * remove it earlier.
     */
    private Runnable mSendMsgRunnable=new Runnable() {
        @Override
        public void run() {
            if(mSendTimeOut>0) {
                if(mSendMsg!=null){
                    LeProxy.getInstance().send(mMac, mSendMsg.getBytes(),true);
                }
                mSendTimeOut--;
                mHandler.postDelayed(this,20);
            }else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Connection budget. Posted 1 s after connectionParkinglock sets TIME_OUT to 30, it lowers
     * TIME_OUT once a second and reaches the else branch about 31 s after the start. There it ends
     * the scan and offers a retry, or closing the screen. Replies ver, ower and oma, codes 201 and
     * 401, and a disconnect that shows its own dialog all cancel it first.
     */
    private Runnable mTimeoutRunnable=new Runnable() {
        @Override
        public void run() {
            if (TIME_OUT>0){
                TIME_OUT--;
                mHandler.postDelayed(this,1*1000);
            }else{
                scanLeDevice(false);
                disDialog();
                mHandler.removeCallbacks(this);
                showMsgDialog(getString(R.string.parkinglock_share_control_connection_fail),true,true);
            }
        }
    };




    /**
     * Command timeout. The up, down and force paths set mOpenTimeOut to 9 and post this after 1 s,
     * so with no lock reply the buttons come back on after about 10 s. A lock reply removes it
     * sooner; a fail reply does not, so after a failure the buttons wait for this countdown.
     */
    private Runnable mOpenTimeOutRunnable=new Runnable() {
        @Override
        public void run() {
            if(mOpenTimeOut>0) {
                mOpenTimeOut--;
                mHandler.postDelayed(this,1000);
            }else {
                mHandler.removeCallbacks(this);
                disDialog();
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
            }
        }
    };

    /**
     * Animates the lock image toward up or down in steps of 14 every 410 ms, then clamps. Going up
     * from 0, it shows 0, 14, 28, 42, 56, 70, 84 and 98. The next value, 112, is out of range, so
     * it is clamped to 100, shown, and the buttons are re-enabled. From 50, after fail code 01 or
     * 02, it shows 50, 64, 78 and 92, then clamps to 100.
     */
    private Runnable mLockImageLevelRunnable=new Runnable() {
        @Override
        public void run() {
            if(mLevel <= 100 && mLevel >= 0 ) {
                mLockStateImageView.setImageLevel(mLevel);
                if(mIsUp) {
                    mLevel = mLevel + 14;
                }else {
                    mLevel = mLevel - 14;
                }
                mHandler.postDelayed(this,410);
            }else {
                if( mLevel> 100 ) {
                    mLevel = 100;
                }else if( mLevel< 0 ) {
                    mLevel = 0;
                }
                mLockStateImageView.setImageLevel(mLevel);
                mHandler.removeCallbacks(this);
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
            }
        }
    };

    /**
     * These action strings must match what LeProxy broadcasts. They are registered through
     * LocalBroadcastManager, so only broadcasts from within this app process arrive.
     */
    private IntentFilter makeFilter(){
        IntentFilter filter=new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction(".LeProxy.ACTION_RSSI_AVAILABLE");
        return filter;
    }

    /**
     * Handles every LeProxy event, but only for the lock in mMac. It runs on the main thread, like
     * the Handler runnables, so it shares their fields without locking.
     */
    private final BroadcastReceiver mLocalReceiver=new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // Compared case-insensitively, because mMac is upper case while the broadcast address
            // may differ in case.
            if(!address.equalsIgnoreCase(mMac)) {
                return;
            }

            switch (intent.getAction()){
                case ".LeProxy.ACTION_GATT_CONNECTED":
                {
                    break;
                }
                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                {
                    // Resets the online state, re-arms the one-time low-battery toast, and sets
                    // the signal display to level 0.
                    mIsOnline=false;
                    mIsBatteryFirst=false;
                    upDateSignal("0");
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    // mIsAuto starts false, and connect errors and timeouts clear it, so the first
                    // disconnect after either only arms it. Once armed, disconnects alternate on
                    // mHasShowDialog: one seen while it is true shows the failure dialog and
                    // clears it; one seen while it is false only sets it. Either way, LeProxy's
                    // auto-connect for this address is switched off.
                    if(mIsAuto) {
                        if(mHasShowDialog) {
                            mHasShowDialog=false;
                            disDialog();
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            showMsgDialog(getString(R.string.parkinglock_share_control_connection_fail),true,true);
                        }else {
                            mHasShowDialog=true;
                        }
                        LeProxy.getInstance().setAutoConnect(address, false);
                    }else {
                        mIsAuto=true;
                    }
                    break;
                }
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                {
                    // Handshake starts with the MAC, then password, then "con:con", then "us:share"
                    mConnectionLevel=1;
                    // deleteMacColon removes the colons. Stage 1 means only a code 400 reply may
                    // move the handshake on.
                    String str="mac:"+BluetoothUtil.deleteMacColon(mMac);
                    sendMessage(str);
                    break;
                }
                case ".LeProxy.ACTION_RSSI_AVAILABLE":
                {
                    intent.getIntExtra(".LeProxy.EXTRA_RSSI",0);
                    break;
                }
                case ".LeProxy.ACTION_DATA_AVAILABLE":
                {
                    try {
                        // Every reply is read as text of the form key:value, split on colons. A
                        // reply with no value part makes params[1] throw, which lands in the catch
                        // below and stops resending.
                        String data = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA"));
                        String[] params=data.split(":");
                        switch (params[0]) {
                            case "ver":{
                                // A version reply counts as proof of a working link, so the
                                // connection timeout and resending stop. The version is then
                                // reported with the colon-free address.
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                UpDataDeviceServiceUtil.upDeviceVersion(BluetoothUtil.deleteMacColon(address),params[1]);
                                break;
                            }
                            case "lock":
                            {
                                // Any lock report closes the progress dialog, re-enables both
                                // buttons and ends the command timeout. Boolean.valueOf gives true
                                // only for the text "true", in any case.
                                disDialog();
                                mUpButton.setEnabled(true);
                                mDownButton.setEnabled(true);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                boolean locked=Boolean.valueOf(params[1]);
                                Log.e("锁状态","锁状态="+locked);
                                // Each up or down command clears mIsVoice and mIsPlay. The first
                                // report after a command whose state differs from mCurrentLock
                                // only sets mIsVoice. A second report, or one matching
                                // mCurrentLock, plays the success sound once. A matching state
                                // plays after a 1 s delay; a new state is stored in mCurrentLock
                                // and plays at once.
                                if(mIsVoice || mCurrentLock==locked){
                                    if(mIsPlay){
                                        // This break leaves the whole lock case. So once the sound
                                        // has played, repeated reports skip the state upload,
                                        // button colours and animation below.
                                        break;
                                    }
                                    mIsPlay=true;
                                    if(User.get(ParkinglockShareControlActivity.this).isParkingVoice()){
                                        if(mCurrentLock==locked){
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(mMediaPlayer!=null){
                                                        mMediaPlayer.reset();
                                                        mMediaPlayer.release();
                                                    }
                                                    if(locked) {
                                                        mMediaPlayer=MediaPlayer.create(ParkinglockShareControlActivity.this, R.raw.close_parking_lock_success);
                                                        mMediaPlayer.start();
                                                        mMediaPlayer.seekTo(0);
                                                    }else {
                                                        mMediaPlayer=MediaPlayer.create(ParkinglockShareControlActivity.this,R.raw.open_parking_lock_success);
                                                        mMediaPlayer.start();
                                                        mMediaPlayer.seekTo(0);
                                                    }

                                                }
                                            },1000);
                                        }else{
                                            mCurrentLock=locked;
                                            if(mMediaPlayer!=null){
                                                mMediaPlayer.reset();
                                                mMediaPlayer.release();
                                            }
                                            if(locked) {
                                                mMediaPlayer=MediaPlayer.create(ParkinglockShareControlActivity.this, R.raw.close_parking_lock_success);
                                                mMediaPlayer.start();
                                                mMediaPlayer.seekTo(0);
                                            }else {
                                                mMediaPlayer=MediaPlayer.create(ParkinglockShareControlActivity.this,R.raw.open_parking_lock_success);
                                                mMediaPlayer.start();
                                                mMediaPlayer.seekTo(0);
                                            }
                                        }
                                    }
                                }else{
                                    mIsVoice=true;
                                }
                                // The state is sent upstream only on the server path, coded as "1"
                                // for true and "0" for false.
                                if(mIsUserOnline) {
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address),locked?"1":"0",null,"0");
                                }
                                // mIsUp sets the direction mLockImageLevelRunnable moves in, and
                                // the button colours follow the same state.
                                mIsUp=locked;
                                setButtonBackground(locked);
                                // Set by connectionParkinglock, so the first report after each
                                // connection places the image at 0 or 100 with no animation. Its
                                // break also skips upDataTimes.
                                if(mIsFirstControl){
                                    mIsFirstControl=false;
                                    mCurrentLevel=locked?100:0;
                                    mLastLevel=mCurrentLevel;
                                    mLevel=mCurrentLevel;
                                    mLockStateImageView.setImageLevel(mLastLevel);
                                    break;
                                }else {
                                    mCurrentLevel=locked?100:0;
                                    // Animates only when the target changed. mLevel is not reset,
                                    // so the animation continues from wherever the image is, such
                                    // as 50 after a fail code. Removing the Runnable before
                                    // posting it keeps a single animation loop.
                                    if(mLastLevel!=mCurrentLevel) {
                                        mLastLevel=mCurrentLevel;
                                        mHandler.removeCallbacks(mLockImageLevelRunnable);
                                        mHandler.postDelayed(mLockImageLevelRunnable,10);
                                    }
                                }
                                // A false state, the lowered position, resets the stored use time
                                // through upDataTimes.
                                if(!locked){
                                    upDataTimes();
                                }

                                break;
                            }
                            case "fail":
                            {
                                // The failure code is reported upstream in the fourth argument,
                                // where the other two upload calls pass a state or battery value.
                                if(mIsUserOnline) {
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address),null,null,params[1]);
                                }
                                disDialog();
                                if(di!=null && di.isShowing()) {
                                    di.dismiss();
                                }
                                String msg=getString(R.string.parkinglock_share_control_lock_up_fail);
                                // Each known code selects its own string resource; any other code
                                // keeps the generic message. Codes 01 and 02 also move the image,
                                // and the start of the next animation, to level 50.
                                if(params[1].equalsIgnoreCase("01")) {
                                    msg=getString(R.string.parkinglock_err_01);
                                    mLockStateImageView.setImageLevel(50);
                                    mLastLevel=50;
                                    mLevel=mLastLevel;
                                }else if(params[1].equalsIgnoreCase("02")) {
                                    msg=getString(R.string.parkinglock_err_02);
                                    mLockStateImageView.setImageLevel(50);
                                    mLastLevel=50;
                                    mLevel=mLastLevel;
                                }else if(params[1].equalsIgnoreCase("03")) {
                                    msg=getString(R.string.parkinglock_err_03);
                                }else if(params[1].equalsIgnoreCase("04")) {
                                    msg=getString(R.string.parkinglock_err_04);
                                }else if(params[1].equalsIgnoreCase("05")) {
                                    msg=getString(R.string.parkinglock_err_05);
                                }else if(params[1].equalsIgnoreCase("06")) {
                                    msg=getString(R.string.parkinglock_err_06);
                                }else if(params[1].equalsIgnoreCase("07")) {
                                    msg=getString(R.string.parkinglock_err_07);
                                }else if(params[1].equalsIgnoreCase("10")) {
                                    msg=getString(R.string.parkinglock_err_10);
                                }else if(params[1].equalsIgnoreCase("11")) {
                                    msg=getString(R.string.parkinglock_err_11);
                                }else if(params[1].equalsIgnoreCase("12")) {
                                    msg=getString(R.string.parkinglock_err_12);
                                }
                                // Uses the single-instance failure dialog. It does not re-enable
                                // the buttons; mOpenTimeOutRunnable, which is still counting down,
                                // does that.
                                showMsgDialog(msg);
                                break;
                            }
                            case "rssi":
                            {
                                // A reply on this key, like ower, marks the lock as reachable,
                                // which the up, down and force actions require.
                                mIsOnline=true;
                                break;
                            }
                            case "nbcsq":
                            {
                                // The value is the signal figure that upDateSignal turns into a
                                // text and an image level.
                                upDateSignal(params[1]);
                                break;
                            }
                            // Resending makes the lock answer several times. Stages 1 and 2
                            // advance only from the stage they expect, so duplicate 400 or 200
                            // replies send nothing more. A value that is not numeric throws and is
                            // caught below.
                            case "code":
                                switch (Integer.valueOf(params[1])) {
                                    case 201:
                                    {
                                        // Code 201 ends the attempt: timers stop, auto-connect is
                                        // switched off, and the dialog offers a retry (OK) or
                                        // closing the screen (cancel).
                                        mIsOnline=false;
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        disDialog();
                                        LeProxy.getInstance().setAutoConnect(address,false);
                                        showMsgDialog(getString(R.string.parkinglock_share_control_password_error),true,true);
                                        break;
                                    }
                                    case 200:
                                    {
                                        // Code 200 advances stage 2 (password sent) to stage 3,
                                        // and sendMessage swaps the resend loop over to con:con.
                                        if(mConnectionLevel==2){
                                            mConnectionLevel=3;
                                            sendMessage("con:con");
                                        }
                                        break;
                                    }
                                    case 401:
                                    {
                                        // Code 401 has the same effect as 201 but shows the MAC
                                        // error string.
                                        mIsOnline=false;
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        disDialog();
                                        LeProxy.getInstance().setAutoConnect(address,false);
                                        showMsgDialog(getString(R.string.parkinglock_share_control_mac_error),true,true);
                                        break;
                                    }
                                    case 400:
                                    {
                                        // Code 400 advances stage 1 (MAC sent) to stage 2 and
                                        // starts resending the password.
                                        if(mConnectionLevel==1){
                                            mConnectionLevel=2;
                                            String msg="pwd:"+mPassword;
                                            sendMessage(msg);
                                        }
                                        break;
                                    }
                                }break;
                            case "bat":
                                // On the server path, the raw battery text goes upstream in the
                                // third argument.
                                if(mIsUserOnline) {
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address),null,params[1],null);
                                }
                                int battery=Integer.valueOf(params[1]);
                                mBattery = battery;
                                // Values above 15 show grey. At 15 or below, for example 12, the
                                // text turns red and the toast appears once, until a disconnect,
                                // connect error or timeout clears mIsBatteryFirst. mBattery at 5
                                // or below also adds a confirmation before each command.
                                if(battery>15){
                                    mBatteryTextView.setTextColor(Color.GRAY);
                                }else {
                                    if(!mIsBatteryFirst) {
                                        mIsBatteryFirst=true;
                                        Toast.makeText(getApplication(),"电量过低，请及时更换车位锁电池",Toast.LENGTH_SHORT).show();
                                    }
                                    mBatteryTextView.setTextColor(Color.RED);
                                }
                                mBatteryTextView.setText(battery+"%");
                                mBatteryImageView.setImageLevel(Integer.valueOf(params[1]));
                                break;
                            case "ower":
                                // Stage 4, after us:share was sent, is the last step. Reaching
                                // stage 5 stops the timers, closes the progress dialog and shows a
                                // tip that closes itself after 3 s unless the user has already
                                // dismissed it.
                                mIsOnline=true;
                                if(mConnectionLevel==4) {
                                    mConnectionLevel=5;
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    disDialog();
                                    di=new AlertDialog.Builder(ParkinglockShareControlActivity.this)
                                            .setTitle(R.string.parkinglock_share_control_connection_tip)
                                            .setMessage(R.string.parkinglock_share_control_connection_message)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(di!=null && di.isShowing()){
                                                di.dismiss();
                                            }
                                        }
                                    },3*1000);
                                }
                                break;
                            case "con":
                                // The value names the lock model. Only pl02 shows the NB signal
                                // row.
                                if(params[1].equalsIgnoreCase("pl02")) {
                                    mNbSignalLinearLayout.setVisibility(View.VISIBLE);
                                }else {
                                    mNbSignalLinearLayout.setVisibility(View.GONE);
                                }
                                // Stage 3 (con:con sent) advances to stage 4, and the resend loop
                                // switches to us:share.
                                if(mConnectionLevel==3) {
                                    mConnectionLevel=4;
                                    String msg="us:share";
                                    sendMessage(msg);
                                }
                                break;
                            case "oma":
                                // This key only stops the connection timeout and resending.
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                break;
                            default:break;
                        }
                        break;
                    }catch (Exception e){
                        // Any parse failure in a reply ends the resend loop, so a bad reply does
                        // not keep the last message repeating.
                        e.printStackTrace();
                        mHandler.removeCallbacks(mSendMsgRunnable);
                    }
                    break;
                }
                case ".LeProxy.ACTION_CONNECT_ERROR":
                {
                    // A connect error clears online state, the signal display and the low-battery
                    // toast flag. It also disarms mIsAuto, so the next disconnect broadcast only
                    // re-arms it and shows no dialog.
                    upDateSignal("0");
                    mIsOnline=false;
                    mIsOnline=false;
                    mIsBatteryFirst=false;
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto=false;
                    break;
                }
                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                {
                    // Handled the same way as a connect error.
                    upDateSignal("0");
                    mIsOnline=false;
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto=false;
                    mIsBatteryFirst=false;
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_share_control);
        setToolBarTitle(R.string.parkinglock_share_control_title);
        // The value read from this extra decides between the server path (true) and the local
        // provider path (false). This covers both the password source and whether states are
        // uploaded.
        mIsUserOnline=getIntent().getBooleanExtra("com.dortevex.EXTRA_HAS_OFFLINE",false);

        mBatteryImageView=(ImageView)findViewById(R.id.batteryImageView);
        mBatteryTextView=(TextView)findViewById(R.id.batteryTextView);
        mLockStateImageView=(ImageView)findViewById(R.id.lockStateImageView);
        mNameTextView=(TextView)findViewById(R.id.nameTextView);
        mAddressTextView=(TextView)findViewById(R.id.addressTextView);
        mUpButton=(Button)findViewById(R.id.upButton);
        mDownButton=(Button)findViewById(R.id.downButton);
        mForceRelativeLayout=(RelativeLayout)findViewById(R.id.forceRelativeLayout);

        mNbSignalLinearLayout=(LinearLayout)findViewById(R.id.nbSignalLinearLayout);
        mNbSignalImageView=(ImageView)findViewById(R.id.nbSignalImageView);
        mNbSignalTextView=(TextView)findViewById(R.id.nbSignalTextView);

        try {
            mMac=getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            mParkinglockAddress=getIntent().getStringExtra("com.dortevex.EXTRA_ADDRESS");
            mName=getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
            // addMacColon puts the bare MAC into colon form, and upper case matches how mMac is
            // compared and stored in the provider's jid column. A failure here is only logged, and
            // the screen continues with whatever fields were set.
            mMac=BluetoothUtil.addMacColon(mMac).toUpperCase();
            mNameTextView.setText(mName);
            mAddressTextView.setText(mParkinglockAddress);
        }catch (Exception e){
            e.printStackTrace();
        }
        mForceRelativeLayout.setOnClickListener(this);
        mIsOnline=false;
        mIsScanDevice=false;
        try {
            // Stops the application service's scan and devices before this screen takes the lock
            // over; startConnection on exit restarts them.
            if(BluetoothControl.getInstance().getApplicationService()!=null) {
                BluetoothControl.getInstance().getApplicationService().stopScan();
                BluetoothControl.getInstance().getApplicationService().stopAllDevice();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Registered before any connect starts, so no broadcast from the coming handshake is
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver,makeFilter());
        // Server path: a progress dialog stays up while the password is fetched. Provider path:
        // the password is read at once, with no dialog. mIsParkinglockFirst makes the first
        // connectionParkinglock call skip a second dialog.
        if (!LeProxy.getInstance().isConnected(mMac)) {
            if(mIsUserOnline) {
                showProgressDialog();
                getPassword();
            }else {
                getDBPassword();
            }
            mHasShowDialog=true;
            mIsParkinglockFirst=true;
        }else {
            // An existing link is torn down, and the password fetch waits 3 s so the disconnect
            // can finish first. On the provider path, the dialog is closed because
            // connectionParkinglock will not show one on this first call.
            showProgressDialog();
            mHasShowDialog=false;
            mIsParkinglockFirst=true;
            LeProxy.getInstance().disconnect(mMac);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mIsUserOnline) {
                        getPassword();
                    }else{
                        disDialog();
                        getDBPassword();
                    }
                }
            },3*1000);
        }
        hasDialogShow=false;
    }

    /**
     * Releases the player, stops listening, disconnects, and clears mMac so late scan results are
     * dropped. removeCallbacksAndMessages(null) cancels every pending Runnable on mHandler,
     * including resends and animation. Any exception in this teardown is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if(mMediaPlayer!=null){
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer=null;
            }
            mIsShareBroadcast=false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            LeProxy.getInstance().disconnect(mMac);
            mMac=null;
            disDialog();
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.removeCallbacks(mOpenTimeOutRunnable);
            mHandler.removeCallbacksAndMessages(null);
            // mBluetoothAdapter is set only by connectionParkinglock, so the scan is stopped only
            // if one could have been started.
            if(mBluetoothAdapter!=null) {
                scanLeDevice(false);
            }
            BluetoothControl.getInstance().getApplicationService().startConnection();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if(keyCode== KeyEvent.KEYCODE_BACK){
            try {
                mIsShareBroadcast=false;
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
                LeProxy.getInstance().disconnect(mMac);
                mMac=null;
                disDialog();
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mOpenTimeOutRunnable);
                BluetoothControl.getInstance().getApplicationService().startConnection();
                finish();
            }catch (Exception e) {
                e.printStackTrace();
            }
            result=true;
        }else{
            result= super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forceRelativeLayout:
                onForceClick();
                break;
            default:break;
        }
    }

    /**
     * Raises the lock by sending lock:true once, directly rather than through the resend loop.
     * Both buttons stay off until a lock reply arrives or mOpenTimeOutRunnable ends about 10 s
     * later. When the lock is offline, the dialog's OK starts a new connection attempt and cancel
     * closes the screen.
     */
    public void onUpClick(View view) {
        if(mIsOnline) {
            // At 5 % or below, the command waits for a low-battery confirmation; its OK runs the
            // same steps as the else branch.
            if(mBattery<=5){
                new AlertDialog.Builder(this)
                        .setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(User.get(ParkinglockShareControlActivity.this).isParkingVoice()) {
                                    if(mMediaPlayer!=null) {
                                        mMediaPlayer.reset();
                                        mMediaPlayer.release();
                                    }
                                    mMediaPlayer = MediaPlayer.create(ParkinglockShareControlActivity.this, R.raw.close_parking_lock);
                                    mMediaPlayer.start();
                                    mMediaPlayer.seekTo(0);
                                }
                                // Clearing mIsVoice and mIsPlay makes the lock reply decide again
                                // whether the success sound plays.
                                mOpenTimeOut=9;
                                mIsVoice=false;
                                mIsPlay=false;
                                String msg="lock:"+true;
                                LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                                mMyprogressDialog= MyProgressDialog.show(ParkinglockShareControlActivity.this);
                                mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                mUpButton.setEnabled(false);
                                mDownButton.setEnabled(false);
                                mHandler.postDelayed(mOpenTimeOutRunnable,1000);
                            }
                        })
                        .show();
            }else {
                if(User.get(this).isParkingVoice()) {
                    if(mMediaPlayer!=null) {
                        mMediaPlayer.reset();
                        mMediaPlayer.release();
                    }
                    mMediaPlayer = MediaPlayer.create(this, R.raw.close_parking_lock);
                    mMediaPlayer.start();
                    mMediaPlayer.seekTo(0);
                }
                mOpenTimeOut=9;
                mIsVoice=false;
                mIsPlay=false;
                String msg="lock:"+true;
                LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                mMyprogressDialog= MyProgressDialog.show(this);
                mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                mUpButton.setEnabled(false);
                mDownButton.setEnabled(false);
                mHandler.postDelayed(mOpenTimeOutRunnable,1000);
            }

        }else{
            showMsgDialog(getString(R.string.parkinglock_share_control_dis_connection_try_again),true,true);
        }
    }

    /**
     * Mirror of onUpClick that lowers the lock with lock:false and plays the opening prompt. It
     * has the same low-battery confirmation and the same 10 s button lock.
     */
    public void onDownClcik(View view) {
        if(mIsOnline) {
            if(mBattery<=5){
                new AlertDialog.Builder(this)
                        .setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(User.get(ParkinglockShareControlActivity.this).isParkingVoice()) {
                                    if(mMediaPlayer!=null) {
                                        mMediaPlayer.reset();
                                        mMediaPlayer.release();
                                    }
                                    mMediaPlayer = MediaPlayer.create(ParkinglockShareControlActivity.this, R.raw.open_parking_lock);
                                    mMediaPlayer.start();
                                    mMediaPlayer.seekTo(0);
                                }
                                String msg="lock:"+false;
                                mOpenTimeOut=9;
                                mIsVoice=false;
                                mIsPlay=false;
                                LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                                mMyprogressDialog= MyProgressDialog.show(ParkinglockShareControlActivity.this);
                                mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                mUpButton.setEnabled(false);
                                mDownButton.setEnabled(false);
                                mHandler.postDelayed(mOpenTimeOutRunnable,1000);
                            }
                        })
                        .show();
            }else {
                if(User.get(this).isParkingVoice()) {
                    if(mMediaPlayer!=null) {
                        mMediaPlayer.reset();
                        mMediaPlayer.release();
                    }
                    mMediaPlayer = MediaPlayer.create(this, R.raw.open_parking_lock);
                    mMediaPlayer.start();
                    mMediaPlayer.seekTo(0);
                }
                String msg="lock:"+false;
                mOpenTimeOut=9;
                mIsVoice=false;
                mIsPlay=false;
                LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                mMyprogressDialog= MyProgressDialog.show(this);
                mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                mUpButton.setEnabled(false);
                mDownButton.setEnabled(false);
                mHandler.postDelayed(mOpenTimeOutRunnable,1000);
            }

        }else{
            showMsgDialog(getString(R.string.parkinglock_share_control_dis_connection_try_again),true,true);
        }
    }

    /**
     * Sends force:lock only when the lock is marked online and LeProxy also reports a live
     * connection; offline gives a toast, and a lost link gives nothing. Low battery adds a first
     * confirmation before the force confirmation. Unlike up and down, it leaves mIsVoice and
     * mIsPlay as they are, so the sound logic follows the earlier command.
     */
    private void onForceClick() {
        if(!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline,Toast.LENGTH_SHORT).show();
        }else{
            if(LeProxy.getInstance().isConnected(mMac)) {
                if(mBattery<=5){
                    new AlertDialog.Builder(this)
                            .setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new AlertDialog.Builder(ParkinglockShareControlActivity.this)
                                            .setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip)
                                            .setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String msg="force:"+"lock";
                                                    LeProxy.getInstance().send(mMac,msg.getBytes(),true);
                                                    mMyprogressDialog= MyProgressDialog.show(ParkinglockShareControlActivity.this);
                                                    mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                                    mOpenTimeOut=9;
                                                    mHandler.postDelayed(mOpenTimeOutRunnable,1000);
                                                    mUpButton.setEnabled(false);
                                                    mDownButton.setEnabled(false);
                                                }
                                            }).show();
                                }
                            })
                            .show();
                }else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip)
                            .setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String msg="force:"+"lock";
                                    LeProxy.getInstance().send(mMac,msg.getBytes(),true);
                                    mMyprogressDialog= MyProgressDialog.show(ParkinglockShareControlActivity.this);
                                    mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                    mOpenTimeOut=9;
                                    mHandler.postDelayed(mOpenTimeOutRunnable,1000);
                                    mUpButton.setEnabled(false);
                                    mDownButton.setEnabled(false);
                                }
                            }).show();
                }
            }
        }
    }

    /**
     * true marks the up button as checked and the down button as unchecked; false swaps them.
     */
    private void setButtonBackground(boolean isUp) {
        mUpButton.setBackgroundResource(isUp?R.drawable.rounded_rectangle_parkinglock_check:R.drawable.rounded_rectangle_parkinglock_uncheck);
        mDownButton.setBackgroundResource(isUp?R.drawable.rounded_rectangle_parkinglock_uncheck:R.drawable.rounded_rectangle_parkinglock_check);
    }

    /**
     * Starts one connection attempt, either from startup or from a dialog's OK. mIsFirstControl
     * makes the next lock report set the image without animation. The scan is what leads to a
     * connect, through mLeScanCallback, and mTimeoutRunnable limits the whole attempt to about 31
     * s.
     */
    private void connectionParkinglock() {
        // The first call comes while onCreate's dialog is still up on the server path, or after it
        // was deliberately closed on the provider path. Later calls show their own dialog.
        if(mIsParkinglockFirst) {
            mIsParkinglockFirst=false;
        }else {
            showProgressDialog();
        }
        mIsFirstControl=true;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothAdapter = bluetoothAdapter;
        // A missing or disabled adapter ends the attempt with a toast only; no timeout is started
        // and no retry is offered.
        if (bluetoothAdapter == null ) {
            disDialog();
            Toast.makeText(getApplication(), R.string.parkinglock_share_control_bluetooth_has_no_open, Toast.LENGTH_SHORT).show();
        }else if(!bluetoothAdapter.isEnabled()) {
            disDialog();
            Toast.makeText(getApplication(), R.string.parkinglock_share_control_bluetooth_has_no_open, Toast.LENGTH_SHORT).show();
        }else {
            // mIsScanDevice is set before scanning, so mScanRunnable ends the scan after one 5 s
            // window instead of restarting it.
            TIME_OUT=30;
            mIsScanDevice=true;
            mHandler.postDelayed(mTimeoutRunnable,1*1000);
            scanLeDevice(true);
        }
    }

    /**
     * The new dialog replaces the reference, so disDialog afterwards closes only this newest one.
     */
    private void showProgressDialog() {
        mMyprogressDialog=null;
        mMyprogressDialog= MyProgressDialog.show(this);
        mMyprogressDialog.setMessage(getString(R.string.parkinglock_share_control_lock_connection));
    }

    private void disDialog(){
        if(mMyprogressDialog!=null && mMyprogressDialog.isShowing()){
            mMyprogressDialog.dismiss();
        }
    }


    /**
     * Offline path. The first provider row whose jid equals the colon-form mMac supplies the
     * password. If no row matches, mPassword keeps its earlier value. The address and name are
     * replaced by fixed texts, and the connection starts right away.
     */
    private void getDBPassword() {
        String name = "车位锁";
        Cursor c=getContentResolver().query(ParkinglockShareMetaData.CONTENT_URI,null,"jid=?",new String[]{mMac},null);

        if(c.moveToNext()){
            int columnIndex = c.getColumnIndex("password");
            mPassword = c.getString(columnIndex);
        }
        c.close();
        mAddressTextView.setText(getString(R.string.parkinglock_share_control_address_no));
        mNameTextView.setText(name);
        connectionParkinglock();
    }

    /**
     * Sets use_time to 0 in every provider row for this lock's jid.
     */
    private void upDataTimes() {
        ContentValues values=new ContentValues();
        values.put("use_time",0);
        getContentResolver().update(ParkinglockShareMetaData.CONTENT_URI,values,"jid=?",new String[]{mMac});
    }


    /**
     * Needs mBluetoothAdapter, which connectionParkinglock sets first. Enabling posts
     * mScanRunnable to end the window after SCAN_PERIOD; disabling cancels that Runnable so it
     * cannot restart the scan later.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Replaces the message being resent and resets the count to 10. Removing before posting keeps
     * a single resend loop, so the previous stage's message stops at once.
     */
    private void sendMessage(String msg) {
        mSendMsg=msg;
        mSendTimeOut=10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.post(mSendMsgRunnable);
    }

    /**
     * If a dialog is already showing, the new message is dropped. connection makes OK start a new
     * connection attempt, and finsh makes cancel close the screen.
     */
    private void showMsgDialog(String msg,final boolean connection,final boolean finsh){
        if(mAlertDialog==null || !mAlertDialog.isShowing()) {
            mAlertDialog=new AlertDialog.Builder(this)
                    .setTitle(R.string.parkinglock_share_control_info_tip)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(connection) {
                                connectionParkinglock();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(finsh){
                                finish();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Server path. The lookup uses the colon-free MAC. OkHttp calls back on a worker thread, so
     * all view and dialog work goes through runOnUiThread. A network failure leaves the screen
     * open with a toast and no connection attempt.
     */
    private void getPassword() {
        ServiceApi.queryDeviceInfo(BluetoothUtil.deleteMacColon(mMac), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.parkinglock_share_control_get_password_network,Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Only code 200 carries a record. mPassword is set on the worker thread before
                    // the UI Runnable starts the connection, so it is in place by the time the
                    // handshake sends it.
                    if(json.optInt("code")==200) {
                        JSONObject object=json.optJSONObject("record");
                        mPassword=object.optString("password");
                        int bat = object.optInt("parkinglockbatterypower");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!object.isNull("address")){
                                    mAddressTextView.setText(object.optString("address"));
                                }else {
                                    mAddressTextView.setText(getString(R.string.parkinglock_share_control_address_no));
                                }
                                mNameTextView.setText(object.optString("nickname"));
                                mBattery = bat;
                                // The same 15 % colour threshold as the bat reply, but with no
                                // toast. mBattery also feeds the low-battery confirmation before
                                // the first lock report arrives.
                                if(bat>15){
                                    mBatteryTextView.setTextColor(Color.GRAY);
                                }else {
                                    mBatteryTextView.setTextColor(Color.RED);
                                }
                                mBatteryTextView.setText(bat+"%");
                                mBatteryImageView.setImageLevel(bat);
                                // The activity may have been closed while the request ran, and a
                                // connection must not start for a finished screen.
                                if(!isFinishing()) {
                                    connectionParkinglock();
                                }
                            }
                        });
                    } else{
                        // Any other code closes the screen and shows the message text from the
                        // server's reply.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                finish();
                                Toast.makeText(getApplication(), json.optString("message"),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch (Exception e) {
                    // Parsing or field errors are reported through EmailUtil and close the screen
                    // with a generic toast.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("获取蓝牙设备信息",e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            finish();
                            Toast.makeText(getApplication(),R.string.parkinglock_share_control_get_password_value,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the value followed by "db" and maps it to a signal image level; non-numeric text
     * throws NumberFormatException. "0" is treated as no signal, which is why disconnects and
     * connect errors pass it. For example, -85 is not above -80 but is above -88, giving 80; -100
     * gives 40; -120 gives 0.
     */
    private void upDateSignal(String db) {
        mNbSignalTextView.setText(db + "db");
        int level;
        int bd = Integer.valueOf(db);
        if (bd == 0) {
            level = 0;
        } else if (bd > -80) {
            level = 100;
        } else if (bd > -88) {
            level = 80;
        } else if (bd > -95) {
            level = 60;
        } else if (bd > -105) {
            level = 40;
        } else if (bd > -113) {
            level = 20;
        } else {
            level = 0;
        }
        mNbSignalImageView.setImageLevel(level);
    }

    /**
     * Failure dialog for lock commands. hasDialogShow blocks further dialogs until OK clears it,
     * so repeated fail replies do not stack dialogs.
     */
    private void showMsgDialog(String msg){
        if(!hasDialogShow) {
            hasDialogShow=true;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.parkinglock_lock_fail)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasDialogShow=false;
                        }
                    })
                    .show();
        }
    }
}
