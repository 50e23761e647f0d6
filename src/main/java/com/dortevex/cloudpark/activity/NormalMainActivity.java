/*
 * Runs the home screen: a map centered on the user or on a chosen place, with nearby parking lots
 * drawn as markers, plus a place-search panel, a region picker and shortcuts to orders, messages
 * and devices. The first location fix flows through getCityCode into the nearby-parking query and
 * a chain of area lookups. Later map drags, search picks and city changes each run
 * getNearParkingInfo again. Network callbacks arrive off the UI thread and use runOnUiThread
 * before touching views. Shared fields such as mCityCode, the mFinal coordinates and the mOption
 * and mOCircle overlays carry state between these flows, and initLocaltion must run before
 * anything uses mBaiduMap.
 */
package com.dortevex.cloudpark.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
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
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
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
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.guide.NormalMainGuideActivity;
import com.dortevex.cloudpark.location.ScreenAddressActivity;
import com.dortevex.cloudpark.login.LoginApi;
import com.dortevex.cloudpark.message.MessageListActivity;
import com.dortevex.cloudpark.order.BespeakOrderActivity;
import com.dortevex.cloudpark.order.NormalOrderActivity;
import com.dortevex.cloudpark.order.OrderUtil;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.cloudpark.parkinglot.ParkingListActivity;
import com.dortevex.cloudpark.phoneholder.PhoneholderListActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.LocationUtil;
import com.dortevex.cloudpark.widget.AgreementDialog;
import com.dortevex.cloudpark.widget.MyProgressDialog;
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
 * Implements the listener interfaces itself, so the address selector dialog, the search adapter,
 * the geocoder and Bluetooth control all call back into this one instance and share its fields.
 */
public class NormalMainActivity extends Activity implements View.OnClickListener, OnAddressSelectorChangeListener,
                                                            OnAddressSelectedListener, AdapterView.OnItemClickListener,
                                                            OnAddressValueListener, OnGetGeoCoderResultListener, SearchAdapter.OnLocationStateListener,
                                                            BluetoothControl.AppServiceState {

    /**
     * Request code passed to startActivityForResult for the city picker and matched in
     * onActivityResult; results that carry any other code are ignored.
     */
    private static final int REQUEST_CITY_CODE = 880;
    
    /**
     * Icon reused for the marker placed on a searched or switched-to point; it is loaded once in
     * onCreate.
     */
    private BitmapDescriptor mCustomMarker;
    
    /**
     * Together with isLocation, this lets the location listener handle one fix per request; both
     * are set true again before each new start of mLocationClient.
     */
    private boolean isFirst = true; // 第一次进来
    
    private RelativeLayout mUserRelativeLayout; //跳转到用户信息
    private TextView mAddressEditText; // 搜索地址
    private RelativeLayout mCurrentOrderButton; // 查询当前订单
    private RelativeLayout mScanRelativeLayout; // 扫描车位
    private LinearLayout mScreenRelativeLayout; // 车位筛选
    private RelativeLayout mParkingRelativeLayout; // 道闸
    private TextView mCityTextView;
    private LinearLayout mListviewLinearLayout; //车位搜索
    private RelativeLayout mPhoneHolderRelativeLayout; // 手机支架
    private RelativeLayout mMsgRelativeLayout; // 消息
    private RelativeLayout mCurrentAddressRelativeLayout; // 当前定位点
    private RelativeLayout mMsgImageRelativeLayout; // 消息条数
    private TextView mMsgTextView;
    private RelativeLayout mSearchRelativeLayout; // 城市选择
    private LinearLayout mSearchLinearLayout; //搜索布局
    private RelativeLayout mBlackRelativeLayout; //背景
    private EditText mEdit; //输入车位
    private RelativeLayout mSearch; //点击搜索车位
    private LinearLayout mAddressLinearLayout; // 地址选择
    private TextView mAddressTextView; // 地址内容
    private ListView mListView; // 车位搜索列表
    private BaiduMap mBaiduMap;
    private MapView mMapView; // 地图
    private ImageView mNavigationImageView; // 导航图标
    private LinearLayout mActivityRelativeLayout; // 活动布局
    private TextView mActivityTextView; // 活动内容
    
    private LocationClient mLocationClient;
    private boolean isLocation;
    /**
     * Set once the login address has been uploaded, so later location requests in the same
     * activity do not upload it again.
     */
    private boolean isFirstUpDataUser;
    
    /**
     * Set just before a search for the city's own name, so the next suggestion result moves the
     * map instead of filling the list; the listener clears it when it uses it.
     */
    private boolean isSelectorCity = false; // 是否是切换城市
    
    private String mCity;
    private String mProvince;
    private String mCounty;
    private String mStreet;

    private String mProvinceCode;
    /**
     * Static and public, so every instance shares one value and other classes can read it; it is
     * replaced by the code from the server, the city picker or the region selector.
     */
    public static String mCityCode = "4403";
    private String mCountyCode;
    private String mStreetCode; //街道代码

    private String mUrl; // 跳转地址
    
    /**
     * Point of the last nearby-parking query; both stay -1 until a fix or a far map move sets
     * them, and onResume skips the query while either is not above zero.
     */
    private double mFinalLongitude = -1;
    private double mFinalLatitude = -1;
    
    /**
     * Destination for the navigation button, set from a picked search row; the button does nothing
     * while the name is empty or either coordinate is not above zero.
     */
    private String mNavAddress;
    private double mNavLatitude;
    private double mNavLongitude;
    
    private GeoCoder mGeoCoder = null;

    /**
     * Record JSON from the current-order query, or null when there is no active order; the order
     * receiver compares pushed order ids against it.
     */
    private String mOrderJson; //当前活动的订单信息

    private String mParkingId; // 车位id
    
    /**
     * Marker and circle for the searched or selected point; getNearParkingInfo adds them again
     * after it clears the map, and the locate button sets both to null so the next redraw drops
     * them.
     */
    private OverlayOptions mOption;
    private OverlayOptions mOCircle;
    
    /**
     * Overlays collected for a single addOverlays call; getNearParkingInfo clears and refills it,
     * and addMark appends one entry per parking lot.
     */
    private List<OverlayOptions> mOptions = new ArrayList<OverlayOptions>();

    /**
     * Backing list shared with mSearcherAdapter; it holds either place suggestions or parking lots
     * from getParkingOnName, whichever arrived last.
     */
    private List<JSONObject> mSearchList = new ArrayList<JSONObject>();
    
    private SearchAdapter mSearcherAdapter;
    
    private SuggestionSearch mSuggestionSearch; //选择地址输入搜索
    
    private MyProgressDialog mMyProgressDialog;
    
    private AddressSelectorDialog mAddressSelectorDialog; // 地址选择
    
    /**
     * Set to true each time the region dialog opens; onAddressValue flips each one on first use,
     * so the current codes reach the selector only once per opening.
     */
    private boolean isFirstProvince; // 是否是第一次加载省
    private boolean isFirstCity; // 是否是第一次加载市
    private boolean isFirstCounty; // 是否是第一次加载区
    
    /**
     * Makes getNearParkingInfo consider opening the guide screen at most once per activity
     * instance.
     */
    private boolean isGuideLoad; //是否是加载引导页
    
    private boolean isMapPause; //地图活动是否挂起
    
    private AgreementDialog mAgreementDialog;
    
    /**
     * Main-thread handler that drives the retry loop of mConnectionRunnable.
     */
    private Handler mHandler = new Handler();

    /**
     * Runs a suggestion search on every edit of the search box; getAddressInfo returns early for
     * empty text, so clearing the box sends no request.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While mCityCode is set, the search is limited to the city named by mCity; otherwise
            // getAddressInfo searches the whole country.
            if(mCityCode != null) {
                getAddressInfo(mCity, s.toString());
            } else {
                getAddressInfo(null, s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    
    /**
     * Receives place suggestions; the one result that follows a city switch moves the map, and
     * every other result replaces the search list.
     */
    private OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener() {
        public void onGetSuggestionResult(SuggestionResult res) {
            // A missing result or a missing suggestion list leaves both the map and the list
            // unchanged.
            if (res == null || res.getAllSuggestions() == null) {
                return;
            }
            try {
                List<SuggestionResult.SuggestionInfo> list = res.getAllSuggestions();
                if(isSelectorCity) { // 是切换城市
                    isSelectorCity = false;
                    // Only the first suggestion is used. For example, after a city is picked, the
                    // top match for its name becomes the new map center at zoom 18, and parking is
                    // loaded around it without an area code.
                    if(list.size() > 0) {
                        BluetoothUtil.bdToGaoDe(list.get(0).pt.longitude, list.get(0).pt.latitude);
                        MyLocationData locData = new MyLocationData.Builder()
                                .accuracy(90)
                                // 此处设置开发者获取到的方向信息，顺时针0-360
                                .direction(0).latitude(list.get(0).pt.latitude)
                                .longitude(list.get(0).pt.longitude).build();
                        mBaiduMap.setMyLocationData(locData);

                        LatLng point = new LatLng(list.get(0).pt.latitude, list.get(0).pt.longitude);

                        // Kept but not drawn here; getNearParkingInfo draws them together with the
                        // parking markers.
                        mOption = new MarkerOptions().position(point).icon(mCustomMarker);
                        // Circle of radius 200 around the point, with a translucent fill and an
                        // opaque stroke of the same color.
                        mOCircle = new CircleOptions().fillColor(0x1132A6EE).center(point).stroke(new Stroke(3, 0xFF32A6EE)).radius(200);

                        MapStatus.Builder builder = new MapStatus.Builder();
                        builder.target(point).zoom(18.0f); // 设置地图中心点以及缩放级别
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                        getNearParkingInfo(null, "" + list.get(0).pt.longitude, "" + list.get(0).pt.latitude);
                    }
                } else {
                    // Each suggestion becomes a JSON row holding the address (city plus district),
                    // the name and string coordinates passed through bdToGaoDe; onItemClick and
                    // onLocationListener pass those coordinates through bd_encrypt before drawing
                    // them.
                    mSearchList.clear();
                    for (int i = 0; i < list.size(); i++) {
                        double[] ll = BluetoothUtil.bdToGaoDe(list.get(i).pt.longitude, list.get(i).pt.latitude);
                        JSONObject object = new JSONObject();
                        object.put("address", list.get(i).city + list.get(i).district);
                        object.put("name", list.get(i).key);
                        object.put("longitude", "" + ll[0]);
                        object.put("latitude", "" + ll[1]);
                        mSearchList.add(object);
                    }
                    // The adapter update is posted with runOnUiThread, which runs at once when the
                    // caller is already on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mSearcherAdapter != null) {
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
    
    /**
     * Handles fixes from mLocationClient, which repeats each second given the scan span; only the
     * first fix after each start passes the isFirst and isLocation check, and the client is
     * stopped once that fix is handled.
     */
    private BDLocationListener mLocationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation(BDLocation location) {
            try {
                if (location != null && mMapView != null) {
                    if (isFirst && isLocation) {
                        isLocation = false;
                        isFirst = false;
                        // A fix without a city name is dropped: the flags are restored and the
                        // client restarted, so the next fix is tried instead.
                        if(location.getCity() == null) {
                            isLocation = true;
                            isFirst = true;
                            if(mLocationClient != null) {
                                mLocationClient.stop();
                            }
                            mLocationClient.start();
                        } else {
                            // The province, county and street names kept here are later shown as
                            // the address and used to match the county in getArea.
                            mProvince = location.getProvince();
                            mCity = location.getCity();
                            mCounty = location.getDistrict();
                            mStreet = location.getStreet();
                            mFinalLongitude = location.getLongitude();
                            mFinalLatitude = location.getLatitude();

                            // The login position is uploaded only for the first good fix in this
                            // activity.
                            if(!isFirstUpDataUser) {
                                isFirstUpDataUser = true;
                                upDataLogin(location.getLongitude(), location.getLatitude());
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCityTextView.setText(mCity);
                                }
                            });

                            // Starts the server chain: getCityCode stores the area code, then
                            // loads nearby parking and resolves the county and street codes.
                            getCityCode(location.getCity(), Double.toString(location.getLongitude()), Double.toString(location.getLatitude()));
                            // 构造定位数据
                            MyLocationData locData = new MyLocationData.Builder()
                                    .accuracy(location.getRadius()).direction(0)
                                    .latitude(location.getLatitude())
                                    .longitude(location.getLongitude()).build();
                            // 设置定位数据
                            mBaiduMap.setMyLocationData(locData);

                            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                            MapStatus.Builder builder = new MapStatus.Builder();
                            builder.target(ll).zoom(18.0f); // 设置地图中心点以及缩放级别
                            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                            // Turns the my-location layer off after centering; the locate button
                            // turns it on again before it asks for a new fix.
                            mBaiduMap.setMyLocationEnabled(false);

                            if(mLocationClient != null) {
                                mLocationClient.stop();
                            }
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
    };
    
    private List<JSONObject> mProvinces = new ArrayList<JSONObject>();
    private List<JSONObject> mCitys = new ArrayList<JSONObject>();
    private List<JSONObject> mCountyS = new ArrayList<JSONObject>();
    private List<JSONObject> mStreeS = new ArrayList<JSONObject>();

    /**
     * On a music_play broadcast, brings this app's task to the front and then injects a media
     * play/pause key press.
     */
    private BroadcastReceiver mMusicBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("music_play")) {
                ActivityManager mAm = (ActivityManager) NormalMainActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                // Looks through up to 100 running tasks and moves the first one whose top activity
                // belongs to this package.
                List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
                for (ActivityManager.RunningTaskInfo rti : taskList) {
                    if(rti.topActivity.getPackageName().equals(NormalMainActivity.this.getPackageName())) {
                        mAm.moveTaskToFront(rti.id, 0);
                        break;
                    }
                }
                // sendKeyDownUpSync may not be called from the main thread, so the key press runs
                // on a new thread.
                new Thread() {
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();

                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                }.start();
                return;
            }
        }
    };

    /**
     * When a pushed status update for the active order carries one of the listed status codes,
     * hides the current-order button and shows the scan button again.
     */
    private BroadcastReceiver mOrderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "com.dortevex.umeng.EXTRA_ORDER_DATA":
                        // Parsing through Integer normalizes the status text, so "08" becomes "8";
                        // text that is not a number throws, and the catch ignores the broadcast.
                        String orderState = Integer.valueOf(intent.getStringExtra("com.dortevex.umeng.EXTRA_ORDER_STATUS")).toString();
                        String orderId = intent.getStringExtra("com.dortevex.umeng.EXTRA_ORDER_ID");
                        if(orderState.equalsIgnoreCase("12") || orderState.equalsIgnoreCase("13") || orderState.equalsIgnoreCase("14")
                                || orderState.equalsIgnoreCase("8") || orderState.equalsIgnoreCase("4")
                                || orderState.equalsIgnoreCase("5") || orderState.equalsIgnoreCase("6")
                                || orderState.equalsIgnoreCase("7")) {
                            // Only the order stored in mOrderJson is affected; an update for any
                            // other order id changes nothing.
                            if(orderId.equalsIgnoreCase(new JSONObject(mOrderJson).optString("parkingspaceorderid"))) {
                                mCurrentOrderButton.setVisibility(View.GONE);
                                mScanRelativeLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case "com.dortevex.umeng.EXTRA_STATUS_DATA":
                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Binds views and listeners, sets up the location and map callbacks, starts background server
     * calls and Bluetooth setup, then either starts locating or asks for location permission.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_main);

        // The marker icon is created once and reused for every search-point marker.
        mCustomMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_current_address);

        // Adds this activity to the shared activity list; onDestroy removes it.
        BaseActivity.mActivitys.add(this);

        mActivityRelativeLayout = (LinearLayout)findViewById(R.id.activityRelativeLayout);
        mActivityTextView = (TextView)findViewById(R.id.activityTextView);
        mMapView = (MapView)findViewById(R.id.bmapView);
        mUserRelativeLayout = (RelativeLayout)findViewById(R.id.userRelativeLayout);
        mAddressEditText = (TextView)findViewById(R.id.addressEditText);
        mNavigationImageView = (ImageView)findViewById(R.id.navigationImageView);
        mSearchRelativeLayout = (RelativeLayout)findViewById(R.id.searchRelativeLayout);
        mCityTextView = (TextView)findViewById(R.id.cityTextView);
        mScanRelativeLayout = (RelativeLayout)findViewById(R.id.scanRelativeLayout);
        mCurrentOrderButton = (RelativeLayout)findViewById(R.id.currentOrderButton);
        mScreenRelativeLayout = (LinearLayout)findViewById(R.id.screenRelativeLayout);
        mParkingRelativeLayout = (RelativeLayout)findViewById(R.id.parkingRelativeLayout);
        mPhoneHolderRelativeLayout = (RelativeLayout)findViewById(R.id.phoneHolderRelativeLayout);
        mMsgRelativeLayout = (RelativeLayout)findViewById(R.id.msgRelativeLayout);
        mCurrentAddressRelativeLayout = (RelativeLayout)findViewById(R.id.currentAddressRelativeLayout);
        mMsgImageRelativeLayout = (RelativeLayout)findViewById(R.id.msgImageRelativeLayout);
        mMsgTextView = (TextView)findViewById(R.id.msgTextView);
        mSearchLinearLayout = (LinearLayout)findViewById(R.id.searchLinearLayout);
        mBlackRelativeLayout = (RelativeLayout)findViewById(R.id.blackRelativeLayout);
        mEdit = (EditText)findViewById(R.id.edit);
        mSearch = (RelativeLayout)findViewById(R.id.search);
        mAddressLinearLayout = (LinearLayout)findViewById(R.id.addressLinearLayout);
        mAddressTextView = (TextView)findViewById(R.id.addressTextView);
        mListviewLinearLayout = (LinearLayout)findViewById(R.id.listviewLinearLayout);
        mListView = (ListView)findViewById(R.id.listview);

        mUserRelativeLayout.setOnClickListener(this);
        mAddressEditText.setOnClickListener(this);
        mScanRelativeLayout.setOnClickListener(this);
        mCurrentOrderButton.setOnClickListener(this);
        mScreenRelativeLayout.setOnClickListener(this);
        mParkingRelativeLayout.setOnClickListener(this);
        mPhoneHolderRelativeLayout.setOnClickListener(this);
        mCurrentAddressRelativeLayout.setOnClickListener(this);
        mAddressEditText.setOnClickListener(this);
        mSearchRelativeLayout.setOnClickListener(this);
        // The watcher fires on every typed character, and each keystroke sends one suggestion
        // request.
        mEdit.addTextChangedListener(mTextWatcher);
        mBlackRelativeLayout.setOnClickListener(this);
        mAddressLinearLayout.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mSearch.setOnClickListener(this);
        mActivityRelativeLayout.setOnClickListener(this);
        mNavigationImageView.setOnClickListener(this);
        mMsgRelativeLayout.setOnClickListener(this);

        // The adapter shares mSearchList, so refilling that list and calling setList refreshes the
        // rows.
        mSearcherAdapter = new SearchAdapter(NormalMainActivity.this, mSearchList);
        mSearcherAdapter.setOnLocationStateListener(this);
        // Registers this instance for BluetoothControl's AppServiceState callback, which is
        // answered in onServiceNo.
        BluetoothControl.setAppServiceState(this);

        mListView.setAdapter(mSearcherAdapter); // 输入车位搜索监听设置

        // isLocation must be true before the client starts, or the listener would ignore the first
        // fix.
        isLocation = true;
        isFirstUpDataUser = false; // 是否已上传过定位地址
        // Must run before the marker and map-status listeners below, since it assigns mBaiduMap.
        initLocaltion(); // 初始化定位
        
        mMapView.showZoomControls(false); // 隐藏缩放按钮

        // Tapping a parking marker opens that lot's space list; addMark stored the lot's JSON in
        // the marker's extra bundle.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                try {
                    Bundle bundle = marker.getExtraInfo();
                    JSONObject json = new JSONObject(bundle.getString("com.dortevex.EXTRA_ADDRESS"));
                    String areacode = json.optString("areacode");
                    String address = json.optString("address");
                    String parkinglotid = json.optString("parkinglotid");
                    String name = json.optString("name");

                    Intent it = new Intent(NormalMainActivity.this, ParkingListActivity.class);
                    it.putExtra("com.dortevex.EXTRA_PARKING_LOTID", parkinglotid);
                    it.putExtra("com.dortevex.EXTRA_ADDRESS", address);
                    it.putExtra("com.dortevex.EXTRA_NAME", name);
                    startActivity(it);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // Returning true marks the tap as handled, even when reading the bundle failed.
                return true;
            }
        });

        // The geocoder's results arrive in onGetGeoCodeResult and onGetReverseGeoCodeResult on
        // this instance.
        mGeoCoder = GeoCoder.newInstance();
        mGeoCoder.setOnGetGeoCodeResultListener(this); // 设置地址搜索回调

        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(listener); // 地址选择回调

        // When a pan or zoom ends, reverse-geocodes the new center; onGetReverseGeoCodeResult then
        // decides whether to reload nearby parking.
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                try {
                    LatLng ptCenter = mBaiduMap.getMapStatus().target;
                    mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                            .location(ptCenter));
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }
        });

        // These startup calls share one try block, so an exception in an earlier step skips the
        // later ones, including the order receiver and the Bluetooth polling.
        try {
            upDataUmengToken();

            getBannerInfo();

            queryUserInfo();

            // The certificate is refreshed only when LoginApi.getTimeLong returns less than 5 for
            // the current time.
            if(LoginApi.getTimeLong(this, System.currentTimeMillis()) < 5) {
                upDataCertificate();
            }

            // The utility gets this activity as its context before it is asked to query the bound
            // phone holders.
            UpDataDeviceServiceUtil.getInstance();
            UpDataDeviceServiceUtil.setContext(this);

            UpDataDeviceServiceUtil.getInstance();
            UpDataDeviceServiceUtil.queryAllBindPhoneholder(); // 查询所有绑定的手机支架

            LeProxy.getInstance().initBluetoothControl(this);
            BluetoothControl.getInstance().initBluetoothControl(this);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dortevex.umeng.EXTRA_ORDER_DATA");
            filter.addAction("com.dortevex.umeng.EXTRA_STATUS_DATA");
            registerReceiver(mOrderReceiver, filter);

            // Starts polling for the Bluetooth application service; see mConnectionRunnable.
            mHandler.post(mConnectionRunnable);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Registered outside the try above, so the music receiver is in place even if a startup
        // call fails.
        registerMusic();

        // The agreement dialog shows on every start until the user presses its left button, which
        // stores the first-login flag.
        if(!User.get(this).getIsFirstLogin()) {
            showAgreementDialog();
        }

        // Asks for both location permissions when they are not granted; in that case locating
        // starts from onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            // With permission already held, locating starts at once; the listener gate was opened
            // above through isLocation and isFirst.
            mLocationClient.start();
        }

        // Lets the first nearby-parking response decide whether to open the guide.
        isGuideLoad = false;
        isMapPause = false;
    }

    /**
     * Refreshes the current order and the unread message count on each return to this screen, and
     * reloads nearby parking once a position is known.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            mMapView.onResume();

            getCurrentOrderInfo(false);
            queryMessageList("1");
            // Both coordinates start at -1, so no parking query runs here until a fix or a map
            // move has set them.
            if(mFinalLongitude > 0 && mFinalLatitude > 0) {
                getNearParkingInfo(mCityCode, Double.toString(mFinalLongitude), Double.toString(mFinalLatitude));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }
    
    /**
     * With the search panel open, Back only slides the panel away; otherwise it opens the home
     * screen and leaves this activity running rather than finishing it.
     */
    @Override
    public void onBackPressed() {
        if(mSearchLinearLayout.getVisibility() == View.VISIBLE) {
            mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
            mSearchLinearLayout.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * Stops the polling and leaves the activity list first; the remaining release steps share one
     * try, so a failure in one skips everything after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mConnectionRunnable);
        BaseActivity.mActivitys.remove(this);
        try {
            disDialog();
            
            // Marks every stored device offline before the loop below disconnects each device by
            // its jid column.
            upOffline();

            mSuggestionSearch.destroy();

            mGeoCoder.destroy();
            
            // Both receivers were registered in onCreate; an exception here skips the device and
            // location cleanup that follows.
            unregisterReceiver(mMusicBroadcast);

            unregisterReceiver(mOrderReceiver);
            
            // Reads every device row, with no selection or sort order.
            Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, 
                    null, 
                    null, 
                    null, 
                    null);

            while (c.moveToNext()) {
                LeProxy.getInstance().disconnect(c.getString(c.getColumnIndex("jid")));
            }

            c.close();

            LeProxy.getInstance().unInitBluetoothControl(this);
            BluetoothControl.getInstance().unBine();

            // Stops location updates in case a request is still running when the screen is
            // destroyed.
            if(mLocationClient != null) {
                mLocationClient.stop();
            }

            mMapView.onDestroy();
            
            if(mAgreementDialog != null) {
                mAgreementDialog.dismiss();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Dispatches taps by view id; most cases just open another screen, while search, navigation,
     * locate and region selection change state here.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.scanRelativeLayout: // 扫描车位
                // Opens the parking screen in scan mode.
                Intent scan = new Intent(this, ParkingActivity.class);
                scan.putExtra("com.dortevex.EXTRA_SCAN", true);
                startActivity(scan);
                break;

            case R.id.search: //搜索
                String s = mEdit.getText().toString().trim();
                // Empty or blank input shows a toast and sends no request.
                if(TextUtils.isEmpty(s)) {
                    Toast.makeText(getApplication(),
                            R.string.fragment_search_input,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mCityCode != null) {
                    getAddressInfo(mCity, s);
                } else {
                    getAddressInfo(null, s);
                }
                break;

            case R.id.navigationImageView:
                try {
                    // Navigation needs a picked destination, so the name must be non-empty and
                    // both coordinates above zero.
                    if(TextUtils.isEmpty(mNavAddress) || mNavLongitude <= 0 || mNavLatitude <= 0) return;
                    // Of two navigation apps, checked by package name, the first one installed is
                    // used; if neither is installed, a toast is shown.
                    if(OrderUtil.isAvilible(this, "com.autonavi.minimap")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        Uri uri = Uri.parse("amapuri://route/plan/?isd=BGVIS1" + "did=BGVIS2&dlat="
                                + mNavLatitude + "&dlon=" + mNavLongitude + "&dname=" + mNavAddress
                                + "&dev=0" + "&t=0");
                        intent.setData(uri);
                        intent.setPackage("com.autonavi.minimap");
                        startActivity(intent);
                    } else if(OrderUtil.isAvilible(this, "com.baidu.BaiduMap")) {
                        // This app's intent receives the destination after bd_encrypt and the
                        // origin from mFinalLatitude and mFinalLongitude, while the first app's
                        // URI takes the stored coordinates unchanged.
                        double[] ll = BluetoothUtil.bd_encrypt(mNavLongitude, mNavLatitude);
                        Intent intent = new Intent();
                        intent.setData(Uri.parse("baidumap://map/direction?&origin=" + mFinalLatitude + "," + mFinalLongitude + "&destination=latlng:"
                                + ll[1] + "," + ll[0] + "|name:" + mNavAddress + "&mode=driving"));
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplication(), "请先安装百度或高德地图", Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            // Tapping the dimmed backdrop closes the search panel, as Back does.
            case R.id.blackRelativeLayout:
                mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                mSearchLinearLayout.setVisibility(View.GONE);
                break;
                
            case R.id.activityRelativeLayout: //跳转到活动面板
                // mUrl is null when no banner was loaded or when it has expired, so the tap does
                // nothing then.
                if(mUrl != null) {
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.putExtra("url", mUrl);
                    intent.putExtra("title", "活动详情");
                    startActivity(intent);
                }
                break;
                
            case R.id.userRelativeLayout:
                Intent user = new Intent(this, MoreActivity.class);
                startActivity(user);
                break;
                
            case R.id.addressEditText: // 搜索地址
                // Opens the search panel with a slide-in; blackRelativeLayout, Back or a row pick
                // closes it again.
                mSearchLinearLayout.setVisibility(View.VISIBLE);
                mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
                break;
                
            case R.id.searchRelativeLayout: // 切换城市
                Intent city = new Intent(this, CitySelectorActivity.class);
                // The pick comes back in onActivityResult under REQUEST_CITY_CODE.
                startActivityForResult(city, REQUEST_CITY_CODE);
                break;

            case R.id.currentOrderButton: // 跳转到订单界面

                try {
                    // getCurrentOrderInfo dismisses this dialog on success, failure or parse
                    // error; passing true also makes it open the order screen.
                    showDialog("正在查询订单");
                    getCurrentOrderInfo(true);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                break;
                
            case R.id.screenRelativeLayout: // 车位筛选，跳转到选择地图定位界面
                Intent screen = new Intent(NormalMainActivity.this, ScreenAddressActivity.class);
                startActivity(screen);
                break;
                
            case R.id.parkingRelativeLayout: // 搜索道闸
                startActivity(new Intent(NormalMainActivity.this, ParkinglockListActivity.class));
                break;
                
            case R.id.phoneHolderRelativeLayout: // 搜索手机支架
                startActivity(new Intent(NormalMainActivity.this, PhoneholderListActivity.class));
                break;
                
            case R.id.msgRelativeLayout: // 消息
                startActivity(new Intent(NormalMainActivity.this, MessageListActivity.class));
                break;
                
            case R.id.currentAddressRelativeLayout: // 当前定位点
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ActivityCompat.checkSelfPermission(NormalMainActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(NormalMainActivity.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(NormalMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(NormalMainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(NormalMainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

                    } else {
                        ActivityCompat.requestPermissions(NormalMainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                    }
                } else {
                    // Clears the picked destination and the search-point overlays, turns the
                    // location layer back on and restarts the client with both gate flags set, so
                    // the next fix centers the map again.
                    mAddressEditText.setText("");
                    mNavigationImageView.setVisibility(View.GONE);
                    mOption = null;
                    mOCircle = null;
                    mBaiduMap.setMyLocationEnabled(true);
                    mLocationClient.start();
                    isLocation = true;
                    isFirst = true;
                }
                break;

            case R.id.addressLinearLayout: //地址选择

                // Builds a new dialog each time; the isFirst flags are reset so onAddressValue
                // hands the current codes to it, and loading starts at the top level with code
                // "0".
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
                
            default:
                break;
        }
    }

    /**
     * After a city pick, stores its name and code, searches the city's own name so the suggestion
     * listener moves the map, and reports the choice to the server.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK && requestCode == REQUEST_CITY_CODE) {
            String name = data.getStringExtra("city_name");
            String code = data.getStringExtra("city_code");
            try {
                // Must be set before getAddressInfo, because the suggestion listener reads it when
                // the result arrives.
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

    /**
     * Only the first grant result is checked: granted restarts locating with a cleared
     * destination, denied closes the activity with a toast, and an empty result, as after a
     * cancelled request, changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mAddressEditText.setText("");
                mNavigationImageView.setVisibility(View.GONE);
                mOption = null;
                mOCircle = null;
                isLocation = true;
                isFirst = true;
                mLocationClient.start();

            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                finish();
                Toast.makeText(getApplication(), getString(R.string.home_location_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    /**
     * Closes the search panel and makes the picked row the navigation destination, then centers
     * the map on it and reloads parking around it without an area code.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) { //选择输入车位回调
        try {
            JSONObject object = (JSONObject)parent.getAdapter().getItem(position);

            mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
            mSearchLinearLayout.setVisibility(View.GONE);
            mEdit.setText("");

            // The row's coordinates are kept as stored for navigation; only the copy used on the
            // map goes through bd_encrypt.
            double longitude = object.optDouble("longitude");
            double latiude = object.optDouble("latitude");
            String name = object.optString("name");
            mAddressEditText.setText(name);
            mNavAddress = name;
            mNavLongitude = longitude;
            mNavLatitude = latiude;
            mNavigationImageView.setVisibility(View.VISIBLE);

            double[] ll = BluetoothUtil.bd_encrypt(longitude, latiude);

            // 构造定位数据
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(90)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(0).latitude(ll[1])
                    .longitude(ll[0]).build();
            // 设置定位数据
            mBaiduMap.setMyLocationData(locData);

            LatLng point = new LatLng(ll[1], ll[0]);

            // Kept for the next redraw; getNearParkingInfo below clears the map and adds these
            // back ahead of the parking markers.
            mOption = new MarkerOptions().position(point).icon(mCustomMarker);
            mOCircle = new CircleOptions().fillColor(0x1132A6EE).center(point).stroke(new Stroke(3, 0xFF32A6EE)).radius(200);

            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(point).zoom(18.0f); // 设置地图中心点以及缩放级别
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

            // getNearParkingInfo passes these values through bdToGaoDe before sending them to the
            // server.
            getNearParkingInfo(null, "" + ll[0], "" + ll[1]);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces the reference with a new progress dialog on each call, so disDialog can dismiss
     * only the latest one.
     */
    private void showDialog(String msg) {
        mMyProgressDialog = null;
        mMyProgressDialog = MyProgressDialog.show(this);
        mMyProgressDialog.setMessage(msg);
    }
    
    /**
     * Safe to call when no dialog was ever shown or it is already closed.
     */
    private void disDialog() {
        if(mMyProgressDialog != null && mMyProgressDialog.isShowing()) {
            mMyProgressDialog.dismiss();
        }
    }
    
    /**
     * The left button accepts and stores the first-login flag; the right button opens the
     * agreement page, with the agreement extra true only when type is 1.
     */
    private void showAgreementDialog() {
        mAgreementDialog = new AgreementDialog(this, new AgreementDialog.DialogClickListener() {
            @Override
            public void onLeftBtnClick(Dialog dialog) {
                dialog.dismiss();
                User.get(NormalMainActivity.this).setIsFirstLogin(true);
            }

            @Override
            public void onRightBtnClick(Dialog dialog, int type) {
                Intent it = new Intent(NormalMainActivity.this, AgreementWebActivity.class);
                if(type == 1) {
                    it.putExtra("agreement", true);
                } else {
                    it.putExtra("agreement", false);
                }
                NormalMainActivity.this.startActivity(it);
            }
        });
        mAgreementDialog.show();
    }
    
    /**
     * Writes online=false and rssi=0 to every device row, since the selection is null.
     */
    private void upOffline() {
        ContentValues values = new ContentValues();
        values.put("online", false);
        values.put("rssi", 0);
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, null, null);
    }

    /**
     * Creates mBaiduMap and the location client; onCreate must not touch mBaiduMap before this
     * runs. The client is configured here but not started.
     */
    private void initLocaltion() {
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);

        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        mBaiduMap.setMyLocationConfigeration(config);

        mLocationClient = new LocationClient(this);
        mLocationClient.registerLocationListener(mLocationListener);

        LocationClientOption option = new LocationClientOption();
        // 返回的定位结果是百度经纬度
        option.setCoorType("bd09ll");
        // 设置发起定位请求的间隔时间为1000ms
        option.setScanSpan(1000);
        // 返回的定位结果包含地址信息
        option.setIsNeedAddress(true);
        // 返回的定位结果包含手机机头的方向
        option.setNeedDeviceDirect(true);
        // 设置是否使用gps
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        mLocationClient.setLocOption(option);
    }
    
    /**
     * Uploads the fixed position for the user after passing it through bd_encrypt; the response
     * body is closed unread, and failures are ignored.
     */
    private void upDataLogin(double longitude, double latitude) {
        double[] ll = BluetoothUtil.bd_encrypt(longitude, latitude);
        ServiceApi.upDataLoginAddress(User.get(this).getUserId(), "" + ll[0], "" + ll[1], //longitude，latitude bd-coor
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        response.body().close();
                    }
                });
    }
    
    /**
     * Looks up the area code for a city name. On success it stores the city and province codes,
     * reports the city, loads parking around the given position and starts resolving county and
     * street through getArea.
     */
    private void getCityCode(String city, final String longitude, final String latitude) {
        ServiceApi.getCityCode(city, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    mCityCode = json.optJSONObject("record").optString("areacode");
                    mProvinceCode = json.optJSONObject("record").optString("superiorcode");
                    upDataSelectorCity(mCityCode);
                    // This path passes the area code, while the search and city-switch paths pass
                    // null.
                    getNearParkingInfo(mCityCode, longitude, latitude);
                    getArea(mCityCode, "county");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Walks down the area tree one level per request; each response picks one entry and requests
     * the next level, ending at street, where the shown address and the parking list are updated.
     */
    private void getArea(String code, final String type) {
        ServiceApi.queryArea(code, "10", "1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray array = json.optJSONArray("records");
                    if(array != null && array.length() > 0) {
                        // For province, the first record is taken and its code also becomes
                        // mCityCode; for city, the second record is taken.
                        if(type.equalsIgnoreCase("province")) {
                            JSONObject object = array.optJSONObject(0);
                            String code = object.optString("areacode");
                            String name = object.optString("areaname");
                            mCityCode = code;
                            getArea(code, "city");
                        } else if(type.equalsIgnoreCase("city")){
                            JSONObject object = array.optJSONObject(1);
                            String code = object.optString("areacode");
                            String name = object.optString("areaname");
                            getArea(code, "county");
                        } else if(type.equalsIgnoreCase("county")) {
                            mCountyCode = null;
                            // Matches the located district name without regard to case; if several
                            // records match, the last one wins.
                            int len = array.length();
                            for(int i = 0; i < len; i++) {
                                JSONObject object = array.optJSONObject(i);
                                if(object.optString("areaname").equalsIgnoreCase(mCounty)) {
                                    mCountyCode = object.optString("areacode");
                                    mCounty = object.optString("areaname");
                                }
                            }
                            if(mCountyCode != null) {
                                getArea(mCountyCode, "street");
                            } else {
                                JSONObject object = array.optJSONObject(1);
                                mCountyCode = object.optString("areacode"); // 未匹配到当前区时，取列表第二项为当前区
                                mCounty = object.optString("areaname");
                                getArea(mCountyCode, "street");
                            }
                        } else if(type.equalsIgnoreCase("street")) {
                            // The first street record becomes the current street and seeds the
                            // search list through getParkingOnName.
                            JSONObject object = array.optJSONObject(0);
                            mStreetCode = object.optString("areacode");
                            mStreet = object.optString("areaname");
                            getParkingOnName("", mStreetCode);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAddressTextView.setText(mProvince + mCity + mCounty + mStreet);
                                }
                            });
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Fetches the user's active order and shows either the current-order button or the scan
     * button; with start true, it also opens the matching order screen.
     */
    private void getCurrentOrderInfo(final boolean start) {
        ServiceApi.getCurrentOrder(User.get(this).getUserId(), new Callback() {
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
                            disDialog();
                            // A response without a record means there is no active order, and
                            // mOrderJson is cleared, so the order receiver ignores pushes.
                            if(json.has("record")) {
                                mOrderJson = json.optJSONObject("record").toString();
                                mParkingId = json.optJSONObject("record").optString("parkingspaceid");
                                mCurrentOrderButton.setVisibility(View.VISIBLE);
                                mScanRelativeLayout.setVisibility(View.GONE);

                                if(start) {
                                    // An orderprocess of 11 opens NormalOrderActivity, and any
                                    // other value opens BespeakOrderActivity; both receive the
                                    // order JSON and the space id.
                                    if(json.optJSONObject("record").optInt("orderprocess") == 11) {
                                        Intent normal = new Intent(NormalMainActivity.this, NormalOrderActivity.class);
                                        normal.putExtra("com.dortevex.EXTRA_ORDER_INFO", mOrderJson);
                                        normal.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
                                        startActivity(normal);
                                    } else {
                                        Intent bespeak = new Intent(NormalMainActivity.this, BespeakOrderActivity.class);
                                        bespeak.putExtra("com.dortevex.EXTRA_ORDER_INFO", mOrderJson);
                                        bespeak.putExtra("com.dortevex.EXTRA_PARKING_ID", mParkingId);
                                        startActivity(bespeak);
                                    }
                                }
                            } else {
                                mOrderJson = null;
                                mCurrentOrderButton.setVisibility(View.GONE);
                                mScanRelativeLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            disDialog();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Starts a suggestion search whose results go to listener; a null or empty keyword, or a
     * missing search object, sends nothing.
     */
    private void getAddressInfo(String city, String s) {
        try {
            if(s == null || s.equalsIgnoreCase("")) return;
            if(mSuggestionSearch == null) return;
            // A null or empty city name searches the nationwide scope instead.
            if(city == null || city.equalsIgnoreCase("")) {
                mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(s).city("全国"));
            } else {
                mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(s).city(city));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Queries up to 20 lots within distance 5000 of the given point after converting it with
     * bdToGaoDe, then redraws the map with the search overlays followed by one marker per lot.
     * Coordinates are parsed with Double.valueOf, so text that is not a number throws before any
     * request is sent.
     */
    private void getNearParkingInfo(String areacode, String longitude, String latitude) {
        double[] ll = BluetoothUtil.bdToGaoDe(Double.valueOf(longitude), Double.valueOf(latitude));
        Map<String, String> args = new HashMap<>();
        args.put("longitude", "" + ll[0]);
        args.put("latitude", "" + ll[1]);
        args.put("pagesize", "20");
        args.put("page", "1");
        // A null area code leaves the area filter off, as the search and city-switch paths do.
        if(areacode != null) {
            args.put("areacode", areacode);
        }
        args.put("distance", "5000");
        ServiceApi.getAreaParkingInfoNew(args, new Callback() {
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
                            try {
                                JSONArray array = json.optJSONArray("records");
                                // An empty or missing records array leaves the current markers on
                                // the map untouched.
                                if (array != null && array.length() > 0) {
                                    mOptions.clear();
                                    // clear removes every overlay, so the search marker and circle
                                    // must be added again from mOption and mOCircle.
                                    mBaiduMap.clear();
                                    if (mOption != null) {
                                        mOptions.add(mOption);
                                    }
                                    if (mOCircle != null) {
                                        mOptions.add(mOCircle);
                                    }
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.optJSONObject(i);
                                        addMark(object.optDouble("latitude"),
                                                object.optDouble("longitude"),
                                                object);
                                    }

                                    mBaiduMap.addOverlays(mOptions);
                                }

                                // Runs once per activity: after a 500 ms sleep on the UI thread,
                                // it opens the guide if the user has not seen it.
                                if(!isGuideLoad) {
                                    isGuideLoad = true;
                                    if (!User.get(NormalMainActivity.this).isNormalMainFirst()) {
                                        SystemClock.sleep(500);
                                        Intent it = new Intent(NormalMainActivity.this, NormalMainGuideActivity.class);
                                        startActivity(it);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Loads one level of the area tree for the selector dialog and passes the records to the
     * matching retrieve call; a response that arrives while mAddressSelectorDialog is null is
     * dropped.
     */
    private void queryAllArea(String code, final String type) {
        ServiceApi.queryALLArea(code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    final JSONArray array = json.optJSONArray("records");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(mAddressSelectorDialog != null) {
                                    if(type.equalsIgnoreCase("province")) {
                                        mProvinces.clear();
                                        if(array != null && array.length() > 0) {
                                            int len = array.length();
                                            for(int i = 0; i < len; i++) {
                                                JSONObject object = array.optJSONObject(i);
                                                // Each record gets an id equal to its position, so
                                                // the third province gets id 2; an empty response
                                                // still calls retrieve, with an empty list.
                                                object.put("id", i);
                                                mProvinces.add(object);
                                            }
                                        }
                                        mAddressSelectorDialog.getAddressSelector().retrieveProvinces(mProvinces);
                                    } else if(type.equalsIgnoreCase("city")) {
                                        mCitys.clear();
                                        if(array != null && array.length() > 0) {
                                            int len = array.length();
                                            for(int i = 0; i < len; i++) {
                                                JSONObject object = array.optJSONObject(i);
                                                object.put("id", i);
                                                mCitys.add(object);
                                            }
                                        }
                                        mAddressSelectorDialog.getAddressSelector().retrieveCitiesWith(mCitys);
                                    } else if(type.equalsIgnoreCase("county")) {
                                        mCountyS.clear();
                                        if(array != null && array.length() > 0) {
                                            int len = array.length();
                                            for(int i = 0; i < len; i++) {
                                                JSONObject object = array.optJSONObject(i);
                                                object.put("id", i);
                                                mCountyS.add(object);
                                            }
                                        }
                                        mAddressSelectorDialog.getAddressSelector().retrieveCountiesWith(mCountyS);
                                    } else if(type.equalsIgnoreCase("street")) {
                                        mStreeS.clear();
                                        if(array != null && array.length() > 0) {
                                            int len = array.length();
                                            for(int i = 0; i < len; i++) {
                                                JSONObject object = array.optJSONObject(i);
                                                object.put("id", i);
                                                mStreeS.add(object);
                                            }
                                        }
                                        mAddressSelectorDialog.getAddressSelector().retrieveStreetsWith(mStreeS);
                                    }
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Lists up to 10 parking lots for an area code, optionally filtered by name, and puts them in
     * the search panel list; only responses with code 200 are used.
     */
    private void getParkingOnName(String name, String code) {
        Map<String, String> args = new HashMap<>();
        args.put("pagesize", "10");
        args.put("page", "1");
        if(code != null) {
            args.put("areacode", code);
        }
        if(name != null && !name.equalsIgnoreCase("")) {
            args.put("name", name);
        }
        ServiceApi.getAreaParkingInfoNew(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if(json.optInt("code") == 200) {
                        JSONArray array = json.optJSONArray("records");
                        final List<JSONObject> list = new ArrayList<JSONObject>();
                        // With no records, the list is emptied and, if the panel is open, a
                        // no-result toast is shown.
                        if(array != null && array.length() > 0) {
                            int len = array.length();
                            for(int i = 0; i < len; i++) {
                                list.add(array.optJSONObject(i));
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mSearchLinearLayout.getVisibility() == View.VISIBLE) {
                                        Toast.makeText(getApplication(), R.string.fragment_search_no, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSearchList.clear();
                                mSearchList.addAll(list);
                                if (mSearcherAdapter != null) {
                                    mSearcherAdapter.setList(mSearchList);
                                }
                            }
                        });
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Stores the records array as the user's info string, but only when it is present and not
     * null.
     */
    private void queryUserInfo() {
        ServiceApi.queryUserInfo(User.get(this).getUserId(), new Callback() {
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
                            if(json.has("records") && !json.isNull("records")) {
                                JSONArray array = json.optJSONArray("records");
                                User.get(NormalMainActivity.this).setUserInfo(array.toString());
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Sends the stored certificate token and replaces it with the returned token on code 200; any
     * other outcome keeps the old token.
     */
    private void upDataCertificate() {
        Map<String, String> args = new HashMap<>();
        args.put("token", User.get(this).getCertificate());
        ServiceApi.upDataCertificate(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if(json.optInt("code") == 200) {
                        User.get(NormalMainActivity.this).setCertificate(json.optString("token"));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Picks the marker background from the free and total counts, then inflates a marker view
     * showing both numbers and the lot name; the incoming i is always overwritten. Counts that are
     * not numbers throw, and the catch in getNearParkingInfo then aborts that redraw.
     */
    private View getMarkView(int i, String free, String all, String name) {
        if(Integer.valueOf(free) <= 0) {
            i = R.drawable.ic_map_mark_no;
        } else {
            if(Integer.valueOf(all) > 3) {
                // With more than 3 spaces, two thirds or more free shows the free icon, using
                // integer division: a total of 10 gives 10/3*2 = 6, so 6 free is free and 5 is
                // busy.
                if(Integer.valueOf(free) >= Integer.valueOf(all) / 3 * 2) {
                    i = R.drawable.ic_map_mark_free;
                } else if(Integer.valueOf(free) > 0) {
                    i = R.drawable.ic_map_mark_busy;
                } else if(Integer.valueOf(free) <= 0) {
                    i = R.drawable.ic_map_mark_no;
                }
            } else {
                // With 3 or fewer spaces the free icon is never used, so even 3 of 3 free shows
                // busy.
                if(Integer.valueOf(free) <= 0) {
                    i = R.drawable.ic_map_mark_no;
                } else {
                    i = R.drawable.ic_map_mark_busy;
                }
            }
        }

        View view = getLayoutInflater().inflate(R.layout.layout_map_mark, null);
        RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.markRelativeLayout);
        TextView freeText = (TextView)view.findViewById(R.id.freeTextView);
        TextView allText = (TextView)view.findViewById(R.id.allParkingTextView);
        TextView nameText = (TextView)view.findViewById(R.id.name);
        relativeLayout.setBackgroundResource(i);
        freeText.setText(free);
        allText.setText(all);
        nameText.setText(name);
        return view;
    }
    
    /**
     * Appends one marker option to mOptions; nothing is drawn until getNearParkingInfo calls
     * addOverlays. The lot's full JSON goes into the bundle that the marker click listener reads.
     */
    private void addMark(double latiude, double longitude, JSONObject item) {
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(getMarkView(R.drawable.ic_map_mark_free,
                item.optString("parkingspacesharingvalidnum"),
                item.optString("parkingspacesharingtotalnum"),
                item.optString("name")));

        // bd_encrypt takes longitude first and returns longitude in ll[0] and latitude in ll[1],
        // which is why the LatLng below swaps them.
        double[] ll = BluetoothUtil.bd_encrypt(longitude, latiude);

        LatLng point = new LatLng(ll[1], ll[0]);

        Bundle bundle = new Bundle();
        bundle.putString("com.dortevex.EXTRA_ADDRESS", item.toString());

        OverlayOptions option = new MarkerOptions().position(point)
                .extraInfo(bundle)
                .icon(descriptor);
        mOptions.add(option);
    }

    /**
     * Each level change stores its code and name and loads the next level, so a province pick
     * leads to the city list, and so on.
     */
    @Override
    public void onProvincesChange(JSONObject object, boolean isLastProvince) {
        String code = object.optString("areacode");
        mProvinceCode = code;
        mProvince = object.optString("areaname");
        queryAllArea(code, "city");
    }

    /**
     * The city label changes as soon as a city is picked, even before the dialog closes.
     */
    @Override
    public void onCitiesChange(JSONObject object, boolean isLastCity) {
        String code = object.optString("areacode");
        mCityCode = code;
        mCity = object.optString("areaname");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCityTextView.setText(mCity);
            }
        });
        queryAllArea(code, "county");
    }

    @Override
    public void onCountiesChange(JSONObject object, boolean isLastCounty) {
        String code = object.optString("areacode");
        mCountyCode = code;
        mCounty = object.optString("areaname");
        queryAllArea(code, "street");
    }

    /**
     * The street is the last level, so its pick closes the dialog, shows the full address and
     * loads parking for that street.
     */
    @Override
    public void onStreetsChange(JSONObject object) {
        String code = object.optString("areacode");
        mStreetCode = code;
        mStreet = object.optString("areaname");
        if(mAddressSelectorDialog != null) {
            mAddressSelectorDialog.dismiss();
        }
        mAddressTextView.setText(mProvince + mCity + mCounty + mStreet);
        getParkingOnName("", mStreetCode);
    }

    /**
     * Applies a final pick level by level. Each non-null level overwrites its code, extends the
     * address text and starts getParkingOnName, so a full pick sends up to three queries and the
     * list shows whichever response arrives last. A missing county or street clears its code.
     */
    @Override
    public void onAddressSelected(JSONObject province, JSONObject city, JSONObject county, JSONObject street) {
        if(mAddressSelectorDialog != null) {
            mAddressSelectorDialog.dismiss();
        }
        if(province != null) {
            String code = province.optString("areacode");
            mProvinceCode = code;
            mProvince = province.optString("areaname");
        }
        if(city != null) {
            String code = city.optString("areacode");
            mCityCode = code;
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

        if(county != null) {
            String code = county.optString("areacode");
            mCountyCode = code;
            mCounty = county.optString("areaname");
            mAddressTextView.setText(mProvince + mCity + mCounty);
            getParkingOnName("", mCountyCode);
        } else {
            mCountyCode = null;
        }

        if(street != null) {
            String code = street.optString("areacode");
            mStreetCode = code;
            mStreet = street.optString("areaname");
            mAddressTextView.setText(mProvince + mCity + mCounty + mStreet);
            getParkingOnName("", mStreetCode);
        } else {
            mStreetCode = null;
        }
    }

    /**
     * When the selector reports that a level has loaded, hands it the current province, city or
     * county code, once each per dialog opening.
     */
    @Override
    public void onAddressValue(boolean province, boolean city, boolean county, boolean street) {
        if(province && isFirstProvince) {
            isFirstProvince = false;
            mAddressSelectorDialog.getAddressSelector().onFirstLoadProvince(mProvinceCode);
        }
        if(city && isFirstCity) {
            isFirstCity = false;
            mAddressSelectorDialog.getAddressSelector().onFirstLoadCity(mCityCode);
        }
        if(county && isFirstCounty) {
            isFirstCounty = false;
            mAddressSelectorDialog.getAddressSelector().onFirstLoadCounty(mCountyCode);
        }
    }

    /**
     * Moves the map to a forward-geocode result; a null result throws, and the catch leaves the
     * map as it was.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        try {
            MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(geoCodeResult.getLocation());
            mBaiduMap.animateMapStatus(status);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads nearby parking only when the new center lies more than 3000 from the last query
     * point by LocationUtil.GetDistance; the query point then moves to the new center, so small
     * drags cause no reload.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        try {
            double latitude = reverseGeoCodeResult.getLocation().latitude;
            double longitude = reverseGeoCodeResult.getLocation().longitude;

            // 地图中心移动较远时重新查询附近车位
            if (LocationUtil.GetDistance(latitude, longitude, mFinalLatitude, mFinalLongitude) > 3000) {
                mFinalLatitude = latitude;
                mFinalLongitude = longitude;
                getNearParkingInfo(mCityCode, "" + longitude, "" + latitude);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as onItemClick, but the row comes from the adapter's callback instead of a list
     * tap.
     */
    @Override
    public void onLocationListener(JSONObject object) {
        mListviewLinearLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
        mSearchLinearLayout.setVisibility(View.GONE);
        mEdit.setText("");

        double longitude = object.optDouble("longitude");
        double latiude = object.optDouble("latitude");
        String name = object.optString("name");
        mAddressEditText.setText(name);
        mNavAddress = name;
        mNavLongitude = longitude;
        mNavLatitude = latiude;
        mNavigationImageView.setVisibility(View.VISIBLE);

        double[] ll = BluetoothUtil.bd_encrypt(longitude, latiude);

        // 构造定位数据
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(90)
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(0).latitude(ll[1])
                .longitude(ll[0]).build();
        // 设置定位数据
        mBaiduMap.setMyLocationData(locData);

        LatLng point = new LatLng(ll[1], ll[0]);

        mOption = new MarkerOptions().position(point).icon(mCustomMarker);
        mOCircle = new CircleOptions().fillColor(0x1132A6EE).center(point).stroke(new Stroke(3, 0xFF32A6EE)).radius(200);

        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(point).zoom(18.0f); // 设置地图中心点以及缩放级别
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        
        getNearParkingInfo(null, "" + ll[0], "" + ll[1]);
    }

    /**
     * Polls every 200 ms until BluetoothControl's application service exists, then starts its
     * connection once and stops; onDestroy cancels any pending run.
     */
    private Runnable mConnectionRunnable = new Runnable() {

        @Override
        public void run() {
            if(BluetoothControl.getInstance().getApplicationService() != null) {
                mHandler.removeCallbacks(this);
                BluetoothControl.getInstance().getApplicationService().startConnection();
            } else {
                mHandler.postDelayed(this, 200);
            }
        }

    };
    
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private void registerMusic() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("music_play");
        registerReceiver(mMusicBroadcast, filter);
    }

    /**
     * Answers BluetoothControl's AppServiceState callback by setting up Bluetooth control again;
     * errors are only logged.
     */
    @Override
    public void onServiceNo() {
        try {
            BluetoothControl.getInstance().initBluetoothControl(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the banner text unless its expiration, compared with System.currentTimeMillis, has
     * passed; in that case the banner is hidden and mUrl is cleared, so a banner tap does nothing.
     * A response without a record throws and leaves the banner as it was.
     */
    private void getBannerInfo() {
        ServiceApi.getBannerInfo(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONObject obj = json.optJSONObject("record");
                    long time = System.currentTimeMillis();
                    long endTime = obj.optLong("expiration");
                    final String content = obj.optString("content");
                    mUrl = obj.optString("url");
                    if(time > endTime) {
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
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Reports the chosen area code for the user; failures are ignored.
     */
    private void upDataSelectorCity(String areacode) {
        ServiceApi.upSelectorCity(User.get(this).getUserId(), areacode, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Registers the device id from User.getUmeng together with the user id, app name and platform;
     * the reply is closed unread.
     */
    private void upDataUmengToken() {
        Map<String, String> args = new HashMap<>();
        args.put("umengdeviceid", User.get(this).getUmeng());
        args.put("appname", "cloudpark");
        args.put("type", "android");
        args.put("userid", User.get(this).getUserId());
        ServiceApi.upDataUmengToken(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.body().close();
            }
        });
    }
    
    /**
     * Fetches the first page of unread messages only to read unreadtotal, which fills the badge; a
     * count of 3 shows "3", and zero hides the badge.
     */
    private void queryMessageList(String page) {
        Map<String, String> args = new HashMap<>();
        args.put("userid", User.get(this).getUserId());
        args.put("pagesize", "10");
        args.put("page", page);
        args.put("userrole", "3");
        args.put("readstatus", "0");
        ServiceApi.queryMessageList(args, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    final int msgTotal = json.optInt("unreadtotal");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMsgTextView.setText(msgTotal + "");
                            if(msgTotal > 0) {
                                mMsgImageRelativeLayout.setVisibility(View.VISIBLE);
                            } else {
                                mMsgImageRelativeLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
