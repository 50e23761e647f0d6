/*
 * Shows a Baidu map for the operator, takes one location fix, and uses it to fill the city and
 * address labels, centre the map and look up area codes from the server. The fix handler calls
 * getCityCode, whose response starts getNearParkingInfo and a chain of getArea calls from county
 * down to street; at each level the returned records are matched by name against mCounty and
 * mStreet. The search button does nothing until that chain has stored mStreetCode. Area codes live
 * in fields written by the location listener and the OkHttp callbacks. Each marker built by
 * addMark carries its record as JSON, and the marker click handler reads it back under the same
 * key to open the parking-lot list.
 */
package com.dortevex.cloudpark.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.fault.FaultListActivity;
import com.dortevex.cloudpark.operator.TotalOperatorActivity;
import com.dortevex.cloudpark.parkinglot.AreaParkingListActivity;
import com.dortevex.cloudpark.state.ParkingLotListActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperatorMainFragment extends Fragment implements View.OnClickListener {

    private TextureMapView         mMapView;                     //地图控件
    private BaiduMap               mBaiduMap;
    private RelativeLayout         mSearchButton;                //搜索按钮
    private LinearLayout           mFailureLinearLayout;         //故障按钮
    private TextView               mTitleTextView;               //标题
    private TextView               mAddressTextView;             //位置
    private TextView               mCityTextView;                //城市
    private TextView               mSearchEditText;              //查询
    private LocationClient         mLocationClient;              //百度定位SDK
    /**
     * Set to false once a usable fix has been handled, and back to true when the fix has no city,
     * so only the first good fix updates the screen.
     */
    private boolean                isFirst = true;              //第一次定位
    /**
     * Filled by addMark with one marker option per parking record, each holding that record's JSON
     * in its extra bundle.
     */
    private List<OverlayOptions>   mOptions = new ArrayList<OverlayOptions>(); //定位图层
    private Button                 mOperatorButton;
    /**
     * Works as a pair with isFirst: both must be true for a fix to be handled, and onCreateView
     * sets it to true each time the view is built.
     */
    private boolean                isLocation;
    private String                 mProvince;
    private String                 mCity;
    private String                 mCounty;
    private String                 mStreet;
    /**
     * Public and static, so it outlives this fragment; the getCityCode response and the province
     * branch of getArea overwrite the starting value.
     */
    public static String           mCityCode = "4403";
    private String                 mCountyCode;
    /**
     * Stays null until the street branch of getArea finds a record whose name matches mStreet;
     * onClick needs it before it opens the area search.
     */
    private String                 mStreetCode;
    private String                 mProvinceCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initLocaltion, because initLocaltion reads mMapView to get the
        // map and build the location client.
        View view = inflater.inflate(R.layout.fragment_operator_main, container, false);
        isLocation = true;
        initView(view);
        mMapView.showZoomControls(false);
        initLocaltion();
        // Started only after initLocaltion has registered mLocationListener and set the options,
        // so the first fix reaches the handler.
        mLocationClient.start();
        //设置覆盖物点击监听
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Any failure, such as a missing bundle key or JSON that won't parse, is caught
                // and only printed, and no screen opens.
                try {
                    Bundle extraInfo = marker.getExtraInfo();
                    // The string under this key is the item JSON that addMark stored, so both
                    // places must use the same key.
                    JSONObject obj = new JSONObject(extraInfo.getString("com.dortevex.EXTRA_ADDRESS"));
                    String areacode = obj.optString("areacode");
                    String address = obj.optString("address");
                    String lotid = obj.optString("parkinglotid");
                    String name = obj.optString("name");
                    Intent it = new Intent(getActivity(), ParkingLotListActivity.class);
                    it.putExtra("com.dortevex.EXTRA_PARKING_LOTID",lotid);
                    it.putExtra("com.dortevex.EXTRA_ADDRESS",address);
                    it.putExtra("com.dortevex.EXTRA_NAME",name);
                    startActivity(it);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Returning true marks the click as handled even when parsing failed.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try{
            //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
            mMapView.onResume();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mLocationClient.stop();
        mMapView.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.failureLinearLayout:
                Intent it = new Intent(getActivity(), FaultListActivity.class);
                startActivity(it);
                break;
            case R.id.operatorButton:
                startActivity(new Intent(getActivity(), TotalOperatorActivity.class));
                break;
            case R.id.searchButton:
                // With no street code yet, because the lookup chain failed or hasn't finished, the
                // tap is ignored.
                if (mStreetCode != null) {
                    Intent search = new Intent(getActivity(), AreaParkingListActivity.class);
                    search.putExtra("com,dortevex.EXTRA_STREET", mStreetCode);
                    search.putExtra("com.dortevex.EXTRA_COUNTY", mCounty);
                    startActivity(search);
                }
                break;
        }
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    private void initView(View view) {
        mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);      //标题
        mFailureLinearLayout = (LinearLayout) view.findViewById(R.id.failureLinearLayout);//故障按钮
        mCityTextView = (TextView) view.findViewById(R.id.cityTextView);  //城市
        mAddressTextView = (TextView) view.findViewById(R.id.addressTextView);  //位置小区名
        mSearchEditText = (TextView) view.findViewById(R.id.searchEditText);  //查询车场
        mSearchButton = (RelativeLayout) view.findViewById(R.id.searchButton);//查询按钮
        mMapView = (TextureMapView) view.findViewById(R.id.bmapView);          //地图
        mOperatorButton = (Button) view.findViewById(R.id.operatorButton);

        mFailureLinearLayout.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        mOperatorButton.setOnClickListener(this);
    }

    /**
     * Turns on the my-location layer with the default marker and sets up a client for one fix in
     * bd09ll coordinates with address data.
     */
    private void initLocaltion(){
        //获取地图控件引用
        mBaiduMap = mMapView.getMap();
        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);

        mBaiduMap = mMapView.getMap();
        //开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        MyLocationConfiguration config =
                new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        mBaiduMap.setMyLocationConfigeration(config);

        mLocationClient = new LocationClient(getActivity());
        mLocationClient.registerLocationListener(mLocationListener);

        // 配置定位SDK各配置参数，比如定位模式、定位时间间隔、坐标系类型等
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        // A scan span of 0 asks for a single fix, so onReceiveLocation stops the client itself and
        // restarts it only to retry.
        option.setScanSpan(0);//0即仅定位一次
        option.setIsNeedAddress(true);//设置是否需要地址信息
        option.setNeedDeviceDirect(true);//设置是否需要设备方向结果
        option.setOpenGps(true);//设置是否使用gps
        option.setLocationNotify(true);//设置是否当gps有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(false);//设置是否在stop的时候杀死定位SDK的进程
        option.SetIgnoreCacheException(false);//设置是否收集CRASH信息
        mLocationClient.setLocOption(option);
    }

    /**
     * 定位更新位置，只更新第一次定位成功后的数据
     */
    private BDLocationListener mLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //mapView 销毁后不在处理新接收的位置
            if (location == null || mMapView == null || !isFirst || !isLocation) {
                return;
            }
            isLocation = false;
            isFirst = false;
            // A fix with no city is treated as a failure: both flags go back to true and the
            // client is restarted, so the next fix is handled as if it were the first.
            if (location.getCity() == null) {
                isLocation = true;
                isFirst = true;
                //定位失败,重新定位
                if (mLocationClient != null) {
                    mLocationClient.stop();
                }
                mLocationClient.start();
                return;
            }
            mProvince = location.getProvince();
            mCity = location.getCity();
            mCounty = location.getDistrict();
            mStreet = location.getStreet();
            mCityTextView.setText(mCity);
            // A null district or street is shown as empty text.
            mAddressTextView.setText((mCounty != null ? mCounty : "") + (mStreet != null ? mStreet : ""));
            // Coordinates are passed as strings and parsed back to doubles in getNearParkingInfo.
            getCityCode(location.getCity(), Double.toString(location.getLongitude()), Double.toString(location.getLatitude()));
            // 构造定位数据
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(0)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .build();
            // 设置定位数据
            mBaiduMap.setMyLocationData(locData);
            // 显示当前位置
            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
            MapStatus.Builder builder = new MapStatus.Builder();
            // Centres the map on the fix at zoom 13 with an animation.
            builder.target(ll).zoom(13.0f);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            // Stopping after one good fix matches the single-fix setting; later movement does not
            // recenter the map.
            if (mLocationClient != null) {
                mLocationClient.stop();
            }
        }
    };

    /**
     * 查询城市code
     *
     * @param city
     */
    private void getCityCode(String city, final String longitude, final String latitude) {
        // OkHttp runs these callbacks off the UI thread. A failed request is ignored, so the codes
        // keep their earlier values and no further lookup starts.
        ServiceApi.getCityCode(city, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    //获取当前的cityCode
                    mCityCode = json.optJSONObject("record").optString("areacode");
                    //获取当前的省
                    mProvinceCode = json.optJSONObject("record").optString("superiorcode");
                    //去查询附近的车场
                    getNearParkingInfo(mCityCode,longitude,latitude);

                    //根据当前的区县
                    getArea(mCityCode, "county");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查询地址
     */
    private void getArea(String code, final String type) {
        // Each response decides the next request from type: province goes to city, city goes to
        // county, county goes to street, and street ends the chain.
        ServiceApi.queryArea(code, "10", "1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray jsonArray = json.optJSONArray("records");
                    // A missing or empty records array ends the chain at this level.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        //当前是省
                        if (type.equalsIgnoreCase("province")) {
                            // The province branch takes the first record as the city, stores its
                            // code in mCityCode, and asks for the next level down.
                            String code = jsonArray.optJSONObject(0).optString("areacode");//获取市的
                            String areaname = jsonArray.optJSONObject(0).optString("areaname");//获取市的
                            getArea(code, "city");
                            mCityCode = code;
                            //当前是市
                        } else if (type.equalsIgnoreCase("city")) {
                            // The city branch takes the record at index 1; with only one record,
                            // optJSONObject returns null and the catch ends the chain.
                            String code = jsonArray.optJSONObject(1).optString("areacode");
                            String areaname = jsonArray.optJSONObject(1).optString("areaname");
                            getArea(code, "county");
                            //当前是区县
                        } else if (type.equalsIgnoreCase("county")) {
                            int length = jsonArray.length();
                            // Names are compared ignoring case, and the last matching record sets
                            // mCountyCode. A null mCounty never matches.
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                String areaName = jsonObject.optString("areaname");
                                if (areaName.equalsIgnoreCase(mCounty)) {
                                    mCountyCode = jsonObject.optString("areacode");
                                }
                            }
                            // If no name matched on this pass, mCountyCode keeps any earlier
                            // value, and the street lookup still runs when that value is not null.
                            if (mCountyCode != null)
                                getArea(mCountyCode, "street");

                            //当前是街道
                        } else if (type.equalsIgnoreCase("street")) {
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                String areaName = jsonObject.optString("areaname");
                                // Compared against the street from the fix. The
                                // last matching record sets mStreetCode.
                                if (areaName.equalsIgnoreCase(mStreet)) {
                                    mStreetCode = jsonObject.optString("areacode");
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

    /**
     * 获取附近车位信息
     *
     * @param areacode
     */
    private void getNearParkingInfo(String areacode,final String longitude, final String latitude) {
        //转化坐标
        BluetoothUtil.bdToGaoDe(Double.valueOf(longitude), Double.valueOf(latitude));
    }

    /**
     * 获得车位水滴样式
     * @param drawRes
     * @param freepark          空闲
     * @param allpark           所有
     * @return
     */
    private View getMarkView(int drawRes, String freepark, String allpark) {
        //根据车位的比例来显示不同的颜色
        if(Integer.valueOf(allpark) > 3){
            // Integer division sets the bands. With allpark 30, the free band starts at 20 and the
            // busy band at 10, so freepark 10 gives the busy icon. When allpark is 3 or less, the
            // drawRes passed in is kept. Text that isn't a number makes Integer.valueOf throw.
            if (Integer.valueOf(freepark) >= Integer.valueOf(allpark)/3*2) {
                drawRes = R.drawable.ic_map_mark_free;
            } else if (Integer.valueOf(freepark) >= Integer.valueOf(allpark)/3) {
                drawRes = R.drawable.ic_map_mark_busy;
            } else {
                drawRes = R.drawable.ic_map_mark_no;
            }
        }

        // The view is inflated without a parent only so that BitmapDescriptorFactory.fromView can
        // render it to a bitmap.
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_map_mark, null);
        View markRelativeLayout = view.findViewById(R.id.markRelativeLayout);
        markRelativeLayout.setBackgroundResource(drawRes);
        TextView freeTextView = (TextView) view.findViewById(R.id.freeTextView);
        freeTextView.setText(freepark);
        TextView allParkingTextView = (TextView) view.findViewById(R.id.allParkingTextView);
        allParkingTextView.setText(allpark);
        return view;
    }

    /**
     * 添加水滴气泡在地图上
     *
     * @param latiude
     * @param longitude
     * @param item
     */
    private void addMark(double latiude, double longitude, JSONObject item) {
        // The counts are fixed at 10 of 30, so by the bands in getMarkView every marker gets the
        // busy icon.
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromView(getMarkView(R.drawable.ic_map_mark_free, "10", "30"));
        //转化坐标
        double[] latlon = BluetoothUtil.bd_encrypt(longitude, latiude);
        // The array holds longitude at index 0 and latitude at index 1, so they are swapped here
        // to match the order LatLng expects.
        LatLng markLocation = new LatLng(latlon[1], latlon[0]);
        //构建MarkerOption，用于在地图上添加Marker
        Bundle bundle = new Bundle();
        // The whole item is stored as a string under the key that onMarkerClick reads.
        bundle.putString("com.dortevex.EXTRA_ADDRESS", item.toString());
        OverlayOptions option = new MarkerOptions()
                .position(markLocation)
                .animateType(MarkerOptions.MarkerAnimateType.drop)//掉下来的动画效果
                .extraInfo(bundle)
                .icon(bitmap);
        // The option is only added to mOptions here; addMark puts nothing on the map itself.
        mOptions.add(option);
    }
}
