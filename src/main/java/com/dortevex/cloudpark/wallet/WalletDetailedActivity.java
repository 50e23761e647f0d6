/*
 * Displays the signed-in user's wallet history as a paged pull-to-refresh list, with total
 * expenditure and income shown above it. queryParkingLock asks ServiceApi.getOrderDetails for one
 * page of ten records and, on the UI thread, appends them to mDevices, which the anonymous adapter
 * renders with a type-specific icon, label, sign and colour. Pulling up requests page mLastPage +
 * 1 while it is below mToltal. Pulling down clears the list, bumps mGeneration and reloads page 1
 * so that late responses to older requests are discarded. queryIncomeAndExpenditure runs
 * separately, on create and on each pull-down.
 */
package com.dortevex.cloudpark.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.util.EmailUtil;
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

/**
 * 明细
 */
public class WalletDetailedActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private PullToRefreshListView mListView;
    /**
     * Records in the order their pages arrived; the adapter reads it by position, and only the UI
     * thread adds to it or clears it.
     */
    private List<JSONObject> mDevices = new ArrayList<>();
    /**
     * Used only from getView on the UI thread; a record without creationtime formats as epoch 0 in
     * the device time zone.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // 日期格式

    /**
     * Page count from the latest page response, computed by getPageTotal. It is written on the
     * network callback thread and read on the UI thread when the user pulls up.
     */
    private int mToltal;
    /**
     * Highest page loaded so far. It only grows in queryParkingLock, and a pull-down sets it back
     * to 0.
     */
    private int mLastPage;
    /**
     * Raised by each pull-down so that page responses requested before it are dropped.
     */
    private int mGeneration;
    /**
     * Filled by queryIncomeAndExpenditure: this one gets consumption plus withdrawals,
     * mIncomeTextView gets profit plus recharges.
     */
    private TextView mExpenditureTextView;
    private TextView mIncomeTextView;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a fresh row is inflated only when there is none to reuse, and its
            // ViewHolder is kept in the tag so lookups happen once per row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_wallet_detaile, null);
                holder = new ViewHolder();
                holder.typeImageView = (ImageView) convertView.findViewById(R.id.typeImageView);
                holder.typeTipTextView = (TextView) convertView.findViewById(R.id.typeTipTextView);
                holder.typeTextView = (TextView) convertView.findViewById(R.id.typeTextView);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
                holder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject item = mDevices.get(position);
            holder.timeTextView.setText(formatDate.format(item.optLong("creationtime")));
            // wallettype picks the branch, case-insensitively; a missing or unknown type falls
            // through to the consumption branch.
            if (item.optString("wallettype").equalsIgnoreCase("usercharge")) {
                // 充值
                holder.typeImageView.setBackgroundResource(R.drawable.ic_wallet_recharge);
                holder.typeTipTextView.setText("充值");
                // The amount string is shown as received with a sign prefixed, so "12.50" becomes
                // "+12.50"; green marks money coming in.
                holder.moneyTextView.setText("+" + item.optString("amount"));
                holder.moneyTextView.setTextColor(0xFF37B30B);
                // Only the string "1" selects Alipay; any other value, including a missing field,
                // shows WeChat.
                if (item.optString("chargetype").equalsIgnoreCase("1")) {
                    holder.typeTextView.setText("支付宝");
                } else {
                    holder.typeTextView.setText("微信");
                }

            } else if (item.optString("wallettype").equalsIgnoreCase("parkingspaceprofit")) {
                // 收益
                holder.typeImageView.setBackgroundResource(R.drawable.ic_wallet_profit);
                holder.moneyTextView.setText("+" + item.optString("amount"));
                holder.typeTipTextView.setText("收益");
                holder.moneyTextView.setTextColor(0xFF37B30B);
                if (item.optString("profittype").equalsIgnoreCase("1")) {
                    holder.typeTextView.setText("租赁");
                } else {
                    holder.typeTextView.setText("预约");
                }

            } else if (item.optString("wallettype").equalsIgnoreCase("usertransfer")) {
                // 提现
                holder.typeImageView.setBackgroundResource(R.drawable.ic_wallet_put);
                // Withdrawals and consumption get a "-" prefix and dark text, the opposite of the
                // two incoming branches.
                holder.moneyTextView.setText("-" + item.optString("amount"));
                holder.typeTipTextView.setText("提现");
                holder.moneyTextView.setTextColor(0xFF222222);
                if (item.optString("transfertype").equalsIgnoreCase("1")) {
                    holder.typeTextView.setText("支付宝");
                } else {
                    holder.typeTextView.setText("微信");
                }

            } else {
                // 消费
                holder.typeImageView.setBackgroundResource(R.drawable.ic_wallet_cost);
                holder.moneyTextView.setText("-" + item.optString("amount"));
                holder.typeTipTextView.setText("消费");
                // optInt yields 0 for a missing or non-numeric field, so such records show as
                // lease; 1 through 8 show as reservation.
                switch (item.optInt("consumetype")) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        holder.typeTextView.setText("预约");
                        break;
                    case 0:
                    default:
                        holder.typeTextView.setText("租赁");
                        break;
                }
                holder.moneyTextView.setTextColor(0xFF222222);
            }

            return convertView;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_detailed);

        setToolBarTitle("明细");

        mListView = (PullToRefreshListView) findViewById(R.id.listview);
        mExpenditureTextView = (TextView) findViewById(R.id.expenditureTextView);
        mIncomeTextView = (TextView) findViewById(R.id.incomeTextView);

       mListView.setAdapter(mAdapter);
        // BOTH enables pulling down (reload) and pulling up (next page); the current mode tells
        // onRefresh which one happened.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                switch (refreshView.getCurrentMode()) {
                    // 上拉刷新
                    case PULL_FROM_END:
                        // 获取下一页数据
                        if (mLastPage< mToltal)
                            queryParkingLock(Integer.toString(mLastPage+ 1));

                        // The spinner closes after a fixed 2 seconds whether or not a request was
                        // sent or answered, so a pull-up on the last page still shows it briefly.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mListView.onRefreshComplete();
                            }
                        }, 2000);
                        break;

                    // 下拉刷新
                    case PULL_FROM_START:
                        // Clearing, bumping the generation and resetting mLastPage all happen
                        // before the new request, so a page still in flight for the old list is
                        // dropped and the next pull-up asks for page 2.
                        mDevices.clear();
                        mGeneration++;
                        mAdapter.notifyDataSetChanged();
                        mLastPage = 0;
                        // 加载第一页数据
                        queryParkingLock("1");
                        queryIncomeAndExpenditure();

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

        // Swaps the pull label to match the direction being pulled.
        mListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                //进行判断当前是向下拉动还是向上拉动
                switch (refreshView.getCurrentMode()) {
                    // 上拉刷新
                    case PULL_FROM_END:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
                        break;

                    // 下拉刷新
                    case PULL_FROM_START:
                        mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_label));
                        break;
                }
            }
        });


        mListView.setOnItemClickListener(this);

        // First load uses generation 0; the totals request runs in parallel and either can finish
        // first.
        queryParkingLock("1");
        queryIncomeAndExpenditure();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void queryParkingLock(String page) {
        // Captured now and compared on the UI thread, so a pull-down between sending and receiving
        // discards this page.
        final int generation = mGeneration;
        Map<String, String> args = new HashMap<>();
        // Must stay equal to the divisor in getPageTotal, or the page count will not match the
        // pages the server returns.
        args.put("pagesize", "10");
        args.put("page", page);
        args.put("userid", User.get(this).getUserId());
        ServiceApi.getOrderDetails(args, new Callback() {

            // A network failure changes nothing; the list stays as it was and the timer still
            // closes the spinner.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Runs on the OkHttp callback thread, so only parsing happens here and list
                    // changes are posted to the UI thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    Log.e("收益明细信息","收益明细信息="+json.toString());
                    final JSONArray array = json.optJSONArray("records");
                    // Set even when the response later proves stale, since the generation check
                    // happens only inside the posted runnable.
                    mToltal = getPageTotal(json.optInt("total"));


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A response requested before the latest pull-down is dropped.
                            if (generation != mGeneration) {
                                return;
                            }
                            if (array != null && array.length() > 0) {
                                // mLastPage only moves up: with mLastPage at 2, a page-3 response
                                // sets it to 3, and a late page-2 response leaves it at 3.
                                int page = json.optInt("page");
                                if (page > mLastPage) {
                                    mLastPage= page;
                                }

                                // Appended, not merged, so the list order follows the order in
                                // which responses arrived.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.optJSONObject(i);
                                    mDevices.add(item);
                                }
                            }
                            // Called even for an empty page so the adapter stays in step with
                            // mDevices.
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parsing error is printed and reported through EmailUtil, and the list is
                    // left unchanged.
                    EmailUtil.sendEmailException("查询故障列表",e);
                }
            }

        });
    }

    class ViewHolder {
        ImageView typeImageView;
        TextView typeTipTextView;
        TextView typeTextView;
        TextView timeTextView;
        TextView moneyTextView;
        TextView balanceTextView;
    }

    /**
     * 返回分页数值
     */
    private int getPageTotal(int total){
        // Ceiling division by the page size of 10: total 25 gives 2 remainder 5, so 3 pages; 20
        // gives 2; 0 gives 0, which disables pull-up.
        int knum = total / 10;
        int ynum = total % 10;
        return ynum > 0 ? knum+1 : knum;
    }

    /**
     * 查询总的支出入和收益
     */
    private void queryIncomeAndExpenditure(){
        // Fetches per-type totals for the user and writes two combined sums into the header text
        // views on the UI thread.
        ServiceApi.queryIncomeAndExpenditure(User.get(this).getUserId(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                       JSONObject json =   new JSONObject(response.body().string());

                    JSONArray array = json.optJSONArray("records");
                    double oper = 0;
                    double put = 0;
                    double cha = 0;
                    double cost = 0;

                    // If the response has no records array, array is null and the NPE is caught
                    // below, leaving the header unchanged.
                    for (int i=0;i<array.length();i++){
                        JSONObject item = array.optJSONObject(i);
                        // Each matched type overwrites rather than adds, so for repeated typenames
                        // only the last record counts; unmatched types are ignored.
                        if (item.optString("typename").equalsIgnoreCase("parkingspaceprofit")){
                            oper = item.optDouble("amount");
                        }else if (item.optString("typename").equalsIgnoreCase("usercharge")){
                            cha = item.optDouble("amount");
                        }else if(item.optString("typename").equalsIgnoreCase("userconsume")){
                            cost = item.optDouble("amount");
                        }else if (item.optString("typename").equalsIgnoreCase("usertransfer")){
                            put = item.optDouble("amount");
                        }
                    }

                    // Consumption plus withdrawals goes to the expenditure view, and profit plus
                    // recharges to the income view, each combined by OrderUtil.add.
                    final double in = OrderUtil.add(cost,put);
                    final double out = OrderUtil.add(oper,cha);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Concatenation uses Double's string form, so 12.5 shows as "12.5" and
                            // zero as "0.0".
                            mExpenditureTextView.setText(in+"");
                            mIncomeTextView.setText(out+"");
                        }
                    });

                }catch (Exception e){
                    // Failures are only printed; the header keeps whatever it showed before.
                    e.printStackTrace();
                }
            }

        });
    }

}
