/*
 * Shows the signed-in user's parking orders as a paged, pull-to-refresh list and sends a tapped
 * order to a detail or order screen chosen by its orderprocess state. onResume and a pull from the
 * top clear mItem, reset mLastPage to 0 and request page 1; a pull from the bottom requests the
 * next page while mLastPage is below mToltal. getOrderList's callback parses the reply on the
 * network thread, then on the UI thread appends records, advances mLastPage and calls
 * showOrderListState, which switches between the list and the empty view and refreshes
 * mListAdapter. For some states a tap calls getCurrentOrderInfo behind a progress dialog, and its
 * callback dismisses the dialog before choosing a screen.
 */
package com.dortevex.cloudpark.order;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements OnItemClickListener {

	private LinearLayout mTipLinearLayout;// 提示 LinearLayout

	private LinearLayout mOrderNoLinearLayout;// 暂无停车记录 LinearLayout

	private RelativeLayout mListRelativeLayout;// 显示订单信息 RelativeLayout

	private PullToRefreshListView mListView;// 下拉刷新的 ListView

	/**
	 * Backs mListAdapter; every change happens on the UI thread (onResume, the refresh listener,
	 * runOnUiThread blocks) and is followed by notifyDataSetChanged.
	 */
	private List<JSONObject> mItem = new ArrayList<JSONObject>();// 存放下拉刷新的数据

	/**
	 * Created with the activity on the main thread, so its delayed runnables stop the refresh
	 * spinner there.
	 */
	private Handler mHandler = new Handler();// 设置拉刷新的延时

	/**
	 * Highest page number that returned at least one record; 0 means nothing has been loaded yet,
	 * so the next bottom pull asks for page 1.
	 */
	private int mLastPage;// 最后一页的页数

	/**
	 * Page count derived from the server's "total" by getPageTotal; a bottom pull only requests
	 * more while mLastPage is smaller than this.
	 */
	private int mToltal;// 总共的页数

	private MyProgressDialog mMyProgressDialog;// 自定义的 ProgressDialog

	/**
	 * Formats the records' epoch-millisecond timestamps in the device's default time zone, and
	 * also builds the strings handed to OrderUtil.getTimeOut.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 时间格式

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		setToolBarTitle(R.string.order_list_title);
		intiView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing and resetting before the request makes each return to the screen reload from
		// page 1 instead of appending the same rows again after the old ones.
		mItem.clear();// 清空集合的数据
		mListAdapter.notifyDataSetChanged();
		this.mLastPage = 0;// 尚未加载任何一页
		getOrderList("1");// 获取数据
	}

	/**
	 * 控件的初始化
	 */
	private void intiView() {
		mTipLinearLayout = (LinearLayout) findViewById(R.id.tipLinearLayout);
		mOrderNoLinearLayout = (LinearLayout) findViewById(R.id.orderNoLinearLayout);
		mListRelativeLayout = (RelativeLayout) findViewById(R.id.listRelativeLayout);

		mListView = (PullToRefreshListView) findViewById(R.id.listView);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		// BOTH enables pulls from the top, which reload, and from the bottom, which load the next
		// page; onRefresh tells them apart by getCurrentMode.
		mListView.setMode(Mode.BOTH);
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		// 下拉刷新监听
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				switch (refreshView.getCurrentMode()) {
				case PULL_FROM_START:

					mItem.clear();
					mListAdapter.notifyDataSetChanged();
					mLastPage = 0;
					getOrderList("1");

					// Stops the spinner after two seconds whether or not a reply arrives, because
					// the failure and error paths of getOrderList never call onRefreshComplete.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mListView.onRefreshComplete();
						}
					}, 2000);

					break;
				case PULL_FROM_END:

					// 还有下一页时加载下一页
					if (mLastPage < mToltal) {
						// Example: with mLastPage 2 and mToltal 3 this asks for "3"; once page 3
						// arrives mLastPage becomes 3, and later bottom pulls send no request, so
						// only the delayed spinner stop below runs.
						getOrderList(Integer.toString(mLastPage + 1));
					}

					mHandler.postDelayed(new Runnable() {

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

		// 拉动时根据方向切换提示文字
		mListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

			@Override
			public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {

				// Swaps the label by the current pull direction so the top and bottom indicators
				// each show their own text.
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

	/**
	 * ListView 的Item 点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		try {
			// The adapter's getItem returns the stored JSONObject; any failure here, such as a bad
			// cast or a null, is caught below and the tap does nothing.
			JSONObject order = (JSONObject) parent.getAdapter().getItem(position);
			String pid = order.optString("parkingspaceid");
			String jorder = order.toString();

			int state = order.optInt("orderprocess");
			// States 1 to 8 form the reservation group: 3, 6, 7 and 8 open the reservation detail,
			// 4 and 5 reopen the reservation screen, and 1 and 2 fall through to a live
			// current-order lookup.
			if (state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7 || state == 8) {// 预定

				// 已结算的预定需跳转到预定详情页
				if (state == 3 || state == 6 || state == 7 || state == 8) {

					Intent intent = new Intent(this, BespeakOrderDetailedActivity.class);

					intent.putExtra("com.dortevex.EXTRA_PARKING_ID", pid);
					intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", jorder);
					startActivity(intent);

					// 预定超时或者预定取消跳转到预定页面
				} else if (state == 4 || state == 5) {

					Intent intent = new Intent(this, BespeakOrderActivity.class);

					intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", jorder);
					intent.putExtra("com.dortevex.EXTRA_PARKING_ID", pid);

					startActivity(intent);

				} else {
					showDialog("正在查询订单");
					getCurrentOrderInfo();
				}

			} else if (state == 12 || state == 13 || state == 14) {// 临时停车订单详情

				Intent intent = new Intent(this, NormalOrderDetailedActivity.class);

				intent.putExtra("com.dortevex.EXTRA_PARKING_ID", pid);
				intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", jorder);

				startActivity(intent);

			} else {
				showDialog("正在查询订单");
				getCurrentOrderInfo();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取订单列表
	 * 
	 * @param mPage 页码
	 */
	private void getOrderList(String mPage) {

		// Requests 10 records per page; the same 10 is the divisor in getPageTotal, so the two
		// must change together.
		ServiceApi.getOrderList(User.get(this).getUserId(), "10", mPage, new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				try {

					final JSONObject json = new JSONObject(response.body().string());
					// Runs on the network thread; a JSON parse failure goes straight to the catch,
					// which still updates the list state on the UI thread.
					mToltal = getPageTotal(json.optInt("total"));

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							JSONArray jsonArray = json.optJSONArray("records");
							// A missing "records" array is treated as empty, which leaves both
							// mItem and mLastPage unchanged.
							if (jsonArray == null)
								jsonArray = new JSONArray();
							if (jsonArray.length() > 0) {
								int page = json.optInt("page");
								// Only a larger page number advances mLastPage, so a late or
								// repeated reply for an earlier page cannot move paging backwards.
								if (page > mLastPage)
									mLastPage = page;
							}

							// Records are appended, never replaced. Any caller that wants a fresh
							// list must clear mItem and reset mLastPage to 0 first, as onResume
							// and PULL_FROM_START do.
							for (int i = 0; i < jsonArray.length(); i++) {
								mItem.add(jsonArray.optJSONObject(i));
							}

							showOrderListState();
							// Ends a pull refresh as soon as data is shown instead of waiting for
							// the two-second fallback.
							if (mListView.isRefreshing())
								mListView.onRefreshComplete();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showOrderListState();
						}
					});
				}

			}

			// A network failure keeps the current rows and only re-evaluates the empty view.
			@Override
			public void onFailure(Call call, IOException e) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showOrderListState();
					}
				});
			}
		});
	}

	/**
	 * 按当前数据刷新列表及暂无记录的显示
	 */
	private void showOrderListState() {
		// The choice rests only on mItem, so after a failed first load the empty view is shown.
		if (mItem.size() > 0) {
			mListRelativeLayout.setVisibility(View.VISIBLE);
			mOrderNoLinearLayout.setVisibility(View.GONE);
		} else {
			mOrderNoLinearLayout.setVisibility(View.VISIBLE);
			mListRelativeLayout.setVisibility(View.GONE);
		}
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取总页数(每页10条)
	 * 
	 * @param toltal 记录总数
	 * @return 总页数
	 */
	private int getPageTotal(int toltal) {

		// Rounds up: a total of 25 gives 2 with a remainder of 5, so 3 pages; 20 gives 2; 0 gives
		// 0, which blocks any bottom-pull request.
		int t = toltal / 10;
		if (toltal % 10 > 0)
			t++;

		return t;
	}

	/**
	 * 获取当前订单信息
	 */
	private void getCurrentOrderInfo() {

		ServiceApi.getCurrentOrder(User.get(this).getUserId(), new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				try {
					final JSONObject json = new JSONObject(response.body().string());

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							// The dialog is dismissed on every outcome: success, parse error or
							// network failure. A reply without "record" only closes the dialog and
							// opens no screen.
							disDialog();

							if (json.has("record")) {
								String mOrderJson = json.optJSONObject("record").toString();
								String mParkingId = json.optJSONObject("record").optString("parkingspaceid");
								int state = json.optJSONObject("record").optInt("orderprocess");
								// State 11 opens the ordinary order screen; every other state of
								// the current record opens the reservation screen.
								if (state == 11) {
									Intent normal = new Intent(OrderListActivity.this, NormalOrderActivity.class);
									normal.putExtra("com.dortevex.EXTRA_ORDER_INFO", mOrderJson);
									normal.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
									startActivity(normal);
								} else {
									Intent intent = new Intent(OrderListActivity.this, BespeakOrderActivity.class);
									intent.putExtra("com.dortevex.EXTRA_ORDER_INFO", mOrderJson);
									intent.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
									startActivity(intent);
								}

							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							disDialog();
						}
					});
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						disDialog();
					}
				});

			}
		});

	}

	/**
	 * 显示自定义ProgressDialog
	 * 
	 * @param message 提示文字
	 */
	private void showDialog(String message) {

		// Only the latest dialog is kept, so disDialog can dismiss only the one from the most
		// recent showDialog call.
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(message);

	}

	/**
	 * 取消自定义ProgressDialog
	 */
	private void disDialog() {
		if (mMyProgressDialog != null && mMyProgressDialog.isShowing())
			mMyProgressDialog.dismiss();
	}

	/**
	 * Rows are recycled through ViewHolder, so each branch below has to set every field it shows,
	 * or text from a previously bound order stays visible.
	 */
	private BaseAdapter mListAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder mHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_order_list, null);
				mHolder = new ViewHolder();
				mHolder.positionTextView = (TextView) convertView.findViewById(R.id.positionTextView);
				mHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				mHolder.startTimeTextView = (TextView) convertView.findViewById(R.id.startTimeTextView);
				mHolder.stateTextView = (TextView) convertView.findViewById(R.id.stateTextView);
				mHolder.stopTimeTextView = (TextView) convertView.findViewById(R.id.stopTimeTextView);
				mHolder.timeLengthTextView = (TextView) convertView.findViewById(R.id.timeLengthTextView);
				mHolder.bespeakMarkRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.bespeakMarkRelativeLayout);
				mHolder.bespeakTimeLongTextView = (TextView) convertView.findViewById(R.id.bespeakTimeLongTextView);
				mHolder.payTypeTextView = (TextView) convertView.findViewById(R.id.payTypeTextView);
				mHolder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			JSONObject list = getItem(position);

			try {
				int state = list.optInt("orderprocess");
				// One-based index padded to two digits: position 0 shows "01" and position 9 shows
				// "10".
				mHolder.positionTextView.setText(((position + 1) > 9) ? ((position + 1) + "") : ("0" + (position + 1)));
				mHolder.nameTextView.setText(list.optString("parkinglotname"));
				// States 1 and 2 are drawn blue and all others black; the non-reservation branch
				// below overrides this colour for 11 to 14.
				mHolder.stateTextView.setTextColor( state < 3 ? Color.rgb(0x24, 0x8c, 0xcc) : Color.BLACK);
				mHolder.stateTextView.setText(getStateText(state));

				if (state == 1 || state == 2 || state == 3 || state == 4 || state == 5 || state == 6 || state == 7 || state == 8) {
					// 显示预定标识
					mHolder.bespeakMarkRelativeLayout.setVisibility(View.VISIBLE);
					
					// 预定状态
					if (state == 1 || state == 4 || state == 5 || state == 6) {
						
						// 预定
						mHolder.startTimeTextView.setText(mFormat.format(list.optLong("appointmentstarttime")));
						// 结束时间等于开始时间加订购时长
						mHolder.stopTimeTextView.setText(mFormat.format(list.optLong("appointmentstarttime") + (list.optLong("appointmentduration") * 60 * 1000)));
						// The stop time above is appointmentstarttime plus appointmentduration
						// minutes converted to milliseconds, so 90 minutes adds 5,400,000 ms; the
						// same minute count goes to getLeaseTimeText.
						mHolder.timeLengthTextView.setText(getLeaseTimeText(list.optInt("appointmentduration")));
						
						// 不显示预定时长
						mHolder.bespeakTimeLongTextView.setVisibility(View.GONE);
						
						// 预定中
						if (state == 1){
							
							mHolder.payTypeTextView.setText("预计费用:	");
							mHolder.stopTimeTextView.setText(mFormat.format(list.optLong("appointmentstarttime") + (list.optLong("appointmentduration") * 60 * 1000)));
							// An unsettled reservation shows the projected cost; states 4, 5 and 6
							// show the actual cost instead.
							mHolder.moneyTextView.setText(list.optString("projectedtotalcost"));
							
						}else{
							mHolder.payTypeTextView.setText("已支付:	");
							mHolder.moneyTextView.setText(list.optString("actualtotalcost"));
							
							// 预定取消
							if(state == 4){
								mHolder.timeLengthTextView.setText(getLeaseTimeText(list.optInt("appointmentduration")));
								mHolder.stopTimeTextView.setText(mFormat.format(list.optLong("appointmentstarttime") + (list.optLong("appointmentduration") * 60 * 1000)));
								
							}else{
								
								mHolder.timeLengthTextView.setText(getLeaseTimeText(list.optInt("appointmentduration")));
								mHolder.stopTimeTextView.setText(mFormat.format(list.optLong("appointmentstarttime") + (list.optLong("appointmentduration") * 60 * 1000)));
							}
							
						}
						// 租赁中或已结算
					} else if (state == 2 || state == 3 || state == 7 || state == 8) {
						mHolder.startTimeTextView.setText(mFormat.format(list.optLong("rentstarttime")));// 开始时间显示租赁开始时间
						mHolder.timeLengthTextView.setText(getLeaseTimeText(list.optInt("rentduration")));// 租赁时长

						// 租赁中
						if (state == 2) {
							mHolder.payTypeTextView.setText("预计费用:	");
							mHolder.moneyTextView.setText(list.optString("projectedtotalcost"));
							mHolder.stopTimeTextView.setText("未结算");
							// 已结算
						} else if (state == 3 || state == 7 || state == 8) {
							// A settled rental takes its length from the formatted rent start and
							// end times through OrderUtil.getTimeOut, truncated to int, replacing
							// the rentduration value set above.
							int time = (int) OrderUtil.getTimeOut(mFormat.format(list.optLong("rentstarttime")), mFormat.format(list.optLong("rentendtime")));
							mHolder.timeLengthTextView.setText(getLeaseTimeText(time));// 租赁时长为结束时间减去开始时间
							mHolder.payTypeTextView.setText("已支付:	");
							mHolder.moneyTextView.setText(list.optString("actualtotalcost"));
							mHolder.stopTimeTextView.setText(mFormat.format(list.optLong("rentendtime")));
						}

						// For reservation states 2, 3, 7 and 8, a second length runs from the
						// appointment start to the rent start.
						mHolder.bespeakTimeLongTextView.setText(getLeaseTimeText((int) OrderUtil.getTimeOut(mFormat.format(list.optLong("appointmentstarttime")),
								mFormat.format(list.optLong("rentstarttime")))));
						mHolder.bespeakTimeLongTextView.setVisibility(View.VISIBLE);
					}
				} else {

					// 隐藏预定标识
					mHolder.bespeakMarkRelativeLayout.setVisibility(View.GONE);

					mHolder.startTimeTextView.setText(mFormat.format(list.optLong("rentstarttime")));
					mHolder.bespeakTimeLongTextView.setVisibility(View.GONE);

					// Non-reservation rows always compute their length from rent start and end,
					// even for state 11, whose end is shown as unsettled.
					mHolder.timeLengthTextView.setText(getLeaseTimeText((int)OrderUtil.getTimeOut(mFormat.format(list.optLong("rentstarttime")), mFormat.format(list.optLong("rentendtime")))));

					if (state == 11) {//租赁中
						mHolder.stateTextView.setTextColor(Color.rgb(0x24, 0x8c, 0xcc));
						mHolder.payTypeTextView.setText("预计费用:	");
						mHolder.moneyTextView.setText(list.optString("projectedtotalcost"));
						mHolder.stopTimeTextView.setText("未结算");
					} else if (state == 12 || state == 13 || state == 14) {//完成
						mHolder.stateTextView.setTextColor(Color.BLACK);
						mHolder.payTypeTextView.setText("已支付:	");
						mHolder.moneyTextView.setText(list.optString("actualtotalcost"));
						mHolder.stopTimeTextView.setText(mFormat.format(list.optLong("rentendtime")));
					}
				}

			} catch (Exception e) {
				// A failure while binding leaves the row partly filled but still returns it, so
				// one bad record does not stop the rest of the list.
				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {

			// Ids are plain positions into mItem, so they change whenever the list is cleared and
			// reloaded.
			return position;
		}

		@Override
		public JSONObject getItem(int position) {

			return mItem.get(position);
		}

		@Override
		public int getCount() {

			return mItem.size();
		}

	};

	/**
	 * item视图控件的映射
	 */
	class ViewHolder {
		TextView positionTextView;// 序号
		TextView nameTextView;// 停车场名字
		TextView startTimeTextView;// 开始时间
		TextView stateTextView;// 订单状态
		TextView stopTimeTextView;// 结束时间；
		TextView timeLengthTextView;// 租赁时长
		RelativeLayout bespeakMarkRelativeLayout;// 预定标识
		TextView bespeakTimeLongTextView;// 预定时长
		TextView payTypeTextView;// 支付类型
		TextView moneyTextView;// 金额
	}

	/**
	 * Maps an orderprocess code to its label: 2 and 11 share the leasing text; 3, 6, 7, 12 and 13
	 * share the settled text; 8 and 14 share the automatic-settlement text; any unlisted code
	 * gives an empty string.
	 */
	private String getStateText(int mState) {

		String text = "";
		switch (mState) {
		case 1:
			text = getString(R.string.order_list_bespeaking);
			break;
		case 2:
		case 11:
			text = getString(R.string.order_list_leasing);
			break;
		case 3:
		case 6:
		case 7:
		case 12:
		case 13:
			text = getString(R.string.order_list_has_settlement);
			break;
		case 4:
			text = getString(R.string.order_list_bespeak_cancel);
			break;
		case 5:
			text = getString(R.string.order_list_overtime);
			break;
		case 8:
		case 14:
			text = getString(R.string.order_list_auto_settlement);
		default:
			break;
		}

		return text;
	}
	
	/**
	 * Builds the text from OrderUtil.getTimes: element 0 gets the hour label and element 1 the
	 * minute label, each only when positive, so zero parts are left out and the result is empty
	 * when both are zero.
	 */
	private String getLeaseTimeText(int timeLong){
		
		String str = "";
		
		int[] time = OrderUtil.getTimes(timeLong);
		
		if (time[0] > 0)
			str += (time[0] + getString(R.string.order_list_hour));
		
		if (time[1] > 0)
			str += (time[1] + getString(R.string.order_list_minute));
		
		return str;
	}

}
