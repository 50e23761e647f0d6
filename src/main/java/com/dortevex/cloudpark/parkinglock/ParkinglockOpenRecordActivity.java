/*
 * Shows the unlock history of one parking lock in a pull-to-refresh list, loading it from
 * ServiceApi ten records per page. The first page loads when the activity is created. Pulling from
 * the start clears the list and loads page 1 again. Pulling from the end asks for the next page
 * only while pages are left. Network callbacks parse the reply off the main thread, store the page
 * count in mToltal, and post the rest to the UI thread. That UI step adds rows to mItem, moves
 * mLastPage forward, refreshes the adapter and closes the dialog and the refresh indicator.
 */
package com.dortevex.cloudpark.parkinglock;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkinglockOpenRecordActivity extends BaseActivity {
    private PullToRefreshListView mListView;
    /**
     * Records from every page loaded so far, kept in arrival order. Only a pull from the start
     * clears it.
     */
    private List<JSONObject> mItem = new ArrayList<>();
    /**
     * Highest page number the server has returned with at least one record. It is 0 before the
     * first load and after a pull from the start.
     */
    private int mLastPage;
    /**
     * Page count worked out by getPageTotal from the server's "total" record count. It stays 0
     * until the first reply, so a pull from the end before then requests nothing.
     */
    private int mToltal;
    private MyProgressDialog mProgressDialog;
    /**
     * Lock MAC address from the launching intent. Its colons are removed before it is sent to the
     * server.
     */
    private String mMac;
    private BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItem.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHodle mHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_parkinglock_open_record, null);
                mHolder = new ViewHodle();
                mHolder.nameTextView = (TextView) convertView.findViewById(R.id.lockUserOpenRecordNameTextView);
                mHolder.detailTextView = (TextView) convertView.findViewById(R.id.lockUserOpenRecordTimeTextView);
                mHolder.showTime = (TextView) convertView.findViewById(R.id.lockOpenRecordTimestampTextView);
                convertView.setTag(mHolder);
            } else {
                // A recycled row reuses the holder stored in its tag, so the child views are not
                // looked up again.
                mHolder = (ViewHodle) convertView.getTag();
            }

            JSONObject item = getItem(position);
            try {
                // The MAC is shown in upper case with colons put back in.
                mHolder.detailTextView.setText(BluetoothUtil.addMacColon(item.optString("mac").toUpperCase()));
                // unlocktime is in seconds and Date expects milliseconds, so 1500000000 becomes
                // 1500000000000. If unlocktime is missing or not a number, getLong throws. The
                // time and type fields are then left unset for this row and the exception is only
                // logged.
                Date dateDate = new Date(item.getLong("unlocktime") * 1000);
                // Formats with the device's default locale and time zone.
                SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String dates = formatDate.format(dateDate);
                mHolder.showTime.setText(dates);
                mHolder.nameTextView.setText(parseUsersText(item.optInt("unlocktype")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_open_record);
        setToolBarTitle(R.string.parkinglock_open_record_title);

        // This extra holds the lock's MAC address, which loadUserOpenRecord uses.
        mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");

        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
        // BOTH enables pulls from the top and the bottom. The refresh listener below tells them
        // apart.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        // Set a listener to be invoked when the list should be refreshed.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    case PULL_FROM_END:
                        // For example, with mToltal 3 and mLastPage 3 no request is sent. The
                        // indicator is still closed by the delayed task below.
                        if (mLastPage < mToltal) {
                            String pageNum = Integer.toString(mLastPage + 1);
                            loadUserOpenRecord(pageNum);
                        }
                        // hide the refresh indicator after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;
                    case PULL_FROM_START:
                        // The old rows are cleared first so page 1 replaces the list instead of
                        // being added to it. mLastPage is reset so the reply can raise it to 1
                        // again.
                        mItem.clear();
                        mListAdapter.notifyDataSetChanged();
                        mLastPage = 0;
                        loadUserOpenRecord("1");
                        break;
                    default:
                        break;
                }
            }
        });

        // Changes the pull label to match the direction of the current pull.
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
                    default:
                        break;
                }
            }
        });
        showProgressDialog();
        loadUserOpenRecord("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the dialog so it does not stay on screen after the activity.
        dismissProgressDialog();
    }

    public void showProgressDialog() {
        // The previous dialog is closed before a new one is created, so repeated calls leave only
        // one dialog showing.
        dismissProgressDialog();
        mProgressDialog = MyProgressDialog.show(this);
        mProgressDialog.setMessage(getString(R.string.parkinglock_open_get_tip));
    }

    public void dismissProgressDialog() {
        if (null != mProgressDialog) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void loadUserOpenRecord(String page) {
        // The page size "10" must match the divisor in getPageTotal, or the page count will be
        // wrong.
        ServiceApi.getParkinglockOpenLock(BluetoothUtil.deleteMacColon(mMac), "10", page, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp callbacks run off the main thread, so views are only touched inside
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (mListView.isRefreshing())
                            mListView.onRefreshComplete();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // Worked out on the callback thread before the UI step is posted.
                    mToltal = getPageTotal(json.optInt("total"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // A missing "records" array is treated as an empty page.
                            JSONArray item = json.optJSONArray("records");
                            if (item == null)
                                item = new JSONArray();
                            // mLastPage only moves forward, and only when the page has records. An
                            // empty page or an older page number leaves it unchanged.
                            if (item.length() > 0) {
                                int page = json.optInt("page");
                                if (page > mLastPage)
                                    mLastPage = page;
                            }
                            // Records are added to the end. A pull from the start has already
                            // cleared the list, so page 1 starts a fresh list.
                            for (int i = 0; i < item.length(); i++) {
                                mItem.add(item.optJSONObject(i));
                            }
                            mListAdapter.notifyDataSetChanged();
                            if (mListView.isRefreshing())
                                mListView.onRefreshComplete();

                            dismissProgressDialog();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    EmailUtil.sendEmailException("获取开锁记录", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            if (mListView.isRefreshing())
                                mListView.onRefreshComplete();
                        }
                    });
                }
            }
        });
    }

    /**
     * Rounds up when dividing by the page size of 10. For example, 25 gives 2 + 1 = 3, 20 gives 2,
     * and 0 gives 0.
     */
    private int getPageTotal(int t) {
        int total = t / 10;
        if (t % 10 > 0)
            total += 1;
        return total;
    }

    /**
     * Maps codes 0 to 3 to their strings; any other value shows the normal text. getView passes
     * optInt, which returns 0 when the key is missing, so such a record shows the phone-holder
     * text.
     */
    private String parseUsersText(int unlocktype) {
        String message = getString(R.string.parkinglock_open_record_normal);
        switch (unlocktype) {
            case 1:
                message = getString(R.string.parkinglock_open_record_app);
                break;
            case 0:
                message = getString(R.string.parkinglock_open_record_phoneholder);
                break;
            case 2:
                message = getString(R.string.parkinglock_open_record_share);
                break;
            case 3:
                message = getString(R.string.parkinglock_open_record_rf);
                break;
        }
        return message;
    }

    /**
     * Caches the text views of one row so getView can fill them directly.
     */
    class ViewHodle {
        TextView nameTextView;
        TextView detailTextView;
        TextView showTime;
        TextView showData;
    }
}
