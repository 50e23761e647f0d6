/*
 * Runs the fingerprint-enrollment screen for one Bluetooth device. It looks up the device row by
 * its jid and watches that row's online flag through a ContentObserver. If the device is offline,
 * the add button offers to connect it and starts a 30-tick countdown that gives up if the row
 * never turns online. Once the device is online, the button sends an enroll command, and device
 * broadcasts for the same address then move a three-step progress display through its states until
 * a result or an error resets it.
 */
package com.dortevex.cloudpark.fingerstart;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;

/**
 * The activity is its own click listener, and the only click it handles is the add button.
 */
public class AddFingerActivity extends BaseActivity implements View.OnClickListener {
    private TextView mTipTextView;
    private Button mAddButton;
    /**
     * This mirrors the device row's online column. It stays false when no row matched the jid,
     * because upDataView then does nothing.
     */
    private boolean mIsOnline;

    private ImageView mImage1, mImage2, mImage3;
    private View mView1, mView2;
    private LinearLayout mImageLinearLayout, mTipLinearLayout;

    private String mCarId;
    private String mMac;
    /**
     * Seconds left before a connection attempt counts as failed. onConnectionClick sets it, and
     * mConnectionRunnable counts it down.
     */
    private int mConnectionTimeOut;
    /**
     * The URI of the single device row whose jid equals mMac. It is null if the lookup in onCreate
     * found nothing, and then neither the observer nor upDataView is active.
     */
    private Uri mDeviceUri;
    private MyProgressDialog mConnectionDialog;
    private Handler mHandler = new Handler();

    /**
     * Each change to the observed device row re-reads the online flag, which is how a pending
     * connection attempt learns that it succeeded.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDataView();
        }
    };

    /**
     * Fires once per second while a connection is pending. For example, from 30 it runs 30 times
     * bringing the count to 0, and the 31st run, about 31 seconds after the click, takes the
     * failure path.
     */
    private Runnable mConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (mConnectionTimeOut > 0) {
                mConnectionTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                try {
                    disConnectionDialog();
                    // Auto-connect is turned off for this address so the device does not keep
                    // reconnecting after the user has been told it failed.
                    LeProxy.getInstance().setAutoConnect(mMac, false);//停止自动连接
                    mHandler.removeCallbacks(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(AddFingerActivity.this.getApplication(), "连接失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Handles enrollment progress broadcasts, whose extra data has the form "kind:detail".
     * Broadcasts for other addresses are ignored.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //添加指纹过程中设备返回的广播
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // The address is compared case-insensitively, so a MAC that differs only in letter
            // case still matches.
            if (mMac != null && address != null && address.equalsIgnoreCase(mMac)) {
                switch (intent.getAction()) {
                    case ".Leproxy.ACTION_ADD_FINGER":
                        try {
                            // Splitting on ':' turns, for example, "fingok:01" into ["fingok",
                            // "01"]. A missing extra or a missing detail part throws, and the
                            // catch below only prints the exception.
                            String[] data = intent.getStringExtra(".LeProxy.EXTRA_DATA").split(":");
                            switch (data[0]) {
                                // The device has accepted the enroll command and wants the first
                                // press. The button is hidden so that no second command can start
                                // while enrollment runs.
                                case "addfing":
                                    mAddButton.setEnabled(false);
                                    mTipTextView.setText("请输入指纹");

                                    mAddButton.setVisibility(View.GONE);
                                    setImageState(1);

                                    break;
                                // The detail part is the number of presses accepted so far: "01"
                                // moves to step 2 and "02" to step 3. Any other value leaves the
                                // display unchanged.
                                case "fingok":

                                    switch (data[1]) {
                                        case "01":
                                            mAddButton.setEnabled(false);
                                            mTipTextView.setText("请第二次输入指纹");

                                            setImageState(2);
                                            break;
                                        case "02":
                                            mAddButton.setEnabled(false);
                                            mTipTextView.setText("请第三次输入指纹");

                                            setImageState(3);
                                            break;
                                    }

                                    break;
                                // Any error code resets the progress icons and shows the button
                                // again, so the user can restart. An unknown code keeps the
                                // previous tip text.
                                case "errfing":
                                    mAddButton.setEnabled(true);

                                    setImageState(0);
                                    mAddButton.setVisibility(View.VISIBLE);
                                    switch (data[1]) {
                                        case "01":
                                            mTipTextView.setText("添加失败，请重试");
                                            break;
                                        case "02":
                                            mTipTextView.setText("指纹数据已满，无法添加");
                                            break;
                                        case "03":
                                            mTipTextView.setText("用户指纹已存在");
                                            break;
                                        case "04":
                                            mTipTextView.setText("采集指纹超时，请重试");
                                            break;
                                        case "05":
                                            mTipTextView.setText("手指重复，请更换手指重试");
                                            break;
                                        case "06":
                                            mTipTextView.setText("按压面积太小，请重试");
                                            break;
                                        case "07":
                                            mTipTextView.setText("指纹图像不合格，请重试");
                                            break;
                                    }
                                    break;
                                // The detail part is the new fingerprint number, which is shown to
                                // the user in the success tip.
                                case "result":
                                    mAddButton.setEnabled(true);
                                    // After a successful enrollment the device is asked to sync
                                    // its fingerprint list.
                                    LeProxy.getInstance().send(mMac, "syncfing:true".getBytes(), true);
                                    mTipTextView.setText("添加成功，指纹编号" + data[1]);

                                    setImageState(0);

                                    mAddButton.setVisibility(View.VISIBLE);

                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
        }
    };

    /**
     * Wires the views, reads the car id and jid from the intent, and resolves the device row. The
     * receiver and the observer are registered last, and upDataView runs once so mIsOnline is
     * correct before the first click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_finger);
        setToolBarTitle("添加指纹");

        mTipTextView = (TextView) findViewById(R.id.tipTextView);
        mAddButton = (Button) findViewById(R.id.addButton);

        mImage1 = (ImageView) findViewById(R.id.image1);
        mImage2 = (ImageView) findViewById(R.id.image2);
        mImage3 = (ImageView) findViewById(R.id.image3);

        mView1 = findViewById(R.id.view1);
        mView2 = findViewById(R.id.view2);

        mImageLinearLayout = (LinearLayout) findViewById(R.id.imageLinearLayout);
        mTipLinearLayout = (LinearLayout) findViewById(R.id.tipLinearLayout);

        mAddButton.setOnClickListener(this);
        try {
            // The car id replaces the fixed toolbar title set above, so the toolbar shows the car
            // id whenever the extra is present.
            mCarId = getIntent().getStringExtra("com.dortevex.EXTRA_CAR_ID");
            mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            setToolBarTitle(mCarId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The device table is keyed here by the jid column, and the intent's jid doubles as the
        // Bluetooth address used in every LeProxy call.
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mMac}, null);
        // Only the first matching row is used.
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
        }
        cursor.close();

        IntentFilter filter = new IntentFilter();
        filter.addAction(".Leproxy.ACTION_ADD_FINGER");
        registerReceiver(mBluetoothReceiver, filter);
        upDataView();
        // The observer watches just this one row, not its descendants, so other devices' changes
        // do not trigger a refresh.
        if (mDeviceUri != null) {
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addButton:
                // The online decision uses the cached flag from the last upDataView, not a fresh
                // query.
                if (mIsOnline) {
                    LeProxy.getInstance().send(mMac, "addfing:true".getBytes(), true);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("设备离线")
                            .setMessage("设备离线，是否先连接设备蓝牙")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onConnectionClick();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
                break;
        }
    }

    /**
     * Tears down in the reverse roles of onCreate: it stops the observer and any pending countdown
     * before dismissing the dialog and unregistering the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
        mHandler.removeCallbacks(mConnectionRunnable);
        disConnectionDialog();
        unregisterReceiver(mBluetoothReceiver);
    }

    /**
     * Re-reads the online column for the stored row. A value of 1 means online, and any other
     * value means offline.
     */
    private void upDataView() {
        if (mDeviceUri != null) {
            Cursor cursor = getContentResolver().query(mDeviceUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                mIsOnline = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                // Going online ends a pending connection attempt: the countdown is cancelled and
                // the progress dialog closed, so the timeout toast never appears.
                if (mIsOnline) {
                    mHandler.removeCallbacks(mConnectionRunnable);
                    disConnectionDialog();
                }
            }
            cursor.close();
        }
    }

    /**
     * Starts a connection attempt only when the device is offline and the Bluetooth adapter exists
     * and is enabled.
     */
    private void onConnectionClick() {
        if (!mIsOnline) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Toast.makeText(AddFingerActivity.this.getApplication(), "请先开启蓝牙", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Other device connections and scanning are stopped before this device is
                    // connected.
                    BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                    BluetoothControl.getInstance().getApplicationService().stopScan();
                    //连接设备
                    LeProxy.getInstance().connect(mMac, true, false);
                    showConnectionDialog();
                    // The countdown starts at 30, and its first tick runs one second after the
                    // connect call.
                    mConnectionTimeOut = 30;
                    mHandler.postDelayed(mConnectionRunnable, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A new dialog is stored on each call, so disConnectionDialog can only dismiss the latest one.
     */
    private void showConnectionDialog() {
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage("正在连接蓝牙");
    }

    /**
     * It is safe to call this when no dialog was ever shown or the dialog is already closed.
     */
    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     * Draws the enrollment progress: 0 resets and hides the progress layouts, and 1 to 3 mark the
     * current press with the attention icon and earlier presses with a check. Other numbers change
     * nothing, and the connecting lines stay gray in every state.
     */
    private void setImageState(final int number) {
        switch (number) {

            // Used after a success or an error, so the next attempt starts from a clean display.
            case 0:
                //三个图标都是默认
                mImage1.setBackgroundResource(R.drawable.ic_finger_add_default_icon);
                mImage2.setBackgroundResource(R.drawable.ic_finger_add_default_icon);
                mImage3.setBackgroundResource(R.drawable.ic_finger_add_default_icon);

                //线条全为灰色
                mView1.setBackgroundColor(0xffebebeb);
                mView2.setBackgroundColor(0xffebebeb);

                //图标和文字提示layout消失
                mImageLinearLayout.setVisibility(View.GONE);
                mTipLinearLayout.setVisibility(View.GONE);

                break;
            // Each of cases 1 to 3 makes both layouts visible again, since case 0 hides them.
            case 1:
                //第一张图片变为感叹号，其他两张为默认
                mImage1.setBackgroundResource(R.drawable.ic_finger_add_attention);
                mImage2.setBackgroundResource(R.drawable.ic_finger_add_default_icon);
                mImage3.setBackgroundResource(R.drawable.ic_finger_add_default_icon);

                mView1.setBackgroundColor(0xffebebeb);
                mView2.setBackgroundColor(0xffebebeb);

                mImageLinearLayout.setVisibility(View.VISIBLE);
                mTipLinearLayout.setVisibility(View.VISIBLE);

                break;
            case 2:
                //第二张图片变为感叹号，第一张为对号，第三张为默认
                mImage1.setBackgroundResource(R.drawable.ic_bespeak_check);
                mImage2.setBackgroundResource(R.drawable.ic_finger_add_attention);
                mImage3.setBackgroundResource(R.drawable.ic_finger_add_default_icon);

                mView1.setBackgroundColor(0xffebebeb);
                mView2.setBackgroundColor(0xffebebeb);

                mImageLinearLayout.setVisibility(View.VISIBLE);
                mTipLinearLayout.setVisibility(View.VISIBLE);

                break;
            case 3:
                //第三张图片变为感叹号，其他两张为对号
                mImage1.setBackgroundResource(R.drawable.ic_bespeak_check);
                mImage2.setBackgroundResource(R.drawable.ic_bespeak_check);
                mImage3.setBackgroundResource(R.drawable.ic_finger_add_attention);

                mView1.setBackgroundColor(0xffebebeb);
                mView2.setBackgroundColor(0xffebebeb);

                mImageLinearLayout.setVisibility(View.VISIBLE);
                mTipLinearLayout.setVisibility(View.VISIBLE);

                break;


        }
    }
}
