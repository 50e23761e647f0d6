/*
 * Lists the parking lock shares given to the current user. How it works depends on a boolean
 * intent extra. When the extra is true, each resume fetches the shares from ServiceApi, rewrites
 * the local share content provider table from them and shows the server records. When it is false,
 * the rows are built from that local table, filtered by the current username. Tapping a row while
 * online queries the server again. The control screen opens only if the tapped sid is found there
 * with status 1. Tapping a row offline opens it only if the local row has use_time of at least 1.
 * Row data is shared through mShareList, and the server reply and the offline check are linked by
 * the colon-separated, upper-case MAC stored in the "jid" column.
 */
package com.dortevex.cloudpark.parkinglockshare;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkinglockMyShareListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private MyProgressDialog mMyProgressDialog;
    /**
     * Rows behind the adapter. They are either server records or JSON objects built by getDBValue
     * with the same keys.
     */
    private List<JSONObject> mShareList = new ArrayList<>();
    /**
     * Picks the path. When true, data comes from the server and the local table is rewritten. When
     * false, data is read from the local table only.
     */
    private boolean mIsUserOnline;
    /**
     * Shared by all rows. creationtime is formatted as epoch milliseconds.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mShareList.size();
        }

        @Override
        public Object getItem(int position) {
            return mShareList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_my_share_list, null);
                holder = new ViewHolder();
                holder.macTextView = (TextView) convertView.findViewById(R.id.macTextView);
                holder.phoneTextView = (TextView) convertView.findViewById(R.id.phoneTextView);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.timeLengthTextView = (TextView) convertView.findViewById(R.id.timeLengthTextView);
                holder.shareSwitch = (CheckBox) convertView.findViewById(R.id.shareSwitch);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject item = mShareList.get(position);
            // getDBValue does not set parkinglockcode, so rows built from the local table show an
            // empty string here.
            holder.macTextView.setText(item.optString("parkinglockcode"));
            holder.phoneTextView.setText(item.optString("masteraccount"));
            holder.nameTextView.setText(item.optString("nickname"));
            // Checked only when status is exactly 1. No listener is attached here, so the box only
            // displays the state.
            holder.shareSwitch.setChecked((item.optInt("status") == 1));
            // optLong returns 0 for a missing value, so such a row shows the date of the epoch
            // start.
            holder.timeLengthTextView.setText(formatDate.format(item.optLong("creationtime")));
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_my_share_list);
        setToolBarTitle(R.string.parkinglock_my_share_list_title);
        // Defaults to false when the extra is missing, which selects the local-table path.
        mIsUserOnline = getIntent().getBooleanExtra("com.dortevex.EXTRA_HAS_OFFLINE", false);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the list also refreshes when the user returns from the
        // control screen.
        if (mIsUserOnline) {
            queryShareList();
        } else {
            getDBValue();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disDialog();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
        // MAC without colons, as the server sends it. getDBValue stores it in the same form, so
        // both paths can send it upper-cased as EXTRA_JID.
        final String jid = item.optString("parkinglockmac");
        if (mIsUserOnline) {
            showDialog();
            final String sid = item.optString("sid");
            // Fetches the whole share list again, so the decision uses the server's current state
            // and not the row on screen.
            ServiceApi.queryParkinglockMyShare(User.get(this).getUserId(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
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
                                boolean result = false;
                                boolean hasExit = false;
                                // The list shown is also replaced by the fresh server records.
                                mShareList.clear();
                                JSONArray jsonArray = json.optJSONArray("records");
                                if (null != jsonArray && jsonArray.length() > 0) {
                                    int len = jsonArray.length();
                                    for (int i = 0; i < len; i++) {
                                        mShareList.add(jsonArray.optJSONObject(i));
                                        // The sid is matched ignoring case. If several records
                                        // match, the last match decides the result.
                                        if (jsonArray.optJSONObject(i).optString("sid").equalsIgnoreCase(sid)) {
                                            hasExit = true;
                                            if (jsonArray.optJSONObject(i).optInt("status") == 1) {
                                                result = true;
                                            } else
                                                result = false;
                                        }
                                    }

                                    disDialog();
                                    // For example, a match with status 0 gives result false and
                                    // shows the no-control message. No match shows the not-found
                                    // message.
                                    if (result && hasExit) {
                                        Intent it = new Intent(ParkinglockMyShareListActivity.this, ParkinglockShareControlActivity.class);
                                        it.putExtra("com.dortevex.EXTRA_JID", jid.toUpperCase());
                                        it.putExtra("com.dortevex.EXTRA_HAS_OFFLINE", mIsUserOnline);
                                        startActivity(it);
                                    } else {
                                        if (!hasExit)
                                            Toast.makeText(getApplication(), R.string.parkinglock_my_share_list_share_no_exit, Toast.LENGTH_SHORT).show();
                                        else if (!result)
                                            Toast.makeText(getApplication(), R.string.parkinglock_my_share_list_share_no_control, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // A missing or empty "records" array is treated as the share
                                    // not existing.
                                    disDialog();
                                    Toast.makeText(getApplication(), R.string.parkinglock_my_share_list_share_no_exit, Toast.LENGTH_SHORT).show();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        EmailUtil.sendEmailException("查询我被分享", e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disDialog();
                            }
                        });
                    }
                }
            });
        } else {
            // The lookup key is upper case with colons, the same form queryShareList writes to the
            // jid column.
            if (getShareTimes(BluetoothUtil.addMacColon(jid).toUpperCase())) {
                Intent it = new Intent(this, ParkinglockShareControlActivity.class);
                it.putExtra("com.dortevex.EXTRA_JID", jid.toUpperCase());
                it.putExtra("com.dortevex.EXTRA_HAS_OFFLINE", mIsUserOnline);
                startActivity(it);
            } else {
                // No synced row has use_time of at least 1, so a message is shown instead of
                // opening the control screen.
                Toast.makeText(getApplication(), "请先联网同步一次分享", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showDialog() {
        if (mMyProgressDialog != null) {
            mMyProgressDialog = null;
        }
        // A new dialog is created each time this is called.
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(getString(R.string.parkinglock_my_share_list_share_start));
    }

    private void disDialog() {
        if (mMyProgressDialog != null) {
            if (mMyProgressDialog.isShowing()) {
                mMyProgressDialog.dismiss();
            }
        }
    }

    /**
     * Turns local rows for the current username into JSON with the keys that getView and
     * onItemClick read. The colons are removed from jid so it matches the server's parkinglockmac
     * form.
     */
    private void getDBValue() {
        try {
            mShareList.clear();
            Cursor c = getContentResolver().query(ParkinglockShareMetaData.CONTENT_URI, null, "use_user=?", new String[]{User.get(this).getUsername()}, null);
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("parkinglockmac", BluetoothUtil.deleteMacColon(c.getString(c.getColumnIndex("jid"))));
                obj.put("masteraccount", c.getString(c.getColumnIndex("add_user")));
                obj.put("nickname", c.getString(c.getColumnIndex("nick_name")));
                // add_time is read as a long, although queryShareList stores it from the
                // creationtime string.
                obj.put("creationtime", c.getLong(c.getColumnIndex("add_time")));
                obj.put("status", c.getInt(c.getColumnIndex("status")));
                mShareList.add(obj);
            }
            c.close();
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the first row found for this MAC has use_time of at least 1. If there
     * is no row, it returns false. queryShareList sets use_time to 1 for every share it syncs.
     */
    private boolean getShareTimes(String mac) {
        boolean use = false;
        Cursor c = getContentResolver().query(ParkinglockShareMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        if (c.moveToNext()) {
            if (c.getInt(c.getColumnIndex("use_time")) >= 1) {
                use = true;
            } else {
                use = false;
            }
        }
        c.close();
        return use;
    }

    /**
     * Runs the database writes on the callback thread. Only the list swap is posted to the UI
     * thread.
     */
    private void queryShareList() {
        ServiceApi.queryParkinglockMyShare(User.get(this).getUserId(), new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    final JSONArray jsonArray = json.optJSONArray("records");
                    final List<JSONObject> list = new ArrayList<>();
                    // The null selection deletes every row in the table, including rows for other
                    // usernames. After this only the shares in this reply remain.
                    getContentResolver().delete(ParkinglockShareMetaData.CONTENT_URI, null, null);
                    if (jsonArray != null) {
                        if (jsonArray.length() > 0) {
                            int len = jsonArray.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject item = jsonArray.optJSONObject(i);
                                list.add(item);
                                ContentValues values = new ContentValues();
                                values.put("add_time", item.optString("creationtime"));
                                values.put("nick_name", item.optString("nickname"));
                                // Status is stored as the boolean result of status == 1.
                                // getDBValue reads the column back with getInt.
                                values.put("status", (item.optInt("status") == 1));
                                values.put("add_user", item.optString("masteraccount"));
                                values.put("use_user", User.get(ParkinglockMyShareListActivity.this).getUsername());
                                // Set to 1 for each synced share. getShareTimes checks this value
                                // before allowing offline control.
                                values.put("use_time", 1);
                                values.put("password", item.optString("password"));
                                // Stored as upper case with colons, the same key that
                                // getShareTimes and hasExit query.
                                String mac = BluetoothUtil.addMacColon(item.optString("parkinglockmac")).toUpperCase();
                                // The table was cleared above, so this only finds MACs inserted
                                // earlier in this loop. A MAC repeated in one reply updates that
                                // earlier row instead of adding a second one.
                                if (!hasExit(mac)) {
                                    values.put("jid", mac);
                                    getContentResolver().insert(ParkinglockShareMetaData.CONTENT_URI, values);
                                } else {
                                    getContentResolver().update(ParkinglockShareMetaData.CONTENT_URI, values, "jid=?", new String[]{mac});
                                }
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The whole list is replaced on the UI thread. A reply with no records
                            // empties it.
                            mShareList.clear();
                            mShareList.addAll(list);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("查询我被分享", e);
                }
            }
        });
    }

    /**
     * Returns true if any row has this exact jid value.
     */
    private boolean hasExit(String mac) {
        boolean exit = false;
        Cursor c = getContentResolver().query(ParkinglockShareMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        if (c.moveToNext()) {
            exit = true;
        }
        c.close();
        return exit;
    }

    /**
     * Caches the views of one row so getView can fill them directly.
     */
    class ViewHolder {
        TextView phoneTextView;
        TextView nameTextView;
        TextView timeLengthTextView;
        TextView macTextView;
        CheckBox shareSwitch;
    }
}
