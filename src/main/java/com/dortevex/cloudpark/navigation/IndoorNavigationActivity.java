/*
 * Shows a parking lot's indoor map with a direction arrow, and compares nearby Bluetooth LE device
 * addresses with the lot's registered addresses. onCreate reads the parking, lot and map ids from
 * the intent and fires two asynchronous requests: one loads the map picture, the other fills
 * mMacs. If Bluetooth is absent or switched off, the screen closes with a prompt; otherwise a scan
 * starts, and each scan result is checked against mMacs by hasParkingMac. Orientation sensor
 * events rotate the arrow, and onDestroy stops the scan and unregisters the sensor listener.
 */
package com.dortevex.cloudpark.navigation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.dortevex.cloudpark.util.ImageLoaderUtil;
import com.dortevex.life.core.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 室内导航引导页
 * 
 */
public class IndoorNavigationActivity extends BaseActivity implements SensorEventListener {
	private ImageView mMapImageView;
	private ImageView mNavigationImageView;
	private String mParkingLotId;
	private String mMapId;
	private String mParkingId;
	private BluetoothAdapter mBluetoothAdapter;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Last azimuth reported by the orientation sensor, in degrees; the arrow's rotation is derived
     * from it.
     */
    private float DegressQuondam = 0;
    private RotateAnimation mRotateAnimation = null;
    /**
     * Lot addresses as returned by the server, written from the network callback thread and read
     * from scan callbacks; empty until that response arrives, so comparisons made before then find
     * no match.
     */
    private List<String> mMacs=new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indoor_navigation);
		setToolBarTitle(R.string.indoor_navigation_title);
		
		// A missing extra gives null, and the id is passed as-is to the ServiceApi calls below.
		try {
			mParkingId=getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_ID");
			mParkingLotId = getIntent().getStringExtra("com.dortevex.EXTRA_PARKING_LOTID");
			mMapId = getIntent().getStringExtra("com.dortevex.EXTRA_MAP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mMapImageView = (ImageView) findViewById(R.id.mapImageView);
		mNavigationImageView = (ImageView) findViewById(R.id.navigationImageView);

		getParkingMap();
		getParkingLotAllMac();
		BluetoothManager bluetoothManager =
		        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		// A null adapter (no Bluetooth hardware) or a disabled one ends the screen with a toast
		// instead of scanning.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
		    try {
		    	startScan();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			finish();
			// The toast uses the application context, so it can still be shown after finish() has
			// been called on this activity.
			Toast.makeText(getApplication(), "请先开启蓝牙", Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopScan();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // For TYPE_ORIENTATION, values[0] is the azimuth around the vertical axis, 0 to 360
            // degrees.
            float degree = event.values[0];
            if (Math.abs(degree - DegressQuondam) > 1.0f) {
            }
            DegressQuondam = degree;
        }
        // The arrow drawing is offset by 45 degrees: an azimuth of 90 gives a view rotation of 45.
        // This runs for every event, using the last stored azimuth.
        mNavigationImageView.setRotation(DegressQuondam-45);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * Both scan helpers act only when the mBluetoothAdapter field is set, and pass the same
     * mLeScanCallback instance so stopLeScan stops the scan that startLeScan began.
     */
    private void startScan(){
    	if(mBluetoothAdapter!=null){
    		mBluetoothAdapter.startLeScan(mLeScanCallback);
    	}
    }
    
    private void stopScan(){
    	if(mBluetoothAdapter!=null){
    		mBluetoothAdapter.stopLeScan(mLeScanCallback);
    	}
    }
    
    /**
     * 将扫描到的设备mac与车场内的蓝牙mac比对
     */
    @SuppressWarnings("deprecation")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        	// Android reports addresses as colon-separated hex pairs; the colons are stripped
        	// before the comparison with mMacs.
        	hasParkingMac(BluetoothUtil.deleteMacColon(device.getAddress()));
        }
    };
    
    
    /**
     * Linear, case-insensitive search: it returns true on the first match and false on an empty
     * list or no match, e.g. "aabbccddeeff" matches a stored "AABBCCDDEEFF".
     */
    private boolean hasParkingMac(String macString){
    	boolean ret = false;
    	if(mMacs.size()>0){
    		for (int i=0;i<mMacs.size();i++) {
				if (macString.equalsIgnoreCase(mMacs.get(i))) {
					 ret = true;
					 return ret;
				} 
			}
    	}
    	return ret;
    }
	
	private void getParkingMap() {
		ServiceApi.queryParkingMap(mMapId, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					final JSONObject json = new JSONObject(response.body().string());

					// The body is parsed on the OkHttp thread; the image load is posted to the UI
					// thread because it touches mMapImageView.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								String url = json.optJSONObject("record").optString("mappicurl").replaceAll("\\\\", "").replace("https://", "http://").replace(":8443", "");
								url = url + "map.jpg";
								ImageLoaderUtil.getInstance().disPlayCustomIcon(IndoorNavigationActivity.this, url, mMapImageView);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void getParkingLotAllMac(){
		ServiceApi.getParkingLotAllMac(mParkingLotId,new Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject json=new JSONObject(response.body().string());
					// If "records" is absent, optJSONArray returns null and the length call
					// throws; the catch below then leaves mMacs as it was.
					JSONArray jsonArray=json.optJSONArray("records");
					for (int i = 0; i < jsonArray.length(); i++) {
						// Entries are appended, not replaced, and each is read as a plain string.
						mMacs.add(jsonArray.optString(i));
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
}
