/*
 * Shows the signed-in user's parking locks as a pull-to-refresh list, lets the user open, share,
 * delete or apply to be investor for each lock, and works in an online or a Bluetooth-only offline
 * mode. In online mode, pages of lock records from ServiceApi are written into the DeviceMetaData
 * content provider, and a ContentObserver on that provider reloads mDevices from the database and
 * redraws the adapter. The list is always drawn from the database rows, while the raw server
 * records are kept in mDeviceJsons only for lookups when a row is tapped. Deletion first removes
 * the lock on the server, then sends the "list:del" command over LeProxy, and finally deletes the
 * local row, which the observer turns into a list refresh. At creation, every stored lock is
 * marked offline and checked against the server so that locks the server no longer has are cleared
 * from the device and the database.
 */
package com.dortevex.cloudpark.parkinglock;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.AddDeviceActivity;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceInfoActivity;
import com.dortevex.cloudpark.device.DeviceInfoInActivity;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.parkinglockshare.ParkinglockMyShareListActivity;
import com.dortevex.cloudpark.parkinglockshare.ParkinglockShareListActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List screen for parking locks; it also receives BluetoothControl service callbacks through
 * onServiceNo, but only registers for them when started in offline mode.
 */
public class ParkinglockListActivity extends BaseActivity implements AdapterView.OnItemClickListener, BluetoothControl.AppServiceState {
    /**
     * Pull-to-refresh list; pulling from the start reloads page 1 and pulling from the end loads
     * the next server page.
     */
    private PullToRefreshListView mListView;
    /**
     * Rows shown by mAdapter, rebuilt from the database by upDateView each time the provider
     * changes.
     */
    private List<Device> mDevices = new ArrayList<Device>();
    /**
     * Raw server records accumulated across loaded pages; onItemClick looks a lock up here by
     * parkinglockcode to read its operatoruserid, and a pull from the start or onResume clears it
     * before reloading page 1.
     */
    private List<JSONObject> mDeviceJsons = new ArrayList<JSONObject>();
    /**
     * Online locks come first, then rows are ordered by lock code and then by name.
     */
    private static final String SORT_ORDER = "online DESC,parkinglockcode,name";
    /**
     * Number of server pages (total records divided by 10, rounded up) from the latest response;
     * pulling from the end stops loading once mLastPage reaches it.
     */
    private int mToltal;
    /**
     * Highest page number applied so far; it only moves forward when a response brings records for
     * a later page, so a repeated or empty page leaves it unchanged.
     */
    private int mLastPage;
    /**
     * Progress dialog shared by delete and apply requests; a new one replaces the reference each
     * time, and disDialog dismisses whichever is current.
     */
    private MyProgressDialog mMyProgressDialog;
    /**
     * True when the activity was started without the EXTRA_HAS_OFFLINE extra; online-only actions
     * (share, delete, apply, add) check it and show an offline toast when it is false.
     */
    private boolean mIsUserOline;


    /**
     * The Handler is made when the activity is constructed, so onChange runs on that thread and
     * can touch the adapter directly.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Any insert, update or delete under DeviceMetaData.CONTENT_URI, including the ones
            // this activity makes itself, reloads every row.
            upDateView();
        }
    };
    /**
     * Adapter over mDevices; item ids are list positions, so they change whenever the sort order
     * moves a row.
     */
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
            return position;
        }

        // Binds a row with the usual ViewHolder reuse, then sets state, texts and the four action
        // areas, each tagged with the row's Device so the shared click listeners know which lock
        // was tapped.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Device de;
            // Only a freshly inflated row looks up its child views; recycled rows reuse the holder
            // stored as the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_parking_lock_list, null);
                holder = new ViewHolder();
                holder.stateImageView = (ImageView) convertView.findViewById(R.id.stateImageView);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.codeTextView = (TextView) convertView.findViewById(R.id.codeTextView);
                holder.rssiTextView = (TextView) convertView.findViewById(R.id.rssiTextView);
                holder.shareTextView = (TextView) convertView.findViewById(R.id.shareTextView);
                holder.lockStateTextView = (TextView) convertView.findViewById(R.id.lockStateTextView);
                holder.batteryTextView = (TextView) convertView.findViewById(R.id.batteryTextView);
                holder.infoImageView = (ImageView) convertView.findViewById(R.id.infoImageView);
                holder.shareImageView = (ImageView) convertView.findViewById(R.id.shareImageView);
                holder.deleteImageView = (ImageView) convertView.findViewById(R.id.deleteImageView);
                holder.applyImageView = (ImageView) convertView.findViewById(R.id.applyImageView);
                holder.infoRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.infoRelativeLayout);
                holder.shareRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.shareRelativeLayout);
                holder.deleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.deleteRelativeLayout);
                holder.applyRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.applyRelativeLayout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Device fields are reused for parking-lock data: host holds the RSSI,
            // accessPointBSSID the share state, accessPoint the share type and os the operator
            // user (see upDateView).
            de = mDevices.get(position);
            holder.stateImageView.setBackgroundResource(de.isOnline() ? R.drawable.ic_device_parking_lock_online : R.drawable.ic_device_parking_lock_offline);
            holder.nameTextView.setText(de.getName());
            // RSSI is shown in dBm; upOffline and new inserts set it to 0, so a lock not seen over
            // Bluetooth reads "0dbm".
            holder.rssiTextView.setText(de.getHost() + "dbm");
            holder.codeTextView.setText(de.getCode());
            // Lock lever state text: raised when isLock is true, lowered otherwise.
            holder.lockStateTextView.setText(de.isLock() ? "升起" : "降下");
            holder.batteryTextView.setText(de.getBattery() + "%");

            // A missing battery value may come back as null, as the literal string "null" or as an
            // empty string; all three show "0%" in the normal colour instead of being parsed.
            if (de.getBattery() == null || de.getBattery().equalsIgnoreCase("null") || de.getBattery().equalsIgnoreCase(""))  {
                holder.batteryTextView.setTextColor(0xFF222222);
                holder.batteryTextView.setText("0%");
            } else {
                // low battery is shown in red
                if (Integer.valueOf(de.getBattery()) <= 15) {
                    holder.batteryTextView.setTextColor(0xFFFF0000);
                } else {
                    holder.batteryTextView.setTextColor(0xFF222222);
                }
            }

            // With share_type set, share_state holds the server's sharedstatus, where "0", "1" and
            // "2" each pick their own label and any other value leaves the previous text of a
            // recycled row in place; without it, share_state holds the sharing user count, so "0"
            // reads as exclusive and any other count reads as shared.
            if (de.isAccessPoint()) {
                if (de.getAccessPointBSSID().equalsIgnoreCase("0")) {
                    holder.shareTextView.setText("共享");
                } else if (de.getAccessPointBSSID().equalsIgnoreCase("1")) {
                    holder.shareTextView.setText("分享");
                } else if (de.getAccessPointBSSID().equalsIgnoreCase("2")) {
                    holder.shareTextView.setText("专享");
                }
            } else {
                if (de.getAccessPointBSSID().equalsIgnoreCase("0")) {
                    holder.shareTextView.setText("专享");
                } else {
                    holder.shareTextView.setText("分享");
                }
            }

            // queryParkingLock stores the literal "null" when a lock has no operatoruserid, so the
            // apply-to-be-investor area is shown only for locks without an operator.
            if (de.getOs() == null || de.getOs().equalsIgnoreCase("null")) {
                holder.applyRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.applyRelativeLayout.setVisibility(View.GONE);
            }

            // Listeners are set again on every bind because a recycled row may have carried a
            // different Device tag.
            holder.infoRelativeLayout.setTag(de);
            holder.infoRelativeLayout.setOnClickListener(mInfoClickListener);
            holder.shareRelativeLayout.setTag(de);
            holder.shareRelativeLayout.setOnClickListener(mShareClickListener);
            holder.deleteRelativeLayout.setTag(de);
            holder.deleteRelativeLayout.setOnClickListener(mDeleteClickListener);
            holder.applyRelativeLayout.setTag(de);
            holder.applyRelativeLayout.setOnClickListener(mApplyOnClickListener);


            return convertView;
        }
    };


    /**
     * Opens the device info screen chosen by model: "pl01" goes to DeviceInfoInActivity and every
     * other model to DeviceInfoActivity, passing the jid and the current online flag.
     */
    private View.OnClickListener mInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it;
            Device de = (Device) v.getTag();
            if (de.getModel().equalsIgnoreCase("pl01")) {
                it = new Intent(ParkinglockListActivity.this, DeviceInfoInActivity.class);
            } else {
                it = new Intent(ParkinglockListActivity.this, DeviceInfoActivity.class);
            }
            it.putExtra("com.dortevex.EXTRA_JID", de.getJid());
            it.putExtra("com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE", true);
            it.putExtra("com.dortevex.EXTRA_HAS_OFFLINE", mIsUserOline);
            startActivity(it);

        }
    };

    /**
     * Opens the share list for the tapped lock; blocked in offline mode because sharing needs the
     * server.
     */
    private View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsUserOline) {
                Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            } else {
                Device de = (Device) v.getTag();
                Intent it = new Intent(ParkinglockListActivity.this, ParkinglockShareListActivity.class);
                it.putExtra("com.dortevex.EXTRA_JID", de.getJid());
                startActivity(it);
            }
        }
    };

    /**
     * Asks for confirmation, then shows the progress dialog and starts the server-side removal;
     * the row disappears only after removeDeviceForDB deletes it.
     */
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsUserOline) {
                Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            } else {
                Device de = (Device) v.getTag();
                // The jid is the colon-separated MAC used as the local key and as the LeProxy
                // address.
                final String mac = de.getJid();

                new AlertDialog.Builder(ParkinglockListActivity.this)
                        .setTitle(R.string.parkinglock_list_activity_remove_tip)
                        .setMessage(R.string.parkinglock_list_activity_remove_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showDialog();
                                removeDevice(mac);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }
    };

    /**
     * Asks whether the user wants to become the lock's investor and submits that request with the
     * lock code in its description.
     */
    private View.OnClickListener mApplyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsUserOline) {
                Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
            } else {

                Device de = (Device) v.getTag();
                final String mac = de.getJid();
                final String code = de.getCode();
                new AlertDialog.Builder(ParkinglockListActivity.this)
                        .setTitle("车位锁申请")
                        .setMessage("是否将申请成为此车位锁的投资人")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The apply request uses its own progress dialog message but
                                // shares the field, so disDialog in the callback closes it.
                                mMyProgressDialog = null;
                                mMyProgressDialog = MyProgressDialog.show(ParkinglockListActivity.this);
                                mMyProgressDialog.setMessage("正在申请车位锁投资人");
                                // The server expects the MAC without colons, while the database
                                // and LeProxy use the colon form.
                                applyParkingLockOperator(BluetoothUtil.deleteMacColon(mac),"申请成为" + code + "车位锁的投资人");

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }
    };


    /**
     * Decides online or offline mode first, because the Bluetooth setup and every later server
     * call depend on mIsUserOline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_list);
        setToolBarTitle(R.string.parkinglock_list_activity_title);
        try {
            // Only the presence of the extra matters, not its value: a caller passing
            // EXTRA_HAS_OFFLINE with false still starts offline mode.
            if (getIntent().hasExtra("com.dortevex.EXTRA_HAS_OFFLINE")) {
                mIsUserOline = false;
                // Offline mode registers this activity for service callbacks and initialises both
                // LeProxy and BluetoothControl; errors are only printed, so the screen still
                // opens.
                BluetoothControl.setAppServiceState(this);
                LeProxy.getInstance().initBluetoothControl(this);
                BluetoothControl.getInstance().initBluetoothControl(this);
            } else {
                mIsUserOline = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        setRightButtonResource(R.drawable.ic_add_icon);
        // Resets every stored lock to offline with RSSI 0 before the first draw, so stale
        // Bluetooth state from an earlier session is not shown.
        upOffline();
        // Starts a server existence check for each stored lock; it only sends requests in online
        // mode.
        queryDeviceHasExit();
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // BOTH lets the same list be pulled from the top for a reload and from the bottom for the
        // next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The refresh indicator is closed after a fixed 2000 ms whatever the request does,
                // because the query callbacks never call onRefreshComplete.
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // Example: with mToltal 3, pulling at mLastPage 2 requests page 3, and
                        // pulling again at page 3 requests nothing and only closes the indicator.
                        if (mLastPage < mToltal)
                            queryParkingLock(Integer.toString(mLastPage + 1));

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // Reload from scratch: the cached records are dropped and page 1 is
                        // fetched, while rows already in the database stay visible until the
                        // observer fires.
                        mLastPage = 1;
                        mDeviceJsons.clear();
                        queryParkingLock("1");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;

                }
            }
        });
        // Switches the pull label so the top and bottom pulls show different hints.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });
        mListView.setOnItemClickListener(this);
        // Draws from the database immediately so stored locks appear before any server response.
        upDateView();
        // The observer is registered after the first draw and watches descendant URIs too, so
        // changes to single device rows also trigger a reload.
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
    }

    /**
     * Each return to the screen reloads page 1 in online mode, which also picks up changes made in
     * the detail or share screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsUserOline) {
            mLastPage = 1;
            mDeviceJsons.clear();
            queryParkingLock("1");
        }
    }

    /**
     * Opens the control screen for a lock unless it is shared (share type set with state "0"), in
     * which case a dialog explains that exclusive control is not allowed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Device de;
            de = (Device) parent.getAdapter().getItem(position);
            // Looks up the cached server record by lock code; it is null if the page holding this
            // lock has not been loaded since the last reset.
            JSONObject json = getDeviceJson(de.getCode());
            if (mIsUserOline) {
                // In online mode the dialog text depends on the operator: no operator, no cached
                // record, or the current user as operator asks the user to switch to investor,
                // while any other operator asks the user to contact the lock's investor.
                if (de.isAccessPoint() && de.getAccessPointBSSID().equalsIgnoreCase("0")) {
                    if (json != null) {
                        if (json.isNull("operatoruserid") || json.optString("operatoruserid").equalsIgnoreCase("null") || json.optString("operatoruserid").equalsIgnoreCase("")) {
                            String msg = "当前设备是共享状态，不能进行专享操作，请切换为投资人,进入“我的”-->我的车位-->停车位信息,设置为专享";
                            new android.support.v7.app.AlertDialog.Builder(ParkinglockListActivity.this)
                                    .setTitle("共享提示")
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                            return;
                        } else {
                            String operuser = json.optString("operatoruserid");
                            if (operuser.equalsIgnoreCase(User.get(this).getUserId())) {
                                String msg = "当前设备是共享状态，不能进行专享操作，请切换为投资人,进入“我的”-->我的车位-->停车位信息,设置为专享";
                                new android.support.v7.app.AlertDialog.Builder(ParkinglockListActivity.this)
                                        .setTitle("共享提示")
                                        .setMessage(msg)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                return;
                            } else {
                                String msg = "当前设备是共享状态，不能进行专享操作，请联系车位锁投资人,进入“我的”-->我的车位-->停车位信息,设置为专享";
                                new android.support.v7.app.AlertDialog.Builder(ParkinglockListActivity.this)
                                        .setTitle("共享提示")
                                        .setMessage(msg)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                return;
                            }
                        }
                    } else {
                        String msg = "当前设备是共享状态，不能进行专享操作，请切换为投资人,进入“我的”-->我的车位-->停车位信息,设置为专享";
                        new android.support.v7.app.AlertDialog.Builder(ParkinglockListActivity.this)
                                .setTitle("共享提示")
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                }
            } else {
                // Offline mode has no server record, so any shared lock in state "0" gets the
                // switch-to-investor message.
                if (de.isAccessPoint() && de.getAccessPointBSSID().equalsIgnoreCase("0")) {
                    String msg = "当前设备是共享状态，不能进行专享操作，请切换为投资人,进入“我的”-->我的车位-->停车位信息,设置为专享";
                    new android.support.v7.app.AlertDialog.Builder(ParkinglockListActivity.this)
                            .setTitle("共享提示")
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
            }
            Intent it;
            // "pl01" opens ParkinglockActivity and every other model opens
            // ParkinglockPL02Activity.
            if (de.getModel().equalsIgnoreCase("pl01")) {
                it = new Intent(this, ParkinglockActivity.class);
            } else {
                it = new Intent(this, ParkinglockPL02Activity.class);
            }
            it.putExtra("com.dortevex.EXTRA_JID", de.getJid());
            it.putExtra("com.dortevex.EXTRA_HAS_OFFLINE", mIsUserOline);
            // The WeChat id extra is only sent online; upDateView has already replaced bindid with
            // the stored wechatqrticket in that mode.
            if (mIsUserOline) {
                it.putExtra("com.dortevex.EXTRA_WEXIN_ID", de.getBindid());
            }
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The add button in the toolbar opens device adding in Bluetooth mode; it is refused offline.
     */
    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        if (!mIsUserOline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
        } else {
            Intent it = new Intent(this, AddDeviceActivity.class);
            it.putExtra("com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE", true);
            startActivity(it);
        }
    }

    /**
     * Cleans up after super.onDestroy: stops observing the provider and disconnects every stored
     * lock before offline mode releases the Bluetooth service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
        // Runs in both modes, because locks may have been connected through LeProxy from the
        // detail screens either way.
        disConnectionParking();
        try {
            // Only offline mode started the service binding in onCreate, so only it stops the
            // connection, unbinds and uninitialises LeProxy, and only when the service exists.
            if (!mIsUserOline) {
                if (BluetoothControl.getInstance().getApplicationService() != null) {
                    BluetoothControl.getInstance().getApplicationService().stopConnection();
                    BluetoothControl.getInstance().unBine();
                    LeProxy.getInstance().unInitBluetoothControl(getApplicationContext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the list of locks the user has shared, passing the current online flag.
     */
    public void onMyShareClick(View v) {
        Intent it = new Intent(this, ParkinglockMyShareListActivity.class);
        it.putExtra("com.dortevex.EXTRA_HAS_OFFLINE",mIsUserOline);
        startActivity(it);
    }

    /**
     * Rebuilds mDevices from the database rows of the current user with type "ds" in SORT_ORDER;
     * integer columns are stored as 0 or 1 and read back as booleans.
     */
    private void upDateView() {
        Device de;
        Cursor c;
        try {
            // Any failure, such as a missing column, is only printed; mDevices then keeps whatever
            // was added before the failure and the adapter is still notified.
            c = (Cursor) getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=? and type=?", new String[]{User.get(this).getUsername(), "ds"}, SORT_ORDER);
            // The list is cleared only after the query succeeds, so a failed query leaves the
            // previous rows on screen.
            mDevices.clear();
            while (c.moveToNext()) {
                de = new Device();
                de.setName(c.getString(c.getColumnIndex("name")));
                de.setJid(c.getString(c.getColumnIndex("jid")));
                de.setOwner(c.getInt(c.getColumnIndex("owner")) == 1 ? true : false);
                de.setOnline(c.getInt(c.getColumnIndex("online")) == 1 ? true : false);
                de.setHost(c.getString(c.getColumnIndex("rssi")));
                de.setBindid(c.getString(c.getColumnIndex("bindid")));
                de.setModel(c.getString(c.getColumnIndex("model")));
                de.setCode(c.getString(c.getColumnIndex("parkinglockcode")));
                de.setAccessPointBSSID(c.getString(c.getColumnIndex("share_state")));
                de.setAccessPoint(c.getInt(c.getColumnIndex("share_type")) == 1 ? true : false);
                de.setOs(c.getString(c.getColumnIndex("operator_user")));
                de.setBattery(c.getString(c.getColumnIndex("battery")));
                de.setLock(c.getInt(c.getColumnIndex("lock")) == 1 ? true : false);
                // Online, bindid is overwritten with the last segment of the WeChat QR ticket
                // saved by queryParkingLock; offline keeps the bindid column.
                if (mIsUserOline) {
                    de.setBindid(c.getString(c.getColumnIndex("wechatqrticket")));
                }
                mDevices.add(de);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always notifies, even after an exception, so the adapter never holds a stale count.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Marks every stored lock of the current user as offline with RSSI 0; does nothing when no
     * username is set.
     */
    private void upOffline() {
        Cursor c;
        // Jids are collected first and the cursor is closed before updating, so the updates never
        // run while the query cursor is open.
        if (User.get(this).getUsername() != null) {
            c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=? and type=?", new String[]{User.get(this).getUsername(), "ds"}, null);
            List<String> list = new ArrayList<String>();
            while (c.moveToNext()) {
                list.add(c.getString(c.getColumnIndex("jid")));
            }
            c.close();
            ContentValues values = new ContentValues();
            values.put("online", false);
            values.put("rssi", 0);
            // One update per jid, and each one fires mDevicesObserver, so N locks cause N reloads
            // of the list.
            for (int i = 0; i < list.size(); i++) {
                getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{list.get(i)});
            }
        }
    }

    /**
     * Removes a lock on the server first; only a response with code 200 clears it from the lock
     * and from the database, and every other outcome dismisses the dialog with a toast.
     */
    private void removeDevice(final String mac) {
        if (!mIsUserOline) {
            Toast.makeText(getApplication(), "当前是离线状态，不能进行此操作", Toast.LENGTH_SHORT).show();
        } else {
            // Both callbacks run on an OkHttp worker thread, so all UI work is posted with
            // runOnUiThread.
            ServiceApi.removeParkingLock(User.get(this).getUserId(), BluetoothUtil.deleteMacColon(mac), new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(ParkinglockListActivity.this.getApplication(), R.string.parkinglock_list_activity_remove_fail_network, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that is not JSON throws here and goes to the catch branch, which
                        // reports it by email and shows the removal failure toast.
                        final JSONObject json = new JSONObject(response.body().string());
                        if (json.optInt("code") == 200) {
                            // send the delete command to the lock several times
                            String msg = "list:del";
                            // These sends and 200 ms sleeps run on the callback thread, not the UI
                            // thread, so the five sends take about 800 ms without freezing the
                            // screen.
                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                            SystemClock.sleep(200);
                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                            SystemClock.sleep(200);
                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                            SystemClock.sleep(200);
                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                            SystemClock.sleep(200);
                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                            // Deleting the row on the UI thread fires the observer, which drops
                            // the lock from the list, and then closes the dialog.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    removeDeviceForDB(mac);
                                }
                            });
                        } else {
                            // Any other code shows the server's message and keeps the lock in both
                            // places.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    disDialog();
                                    Toast.makeText(ParkinglockListActivity.this.getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception is also sent through EmailUtil with a label for the delete
                        // action.
                        EmailUtil.sendEmailException("删除车位锁", e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(ParkinglockListActivity.this.getApplication(), R.string.parkinglock_list_activity_remove_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Deletes the local row for a jid and closes the progress dialog; the observer then redraws
     * the list without it.
     */
    private void removeDeviceForDB(String mac) {
        getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{mac});
        disDialog();
    }

    /**
     * Replaces the current progress dialog with a new one carrying the removal message.
     */
    private void showDialog() {

        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.parkinglock_list_activity_remove_device));
    }

    /**
     * Dismisses only a dialog that exists and is still showing, so callbacks may call it even when
     * no dialog was opened.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing())
            mMyProgressDialog.dismiss();
    }

    /**
     * Cached child views of one list row, stored as the row's tag.
     */
    class ViewHolder {
        RelativeLayout infoRelativeLayout;
        RelativeLayout shareRelativeLayout;
        RelativeLayout deleteRelativeLayout;
        RelativeLayout applyRelativeLayout;
        ImageView stateImageView;
        TextView nameTextView;
        TextView rssiTextView;
        TextView codeTextView;
        TextView shareTextView;
        TextView lockStateTextView;
        TextView batteryTextView;
        ImageView infoImageView;
        ImageView shareImageView;
        ImageView deleteImageView;
        ImageView applyImageView;
    }

    /**
     * Disconnects every stored lock of the current user through LeProxy; errors are only printed
     * so onDestroy continues.
     */
    private void disConnectionParking() {
        try {
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=? and type=?", new String[]{User.get(this).getUsername(), "ds"}, null);
            String mac;
            while (c.moveToNext()) {
                mac = c.getString(c.getColumnIndex("jid"));
                LeProxy.getInstance().disconnect(mac);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of the user's locks from the server in online mode and upserts each record
     * into the database keyed by jid.
     */
    private void queryParkingLock(String page) {
        if (mIsUserOline) {
            Map<String, String> args = new HashMap<>();
            // Page size 10 here must match the divisor in getPageTotal, or mToltal will be wrong.
            args.put("pagesize", "10");
            args.put("page", page);
            args.put("master", User.get(this).getUserId());
            ServiceApi.queryFaultParkList(args, new Callback() {

                // Network failures are ignored; the refresh indicator still closes through its
                // 2000 ms timer.
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {
                        // This parsing and the database writes run on the OkHttp callback thread;
                        // only the field updates are posted to the UI thread.
                        JSONObject json = new JSONObject(response.body().string());
                        JSONArray array = json.optJSONArray("records");
                        // total is the record count turned into a page count, so 23 records become
                        // 3 pages.
                        final int total = getPageTotal(json.optInt("total"));
                        // A missing page field reads as 0, which never moves mLastPage forward.
                        final int respPage = json.optInt("page");
                        final List<JSONObject> items = new ArrayList<JSONObject>();
                        if (array != null && array.length() > 0) {
                            JSONObject item;
                            for (int i = 0; i < array.length(); i++) {
                                item = array.optJSONObject(i);
                                items.add(item);
                                // The server MAC is upper-cased and given colons so it matches the
                                // jid form used in the database and by LeProxy.
                                String mac = BluetoothUtil.addMacColon(item.optString("mac").toUpperCase());
                                ContentValues values = new ContentValues();
                                values.put("type", "ds");
                                values.put("password", item.optString("password"));
                                values.put("name", item.optString("nickname"));
                                values.put("add_user", User.get(ParkinglockListActivity.this).getUsername());
                                values.put("address", item.optString("address"));
                                values.put("owner", true);
                                // Lever status 1 means raised; any other value, or a missing one,
                                // is stored as not raised.
                                values.put("lock", item.optInt("parkinglockleverstatus") == 1);
                                values.put("battery", item.optString("parkinglockbatterypower"));
                                values.put("city_code", item.optString("areacode"));
                                // A missing, literal "null" or empty operatoruserid is stored as
                                // the string "null", the value getView checks to show the apply
                                // area.
                                if (item.isNull("operatoruserid") || item.optString("operatoruserid").equalsIgnoreCase("null") || item.optString("operatoruserid").equalsIgnoreCase("")) {
                                    values.put("operator_user", "null");
                                } else {
                                    values.put("operator_user", item.optString("operatoruserid"));
                                }
                                // The server model "yqds" and any unknown model are stored as
                                // "pl01", and "pl02" stays "pl02", each with its own fixed
                                // product_id.
                                if (item.optString("model").equalsIgnoreCase("yqds")) {
                                    values.put("model", "pl01");
                                    values.put("product_id", "5974e1d8486dabbab427f017566d8a72");
                                } else if (item.optString("model").equalsIgnoreCase("pl02")) {
                                    values.put("model", "pl02");
                                    values.put("product_id", "7001b0a56d74a7edb96c0ce759cd8526");
                                } else {
                                    values.put("model", "pl01");
                                    values.put("product_id", "5974e1d8486dabbab427f017566d8a72");
                                }
                                values.put("parkinglockcode", item.optString("parkinglockcode"));
                                // Only the last "/" segment of the QR ticket is kept: "a/b/XYZ"
                                // stores "XYZ", and a value without "/" is stored whole.
                                String strs[] = item.optString("wechatqrticket").split("/");
                                String wexinid = strs[strs.length - 1];
                                values.put("wechatqrticket", wexinid);
                                values.put("add_user", User.get(ParkinglockListActivity.this).getUsername());
                                values.put("version",item.optString("version"));
                                // No sharedstatus means share_type false with the sharing user
                                // count as state; otherwise sharedstatus becomes the state with
                                // share_type true, which is what getView and onItemClick read.
                                if (item.isNull("sharedstatus") || item.optString("sharedstatus").equalsIgnoreCase("")) {
                                    values.put("share_type", false);
                                    values.put("share_state", item.optString("sharingusernum"));
                                } else {
                                    values.put("share_state", item.optString("sharedstatus"));
                                    values.put("share_type", true);
                                }

                                // New rows also get jid, RSSI 0 and default buzzer, sensitivity
                                // and tilt settings; existing rows are updated without touching
                                // those, so local settings survive a reload.
                                if (!hasExit(mac)) {
                                    values.put("jid", mac);
                                    values.put("rssi", 0);
                                    values.put("buzzer", false);
                                    values.put("sensit", "low");
                                    values.put("tilt", false);
                                    getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
                                } else {
                                    // Each insert or update fires the observer, so the list
                                    // redraws from the database row by row while a page is being
                                    // stored.
                                    getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
                                }
                            }
                        }

                        // Rows come from the database via the observer; this applies the page
                        // counters and cached records on the main thread and redraws with what
                        // mDevices already holds.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // mToltal follows the latest response even when it has no records.
                                mToltal = total;
                                if (items.size() > 0) {
                                    // Cached records are appended, so pulling the same page twice
                                    // would keep duplicates until the next reset; getDeviceJson
                                    // returns the first match.
                                    if (respPage > mLastPage)
                                        mLastPage = respPage;
                                    mDeviceJsons.addAll(items);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        EmailUtil.sendEmailException("查询故障列表", e);
                    }

                }
            });
        }
    }

    /**
     * Rounds the record count up to whole pages of 10: 20 gives 2, 21 gives 3, and 0 gives 0.
     */
    private int getPageTotal(int t) {
        int total = t / 10;
        if (t % 10 > 0)
            total += 1;
        return total;
    }

    /**
     * True when any database row already has this jid, for any user or type.
     */
    private boolean hasExit(String mac) {
        Cursor c;
        boolean exit = false;
        c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        if (c.moveToNext())
            exit = true;
        c.close();
        return exit;
    }

    /**
     * Returns the first cached server record whose parkinglockcode matches ignoring case, or null
     * when none matches or nothing is cached.
     */
    private JSONObject getDeviceJson(String code) {
        JSONObject json = null;
        if (mDeviceJsons.size() > 0) {
            for (int i = 0; i < mDeviceJsons.size(); i++) {
                if (mDeviceJsons.get(i).optString("parkinglockcode").equalsIgnoreCase(code)) {
                    json = mDeviceJsons.get(i);
                    break;
                }
            }
        }
        return json;
    }


    /**
     * BluetoothControl callback, received only in offline mode where this activity was registered;
     * it re-initialises the control and just prints any error.
     */
    @Override
    public void onServiceNo() {
        try {
            BluetoothControl.getInstance().initBluetoothControl(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the jids of the user's stored locks, closes the cursor, then checks each one with
     * the server; skipped when no username is set.
     */
    private void queryDeviceHasExit() {
        Cursor c;
        List<String> macs = new ArrayList<>();
        if (User.get(this).getUsername() != null) {
            c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=? and type=?", new String[]{User.get(this).getUsername(), "ds"}, null);
            while (c.moveToNext()) {
                macs.add(c.getString(c.getColumnIndex("jid")));
            }
            c.close();
            if (macs.size() > 0) {
                for (int i = 0; i < macs.size(); i++) {
                    hasParkingLockExit(macs.get(i), false);
                }
            }
        }


    }


    /**
     * Checks whether the server still has this lock, in two passes: the first pass (hasRemove
     * false) sends one delete command when the lock is missing and asks again, and the second pass
     * decides whether to clear it locally or remove it on the server.
     */
    private void hasParkingLockExit(final String mac, final boolean hasRemove) {
        if (mIsUserOline) {
            ServiceApi.parkingHasExit(User.get(this).getUserId(), BluetoothUtil.deleteMacColon(mac), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Responses with any code other than 200 are ignored, as are
                                // network failures, so the lock stays as it is.
                                if (json.optInt("code") == 200) {
                                    boolean exit;
                                    // Only exist equal to 1 counts as present; a missing field
                                    // reads as 0 and is treated as absent.
                                    if (json.optInt("exist") == 1) {
                                        exit = true;
                                    } else {
                                        exit = false;
                                    }
                                    // In the first pass a lock the server still has is left alone.
                                    if (!hasRemove) {
                                        if (!exit) {
                                            String msg = "list:del";
                                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                                            // The second request repeats the check before anything
                                            // is deleted locally.
                                            hasParkingLockExit(mac, true);
                                        }
                                    } else {
                                        // The second pass runs inside the runOnUiThread block, so
                                        // its five sends with 200 ms sleeps run on the UI thread.
                                        if (!exit) {
                                            String msg = "list:del";
                                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                                            SystemClock.sleep(200);
                                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                                            SystemClock.sleep(200);
                                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                                            SystemClock.sleep(200);
                                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                                            SystemClock.sleep(200);
                                            LeProxy.getInstance().send(mac, msg.getBytes(), true);
                                            // The server no longer knows the lock, so only the
                                            // local row is deleted; the observer then removes it
                                            // from the list.
                                            removeDeviceForDB(mac);
                                        } else {
                                            // When the recheck finds the lock present, it is
                                            // removed on the server through removeDevice, which on
                                            // success clears the device and the database as well.
                                            removeDevice(mac);
                                        }
                                    }

                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        EmailUtil.sendEmailException("确认车位锁是否存在", e);
                    }
                }
            });
        }
    }

    /**
     * Sends the investor application for a lock whose MAC has no colons; every outcome closes the
     * progress dialog and shows a toast.
     */
    private void applyParkingLockOperator(String mac, String desc) {
        ServiceApi.applyParkingLockOperator(User.get(this).getUserId(), mac, desc, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(ParkinglockListActivity.this.getApplication(), "提交失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            // Code 200 means the application was submitted for review; any other
                            // code shows the server's message.
                            if (json.optInt("code") == 200) {
                                Toast.makeText(ParkinglockListActivity.this.getApplication(), "提交成功，正在审核", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ParkinglockListActivity.this.getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(ParkinglockListActivity.this.getApplication(), "解析异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }


}
