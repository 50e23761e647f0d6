/*
 * Shows the signed-in user's devices of type "ym" as a list, loaded from the device content
 * provider. Each row has info, sharing, delete and settings buttons, and tapping the row opens the
 * device screen. upDateView rebuilds mDevices from a query and refreshes the adapter. A content
 * observer reruns it whenever the provider reports a change under the device URI. Deleting asks
 * for confirmation, then calls the server, then sends a Bluetooth message to the device, and
 * finally removes the local rows on the UI thread.
 */
package com.dortevex.cloudpark.phoneholder;

import android.app.AlertDialog;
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

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.AddDeviceActivity;
import com.dortevex.cloudpark.device.DeviceInfoActivity;
import com.dortevex.cloudpark.device.DeviceInfoInActivity;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.parkinglockshare.ParkinglockShareListActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 手机支架 列表
 */
public class PhoneholderListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
   private ListView mListView;
    /**
     * Backing list for mAdapter. It is cleared and refilled only by upDateView, and the adapter
     * reads it by position.
     */
    private List<Device> mDevices = new ArrayList<>();
    /**
     * Set by showDialog and dismissed by disDialog. It stays null until the first delete starts.
     */
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phoneholder_list);
        setToolBarTitle(R.string.phoneholder_list_title);//标题
        setRightButtonResource(R.drawable.ic_add_icon);//右侧添加按钮

        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Loads the list once before the observer is registered, so the screen is filled even if
        // no change is ever reported.
        upDateView();//更新UI
        // Passing true also delivers changes for descendant URIs, such as individual device rows.
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);//注册设备变化监听
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // disDialog catches the exception thrown when no dialog was ever created, so this call is
        // harmless before any delete.
        disDialog();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        //点击+号，进入添加设备界面
        Intent it = new Intent(this, AddDeviceActivity.class);
        it.putExtra("com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE", false);
        startActivity(it);

    }
    /**
     * The Handler is created while the activity is being constructed on the main thread, so
     * onChange runs there and mDevices is only changed on the UI thread.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();//变化更新UI
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the Device objects in mDevices, so the cast matches what getItem
        // returns.
        Device  de = (Device) parent.getAdapter().getItem(position);
        Intent it = new Intent(PhoneholderListActivity.this, PhoneholderActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", de.getJid());
        startActivity(it);

    }

    public void onLanguageClick(View v)
    {
        startActivity(new Intent(PhoneholderListActivity.this, PhoneHolderLanguageActivity.class));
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
            // Row ids are just positions. No stable device id is exposed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            if (convertView == null) {
                // Inflates without a parent, so the item root's layout params are not applied from
                // the ListView.
                convertView = getLayoutInflater().inflate(R.layout.item_phoneholder_list, null);
                vh = new ViewHolder();
                vh.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                vh.macTextView = (TextView) convertView.findViewById(R.id.macTextView);
                vh.rssiTextView = (TextView) convertView.findViewById(R.id.rssiTextView);
                vh.ownerTextView = (TextView) convertView.findViewById(R.id.ownerTextView);
                vh.stateImageView = (ImageView) convertView.findViewById(R.id.stateImageView);

                vh.infoRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.infoRelativeLayout);
                vh.relationRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.relationRelativeLayout);
                vh.deleteRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.deleteRelativeLayout);
                vh.settingRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.settingRelativeLayout);
                convertView.setTag(vh);
            } else {
                // A recycled row reuses its cached child views. Every field below is set again, so
                // no value from the previous device is left behind.
                vh = (ViewHolder) convertView.getTag();
            }
            Device de = mDevices.get(position);
            vh.stateImageView.setBackgroundResource(de.isOnline()?R.drawable.ic_device_phone_holder_online:R.drawable.ic_device_phone_holder_offline);
            vh.nameTextView.setText(de.getName());
            // The host field carries the value read from the "rssi" column in upDateView, shown
            // with a "dbm" suffix.
            vh.rssiTextView.setText(de.getHost() + "dbm");
            // The jid holds the device MAC, shown with its colons removed.
            vh.macTextView.setText(BluetoothUtil.deleteMacColon(de.getJid()));
            vh.ownerTextView.setText(de.isOwner() ? getString(R.string.phoneholder_list_has_owner_user) : getString(R.string.phoneholder_list_no_owner_user));
            // The settings button is hidden for model "m2s", compared case-insensitively, and
            // shown for every other model.
            vh.settingRelativeLayout.setVisibility(de.getModel().equalsIgnoreCase("m2s")?View.GONE:View.VISIBLE);
            // Each button is tagged with this row's Device so the shared listeners can tell which
            // device was tapped. The tags are reset on every bind because row views are recycled.
            vh.infoRelativeLayout.setTag(de);
            vh.infoRelativeLayout.setOnClickListener(mInfoClickListener);
            vh.relationRelativeLayout.setTag(de);
            vh.relationRelativeLayout.setOnClickListener(mRelationClickListener);
            vh.deleteRelativeLayout.setTag(de);
            vh.deleteRelativeLayout.setOnClickListener(mDeleteClickListener);
            vh.settingRelativeLayout.setTag(de);
            vh.settingRelativeLayout.setOnClickListener(mSettingClickListener);
            return convertView;
        }
    };
    private View.OnClickListener mInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Device de = (Device) v.getTag();
            Intent it;
            // Devices of model "m2s" open DeviceInfoInActivity, and all other models open
            // DeviceInfoActivity.
            if (de.getModel().equalsIgnoreCase("m2s")) {
                it = new Intent(PhoneholderListActivity.this, DeviceInfoInActivity.class);
            } else {
                it = new Intent(PhoneholderListActivity.this, DeviceInfoActivity.class);
            }
            it.putExtra("com.dortevex.EXTRA_JID", de.getJid());
            it.putExtra("com.dortevex.EXTRA_ADD_BLUETOOTH_TYPE", false);
            it.putExtra("com.dortevex.EXTRA_HAS_OFFLINE", true);
            startActivity(it);

        }
    };
    private View.OnClickListener mRelationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Device de = (Device) v.getTag();
            Intent  it = new Intent(PhoneholderListActivity.this, ParkinglockShareListActivity.class);
            it.putExtra("com.dortevex.EXTRA_JID", de.getJid());
            startActivity(it);

        }
    };
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Device de = (Device) v.getTag();
            // Values are copied into final locals so the dialog's callback can use them after this
            // method returns.
            final String mac = de.getJid();
            final boolean owner = de.isOwner();
            new AlertDialog.Builder(PhoneholderListActivity.this).setTitle(R.string.parkinglock_list_activity_remove_tip).setMessage(R.string.parkinglock_list_activity_remove_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown before the asynchronous request starts.
                            // The failure, error and non-200 paths of removeDevice dismiss it, and
                            // on success removeDeviceForDB dismisses it.
                            showDialog();
                            removeDevice(mac, owner);//删除设备

                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();


        }
    };
    private View.OnClickListener mSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Device de = (Device) v.getTag();
            Intent it = new Intent(PhoneholderListActivity.this, PhoneholderSettingActivity.class);
            it.putExtra("com.dortevex.EXTRA_JID", de.getJid());
            startActivity(it);

        }
    };

    private void upDateView() {

        try {
            // Selects rows where add_user equals the current username and type is "ym". For
            // example, user "u1" gets only the "ym" devices that "u1" added.
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=? and type=?", new String[]{User.get(this).getUsername(), "ym"}, null);
            mDevices.clear();
            // Each cursor row becomes one new Device, so the list mirrors the query result in
            // provider order.
            while (c.moveToNext()) {
                Device de = new Device();
                de.setName(c.getString(c.getColumnIndex("name")));
                de.setJid(c.getString(c.getColumnIndex("jid")));
                // Only a stored 1 counts as true. Any other integer means not owner, and the same
                // rule applies to online.
                de.setOwner(c.getInt(c.getColumnIndex("owner")) == 1);
                de.setOnline(c.getInt(c.getColumnIndex("online")) == 1);
                de.setHost(c.getString(c.getColumnIndex("rssi")));
                de.setBindid(c.getString(c.getColumnIndex("bindid")));
                de.setModel(c.getString(c.getColumnIndex("model")));
                de.setCode(c.getString(c.getColumnIndex("parkinglockcode")));
                mDevices.add(de);
            }
            c.close();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();

    }


    private void showDialog() {
        // Each delete creates a fresh dialog and overwrites the reference, so disDialog acts only
        // on the latest one.
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.parkinglock_list_activity_remove_device));
    }

    private void disDialog() {
        try {
            mMyProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void removeDevice(final String mac, final boolean owner) {
        // OkHttp runs these callbacks on a background thread, so every UI step is posted with
        // runOnUiThread.
        ServiceApi.removePhoneHolder(User.get(this).getUserId(), BluetoothUtil.deleteMacColon(mac), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        Toast.makeText(getApplication(), R.string.parkinglock_list_activity_remove_fail_network, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // optInt returns 0 when "code" is absent, so a response without a code takes
                    // the error branch.
                    if (json.optInt("code") == 200) {
                        String msg;
                        // An owner sends "list:del". A non-owner sends "cle:" plus their username,
                        // for example "cle:u1" for user "u1".
                        if (owner) {
                            msg = "list:del";
                        } else {
                            msg = "cle:" + User.get(PhoneholderListActivity.this).getUsername();
                        }
                        // The same message is sent five times with 200 ms sleeps between sends,
                        // which blocks this callback thread for about 800 ms before the local
                        // removal is posted.
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                        SystemClock.sleep(200);
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                        SystemClock.sleep(200);
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                        SystemClock.sleep(200);
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                        SystemClock.sleep(200);
                        LeProxy.getInstance().send(mac, msg.getBytes(), true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Local rows are removed only after the server confirmed the
                                // delete and the Bluetooth sends were issued.
                                removeDeviceForDB(mac);
                            }
                        });


                    } else {
                        // The server's own message text is shown to the user. It is read here, off
                        // the UI thread, and captured in a final variable.
                        final String message = json.optString("message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                                Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Covers a body that is not JSON as well as failures while sending. The
                    // exception is reported through EmailUtil and a generic failure toast is
                    // shown.
                    e.printStackTrace();
                    EmailUtil.sendEmailException("删除魔夹", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            Toast.makeText(getApplication(), R.string.parkinglock_list_activity_remove_fail, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        });
    }

    private void removeDeviceForDB(String mac) {
        try {
            // Turns off auto-connect for this MAC before its device row is deleted.
            LeProxy.getInstance().setAutoConnect(mac, false);//设置为手动连接
            getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[]{mac});//删除设备
            // The relation row for this device and user is deleted only when a lookup finds at
            // least one.
            if (hasRelationExit(mac)) {
                getContentResolver().delete(DeviceMetaData.CONTENT_RELATION_URI, "jid=? and add_user=?", new String[]{mac, User.get(this).getUsername()});//删除关系
            }
            disDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasRelationExit(String mac) {
        boolean exit = false;
        // Returns true when at least one relation row matches both the MAC and the current
        // username.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_RELATION_URI, null, "jid=? and add_user=?", new String[]{mac, User.get(this).getUsername()}, null);
        if (c.moveToFirst()) {
            exit = true;
        }
        c.close();
        return exit;
    }
    /**
     * Caches one row's child views so getView looks them up once per inflated row instead of on
     * every bind.
     */
    class ViewHolder {
        TextView nameTextView;
        TextView rssiTextView;
        TextView macTextView;
        TextView ownerTextView;
        ImageView stateImageView;

        RelativeLayout infoRelativeLayout;
        RelativeLayout relationRelativeLayout;
        RelativeLayout deleteRelativeLayout;
        RelativeLayout settingRelativeLayout;
    }
}
