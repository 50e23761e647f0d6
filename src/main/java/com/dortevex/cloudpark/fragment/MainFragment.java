/*
 * Shows a Baidu map centred on a single location fix, works out the area codes for that spot, and
 * offers entry points to address selection, street parking lists, parking-lot details and the
 * user's current order. onCreateView starts the location client. The first fix that has a city
 * fills the city, county and street, centres the map and calls getCityCode. That call stores the
 * city code and starts a getArea chain (county, then street) that resolves mCountyCode and
 * mStreetCode, which the search button needs. onResume fetches the current order to show or hide
 * its button, and marker taps open a parking list from JSON kept in the marker's extras.
 */
package com.dortevex.cloudpark.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MarkerOptions.MarkerAnimateType;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.location.ScreenAddressActivity;
import com.dortevex.cloudpark.order.BespeakOrderActivity;
import com.dortevex.cloudpark.order.NormalOrderActivity;
import com.dortevex.cloudpark.parkinglot.AreaParkingListActivity;
import com.dortevex.cloudpark.parkinglot.ParkingListActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页面
 * 
 */
public class MainFragment extends Fragment implements OnClickListener {

	private TextView mTitleTextView;
	private LinearLayout mScreenLinearLayout;
	private TextView mCityTextView;
	private TextView mAddressTextView;
	private TextView mSearchEditText;
	private RelativeLayout mSearchButton;
	/**
	 * Shared by every instance and starts at "4403". It is overwritten by getCityCode and by the
	 * "province" branch of getArea.
	 */
	public static String mCityCode = "4403";
	private String mProvinceCode;
	private String mCountyCode;
	private String mStreetCode;
	private String mProvince;
	private String mCity;
	private String mCounty;
	private String mStreet;
	private Button mCurrentOrderButton;
	/**
	 * JSON of the current order's record, or null when the last query returned no record; the
	 * current-order click parses it.
	 */
	private String mOrderJson;
	private String mParkingId;

	private BaiduMap mBaiduMap;
	private TextureMapView mMapView;
	private LocationClient mLocationClient;
	/**
	 * The location listener acts only while both isFirst and isLocation are true. Both are cleared
	 * by the first fix that has a city and set again when a fix arrives without one.
	 */
	private boolean isFirst = true;
	private boolean isLocation;
	/**
	 * Marker options appended by addMark.
	 */
	private List<OverlayOptions> mOptions = new ArrayList<OverlayOptions>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		// The flags are reset on each view creation so a recreated view locates once more.
		isLocation = true;
		isFirst = true;
		initView(view);
		mMapView.showZoomControls(false);
		// Must run before start() and before the marker listener is set, because it creates
		// mLocationClient and assigns mBaiduMap.
		initLocaltion();
		mLocationClient.start();

		mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				try {
					// The extra info carries the parking item JSON, stored under the same key by
					// addMark.
					Bundle bundle = marker.getExtraInfo();
					JSONObject object = new JSONObject(bundle
							.getString("com.dortevex.EXTRA_ADDRESS"));
					object.optString("areacode");
					String address = object.optString("address");
					String parkinglotid = object.optString("parkinglotid");
					String name = object.optString("name");
					Intent it = new Intent(getActivity(),
							ParkingListActivity.class);
					it.putExtra("com.dortevex.EXTRA_PARKING_LOTID",
							parkinglotid);
					it.putExtra("com.dortevex.EXTRA_ADDRESS", address);
					it.putExtra("com.dortevex.EXTRA_NAME", name);
					startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Returning true consumes the tap even when parsing failed and no activity was
				// started.
				return true;
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			mMapView.onResume();
			// The current order is requeried every time the fragment resumes, so the button
			// reflects orders changed elsewhere.
			getCurrentOrderInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The location client is stopped before the map view is destroyed, so the listener no
		// longer reaches the map after it is gone.
		mLocationClient.stop();
		mMapView.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.screenLinearLayout:
			Intent it = new Intent(getActivity(), ScreenAddressActivity.class);
			startActivity(it);
			break;
		case R.id.searchButton:
			// The search opens only once the getArea chain has matched the street name; until then
			// the tap does nothing.
			if (mStreetCode != null) {
				Intent it1 = new Intent(getActivity(),
						AreaParkingListActivity.class);
				it1.putExtra("com,dortevex.EXTRA_STREET", mStreetCode);
				it1.putExtra("com.dortevex.EXTRA_COUNTY", mCounty);
				startActivity(it1);
			}
			break;
		case R.id.currentOrderButton:
			try {
				// An orderprocess of 11 opens NormalOrderActivity. Any other value opens
				// BespeakOrderActivity, including a missing field, for which optInt gives 0. The
				// button is visible only after a record was stored in mOrderJson.
				int orderState = new JSONObject(mOrderJson)
						.optInt("orderprocess");
				if (orderState == 11) {
					Intent it1 = new Intent(getActivity(),
							NormalOrderActivity.class);
					it1.putExtra("com.dortevex.EXTRA_ORDER_INFO",
							mOrderJson);
					it1.putExtra("com.dortevex.EXTRA_PARKING_ID",
							mParkingId);
					startActivity(it1);
				} else {
					Intent it1 = new Intent(getActivity(),
							BespeakOrderActivity.class);
					it1.putExtra("com.dortevex.EXTRA_ORDER_INFO",
							mOrderJson);
					it1.putExtra("com.dortevex.EXTRA_PARKING_ID",
							mParkingId);
					startActivity(it1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	private void initView(View view) {
		mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
		mScreenLinearLayout = (LinearLayout) view
				.findViewById(R.id.screenLinearLayout);
		mCityTextView = (TextView) view.findViewById(R.id.cityTextView);
		mAddressTextView = (TextView) view.findViewById(R.id.addressTextView);
		mSearchEditText = (TextView) view.findViewById(R.id.searchEditText);
		mSearchButton = (RelativeLayout) view.findViewById(R.id.searchButton);
		mMapView = (TextureMapView) view.findViewById(R.id.bmapView);
		mCurrentOrderButton = (Button) view.findViewById(R.id.currentOrderButton);

		mScreenLinearLayout.setOnClickListener(this);
		mSearchButton.setOnClickListener(this);
		mCurrentOrderButton.setOnClickListener(this);
	}

	private void initLocaltion() {
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);

		// Repeats the two lines above; it fetches the same map and enables the location layer
		// again.
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);

		MyLocationConfiguration config = new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true, null);
		mBaiduMap.setMyLocationConfigeration(config);

		mLocationClient = new LocationClient(getActivity());
		mLocationClient.registerLocationListener(mLocationListener);
		LocationClientOption option = new LocationClientOption();
		// bd09ll coordinates match the Baidu map, so fixes can be plotted without conversion.
		option.setCoorType("bd09ll");
		// A span of 0 asks for a single fix rather than periodic updates.
		option.setScanSpan(0);
		// Address details are needed because the listener reads city, district and street.
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		mLocationClient.setLocOption(option);
	}

	private BDLocationListener mLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null && mMapView != null && isFirst && isLocation) {
				isLocation = false;
				isFirst = false;
				// A fix without a city restores both flags and restarts the client, so location is
				// retried until a city is known.
				if (location.getCity() == null) {
					isLocation = true;
					isFirst = true;
					if (mLocationClient != null) {
						mLocationClient.stop();
					}
					mLocationClient.start();
				} else {
					mProvince = location.getProvince();
					mCity = location.getCity();
					mCounty = location.getDistrict();
					mStreet = location.getStreet();
					mCityTextView.setText(mCity);
					// Null parts become empty strings. For example, county "X" with a null street
					// shows just "X".
					mAddressTextView.setText((mCounty != null ? mCounty : "") + (mStreet != null ? mStreet : ""));
					// 获取城市编码
					getCityCode(location.getCity(),
							Double.toString(location.getLongitude()),
							Double.toString(location.getLatitude()));
					// 设置定位数据
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(location.getRadius())
							.direction(0)
							.latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();
					mBaiduMap.setMyLocationData(locData);
					// 设置地图中心点
					LatLng ll = new LatLng(location.getLatitude(),
							location.getLongitude());
					MapStatus.Builder builder = new MapStatus.Builder();
					// The map animates to the fix at zoom 18.
					builder.target(ll).zoom(18.0f);
					mBaiduMap.animateMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));

					// The client is stopped after the first usable fix, so later fixes never move
					// the map.
					if (mLocationClient != null) {
						mLocationClient.stop();
					}
				}
			}
		}
	};

	/**
	 * 
	 * @param city
	 * @param longitude
	 * @param latitude
	 */
	private void getCityCode(final String city, final String longitude,
			final String latitude) {
		ServiceApi.getCityCode(city, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					// The city's areacode becomes mCityCode and its superiorcode becomes
					// mProvinceCode. If "record" is missing, optJSONObject returns null and the
					// exception is caught, so the county/street lookup never starts. A network
					// failure is ignored and leaves the codes unchanged.
					mCityCode = json.optJSONObject("record").optString(
							"areacode");
					mProvinceCode = json.optJSONObject("record").optString(
							"superiorcode");
					// 获取该城市附近停车场
					getNearParkingInfo(mCityCode, longitude, latitude);
					// 获取区域编码
					getArea(mCityCode, "county");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取区域
	 * 
	 * @param areaCode
	 * @param type
	 */
	private void getArea(final String areaCode, final String type) {
		// Each level of the area hierarchy is fetched with the same two fixed arguments. The type
		// argument decides how the returned records are used and which level is requested next.
		ServiceApi.queryArea(areaCode, "10",
				"1", new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
					}

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							JSONArray array = json.optJSONArray("records");
							// A missing or empty "records" array ends the chain at this level.
							if (array != null && array.length() > 0) {
								if (type.equalsIgnoreCase("province")) {
									// The province level takes the first record, moves on to its
									// cities and stores that code as mCityCode.
									String code = array.optJSONObject(0)
											.optString("areacode");
									array.optJSONObject(0)
											.optString("areaname");
									getArea(code, "city");
									mCityCode = code;
								} else if (type.equalsIgnoreCase("city")) {
									// The city level takes the second record (index 1). With only
									// one record, optJSONObject returns null and the exception
									// ends the chain.
									String code = array.optJSONObject(1)
											.optString("areacode");
									array.optJSONObject(1)
											.optString("areaname");
									getArea(code, "county");
								} else if (type.equalsIgnoreCase("county")) {
									int len = array.length();
									// County names are compared with mCounty ignoring case, and
									// the last match wins. mCountyCode is never cleared, so when
									// nothing matches, a value from an earlier run is reused for
									// the street query.
									for (int i = 0; i < len; i++) {
										JSONObject object = array
												.optJSONObject(i);
										if (object.optString("areaname")
												.equalsIgnoreCase(mCounty)) {
											mCountyCode = object
													.optString("areacode");
										}
									}
									if (mCountyCode != null)
										getArea(mCountyCode, "street");
								} else if (type.equalsIgnoreCase("street")) {
									int len = array.length();
									// Street names are compared with mStreet ignoring case, and
									// the last match sets mStreetCode. That value is what lets the
									// search button open the street's parking list.
									for (int i = 0; i < len; i++) {
										JSONObject object = array
												.optJSONObject(i);
										if (object.optString("areaname")
												.equalsIgnoreCase(mStreet)) {
											mStreetCode = object
													.optString("areacode");
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void getNearParkingInfo(String areacode, String longitude,
			String latitude) {
	}

	/**
	 * 获取当前订单
	 */
	private void getCurrentOrderInfo() {
		ServiceApi.getCurrentOrder(User.get(getActivity()).getUserId(),
				new Callback() {

					@Override
					public void onFailure(Call call, IOException e) {

					}

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						try {
							final JSONObject json = new JSONObject(response.body()
									.string());
							// The fields and button visibility are applied through runOnUiThread.
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// A "record" key means an order exists, so its JSON and
									// parkingspaceid are kept and the button is shown. Otherwise
									// the JSON is cleared and the button is hidden.
									if (json.has("record")) {
										mOrderJson = json
												.optJSONObject("record")
												.toString();
										mParkingId = json.optJSONObject(
												"record").optString(
												"parkingspaceid");
										mCurrentOrderButton
												.setVisibility(View.VISIBLE);
									} else {
										mOrderJson = null;
										mCurrentOrderButton
												.setVisibility(View.GONE);
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	private View getMarkView(int resId, String free, String all) {
		// With more than 3 spaces, the icon is chosen by the share of free spaces using integer
		// division. For example, all=30 and free=10 give thresholds 30/3*2=20 and 30/3=10, so 10
		// is at least 10 and the busy icon is used. With 3 or fewer spaces, the passed resId is
		// kept. Non-numeric strings throw NumberFormatException.
		if (Integer.valueOf(all) > 3) {
			if (Integer.valueOf(free) >= Integer.valueOf(all) / 3 * 2) {
				resId = R.drawable.ic_map_mark_free;
			} else if (Integer.valueOf(free) >= Integer.valueOf(all) / 3) {
				resId = R.drawable.ic_map_mark_busy;
			} else {
				resId = R.drawable.ic_map_mark_no;
			}
		}
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.layout_map_mark, null);
		view.findViewById(R.id.markRelativeLayout).setBackgroundResource(resId);
		((TextView) view.findViewById(R.id.freeTextView)).setText(free);
		((TextView) view.findViewById(R.id.allParkingTextView)).setText(all);
		return view;
	}

	private void addMark(double latiude, double longitude, JSONObject item) {
		BitmapDescriptor descriptor = null;
		// The icon is built from the fixed counts "10" and "30", which give the busy icon as
		// traced in getMarkView.
		descriptor = BitmapDescriptorFactory.fromView(getMarkView(
				R.drawable.ic_map_mark_free, "10", "30"));
		// bd_encrypt takes longitude first, and its result is read as [0] longitude and [1]
		// latitude when building the LatLng.
		double[] ll = BluetoothUtil.bd_encrypt(longitude, latiude);
		LatLng point = new LatLng(ll[1], ll[0]);
		Bundle bundle = new Bundle();
		// The item JSON is stored under the key that the marker click listener reads to get the
		// address, parkinglotid and name.
		bundle.putString("com.dortevex.EXTRA_ADDRESS", item.toString());
		OverlayOptions option = new MarkerOptions().position(point)
				.animateType(MarkerAnimateType.drop).extraInfo(bundle)
				.icon(descriptor);
		mOptions.add(option);
	}
}
