/*
 * Shows the current user's applications in a pull-to-refresh list, fetched ten records per page
 * through ServiceApi.queryApplyList. onResume and pull-from-start empty mItems, raise mGeneration
 * and request page 1; pull-from-end asks for the next page only while fewer than mToltal pages are
 * loaded and no next-page request is pending. Network callbacks run off the UI thread, and records
 * are appended inside runOnUiThread only when the generation captured at request time still
 * matches, so replies meant for a list that was since cleared are dropped. The adapter draws each
 * JSONObject in mItems, choosing a label and a colour from its auditstate.
 */
package com.dortevex.cloudpark.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyInfoActivity extends BaseActivity {

    private PullToRefreshListView mListView;

    /**
     * Formats creationtime, which getView wraps in a Date and so reads as milliseconds since the
     * epoch.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Rows in arrival order; cleared in onResume and onRefresh and appended only inside
     * runOnUiThread, so all changes happen on the UI thread.
     */
    private List<JSONObject> mItems  = new ArrayList<JSONObject>();
    /**
     * Set to 1 when page 1 is reloaded and raised to each page that returns records; pull from end
     * requests mLastPage + 1.
     */
    private int mLastPage;
    /**
     * Page count from the latest reply's total via getPageTotal; it stays 0 until the first reply,
     * so a pull from the end before then sends no request.
     */
    private int mToltal;
    /**
     * Raised each time the list is cleared; replies to requests made before that are ignored.
     */
    private int mGeneration;
    /**
     * True while a next-page request is outstanding.
     */
    private volatile boolean mIsLoadingMore;

    /**
     * Renders mItems directly, so every change to mItems is followed by notifyDataSetChanged.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder plate = null;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // for newly inflated rows.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_apply_info, null);

                plate = new ViewHolder();
                plate.typeName = (TextView) convertView.findViewById(R.id.typeName);
                plate.time = (TextView) convertView.findViewById(R.id.time);
                plate.desc = (TextView) convertView.findViewById(R.id.desc);
                plate.state = (TextView) convertView.findViewById(R.id.state);
                plate.stateTip = (TextView) convertView.findViewById(R.id.stateTip);

                convertView.setTag(plate);
            } else {
                plate = (ViewHolder) convertView.getTag();
            }
            JSONObject item = mItems.get(position);
            // A type of "city", in any case, selects one label; any other value, including a
            // missing one, selects the other.
            plate.typeName.setText(item.optString("type").equalsIgnoreCase("city") ? "城市申请" : "角色申请");
            plate.time.setText(formatDate.format(new Date(item.optLong("creationtime"))));
            plate.desc.setText(item.optString("description"));
            // auditstate 0 is red, 1 is opaque green (ARGB 0xff669900) and anything else is black;
            // optInt returns 0 for a missing field, so such a record shows as state 0.
            plate.state.setTextColor(item.optInt("auditstate") == 0 ? Color.RED : item.optInt("auditstate") == 1 ? 0xff669900 : Color.BLACK);
            plate.state.setText(item.optInt("auditstate") == 0 ? "申核中" : item.optInt("auditstate") == 1 ? "已通过" : "已驳回");
            // Only the colour of stateTip is set here, so it always matches the state text colour.
            plate.stateTip.setTextColor(item.optInt("auditstate") == 0 ? Color.RED : item.optInt("auditstate") == 1 ? 0xff669900 : Color.BLACK);
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle("申请信息");
        setContentView(R.layout.activity_apply_info);
        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // BOTH turns on pull-from-start and pull-from-end, which onRefresh tells apart through
        // getCurrentMode.
        mListView.setMode(Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                case PULL_FROM_START:
                    mLastPage = 0;
                    mLastPage = 1;
                    mGeneration++;
                    mItems.clear();
                    mAdapter.notifyDataSetChanged();
                    queryApplyList("1");
                    // The indicator is closed by a 2-second timer, not by the reply, so it can
                    // close before the records arrive.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.onRefreshComplete();
                        }
                    }, 2000);
                    break;

                case PULL_FROM_END:
                    // Example: total 25 gives mToltal 3; with pages 1 and 2 loaded, mLastPage is 2
                    // and "3" is requested; after page 3 arrives, mLastPage equals mToltal and
                    // further pulls send nothing.
                    if (mLastPage < mToltal && !mIsLoadingMore) {
                        mIsLoadingMore = true;
                        queryApplyList(Integer.toString(mLastPage + 1));
                    }
                    // Runs whether or not a request was sent, so a pull at the last page still
                    // closes its indicator.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.onRefreshComplete();
                        }
                    }, 2000);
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
                // Swaps the pull label to match the direction the user is pulling.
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so each visit reloads from page 1; raising the
        // generation first makes any reply still in flight get discarded.
        mGeneration++;
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        mLastPage = 1;
        queryApplyList("1");
    }

    // 查询申请记录
    private void queryApplyList(String page) {
        Map<String, String> args = new HashMap<String, String>();
        // Captured now and compared on the UI thread to decide whether this reply still belongs to
        // the current list.
        final int generation = mGeneration;
        args.put("userid", User.get(this).getUserId());
        // Must stay equal to the divisor in getPageTotal, or the page count will not match the
        // pages the server returns.
        args.put("pagesize", "10");
        args.put("page", page);
        ServiceApi.queryApplyList(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Clearing the flag lets the next pull from the end retry; mItems and mLastPage
                // are left as they were.
                mIsLoadingMore = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ApplyInfoActivity.this, "请求服务异常", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // Written before the generation check, so a stale reply still updates the page
                    // count.
                    mToltal = getPageTotal(json.optInt("total"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != mGeneration) {
                                return;
                            }
                            mIsLoadingMore = false;
                            if (!json.isNull("records") && json.optJSONArray("records") != null) {
                                JSONArray array = json.optJSONArray("records");
                                if (array != null && array.length() > 0) {
                                    // max keeps mLastPage from going backwards if pages arrive out
                                    // of order, and it is reached only for a non-empty page; a
                                    // missing page field reads as 0 and leaves the value
                                    // unchanged.
                                    mLastPage = Math.max(mLastPage, json.optInt("page"));
                                    for (int i = 0; i < array.length(); i++) {
                                        mItems.add(array.optJSONObject(i));
                                    }
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // A body that fails to parse also clears the flag so loading more is not
                    // blocked.
                    mIsLoadingMore = false;
                }
            }
        });
    }

    /**
     * Rounds up total / 10: 25 gives 2 remainder 5, so 3; 20 gives 2; 0 gives 0.
     */
    private int getPageTotal(int t){
        int total = t / 10;
        if (t % 10 > 0)
            total++;
        return total;
    }

    class ViewHolder {
        TextView typeName;
        TextView time;
        TextView desc;
        TextView state;
        TextView stateTip;
    }
}
