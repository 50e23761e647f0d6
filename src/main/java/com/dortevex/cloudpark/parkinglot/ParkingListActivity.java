/*
 * Shows one parking lot's header and a pull-to-refresh list of its spaces, fed by server calls
 * started in onCreate: lot info (free count, coordinates), server time, and pages of spaces. Each
 * page is filtered, appended to mItem and re-sorted; pulling from the top clears mItem and bumps
 * mGeneration so answers to older requests are dropped. The weekday of mTimestamp picks which
 * open-period string of each row is shown and tested. Tapping a row rechecks opening hours against
 * fresh server time before an order screen starts; the navigation icon offers two map apps and
 * launches one once a location arrives.
 */
package com.dortevex.cloudpark.parkinglot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.MyApplocation;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.order.BespeakOrderActivity;
import com.dortevex.cloudpark.order.NormalOrderActivity;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.order.OrderUtil.OrderState;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.TimeUtil;
import com.dortevex.cloudpark.widget.ActionSheet;
import com.dortevex.cloudpark.widget.MyProgressDialog;
import com.dortevex.life.core.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the spaces of one parking lot, ten per page, for the lot whose id arrives in
 * com.dortevex.EXTRA_PARKING_LOTID. The user can take a space with one key or by tapping a row,
 * and can navigate to the lot. Of the OrderState callbacks, only onLocationSuccess does any work
 * here.
 */
public class ParkingListActivity extends BaseActivity implements
		OnItemClickListener, OrderState {

	/**
	 * Shows the lot name taken from com.dortevex.EXTRA_NAME.
	 */
	private TextView mDetailsTextView;
	private TextView mAddressTextView;
	private TextView mTypeTextView;
	private TextView mFloorTextView;
	/**
	 * Holds the free-space count as text set by queryParkingInfo; the one-key button parses it
	 * back, so until that answer arrives, text that is not an integer lands in the button's catch
	 * and shows the failure toast.
	 */
	private TextView mFreeTextView;
	private ImageView mNavigationImageView;

	private PullToRefreshListView mListView;
	private Button mOnekeyButton;

	private String mParkinglotid;
	private String mPrakinglotName;

	private List<JSONObject> mItem = new ArrayList<JSONObject>();
	private MyProgressDialog mMyProgressDialog;

	/**
	 * Starts from the local device clock and is replaced by the server "timestamp" once
	 * getCurrentTime answers. The weekday of every row's open period comes from this value.
	 */
	private long mTimestamp;

	/**
	 * Chooses which map URI onLocationSuccess builds; set by the navigation menu entries.
	 */
	private boolean mIsBaidu;
	/**
	 * Set once a map has been started for the current menu choice, so repeated location callbacks
	 * start only one map; each menu choice resets it to false.
	 */
	private boolean mIsStartMap;

	/**
	 * Lot coordinates from queryParkingInfo; org.json's optDouble leaves them NaN when the record
	 * lacks them.
	 */
	private double mFinalLongitude; // 经度
	private double mFinalLatitude; // 纬度

	/**
	 * Display names indexed directly by each row's "type" value.
	 */
	private String[] mParkingType;

	/**
	 * Closing hour of the tapped row, passed on as com.dortevex.EXTRA_END_HOUR.
	 */
	private int mEndHour;

	/**
	 * Highest page number that came back with at least one record; compared with mToltal to decide
	 * whether a pull from the bottom requests another page.
	 */
	private int mLastPage;

	/**
	 * Page count: total records divided by 10 and rounded up by getPageTotal.
	 */
	private int mToltal;

	/**
	 * True while a next-page request is outstanding.
	 */
	private volatile boolean mIsLoadingMore;

	/**
	 * Bumped on every pull-down reload; responses to requests sent before it are ignored.
	 */
	private int mGeneration;

	/**
	 * Set when the one-key button sends its request and cleared when its success answer is
	 * consumed or the activity is destroyed, so one press opens at most one order screen.
	 */
	private boolean mHasStart;
	
	
	/**
	 * Orders rows by the "serialnumber" string, descending; strings compare character by
	 * character, so "9" comes before "10" and "10" before "1".
	 */
	Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
		public int compare(JSONObject s1, JSONObject s2) {
			// 排序规则：降序排列
			if (s1.optString("serialnumber").equals(s2.optString("serialnumber"))) {
				return 0;
			}
			return s2.optString("serialnumber").compareTo(s1.optString("serialnumber"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parking_list);
		setToolBarTitle(R.string.parkinglock_list_title);
		// The device clock covers the time before getCurrentTime answers, so rows drawn early
		// still get a weekday.
		mTimestamp = System.currentTimeMillis();
		getCurrentTime();
		mParkingType = getResources().getStringArray(R.array.parking_type);

		mParkinglotid = getIntent().getStringExtra(
				"com.dortevex.EXTRA_PARKING_LOTID");
		String address = getIntent().getStringExtra(
				"com.dortevex.EXTRA_ADDRESS");
		mPrakinglotName = getIntent().getStringExtra(
				"com.dortevex.EXTRA_NAME");
		
		mDetailsTextView = (TextView) findViewById(R.id.detailsTextView);
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		mTypeTextView = (TextView) findViewById(R.id.typeTextView);
		mFloorTextView = (TextView) findViewById(R.id.floorTextView);
		mFreeTextView = (TextView) findViewById(R.id.freeTextView);
		mNavigationImageView = (ImageView) findViewById(R.id.navigationImageView);
		mOnekeyButton = (Button) findViewById(R.id.onekeyButton);
		mListView = (PullToRefreshListView) findViewById(R.id.listView);

		mDetailsTextView.setText(mPrakinglotName);
		mAddressTextView.setText(address);
		mOnekeyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// A free count of 0 or below only warns; anything else marks the request as
					// started, shows the progress dialog and asks the server to pick a space.
					int free = Integer.valueOf(mFreeTextView.getText()
							.toString().trim());
					if (free <= 0) {
						Toast.makeText(getApplication(), "当前没有可预约车位", Toast.LENGTH_SHORT).show();
					} else {
						ParkingListActivity.this.mHasStart = true;
						ParkingListActivity.this.showDialog();
						oneKeyParking();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplication(), "选取车位失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		// Both ends pull: the bottom loads the next page, the top reloads from page 1.
		mListView.setMode(Mode.BOTH);
		mListView.setPullLabel(getString(R.string.pull_to_refresh_pull_last_label));
		mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				switch (refreshView.getCurrentMode()) {
				case PULL_FROM_END:
					// Requests page mLastPage + 1 only while pages remain and none is in flight;
					// e.g. with 23 records mToltal is 3, so once page 3 has arrived further pulls
					// send nothing.
					if (mLastPage < mToltal && !mIsLoadingMore){
						mIsLoadingMore = true;
						queryParkingList(Integer.toString(mLastPage + 1));
					}

					// The bottom indicator is closed after two seconds whether or not a request
					// was sent, since a skipped request has no callback to close it.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
							mListAdapter.notifyDataSetChanged();
						}
					}, 2000);
					break;
				case PULL_FROM_START:
					// Clearing rows and bumping mGeneration before the new request makes any
					// in-flight page answer stale, so old pages are not mixed into the fresh list;
					// page tracking restarts at 1 and the server time is fetched again.
					mItem.clear();
					mListAdapter.notifyDataSetChanged();
					mGeneration++;
					mLastPage = 0;
					mLastPage = 1;
					getCurrentTime();
					queryParkingList("1");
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
				// Swaps the pull label to match the end being pulled.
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
		mNavigationImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the check finds location permission missing, both branches request fine and
				// coarse location with request code 0, and onRequestPermissionsResult opens the
				// map menu on a grant; otherwise the menu opens at once.
				if (Build.VERSION.SDK_INT >= 23
						&& ActivityCompat.checkSelfPermission(
								ParkingListActivity.this,
								Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ActivityCompat
								.checkSelfPermission(
										ParkingListActivity.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							ParkingListActivity.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat
									.shouldShowRequestPermissionRationale(
											ParkingListActivity.this,
											Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat
								.requestPermissions(
										ParkingListActivity.this,
										new String[] {
												Manifest.permission.ACCESS_FINE_LOCATION,
												Manifest.permission.ACCESS_COARSE_LOCATION },
										0);
					} else {
						// 申请权限
						ActivityCompat
								.requestPermissions(
										ParkingListActivity.this,
										new String[] {
												Manifest.permission.ACCESS_FINE_LOCATION,
												Manifest.permission.ACCESS_COARSE_LOCATION },
										0);
					}
				} else {
					selsetorNav();
				}
			}
		});
		// Passes this activity, as an OrderState, to OrderUtil; the navigation flow waits for its
		// onLocationSuccess.
		OrderUtil.setBespeakOrderState(this);
		mHasStart = false;
		// Lot info and the first page are requested in parallel; page 1 is tagged with the initial
		// generation 0.
		queryParkingInfo();
		queryParkingList("1");
	}

	/**
	 * Per-row view cache stored as the row view's tag, so recycled rows skip findViewById.
	 */
	class ViewHodle {
		TextView positionTextView;
		TextView parkingNumberTextView;
		TextView startTimeTextView;
		TextView stopTimeTextView;
		TextView typeTextView;
		TextView chargingPileTextView;
		RelativeLayout bespeakTipRelativeLayout;
		RelativeLayout bgRelativeLayout;
		TextView heightTextView;
		TextView widthTextView;
		TextView longTextView;
	}

	/**
	 * Adapter directly over mItem; mItem is changed only on the UI thread and each change is
	 * followed by notifyDataSetChanged, which keeps positions and getCount in step.
	 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodle mHolder;
			// Inflates and looks up views only for a new row; a recycled row reuses the holder
			// from its tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_parking_list, null);
				mHolder = new ViewHodle();
				mHolder.positionTextView = (TextView) convertView
						.findViewById(R.id.positionTextView);
				mHolder.parkingNumberTextView = (TextView) convertView
						.findViewById(R.id.parkingNumberTextView);
				mHolder.chargingPileTextView = (TextView) convertView
						.findViewById(R.id.chargingPileTextView);
				mHolder.startTimeTextView = (TextView) convertView
						.findViewById(R.id.startTimeTextView);
				mHolder.stopTimeTextView = (TextView) convertView
						.findViewById(R.id.stopTimeTextView);
				mHolder.typeTextView = (TextView) convertView
						.findViewById(R.id.typeTextView);
				mHolder.bespeakTipRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.bespeakTipRelativeLayout);
				mHolder.bgRelativeLayout = (RelativeLayout) convertView
						.findViewById(R.id.bgRelativeLayout);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHodle) convertView.getTag();
			}
			JSONObject item = getItem(position);
			try {
				mHolder.positionTextView.setText(item
						.optString("serialnumber"));
				mHolder.parkingNumberTextView.setText(item.optString("parkinglockcode"));
				// Start and stop text come from today's open-period string, e.g. "9,10,18" shows
				// 08:00 and 17:59.
				mHolder.startTimeTextView.setText(
						getTime(item, true));
				mHolder.stopTimeTextView.setText(
						getTime(item, false));

				// The appointment badge shows only when "canappoint" is 1; missing fields read as
				// 0 through optInt.
				mHolder.bespeakTipRelativeLayout
						.setVisibility(item.optInt("canappoint") == 1 ? View.VISIBLE
								: View.GONE);
				mHolder.chargingPileTextView
						.setText(item.optInt("havechargingpile") == 1 ? getString(R.string.parkinglock_list_has_charging_pile)
								: getString(R.string.parkinglock_list_no_charging_pile));
				mHolder.typeTextView.setText(mParkingType[item
						.optInt("type")]);

				// Shown when OrderUtil.hasOpen accepts mTimestamp with today's start and end
				// hours, and hidden otherwise so a recycled row does not keep an earlier state.
				if (OrderUtil.hasOpen(mTimestamp,
						getTimeHour(item, true),
						getTimeHour(item, false))) {
					mHolder.bgRelativeLayout.setVisibility(View.VISIBLE);
				}else{
					mHolder.bgRelativeLayout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	};

	@Override
	public void onAnalysisError(int state) {

	}

	@Override
	public void onNetworkError(int state) {

	}

	@Override
	public void onParkinglockInfoSuccess(JSONObject json, JSONArray descArray) {

	}

	@Override
	public void onFinishOrderSuccess(JSONObject json) {

	}

	@Override
	public void onOrderInfoSuccess(JSONObject json) {

	}

	@Override
	public void onBluetoothDeviceInfoSuccess(JSONObject json) {

	}

	@Override
	public void onCancelBespeakOrderSussecc(JSONObject json) {

	}

	@Override
	public void onBalanceInfoSuccess(JSONObject json) {

	}

	@Override
	public void onBespeakParkingSuccess(JSONObject json) {

	}

	@Override
	public void onLeaseParkingLockSuccess(JSONObject json) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row comes from the adapter, so position indexes mItem as currently sorted.
		JSONObject item = (JSONObject) parent.getAdapter().getItem(position);
		showDialog("正在获取车位锁信息");
		// The closing hour is taken now, from mTimestamp's weekday, and getServiceTime's callback
		// passes this stored value on as the end hour.
		mEndHour = getTimeHour(item, false);
		getServiceTime(item);
	}

	@Override
	public void onBeasePriceSuccess(JSONArray array) {

	}

	@Override
	public void onAddTimeSuccess(JSONObject json) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing mHasStart keeps a one-key answer that arrives after destroy from starting an
		// order screen.
		mHasStart = false;
		disDialog();
	}

	@Override
	public void onOrderDetailsSuccess(JSONObject json) {

	}

	@Override
	public void onOrderPhoneHolderSuccess(JSONObject json) {

	}

	@Override
	public void onLocationSuccess(double longitude, double latitude) {

		try {
			// The dialog shown by the map menu is dismissed on every location result.
			disDialog();
			// Only the first location result after a menu choice starts a map.
			if (!mIsStartMap) {
				mIsStartMap = true;
				if (mIsBaidu) {
					// For the first map option the lot's coordinates pass through
					// BluetoothUtil.bd_encrypt, whose result is read as longitude at index 0 and
					// latitude at index 1; the current position goes into the origin as received.
					double[] ll = BluetoothUtil.bd_encrypt(mFinalLongitude,
							mFinalLatitude);
					Intent baiduIntent = new Intent();
					baiduIntent
							.setData(Uri
									.parse("baidumap://map/direction?"
											+ "&origin="
											+ latitude
											+ ","
											+ longitude
											+ "&destination=latlng:"
											+ ll[1]
											+ ","
											+ ll[0]
											+ "|name:"
											+ mPrakinglotName
											+ "&mode=driving"));
					startActivity(baiduIntent);
				} else if (!mIsBaidu) {
					Intent amapIntent = new Intent();
					amapIntent.setAction(Intent.ACTION_VIEW);
					amapIntent.addCategory(Intent.CATEGORY_DEFAULT);
					amapIntent
							.setData(Uri
									.parse("amapuri://route/plan/?isd=BGVIS1did=BGVIS2"
											+ "&dlat="
											+ mFinalLatitude
											+ "&dlon="
											+ mFinalLongitude
											+ "&dname="
											+ mPrakinglotName + "&dev=0&t=0"));
					amapIntent.setPackage("com.autonavi.minimap");
					startActivity(amapIntent);
				}
			}
		} catch (Exception e) {
			// A failing startActivity, such as no app handling the URI, lands here and only the
			// dialog is closed.
			e.printStackTrace();
			disDialog();
		}
	}

	// 请求权限的结果
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which is fine location since it is listed first in
		// both requests; an empty result array, as when the request is interrupted, does nothing
		// more.
		if (grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				Toast.makeText(getApplication(),
						R.string.bespeak_order_bespeak_open_location_permission,
						Toast.LENGTH_SHORT).show();
			} else {
				// 如果用户同意
				selsetorNav();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Requests one page of ten spaces with fixed query values and appends matching rows to mItem.
	 */
	private void queryParkingList(String page) {

		Map<String, String> args = new HashMap<String, String>();
		args.put("parkinglotid", mParkinglotid);
		args.put("pagesize", "10");
		args.put("userrole", "1");
		args.put("page", page);
		args.put("sharedstatus", "0");
		// The generation at send time travels with the callback; a pull from the top between send
		// and answer makes the answer stale.
		final int generation = mGeneration;
		ServiceApi.getParkingList(args, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				// Failure clears the in-flight flag and closes any open pull indicator, so another
				// pull can retry.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mIsLoadingMore = false;
						if (mListView.isRefreshing()) {
							mListView.onRefreshComplete();
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				try {
					final JSONObject json = new JSONObject(response.body()
							.string());
					// Set on the network thread before the stale check, so even a stale answer
					// updates the page count.
					mToltal = getPageTotal(json.optInt("total"));
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Stale answers are dropped before any row or page tracking is
							// touched.
							if (generation != mGeneration) {
								return;
							}
							JSONArray items = json.optJSONArray("records");
							// mLastPage only grows and only on a non-empty page; an empty page
							// leaves it, so a later pull asks for the same page again.
							if (items != null && items.length() > 0){
								int page = json.optInt("page");
								if (page > mLastPage){
									mLastPage = page;
								}
							}
							mIsLoadingMore = false;
							for (int i = 0; items != null && i < items.length(); i++) {
								JSONObject item = items.optJSONObject(i);
								// Keeps rows with no order in progress ("orderprocess" missing,
								// empty or 0), "sharedstatus" 0 and "puton" 1; a page whose rows
								// are all filtered out adds nothing but still advances mLastPage.
								if ((item.optString(
										"orderprocess").equalsIgnoreCase("") ||item.optInt(
										"orderprocess")  == 0) && item.optInt("sharedstatus") == 0 && item.optInt("puton") == 1) {
									TimeUtil.getWeek(mTimestamp);

									mItem.add(item);
								}

							}
							// Sorting the whole list after each page places later pages' rows
							// among earlier ones by serial number instead of at the end.
							Collections.sort(mItem, comparator);
							mListAdapter.notifyDataSetChanged();
							if (mListView.isRefreshing()) {
								mListView.onRefreshComplete();
							}
						}
					});
				} catch (Exception e) {
					// Parse errors are reported through EmailUtil, and the refresh indicator is
					// closed on the UI thread.
					e.printStackTrace();
					EmailUtil.sendEmailException("获取停车场车位", e);
					mIsLoadingMore = false;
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
	 * Rounds up to whole pages of ten: 23 gives 2 plus 1 for the remainder, so 3; 20 gives 2; 0
	 * gives 0.
	 */
	private int getPageTotal(int t) {
		int total = t / 10;

		if (t % 10 > 0) {
			total += 1;
		}

		return total;
	}
	/**
	 * Fetches the server clock into mTimestamp; on failure the previous value stays.
	 */
	private void getCurrentTime() {

		ServiceApi.getCurrentTime(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				try {
					final JSONObject json = new JSONObject(response.body()
							.string());
					// Written on the network thread with no redraw; rows take the new weekday the
					// next time getView runs. optLong yields 0 when the key is absent.
					mTimestamp = json.optLong("timestamp");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fetches lot details; a response without "record" changes nothing on screen.
	 */
	private void queryParkingInfo() {

		ServiceApi.queryParkingInfo(mParkinglotid, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				try {
					JSONObject json = new JSONObject(response.body().string());
					final JSONObject object = json.optJSONObject("record");
					if (null != object) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The free count is stored as text and parsed again by the one-key
								// button.
								mFreeTextView.setText(object
										.optString("parkingspacesharingvalidnum"));
								mFinalLatitude = object.optDouble("latitude");
								mFinalLongitude = object
										.optDouble("longitude");
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("停车场车位信息", e);
				}
			}
		});
	}

	/**
	 * Lets the server pick a space. On code 200 this opens BespeakOrderActivity with
	 * record.parkingspace.parkingspaceid and its closing hour. On any other code it shows the
	 * server message.
	 */
	private void oneKeyParking() {

		ServiceApi.oneKeyParking(mParkinglotid, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(),
								R.string.parkinglock_list_network_error,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				try {
					final JSONObject json = new JSONObject(response.body()
							.string());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							disDialog();
							if (json.optInt("code") == 200) {
								// mHasStart is consumed here, so a second success answer, or one
								// arriving after onDestroy, opens nothing.
								if (mHasStart) {
									mHasStart = false;
									String parkingId = json
											.optJSONObject("record")
											.optJSONObject("parkingspace")
											.optString("parkingspaceid");

									Intent it = new Intent(
											ParkingListActivity.this,
											BespeakOrderActivity.class);
									it.putExtra("com.dortevex.EXTRA_PARKING_ID",
											parkingId);
									// The end hour comes from the server-chosen space's own open
									// periods, for mTimestamp's weekday.
									it.putExtra("com.dortevex.EXTRA_END_HOUR",
											getTimeHour(json.optJSONObject("record").optJSONObject("parkingspace"), false));
									startActivity(it);
									// This activity is added to MyApplocation's list only when no
									// ParkingListActivity, of any instance, is already in it.
									boolean hasAdd = false;
									for (Activity activity : MyApplocation.mListActivity) {
										if (activity instanceof ParkingListActivity) {
											hasAdd = true;
										}
									}

									if (!hasAdd) {
										MyApplocation.mListActivity
												.add(ParkingListActivity.this);
									}
								}

							} else {
								// Non-200 codes show the server's "message" text.
								Toast.makeText(getApplication(),
										json.optString("message"),
										Toast.LENGTH_SHORT).show();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					// Response parse errors are reported and end with the choose-error toast.
					EmailUtil.sendEmailException("一键选车位", e);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(),
									R.string.parkinglock_list_choose_error,
									Toast.LENGTH_SHORT).show();
						}
					});

				}

			}
		});
	}

	/**
	 * Asks the server for the current time, then decides from it whether the tapped row is open
	 * now.
	 */
	private void getServiceTime(final JSONObject timeItem) {

		ServiceApi.getServiceTime(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						disDialog();
						Toast.makeText(getApplication(), "查询车位信息失败，请重试",
								Toast.LENGTH_SHORT).show();
					}
				});

			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				try {
					final JSONObject item = new JSONObject(response.body()
							.string());
					// The open check uses this server time rather than mTimestamp, so a list
					// loaded long ago still gets a current answer; the hours themselves come from
					// the row for mTimestamp's weekday.
					final long current = item.optLong("timestamp");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							disDialog();
							if (item.optInt("code") == 200) {
								if (OrderUtil.hasOpen(current,
										getTimeHour(timeItem, true),
										getTimeHour(timeItem, false))) {
									String parkingId = timeItem.optString("parkingspaceid");
									Intent it;
									// Rows with "canappoint" 1 go to the booking screen, others to
									// the normal order screen; both receive the space id and
									// mEndHour.
									if (timeItem.optInt("canappoint") == 1) {
										it = new Intent(
												ParkingListActivity.this,
												BespeakOrderActivity.class);
									} else {
										it = new Intent(
												ParkingListActivity.this,
												NormalOrderActivity.class);
									}
									it.putExtra("com.dortevex.EXTRA_PARKING_ID",
											parkingId);
									it.putExtra("com.dortevex.EXTRA_END_HOUR",
											mEndHour);
									startActivity(it);
									boolean hasAdd = false;
									for (Activity activity : MyApplocation.mListActivity) {
										if (activity instanceof ParkingListActivity) {
											hasAdd = true;
										}
									}

									if (!hasAdd) {
										MyApplocation.mListActivity
												.add(ParkingListActivity.this);
									}
								} else {
									Toast.makeText(getApplication(),
											"车位锁还未开放，请选择另一个", Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(getApplication(),
										item.optString("message"),
										Toast.LENGTH_SHORT).show();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							disDialog();
							Toast.makeText(getApplication(), "解析异常，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			}
		});
	}

	/**
	 * Both overloads create a new dialog and overwrite the field, so disDialog dismisses only the
	 * latest one.
	 */
	private void showDialog() {
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog
				.setMessage(getString(R.string.parkinglock_list_choose_parking));

	}

	private void showDialog(String msg) {
		mMyProgressDialog = null;
		mMyProgressDialog = MyProgressDialog.show(this);
		mMyProgressDialog.setMessage(msg);

	}

	/**
	 * When no dialog was ever created the NullPointerException is caught, so callers such as
	 * onDestroy need not check.
	 */
	private void disDialog() {
		try {
			mMyProgressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each entry checks that its app package is installed, records the choice in mIsBaidu, resets
	 * mIsStartMap, starts a location request and shows a dialog that onLocationSuccess closes.
	 */
	private void selsetorNav() {
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.bespeak_order_bespeak_baidu_map,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!OrderUtil.isAvilible(ParkingListActivity.this,
								"com.baidu.BaiduMap")) {
							Toast.makeText(
									getApplication(),
									R.string.bespeak_order_bespeak_install_baidu_map,
									Toast.LENGTH_SHORT).show();
						} else {
							mIsBaidu = true;
							mIsStartMap = false;
							OrderUtil.location(ParkingListActivity.this);
							showDialog(getString(R.string.bespeak_order_bespeak_start_map));
						}
					}
				});
		actionSheet.addMenuItem(R.string.bespeak_order_bespeak_gad_map,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!OrderUtil.isAvilible(ParkingListActivity.this,
								"com.autonavi.minimap")) {
							Toast.makeText(
									getApplication(),
									R.string.bespeak_order_bespeak_install_gad_map,
									Toast.LENGTH_SHORT).show();
						} else {
							mIsBaidu = false;
							mIsStartMap = false;
							OrderUtil.location(ParkingListActivity.this);
							showDialog(getString(R.string.bespeak_order_bespeak_start_map));
						}

					}
				});
		actionSheet.show();
	}

	/**
	 * Returns today's start or stop text for a row; TimeUtil.getWeek values 1 to 7 select the
	 * seven open-period keys in the order listed, and any other value gives an empty string.
	 */
	private String getTime(JSONObject item, boolean isStart) {
		String time = "";
		int week = TimeUtil.getWeek(mTimestamp);

		switch (week) {
		case 1:
			time = getTimeDetails(item.optString("openperiodmon"),
					isStart);

			break;
		case 2:
			time = getTimeDetails(item.optString("openperiodtue"),
					isStart);

			break;

		case 3:
			time = getTimeDetails(item.optString("openperiodweb"),
					isStart);

			break;
		case 4:
			time = getTimeDetails(item.optString("openperiodthu"),
					isStart);

			break;
		case 5:
			time = getTimeDetails(item.optString("openperiodfri"),
					isStart);

			break;
		case 6:
			time = getTimeDetails(item.optString("openperiodsat"),
					isStart);

			break;
		case 7:
			time = getTimeDetails(item.optString("openperiodsun"),
					isStart);

			break;

		default:
			break;
		}
		return time;
	}

	/**
	 * Reads a comma-separated list of hour numbers: the first value, or the second when the first
	 * is 0, gives the start as value minus 1 with ":00"; the last gives the stop as value minus 1
	 * with ":59".
	 */
	private String getTimeDetails(String time, boolean isStart) {
		String str = "";
		try {
			String[] strs = time.split(",");
			int start = Integer.valueOf(strs[0]);
			// E.g. "0,9,18" starts at 9, giving "08:00"; "0,18" has no second hour to use and
			// returns "00:00" for both start and stop.
			if (start == 0) {
				if (strs.length > 2) {
					start = Integer.valueOf(strs[1]);
				} else {
					return "00:00";
				}
			}
			int end = Integer.valueOf(strs[strs.length - 1]);

			if (isStart) {
				// Values up to 10 get a leading zero: 10 gives "09:00", 11 gives "10:00".
				if (start <= 10) {
					str = "0" + (start - 1) + ":00";
				} else {
					str = (start - 1) + ":00";
				}
			} else {
				if (end <= 10) {
					str = "0" + (end - 1) + ":59";
				} else {
					str = (end - 1) + ":59";
				}
			}
		} catch (Exception e) {
			// Unparseable text, including an empty string since split yields one empty part,
			// leaves the result empty.
			e.printStackTrace();
		}

		return str;

	}

	/**
	 * Same weekday selection as getTime, returning an hour number, or -1 when the weekday is
	 * outside 1 to 7 or the text does not parse.
	 */
	private int getTimeHour(JSONObject item, boolean isStart) {
		int time = -1;
		int week = TimeUtil.getWeek(mTimestamp);

		switch (week) {
		case 1:
			time = getTimeHourDetails(item.optString("openperiodmon"),
					isStart);

			break;
		case 2:
			time = getTimeHourDetails(
					item.optString("openperiodtue"), isStart);

			break;

		case 3:
			time = getTimeHourDetails(
					item.optString("openperiodweb"), isStart);

			break;
		case 4:
			time = getTimeHourDetails(
					item.optString("openperiodthu"), isStart);

			break;
		case 5:
			time = getTimeHourDetails(
					item.optString("openperiodfri"), isStart);

			break;
		case 6:
			time = getTimeHourDetails(
					item.optString("openperiodsat"), isStart);

			break;
		case 7:
			time = getTimeHourDetails(
					item.optString("openperiodsun"), isStart);

			break;

		default:
			break;
		}
		return time;
	}

	/**
	 * Hour form of getTimeDetails with one difference: the start is value minus 1 but the end is
	 * the last value itself, so "9,10,18" gives start 8 and end 18 while the row shows 17:59.
	 */
	private int getTimeHourDetails(String time, boolean isStart) {

		try {
			int hour = -1;
			String[] strs = time.split(",");
			if (isStart) {
				int start = Integer.valueOf(strs[0]);
				if (start == 0) {
					if (strs.length > 2) {
						hour = Integer.valueOf(strs[1]) - 1;
					} else {
						// A leading 0 with no usable second value, as in "0,18", yields -1.
						hour = -1;
					}
				} else {
					hour = start - 1;
				}
			}else{
				int end = Integer.valueOf(strs[strs.length - 1]);
				hour = end;
			}

			return hour;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}
	
}
