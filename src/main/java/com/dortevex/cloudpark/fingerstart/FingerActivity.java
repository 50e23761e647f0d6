/*
 * Shows the fingerprint-start screen for one BLE device, whose MAC comes in the intent. It mirrors
 * that device's content-provider row into the views and sends plain-text commands through LeProxy.
 * onCreate finds the row by jid, keeps its URI, renders once through upDataView, and registers a
 * ContentObserver so each later change to that row runs upDataView again. The click handlers only
 * flip cached flags and send commands such as "start:", "autos:" and "fingermode:"; the views
 * follow the device only after its row changes. mHandler runs two self-reposting runnables, an
 * icon blinker and a 30-second connection countdown, and onDestroy removes both.
 */
package com.dortevex.cloudpark.fingerstart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;

public class FingerActivity extends BaseActivity implements View.OnClickListener{
    private String mCarId;
    private String mMac;
    private ImageView mFingerIconImageView,mRoundedImageView,mTipImageView,mConnectionImageView
            ,mLowBatteryImageView,mAutoImageView,mBlackImageView,mCircleImageView;
    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * UI thread's Looper and both runnables may touch views.
     */
    private Handler mHandler = new Handler();
    private TextView mTipTextView,mBatteryTextView,mAutoTipTextView,mBurglarprooTextView,mRepairTextView;
    private RelativeLayout mAutoRelativeLayout,mBurglarprooRelativeLayout,mRepairRelativeLayout;
    private Uri mDeviceUri;
    private CheckBox mAutoCheckBox;
    /**
     * Copied from the row's "start" column in upDataView and cleared when offline; onClick uses it
     * to choose between sending "start:true" and "start:false".
     */
    private boolean mIsCarStop;
    /**
     * Cached from the last read of the row. mIsFingerRun records whether mFingerRunnable is
     * already posted, so upDataView does not post it a second time.
     */
    private boolean mIsOnline,mIsAuto,mSpeek,mBrak, mIsFingerRun,mIsBurglarproof,mIsRepair;
    /**
     * Seconds left before a connection attempt is given up; onConnectionClick sets it to 30 and
     * mConnectionRunnable counts it down once per second.
     */
    private int mConnectionTimeOut;
    private MyProgressDialog mDialog,mConnectionDialog;

    /*
     * 手指启动状态管理
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDataView();
        }
    };


    /**
     * Used by the auto checkbox. It toggles mIsAuto and sends the boolean as text, e.g. mIsAuto
     * false becomes true and "autos:true" is sent. Unlike the autoRelativeLayout branch of
     * onClick, it does not require mIsCarStop.
     */
    private View.OnClickListener mAutoStartClickListener =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(!mIsOnline){
                Toast.makeText(getApplication(), "设备离线，请先连接", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mIsAuto) {
                mIsAuto = false;
            } else {
                mIsAuto = true;
            }

            // Concatenating a boolean yields "true" or "false", so the payload is the bytes of
            // "autos:true" or "autos:false".
            byte[] values = ("autos:"+mIsAuto).getBytes();
            LeProxy.getInstance().send(mMac, values, true);
        }
    };

    /**
     * Toggles mIsRepair and sends "fingermode:1" when it becomes true, "fingermode:0" when it
     * becomes false.
     */
    private View.OnClickListener mRepairClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(!mIsOnline){
                Toast.makeText(getApplication(), "设备离线，请先连接", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mIsRepair) {
                mIsRepair =false;
            } else {
                mIsRepair =true;
            }

            byte[] values = ("fingermode:"+(mIsRepair ? "1" : "0")).getBytes();
            LeProxy.getInstance().send(mMac, values, true);
        }
    };

    /**
     * Toggles mIsBurglarproof and sends "fingermode:00" when it becomes true, "fingermode:01"
     * otherwise. The flag is overwritten on the next upDataView from the row's finger_mode column.
     */
    private View.OnClickListener mBurglarproofClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsOnline) {
                Toast.makeText(getApplication(), "设备离线，请先连接", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mIsBurglarproof) {
                mIsBurglarproof = false;
            } else {
                mIsBurglarproof = true;
            }

            byte[] values = ("fingermode:" + (mIsBurglarproof ? "00" : "01")).getBytes();
            LeProxy.getInstance().send(mMac, values, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger);
        // mMac is used both as the jid selection value for the provider and as the device address
        // passed to LeProxy.
        mCarId = getIntent().getStringExtra("com.dortevex.EXTRA_CAR_ID");
        mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        setToolBarTitle(mCarId);
        mBatteryTextView = (TextView)findViewById(R.id.batteryTextView);
        mFingerIconImageView = (ImageView)findViewById(R.id.fingerIconImageView);
        mCircleImageView = (ImageView)findViewById(R.id.circleImageView);
        mRoundedImageView = (ImageView)findViewById(R.id.roundedImageView);
        mTipImageView = (ImageView)findViewById(R.id.tipImageView);
        mConnectionImageView = (ImageView)findViewById(R.id.connectionImageView);
        mAutoCheckBox = (CheckBox)findViewById(R.id.autoCheckBox);
        mLowBatteryImageView = (ImageView)findViewById(R.id.lowBatteryImageView);
        mAutoImageView = (ImageView)findViewById(R.id.autoImageView);
        mTipTextView = (TextView)findViewById(R.id.tipTextView);
        mBurglarprooRelativeLayout = (RelativeLayout)findViewById(R.id.burglarprooRelativeLayout);
        mRepairRelativeLayout = (RelativeLayout)findViewById(R.id.repairRelativeLayout);
        mBurglarprooTextView = (TextView)findViewById(R.id.burglarprooTextView);
        mRepairTextView = (TextView)findViewById(R.id.repairTextView);
        mBlackImageView = (ImageView)findViewById(R.id.blackImageView);
        mAutoTipTextView = (TextView)findViewById(R.id.autoTipTextView);
        mAutoRelativeLayout = (RelativeLayout)findViewById(R.id.autoRelativeLayout);
        mFingerIconImageView.setOnClickListener(this);
        mBlackImageView.setOnClickListener(this);
        mConnectionImageView.setOnClickListener(this);
        mAutoRelativeLayout.setOnClickListener(this);
        mBrak =false;
        mBurglarprooRelativeLayout.setOnClickListener(mBurglarproofClickListener);
        mRepairRelativeLayout.setOnClickListener(mBurglarproofClickListener);
        mAutoCheckBox.setOnClickListener(mAutoStartClickListener);
        //查询数据
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{
                mMac
        }, null);

        // With no matching row, mDeviceUri stays null. upDataView then does nothing, mIsOnline
        // stays false so no sync is sent, and no observer is registered.
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
            try{
                if(c.getString(c.getColumnIndex("battery"))!=null){
                    String battery = c.getString(c.getColumnIndex("battery"));
                    mBatteryTextView.setText(battery+"V");
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        c.close();
        // upDataView must run before the online check below, because it is what reads mIsOnline
        // from the row.
        mIsFingerRun = false;
        upDataView();
        if(mIsOnline){
            // Sent once at screen open, and only when the row already reports the device online.
            LeProxy.getInstance().send(mMac, "syncfing:true".getBytes(), true);
        }
        if (mDeviceUri != null) {
            getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The runnables are removed so they cannot touch views after destruction. Auto-connect is
        // then switched off for this MAC. Everything sits in one try block, so an exception skips
        // the remaining steps.
        try{
             getContentResolver().unregisterContentObserver(mDevicesObserver);
             mIsFingerRun = false;
             mHandler.removeCallbacks(mFingerRunnable);
             mHandler.removeCallbacks(mConnectionRunnable);
             disConnectionDialog();
             LeProxy.getInstance().setAutoConnect(mMac,false);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Fingerprint press. If the row's start flag is off, "start:true" is sent only while
            // the brake is pressed. If it is on, "start:false" is sent when the brake is pressed
            // or speek is clear. For example, with start on, speek set and no brake, nothing is
            // sent.
            case R.id.fingerIconImageView:
            case R.id.blackImageView:
                if (!mIsOnline) {
                    Toast.makeText(getApplication(), "设备离线，请先连接", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!mIsCarStop){
                    if(mBrak){
                        byte[] values = ("start:"+true).getBytes();
                        LeProxy.getInstance().send(mMac, values, true);
                    }
                    return;
                }

                if (mBrak || !mSpeek) {
                    byte[] values = ("start:"+false).getBytes();
                    LeProxy.getInstance().send(mMac, values, true);
                }
                break;
            // Unlike mAutoStartClickListener, this path also requires the start flag to be set
            // before toggling auto mode and sending "autos:true" or "autos:false".
            case R.id.autoRelativeLayout:
                if(!mIsOnline){
                    Toast.makeText(getApplication(), "设备离线，请先连接", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!mIsCarStop){
                    Toast.makeText(getApplication(), "请先启动车辆", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mIsAuto) {
                        mIsAuto = false;
                } else {
                        mIsAuto = true;
                }

                byte[] values = ("autos:"+mIsAuto).getBytes();
                LeProxy.getInstance().send(mMac, values, true);
                break;
            case R.id.connectionImageView:
                onConnectionClick();
                break;
        }
    }


    /**
     * Re-reads the whole row and redraws from it; each flag column is an int where 1 means true.
     * The decision tree is online, then keysign, autos, brak, start and speek, and it sets the tip
     * text, ring drawable, icon visibility and the blink runnable.
     */
    private void upDataView() {
        if(mDeviceUri!=null){
            Cursor c = getContentResolver().query(mDeviceUri, null,  null, null,null);
            if (c.moveToFirst()) {
                mIsOnline = c.getInt(c.getColumnIndex("online")) == 1;
                if(mIsOnline){//设备在线
                    // Once the row reports online, the pending connection timeout is cancelled and
                    // the connecting dialog is closed, so a successful connect ends the countdown
                    // early.
                    mHandler.removeCallbacks(mConnectionRunnable);
                    disConnectionDialog();
                    mConnectionImageView.setVisibility(View.GONE);
                    //自动启动状体
                    boolean keysign = c.getInt(c.getColumnIndex("keysign")) == 1 ? true: false;
                    boolean autos = c.getInt(c.getColumnIndex("autos")) == 1 ? true: false;
                    boolean start = c.getInt(c.getColumnIndex("start")) == 1 ? true: false;
                     boolean brak  = c.getInt(c.getColumnIndex("brak") )== 1? true: false;
                    mBrak  = brak;
                    try{
                        // A failure reading "speek" is caught and treated as false.
                        mSpeek = c.getInt(c.getColumnIndex("speek")) == 1 ? true: false;
                    }catch(Exception e){

                        e.printStackTrace();
                        mSpeek = false;
                    }

                    // finger_mode 0 highlights the burglarproof option with a blue background and
                    // white text; any other value highlights the repair option instead.
                    mIsBurglarproof = c.getInt(c.getColumnIndex("finger_mode")) == 0 ? true : false;
                    mBurglarprooRelativeLayout.setBackgroundResource(mIsBurglarproof? R.drawable.ic_rounded_blue_button_bg : android.R.color.transparent);
                    mRepairRelativeLayout.setBackgroundResource(mIsBurglarproof? android.R.color.transparent : R.drawable.ic_rounded_blue_button_bg);
                    mBurglarprooTextView.setTextColor(mIsBurglarproof ? Color.WHITE : Color.BLACK);
                    mRepairTextView.setTextColor(mIsBurglarproof ? Color.BLACK : Color.WHITE);
                    mIsAuto = autos;
                    mIsCarStop= start;
                    String battery = c.getString(c.getColumnIndex("battery"));
                    if (battery!=null) {
                        // The battery string is parsed as a double; e.g. "8.2" is below 8.4 and
                        // shows the low-battery icon. That icon is hidden again only in the
                        // offline branch.
                        if (Double.valueOf(battery) < 8.4) {
                            mLowBatteryImageView.setVisibility(View.VISIBLE);
                        }
                        mBatteryTextView.setText(battery+"V");
                    }
                    mAutoCheckBox.setChecked(mIsAuto);

                    if(keysign){//钥匙在车内
                        mTipImageView.setBackgroundResource(R.drawable.ic_finger_start_text);
                        if(autos){//自动启动开启
                            mRoundedImageView.setVisibility(View.GONE);
                            mAutoTipTextView.setText("自动启停开启");
                            if(brak){//刹车被踩下
                                if(start){//车辆启动
                                    mIsFingerRun = false;
                                    mHandler.removeCallbacks(mFingerRunnable);
                                    mRoundedImageView.setVisibility(View.GONE);
                                    mFingerIconImageView.setVisibility(View.GONE);
                                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_dark_blue);
                                    if(mSpeek){
                                        mBlackImageView.setVisibility(View.GONE);
                                        mTipTextView.setText("车辆行驶中");
                                    }else{
                                        mBlackImageView.setVisibility(View.VISIBLE);
                                        mTipTextView.setText("车辆已启动,刹车已踩下");
                                    }

                                }else{
                                    mBlackImageView.setVisibility(View.VISIBLE);
                                    mTipTextView.setText("请按指纹启动车辆");
                                    // Without this guard every row change would post another copy
                                    // of the runnable, and each copy toggles the icon, doubling
                                    // the blink rate or cancelling it out.
                                    if(!mIsFingerRun){
                                        mIsFingerRun = true;
                                        mHandler.post(mFingerRunnable);
                                    }
                                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_blue);
                                }
                            }else{
                                // Brake released: blinking stops and the ring reflects whether the
                                // engine is already started.
                                mIsFingerRun = false;
                                mHandler.removeCallbacks(mFingerRunnable);
                                if(start){
                                    mTipTextView.setText("车辆已启动");
                                    mIsFingerRun = false;
                                    mRoundedImageView.setVisibility(View.GONE);
                                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_dark_blue);
                                    if(mSpeek){
                                        mBlackImageView.setVisibility(View.GONE);
                                        mTipTextView.setText("车辆行驶中");
                                    }else{
                                        mBlackImageView.setVisibility(View.VISIBLE);
                                        mTipTextView.setText("车辆已启动,停车状态");
                                    }

                                }else{
                                    mTipTextView.setText("请踩刹车后按指纹启动车辆");
                                    mBlackImageView.setVisibility(View.GONE);
                                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_red);
                                }
                            }
                            // Re-asserts the checkbox to match the autos branch, after it was
                            // already set from mIsAuto above.
                            mAutoCheckBox.setChecked(true);
                        }else{
                            mRoundedImageView.setVisibility(View.VISIBLE);
                            mAutoTipTextView.setText("自动启停关闭");
                            if(brak){//刹车被踩下
                                if(start){//车辆启动
                                    mTipTextView.setText("车辆已启动");
                                    mIsFingerRun = false;
                                    mHandler.removeCallbacks(mFingerRunnable);
                                    mFingerIconImageView.setVisibility(View.GONE);
                                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_dark_blue);
                                    if(mSpeek){
                                        mBlackImageView.setVisibility(View.GONE);
                                        mTipTextView.setText("车辆行驶中");
                                    }else{
                                        mBlackImageView.setVisibility(View.VISIBLE);
                                        mTipTextView.setText("车辆已启动,刹车已踩下");
                                    }
                                }else{
                                    mTipTextView.setText("请按指纹启动车辆");
                                    mBlackImageView.setVisibility(View.VISIBLE);
                                    if(!mIsFingerRun){
                                        mIsFingerRun = true;
                                        mHandler.post(mFingerRunnable);
                                    }
                                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_blue);
                                }
                            }else{
                                // In the non-auto branch the icon is explicitly hidden when the
                                // brake is released, so it does not stay in whatever state the
                                // last blink left it.
                                mFingerIconImageView.setVisibility(View.GONE);
                                mIsFingerRun = false;
                                mHandler.removeCallbacks(mFingerRunnable);
                                if(start){
                                    mTipTextView.setText("车辆已启动");
                                    mIsFingerRun = false;
                                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_dark_blue);
                                    if(mSpeek){
                                        mTipTextView.setText("车辆行驶中");
                                        mBlackImageView.setVisibility(View.GONE);
                                    }else{
                                        mBlackImageView.setVisibility(View.VISIBLE);
                                        mTipTextView.setText("车辆已启动,停车状态");
                                    }

                                }else {
                                    mBlackImageView.setVisibility(View.GONE);
                                    mTipTextView.setText("请踩刹车后按指纹启动车辆");
                                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_red);
                                }

                            }
                            mAutoCheckBox.setChecked(false);
                        }
                    }else{
                        // Key not detected in the car: only the tip, ring and tip image change,
                        // and the start state is not evaluated.
                        mTipTextView.setText("请确保遥控钥匙在车内");
                        mRoundedImageView.setVisibility(View.GONE);
                        mBlackImageView.setVisibility(View.GONE);
                        mCircleImageView.setBackgroundResource(R.drawable.ic_ring_pink);
                        mTipImageView.setBackgroundResource(R.drawable.ic_finger_off_text);
                    }
                }else{
                    // Offline: clears the start flag and blinking, zeroes the battery text and
                    // shows the Bluetooth icon so the user can trigger onConnectionClick.
                    mTipTextView.setText("请点击蓝牙图标连接设备");
                    mIsFingerRun = false;
                    mIsCarStop = false;
                    mHandler.removeCallbacks(mFingerRunnable);
                    mBatteryTextView.setText("0V");
                    mCircleImageView.setBackgroundResource(R.drawable.ic_ring_pink);
                    mTipImageView.setBackgroundResource(R.drawable.ic_finger_off_text);
                    mAutoCheckBox.setChecked(false);
                    mConnectionImageView.setVisibility(View.VISIBLE);
                    mFingerIconImageView.setVisibility(View.GONE);
                    mRoundedImageView.setVisibility(View.GONE);
                    mLowBatteryImageView.setVisibility(View.GONE);
                }
            }else{
                // A stored URI that no longer returns a row closes the screen.
                finish();
            }
            c.close();
        }
    }

    /**
     * Toggles the icon's visibility and reposts itself every 1000 ms, giving a two-second blink
     * cycle. It runs until removeCallbacks is called from upDataView or onDestroy.
     */
    private Runnable mFingerRunnable = new Runnable() {
        @Override
        public void run() {
            if(mFingerIconImageView.getVisibility() == View.VISIBLE){
                mFingerIconImageView.setVisibility(View.GONE);
            }else{
                mFingerIconImageView.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Ticks once per second. Starting from 30 it reposts 30 times, and on the run about 31 s after
     * the click it closes the dialog, disables auto-connect and shows a failure toast. upDataView
     * cancels it earlier when the row goes online.
     */
    private Runnable mConnectionRunnable= new Runnable() {
        @Override
        public void run() {
            if(mConnectionTimeOut>0){
                mConnectionTimeOut--;
                mHandler.postDelayed(this, 1000);
            }else {
                try{
                    disConnectionDialog();
                    LeProxy.getInstance().setAutoConnect(mMac, false);
                    mHandler.removeCallbacks(this);
                }catch(Exception e){
                    e.printStackTrace();
                }
                Toast.makeText(getApplication(), "连接失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Acts only while offline and with an enabled adapter. All other devices and any scan are
     * stopped before connecting to mMac, then the dialog and countdown are started.
     */
    private void onConnectionClick(){
        if(!mIsOnline) {
            BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(this.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
             if(bluetoothAdapter!=null&&bluetoothAdapter.isEnabled()){
                try{
                     BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                     BluetoothControl.getInstance().getApplicationService().stopScan();
                     LeProxy.getInstance().connect(mMac, true,false);
                     showConnectionDialog();
                     // The counter is set before the first post so the countdown starts from a
                     // full 30.
                     mConnectionTimeOut = 30;
                     mHandler.postDelayed(mConnectionRunnable,1000);
                }catch(Exception e){
                   e.printStackTrace();
                }
            }else{
                 Toast.makeText(getApplication(),"请先开启蓝牙", Toast.LENGTH_SHORT).show();
             }
        }
    }
    private void showConnectionDialog(){
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage("正在连接蓝牙");
    }
    /**
     * Does nothing when no dialog was created or it is no longer showing, so upDataView, onDestroy
     * and the timeout can all call it unconditionally.
     */
    private void disConnectionDialog(){
        if(mConnectionDialog!=null){
            if(mConnectionDialog.isShowing()){
                mConnectionDialog.dismiss();
            }
        }
    }
}
