/*
 * Controls one Bluetooth LE parking lock from a single screen. It scans for the lock whose MAC
 * arrives in the launching intent, connects through LeProxy and runs a text handshake. It then
 * sends raise, lower, force, battery-lock, tilt, share-mode and buzzer commands. A backend query
 * started in onCreate supplies the password and account phone that the handshake needs, plus a
 * first battery reading. Lock traffic is plain "key:value" strings, and replies arrive as local
 * broadcasts that mLocalReceiver parses, advancing mConnectionLevel and updating the views. The
 * timed steps (scan windows, the connect budget, command resends, the command timeout and the
 * lock-arm animation) are Runnables on one Handler, so both exit paths remove them before handing
 * Bluetooth back to the application service.
 */
package com.dortevex.cloudpark.state;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Clicks on the four setting views are routed through onClick. onConnectionClick, onUpClick and
 * onDownClcik take a View but are not registered as listeners anywhere in this class.
 */
public class ParkingLockStateConnectionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Length of one scan window in milliseconds; scanLeDevice posts mScanRunnable this far ahead
     * when it starts scanning.
     */
    private final int SCAN_PERIOD = 5 * 1000;
    /**
     * Seconds left in the current connect attempt. connectionParkinglock resets it to 30, and
     * mTimeoutRunnable lowers it once per second. onLeScan only starts a connection while at least
     * 5 remain.
     */
    private int TIME_OUT = 30;
    private MyProgressDialog mMyprogressDialog;
    private CheckBox mMuteCheck;
    private ImageView mButteryLockImageView;
    private ImageView mBatteryImageView;
    private TextView mBatteryTextView;
    private ImageView mLockStateImageView;
    private RelativeLayout mLockConnectionRelativeLayout;
    private TextView mConnectionTipTextView;
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private Button mUpButton;
    private Button mDownButton;
    private String mName;
    private RelativeLayout mForceRelativeLayout;
    private RelativeLayout mTiltRelativeLayout;
    private TextView mTiltTextView;
    private RelativeLayout mShareRelativeLayout;
    private TextView mShareTextView;
    private String mParkinglockAddress;
    private LinearLayout mNbSignalLinearLayout;
    private ImageView mNbSignalImageView;
    private TextView mNbSignalTextView;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Handshake step from 0 to 5. It is 0 once the scan finds the lock, 1 after services are
     * discovered and "mac:" is sent, 2 after the password is sent, 3 after "con:con", 4 after the
     * "us:" phone is sent and 5 when "ower" completes the connection. Each reply advances only
     * from its expected step, so repeated replies do nothing.
     */
    private int mConnectionLevel;
    private boolean mIsScanDevice;
    private boolean mIsParkinglockFirst;
    private String mPassword;
    private String mPhone;
    private TextView mFaultTextView;
    private boolean mIsBatteryFirst;
    /**
     * Set by the "ower" and "rssi" replies. Every command handler checks it and shows an offline
     * toast when it is false. Disconnect, connect error, connect timeout and the 401 and 201 codes
     * clear it.
     */
    private boolean mIsOnline;
    /**
     * Last battery-lock state reported by the lock in a "dcs" reply; onButteryLockImageView sends
     * the opposite value.
     */
    private boolean mDsc;
    /**
     * Together with mHasShowDialog, decides what a GATT disconnect does; starts false, is set by a
     * disconnect and is cleared by a connect error or timeout.
     */
    private boolean mIsAuto;
    private boolean hasDialogShow;
    /**
     * Public and static, so it is visible outside this class; both exit paths reset it to false.
     */
    public static boolean mIsShareBroadcast;
    /**
     * mLevel is the image level the arm animation is drawing, mCurrentLevel is the target from the
     * latest "lock" reply (100 up, 0 down), and mLastLevel is the previous target, so a repeated
     * report of the same state starts no animation.
     */
    private int mLastLevel;
    private int mLevel;
    private int mCurrentLevel;
    /**
     * True from each connectionParkinglock call until the next "lock" reply, which then sets the
     * arm image directly instead of animating.
     */
    private boolean mIsFirstControl;
    /**
     * Public and static. onCreate normalises it to colon-separated upper case, and scan matching,
     * every send and the receiver's address filter use it. Both exit paths set it to null after
     * disconnecting.
     */
    public static String mMac;
    private Handler mHandler = new Handler();
    /**
     * Ends a scan window. If mIsScanDevice is set it stops scanning; otherwise scanLeDevice(true)
     * starts another 5-second window, which posts this Runnable again.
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
     * Called for each advertisement seen during a scan; only the device whose address equals mMac,
     * ignoring case, is acted on.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String address = device.getAddress();
            if (mMac != null && mMac.equalsIgnoreCase(address)) {
                // Resets the handshake to step 0 and stops the scan together with its pending
                // window end, so mScanRunnable cannot start a new scan after the lock is found.
                mIsScanDevice = true;
                mConnectionLevel = 0;
                scanLeDevice(false);
                mHandler.removeCallbacks(mScanRunnable);
                // With fewer than 5 seconds of the connect budget left, no connection is started
                // and mTimeoutRunnable later reports the failure.
                if (TIME_OUT >= 5) {
                    // The connect work is moved to the UI thread, where the other LeProxy calls
                    // and mHandler posts in this class run.
                    ParkingLockStateConnectionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean isConnection = LeProxy.getInstance().isConnected(mMac);
                            if (!isConnection) {
                                boolean connect = LeProxy.getInstance().connect(mMac, true, false);
                                if (connect) {
                                    // setDecode(true) is only called when connect returns true.
                                    LeProxy.getInstance().setDecode(true);
                                }
                            } else {
                                // An existing link is dropped and a new connect is tried 5 seconds
                                // later, so services discovery and the handshake start again from
                                // step 1.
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
     * Number of sends left for mSendMsg; sendMessage sets it to 10.
     */
    private int mSendTimeOut;
    private String mSendMsg;
    /**
     * Resends mSendMsg every 20 ms while sends remain. Starting from 10, sends go out at 0, 20,
     * ... 180 ms, which is ten sends. The run at 200 ms finds 0 and stops. Reply handlers remove
     * this Runnable early once the lock answers.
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
     * Connect budget, first posted 1 s after connectionParkinglock with TIME_OUT at 30. The runs
     * at 1 through 30 s count it down, and the run at about 31 s stops scanning, closes the
     * progress dialog and shows a failure dialog: OK retries and Cancel finishes. The 401, 201,
     * "ower", "ver" and "oma" replies and the user-started disconnect path remove it first.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (TIME_OUT > 0) {
                TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                scanLeDevice(false);
                disDialog();
                mHandler.removeCallbacks(this);
                showMsgDialog(getString(R.string.parkinglock_share_control_connection_fail), true, true);
            }
        }
    };
    private int mOpenTimeOut;
    /**
     * Command timeout. The command handlers set mOpenTimeOut to 9 and post this Runnable 1 s
     * later. It counts down at 1 through 9 s, and at about 10 s, unless a reply removed it, it
     * closes the progress dialog and re-enables both buttons.
     */
    private Runnable mOpenTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpenTimeOut > 0) {
                mOpenTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                disDialog();
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
            }
        }
    };
    private AlertDialog mAlertDialog;
    /**
     * Direction from the latest "lock" reply; it decides whether mLockImageLevelRunnable steps up
     * or down.
     */
    private boolean mIsUp;
    /**
     * Set when the user starts a connection with onConnectionClick; the GATT disconnect case reads
     * it and flips it.
     */
    private boolean mHasShowDialog;
    /**
     * Dialog shown when the handshake completes. It is kept so a posted Runnable can close it
     * after 3 s and so a "fail" reply can close it.
     */
    private AlertDialog di;
    /**
     * Latest percentage from a "bat" reply. It stays 0 until the first report, so until then
     * raise, lower and force ask for confirmation, because the check is "at or below 5".
     */
    private int mBattery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_lock_connection);
        setToolBarTitle(R.string.parkinglock_state_connection_title);
        mMuteCheck = (CheckBox) findViewById(R.id.muteCheck);
        mButteryLockImageView = (ImageView) findViewById(R.id.butteryLockImageView);
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        mLockStateImageView = (ImageView) findViewById(R.id.lockStateImageView);
        mLockConnectionRelativeLayout = (RelativeLayout) findViewById(R.id.lockConnectionRelativeLayout);
        mConnectionTipTextView = (TextView) findViewById(R.id.connectionTipTextView);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mAddressTextView = (TextView) findViewById(R.id.addressTextView);
        mUpButton = (Button) findViewById(R.id.upButton);
        mDownButton = (Button) findViewById(R.id.downButton);
        mForceRelativeLayout = (RelativeLayout) findViewById(R.id.forceRelativeLayout);
        mTiltRelativeLayout = (RelativeLayout) findViewById(R.id.tiltRelativeLayout);
        mTiltTextView = (TextView) findViewById(R.id.tiltTextView);
        mNbSignalLinearLayout = (LinearLayout) findViewById(R.id.nbSignalLinearLayout);
        mNbSignalImageView = (ImageView) findViewById(R.id.nbSignalImageView);
        mNbSignalTextView = (TextView) findViewById(R.id.nbSignalTextView);
        mShareRelativeLayout = (RelativeLayout) findViewById(R.id.shareRelativeLayout);
        mShareTextView = (TextView) findViewById(R.id.shareTextView);
        mFaultTextView = (TextView) findViewById(R.id.faultTextView);
        // Reads the lock's identity from the intent. Any exception is printed and the screen
        // continues with the fields set before the exception.
        try {
            mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            mParkinglockAddress = getIntent().getStringExtra("com.dortevex.EXTRA_ADDRESS");
            mName = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");
            // Stored in colon form so it can be compared with scan and broadcast addresses;
            // deleteMacColon derives the bare form that is sent in "mac:" and to the backend.
            mMac = BluetoothUtil.addMacColon(mMac).toUpperCase();
            mNameTextView.setText(mName);
            mAddressTextView.setText(mParkinglockAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mForceRelativeLayout.setOnClickListener(this);
        mButteryLockImageView.setOnClickListener(this);
        mTiltRelativeLayout.setOnClickListener(this);
        mShareRelativeLayout.setOnClickListener(this);
        // The screen starts offline, and no dialog is marked as shown, until the handshake and
        // replies change these flags.
        mIsOnline = false;
        mIsScanDevice = false;
        hasDialogShow = false;
        mIsBatteryFirst = false;
        // Registered here and unregistered on both exit paths. The filter does not select by
        // device, so the receiver checks the address itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        // Starts the backend lookup at once, so mPassword and mPhone are filled in by the time the
        // handshake reaches steps 2 and 4.
        getPassword();
        mMuteCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
                } else {
                    // Sends the checkbox state after the click has toggled it; the lock's "buzzer"
                    // reply then sets the box from the lock's own state.
                    LeProxy.getInstance().send(mMac, ("buzzer:" + mMuteCheck.isChecked()).getBytes(), true);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: stop scanning, drop every pending Runnable, stop broadcasts,
        // disconnect the lock, then let the application service resume connecting. All steps share
        // one try, so an exception skips the remaining ones.
        super.onDestroy();
        try {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            mHandler.removeCallbacksAndMessages(null);
            mIsShareBroadcast = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            LeProxy.getInstance().disconnect(mMac);
            mMac = null;
            disDialog();
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.removeCallbacks(mOpenTimeOutRunnable);
            BluetoothControl.getInstance().getApplicationService().startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key runs the same teardown as onDestroy, apart from stopping the scan. It then
        // finishes and consumes the key by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                mIsShareBroadcast = false;
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
                LeProxy.getInstance().disconnect(mMac);
                mMac = null;
                disDialog();
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.removeCallbacks(mOpenTimeOutRunnable);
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
        switch (v.getId()) {
            case R.id.forceRelativeLayout:
                onForceClick();
                break;
            case R.id.butteryLockImageView:
                onButteryLockImageView();
                break;
            case R.id.tiltRelativeLayout:
                onTiltClick();
                break;
            case R.id.shareRelativeLayout:
                onShareClick();
                break;
        }
    }

    /**
     * Takes Bluetooth from the application service by stopping its scan and its devices. If the
     * lock is already connected, this method disconnects it and waits 3 s before starting the scan
     * and connect budget. Both branches show the connecting progress dialog and mark it with
     * mHasShowDialog.
     */
    public void onConnectionClick(View v) {
        BluetoothControl.getInstance().getApplicationService().stopScan();
        BluetoothControl.getInstance().getApplicationService().stopAllDevice();
        if (!LeProxy.getInstance().isConnected(mMac)) {
            showProgressDialog();
            mHasShowDialog = true;
            connectionParkinglock();
        } else {
            showProgressDialog();
            mHasShowDialog = true;
            LeProxy.getInstance().disconnect(mMac);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectionParkinglock();
                }
            }, 3000);
        }
    }

    public void onUpClick(View v) {

        if (mIsOnline) {
            // At or below 5 percent, the command is sent only after the user confirms a dialog.
            // Both branches then send "lock:true" once with no resend, show progress and disable
            // both buttons until a "lock" reply or the 10-second command timeout.
            if (mBattery <= 5) {//操作提示
                new AlertDialog.Builder(this).setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOpenTimeOut = 9;
                        String msg = "lock:true";
                        LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                        mMyprogressDialog = MyProgressDialog.show(ParkingLockStateConnectionActivity.this);
                        mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                        mUpButton.setEnabled(false);
                        mDownButton.setEnabled(false);
                        mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
                    }
                }).show();
            } else {
                mOpenTimeOut = 9;
                String msg = "lock:true";
                LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                mMyprogressDialog = MyProgressDialog.show(this);
                mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                mUpButton.setEnabled(false);
                mDownButton.setEnabled(false);
                mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
            }
        } else {
            Toast.makeText(getApplication(), R.string.parkinglock_share_control_device_offline, Toast.LENGTH_SHORT).show();
        }
    }

    public void onDownClcik(View v) {
        if (mIsOnline) {
            // Same flow as onUpClick, but it sends "lock:false", the value a "lock" reply uses for
            // the down state.
            if (mBattery <= 5) {//操作提示
                new AlertDialog.Builder(this).setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = "lock:false";
                        mOpenTimeOut = 9;
                        LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                        mMyprogressDialog = MyProgressDialog.show(ParkingLockStateConnectionActivity.this);
                        mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                        mUpButton.setEnabled(false);
                        mDownButton.setEnabled(false);
                        mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
                    }
                }).show();
            } else {
                String msg = "lock:false";
                mOpenTimeOut = 9;
                LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                mMyprogressDialog = MyProgressDialog.show(this);
                mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                mUpButton.setEnabled(false);
                mDownButton.setEnabled(false);
                mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
            }
        } else {
            Toast.makeText(getApplication(), R.string.parkinglock_share_control_device_offline, Toast.LENGTH_SHORT).show();
        }
    }

    private void onForceClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            // A low battery adds one confirmation before the force confirmation, so the user may
            // see two dialogs. If the link is not connected, nothing is sent and no message is
            // shown.
            if (mBattery <= 5) {//操作提示
                new AlertDialog.Builder(this).setTitle("操作提示").setMessage("电池电量过低，继续操作可能影响电池使用寿命，建议立即更换电池，是否继续操作").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (LeProxy.getInstance().isConnected(mMac)) {
                            new AlertDialog.Builder(ParkingLockStateConnectionActivity.this).setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip).setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sends "force:lock" once, then waits on the same progress
                                    // dialog and 10-second command timeout as raise and lower.
                                    String msg = "force:lock";
                                    LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                                    mMyprogressDialog = MyProgressDialog.show(ParkingLockStateConnectionActivity.this);
                                    mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                                    mOpenTimeOut = 9;
                                    mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
                                    mUpButton.setEnabled(false);
                                    mDownButton.setEnabled(false);
                                }
                            }).show();
                        }
                    }
                }).show();
            } else {
                if (LeProxy.getInstance().isConnected(mMac)) {
                    new AlertDialog.Builder(this).setTitle(R.string.bespeak_order_bespeak_lock_parking_force_tip).setMessage(R.string.bespeak_order_bespeak_lock_parking_force_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String msg = "force:lock";
                            LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                            mMyprogressDialog = MyProgressDialog.show(ParkingLockStateConnectionActivity.this);
                            mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                            mOpenTimeOut = 9;
                            mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
                            mUpButton.setEnabled(false);
                            mDownButton.setEnabled(false);
                        }
                    }).show();
                }
            }
        }
    }

    private void onButteryLockImageView() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            // Sends the opposite of the last reported mDsc. The "dcs" reply dismisses the progress
            // dialog and removes the command timeout.
            if (LeProxy.getInstance().isConnected(mMac)) {
                String msg;
                if (mDsc) {
                    msg = "dcs:false";
                } else {
                    msg = "dcs:true";
                }
                LeProxy.getInstance().send(mMac, msg.getBytes(), true);
                mMyprogressDialog = MyProgressDialog.show(this);
                mMyprogressDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
                mOpenTimeOut = 9;
                mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
                mUpButton.setEnabled(false);
                mDownButton.setEnabled(false);
            }
        }
    }

    /**
     * Item index 0 sends "tilt:true" and index 1 sends "tilt:false". The label is updated only
     * when the lock's "tilt" reply arrives.
     */
    private void onTiltClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this).setItems(R.array.parkinglock_tilt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            LeProxy.getInstance().send(mMac, "tilt:true".getBytes(), true);
                            break;
                        case 1:
                            LeProxy.getInstance().send(mMac, "tilt:false".getBytes(), true);
                            break;
                    }
                }
            }).show();
        }
    }

    /**
     * The item index is sent directly as the "sharmod:" value 0 to 2. The label changes only when
     * the lock's "sharmod" reply arrives.
     */
    private void onShareClick() {
        if (!mIsOnline) {
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this).setItems(R.array.parkinglock_share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            LeProxy.getInstance().send(mMac, "sharmod:0".getBytes(), true);
                            break;
                        case 1:
                            LeProxy.getInstance().send(mMac, "sharmod:1".getBytes(), true);
                            break;
                        case 2:
                            LeProxy.getInstance().send(mMac, "sharmod:2".getBytes(), true);
                            break;
                    }
                }
            }).show();
        }
    }

    /**
     * Exactly one of the two buttons gets the checked background: up when isUp is true, down
     * otherwise.
     */
    private void setButtonBackground(boolean isUp) {
        mUpButton.setBackgroundResource(isUp ? R.drawable.rounded_rectangle_parkinglock_check : R.drawable.rounded_rectangle_parkinglock_uncheck);
        mDownButton.setBackgroundResource(!isUp ? R.drawable.rounded_rectangle_parkinglock_check : R.drawable.rounded_rectangle_parkinglock_uncheck);
    }

    /**
     * Starts one connect attempt and resets first-control state, so the next "lock" reply sets the
     * image directly. If Bluetooth is missing or off, it only closes the progress dialog and shows
     * a toast, and no timeout is armed.
     */
    private void connectionParkinglock() {
        mIsParkinglockFirst = false;
        mIsFirstControl = true;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            disDialog();
            Toast.makeText(getApplication(), R.string.parkinglock_share_control_bluetooth_has_no_open, Toast.LENGTH_SHORT).show();
        } else {
            TIME_OUT = 30;
            // Set before scanning so that mScanRunnable ends this scan after 5 s instead of
            // starting another window; a scan match sets it as well.
            mIsScanDevice = true;
            mHandler.postDelayed(mTimeoutRunnable, 1000);
            scanLeDevice(true);
        }
    }

    private void showProgressDialog() {
        // Only the newest dialog is held in mMyprogressDialog, and that is the one disDialog
        // closes.
        mMyprogressDialog = null;
        mMyprogressDialog = MyProgressDialog.show(this);
        mMyprogressDialog.setMessage(getString(R.string.parkinglock_share_control_lock_connection));
    }

    private void disDialog() {
        if (mMyprogressDialog != null && mMyprogressDialog.isShowing()) {
            mMyprogressDialog.dismiss();
        }
    }

    private void scanLeDevice(final boolean enable) {
        // Needs mBluetoothAdapter, which is assigned in connectionParkinglock. Starting posts the
        // window end before scanning; stopping removes the window end so a stopped scan does not
        // start again.
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void sendMessage(String msg) {
        // Replaces any resend in progress: the new message and a fresh count of 10 take over, and
        // the first send happens on the Handler's next turn.
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.post(mSendMsgRunnable);
    }

    private void showMsgDialog(String msg, final boolean connection, final boolean finsh) {
        // At most one such dialog: a call made while mAlertDialog is showing is dropped.
        // "connection" makes OK start a new connect, and "finsh" makes Cancel close the screen.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            mAlertDialog = new AlertDialog.Builder(this).setTitle(R.string.parkinglock_share_control_info_tip).setMessage(msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (connection) {
                        connectionParkinglock();
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finsh) {
                        finish();
                    }
                }
            }).show();
        }
    }

    private void getPassword() {
        // Looks the lock up by its MAC without colons. OkHttp calls back off the main thread, so
        // each view change goes through runOnUiThread.
        ServiceApi.queryDeviceInfo(BluetoothUtil.deleteMacColon(mMac), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ParkingLockStateConnectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.parkinglock_share_control_get_password_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // Only code 200 is a success. Any other code closes the screen and shows the
                    // server's "message".
                    if (json.optInt("code") == 200) {
                        final JSONObject object = json.optJSONObject("record");
                        // Kept for the handshake: the password is sent at step 2, and the master
                        // account is sent as "us:" at step 4.
                        mPassword = object.optString("password");
                        mPhone = object.optString("masteraccount");
                        ParkingLockStateConnectionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the backend's battery figure before the lock reports its
                                // own figure in a "bat" reply.
                                int bat = object.optInt("parkinglockbatterypower");
                                mBatteryTextView.setText(bat + "%");
                                mBatteryImageView.setImageLevel(bat);
                            }
                        });
                    } else {
                        ParkingLockStateConnectionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                finish();
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Parse failures are mailed through EmailUtil and close the screen. This
                    // includes a missing "record", which makes object null.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("获取蓝牙设备信息", e);
                    ParkingLockStateConnectionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            finish();
                            Toast.makeText(getApplication(), R.string.parkinglock_share_control_get_password_value, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the raw value with "db" appended and maps it to an image level in steps of 20. For
     * example, "-90" is not above -88 but is above -95, so the level is 60. "-79" gives 100, and
     * "-113" or lower gives 0. Exactly 0 means no reading and also gives level 0. A value that is
     * not a number throws from Integer.valueOf; the receiver's catch handles that case.
     */
    private void upDateSignal(String msg) {
        mNbSignalTextView.setText(msg + "db");
        int sin = Integer.valueOf(msg);
        if (sin == 0) {
            mNbSignalImageView.setImageLevel(0);
        } else {
            if (sin > -80) {
                mNbSignalImageView.setImageLevel(100);
            } else if (sin > -88) {
                mNbSignalImageView.setImageLevel(80);
            } else if (sin > -95) {
                mNbSignalImageView.setImageLevel(60);
            } else if (sin > -105) {
                mNbSignalImageView.setImageLevel(40);
            } else if (sin > -113) {
                mNbSignalImageView.setImageLevel(20);
            } else {
                mNbSignalImageView.setImageLevel(0);
            }
        }
    }

    private IntentFilter makeFilter() {
        // Actions that LeProxy broadcasts through LocalBroadcastManager; only these reach
        // mLocalReceiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        intentFilter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction(".LeProxy.ACTION_RSSI_AVAILABLE");
        return intentFilter;
    }

    /**
     * hasDialogShow stops a second fault dialog from stacking. OK or cancelling the dialog clears it.
     */
    private void showMsgDialog(String message) {
        if (!hasDialogShow) {
            hasDialogShow = true;
            new AlertDialog.Builder(this).setTitle(R.string.parkinglock_lock_fail).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hasDialogShow = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hasDialogShow = false;
                }
            }).show();
        }
    }

    /**
     * Animates the arm image from mLevel in steps of 14 every 410 ms. Rising from 0 it draws 0,
     * 14, ... 98; then 112 is clamped and 100 is drawn, about 3.3 s in all. From 50, the value
     * left after fault 01 or 02, it draws 50, 64, 78 and 92, then 100. When the animation ends it
     * re-enables both buttons.
     */
    private Runnable mLockImageLevelRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLevel <= 100 && mLevel >= 0) {
                mLockStateImageView.setImageLevel(mLevel);
                if (mIsUp) {//上行
                    mLevel = mLevel + 14;
                } else {
                    mLevel = mLevel - 14;
                }
                mHandler.postDelayed(this, 410);
            } else {
                if (mLevel > 100) {
                    mLevel = 100;
                } else if (mLevel < 0) {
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
     * LocalBroadcastManager delivers on the main thread, so views are updated directly here.
     * Broadcasts for any address other than mMac are ignored.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (address.equalsIgnoreCase(mMac)) {
                switch (intent.getAction()) {
                    case ".LeProxy.ACTION_RSSI_AVAILABLE":
                        // The RSSI value is read but not used.
                        intent.getIntExtra(".LeProxy.EXTRA_RSSI", 0);
                        break;
                    case ".LeProxy.ACTION_GATT_CONNECTED":
                        break;
                    case ".LeProxy.ACTION_GATT_DISCONNECTED":
                        // A disconnect clears online state and the low-battery flag, shows no
                        // signal, stops resends, hides the arm image and shows the connect prompt
                        // again.
                        mIsOnline = false;
                        mIsBatteryFirst = false;
                        upDateSignal("0");
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mLockStateImageView.setVisibility(View.GONE);
                        mLockConnectionRelativeLayout.setVisibility(View.VISIBLE);
                        mConnectionTipTextView.setVisibility(View.VISIBLE);
                        // The first disconnect only sets mIsAuto; this applies on a fresh screen
                        // or after a connect error or timeout. On a later disconnect, if
                        // mHasShowDialog is set, the progress dialog and budget are cancelled and
                        // a retry dialog is shown. Otherwise mHasShowDialog is set, so the next
                        // disconnect shows that dialog. Both later-disconnect paths turn
                        // auto-connect off for the lock.
                        if (mIsAuto) {
                            if (mHasShowDialog) {
                                mHasShowDialog = false;
                                disDialog();
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                showMsgDialog(getString(R.string.parkinglock_share_control_connection_fail),true,true);
                            } else {
                                mHasShowDialog = true;
                            }
                            LeProxy.getInstance().setAutoConnect(address, false);
                        } else {
                            mIsAuto = true;
                        }
                        break;
                    case ".LeProxy.ACTION_CONNECT_ERROR":
                        // Clearing mIsAuto makes the next disconnect count as a first one. The
                        // progress dialog and connect budget keep running, so mTimeoutRunnable
                        // still reports the failure.
                        upDateSignal("0");
                        mIsOnline = false;
                        mIsBatteryFirst = false;
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mIsAuto = false;
                        break;
                    case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                        upDateSignal("0");
                        mIsOnline = false;
                        mIsBatteryFirst = false;
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mIsAuto = false;
                        break;
                    case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                        // Services are ready: the handshake starts at step 1 by repeatedly sending
                        // the MAC without colons.
                        mConnectionLevel = 1;
                        String str = "mac:" + BluetoothUtil.deleteMacColon(mMac);
                        sendMessage(str);
                        break;
                    case ".LeProxy.ACTION_DATA_AVAILABLE":
                        try {
                            // Replies are "key:value". Only the first two pieces after splitting
                            // on ':' are read, and a reply with no ':' throws on strs[1], which
                            // the catch below handles.
                            String value = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA"));
                            String[] strs = value.split(":");
                            switch (strs[0]) {
                                case "code":
                                    switch (Integer.valueOf(strs[1])) {
                                        // Code 200 counts only at step 2, as the answer to the
                                        // password; it moves to step 3 and sends "con:con".
                                        case 200:
                                            if (mConnectionLevel == 2) {
                                                mConnectionLevel = 3;
                                                sendMessage("con:con");
                                            }
                                            break;
                                        // Code 400 counts only at step 1, as the answer to "mac:";
                                        // it moves to step 2 and sends the password from the
                                        // backend.
                                        case 400:
                                            if (mConnectionLevel == 1) {
                                                mConnectionLevel = 2;
                                                String msg = "pwd:" + mPassword;
                                                sendMessage(msg);
                                            }
                                            break;
                                        // Codes 401 and 201 end the attempt: go offline, stop the
                                        // budget and resends, turn auto-connect off and show a
                                        // dialog offering retry or exit.
                                        case 401:
                                            mIsOnline = false;
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            disDialog();
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            showMsgDialog(getString(R.string.parkinglock_share_control_mac_error), true, true);
                                            break;
                                        case 201:
                                            mIsOnline = false;
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            disDialog();
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            showMsgDialog(getString(R.string.parkinglock_share_control_password_error), true, true);
                                            break;
                                    }
                                    break;
                                case "tilt":
                                    boolean isTilt = Boolean.valueOf(strs[1]);
                                    mTiltTextView.setText(isTilt ? "开启" : "关闭");
                                    break;
                                case "ower":
                                    // Marks the lock online whatever the step; only at step 4 does
                                    // it finish the handshake.
                                    mIsOnline = true;
                                    if (mConnectionLevel == 4) {
                                        mConnectionLevel = 5;
                                        mLockStateImageView.setVisibility(View.VISIBLE);
                                        mLockConnectionRelativeLayout.setVisibility(View.GONE);
                                        mConnectionTipTextView.setVisibility(View.GONE);
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        disDialog();
                                        di = new AlertDialog.Builder(ParkingLockStateConnectionActivity.this)
                                                .setTitle(R.string.parkinglock_share_control_connection_tip)
                                                .setMessage(R.string.parkinglock_share_control_connection_message)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                        // Closes the connected notice after 3 s if the user has
                                        // not already closed it.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (di != null && di.isShowing()) {
                                                    di.dismiss();
                                                }
                                            }
                                        }, 3000);
                                    }
                                    break;
                                case "con":
                                    // Model "pl02", compared ignoring case, shows the NB signal
                                    // row; any other value hides it.
                                    if(strs[1].equalsIgnoreCase("pl02")) {
                                        mNbSignalLinearLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        mNbSignalLinearLayout.setVisibility(View.GONE);
                                    }
                                    // At step 3 the lock's "con" answer moves to step 4 and sends
                                    // the account phone from the backend.
                                    if (mConnectionLevel == 3) {
                                        mConnectionLevel = 4;
                                        sendMessage("us:" + mPhone);
                                    }
                                    break;
                                case "fail":
                                    // Reports the fault code to OrderUtil and leaves the state and
                                    // battery arguments null.
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address),null,null,strs[1]);
                                    disDialog();
                                    if (di != null && di.isShowing()) {
                                        di.dismiss();
                                    }
                                   String message = getString(R.string.parkinglock_share_control_lock_up_fail);
                                    // Faults 01 and 02 also put the arm image at 50 and set mLevel
                                    // and mLastLevel to 50, so the next "lock" report animates
                                    // from the middle. Codes not listed keep the generic message.
                                    if(strs[1].equalsIgnoreCase("01")){
                                        message = getString(R.string.parkinglock_err_01);
                                        mLockStateImageView.setImageLevel(50);
                                        mLastLevel = 50;
                                        mLevel = mLastLevel;
                                    } else if(strs[1].equalsIgnoreCase("02")) {
                                        message = getString(R.string.parkinglock_err_02);
                                        mLockStateImageView.setImageLevel(50);
                                        mLastLevel = 50;
                                        mLevel = mLastLevel;
                                    } else if(strs[1] .equalsIgnoreCase("03")){
                                        message = getString(R.string.parkinglock_err_03);
                                    }else if(strs[1] .equalsIgnoreCase("04")){
                                        message = getString(R.string.parkinglock_err_04);
                                    }else if(strs[1] .equalsIgnoreCase("05")){
                                        message = getString(R.string.parkinglock_err_05);
                                    }else if(strs[1] .equalsIgnoreCase("06")){
                                        message = getString(R.string.parkinglock_err_06);
                                    }else if(strs[1] .equalsIgnoreCase("07")){
                                        message = getString(R.string.parkinglock_err_07);
                                    }else if(strs[1] .equalsIgnoreCase("10")){
                                        message = getString(R.string.parkinglock_err_10);
                                    }else if(strs[1] .equalsIgnoreCase("11")){
                                        message = getString(R.string.parkinglock_err_11);
                                    }else if(strs[1] .equalsIgnoreCase("12")){
                                        message = getString(R.string.parkinglock_err_12);
                                    }
                                    mFaultTextView.setText(message);
                                   showMsgDialog(message);
                                    break;
                                case "sharmod":
                                    // Unrecognised share values leave the label unchanged.
                                    switch (Integer.valueOf(strs[1])) {
                                        case 0:
                                            mShareTextView.setText("共享");
                                            break;
                                        case 1:
                                            mShareTextView.setText("分享");
                                            break;
                                        case 2:
                                            mShareTextView.setText("专享");
                                            break;
                                    }
                                    break;
                                case "dcs":
                                    // The "dcs" reply ends the wait for a battery-lock command by
                                    // closing progress and removing the command timeout.
                                    disDialog();
                                    mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                    mDsc = Boolean.valueOf(strs[1]);
                                    mButteryLockImageView.setBackgroundResource(mDsc ? R.drawable.ic_battery_lock_open : R.drawable.ic_battery_lock_lock);
                                    break;
                                case "bat":
                                    // Reports the battery level to OrderUtil with the other
                                    // arguments null.
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address),null,strs[1],null);
                                    int level = Integer.valueOf(strs[1]);
                                    mBattery = level;
                                    // Above 15 percent the text is grey. At 15 or below it is red,
                                    // and a toast appears once per connection because
                                    // mIsBatteryFirst is reset on disconnect, connect error and
                                    // connect timeout.
                                    if(level > 15) {
                                        mBatteryTextView.setTextColor(Color.GRAY);
                                    } else {
                                        if(!mIsBatteryFirst) {
                                            mIsBatteryFirst = true;
                                            Toast.makeText(getApplication(), "电量过低，请及时更换车位锁电池", Toast.LENGTH_SHORT).show();
                                        }
                                        mBatteryTextView.setTextColor(Color.RED);
                                    }
                                    mBatteryTextView.setText(level + "%");
                                    mBatteryImageView.setImageLevel(Integer.valueOf(strs[1]));
                                    break;
                                case "ver":
                                    // A version reply stops the connect budget and resends, then
                                    // passes the version to UpDataDeviceServiceUtil.
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    UpDataDeviceServiceUtil.upDeviceVersion(BluetoothUtil.deleteMacColon(address), strs[1]);
                                    break;
                                case "nbcsq":
                                    String signal = strs[1];
                                    upDateSignal(signal);
                                    break;
                                case "lock":
                                    // A "lock" reply ends any pending command: progress closes,
                                    // both buttons re-enable, and resends and the command timeout
                                    // stop.
                                    disDialog();
                                    mUpButton.setEnabled(true);
                                    mDownButton.setEnabled(true);
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                    Boolean isUp = Boolean.valueOf(strs[1]);
                                    // Reports the state as "1" for up and "0" for down, with the
                                    // fault code "0".
                                    OrderUtil.upDataBluetoothDevicesState(BluetoothUtil.deleteMacColon(address),isUp?"1":"0",null,"0");
                                    mIsUp = isUp;
                                    setButtonBackground(isUp);
                                    // The first report after a connect sets the image straight to
                                    // 0 or 100. Later reports start the animation 10 ms later only
                                    // when the target changes, and it continues from the current
                                    // mLevel. For example, if the arm shows 0 and "lock:true"
                                    // arrives, mLastLevel changes from 0 to 100 and the image
                                    // steps up from 0.
                                    if(mIsFirstControl) {
                                        mIsFirstControl = false;
                                        mCurrentLevel = isUp ? 100 : 0;
                                        mLevel = mCurrentLevel;
                                        mLastLevel = mCurrentLevel;
                                        mLockStateImageView.setImageLevel(mLastLevel);
                                    } else {
                                        mCurrentLevel = isUp ? 100 : 0;
                                        if(mLastLevel != mCurrentLevel) {
                                            mLastLevel = mCurrentLevel;
                                            mHandler.removeCallbacks(mLockImageLevelRunnable);
                                            mHandler.postDelayed(mLockImageLevelRunnable,10);
                                        }
                                    }
                                    break;
                                case "rssi":
                                    // An "rssi" reply marks the lock online without checking the
                                    // handshake step.
                                    mIsOnline = true;
                                    break;
                                case "buzzer":
                                    // The mute checkbox follows the lock's reported buzzer state.
                                    mBuzzer = Boolean.valueOf(strs[1]);
                                    mMuteCheck.setChecked(mBuzzer);
                                    break;
                                case "oma":
                                    // An "oma" reply stops the connect budget and the resends;
                                    // nothing else changes.
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    break;
                            }
                        } catch (Exception e) {
                            // Any parse failure stops the resends; the break leaves the action
                            // switch.
                            e.printStackTrace();
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            break;
                        }
                }
            }
        }
    };
    /**
     * Last buzzer state reported by the lock; it is only copied into the mute checkbox.
     */
    private boolean mBuzzer;
}
