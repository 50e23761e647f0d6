/*
 * Lists the current user's devices of type "ds" from the device content provider and lets the user
 * link each one to, or unlink it from, the device whose jid arrives in the intent extra, using one
 * checkbox per row. A change to a checkbox goes through the shared listener to a server request.
 * When the server answers code 200, the row's rgroup column is rewritten and an "add:" or "del:"
 * message is sent through LeProxy to that device. Every outcome, failures included, ends in
 * getList, so the checkboxes are redrawn from what the provider actually stores. mJid is set in
 * onCreate before the first getList, and every later step reads it.
 */
package com.dortevex.cloudpark.phoneholder;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class PhoneholderRelationParkinglockActivity extends BaseActivity {
    /**
     * Jid of the device the rows are linked to. A row counts as linked when its rgroup equals this
     * value, ignoring case. With its colons stripped, it is also sent in both server requests, and
     * it is the LeProxy target.
     */
    private String mJid;

    private ListView mListView;

    /**
     * Rows backing the adapter. getList clears and refills this list, and every network callback
     * reaches it only through runOnUiThread, so the list is only touched on the main thread.
     */
    private List<Device> mDevices = new ArrayList<>();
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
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
            // The row's second line shows the parking lock code, not the jid.
            Device de = mDevices.get(position);
            holder.nameTextView.setText(de.getName());
            holder.macTextView.setText(de.getCode());
            // Detach the listener of a recycled row so setting the state doesn't trigger a request
            holder.relationCheckbox.setOnCheckedChangeListener(null);
            // rgroup holds the jid of the device this row is linked to. Empty, null and the
            // literal text "null" (which updateDBToUnRelation writes) all mean unlinked. Example:
            // rgroup "AA:BB" with mJid "aa:bb" shows the linked name and a ticked box, because
            // equalsIgnoreCase ignores case.
            String group = de.getGroup();
            if (group != null && !group.equalsIgnoreCase("") && !group.equalsIgnoreCase("null")) {
                // Shows the linked device's name by looking up its jid. A jid with no row in the
                // provider shows an empty string.
                holder.relationTextView.setText(getName(group));
                if (group.equalsIgnoreCase(mJid)) {
                    holder.relationCheckbox.setChecked(true);
                } else {
                    holder.relationCheckbox.setChecked(false);
                }
            } else {
                holder.relationTextView.setText(getString(R.string.phoneholder_relation_parkinglock_hsa_no));
                holder.relationCheckbox.setChecked(false);
            }
            // The tag lets the single shared listener know which device's box changed.
            holder.relationCheckbox.setTag(de);
            // The listener is attached again only after the state is set, so only user taps reach
            // it.
            holder.relationCheckbox.setOnCheckedChangeListener(onChangeRelationClickListener);
            return convertView;
        }
    };

    /**
     * Shared by all rows: ticking sends a link request and clearing sends an unlink request. The
     * box shows the new state at once, but the final state comes from the getList that follows
     * each answer.
     */
    private CompoundButton.OnCheckedChangeListener onChangeRelationClickListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            Device de = (Device) buttonView.getTag();
            // The device's jid is what the rest of this class calls mac.
            String mac = de.getJid();
            if (isChecked) {
                relationParkinglock(mac);
            } else {
                removeRelationParkinglock(mac);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_honder_relation_parking_lock);
        setToolBarTitle(R.string.phoneholder_relation_parkinglock_title);
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        getList();
    }

    /**
     * Queries the provider for rows whose add_user is the current username and whose type is "ds",
     * rebuilds mDevices from each row and refreshes the adapter. Any exception is only printed,
     * and the list keeps whatever it held at that point.
     */
    private void getList() {
        try {
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI,
                    null,
                    "add_user=? and type=?",
                    new String[]{User.get(this).getUsername(), "ds"}, null);
            mDevices.clear();
            while (c.moveToNext()) {
                Device de = new Device();
                de.setName(c.getString(c.getColumnIndex("name")));
                de.setJid(c.getString(c.getColumnIndex("jid")));
                // A stored 1 means true, and any other integer means false. The same rule applies
                // to online on the next line.
                de.setOwner(c.getInt(c.getColumnIndex("owner")) == 1);
                de.setOnline(c.getInt(c.getColumnIndex("online")) == 1 ? true : false);
                de.setHost(c.getString(c.getColumnIndex("rssi")));
                de.setBindid(c.getString(c.getColumnIndex("bindid")));
                de.setModel(c.getString(c.getColumnIndex("model")));
                de.setCode(c.getString(c.getColumnIndex("parkinglockcode")));
                de.setGroup(c.getString(c.getColumnIndex("rgroup")));
                de.setCode(c.getString(c.getColumnIndex("parkinglockcode")));
                mDevices.add(de);
            }
            mAdapter.notifyDataSetChanged();
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the name column of the first row whose jid matches, or "" when nothing matches.
     */
    private String getName(String mac) {
        String name = "";
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI,
                null, "jid=?",
                new String[]{mac}, null);
        if (c.moveToFirst()) {
            name = c.getString(c.getColumnIndex("name"));
        }
        c.close();
        return name;

    }

    /**
     * Records the link locally by writing mJid into the rgroup of the row whose jid is mac. It
     * then sends "add:" followed by deleteMacColon(mac) to mJid through LeProxy. Callers run this
     * only after the server accepted the link.
     */
    private void updateDBToRelation(String mac) {
        ContentValues values = new ContentValues();
        values.put("rgroup", mJid);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values,
                "jid=?", new String[]{mac});
        String msg = "add:" + BluetoothUtil.deleteMacColon(mac);
        LeProxy.getInstance().send(mJid, msg.getBytes(), true);
    }

    /**
     * Writes the literal text "null", which getView reads as unlinked, then sends "del:" followed
     * by the stripped mac to mJid.
     */
    private void updateDBToUnRelation(String mac) {
        ContentValues values = new ContentValues();
        values.put("rgroup", "null");
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values,
                "jid=?", new String[]{mac});
        String msg = "del:" + BluetoothUtil.deleteMacColon(mac);
        LeProxy.getInstance().send(mJid, msg.getBytes(), true);
    }

    /**
     * Caches a row's views in its tag so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView nameTextView;
        TextView macTextView;
        TextView relationTextView;
        CheckBox relationCheckbox;
    }

    /**
     * Asks the server to link mac to mJid, sending both with colons stripped together with the
     * user id. OkHttp calls back on a background thread, so provider writes, list reloads and
     * toasts are posted with runOnUiThread.
     */
    private void relationParkinglock(final String mac) {
        ServiceApi.phoneholderRelationParkinglock(BluetoothUtil.deleteMacColon(mJid),
                BluetoothUtil.deleteMacColon(mac),
                User.get(this).getUserId(), new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The provider was not changed, so reloading clears the box the
                                // user just ticked, and the toast explains why.
                                getList();
                                Toast.makeText(getApplication(),
                                        R.string.phoneholder_relation_fail_network,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        try {
                            // The body is read and parsed on the callback thread. A body that is
                            // not valid JSON goes to the catch below.
                            final JSONObject json = new JSONObject(response.body().string());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only code 200 counts as success. The provider is updated
                                    // before the reload, so the row comes back ticked and shows
                                    // the linked name. Any other code reverts the row and shows
                                    // the server's message.
                                    if (json.optInt("code") == 200) {
                                        updateDBToRelation(mac);
                                        getList();
                                    } else {
                                        getList();
                                        Toast.makeText(getApplication(),
                                                json.optString("message"), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reports the exception through EmailUtil under a fixed label, then
                            // reverts the row and shows the value-error toast.
                            EmailUtil.sendEmailException("小魔夹关联车位锁", e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getList();
                                            Toast.makeText(getApplication(),
                                                    R.string.phoneholder_relation_fail_value,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }

                    }
                });
    }

    /**
     * Mirror of relationParkinglock for unlinking: the same identifiers and the same handling of
     * each outcome. On code 200 it clears rgroup through updateDBToUnRelation before reloading.
     */
    private void removeRelationParkinglock(final String mac) {
        ServiceApi.removeRelationParkinglock(BluetoothUtil.deleteMacColon(mJid),
                BluetoothUtil.deleteMacColon(mac),
                User.get(this).getUserId(), new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The provider still holds the link, so the reload ticks the box
                                // again.
                                getList();
                                Toast.makeText(getApplication(),
                                        R.string.phoneholder_relation_fail_network,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException {

                        try {
                            final JSONObject json = new JSONObject(response.body().string());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (json.optInt("code") == 200) {
                                        // Clears the stored link and sends "del:" before the
                                        // reload, so the row comes back unticked with no linked
                                        // name.
                                        updateDBToUnRelation(mac);
                                        getList();
                                    } else {
                                        getList();
                                        Toast.makeText(getApplication(),
                                                json.optString("message"), Toast.LENGTH_SHORT)
                                                .show();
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
                                            getList();
                                            Toast.makeText(getApplication(),
                                                    R.string.phoneholder_relation_fail_value,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
    }

}
