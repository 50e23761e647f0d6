/*
 * Runs the home map screen for a logged-in parking user. It locates the device with the Baidu
 * location client, turns the city into an area code through the server, and draws the parking lots
 * returned for the user's role as map markers. The stored role decides the id key sent with
 * queries (such as operatoruserid) and the numeric userrole string. A slide-up search panel mixes
 * Baidu place suggestions with server name search, and an address dialog loads province, city,
 * county and street one level at a time. Location, dialog and network callbacks all write the
 * shared area fields (mCityCode, mCountyCode, mStreetCode), some from OkHttp threads, and searches
 * read them.
 */
package com.dortevex.cloudpark.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.dortevex.address.address.AddressSelectorDialog;
import com.dortevex.address.address.OnAddressSelectedListener;
import com.dortevex.address.address.OnAddressSelectorChangeListener;
import com.dortevex.address.address.OnAddressValueListener;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.city.CitySelectorActivity;
import com.dortevex.cloudpark.city.SelectorCityPartnerActivity;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.fault.FaultListActivity;
import com.dortevex.cloudpark.guide.OperatorMainGuideActivity;
import com.dortevex.cloudpark.login.LoginApi;
import com.dortevex.cloudpark.message.MessageListActivity;
import com.dortevex.cloudpark.operator.TotalOperatorActivity;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.cloudpark.phoneholder.PhoneholderListActivity;
import com.dortevex.cloudpark.state.ParkingLotListActivity;
import com.dortevex.cloudpark.user.UserType;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.life.core.BaseActivity;
import com.dortevex.life.user.User;

import java.io.IOException;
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
 * The activity is its own listener for clicks, list-item taps, address-dialog events, location
 * taps from SearchAdapter and Bluetooth service state, so all of these callbacks land in the
 * methods below.
 */
public class OperatorMainActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		OnAddressSelectorChangeListener, OnAddressSelectedListener,
		OnAddressValueListener, SearchAdapter.OnLocationStateListener,
		BluetoothControl.AppServiceState {

	private BaiduMap mBaiduMap;
	private BitmapDescriptor mCustomMarker;
	private MapView mMapView;
	private LocationClient mLocationClient;
	/**
	 * Together with isLocation, gates onReceiveLocation so that only the first usable fix after
	 * each start of the location client is handled; the current-address button sets both back to
	 * true.
	 */
	private boolean isFirst = true;
	/**
	 * Set when a city comes back from a city selector, so the next suggestion reply recenters the
	 * map instead of filling the search list; that reply clears it again.
	 */
	private boolean isSelectorCity = false;
	private AnimationDrawable mRocketAnimation;
	private RelativeLayout mSearch;
	private OverlayOptions mOption;
	private RelativeLayout mBlackRelativeLayout;
	private TextView mAddressEditText;
	private LinearLayout mSearchLinearLayout;

	private EditText mEdit;
	private SuggestionSearch mSuggestionSearch;
	/**
	 * Backing list shared by the adapter, Baidu suggestion results and server name search; each of
	 * these replaces its whole content rather than appending.
	 */
	private List<JSONObject> mSearchList = new ArrayList<JSONObject>();
	private SearchAdapter mSearcherAdapter;
	private RelativeLayout mFailureRelativeLayout;
	private LinearLayout mAddressLinearLayout;
	private TextView mAddressTextView;
	private LinearLayout mListviewLinearLayout;
	private ListView mListView;
	private OverlayOptions mOCircle;
	private String mCounty;
	private String mProvince;
	private String mCity;
	private String mStreet;
	/**
	 * The narrowest area code chosen so far, used first by the search button; null means the
	 * county or street level has not been chosen or was cleared by onAddressSelected.
	 */
	private String mCountyCode;
	private String mStreetCode;
	private String mOrderJson;
	private String mParkingId;
	/**
	 * Parameter key for the user id (for example "owneruserid"), paired with the mUserRol code;
	 * both stay null if the stored role matches none of the four known types.
	 */
	private String mUserTyp;
	/**
	 * Role code sent as "userrole": "1" operator, "0" field, "6" property, "5" partner, as mapped
	 * in onCreate and queryUserInfo.
	 */
	private String mUserRol;

	private TextView mCityTextView;
	private String mUrl;
	private TextView mActivityTextView;
	private LinearLayout mActivityRelativeLayout;
	/**
	 * Makes sure the login position is uploaded at most once per activity instance, even when the
	 * recenter button triggers more fixes.
	 */
	private boolean isFirstUpDataUser;
	/**
	 * These three flags are set to true each time the address dialog opens; onAddressValue uses
	 * them to preselect each level's current code only once per opening.
	 */
	private boolean isFirstProvince;
	private boolean isFirstCounty;
	private boolean isFirstCity;
	private TextView mMsgTextView;
	private RelativeLayout mMsgImageRelativeLayout;
	/**
	 * Area codes served by a city partner, filled by queryPartnerCity; hasCurrentCity searches
	 * them before partners may query nearby parking.
	 */
	private List<String> mCityCodes = new ArrayList<String>();
	private boolean isLocation;

	/**
	 * Request code shared by both city selector activities; onActivityResult only accepts results
	 * carrying it.
	 */
	private static final int REQUEST_CITY_CODE = 880;

	/**
	 * Static and public, so its value is shared across instances; it starts as "4403" and is
	 * replaced by location, city selection, the address dialog or the getArea chain.
	 */
	public static String mCityCode = "4403";
	private String mProvinceCode;
	private ImageView mMoneyImageView;
	private ImageView mUserTypeImageView;
	private TextView mFaultTextView;
	private RelativeLayout mCurrentAddressRelativeLayout;
	private RelativeLayout mParkingRelativeLayout;
	private RelativeLayout mPhoneHolderRelativeLayout;
	private RelativeLayout mUserRelativeLayout;
	private RelativeLayout mProfitRelativeLayout;
	private RelativeLayout mFaultImageView;
	private RelativeLayout mMsgRelativeLayout;
	private RelativeLayout mSearchRelativeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operator_main);
		mCustomMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_current_address);
		// Registered in the shared BaseActivity list; onDestroy removes it again.
		BaseActivity.mActivitys.add(this);
		mActivityRelativeLayout = (LinearLayout) findViewById(R.id.activityRelativeLayout);
		mActivityTextView = (TextView) findViewById(R.id.activityTextView);
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		mUserRelativeLayout = (RelativeLayout) findViewById(R.id.userRelativeLayout);
		mUserTypeImageView = (ImageView) findViewById(R.id.userTypeImageView);
		mAddressEditText = (TextView) findViewById(R.id.addressEditText);
		mSearchRelativeLayout = (RelativeLayout) findViewById(R.id.searchRelativeLayout);
		mCityTextView = (TextView) findViewById(R.id.cityTextView);
		mProfitRelativeLayout = (RelativeLayout) findViewById(R.id.profitRelativeLayout);
		mMoneyImageView = (ImageView) findViewById(R.id.moneyImageView);
		mParkingRelativeLayout = (RelativeLayout) findViewById(R.id.parkingRelativeLayout);
		mPhoneHolderRelativeLayout = (RelativeLayout) findViewById(R.id.phoneHolderRelativeLayout);
		mCurrentAddressRelativeLayout = (RelativeLayout) findViewById(R.id.currentAddressRelativeLayout);
		mFaultImageView = (RelativeLayout) findViewById(R.id.faultImageView);
		mFaultTextView = (TextView) findViewById(R.id.faultTextView);
		mFailureRelativeLayout = (RelativeLayout) findViewById(R.id.failureRelativeLayout);
		mMsgRelativeLayout = (RelativeLayout) findViewById(R.id.msgRelativeLayout);
		mMsgImageRelativeLayout = (RelativeLayout) findViewById(R.id.msgImageRelativeLayout);
		mMsgTextView = (TextView) findViewById(R.id.msgTextView);
		mSearchLinearLayout = (LinearLayout) findViewById(R.id.searchLinearLayout);
		mBlackRelativeLayout = (RelativeLayout) findViewById(R.id.blackRelativeLayout);
		mEdit = (EditText) findViewById(R.id.edit);
		mSearch = (RelativeLayout) findViewById(R.id.search);
		mAddressLinearLayout = (LinearLayout) findViewById(R.id.addressLinearLayout);
		mAddressTextView = (TextView) findViewById(R.id.addressTextView);
		mListviewLinearLayout = (LinearLayout) findViewById(R.id.listviewLinearLayout);
		mListView = (ListView) findViewById(R.id.listview);
		// 初始化点击事件
		mUserRelativeLayout.setOnClickListener(this);
		mAddressEditText.setOnClickListener(this);
		mProfitRelativeLayout.setOnClickListener(this);
		// 地址编辑控件
		mAddressEditText.setOnClickListener(this);
		mSearchRelativeLayout.setOnClickListener(this);
		mFailureRelativeLayout.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		mParkingRelativeLayout.setOnClickListener(this);
		mPhoneHolderRelativeLayout.setOnClickListener(this);
		mCurrentAddressRelativeLayout.setOnClickListener(this);
		// 地址搜索栏
		mEdit.addTextChangedListener(mTextWatcher);
		mBlackRelativeLayout.setOnClickListener(this);
		mAddressLinearLayout.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mActivityRelativeLayout.setOnClickListener(this);
		mMsgRelativeLayout.setOnClickListener(this);
		// 收益图片
		mRocketAnimation = (AnimationDrawable) mMoneyImageView.getBackground();
		mRocketAnimation.start();
		// The adapter is built over mSearchList itself, so later clear/addAll calls on that list
		// are what the adapter is handed through setList.
		mSearcherAdapter = new SearchAdapter(this, mSearchList);
		mSearcherAdapter.setOnLocationStateListener(this);
		// Registers this activity so BluetoothControl can call onServiceNo when its service is
		// missing.
		BluetoothControl.setAppServiceState(this);
		// 地图搜索
		mSuggestionSearch = SuggestionSearch.newInstance();
		// Suggestion replies arrive in the listener field, which either fills the search list or
		// recenters after a city pick.
		mSuggestionSearch.setOnGetSuggestionResultListener(listener);

		mListView.setAdapter(mSearcherAdapter);
		// Allows the first location fix to be handled once the client starts.
		isLocation = true;
		// The role comes from the user info JSON cached in User. Operators get role "1" and the
		// fault entry; the field, property and partner roles hide it. A parse failure leaves
		// mUserTyp and mUserRol null until queryUserInfo answers.
		try {
			JSONArray jsonArray = new JSONArray(User.get(this).getUserInfo());
			if (UserType.getUserTypeId(jsonArray)
					.equalsIgnoreCase(UserType.TYPE_OPERATOR)) {
				mUserTyp = "operatoruserid";
				mUserRol = "1";
				mFailureRelativeLayout.setVisibility(View.VISIBLE);
			} else if (UserType.getUserTypeId(jsonArray).equalsIgnoreCase(
					UserType.TYPE_FIELD)) {
				mFailureRelativeLayout.setVisibility(View.GONE);
				mUserTyp = "owneruserid";
				mUserRol = "0";
			} else if (UserType.getUserTypeId(jsonArray).equalsIgnoreCase(
					UserType.TYPE_PROPERTY)) {
				mFailureRelativeLayout.setVisibility(View.GONE);
				mUserTyp = "propertyuserid";
				mUserRol = "6";
			} else if (UserType.getUserTypeId(jsonArray).equalsIgnoreCase(
					UserType.TYPE_PARTNER)) {
				mFailureRelativeLayout.setVisibility(View.GONE);
				mUserTyp = "citypartneruserid";
				mUserRol = "5";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 定位
		initLocaltion();
		// 隐藏缩放控件
		mMapView.showZoomControls(false);

		// Each lot marker carries the lot JSON in its extra bundle, put there by addMark. A tap
		// opens the lot list with its id, address and name, and returning true consumes the tap. A
		// marker without that bundle throws inside the try and is only logged.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(final Marker marker) {
				try {
					Bundle bundle = marker.getExtraInfo();
					String parkingInfo = bundle
							.getString("com.dortevex.EXTRA_ADDRESS");

					JSONObject jsonObject = new JSONObject(parkingInfo);

					jsonObject.optString("areacode");
					String address = jsonObject.optString("address");
					String parkinglotid = jsonObject
							.optString("parkinglotid");
					String name = jsonObject.optString("name");

					Intent it = new Intent(OperatorMainActivity.this,
							ParkingLotListActivity.class);

					it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", parkinglotid);
					it.putExtra("com.dortevex.EXTRA_ADDRESS", address);
					it.putExtra("com.dortevex.EXTRA_NAME", name);
					startActivity(it);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			}
		});

		// These requests are asynchronous and may answer in any order; queryUserInfo's reply can
		// later overwrite mUserRol that onCreate set.
		try {
			upDataUmengToken();
			getBannerInfo();
			queryUserInfo();
			queryPartnerCity();

			// The certificate is refreshed only when LoginApi.getTimeLong returns a value below 5.
			long time = LoginApi.getTimeLong(this, System.currentTimeMillis());
			if (time < 5) {
				upDataCertificate();
			}

			// The device utility gets its context before it queries bound phone holders, and both
			// Bluetooth controls are initialised before mConnectionRunnable starts polling for the
			// service.
			UpDataDeviceServiceUtil.getInstance().setContext(this);
			UpDataDeviceServiceUtil.getInstance().queryAllBindPhoneholder();
			LeProxy.getInstance().initBluetoothControl(this);
			BluetoothControl.getInstance().initBluetoothControl(this);
			mHandler.post(mConnectionRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Its receiver is unregistered in onDestroy.
		registerMusic();

		// Java groups this as (API 23 or later and fine location missing) or coarse location
		// missing. Both branches send the same request with code 0, and onRequestPermissionsResult
		// starts the client once it is granted. If nothing is missing, the client starts at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat
							.shouldShowRequestPermissionRationale(this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] {
										Manifest.permission.ACCESS_FINE_LOCATION,
										Manifest.permission.ACCESS_COARSE_LOCATION },
								0);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] {
										Manifest.permission.ACCESS_FINE_LOCATION,
										Manifest.permission.ACCESS_COARSE_LOCATION },
								0);
			}
		} else {
			mLocationClient.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The unprocessed-fault badge is refreshed only for operators, while the unread message
		// count is refreshed on every resume. The map view's own resume is paired with onPause.
		try {
			if ("1".equalsIgnoreCase(mUserRol)
					&& "operatoruserid".equalsIgnoreCase(mUserTyp)) {
				queryFaultList();
			}
			mMapView.onResume();
			queryMessageList("1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The selector returns the city name and code. isSelectorCity is set before the suggestion
		// request, so the reply for the city name (keyword and city both the chosen name)
		// recenters the map. The server is also told which city was selected.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CITY_CODE) {
			String name = data.getStringExtra("city_name");
			String code = data.getStringExtra("city_code");
			try {
				isSelectorCity = true;
				mCity = name;
				mCityCode = code;
				mCityTextView.setText(mCity);
				getAddressInfo(mCity, mCity);
				upDataSelectorCity(code);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the search panel. Otherwise it opens the home screen rather than
		// finishing, so this activity stays alive in the background.
		if (mSearchLinearLayout.getVisibility() == View.VISIBLE) {
			mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(
					this, R.anim.slide_out_to_bottom));
			mSearchLinearLayout.setVisibility(View.GONE);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the Bluetooth polling runnable so it does not keep reposting after destroy.
		mHandler.removeCallbacks(mConnectionRunnable);
		BaseActivity.mActivitys.remove(this);
		try {
			if (mRocketAnimation != null) {
				mRocketAnimation.stop();
			}
			unregisterReceiver(mMusicBroadcast);
			// Every device row is marked offline first, then each row's "jid" is disconnected
			// before the Bluetooth controls are torn down. The location client and the map view
			// are released last.
			upOffline();

			Cursor c = getContentResolver().query(
					DeviceMetaData.CONTENT_URI, null, null, null, null);

			while (c.moveToNext()) {
				LeProxy.getInstance().disconnect(
						c.getString(c.getColumnIndex("jid")));
			}
			c.close();
			LeProxy.getInstance().unInitBluetoothControl(this);
			BluetoothControl.getInstance().unBine();
			if (mLocationClient != null) {
				mLocationClient.stop();
			}
			mMapView.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Name search uses the narrowest known area: street code, else county code, else city
		// code. For example, after picking only a city in the dialog, street and county are null,
		// so the city code is sent. Empty input only shows a toast.
		case R.id.search: {
			String s = mEdit.getText().toString().trim();
			if (TextUtils.isEmpty(s)) {
				Toast.makeText(getApplication(),
						R.string.fragment_search_input, Toast.LENGTH_SHORT)
						.show();
			} else {
				if (mStreetCode != null) {
					getParkingOnName(s, mStreetCode);
				} else if (mCountyCode != null) {
					getParkingOnName(s, mCountyCode);
				} else if (mCityCode != null) {
					getParkingOnName(s, mCityCode);
				} else {
					getParkingOnName(s, null);
				}
			}
		}
			break;
		// Tapping the dimmed backdrop closes the panel with the same slide-out as Back.
		case R.id.blackRelativeLayout:
			mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(
					this, R.anim.slide_out_to_bottom));
			mSearchLinearLayout.setVisibility(View.GONE);
			break;
		// The banner opens only while mUrl is set; getBannerInfo clears it when the campaign has
		// expired.
		case R.id.activityRelativeLayout:
			if (mUrl != null) {
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("url", mUrl);
				intent.putExtra("title", "活动详情");
				startActivity(intent);
			}
			break;
		case R.id.userRelativeLayout:
			Intent it = new Intent(this, MoreActivity.class);
			startActivity(it);
			break;
		case R.id.addressEditText:
			mSearchLinearLayout.setVisibility(View.VISIBLE);
			mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(
					this, R.anim.slide_in_from_bottom));
			break;
		// Partners (role "5") get the partner city picker and everyone else the general one. Both
		// answer through onActivityResult with REQUEST_CITY_CODE.
		case R.id.searchRelativeLayout:
			if (mUserRol != null && mUserRol.equalsIgnoreCase("5")) {
				Intent city = new Intent(OperatorMainActivity.this, SelectorCityPartnerActivity.class);
				startActivityForResult(city, REQUEST_CITY_CODE);
			} else {
				Intent city = new Intent(OperatorMainActivity.this, CitySelectorActivity.class);
				startActivityForResult(city, REQUEST_CITY_CODE);
			}
			break;
		case R.id.parkingRelativeLayout:
			startActivity(new Intent(OperatorMainActivity.this, ParkinglockListActivity.class));
			break;
		case R.id.phoneHolderRelativeLayout:
			startActivity(new Intent(OperatorMainActivity.this, PhoneholderListActivity.class));
			break;
		case R.id.msgRelativeLayout:
			startActivity(new Intent(OperatorMainActivity.this, MessageListActivity.class));
			break;
		// Recentering re-enables the location layer and sets isFirst and isLocation back to true,
		// because the listener turns both off and disables the layer after each handled fix. The
		// permission check is the same as in onCreate.
		case R.id.currentAddressRelativeLayout:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat
							.checkSelfPermission(this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
						this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat
								.shouldShowRequestPermissionRationale(
										this,
										Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat
							.requestPermissions(
									this,
									new String[] {
											Manifest.permission.ACCESS_FINE_LOCATION,
											Manifest.permission.ACCESS_COARSE_LOCATION },
									0);
				} else {
					ActivityCompat
							.requestPermissions(
									this,
									new String[] {
											Manifest.permission.ACCESS_FINE_LOCATION,
											Manifest.permission.ACCESS_COARSE_LOCATION },
									0);
				}
			} else {
				mBaiduMap.setMyLocationEnabled(true);
				mLocationClient.start();
				isLocation = true;
				isFirst = true;
			}
			break;
		// A fresh dialog is created on each open and the first-load flags are reset. The province
		// list is requested with code "0", and each selection in the dialog then loads the next
		// level.
		case R.id.addressLinearLayout:
			mAddressSelectorDialog = new AddressSelectorDialog(this);
			mAddressSelectorDialog.setOnAddressSelectorChangeListener(this);
			mAddressSelectorDialog.setOnAddressSelectedListener(this);
			mAddressSelectorDialog.setOnAddressValueListener(this);
			mAddressSelectorDialog.show();
			isFirstProvince = true;
			isFirstCity = true;
			isFirstCounty = true;
			queryAllArea("0", "province");
			break;
		case R.id.profitRelativeLayout: {
			Intent profit = new Intent(this, TotalOperatorActivity.class);
			startActivity(profit);
		}
			break;
		case R.id.failureRelativeLayout: {
			Intent faht = new Intent(this, FaultListActivity.class);
			startActivity(faht);
		}
			break;
		// Opens the search panel the same way as tapping the address field.
		case R.id.searchButton:
			mSearchLinearLayout.setVisibility(View.VISIBLE);
			mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(
					this, R.anim.slide_in_from_bottom));
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which is fine location because it is listed first in
		// the request. A denial finishes the activity and shows a toast. An empty result array, as
		// when the dialog is cancelled, does nothing beyond super.
		if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mLocationClient.start();
			} else {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				finish();
				Toast.makeText(getApplication(),
						getString(R.string.home_location_failed),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// The row is either a suggestion entry or a server parking record, and both carry
			// longitude and latitude. The converted pair is indexed as [0] longitude and [1]
			// latitude. Missing coordinates make optDouble return NaN.
			JSONObject object = (JSONObject) parent.getAdapter().getItem(
					position);
			mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(
					this, R.anim.slide_out_to_bottom));
			mSearchLinearLayout.setVisibility(View.GONE);
			mEdit.setText("");
			double longitude = object.optDouble("longitude");
			double latiude = object.optDouble("latitude");
			String name = object.optString("name");
			mAddressEditText.setText(name);
			double[] doubles = BluetoothUtil.bd_encrypt(longitude, latiude);
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(90).direction(0).latitude(doubles[1])
					.longitude(doubles[0]).build();
			mBaiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(doubles[1], doubles[0]);
			mOption = new MarkerOptions().position(ll).icon(mCustomMarker);
			mOCircle = new CircleOptions().fillColor(0x1132A6EE).center(ll)
					.stroke(new Stroke(3, 0xFF32A6EE)).radius(200);

			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(ll).zoom(13);
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory
					.newMapStatus(builder.build()));

			// Nearby parking is queried by these coordinates plus the user id under the role's
			// key.
			Map<String, String> query = new HashMap<String, String>();
			query.put("longitude", doubles[0] + "");
			query.put("latitude", doubles[1] + "");
			query.put(mUserTyp, User.get(this).getUserId());
			getNearParkingInfo(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 下线
	private void upOffline() {
		// The null selection updates every device row, setting online to false and rssi to 0.
		ContentValues values = new ContentValues();
		values.put("online", false);
		values.put("rssi", 0);

		getContentResolver().update(DeviceMetaData.CONTENT_URI, values, null,
				null);
	}

	private void initLocaltion() {
		// Sets up the location layer and the client; mLocationClient.start is called elsewhere
		// only once permission is known.
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		// 获取地图控件引用
		mBaiduMap = mMapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		// NORMAL mode with direction enabled and the default location icon (null).
		MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
		mBaiduMap.setMyLocationConfigeration(config);
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(mLocationListener);
		LocationClientOption option = new LocationClientOption();
		// bd09ll coordinates match the map without conversion. A scan span of 0 requests a single
		// fix per start, and the address option fills getCity, getDistrict and the other fields
		// the listener reads.
		option.setCoorType("bd09ll");
		option.setScanSpan(0);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		mLocationClient.setLocOption(option);

	}

	private void upDataLogin(double longitude, double latitude) {
		// The fix is converted with bd_encrypt before upload. The response body is closed to
		// release the connection, and failures are ignored.
		double[] doubles = BluetoothUtil.bd_encrypt(longitude, latitude);
		ServiceApi.upDataLoginAddress(User.get(this).getUserId(), doubles[0]
				+ "", doubles[1] + "", new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				response.body().close();
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}

	private void getCityCode(String city, String longitude, String latitude) {
		// Runs on the OkHttp thread. It records the city and province codes from "record", reports
		// the city to the server, and queries nearby parking by area code and role key; partners
		// query only for cities in their list. It then starts the getArea chain at county level.
		// Parse errors are logged and emailed through EmailUtil.
		ServiceApi.getCityCode(city, new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject object = new JSONObject(response.body().string());
					mCityCode = object.optJSONObject("record").optString(
							"areacode");
					mProvinceCode = object.optJSONObject("record").optString(
							"superiorcode");
					upDataSelectorCity(mCityCode);
					JSONArray jsonArray = new JSONArray(User.get(
							OperatorMainActivity.this).getUserInfo());
					Map<String, String> query = new HashMap<String, String>();
					query.put("areacode", mCityCode);
					if (UserType.getUserTypeId(jsonArray).equalsIgnoreCase(
							UserType.TYPE_OPERATOR)) {
						String userRole = User.get(
								OperatorMainActivity.this).getUserId();
						query.put("operatoruserid", userRole);
					} else if (UserType.getUserTypeId(jsonArray)
							.equalsIgnoreCase(UserType.TYPE_FIELD)) {
						String userRole = User.get(
								OperatorMainActivity.this).getUserId();
						query.put("owneruserid", userRole);
					} else if (UserType.getUserTypeId(jsonArray)
							.equalsIgnoreCase(UserType.TYPE_PROPERTY)) {
						String userRole = User.get(
								OperatorMainActivity.this).getUserId();
						query.put("propertyuserid", userRole);
					} else if (UserType.getUserTypeId(jsonArray)
							.equalsIgnoreCase(UserType.TYPE_PARTNER)) {
						String userRole = User.get(
								OperatorMainActivity.this).getUserId();
						query.put("citypartneruserid", userRole);
					}

					if (mUserRol.equalsIgnoreCase("5")) {
						if (hasCurrentCity(mCityCode)) {
							getNearParkingInfo(query);
						}
					} else {
						getNearParkingInfo(query);
					}

					getArea(mCityCode, "county");

				} catch (final Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("获取城市编码", e);
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
			}
		});
	}

	private void getArea(String code, final String type) {
		// Each reply chooses the next level from the type. "province" takes the first record and
		// goes on to "city". "city" takes the record at index 1 and goes on to "county". "county"
		// looks for the located district name, and "street" takes the first street and triggers a
		// search.
		ServiceApi.queryArea(code, "10", "1", new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject jsonObject = new JSONObject(response.body()
							.string());
					JSONArray jsonArray = jsonObject
							.optJSONArray("records");

					if (jsonArray != null && jsonArray.length() > 0) {
						if (type.equalsIgnoreCase("province")) {
							String areaCode = jsonArray.optJSONObject(0).optString(
									"areacode");
							jsonArray.optJSONObject(0).optString(
									"areaname");
							mCityCode = areaCode;
							getArea(areaCode, "city");
						} else if (type.equalsIgnoreCase("city")) {
							String areaCode = jsonArray.optJSONObject(1).optString(
									"areacode");
							jsonArray.optJSONObject(1).optString(
									"areaname");
							getArea(areaCode, "county");
						} else if (type.equalsIgnoreCase("county")) {
							mCountyCode = null;
							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								JSONObject object = jsonArray.optJSONObject(i);
								String areaname = object.optString(
										"areaname");
								// Example: with mCounty equal to a record's areaname, that
								// record's code and name are kept. If no record matches, the
								// fallback below takes the record at index 1.
								if (areaname.equalsIgnoreCase(mCounty)) {
									mCountyCode = object.optString(
											"areacode");
									mCounty = object.optString(
											"areaname");
								}
							}
							// mCountyCode is cleared before the loop, so it is set here only
							// when a name matches.
							if (mCountyCode != null) {
								getArea(mCountyCode, "street");
							} else {
								mCountyCode = jsonArray.optJSONObject(
										1).optString("areacode");
								mCounty = jsonArray.optJSONObject(
										1).optString("areaname");
								getArea(mCountyCode, "street");
							}
						} else if (type.equalsIgnoreCase("street")) {
							// The first street becomes the current street. An empty name means
							// getParkingOnName filters by area only, and the full address label is
							// built on the UI thread.
							mStreetCode = jsonArray.optJSONObject(0).optString(
									"areacode");
							mStreet = jsonArray.optJSONObject(0).optString(
									"areaname");
							getParkingOnName("", mStreetCode);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mAddressTextView.setText(mProvince + mCity
											+ mCounty + mStreet);
								}
							});
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("查询省市县", e);
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
			}
		});
	}

	private BDLocationListener mLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Both flags are cleared at once, so later fixes from the same start are ignored.
			if (location != null && mMapView != null && isFirst && isLocation) {
				isLocation = false;
				isFirst = false;
				// A fix without a city is discarded. The flags are restored and the client is
				// restarted to try for a better fix.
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
					if (!isFirstUpDataUser) {
						isFirstUpDataUser = true;
						upDataLogin(location.getLongitude(),
								location.getLatitude());
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mCityTextView.setText(mCity);
						}
					});
					// The city name starts the server lookup, whose reply sets mCityCode and loads
					// nearby parking.
					getCityCode(location.getCity(),
							Double.toString(location.getLongitude()),
							Double.toString(location.getLatitude()));
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(location.getRadius()).direction(0)
							.latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();
					mBaiduMap.setMyLocationData(locData);
					LatLng ll = new LatLng(location.getLatitude(),
							location.getLongitude());
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(ll).zoom(13);
					mBaiduMap.animateMapStatus(MapStatusUpdateFactory
							.newMapStatus(builder.build()));

					// After one good fix, the location layer is turned off and the client stopped;
					// only the recenter button starts them again.
					mBaiduMap.setMyLocationEnabled(false);
					if (mLocationClient != null) {
						mLocationClient.stop();
					}
				}
			}
		}
	};

	private OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener() {

		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			// A null result or an empty suggestion list leaves both the map and the search list
			// unchanged.
			if (res == null || res.getAllSuggestions() == null) {
				return;
			}
			try {
				List<SuggestionResult.SuggestionInfo> list = res.getAllSuggestions();
				// After a city pick, the first suggestion becomes the map center and nearby
				// parking is queried at its raw coordinates. An empty list only clears the flag.
				if (isSelectorCity) {
					isSelectorCity = false;
					if (list.size() > 0) {
						// 定位
						MyLocationData locData = new MyLocationData.Builder()
								.accuracy(90).direction(0)
								.latitude(list.get(0).pt.latitude)
								.longitude(list.get(0).pt.longitude).build();
						mBaiduMap.setMyLocationData(locData);
						LatLng ll = new LatLng(list.get(0).pt.latitude,
								list.get(0).pt.longitude);
						mOption = new MarkerOptions().position(ll).icon(
								mCustomMarker);
						mOCircle = new CircleOptions().fillColor(0x1132A6EE)
								.center(ll).stroke(new Stroke(3, 0xFF32A6EE))
								.radius(200);

						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(ll).zoom(13);
						mBaiduMap.animateMapStatus(MapStatusUpdateFactory
								.newMapStatus(builder.build()));

						Map<String, String> query = new HashMap<String, String>();
						query.put("longitude", list.get(0).pt.longitude + "");
						query.put("latitude", list.get(0).pt.latitude + "");
						query.put(mUserTyp,
								User.get(OperatorMainActivity.this).getUserId());
						getNearParkingInfo(query);
					}
				} else {
					// Each suggestion becomes a row with address = city + district, name = key,
					// and coordinates converted by bdToGaoDe and stored as strings. The row shape
					// matches what onItemClick reads.
					mSearchList.clear();
					for (int i = 0; i < list.size(); i++) {
						// 坐标转换
						double[] doubles = BluetoothUtil.bdToGaoDe(
								list.get(i).pt.longitude, list.get(i).pt.latitude);
						JSONObject object = new JSONObject();
						object.put("address",
								list.get(i).city + list.get(i).district);
						object.put("name", list.get(i).key);
						object.put("longitude", doubles[0] + "");
						object.put("latitude", doubles[1] + "");
						mSearchList.add(object);
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mSearcherAdapter != null) {
								mSearcherAdapter.setList(mSearchList);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 文本编辑状态监听
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every keystroke sends a suggestion request limited to mCity whenever mCityCode is
			// non-null; otherwise no city is given.
			if (mCityCode != null) {
				getAddressInfo(mCity, s.toString());
			} else {
				getAddressInfo(null, s.toString());
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	// 搜索地址提示
	private void getAddressInfo(String city, String string) {
		try {
			// Empty text sends nothing. With no city name, the search scope is "全国" (nationwide).
			if (string != null && !string.equalsIgnoreCase("")) {
				if (mSuggestionSearch != null) {
					if (city != null && !city.equalsIgnoreCase("")) {
						mSuggestionSearch
								.requestSuggestion((new SuggestionSearchOption())
										.keyword(string).city(city));
					} else {
						mSuggestionSearch
								.requestSuggestion((new SuggestionSearchOption())
										.keyword(string).city("全国"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 周边停车场信息
	private void getNearParkingInfo(Map<String, String> map) {
		// The body is parsed on the OkHttp thread and the map is changed on the UI thread. Only a
		// non-empty record list clears the old markers and draws one marker per lot in one batch,
		// so an empty reply keeps the previous markers.
		ServiceApi.queryOperatorParking(map, new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject jsonObject = new JSONObject(response.body()
							.string());

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							JSONArray jsonArray = jsonObject
									.optJSONArray("records");
							if (jsonArray != null && jsonArray.length() > 0) {
								mOptions.clear();
								mBaiduMap.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject object = jsonArray
											.optJSONObject(i);
									double latiude = object
											.optDouble("latitude");
									double longitude = object
											.optDouble("longitude");
									addMark(latiude, longitude, object);
								}
								mBaiduMap.addOverlays(mOptions);
							}
							// Operators and field users who have not yet seen their main-screen
							// guide get it after a 500 ms wait; the extra tells the guide which of
							// the two roles it is for.
							if (mUserRol != null && mUserRol.equalsIgnoreCase("1")) {
								
								if (!User.get(OperatorMainActivity.this).isOperatorMainFirst()) {
									SystemClock.sleep(500);
									Intent it = new Intent(OperatorMainActivity.this, OperatorMainGuideActivity.class);
									it.putExtra("com.dortevex.EXTRA_HAS_OPERATOR", true);
									startActivity(it);
								}
							} else if (mUserRol != null && mUserRol.equalsIgnoreCase("0")) {
								if (!User.get(OperatorMainActivity.this).isFieldMainFirst()) {
									SystemClock.sleep(500);
									Intent it = new Intent(OperatorMainActivity.this, OperatorMainGuideActivity.class);
									it.putExtra("com.dortevex.EXTRA_HAS_OPERATOR", false);
									startActivity(it);
								}
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("查询周边停车场", e);
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}

	// 所有地区
	private void queryAllArea(String code, final String type) {
		// The reply fills the dialog list for the requested level. Each record is tagged with its
		// index as "id", and a null or empty array still hands an empty list to the selector.
		// Replies that arrive with no dialog are dropped.
		ServiceApi.queryALLArea(code, new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject jsonObject = new JSONObject(response.body()
							.string());

					final JSONArray jsonArray = jsonObject
							.optJSONArray("records");

					runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (mAddressSelectorDialog != null) {
									if (type.equalsIgnoreCase("province")) {
										mProvinces.clear();
										if (jsonArray != null
												&& jsonArray.length() > 0) {
											int len = jsonArray.length();
											for (int i = 0; i < len; i++) {
												JSONObject object = jsonArray
														.optJSONObject(i);
												object.put("id", i);
												mProvinces.add(object);
											}
										}
										mAddressSelectorDialog
												.getAddressSelector()
												.retrieveProvinces(mProvinces);
									} else if (type.equalsIgnoreCase("city")) {
										mCitys.clear();
										if (jsonArray != null
												&& jsonArray.length() > 0) {
											int len = jsonArray.length();
											for (int i = 0; i < len; i++) {
												JSONObject object = jsonArray
														.optJSONObject(i);
												object.put("id", i);
												mCitys.add(object);
											}
										}
										mAddressSelectorDialog
												.getAddressSelector()
												.retrieveCitiesWith(mCitys);
									} else if (type.equalsIgnoreCase("county")) {
										mCountyS.clear();
										if (jsonArray != null
												&& jsonArray.length() > 0) {
											int len = jsonArray.length();
											for (int i = 0; i < len; i++) {
												JSONObject object = jsonArray
														.optJSONObject(i);
												object.put("id", i);
												mCountyS.add(object);
											}
										}
										mAddressSelectorDialog
												.getAddressSelector()
												.retrieveCountiesWith(mCountyS);
									} else if (type.equalsIgnoreCase("street")) {
										mStreeS.clear();
										if (jsonArray != null
												&& jsonArray.length() > 0) {
											int len = jsonArray.length();
											for (int i = 0; i < len; i++) {
												JSONObject object = jsonArray
														.optJSONObject(i);
												object.put("id", i);
												mStreeS.add(object);
											}
										}
										mAddressSelectorDialog
												.getAddressSelector()
												.retrieveStreetsWith(mStreeS);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								EmailUtil.sendEmailException("查询所有地区", e);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}

	// 搜索名称
	private void getParkingOnName(String name, String areaCode) {
		// Requests page 1 with 20 rows. The area code and name filters are added only when
		// present, so ("", code) searches a whole area. The role code and the user id under the
		// role key are always added.
		Map<String, String> query = new HashMap<String, String>();
		query.put("pagesize", "20");
		query.put("page", "1");
		if (areaCode != null) {
			query.put("areacode", areaCode);
		}
		query.put("userrole", mUserRol);
		if (name != null && !name.equalsIgnoreCase("")) {
			query.put("name", name);
		}
		query.put(mUserTyp, User.get(this).getUserId());
		ServiceApi.getAreaParkingInfoNew(query, new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {

					JSONObject jsonObject = new JSONObject(response.body()
							.string());

					int code = jsonObject.optInt("code");

					// Only code 200 updates the list. An empty result shows a "no results" toast
					// only while the panel is open, yet the list is still replaced with the empty
					// result.
					if (code == 200) {
						JSONArray list = jsonObject.optJSONArray("records");
						final List<JSONObject> results = new ArrayList<JSONObject>();
						if (list != null && list.length() > 0) {
							int len = list.length();
							for (int i = 0; i < len; i++) {
								results.add(list.optJSONObject(i));
							}

						} else {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (mSearchLinearLayout.getVisibility() == View.VISIBLE) {
										Toast.makeText(getApplication(),
												R.string.fragment_search_no,
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mSearchList.clear();
								mSearchList.addAll(results);
								if (mSearcherAdapter != null) {
									mSearcherAdapter.setList(mSearchList);
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("查询周边信息", e);
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}

	// 获取用户类型
	private void queryUserInfo() {
		// The server's role records replace the cached user info and pick the icon and mUserRol
		// through the local getUserTypeId. mUserTyp keeps the value set in onCreate.
		ServiceApi.queryUserInfo(User.get(this).getUserId(), new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body()
							.string());

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (json.has("records") && !json.isNull("records")) {
								JSONArray jsonArray = json
										.optJSONArray("records");

								User.get(OperatorMainActivity.this)
										.setUserInfo(jsonArray.toString());
								if (getUserTypeId(jsonArray).equalsIgnoreCase(
										UserType.TYPE_OPERATOR)) {
									mUserTypeImageView
											.setBackgroundResource(R.drawable.ic_home_user_operator_icon);
									mUserRol = "1";
								} else if (getUserTypeId(jsonArray)
										.equalsIgnoreCase(UserType.TYPE_FIELD)) {
									mUserTypeImageView
											.setBackgroundResource(R.drawable.ic_home_user_field_icon);
									mUserRol = "0";
								} else if (getUserTypeId(jsonArray)
										.equalsIgnoreCase(UserType.TYPE_PROPERTY)) {
									mUserTypeImageView
											.setBackgroundResource(R.drawable.ic_home_user_field_icon);
									mUserRol = "6";
								} else if (getUserTypeId(jsonArray)
										.equalsIgnoreCase(UserType.TYPE_PARTNER)) {
									mUserTypeImageView
											.setBackgroundResource(R.drawable.ic_home_user_field_icon);
									mUserRol = "5";
								}
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("获取用户类型信息", e);
				}
			}
		});
	}

	// 故障未处理
	private void queryFaultList() {
		// Asks for page 1 of unprocessed faults ("dealprocess" "0") for this operator. The badge
		// shows the response's "total" whenever any record comes back and is hidden otherwise.
		Map<String, String> map = new HashMap<String, String>();
		map.put("page", "1");
		map.put("dealprocess", "0");
		map.put("operatoruserid", User.get(this).getUserId());
		ServiceApi.queryFaultHistoryParkList(map, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				try {

					final JSONObject json = new JSONObject(response.body()
							.string());
					final JSONArray array = json.optJSONArray("records");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (array != null && array.length() > 0) {
								mFaultTextView.setText(json.optString("total"));
								mFaultImageView.setVisibility(View.VISIBLE);
							} else {
								mFaultImageView.setVisibility(View.GONE);
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 更新证书
	private void upDataCertificate() {
		// Sends the stored certificate and, on code 200, stores the returned token in its place;
		// any other code keeps the old one.
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", User.get(this).getCertificate());
		ServiceApi.upDataCertificate(map, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {

					final JSONObject json = new JSONObject(response.body()
							.string());
					final int code = json.optInt("code");
					if (code == 200) {
						String token = json.optString("token");
						User.get(OperatorMainActivity.this).setCertificate(
								token);
					}
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("更新证书", e);
				}
			}
		});
	}

	/**
	 * The background is chosen from free spaces (lockNum) against total (all), using integer
	 * division. Example: all = 9 gives 9/3*2 = 6, so 6 free is "free", 5 is "busy" and 0 is "no".
	 * With all at most 3, any positive free count is "busy". Non-numeric counts make
	 * Integer.valueOf throw.
	 */
	private View getMarkView(int id, String lockNum, String all, String name) {
		View mark = null;
		View view = getLayoutInflater().inflate(R.layout.layout_map_mark, null);
		RelativeLayout markRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.markRelativeLayout);
		TextView freeTextView = (TextView) view.findViewById(R.id.freeTextView);
		TextView allParkingTextView = (TextView) view
				.findViewById(R.id.allParkingTextView);
		TextView nameTextView = (TextView) view.findViewById(R.id.name);
		// 获取自定义视图;
		if (Integer.valueOf(lockNum).intValue() <= 0) {
			id = R.drawable.ic_map_mark_no;
		} else {
			if (Integer.valueOf(all).intValue() > 3) {
				if (Integer.valueOf(lockNum).intValue() >= Integer.valueOf(all)
						.intValue() / 3 * 2) {
					id = R.drawable.ic_map_mark_free;
				} else if (Integer.valueOf(lockNum).intValue() > 0) {
					id = R.drawable.ic_map_mark_busy;
				} else if (Integer.valueOf(lockNum).intValue() <= 0) {
					id = R.drawable.ic_map_mark_no;
				}
			} else {
				if (Integer.valueOf(lockNum).intValue() <= 0) {
					id = R.drawable.ic_map_mark_no;
				} else {
					id = R.drawable.ic_map_mark_busy;
				}
			}
		}
		markRelativeLayout.setBackgroundResource(id);
		freeTextView.setText(lockNum);
		allParkingTextView.setText(all);
		nameTextView.setText(name);
		mark = view;
		return mark;
	}

	private void addMark(double latiude, double longitude, JSONObject obj) {

		// The inflated mark view is rendered into a bitmap, and the free and total counts come
		// from the lot's sharing fields.
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromView(getMarkView(R.drawable.ic_map_mark_free,
						obj.optString("parkingspacesharingvalidnum"),
						obj.optString("parkingspacetotalnum"),
						obj.optString("name")));

		double[] doubles = BluetoothUtil.bd_encrypt(longitude, latiude);
		LatLng point = new LatLng(doubles[1], doubles[0]);
		// 构建MarkerOption，用于在地图上添加Marker
		Bundle bundle = new Bundle();
		// The whole lot JSON is stored under the key that the marker click listener reads back.
		bundle.putString("com.dortevex.EXTRA_ADDRESS", obj.toString());
		OverlayOptions option = new MarkerOptions().position(point)
				.extraInfo(bundle).icon(bitmap);
		// The option is only queued here; getNearParkingInfo adds all queued options to the map at
		// once.
		mOptions.add(option);
	}

	/**
	 * Markers waiting to be drawn; cleared at the start of every non-empty nearby-parking reply.
	 */
	private List<OverlayOptions> mOptions = new ArrayList<OverlayOptions>();

	private String getUserTypeId(JSONArray json) {
		// Returns the roleid of the first entry whose iscurrent is 1, or null for a null, empty or
		// unmatched array.
		String userType = null;
		if (json != null && json.length() > 0) {
			for (int i = 0; i < json.length(); i++) {
				JSONObject object = json.optJSONObject(i);
				if (object.optInt("iscurrent") == 1) {
					userType = object.optString("roleid");
					break;
				}
			}
		}
		return userType;
	}

	/**
	 * Each level list is cleared and refilled by queryAllArea for the dialog currently open.
	 */
	private AddressSelectorDialog mAddressSelectorDialog;
	private List<JSONObject> mProvinces = new ArrayList<JSONObject>();
	private List<JSONObject> mCitys = new ArrayList<JSONObject>();
	private List<JSONObject> mCountyS = new ArrayList<JSONObject>();
	private List<JSONObject> mStreeS = new ArrayList<JSONObject>();

	@Override
	public void onProvincesChange(final JSONObject province, final boolean first) {
		// Stores the chosen province and loads its cities.
		String areaCode = province.optString("areacode");
		mProvinceCode = areaCode;
		mProvince = province.optString("areaname");
		queryAllArea(areaCode, "city");
	}

	@Override
	public void onCitiesChange(final JSONObject city, final boolean first) {
		// Stores the chosen city, updates the city label on the UI thread and loads its counties.
		String cityCode = city.optString("areacode");
		mCityCode = cityCode;
		mCity = city.optString("areaname");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mCityTextView.setText(mCity);
			}
		});
		queryAllArea(cityCode, "county");
	}

	@Override
	public void onCountiesChange(final JSONObject county, final boolean first) {
		// Stores the chosen county and loads its streets.
		String countyCode = county.optString("areacode");
		mCountyCode = countyCode;
		mCounty = county.optString("areaname");
		queryAllArea(countyCode, "street");
	}

	@Override
	public void onStreetsChange(final JSONObject street) {
		// Street is the last level, so choosing it closes the dialog, shows the full four-part
		// address and searches parking in that street.
		String streetCode = street.optString("areacode");
		mStreetCode = streetCode;
		mStreet = street.optString("areaname");
		if (mAddressSelectorDialog != null) {
			mAddressSelectorDialog.dismiss();
		}
		mAddressTextView.setText(mProvince + mCity + mCounty + mStreet);
		getParkingOnName("", mStreetCode);
	}

	@Override
	public void onAddressSelected(JSONObject province, JSONObject city,
			JSONObject county, JSONObject street) {
		// Each non-null level overwrites its state and starts its own search, so a full pick can
		// fire up to three searches and the list shows whichever reply arrives last. A null county
		// or street clears its code, so the search button falls back to a wider area.
		if (mAddressSelectorDialog != null) {
			mAddressSelectorDialog.dismiss();
		}
		if (province != null) {
			String areaCode = province.optString("areacode");
			mProvinceCode = areaCode;
			mProvince = province.optString("areaname");
		}
		if (city != null) {
			String cityCode = city.optString("areacode");
			mCityCode = cityCode;
			mCity = city.optString("areaname");
			mAddressTextView.setText(mProvince + mCity);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mCityTextView.setText(mCity);
				}
			});
			getParkingOnName("", mCityCode);
		}
		if (county != null) {
			String countyCode = county.optString("areacode");
			mCountyCode = countyCode;
			mCounty = county.optString("areaname");
			mAddressTextView.setText(mProvince + mCity + mCounty);
			getParkingOnName("", mCountyCode);
		} else {
			mCountyCode = null;
		}
		if (street != null) {
			String streetCode = street.optString("areacode");
			mStreetCode = streetCode;
			mStreet = street.optString("areaname");
			mAddressTextView.setText(mProvince + mCity + mCounty + mStreet);
			getParkingOnName("", mStreetCode);
		} else {
			mStreetCode = null;
		}
	}

	@Override
	public void onAddressValue(boolean province, boolean city, boolean county,
			boolean street) {
		// When the dialog reports a level loaded, the current code is preselected once per dialog
		// opening. Street loads are not handled here.
		if (province) {
			if (isFirstProvince) {
				isFirstProvince = false;
				mAddressSelectorDialog.getAddressSelector().onFirstLoadProvince(
						mProvinceCode);
			}
		}

		if (city) {
			if (isFirstCity) {
				isFirstCity = false;
				mAddressSelectorDialog.getAddressSelector().onFirstLoadCity(
						mCityCode);
			}
		}

		if (county) {
			if (isFirstCounty) {
				isFirstCounty = false;
				mAddressSelectorDialog.getAddressSelector().onFirstLoadCounty(
						mCountyCode);
			}
		}
	}

	@Override
	public void onLocationListener(JSONObject json) {

		// Called from SearchAdapter. It closes the panel and recenters the map like onItemClick,
		// but nearby parking is then queried by mCityCode and role key rather than by the tapped
		// coordinates. Partners query only for cities in their partner list.
		mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(
				OperatorMainActivity.this, R.anim.slide_out_to_bottom));
		mSearchLinearLayout.setVisibility(View.GONE);
		double longitude = json.optDouble("longitude");
		double latiude = json.optDouble("latitude");
		double[] doubles = BluetoothUtil.bd_encrypt(longitude, latiude);
		MyLocationData locData = new MyLocationData.Builder().accuracy(90)
				.direction(0).latitude(doubles[1]).longitude(doubles[0]).build();
		mBaiduMap.setMyLocationData(locData);
		LatLng ll = new LatLng(doubles[1], doubles[0]);
		mOption = new MarkerOptions().position(ll).icon(mCustomMarker);
		mOCircle = new CircleOptions().fillColor(0x1132A6EE).center(ll)
				.stroke(new Stroke(3, 0xFF32A6EE)).radius(200);

		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(ll).zoom(13);
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));
		try {
			JSONArray jarray = new JSONArray(User.get(this).getUserInfo());
			Map<String, String> query = new HashMap<String, String>();
			query.put("areacode", mCityCode);
			if (UserType.getUserTypeId(jarray).equalsIgnoreCase(
					UserType.TYPE_OPERATOR)) {
				String userRole = User.get(this).getUserId();
				query.put("operatoruserid", userRole);
			} else if (UserType.getUserTypeId(jarray).equalsIgnoreCase(
					UserType.TYPE_FIELD)) {
				String userRole = User.get(this).getUserId();
				query.put("owneruserid", userRole);
			} else if (UserType.getUserTypeId(jarray).equalsIgnoreCase(
					UserType.TYPE_PROPERTY)) {
				String userRole = User.get(this).getUserId();
				query.put("propertyuserid", userRole);
			} else if (UserType.getUserTypeId(jarray).equalsIgnoreCase(
					UserType.TYPE_PARTNER)) {
				String userRole = User.get(this).getUserId();
				query.put("citypartneruserid", userRole);
			}
			if (mUserRol.equalsIgnoreCase("5")) {
				if (hasCurrentCity(mCityCode)) {
					getNearParkingInfo(query);
				}
			} else {
				getNearParkingInfo(query);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver mMusicBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On a "music_play" broadcast, a media play/pause key is injected. This runs on a new
			// thread because Instrumentation's synchronous send methods refuse to run on the main
			// thread.
			if (intent.getAction().equalsIgnoreCase("music_play")) {
				new Thread() {
					@Override
					public void run() {
						try {
							Instrumentation inst = new Instrumentation();
							inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}
	};

	private void registerMusic() {
		// Registered in onCreate and unregistered in onDestroy.
		IntentFilter it = new IntentFilter();
		it.addAction("music_play");
		registerReceiver(mMusicBroadcast,it);
	}

	/**
	 * Created with the activity, so the runnables it posts run on the main thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onServiceNo() {
		try {
			// Re-initialises the Bluetooth control whenever it reports its service is missing;
			// mConnectionRunnable keeps polling until the service appears.
			BluetoothControl.getInstance().initBluetoothControl(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 等待蓝牙服务就绪后开始连接
	private Runnable mConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls every 200 ms until the application service exists, then starts the connection
			// once and stops reposting. onDestroy also removes it.
			if (BluetoothControl.getInstance().getApplicationService() != null) {
				mHandler.removeCallbacks(this);
				BluetoothControl.getInstance().getApplicationService()
						.startConnection();
			} else {
				mHandler.postDelayed(this, 200);
			}
		}

	};

	// 获取活动信息
	private void getBannerInfo() {
		ServiceApi.getBannerInfo(new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Compares "expiration" against the current epoch milliseconds. An expired banner
				// is hidden and its URL cleared; otherwise the content is shown and the URL kept
				// for the click handler. A missing "record" throws inside the try and is only
				// logged.
				try {

					JSONObject json = new JSONObject(response.body().string());

					JSONObject obj = json.optJSONObject("record");

					long time = System.currentTimeMillis();

					long endTime = obj.optLong("expiration");
					final String content = obj.optString("content");
					mUrl = obj.optString("url");

					if (time > endTime) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mUrl = null;
								mActivityRelativeLayout.setVisibility(View.GONE);
							}
						});

					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mActivityRelativeLayout.setVisibility(View.VISIBLE);
								mActivityTextView.setText(content);

							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}

	// 跟新城市
	private void upDataSelectorCity(String areacode) {
		// Reports the chosen area code; the body is closed and the result ignored.
		ServiceApi.upSelectorCity(User.get(this).getUserId(), areacode,
				new Callback() {

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						response.body().close();
					}

					@Override
					public void onFailure(Call call, IOException e) {

					}
				});
	}

	private void upDataUmengToken() {
		// Registers the device id stored in User for this app and platform, and closes the
		// response without reading it.
		Map<String, String> map = new HashMap<String, String>();
		map.put("umengdeviceid", User.get(this).getUmeng());
		map.put("appname", "cloudpark");
		map.put("type", "android");
		map.put("userid", User.get(this).getUserId());
		ServiceApi.upDataUmengToken(map, new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				response.body().close();
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});

	}

	private void queryPartnerCity() {
		// Appends each returned areacode to mCityCodes. Until this reply arrives the list is
		// empty, so hasCurrentCity returns false for every city.
		ServiceApi.queryPartnerCity(User.get(this).getUserId(), new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					JSONArray array = json.optJSONArray("records");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.optJSONObject(i);
							mCityCodes.add(obj.optString("areacode"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}

	/**
	 * Case-insensitive linear search; a null cityCode never matches.
	 */
	private boolean hasCurrentCity(String cityCode) {
		boolean has = false;
		for (int i = 0; i < mCityCodes.size(); i++) {
			if (mCityCodes.get(i).equalsIgnoreCase(cityCode)) {
				has = true;
				break;
			}
		}
		return has;
	}

	/**
	 * Requests unread messages (readstatus "0"), 10 per page, for the current role. The badge
	 * shows "unreadtotal" and is hidden when it is 0 or missing, since optInt then returns 0.
	 */
	private void queryMessageList(String pages) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userid", User.get(this).getUserId());
		map.put("pagesize", "10");
		map.put("page", pages);
		map.put("userrole", mUserRol);
		map.put("readstatus", "0");
		ServiceApi.queryMessageList(map, new Callback() {

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					final int msgTotal = json.optInt("unreadtotal");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mMsgTextView.setText(msgTotal + "");
							if (msgTotal > 0) {
								mMsgImageRelativeLayout
										.setVisibility(View.VISIBLE);
							} else {
								mMsgImageRelativeLayout.setVisibility(View.GONE);
							}

						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {

			}
		});
	}
}
