/*
 * Links Bluetooth holder devices of model m3s (device type "ym") to the car whose id comes in with
 * the intent, and unlinks them again. Devices come from a content provider, and each row shows the
 * car its holder is linked to, read from a separate relation table. Tapping a row's checkbox first
 * sends the server the full holder MAC list for the affected car; only on code 200 is the local
 * relation row written or deleted and, for an online holder, tire sensor ids and alarm thresholds
 * sent over LeProxy. Replies from the holder being linked arrive as local broadcasts and mark
 * matching tire icons normal, using the per-wheel MAC fields and mRelationMac shared between the
 * send and receive paths.
 */
package com.dortevex.cloudpark.pressure;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds the device list, the progress dialog and the four wheel images for the car given in the
 * intent; all listed device rows are rebuilt from the provider by getList.
 */
public class PressureRelationCarActivity extends BaseActivity {

    /**
     * Compared case-insensitively with each holder's relation card_id to decide whether its
     * checkbox shows as linked to this car.
     */
    private String mCarId;
    private List<Device> mDevices = new ArrayList<>();
    private ListView mListView;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Reset to null on every tap and set only when an online holder is being linked, so
     * mLocalReceiver ignores replies from any other holder and everything after an unlink.
     */
    private String mRelationMac;
    /**
     * Handler created on the main thread; delayedDisDialog posts its one-second close-and-reload
     * step here.
     */
    private Handler mHandler = new Handler();

    private ImageView mLeftTopImageView;
    private ImageView mRightTopImageView;
    private ImageView mLeftBottomImageView;
    private ImageView mRightBottomImageView;

    /**
     * Colon-free sensor ids last sent to the holder for each wheel, or null when that wheel has no
     * sensor; the receiver compares the holder's echoed ids against these.
     */
    private String mLeftTopMac;
    private String mRightTopMac;
    private String mLeftBottomMac;
    private String mRightBottomMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pressure_relation_car);
        setToolBarTitle("关联魔夹");
        mCarId = getIntent().getStringExtra("com.dortevex.EXTRA_CAR_ID");
        mListView = (ListView) findViewById(R.id.listview);
        mLeftTopImageView = (ImageView) findViewById(R.id.leftTopImageView);
        mRightTopImageView = (ImageView) findViewById(R.id.rightTopImageView);
        mLeftBottomImageView = (ImageView) findViewById(R.id.leftBottomImageView);
        mRightBottomImageView = (ImageView) findViewById(R.id.rightBottomImageView);
        // The adapter field is initialised with the instance, so it exists here; getList fills
        // mDevices and notifies it.
        mListView.setAdapter(mAdapter);
        getList();
        // Registered after the image views are found because the receiver changes their
        // backgrounds; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
    }

    /**
     * Replaces mDevices with the current user's "ym" rows whose model equals m3s ignoring case.
     * Any exception, including from a null cursor, is printed and the list keeps whatever was
     * added before it.
     */
    private void getList() {
        try {
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=? and type=?", new String[]{User.get(this).getUsername(), "ym"}, null);
            mDevices.clear();
            while (c.moveToNext()) {
                String model = c.getString(c.getColumnIndex("model"));
                if (model.equalsIgnoreCase("m3s")) {
                    Device de = new Device();
                    de.setName(c.getString(c.getColumnIndex("name")));
                    de.setJid(c.getString(c.getColumnIndex("jid")));
                    de.setOwner(c.getInt(c.getColumnIndex("owner")) == 1);
                    de.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
                    // The rssi column is stored through setHost and card_id through setGroup; the
                    // relation text in the list does not use this group value but queries
                    // getCardId per row.
                    de.setHost(c.getString(c.getColumnIndex("rssi")));
                    de.setBindid(c.getString(c.getColumnIndex("bindid")));
                    de.setModel(model);
                    de.setCode(c.getString(c.getColumnIndex("parkinglockcode")));
                    de.setGroup(c.getString(c.getColumnIndex("card_id")));
                    mDevices.add(de);
                }
            }
            // Notified once after the whole cursor is read, so the list view never sees a
            // half-built list during the loop.
            mAdapter.notifyDataSetChanged();
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getPressureId(String carId) {
        // Only the first matching car row is used. The id stays null when no car row matches, and
        // is then sent as-is in updataPressureRelation.
        String pressureId = null;
        Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, "car_id=?", new String[]{carId}, null);
        if (c.moveToFirst()) {
            pressureId = c.getString(c.getColumnIndex("pressure_id"));
        }
        c.close();
        return pressureId;
    }


    /**
     * Returns the car_id column of the first car row matching the given value, or an empty string
     * when none matches.
     */
    private String getName(String mac) {
        String name = "";
        Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, "car_id=?", new String[]{mac}, null);
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("car_id"));
        }
        c.moveToFirst();
        return name;
    }

    /**
     * Dismisses and drops any dialog still referenced before opening a new one, so at most one
     * progress dialog is held in the field.
     */
    private void showDialog(String msg) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
            mMyProgressDialog = null;
        }
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    /**
     * Does nothing without an open dialog; otherwise stops the dialog's message runnable and shows
     * the given icon, used to turn the progress dialog into a success notice.
     */
    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    /**
     * After one second the dialog is closed and getList reruns, so the checkbox states are redrawn
     * from the relation row just inserted or deleted.
     */
    private void delayedDisDialog() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
                getList();
            }
        }, 1000L);
    }

    /**
     * Leaves the field set; the next showDialog dismisses it again before replacing it.
     */
    private void disDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.dismiss();
        }
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable across a getList reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view and holder are built only when the list has none to
            // reuse, otherwise the holder is taken from the view's tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_phoneholder_relation_parkinglock, null);
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.macTextView = (TextView) convertView.findViewById(R.id.macTextView);
                holder.relationTextView = (TextView) convertView.findViewById(R.id.relationTextView);
                holder.relationCheckbox = (CheckBox) convertView.findViewById(R.id.relationCheckbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Device de = mDevices.get(position);
            holder.nameTextView.setText(de.getName());
            holder.macTextView.setText(de.getJid());
            de.getGroup();
            // The relation is queried from the provider again for every bound row, so the display
            // follows the relation table rather than the cached Device.
            String cardid = getCardId(de.getJid());
            // No relation, or an empty or "null" card_id, shows the no-relation text unchecked; a
            // card_id of "A123" with mCarId "a123" shows checked because the match ignores case.
            if (cardid == null) {
                holder.relationTextView.setText(getString(R.string.phoneholder_relation_parkinglock_hsa_no));
                holder.relationCheckbox.setChecked(false);
            } else {
                holder.relationTextView.setText(cardid);
                if (cardid.equalsIgnoreCase(mCarId)) {
                    holder.relationCheckbox.setChecked(true);
                } else {
                    holder.relationCheckbox.setChecked(false);
                }
            }
            // The Device is stored on the checkbox so the one shared click listener knows which
            // row was tapped.
            holder.relationCheckbox.setTag(de);
            holder.relationCheckbox.setOnClickListener(onChangeRelationClickListener);
            return convertView;
        }
    };

    class ViewHolder {
        TextView nameTextView;
        TextView macTextView;
        TextView relationTextView;
        CheckBox relationCheckbox;
    }

    /**
     * The outcome is decided from the stored relation, not from the checkbox's own toggled state:
     * a holder with no relation is linked to this car, and a holder linked to any car, this one or
     * another, is unlinked.
     */
    private View.OnClickListener onChangeRelationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared first so replies still arriving from a previously linked holder no longer
            // change the tire icons.
            mRelationMac = null;
            Device de = (Device) v.getTag();
            String mac = de.getJid();
            Log.e("点击的mac", "点击的mac=" + mac);
            // All four icons and sensor ids are reset before each attempt; sendTirePressure sets
            // the ids again only for a successful link.
            initImageView();
            boolean isChecked;
            if (getCardId(de.getJid()) == null) {
                isChecked = true;
            } else {
                isChecked = false;
            }
            // Only online holders reach the server call; for an offline holder the list is
            // reloaded so the checkbox again shows the stored state, and a toast is shown.
            if (hasOnline(mac)) {
                if (isChecked) {
                    mRelationMac = mac;
                    updataPressureRelation(mac, true);
                } else {
                    updataPressureRelation(mac, false);
                }
            } else {
                getList();
                Toast.makeText(getApplication(), "魔夹不在线，请先连接魔夹", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Clears the four wheel sensor ids and sets every tire image to the none state.
     */
    private void initImageView() {
        mLeftTopMac = null;
        mRightTopMac = null;
        mLeftBottomMac = null;
        mRightBottomMac = null;

        mLeftTopImageView.setBackgroundResource(R.drawable.ic_tire_none);
        mRightTopImageView.setBackgroundResource(R.drawable.ic_tire_none);
        mLeftBottomImageView.setBackgroundResource(R.drawable.ic_tire_none);
        mRightBottomImageView.setBackgroundResource(R.drawable.ic_tire_none);
    }

    /**
     * Returns the card_id of the first relation row for this MAC and user; null, empty and the
     * literal "null" all come back as null, so callers test only for null.
     */
    private String getCardId(String mac) {
        String carid = null;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI, null, "jid=? and add_user=?", new String[]{mac, User.get(this).getUsername()}, null);
        if (c.moveToFirst()) {
            carid = c.getString(c.getColumnIndex("card_id"));
        }
        c.close();
        if (carid == null || carid.equalsIgnoreCase("") || carid.equalsIgnoreCase("null")) {
            carid = null;
        }
        return carid;
    }

    /**
     * Reached only after the server accepted the link, on the main thread through runOnUiThread.
     * The relation row is inserted first, then an online holder gets the four tire ids followed by
     * the three thresholds, and the dialog reports success.
     */
    private void relationPhoneholder(String mac) {
        ContentValues values = new ContentValues();
        values.put("card_id", mCarId);
        values.put("jid", mac);
        values.put("add_user", User.get(this).getUsername());
        getContentResolver().insert(DeviceMetaData.CONTENT_RELATION_URI, values);
        if (hasOnline(mac)) {
            sendTirePressure(mac);
            sendTirePressureSetting(mac);
        }
        showDialog("关联魔夹成功");
        setDialogImage(R.drawable.ic_add_device_success_icon);
        delayedDisDialog();
    }

    /**
     * Reached only after the server accepted the unlink; deletes this user's relation row for the
     * MAC and, if the holder is online, sends it "tdisbind:true".
     */
    private void removeRelationPhoneholder(String mac) {
        getContentResolver().delete(DeviceMetaData.CONTENT_RELATION_URI, "jid=? and add_user=?", new String[]{mac, User.get(this).getUsername()});
        if (hasOnline(mac)) {
            String tRemove = "tdisbind:true";
            LeProxy.getInstance().send(mac, tRemove.getBytes(), true);
        }
        showDialog("已取消魔夹关联");
        setDialogImage(R.drawable.ic_add_device_success_icon);
        delayedDisDialog();
    }

    /**
     * False when no device row has this MAC, as well as when its online column is not 1.
     */
    private boolean hasOnline(String mac) {
        boolean online = false;
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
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

    /**
     * Keyed by wheel position; refilled on each sendTirePressure call, so it only carries the last
     * car's sensors.
     */
    private Map<String, Bundle> mTireAddMap = new HashMap<>();

    /**
     * Every wheel key is preset to null so each of the four wheels gets one message, either "tyN:"
     * plus the sensor id or "tyN:null". Rows whose type is not one of the four keys are skipped,
     * and for duplicate types the last row wins.
     */
    private void sendTirePressure(String mac) {
        mTireAddMap.put("left_top", null);
        mTireAddMap.put("right_top", null);
        mTireAddMap.put("left_bottom", null);
        mTireAddMap.put("right_bottom", null);
        Cursor c = getContentResolver().query(PressureMetaData.CONTENT_URI, null, "car_id=? and add_user=?", new String[]{mCarId, User.get(this).getUsername()}, null);
        Log.e("关联轮胎大小", "关联轮胎大小=" + c.getCount());
        while (c.moveToNext()) {
            Bundle build = new Bundle();
            String type = c.getString(c.getColumnIndex("type"));
            build.putString("type", type);
            build.putString("jid", c.getString(c.getColumnIndex("jid")));
            if (mTireAddMap.containsKey(type)) {
                mTireAddMap.put(type, build);
            }
        }
        c.close();
        // Iteration follows the HashMap's own order, not insertion order; each message names its
        // wheel by its ty1 to ty4 prefix.
        Iterator<Map.Entry<String, Bundle>> iter = mTireAddMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            switch ((String) entry.getKey()) {
                case "left_top":
                    if (entry.getValue() != null) {
                        // The stored id is the same colon-free string appended after the prefix,
                        // which is what the receiver later compares the holder's reply against.
                        mLeftTopMac = BluetoothUtil.deleteMacColon(((Bundle) entry.getValue()).getString("jid"));
                        String msg = "ty1:" + BluetoothUtil.deleteMacColon(((Bundle) entry.getValue()).getString("jid"));
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                    } else {
                        mLeftTopMac = null;
                        LeProxy.getInstance().send(mac, "ty1:null".getBytes(), true);
                    }
                    break;
                case "right_top":
                    if (entry.getValue() != null) {
                        mRightTopMac = BluetoothUtil.deleteMacColon(((Bundle) entry.getValue()).getString("jid"));
                        String msg = "ty2:" + BluetoothUtil.deleteMacColon(((Bundle) entry.getValue()).getString("jid"));
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                    } else {
                        mRightTopMac = null;
                        LeProxy.getInstance().send(mac, "ty2:null".getBytes(), true);
                    }
                    break;
                case "left_bottom":
                    if (entry.getValue() != null) {
                        mLeftBottomMac = BluetoothUtil.deleteMacColon(((Bundle) entry.getValue()).getString("jid"));
                        String msg = "ty3:" + BluetoothUtil.deleteMacColon(((Bundle) entry.getValue()).getString("jid"));
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                    } else {
                        mLeftBottomMac = null;
                        LeProxy.getInstance().send(mac, "ty3:null".getBytes(), true);
                    }
                    break;
                case "right_bottom":
                    if (entry.getValue() != null) {
                        mRightBottomMac = BluetoothUtil.deleteMacColon(((Bundle) entry.getValue()).getString("jid"));
                        String msg = "ty4:" + BluetoothUtil.deleteMacColon(((Bundle) entry.getValue()).getString("jid"));
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                    } else {
                        mRightBottomMac = null;
                        LeProxy.getInstance().send(mac, "ty4:null".getBytes(), true);
                    }
                    break;
                default:
                    break;
            }
            // A 100 ms pause after each of the four writes, on the calling thread.
            SystemClock.sleep(100);
        }
    }

    /**
     * Sends the car's maximum pressure, minimum pressure and maximum temperature in that order
     * with 100 ms between writes; when no car row matches, the pressure messages carry "null".
     */
    private void sendTirePressureSetting(String mac) {
        String max_pressure = null;
        String min_pressure = null;
        String max_tem = null;
        Cursor c = getContentResolver().query(CarMetaData.CONTENT_URI, null, "car_id=?", new String[]{mCarId}, null);
        if (c.moveToFirst()) {
            max_pressure = c.getString(c.getColumnIndex("max_pressure"));
            min_pressure = c.getString(c.getColumnIndex("min_pressure"));
            max_tem = c.getInt(c.getColumnIndex("max_temperature")) + "";
        }
        c.close();
        String tHigVal = "tmaxval:" + max_pressure;
        String tLowVal = "tminval:" + min_pressure;
        String tHigTemp = "thigtemp:" + max_tem;
        LeProxy.getInstance().send(mac, tHigVal.getBytes(), true);
        SystemClock.sleep(100);
        LeProxy.getInstance().send(mac, tLowVal.getBytes(), true);
        SystemClock.sleep(100);
        LeProxy.getInstance().send(mac, tHigTemp.getBytes(), true);
    }

    /**
     * Builds the request from the user id, the suite id of the car, the car id and the holder MAC
     * list, then posts it. OkHttp calls back off the main thread, so every UI step is wrapped in
     * runOnUiThread.
     */
    private void updataPressureRelation(final String mac, final boolean relation) {
        // Unlinking updates the car the holder is linked to, which may be another car than this one.
        String carId = relation ? mCarId : getCardId(mac);
        Map<String, String> args = new HashMap<>();
        args.put("userid", User.get(this).getUserId());
        args.put("tmpssuitid", getPressureId(carId));
        args.put("platenumber", carId);
        // getPhoneHolderMac runs twice, once for the log and once for the request, each time
        // querying the relation table once per listed device.
        Log.e("关联魔夹参数", "关联魔夹参数=" + getPhoneHolderMac(mac, relation, carId));
        args.put("phoneholdermac", getPhoneHolderMac(mac, relation, carId));
        ServiceApi.addPressureDevice(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), "关联失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A body that is not valid JSON throws here and ends in the catch below with
                    // the generic failure toast.
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The local relation table changes only when the server answers code
                            // 200; any other code closes the dialog and shows the server's
                            // message.
                            if (json.optInt("code") == 200) {
                                if (relation) {
                                    relationPhoneholder(mac);
                                } else {
                                    removeRelationPhoneholder(mac);
                                }
                            } else {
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
                            disDialog();
                            Toast.makeText(getApplication(), "关联失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    // Comma-separated MACs of the holders linked to carId, or "null" when there are none
    private String getPhoneHolderMac(String mac, boolean relation, String carId) {
        String macs = "null";
        // With an empty device list the result stays "null", even when linking.
        if (mDevices.size() > 0) {
            int index = 0;
            for (int i = 0; i < mDevices.size(); i++) {
                String cardid = getCardId(mDevices.get(i).getJid());
                if (cardid != null) {
                    if (cardid.equalsIgnoreCase(carId)) {
                        String deviceMac = mDevices.get(i).getJid();
                        // The tapped holder is skipped in the loop, so unlinking drops it and
                        // linking appends it once at the end. Example: X and Y linked, linking Z
                        // gives X,Y,Z; unlinking Y gives X; unlinking the only holder gives
                        // "null".
                        if (!deviceMac.equalsIgnoreCase(mac)) {
                            // The first match replaces the "null" placeholder; later matches are
                            // appended after a comma.
                            if (index > 0) {
                                macs += "," + BluetoothUtil.deleteMacColon(deviceMac);
                            } else {
                                macs = BluetoothUtil.deleteMacColon(deviceMac);
                            }
                            index++;
                        }
                    }
                }
            }
            if (relation) {
                if (macs.equalsIgnoreCase("null")) {
                    macs = BluetoothUtil.deleteMacColon(mac);
                } else {
                    macs += "," + BluetoothUtil.deleteMacColon(mac);
                }
            }
        }
        return macs;
    }

    /**
     * Acts only on data from the holder being linked. A payload such as "ty2:" plus an id turns
     * the right-top icon normal when the id equals mRightTopMac ignoring case; "null" replies and
     * mismatches leave the icon unchanged.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            // When mRelationMac is null this comparison is false, so nothing is handled after an
            // unlink or a failed tap.
            if (address.equalsIgnoreCase(mRelationMac)) {
                switch (intent.getAction()) {
                    case ".LeProxy.ACTION_DATA_AVAILABLE":
                        try {
                            // A payload without a colon leaves strs with one element; reading
                            // strs[1] then throws and is only printed.
                            String[] strs = new String(intent.getByteArrayExtra(".LeProxy.EXTRA_DATA")).split(":");
                            switch (strs[0]) {
                                case "ty1":
                                    if (mLeftTopMac != null && !strs[1].equalsIgnoreCase("null")) {
                                        if (strs[1].equalsIgnoreCase(mLeftTopMac)) {
                                            mLeftTopImageView.setBackgroundResource(R.drawable.ic_tire_normal);
                                        }
                                    }
                                    break;
                                case "ty2":
                                    if (mRightTopMac != null && !strs[1].equalsIgnoreCase("null")) {
                                        if (strs[1].equalsIgnoreCase(mRightTopMac)) {
                                            mRightTopImageView.setBackgroundResource(R.drawable.ic_tire_normal);
                                        }
                                    }
                                    break;
                                case "ty3":
                                    if (mLeftBottomMac != null && !strs[1].equalsIgnoreCase("null")) {
                                        if (strs[1].equalsIgnoreCase(mLeftBottomMac)) {
                                            mLeftBottomImageView.setBackgroundResource(R.drawable.ic_tire_normal);
                                        }
                                    }
                                    break;
                                case "ty4":
                                    if (mRightBottomMac != null && !strs[1].equalsIgnoreCase("null")) {
                                        if (strs[1].equalsIgnoreCase(mRightBottomMac)) {
                                            mRightBottomImageView.setBackgroundResource(R.drawable.ic_tire_normal);
                                        }
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // RSSI broadcasts pass the address check but change nothing.
                    case ".LeProxy.ACTION_RSSI_AVAILABLE":
                        break;
                }
            }
        }
    };

    /**
     * Subscribes to the LeProxy connection, data and RSSI actions; only the data action leads to
     * any change in the receiver.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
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
}
