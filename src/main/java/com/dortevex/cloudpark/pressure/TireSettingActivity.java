/*
 * Lets the user assign tire pressure sensors to the four wheel positions of one car, swap them
 * between positions, or remove them. Each load rebuilds mTireAddMap from the local
 * PressureMetaData rows for this car and the current user, then redraws the four positions and
 * clears any pending selection. A swap takes two taps: the first records the source position and
 * its sensor, and the second confirms through TireChangeDialog and sends both new assignments to
 * ServiceApi. A long press removes a sensor after a confirmation dialog. Only a server reply with
 * code 200 leads to local row changes and tyN commands sent over LeProxy to related devices marked
 * online; every server outcome reloads from the local store.
 */
package com.dortevex.cloudpark.pressure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.cloudpark.widget.TireChangeDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles short taps on the four tire layouts to select and swap positions, and long presses on
 * them to remove a sensor; both listeners are set on the same four views in onCreate.
 */
public class TireSettingActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Always holds the four keys left_top, right_top, left_bottom and right_bottom once initData
     * has run; a null value means no sensor at that position, otherwise the Bundle carries type,
     * jid and temperature.
     */
    private Map<String, Bundle> mTireAddMap = new HashMap<String, Bundle>();//存放已经添加的轮胎
    /**
     * Car id from the launching intent; it filters every local query and is sent to the server as
     * platenumber.
     */
    private String mCarId;
    /**
     * pressure_id of the car row, sent to the server as tmpssuitid; it stays null when
     * getPressureId finds no row.
     */
    private String mPressureId;
    /**
     * True between the first tap, which picks the source position, and the end of the swap, when
     * cancelView resets it.
     */
    private boolean mIsChange;
    /**
     * Source of a pending swap: its display label (used as the dialog title), the sensor jid there
     * (null when that position is empty) and its position key; all three are cleared together by
     * cancelView.
     */
    private String mChangeStr, mChangeMac, mChageType;

    // 轮胎ui
    private RelativeLayout mLeftTopTireRelativeLayout;// 左前
    private RelativeLayout mRightTopTireRelativeLayout;// 右前
    private RelativeLayout mLeftBottomTireRelativeLayout;// 左后
    private RelativeLayout mRightBottomTireRelativeLayout;// 右后

    //轮胎mac地址 ui
    private LinearLayout mLeftTopMacLinearLayout;
    private LinearLayout mRightTopMacLinearLayout;
    private LinearLayout mLeftBottomMacLinearLayout;
    private LinearLayout mRightBottomMacLinearLayout;
    private TextView mLeftTopMacTextView;
    private TextView mRightTopMacTextView;
    private TextView mLeftBottomMacTextView;
    private TextView mRightBottomMacTextView;

    // 调换轮胎ui
    private ImageView mLeftTopChangeImageView;
    private ImageView mRightTopChangeImageView;
    private ImageView mLeftBottomChangeImageView;
    private ImageView mRightBottomChangeImageView;

    private MyProgressDialog mMyProgressDialog;
    private TireChangeDialog mTireChangeDialog;
    /**
     * Created with the activity and used only to post the delayed dismiss in showDialogState.
     */
    private Handler mHandler = new Handler();

    /**
     * Binds the views and listeners before calling getPressureId and initData, because initData
     * ends in initView and cancelView, which touch every view field, and the server calls need
     * mPressureId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tire_setting);
        setToolBarTitle(R.string.tire_setting_title);
        mCarId = getIntent().getStringExtra("com.dortevex.EXTRA_CAR_ID");
        mLeftTopTireRelativeLayout = (RelativeLayout) findViewById(R.id.leftTopTireRelativeLayout);
        mRightTopTireRelativeLayout = (RelativeLayout) findViewById(R.id.rightTopTireRelativeLayout);
        mLeftBottomTireRelativeLayout = (RelativeLayout) findViewById(R.id.leftBottomTireRelativeLayout);
        mRightBottomTireRelativeLayout = (RelativeLayout) findViewById(R.id.rightBottomTireRelativeLayout);

        mLeftTopMacLinearLayout = (LinearLayout) findViewById(R.id.leftTopMacLinearLayout);
        mRightTopMacLinearLayout = (LinearLayout) findViewById(R.id.rightTopMacLinearLayout);
        mLeftBottomMacLinearLayout = (LinearLayout) findViewById(R.id.leftBottomMacLinearLayout);
        mRightBottomMacLinearLayout = (LinearLayout) findViewById(R.id.rightBottomMacLinearLayout);
        mLeftTopMacTextView = (TextView) findViewById(R.id.leftTopMacTextView);
        mRightTopMacTextView = (TextView) findViewById(R.id.rightTopMacTextView);
        mLeftBottomMacTextView = (TextView) findViewById(R.id.leftBottomMacTextView);
        mRightBottomMacTextView = (TextView) findViewById(R.id.rightBottomMacTextView);

        mLeftTopChangeImageView = (ImageView) findViewById(R.id.leftTopChangeImageView);
        mRightTopChangeImageView = (ImageView) findViewById(R.id.rightTopChangeImageView);
        mLeftBottomChangeImageView = (ImageView) findViewById(R.id.leftBottomChangeImageView);
        mRightBottomChangeImageView = (ImageView) findViewById(R.id.rightBottomChangeImageView);

        mLeftTopTireRelativeLayout.setOnClickListener(this);
        mRightTopTireRelativeLayout.setOnClickListener(this);
        mLeftBottomTireRelativeLayout.setOnClickListener(this);
        mRightBottomTireRelativeLayout.setOnClickListener(this);

        mLeftTopTireRelativeLayout.setOnLongClickListener(this);
        mRightTopTireRelativeLayout.setOnLongClickListener(this);
        mLeftBottomTireRelativeLayout.setOnLongClickListener(this);
        mRightBottomTireRelativeLayout.setOnLongClickListener(this);
        // Starts with no selection; cancelView, reached through initData, sets this again along
        // with the visual reset.
        mIsChange = false;
        getPressureId();
        initData();
    }

    /**
     * Dismisses any progress dialog still open, so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
    }

    /**
     * First tap on any position selects it as the swap source; the next tap, on any position,
     * opens the confirm dialog with the source label as the title and the tapped position as the
     * target. For example, tapping left_top and then right_bottom calls showChangeDialog("左前轮",
     * "右后轮", right-rear jid or null, "right_bottom").
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftTopTireRelativeLayout:
                // Marks the source position with the change background and icon, and captures its
                // sensor jid now, since replaceTire later needs the source sensor.
                if (!mIsChange) {
                    mIsChange = true;
                    mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_change);
                    mLeftTopChangeImageView.setVisibility(View.VISIBLE);
                    mChangeStr = "左前轮";
                    mChageType = "left_top";
                    // get returns null both for an empty position and for a missing key, so an
                    // empty source is recorded as mChangeMac null.
                    if (mTireAddMap.get("left_top") != null) {
                        mChangeMac = mTireAddMap.get("left_top").getString("jid");
                    } else {
                        mChangeMac = null;
                    }
                } else {
                    // Second tap: passes this position's jid, or null if it is empty, as the swap
                    // target.
                    if (mTireAddMap.get("left_top") != null) {
                        String mac = mTireAddMap.get("left_top").getString("jid");
                        showChangeDialog(mChangeStr, "左前轮", mac, "left_top");
                    } else {
                        showChangeDialog(mChangeStr, "左前轮", null, "left_top");
                    }
                }
                break;
            case R.id.rightTopTireRelativeLayout:
                if (!mIsChange) {
                    mIsChange = true;
                    mChangeStr = "右前轮";
                    mChageType = "right_top";
                    mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_change);
                    mRightTopChangeImageView.setVisibility(View.VISIBLE);
                    if (mTireAddMap.get("right_top") != null) {
                        mChangeMac = mTireAddMap.get("right_top").getString("jid");
                    } else {
                        mChangeMac = null;
                    }
                } else {
                    if (mTireAddMap.get("right_top") != null) {
                        String mac = mTireAddMap.get("right_top").getString("jid");
                        showChangeDialog(mChangeStr, "右前轮", mac, "right_top");
                    } else {
                        showChangeDialog(mChangeStr, "右前轮", null, "right_top");
                    }
                }
                break;
            case R.id.leftBottomTireRelativeLayout:
                if (!mIsChange) {
                    mIsChange = true;
                    mChangeStr = "左后轮";
                    mChageType = "left_bottom";
                    mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_change);
                    mLeftBottomChangeImageView.setVisibility(View.VISIBLE);
                    if (mTireAddMap.get("left_bottom") != null) {
                        mChangeMac = mTireAddMap.get("left_bottom").getString("jid");
                    } else {
                        mChangeMac = null;
                    }
                } else {
                    if (mTireAddMap.get("left_bottom") != null) {
                        String mac = mTireAddMap.get("left_bottom").getString("jid");
                        showChangeDialog(mChangeStr, "左后轮", mac, "left_bottom");
                    } else {
                        showChangeDialog(mChangeStr, "左后轮", null, "left_bottom");
                    }
                }
                break;
            case R.id.rightBottomTireRelativeLayout:
                if (!mIsChange) {
                    mIsChange = true;
                    mChangeStr = "右后轮";
                    mChageType = "right_bottom";
                    mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_change);
                    mRightBottomChangeImageView.setVisibility(View.VISIBLE);
                    if (mTireAddMap.get("right_bottom") != null) {
                        mChangeMac = mTireAddMap.get("right_bottom").getString("jid");
                    } else {
                        mChangeMac = null;
                    }
                } else {
                    if (mTireAddMap.get("right_bottom") != null) {
                        String mac = mTireAddMap.get("right_bottom").getString("jid");
                        showChangeDialog(mChangeStr, "右后轮", mac, "right_bottom");
                    } else {
                        showChangeDialog(mChangeStr, "右后轮", null, "right_bottom");
                    }
                }
                break;

        }
    }

    /**
     * Long press starts removal only when no swap is pending and the pressed position has a
     * sensor; otherwise it does nothing.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.leftTopTireRelativeLayout:
                if (!mIsChange) {
                    if (mTireAddMap.get("left_top") != null) {
                        String mac = mTireAddMap.get("left_top").getString("jid");
                        removeTire(mac, "left_top");
                    }
                }
                break;
            case R.id.rightTopTireRelativeLayout:
                if (!mIsChange) {
                    if (mTireAddMap.get("right_top") != null) {
                        String mac = mTireAddMap.get("right_top").getString("jid");
                        removeTire(mac, "right_top");
                    }
                }
                break;
            case R.id.leftBottomTireRelativeLayout:
                if (!mIsChange) {
                    if (mTireAddMap.get("left_bottom") != null) {
                        String mac = mTireAddMap.get("left_bottom").getString("jid");
                        removeTire(mac, "left_bottom");
                    }
                }
                break;
            case R.id.rightBottomTireRelativeLayout:
                if (!mIsChange) {
                    if (mTireAddMap.get("right_bottom") != null) {
                        String mac = mTireAddMap.get("right_bottom").getString("jid");
                        removeTire(mac, "right_bottom");
                    }
                }
                break;

        }
        // Returning true consumes the long press, so Android does not also deliver onClick and
        // start a swap selection.
        return true;
    }

    /**
     * Reads pressure_id from the first CarMetaData row matching mCarId; with no match, mPressureId
     * keeps its previous value, which is null on first load.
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
     * Reloads the tire assignments from the local store and redraws the screen; every server
     * callback ends up here so the UI reflects the stored rows after success or failure.
     */
    private void initData() {
        // Resetting all four keys to null first clears positions whose rows were deleted since the
        // last load.
        initTireHasAdd();
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "car_id=? and add_user=?",
                new String[]{mCarId, User.get(this).getUsername()}, null);
        while (c.moveToNext()) {
            String type = c.getString(c.getColumnIndex("type"));
            Bundle build = new Bundle();
            build.putString("type", type);
            build.putString("jid", c.getString(c.getColumnIndex("jid")));
            build.putString("temperature", c.getString(c.getColumnIndex("temperature")));
            // containsKey is true for the four preset keys even though their values are null, so
            // only rows whose type is one of the four positions are kept; any other type is
            // dropped. If two rows share a type, the later row in cursor order wins.
            if (mTireAddMap.containsKey(type)) {
                mTireAddMap.put(type, build);
            }
        }
        c.close();
        // initView also runs cancelView, so reloading always drops any half-finished selection.
        initView();
    }

    // 初始化map
    private void initTireHasAdd() {
        mTireAddMap.put("left_top", null);
        mTireAddMap.put("right_top", null);
        mTireAddMap.put("left_bottom", null);
        mTireAddMap.put("right_bottom", null);
    }

    /**
     * Shows the MAC strip with the jid passed through BluetoothUtil.deleteMacColon for each
     * position that has a sensor, and hides it for empty ones; map iteration order does not matter
     * because each key updates only its own views.
     */
    private void initView() {
        for (Map.Entry<String, Bundle> entry : mTireAddMap.entrySet()) {
            switch (entry.getKey()) {
                case "left_top":
                    if (entry.getValue() != null) {
                        Bundle leftTop = entry.getValue();
                        mLeftTopMacLinearLayout.setVisibility(View.VISIBLE);
                        mLeftTopMacTextView.setText(BluetoothUtil.deleteMacColon(leftTop.getString("jid")));
                    } else {
                        mLeftTopMacLinearLayout.setVisibility(View.GONE);
                    }
                    break;
                case "right_top":
                    if (entry.getValue() != null) {
                        Bundle rightTop = entry.getValue();
                        mRightTopMacLinearLayout.setVisibility(View.VISIBLE);
                        mRightTopMacTextView.setText(BluetoothUtil.deleteMacColon(rightTop.getString("jid")));
                    } else {
                        mRightTopMacLinearLayout.setVisibility(View.GONE);
                    }
                    break;
                case "left_bottom":
                    if (entry.getValue() != null) {
                        Bundle leftBottom = entry.getValue();
                        mLeftBottomMacLinearLayout.setVisibility(View.VISIBLE);
                        mLeftBottomMacTextView.setText(BluetoothUtil.deleteMacColon(leftBottom.getString("jid")));
                    } else {
                        mLeftBottomMacLinearLayout.setVisibility(View.GONE);
                    }
                    break;
                case "right_bottom":
                    if (entry.getValue() != null) {
                        Bundle rightBottom = entry.getValue();
                        mRightBottomMacLinearLayout.setVisibility(View.VISIBLE);
                        mRightBottomMacTextView.setText(BluetoothUtil.deleteMacColon(rightBottom.getString("jid")));
                    } else {
                        mRightBottomMacLinearLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        // Resets selection state and backgrounds after every redraw.
        cancelView();
    }

    /**
     * Only one change dialog is kept at a time: an open one is dismissed before the new one
     * replaces the field.
     */
    private void showChangeDialog(String title, String tireName, final String mac, final String type) {
        if (mTireChangeDialog != null && mTireChangeDialog.isShowing()) {
            mTireChangeDialog.dismiss();
        }
        mTireChangeDialog = new TireChangeDialog(this, title, tireName, new TireChangeDialog.DialogListener() {

            @Override
            public void okListener(Dialog dialog) {
                dialog.dismiss();
                // Both source and target empty means there is nothing to move, so the selection is
                // just cleared without a server call.
                if (mChangeMac == null && mac == null) {
                    cancelView();
                } else {
                    // The selection fields are not cleared here; replaceTire's success path reads
                    // mChangeMac and mChageType again, and they are reset only by the initData
                    // call in its callbacks.
                    showDialog("设置轮胎");
                    replaceTire(mChangeMac, mChageType, mac, type);
                }

            }

            @Override
            public void cancelListener(Dialog dialog) {
                // Cancelling abandons the swap and clears the selection highlight.
                dialog.dismiss();
                cancelView();

            }
        });
        mTireChangeDialog.show();
    }

    private void cancelView() {
        mChangeStr = null;
        mChangeMac = null;
        mChageType = null;
        mIsChange = false;
        mLeftTopChangeImageView.setVisibility(View.GONE);
        mRightTopChangeImageView.setVisibility(View.GONE);
        mLeftBottomChangeImageView.setVisibility(View.GONE);
        mRightBottomChangeImageView.setVisibility(View.GONE);
        mLeftTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_none);
        mRightTopTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_none);
        mLeftBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_none);
        mRightBottomTireRelativeLayout.setBackgroundResource(R.drawable.ic_tire_none);

    }

    // 修改轮胎所属type
    private void upDataType(String mac, String type) {
        // Pushes the new position of sensor mac to the online related devices first, then rewrites
        // the type column of its local PressureMetaData row.
        updataPhoneHolder(mCarId, type, mac, false);
        ContentValues values = new ContentValues();
        values.put("type", type);
        getContentResolver().update(PressureMetaData.CONTENT_URI,
                values, "jid=?", new String[]{mac});
    }

    /*
     * 删除轮胎
     */
    private void removeTire(final String mac, final String type) {
        // Nothing happens for an empty position. The switch only chooses the label for the dialog
        // title, defaulting to the left-front label for an unknown type.
        if (mac != null) {
            String str = "左前轮";
            switch (type) {
                case "left_top":
                    str = "左前轮";
                    break;
                case "right_top":
                    str = "右前轮";
                    break;
                case "left_bottom":
                    str = "左后轮";
                    break;
                case "right_bottom":
                    str = "右后轮";
                    break;
            }
            new AlertDialog.Builder(this).setTitle("删除" + str).setMessage("是否删除该胎压设备？")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog("删除胎压设备");
                            removeServiceTire(mac, type);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /*
     * 更新持有者
     */
    private void updataPhoneHolder(String carId, final String type, final String tirmac, boolean remove) {
        // Collects the jids related to this car and user from DeviceMetaData.CONTENT_RELATION_URI
        // and sends the tire command to each one that hasOnline reports as online; offline devices
        // get nothing. With remove true, tirmac is not used and the command carries null.
        Log.e("删除之前", "删除之前=" + remove);
        List<String> macs = new ArrayList<String>();
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI, null, "card_id=? and add_user=?",
                new String[]{carId, User.get(this).getUsername()}, null);
        while (c.moveToNext()) {
            macs.add(c.getString(c.getColumnIndex("jid")));
        }
        c.close();
        if (macs.size() > 0) {
            for (int i = 0; i < macs.size(); i++) {
                String mac = macs.get(i);
                if (hasOnline(mac)) {
                    sendTire(mac, type, tirmac, remove);
                }
            }
        }
    }

    /**
     * A device counts as online only when its DeviceMetaData row exists and online equals 1; no
     * row gives false.
     */
    private boolean hasOnline(String mac) {
        boolean online = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?",
                new String[]{mac}, null);
        if (c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex("online")) == 1) {
                online = true;
            } else {
                online = false;
            }
        }
        c.close();
        return online;
    }

    // 发送设置轮胎
    private void sendTire(String mac, String type, String tirmac, boolean remove) {
        // Maps the position to a fixed prefix: left_top ty1, right_top ty2, left_bottom ty3,
        // right_bottom ty4. The payload is the prefix plus ":" and either "null" for removal or
        // the tire MAC passed through BluetoothUtil.deleteMacColon. For example, a removal at
        // right_bottom sends the bytes of "ty4:null". An unknown type sends nothing.
        switch (type) {
            case "left_top":
                if (remove) {
                    LeProxy.getInstance().send(mac, ("ty1:null").getBytes(), true);
                } else {
                    String msg = "ty1:" + BluetoothUtil.deleteMacColon(tirmac);
                    LeProxy.getInstance().send(mac, msg.getBytes(), true);
                }
                break;
            case "right_top":
                Log.e("删除右前", "删除右前=" + remove);
                if (remove) {
                    LeProxy.getInstance().send(mac, ("ty2:null").getBytes(), true);
                } else {
                    String msg = "ty2:" + BluetoothUtil.deleteMacColon(tirmac);
                    LeProxy.getInstance().send(mac, msg.getBytes(), true);
                }
                break;
            case "left_bottom":
                if (remove) {
                    LeProxy.getInstance().send(mac, ("ty3:null").getBytes(), true);
                } else {
                    String msg = "ty3:" + BluetoothUtil.deleteMacColon(tirmac);
                    LeProxy.getInstance().send(mac, msg.getBytes(), true);
                }
                break;
            case "right_bottom":
                if (remove) {
                    LeProxy.getInstance().send(mac, ("ty4:null").getBytes(), true);
                } else {
                    String msg = "ty4:" + BluetoothUtil.deleteMacColon(tirmac);
                    LeProxy.getInstance().send(mac, msg.getBytes(), true);
                }
                break;
        }
    }

    /********
     * 加载dialog显示信息
     ********/
    private void showDialog(String msg) {
        // Opens a new progress dialog and makes it the one that setDialogMsg, showDialogState and
        // disDialog act on.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    //更改信息
    private void setDialogMsg(String msg) {
        // No effect when no progress dialog has been shown.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessage(msg);
        }
    }

    /********
     * dialog 加载成功和失败方式
     ********/
    private void showDialogState(int resId, String msg) {
        // Switches the progress dialog to a final icon and message, then dismisses it after 1000
        // ms through mHandler.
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
    /********
     * dialog 消失
     ********/
    private void disDialog() {
        // Safe to call repeatedly or before any dialog exists; it only dismisses the current
        // dialog.
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    /*
     * 删除轮胎接口
     */
    private void removeServiceTire(final String mac, final String type) {
        // Asks the server to clear one position by sending that position's field with the string
        // "null", along with the user id, mPressureId and mCarId.
        Map<String, String> args = new HashMap<>();
        args.put("userid", User.get(this).getUserId());
        args.put("tmpssuitid", mPressureId);
        args.put("platenumber", mCarId);
        // Maps the local position key to the server field name; an unknown type would leave the
        // key as the empty string.
        String typrstr = "";
        switch (type) {
            case "left_top":
                typrstr = "leftfronttmpsmac";
                break;
            case "right_top":
                typrstr = "rightfronttmpsmac";
                break;
            case "left_bottom":
                typrstr = "leftbacktmpsmac";
                break;
            case "right_bottom":
                typrstr = "rightbacktmpsmac";
                break;
        }
        args.put(typrstr, "null");
        // The okhttp callbacks run off the main thread, so every UI change and content resolver
        // call here is moved onto the UI thread with runOnUiThread.
        ServiceApi.addPressureDevice(args, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        initData();
                        Toast.makeText(getApplication(), "删除失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final JSONObject json;
                try {
                    // Reading the body or parsing the JSON can throw; the catch below reloads the
                    // screen and shows a parse failure toast instead.
                    json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Local state changes only after a code 200 reply, so a rejected
                            // request leaves the stored rows as they were and just reloads them.
                            if (json.optInt("code") == 200) {
                                disDialog();
                                // The devices are told before the local row is deleted; the order
                                // does not change the command, because with remove true sendTire
                                // ignores the MAC.
                                updataPhoneHolder(mCarId, type, mac, true);
                                getContentResolver().delete(PressureMetaData.CONTENT_URI, "jid=?", new String[]{mac});
                                initData();
                            } else {
                                initData();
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
                            initData();
                            disDialog();
                            Toast.makeText(getApplication(), "解析失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /*
     * 更换轮胎
     */
    private void replaceTire(final String changeMac, final String changeType, final String mac, final String type) {
        // Swaps the sensors of two positions on the server in one request: the target field gets
        // the source sensor (changeMac) and the source field gets the target sensor (mac). A null
        // sensor is sent as "null", so moving a sensor into an empty position also clears the old
        // one.
        Map<String, String> args = new HashMap<>();
        args.put("userid", User.get(this).getUserId());
        args.put("tmpssuitid", mPressureId);
        args.put("platenumber", mCarId);
        String typrstr = "";
        String changeStr = "";
        switch (type) {
            case "left_top":
                typrstr = "leftfronttmpsmac";
                break;
            case "right_top":
                typrstr = "rightfronttmpsmac";
                break;
            case "left_bottom":
                typrstr = "leftbacktmpsmac";
                break;
            case "right_bottom":
                typrstr = "rightbacktmpsmac";
                break;
        }
        switch (changeType) {
            case "left_top":
                changeStr = "leftfronttmpsmac";
                break;
            case "right_top":
                changeStr = "rightfronttmpsmac";
                break;
            case "left_bottom":
                changeStr = "leftbacktmpsmac";
                break;
            case "right_bottom":
                changeStr = "rightbacktmpsmac";
                break;
        }
        // Example: moving a left-front sensor onto an empty right-rear position gives
        // rightbacktmpsmac = left-front MAC (after deleteMacColon) and leftfronttmpsmac = "null".
        if (changeMac == null) {
            args.put(typrstr, "null");
        } else {
            args.put(typrstr, BluetoothUtil.deleteMacColon(changeMac));
        }
        if (mac == null) {
            args.put(changeStr, "null");
        } else {
            args.put(changeStr, BluetoothUtil.deleteMacColon(mac));
        }
        // Like removeServiceTire, its callbacks switch to the UI thread, and every outcome reloads
        // through initData.
        ServiceApi.addPressureDevice(args, new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        disDialog();
                        initData();

                        Toast.makeText(getApplication(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final JSONObject json;
                try {
                    json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // This callback reads mChangeMac and mChageType from the fields, not
                            // the parameters. It relies on them still holding the source captured
                            // at the first tap, which holds because only initData, called after
                            // these updates, clears them.
                            if (json.optInt("code") == 200) {
                                disDialog();
                                // Source empty and target filled: the target position is cleared
                                // on the devices, then the sensor is assigned to the source
                                // position and its local type becomes the source key. The
                                // following branch is the mirror case: source filled and target
                                // empty.
                                if (mChangeMac == null && mac != null) {
                                    updataPhoneHolder(mCarId, type, mChangeMac, true);
                                    // Blocks the UI thread for 100 ms between the clear command
                                    // and the set command.
                                    SystemClock.sleep(100);
                                    updataPhoneHolder(mCarId, mChageType, mac, false);

                                    ContentValues values = new ContentValues();
                                    values.put("type", mChageType);
                                    getContentResolver().update(PressureMetaData.CONTENT_URI,
                                            values, "jid=?", new String[]{mac});
                                } else if (mChangeMac != null && mac == null) {

                                    // The source sensor is sent for the target position first,
                                    // then the source position is cleared, and only the source
                                    // sensor's local row needs its type changed.
                                    updataPhoneHolder(mCarId, type, mChangeMac, false);
                                    SystemClock.sleep(100);
                                    updataPhoneHolder(mCarId, mChageType, mac, true);

                                    ContentValues values = new ContentValues();
                                    values.put("type", type);
                                    getContentResolver().update(PressureMetaData.CONTENT_URI,
                                            values, "jid=?", new String[]{mChangeMac});
                                } else {
                                    // Both positions filled: each sensor gets the other's position
                                    // on the devices and in its local row through upDataType.
                                    upDataType(mChangeMac, type);
                                    upDataType(mac, mChageType);
                                }
                                // Reloading redraws from the updated rows and, through cancelView,
                                // ends the swap selection.
                                initData();
                            } else {
                                initData();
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
                            initData();
                            disDialog();
                            Toast.makeText(getApplication(), "解析失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

}
