/*
 * Lists the current user's recent login records, address and time, fetched ten per page through
 * ServiceApi.queryLoginRecord. onCreate shows a progress dialog and loads page 1; pull-from-start
 * clears the list and reloads page 1, and pull-from-end asks for page mLastPage + 1 while that is
 * within mToltal. The callback runs its UI work through runOnUiThread and, on failure, success or
 * a parse error, closes the dialog and any running refresh indicator. Replies carry no generation
 * check, so records from every reply are appended to mItem.
 */
package com.dortevex.cloudpark.setting;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LatelyLoginActivity extends BaseActivity{


    private MyProgressDialog mMyProgressDialog;
    private PullToRefreshListView mListView;
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Highest page that has returned records; 0 until the first reply and reset to 1 on
     * pull-from-start.
     */
    private int mLastPage;
    /**
     * Page count from the latest reply's total; 0 until then, so an early pull from the end only
     * closes its indicator.
     */
    private int mToltal;

    /**
     * Rows in arrival order; cleared only by pull-from-start.
     */
    private List<JSONObject> mItem = new ArrayList<JSONObject>();

    private BaseAdapter mListAdapter  = new BaseAdapter() {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_lately_login, null);
                mHolder = new ViewHolder();
                mHolder.positionTextView = (TextView) convertView.findViewById(R.id.positionTextView);
                mHolder.cityTextView = (TextView) convertView.findViewById(R.id.cityTextView);
                mHolder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = getItem(position);
            // Rows are numbered by position from 1, not by any field in the record.
            mHolder.positionTextView.setText((position + 1) + "");
            mHolder.cityTextView.setText(item.optString("address"));
            // DateFormat.format accepts a Number as epoch milliseconds, so the long is formatted
            // directly; a missing logintime reads as 0.
            mHolder.timeTextView.setText(formatDate.format(item.optLong("logintime")));

            return convertView;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lately_login);
        setToolBarTitle(R.string.lately_login_title);
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        mListView.setAdapter(mListAdapter);
        mListView.setMode(Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                case PULL_FROM_START:
                    // Cleared before the request so the reloaded page 1 is not appended after the
                    // old rows.
                    mItem.clear();
                    mListAdapter.notifyDataSetChanged();
                    mLastPage = 0;
                    mLastPage = 1;
                    queryLoginRecord("1");
                    break;

                case PULL_FROM_END:
                    // Example: total 35 gives mToltal 4; with mLastPage 2, "3" is requested and
                    // the reply closes the indicator.
                    if (mLastPage < mToltal) {
                        queryLoginRecord(Integer.toString(mLastPage + 1));
                    } else {
                        // No request is sent in this branch, so no reply will close the indicator;
                        // a one-second timer does it instead.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 1000);
                    }
                    break;

                default:
                    break;
                }
            }
        });
        mListView.setOnPullEventListener(new OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView,
                    State state, Mode direction) {
                switch (refreshView.getCurrentMode()) {
                case PULL_FROM_START:
                    mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                    break;

                case PULL_FROM_END:
                    mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                    break;

                default:
                    break;
                }
            }
        });
        // The first load shows the dialog; later loads from pulls rely on the refresh indicator.
        showDialog();
        queryLoginRecord("1");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showDialog() {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(LatelyLoginActivity.this);
        mMyProgressDialog.setMessage("正在查询");
    }

    /**
     * Called on every callback path, including pulls where no dialog is open, so it does nothing
     * then.
     */
    private void disDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }

    // 查询登录记录
    private void queryLoginRecord(String page) {
        Map<String, String> args = new HashMap<String, String>();
        args.put("userid", User.get(this).getUserId());
        args.put("pagesize", "10");
        // The page size must match the divisor in getPageTotal for mToltal to count the server's
        // pages correctly.
        args.put("page", page);
        ServiceApi.queryLoginRecord(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only the dialog and any running pull indicator are closed here; the list keeps its rows.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disDialog();
                        if (mListView.isRefreshing()) {
                            mListView.onRefreshComplete();
                        }
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // Set on the network thread before the UI runnable, from the reply's total
                    // record count.
                    mToltal = getPageTotal(json.optInt("total"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            JSONArray items = json.optJSONArray("records");
                            if (items != null && items.length() > 0) {
                                int page = json.optInt("page");
                                // mLastPage only moves upward and only for a page that returned
                                // records, so an empty page is requested again on the next pull.
                                if (page > mLastPage) {
                                    mLastPage = page;
                                }
                            }
                            // Records are appended without checking for duplicates; two
                            // overlapping requests for the same page would add its rows twice.
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    mItem.add(items.optJSONObject(i));
                                }
                            }
                            mListAdapter.notifyDataSetChanged();
                            // Closes the indicator only if a pull started this load, so the
                            // initial dialog-driven load is unaffected.
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                            if (mListView.isRefreshing()) {
                                mListView.onRefreshComplete();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rounds up total / 10: 35 gives 3 remainder 5, so 4; 30 gives 3; 0 gives 0.
     */
    private int getPageTotal(int t){
        int total = t / 10;
        if (t % 10 > 0)
            total++;
        return total;
    }

    class ViewHolder {
        TextView positionTextView;
        TextView cityTextView;
        TextView timeTextView;
    }
}
