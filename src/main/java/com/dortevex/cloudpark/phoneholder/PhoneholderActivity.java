/*
 * Shows one phone-holder device, found in the DeviceMetaData provider by the jid extra, with the
 * parking locks the current user linked to it, and lets the user add or unlink locks, save a
 * location, or start walking navigation to the device. onCreate turns the jid into a row URI and
 * finishes if there is no such row. upStatus reads online, model, owner and name from that row,
 * and a content observer reruns it on every change. The lock list is reloaded in onResume and
 * after each successful unlink. Navigation starts a one-shot location fix, waits two seconds on
 * mHandler, then passes the phone's position and the device's stored coordinates to an external
 * map app.
 */
package com.dortevex.cloudpark.phoneholder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.LocationUtil;
import com.dortevex.cloudpark.widget.ActionSheet;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PhoneholderActivity extends BaseActivity implements AdapterView.OnItemClickListener, LocationUtil.SaveLocationListener {
    /**
     * Locks shown above the trailing row, rebuilt by getLockList; the adapter always reports one
     * more row than this list holds.
     */
    private List<Bundle> mLockList = new ArrayList<Bundle>();
    private User mUser;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Device jid from the intent; used as the key of the device row and as the rgroup value that
     * marks its linked locks.
     */
    private String mJid;
    private LocationClient mLocationClient;
    /**
     * Main-thread handler for the delayed dialog dismissal and mNavRunnable; onDestroy clears
     * both.
     */
    private Handler mHandler = new Handler();
    /**
     * Chosen in selsetorNav and read by mNavRunnable to pick which map URI to launch.
     */
    private boolean mIsBaidu;
    private ListView mListView;
    private Uri mDeviceUri;
    private boolean mIsOnline;
    private String mModel;
    /**
     * Set by upStatus from the row's owner column; controls the server query in onResume and
     * whether the trailing row opens the add screen.
     */
    private boolean mIsOwner;
    /**
     * Set only by onCompassClick, so isLocationSuccess reacts only to saves the user asked for;
     * the first callback clears it.
     */
    private boolean isUserLocation;
    private BDLocation mLocation;
    /**
     * -1 marks "no fix yet"; mNavRunnable treats a pair still at -1 as a failed location.
     */
    private double mLongitude = -1;
    private double mLatitude = -1;
    /**
     * Reset by location() and set by mNavRunnable after its launch attempt, so each location()
     * opens a map at most once.
     */
    private boolean isNavigation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phoneholder);
        setToolBarTitle(R.string.phoneholder_title);
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mUser = User.get(this);

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Takes the _id of the first row with this jid; for example _id 7 gives CONTENT_URI/7,
        // which upStatus and the observer use from here on.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
        }
        c.close();
        // Returning here skips the listener, upStatus and observer registration for a device that
        // has no row.
        if (mDeviceUri == null) {
            finish();
            return;
        }

        // Routes results of LocationUtil.saveLocation to isLocationSuccess; onDestroy sets it back
        // to null.
        LocationUtil.setSaveLcationListener(this);
        // Loads owner, model and title once before the observer exists; needs mDeviceUri, which is
        // set above.
        upStatus();
        // notifyForDescendants is false, so only changes to this one row URI trigger upStatus.
        getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsOwner was already filled by upStatus in onCreate, so the first resume uses the row's
        // value.
        if (mIsOwner) {
            UpDataDeviceServiceUtil.queryPhpneHoldeRelationParkinglock(mJid);
        }
        mLockList = getLockList();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending mNavRunnable or delayed dismiss so neither runs after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.stop();
        }
        disDialog();
        LocationUtil.setSaveLcationListener(null);
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }

    public void onSOSClick(View v) {
        Intent it = new Intent(this, PhoneholderSOSListActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(it);
    }

    public void onNavigationClick(View v) {
        // If either location permission is not granted, both are requested with request code 0 and
        // this tap does not start navigation; either rationale answer leads to the same request.
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {//android 6.0申请权限
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            // Permissions are held, so the map app is chosen straight away.
            selsetorNav();
        }
    }

    public void onCompassClick(View v) {
        // The flag must be set before saveLocation so the callback shows the result dialog.
        isUserLocation = true;
        LocationUtil.saveLocation(this, mJid);
    }

    /**
     * Rows are the locks plus one trailing row; for example 3 locks give 4 rows with row 3 as the
     * add row, and 5 locks give 6 rows with row 5 blank.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mLockList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Bundle; callers read mLockList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Views are reused through the holder stored in the tag, so every branch below
                // sets both layouts' visibility to undo an earlier row's state.
                convertView = getLayoutInflater().inflate(R.layout.item_phone_relation_parkinglock, null);
                holder = new ViewHolder();
                holder.emptyLinearLayout = (LinearLayout) convertView.findViewById(R.id.emptyLinearLayout);
                holder.parkinglockLinearLayout = (LinearLayout) convertView.findViewById(R.id.parkinglockLinearLayout);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.macTextView = (TextView) convertView.findViewById(R.id.macTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The last position shows the empty or add layout, or nothing once five locks are
            // linked. Every other position shows the lock at that index.
            if (position == mLockList.size() && mLockList.size() != 5) {
                holder.emptyLinearLayout.setVisibility(View.VISIBLE);
                holder.parkinglockLinearLayout.setVisibility(View.GONE);
            } else if (position == mLockList.size()) {
                holder.emptyLinearLayout.setVisibility(View.GONE);
                holder.parkinglockLinearLayout.setVisibility(View.GONE);
            } else {
                holder.emptyLinearLayout.setVisibility(View.GONE);
                holder.parkinglockLinearLayout.setVisibility(View.VISIBLE);
                Bundle device = mLockList.get(position);
                holder.nameTextView.setText(device.getString("name"));
                // The lock's parkinglockcode is what fills the second text view.
                holder.macTextView.setText(device.getString("parkinglockcode"));
            }

            return convertView;
        }
    };

    class ViewHolder {
        LinearLayout emptyLinearLayout;
        LinearLayout parkinglockLinearLayout;
        TextView nameTextView;
        TextView macTextView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The trailing row is handled here even when it is blank at five locks.
        if (position == mLockList.size()) {
            if (mIsOwner) {
                Intent it = new Intent(this, PhoneholderRelationParkinglockActivity.class);
                it.putExtra("com.dortevex.EXTRA_JID", mJid);
                startActivity(it);
            } else {
                Toast.makeText(getApplication(), "不是魔夹主用户，没有权限添加", Toast.LENGTH_SHORT).show();
            }
        } else if (position < mLockList.size()) {
            // The lock's jid is captured now and later passed as the mac argument of
            // removeRelationParkinglock.
            final String jid = mLockList.get(position).getString("jid");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.phoneholder_delete_linked_parkinglock)
                    .setMessage(R.string.phoneholder_delete_linked_parkinglock_mag)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            removeRelationParkinglock(jid);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

    }

    /**
     * Built on the main thread, so onChange runs on the UI thread; upStatus may finish the
     * activity if the row has been deleted.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upStatus();
        }
    };

    @Override
    public void isLocationSuccess(boolean location, double longitude, double latitude) {
        if (isUserLocation) {
            isUserLocation = false;
            if (location) {
                showDialog("定位成功");
                setDialogImage(R.drawable.ic_add_device_success_icon);
                delayedDisDialog();
                // Converted by bd_encrypt; index 0 is sent as longitude and index 1 as latitude,
                // both as strings.
                double[] ll = BluetoothUtil.bd_encrypt(longitude, latitude);
                upDataLocation(ll[0] + "", ll[1] + "");
            } else {
                showDialog("定位失败");
                setDialogImage(R.drawable.ic_add_device_error_icon);
                delayedDisDialog();
            }
        }
    }

    /**
     * Stops the dialog's message animation and swaps in a result icon; no effect if no dialog was
     * ever shown.
     */
    private void setDialogImage(int resId) {
        if (mMyProgressDialog != null) {
            mMyProgressDialog.setMessageRunnable(false);
            mMyProgressDialog.setIcon(resId);
        }
    }

    private void delayedDisDialog() {
        // Leaves the result icon visible for 1000 ms before closing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disDialog();
            }
        }, 1000);
    }

    private void showDialog(String msg) {
        // Each call shows a new dialog and keeps only the newest in mMyProgressDialog, which
        // setDialogImage and disDialog act on.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }

    private void disDialog() {
        // Does nothing when no dialog was shown or it has already closed.
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    private void upStatus() {
        // Re-reads the device row; an empty cursor means the device was removed, so the screen
        // closes.
        Cursor c = getContentResolver().query(mDeviceUri, null, null, null, null);
        if (c.moveToFirst()) {
            mIsOnline = c.getInt(c.getColumnIndex("online")) == 1;
            String name = c.getString(c.getColumnIndex("name"));
            mModel = c.getString(c.getColumnIndex("model"));
            mIsOwner = (c.getInt(c.getColumnIndex("owner")) == 1);
            setTitle(name);
            // Read from the row but not used further here.
            long parkingTime = c.getLong(c.getColumnIndex("parking_time"));
        } else {
            finish();
        }
        c.close();
    }

    private List<Bundle> getLockList() {
        List<Bundle> list = new ArrayList<Bundle>();
        // Linked locks are the rows whose rgroup equals this device's jid and whose add_user is
        // the current username; a fresh list is returned each call.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "rgroup=? and add_user=?",
                new String[]{mJid, User.get(this).getUsername()}, null);
        Bundle info = null;
        while (c.moveToNext()) {
            info = new Bundle();
            info.putString("jid", c.getString(c.getColumnIndex("jid")));
            info.putString("type", c.getString(c.getColumnIndex("type")));
            info.putString("name", c.getString(c.getColumnIndex("name")));
            info.putString("address", c.getString(c.getColumnIndex("address")));
            info.putString("parkinglockcode", c.getString(c.getColumnIndex("parkinglockcode")));
            list.add(info);
        }
        c.close();
        return list;
    }

    private void removeRelationParkinglock(final String mac) {
        // Both ids go through deleteMacColon before sending; OkHttp callbacks run off the main
        // thread, so all UI work is posted with runOnUiThread.
        ServiceApi.removeRelationParkinglock(BluetoothUtil.deleteMacColon(mJid), BluetoothUtil.deleteMacColon(mac), User.get(this).getUserId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), R.string.phoneholder_relation_fail_network, Toast.LENGTH_SHORT).show();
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
                            // Code 200 unlinks locally and reloads the list; any other code shows
                            // the server's message.
                            if (json.optInt("code") == 200) {
                                updateDBToUnRelation(mac);
                                mLockList = getLockList();
                                mAdapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("取消车位锁关联", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplication(), R.string.phoneholder_relation_fail_value, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private void updateDBToUnRelation(String mac) {
        ContentValues values = new ContentValues();
        // Writes the string "null" into rgroup, so the lock no longer matches rgroup=mJid and
        // drops out of getLockList.
        values.put("rgroup", "null");
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});

        // Then tells the phone holder over LeProxy: "del:" followed by the lock jid with colons
        // removed.
        String msg = "del:" + BluetoothUtil.deleteMacColon(mac);
        LeProxy.getInstance().send(mJid, msg.getBytes(), true);
    }

    private void selsetorNav() {
        // Each menu item checks that its map app is installed with OrderUtil.isAvilible and only
        // then records the choice and starts location().
        ActionSheet actionSheet = new ActionSheet(this);
        actionSheet.addMenuItem(R.string.bespeak_order_bespeak_baidu_map, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OrderUtil.isAvilible(PhoneholderActivity.this, "com.baidu.BaiduMap")) {
                    Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_install_baidu_map, Toast.LENGTH_SHORT).show();
                } else {
                    mIsBaidu = true;
                    location();
                }

            }
        });
        actionSheet.addMenuItem(R.string.bespeak_order_bespeak_gad_map, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OrderUtil.isAvilible(PhoneholderActivity.this, "com.autonavi.minimap")) {
                    Toast.makeText(getApplication(), R.string.bespeak_order_bespeak_install_gad_map, Toast.LENGTH_SHORT).show();
                } else {
                    mIsBaidu = false;
                    location();
                }
            }
        });
        actionSheet.show();
    }

    private BDLocationListener mLocationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix leaves the coordinates from getGPS or an earlier fix in place.
            mLocation = location;
            if (mLocation != null) {
                mLongitude = location.getLongitude();
                mLatitude = location.getLatitude();
            }
        }

    };

    /**
     * Stops any earlier client first so only one listener is registered, then asks for a single
     * fix (scan span 0) in bd09ll coordinates.
     */
    private void location() {//开始定位
        isNavigation = false;
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(mLocationListener);
            mLocationClient.stop();
        }
        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(mLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");//设置坐标类型
        option.setScanSpan(0);//设置定位一次
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
        // Fills the coordinates right away from LocationUtil.getGPS in case the fix has not
        // arrived when mNavRunnable runs; a later fix overwrites them.
        getGPS();
        // After 2000 ms mNavRunnable uses whatever coordinates exist by then.
        mHandler.postDelayed(mNavRunnable, 2000);
    }

    private void getGPS() {
        LatLng ll = LocationUtil.getGPS(this);
        if (ll != null) {
            mLongitude = ll.longitude;
            mLatitude = ll.latitude;
        }
    }

    private Runnable mNavRunnable = new Runnable() {

        @Override
        public void run() {
            // Both values still at -1 means neither getGPS nor the listener produced a position.
            if (mLatitude != -1 && mLongitude != -1) {
                // The destination is the device row's stored coordinates; they stay -1 if the row
                // is missing.
                double mFinalLongitude = -1, mFinalLatitude = -1;
                Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
                if (c.moveToFirst()) {
                    mFinalLongitude = c.getDouble(c.getColumnIndex("longitude"));
                    mFinalLatitude = c.getDouble(c.getColumnIndex("latitude"));
                }
                c.close();
                // Only the pair both at -1 counts as missing coordinates.
                if (mFinalLongitude == -1 && mFinalLatitude == -1) {
                    Toast.makeText(getApplication(), R.string.phoneholder_get_coordinates_fail, Toast.LENGTH_SHORT).show();
                    disDialog();
                } else {
                    if (!isNavigation) {
                        try {
                            if (mIsBaidu) {
                                Intent intent = new Intent();
                                // Baidu map URI with origin and destination as latitude,longitude
                                // and walking mode.
                                intent.setData(Uri.parse("baidumap://map/direction?origin=" + mLatitude + "," + mLongitude + "&destination=" + mFinalLatitude + "," + mFinalLongitude + "&mode=walking"));
                                startActivity(intent);
                            } else {
                                // The destination goes through bdToGaoDe; index 1 becomes dlat and
                                // index 0 dlon in the URI.
                                double[] ll = LocationUtil.bdToGaoDe(mFinalLatitude, mFinalLongitude);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.setData(Uri.parse("amapuri://route/plan/?sid=BGVIS1&did=BGVIS2&dlat=" + ll[1] + "&dlon=" + ll[0] + "&dname=我的爱车&dev=0&t=2"));
                                intent.setPackage("com.autonavi.minimap");
                                startActivity(intent);
                            }
                            disDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                            disDialog();
                        }
                        // Set after the attempt whether or not it succeeded, so a later run of
                        // this runnable does nothing.
                        isNavigation = true;
                    }
                }
            } else {
                disDialog();
                Toast.makeText(getApplication(), R.string.phoneholder_location_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private void upDataLocation(String longitude, String latitude) {
        // Network failure is ignored; on code 200 the record's address is shown as a toast, and
        // other codes show nothing.
        ServiceApi.upDataLocation(longitude, latitude, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    int code = json.optInt("code");
                    if (code == 200) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getApplication(), json.optJSONObject("record").optString("address"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
