/*
 * Shows the signed-in user's earnings for one parking lot: a total for the chosen period, an
 * all-time total, and a paged list of the lot's spaces with each space's state, earning and share.
 * onCreate maps the user's type to a request key (mUserType) and a role code (mUserRol), sets the
 * period to today, then starts four independent requests: lot address, all-time total, period
 * total and page 1 of the list. Picking a day, month or year in SelectorTimeActivity changes mTime
 * and mTimeType, which both the period total and the list send, and restarts paging. Pull-down
 * reloads from page 1, pull-up fetches mLastPage + 1 until mToltal pages are reached, and tapping
 * a row opens that space's detail screen.
 */
package com.dortevex.cloudpark.operator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.user.UserType;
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
 * 收益管理
 * 
 */
public class ParkingLotOperatorActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private String mParkingLotId;
	private TextView mTotalTipTextView;
	private TextView mDayOperatorTextView;
	private TextView mTotalOperatorTextView;
	private TextView mTimeTextView;
	private RelativeLayout mSelectorTimeRelativeLayout;
	private PullToRefreshListView mListView;
	private boolean mHasStart;
	private List<JSONObject> mOperators = new ArrayList<JSONObject>();
	/**
	 * Name of the request field that carries the user id. It defaults to the operator key, is
	 * replaced in onCreate according to the user's type, and is sent by the list query and both
	 * total queries.
	 */
	private String mUserType = "operatoruserid";
	/**
	 * Role code set next to mUserType in onCreate; getView uses it to choose which profit and
	 * sharing fields to show. For any other user type it stays "", and the money and share cells
	 * are not set.
	 */
	private String mUserRol = "";
	/**
	 * Request field naming the period granularity. Paired with mTime it forms one filter, first as
	 * a day in "yyyy-MM-dd" form.
	 */
	private String mTimeType = "creationYearMonthDay";
	private String mTime;
	private double mDayOperator;
	private double mHistorOperator;
	private String mAddress;
	/**
	 * Page count for the current filter, recomputed by getPageTotal on each list response.
	 */
	private int mToltal;
	/**
	 * Highest page number received that contained records; 0 means nothing has loaded since the
	 * last reset.
	 */
	private int mLastPage;
	/**
	 * Rows are read straight from mOperators; the holder kept in the row tag means the five view
	 * lookups run only when a row is inflated.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mOperators.size();
		}

		@Override
		public Object getItem(int position) {
			return mOperators.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_parking_lot_operator, null);
				holder.positionTextView = (TextView) convertView.findViewById(R.id.positionTextView);
				holder.numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
				holder.stateTextView = (TextView) convertView.findViewById(R.id.stateTextView);
				holder.moneyTextView = (TextView) convertView.findViewById(R.id.moneyTextView);
				holder.proportionTextView = (TextView) convertView.findViewById(R.id.proportionTextView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject record = mOperators.get(position);
			// Row numbers are shown 1-based.
			holder.positionTextView.setText("" + (position + 1));
			holder.numberTextView.setText(record.optString("parkinglockcode"));
			// getStateText combines the order state and the lock fault flag into one label.
			holder.stateTextView.setText(getStateText(record.optInt("orderprocess"), record.optInt("parkinglockfaultstatus")));
			// Each role reads its own pair of record fields: the profit amount with the currency
			// suffix, and the sharing percentage.
			if(mUserRol=="0"){
				holder.moneyTextView.setText(record.optString("ownerprofit") + ParkingLotOperatorActivity.this.getString(R.string.parking_lot_operator_rmb));
				holder.proportionTextView.setText(record.optString("ownerprofitsharing") + "%");
			}else if(mUserRol=="1"){
				holder.moneyTextView.setText(record.optString("operatorprofit") + ParkingLotOperatorActivity.this.getString(R.string.parking_lot_operator_rmb));
				holder.proportionTextView.setText(record.optString("operatorprofitsharing") + "%");
			}else if(mUserRol=="5"){
				holder.moneyTextView.setText(record.optString("citypartnerprofit") + ParkingLotOperatorActivity.this.getString(R.string.parking_lot_operator_rmb));
				holder.proportionTextView.setText(record.optString("citypartnerProfitfit") + "%");
			}else if(mUserRol=="6"){
				holder.moneyTextView.setText(record.optString("propertyprofit") + ParkingLotOperatorActivity.this.getString(R.string.parking_lot_operator_rmb));
				holder.proportionTextView.setText(record.optString("propertyprofitsharing") + "%");
			}
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parking_lot_operator);
		setToolBarTitle(R.string.parking_lot_operator_title);
		mParkingLotId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");
		
		mTotalTipTextView = (TextView) findViewById(R.id.totalTipTextView);
		mDayOperatorTextView = (TextView) findViewById(R.id.dayOperatorTextView);
		mTotalOperatorTextView = (TextView) findViewById(R.id.totalOperatorTextView);
		mTimeTextView = (TextView) findViewById(R.id.timeTextView);
		mSelectorTimeRelativeLayout = (RelativeLayout) findViewById(R.id.selectorTimeRelativeLayout);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mSelectorTimeRelativeLayout.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		
		// BOTH enables pull-down, which reloads, and pull-up, which loads the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				switch (refreshView.getCurrentMode()) {
				case PULL_FROM_END:
					// At or past the last page no request is sent and the indicator closes after
					// one second; e.g. a total of 25 gives mToltal 3, so once page 3 has loaded,
					// mLastPage 3 >= 3 stops paging.
					if(mLastPage>=mToltal){
						new Handler().postDelayed(new Runnable() {
				            @Override
				            public void run() {
				            	mListView.onRefreshComplete();
				            }
				        }, 1000);
					}else {
						queryParkingList(Integer.toString(mLastPage + 1));
					}
					break;
				case PULL_FROM_START:
					// The list and mLastPage are reset before page 1 is requested, so the response
					// appends to an empty list.
					mOperators.clear();
					mAdapter.notifyDataSetChanged();
					mLastPage=0;
					queryParkingList("1");
					break;
				}
			}
		});
		// The pull label follows the direction of the current pull.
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
		mHasStart = false;
		try {
			// The stored user info is parsed as a JSON array and UserType.getUserTypeId picks the
			// type from it; if this throws, the defaults remain: the operator key with an empty
			// role code.
			JSONArray array = new JSONArray(User.get(this).getUserInfo());
			if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
				mUserType = "operatoruserid";
				mUserRol="1";
			} else if(UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_FIELD)) {
				mUserType = "owneruserid";
				mUserRol="0";
			}else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PROPERTY)) {
				mUserType = "propertyuserid";
				mUserRol="6";
			}else if (UserType.getUserTypeId(array).equalsIgnoreCase(UserType.TYPE_PARTNER)) {
				mUserType = "citypartneruserid";
				mUserRol="5";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Today's date is the initial period, which matches the default day granularity.
		mTime = format.format(System.currentTimeMillis());
		mTimeTextView.setText(mTime);
		// All four requests run concurrently, and their answers may arrive in any order.
		queryParkingInfo();
		queryUserTotalOperator();
		queryTotalOperatorByTime();
		mOperators.clear();
		queryParkingList("1");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// mAddress is passed along as queryParkingInfo left it, and is null if that request has
		// not answered yet.
		JSONObject parking = (JSONObject) parent.getAdapter().getItem(position);
		String parkingId = parking.optString("parkingspaceid");
		Intent it = new Intent(this, ParkinglockOperatorDetailsActivity.class);
		it.putExtra("com.dortevex.EXTRA_PARKING_ID", parkingId);
		it.putExtra("com.dortevex.EXTRA_ADDRESS", mAddress);
		startActivity(it);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectorTimeRelativeLayout:
			Intent it = new Intent(this, SelectorTimeActivity.class);
			startActivityForResult(it, SelectorTimeActivity.REQUEST_GET_DAY);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == SelectorTimeActivity.REQUEST_GET_DAY) {
				// The picker returns the chosen time text and its granularity. A granularity that
				// matches none of the TimeType constants keeps the previous request key and title.
				String time = data.getStringExtra(SelectorTimeActivity.TIME_RESULT);
				String timeType = data.getStringExtra(SelectorTimeActivity.TIME_TYPE);
				mTimeTextView.setText(time);
				mTime = time;
				if (timeType.equalsIgnoreCase(TimeType.DAY)) {
					mTimeType = "creationYearMonthDay";
					mTotalTipTextView.setText(R.string.parking_lot_day_operator);
				} else if (timeType.equalsIgnoreCase(TimeType.MONTH)) {
					mTimeType = "creationYearMonth";
					mTotalTipTextView.setText(R.string.parking_lot_month_operator);
				} else if (timeType.equalsIgnoreCase(TimeType.YEAR)) {
					mTimeType = "creationYear";
					mTotalTipTextView.setText(R.string.parking_lot_year_operator);
				}
				// The period total is fetched again and the list restarts from page 1, as on
				// pull-down; the all-time total does not depend on the period and is not fetched
				// again.
				queryTotalOperatorByTime();
				mOperators.clear();
				mAdapter.notifyDataSetChanged();
				mLastPage = 0;
				queryParkingList("1");
			}
		}
	}

	private void queryParkingList(String page) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("parkinglotid", mParkingLotId);
		args.put("page", page);
		args.put(mUserType, User.get(this).getUserId());
		args.put(mTimeType, mTime);
		// A page size of 10 must stay in step with the divisor of 10 in getPageTotal.
		args.put("pagesize", "10");
		ServiceApi.queryParkingLotOperator(args, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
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
					// mToltal is computed on the OkHttp thread before the rest of the work is
					// posted to the UI thread.
					mToltal = getPageTotal(json.optInt("total"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONArray array = json.optJSONArray("records");
							// mLastPage advances only on a non-empty page and never moves
							// backwards, so a late answer for an earlier page does not lower it.
							if (array != null && array.length() > 0) {
								int page = json.optInt("page");
								if (page > mLastPage) {
									mLastPage = page;
								}
							}
							if (array != null) {
								for (int i = 0; i < array.length(); i++) {
									mOperators.add(array.optJSONObject(i));
								}
							}
							mAdapter.notifyDataSetChanged();
							// The success, network-failure and parse-error paths each close the
							// refresh indicator.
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
	 * Ceiling of t divided by 10: 25 gives 2 remainder 5, so 3; 20 gives 2; 0 gives 0.
	 */
	private int getPageTotal(int t) {
		int total = t / 10;
		if (t % 10 > 0) {
			total += 1;
		}
		return total;
	}

	private void queryParkingInfo() {
		ServiceApi.queryParkingInfo(mParkingLotId, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject object = new JSONObject(response.body().string());
					object = object.optJSONObject("record");
					if (object != null) {
						final JSONObject json = object;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The address is stored on the UI thread and used only when a row
								// is tapped.
								mAddress = json.optString("address");
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取用户总收益
	 */
	private void queryUserTotalOperator() {
		Map<String, String> agrs = new HashMap<String, String>();
		// Same endpoint as queryTotalOperatorByTime, but without the period field.
		agrs.put(mUserType, User.get(this).getUserId());
		agrs.put("parkinglotid", mParkingLotId);
		ServiceApi.queryTotalOperator(agrs, new Callback() {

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
							// A missing "totalamount" is shown as 0 with the currency suffix.
							if (json.has("totalamount")) {// 总累计收益
								mTotalOperatorTextView.setText(json.optString("totalamount") + ParkingLotOperatorActivity.this.getString(R.string.parking_lot_operator_rmb));
							} else {
								mTotalOperatorTextView.setText("0" + ParkingLotOperatorActivity.this.getString(R.string.parking_lot_operator_rmb));
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 按时间查询用户总收益
	 */
	private void queryTotalOperatorByTime() {
		Map<String, String> agrs = new HashMap<String, String>();
		agrs.put(mUserType, User.get(this).getUserId());
		agrs.put("parkinglotid", mParkingLotId);
		agrs.put(mTimeType, mTime);
		ServiceApi.queryTotalOperator(agrs, new Callback() {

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
							if (json.has("totalamount")) {// 所选时间段收益
								// The numeric period total is kept in mDayOperator, and the list
								// is redrawn after the label is updated.
								mDayOperator = json.optDouble("totalamount");
								mDayOperatorTextView.setText(json.optString("totalamount") + ParkingLotOperatorActivity.this.getString(R.string.parking_lot_operator_rmb));
							} else {
								mDayOperator = 0;
								mDayOperatorTextView.setText("0" + ParkingLotOperatorActivity.this.getString(R.string.parking_lot_operator_rmb));
							}
							mAdapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns "0%" when either value is 0; otherwise it returns the integer part of one/all
	 * followed by "%", e.g. 300 and 120 give "2%" and 30 and 120 give "0%".
	 */
	private String getPercentage(double one, double all) {
		String str = "0%";
		if (all == 0 || one == 0) {
			str = "0%";
		} else {
			str = (int) (one / all) + "%";
		}
		return str;
	}

	/**
	 * A nonzero fault flag overrides the state and gives the fault text. Otherwise 1 gives the
	 * bespeak text, 2 and 11 give the lease text, and 0, 3, 4, 5, 12 and any other value give the
	 * free text.
	 */
	private String getStateText(int state, int fault) {
		String str = getString(R.string.parking_lot_state_free_ing);
		if (fault == 0) {
			switch (state) {
			case 0:
			case 3:
			case 4:
			case 5:
			case 12:
				str = getString(R.string.parking_lot_state_free_ing);
				break;
			case 1:
				str = getString(R.string.parking_lot_state_bespeak_ing);
				break;
			case 2:
			case 11:
				str = getString(R.string.parking_lot_state_lease_ing);
				break;
			default:
				break;
			}
		} else {
			str = getString(R.string.parking_lot_state_fault_ing);
		}
		return str;
	}

	/**
	 * Holds the five cell views of one inflated row, stored as that row's tag.
	 */
	class ViewHolder {
		TextView positionTextView;
		TextView numberTextView;
		TextView stateTextView;
		TextView moneyTextView;
		TextView proportionTextView;
	}
}
