/*
 * Hosts a three-tab bottom bar whose tabs swap MainFragment, ParkingFragment and SettingFragment
 * inside R.id.fragment. Switching shows the chosen fragment and hides the others, creating each
 * fragment the first time its tab is chosen. onCreate also wires up the Bluetooth helpers, polls
 * until BluetoothControl's application service exists so it can start its connection, queries the
 * bound parking locks and asks for location permission. onResume restarts the connection if it is
 * not already running. Denying fine location closes the activity, and Back goes to the home screen
 * instead of finishing.
 */
package com.dortevex.cloudpark.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.fragment.MainFragment;
import com.dortevex.cloudpark.fragment.ParkingFragment;
import com.dortevex.cloudpark.fragment.SettingFragment;
import com.dortevex.life.core.BaseActivity;

import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Each tab is a clickable layout with an icon and a label. onClick resets all three to their
	 * plain image and color 0xff969696, then marks the clicked one with its pressed image and
	 * 0xff248ccc.
	 */
	private LinearLayout mDeviceLayout,mMapLayout,mSettingLayout;
	private ImageView mDeviceImageView,mMapImageView,mSettingImageView;
	private TextView mDeviceTextView,mMapTextView,mSettingTextView;
	private FragmentManager mFragmentManager;
	/**
	 * Fragments already added to the container, at most one per tab class, because each tab adds a
	 * new fragment only when its class is not found here.
	 */
	private ArrayList<Fragment> mFragments = new ArrayList<>();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created during field initialization on the thread that constructs the activity, so the
     * connection runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Paired with the removal in onDestroy; the shared list holds a reference to this activity
		// until then.
		BaseActivity.mActivitys.add(this);
		mDeviceLayout = (LinearLayout) findViewById(R.id.device);
		mMapLayout = (LinearLayout) findViewById(R.id.map);
		mSettingLayout = (LinearLayout) findViewById(R.id.setting);
		mDeviceImageView = (ImageView) findViewById(R.id.deviceImage);
		mMapImageView = (ImageView) findViewById(R.id.mapImage);
		mSettingImageView = (ImageView) findViewById(R.id.settingImage);
		mDeviceTextView = (TextView) findViewById(R.id.deviceText);
		mMapTextView = (TextView) findViewById(R.id.mapText);
		mSettingTextView = (TextView) findViewById(R.id.settingText);
		mDeviceLayout.setOnClickListener(this);
		mMapLayout.setOnClickListener(this);
		mSettingLayout.setOnClickListener(this);
		mFragmentManager = getFragmentManager();
		if (savedInstanceState == null) {
			MainFragment fg = new MainFragment();
			mFragments.add(fg);
			// The tags "main_fg", "parking_fg" and "setting_fg" must match the ones looked up
			// during restore. Otherwise restored fragments are not collected and a second
			// MainFragment gets added.
			mFragmentManager.beginTransaction().replace(R.id.fragment,fg, "main_fg")
					.commit();
		} else {
			Fragment fragment = null;
			// mFragments is a new, empty list in each instance, so the fragments restored by the
			// FragmentManager are collected again by their tags. The block below adds a fresh
			// MainFragment only when none was restored.
			for (String tag : new String[] { "main_fg", "parking_fg", "setting_fg" }) {
				Fragment restored = mFragmentManager.findFragmentByTag(tag);
				if (restored != null) {
					mFragments.add(restored);
				}
			}
			for(int i = 0; i < mFragments.size(); i++){
				Fragment frag =  mFragments.get(i);
				if (frag instanceof MainFragment) {
					mFragmentManager.beginTransaction().show(frag).commit();
					fragment = frag;
				} else {
					mFragmentManager.beginTransaction().hide(frag).commit();
				}
			}
			if(fragment == null) {
				Fragment fg = new MainFragment();
				mFragments.add(fg);
				mFragmentManager.beginTransaction().add(R.id.fragment,fg, "main_fg").commit();
			}
		}

		// The device tab starts highlighted because MainFragment is the fragment shown after
		// creation.
		mDeviceImageView.setImageResource(R.drawable.ic_tabhost_coord_press);
		mDeviceTextView.setTextColor(0xff248ccc);

        LeProxy.getInstance().initBluetoothControl(this);
        BluetoothControl.getInstance().initBluetoothControl(this);
        // The first check runs 100 ms after creation; mConnectionRunnable then retries on its own.
        mHandler.postDelayed(mConnectionRunnable, 100L);
        // getInstance() is called before setContext. Any exception in this block is printed and
        // ignored, so creation continues.
        try{
            UpDataDeviceServiceUtil.getInstance();
            UpDataDeviceServiceUtil.setContext(this);
            UpDataDeviceServiceUtil.getInstance().queryAllBindParkinglock();
        }catch (Exception e){
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Both branches request the same two permissions with request code 0; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
            }
        }
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saveInstanceState) {
        // Inflated with attachToRoot false, so the caller adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);
        return rootView;
    }

    // Retries until the Bluetooth service is available, then starts the connection.
    private Runnable mConnectionRunnable = new Runnable(){
        @Override
        public void run() {
            // Once the service exists, startConnection is called a single time and removeCallbacks
            // drops any pending post of this runnable.
            if(BluetoothControl.getInstance().getApplicationService()!= null){
                BluetoothControl.getInstance().getApplicationService().startConnection();
                mHandler.removeCallbacks(this);
            }else{
                // Keeps polling every 200 ms for as long as the service is null. The branch above
                // or onDestroy stops it.
                mHandler.postDelayed(this, 200);
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched on every resume so that the adapter's enabled state is checked again when the
        // user returns.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            // Starts the connection only when the service exists and neither
            // BluetoothControl.isStart() nor the service's isConnectionStart() reports it running,
            // so resuming does not start it twice. A null service is left to mConnectionRunnable.
            if(BluetoothControl.getInstance().getApplicationService() != null
                    && BluetoothControl.getInstance().isStart() == false
                    && BluetoothControl.getInstance().getApplicationService().isConnectionStart() == false){
                BluetoothControl.getInstance().getApplicationService().startConnection();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending posts are removed first so the polling runnable cannot run after the activity is
        // gone.
        mHandler.removeCallbacks(mConnectionRunnable);
        BaseActivity.mActivitys.remove(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Launches the home screen as a new task rather than finishing, so this activity and its
        // fragments stay alive.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only grantResults[0] decides, which is the fine location answer because it comes first
        // in the requested array. A denial finishes the activity and shows a toast, while an empty
        // result, such as from an interrupted request, leaves it running.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                finish();
                Toast.makeText(getApplication(), getString(R.string.home_location_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	public void onClick(View v) {
		Fragment to = null;
		mDeviceImageView.setImageResource(R.drawable.ic_tabhost_coord);
		mMapImageView.setImageResource(R.drawable.ic_tabhost_location);
		mSettingImageView.setImageResource(R.drawable.ic_tabhost_settings);
		mDeviceTextView.setTextColor(0xff969696);
		mMapTextView.setTextColor(0xff969696);
		mSettingTextView.setTextColor(0xff969696);

		if (v.getId() == R.id.device) {
			mDeviceImageView.setImageResource(R.drawable.ic_tabhost_coord_press);
			mDeviceTextView.setTextColor(0xff248ccc);
		}else if (v.getId() == R.id.map) {
			mMapImageView.setImageResource(R.drawable.ic_tabhost_location_press);
			mMapTextView.setTextColor(0xff248ccc);
		}else if (v.getId() == R.id.setting) {
			mSettingImageView.setImageResource(R.drawable.ic_tabhost_settings_press);
			mSettingTextView.setTextColor(0xff248ccc);
		}

		// Each case shows the fragments of its tab's class and hides every other one, each in its
		// own commit, then adds a new fragment if none was found. Example: a first tap on map with
		// mFragments = [MainFragment] hides it, finds no ParkingFragment and adds one tagged
		// "parking_fg", giving [MainFragment, ParkingFragment].
		switch (v.getId()) {
		case R.id.device:
			for(int i = 0; i < mFragments.size(); i++){
                Fragment frag =  mFragments.get(i);
                if (frag instanceof MainFragment) {
                    mFragmentManager.beginTransaction().show(frag).commit();
                    to = frag;
                } else {
                    mFragmentManager.beginTransaction().hide(frag).commit();
                }
            }
			// The new fragment is added after the loop has hidden the others, so it is the only
			// one visible.
			if(to == null) {
				to = new MainFragment();
				mFragments.add(to);
                mFragmentManager.beginTransaction().add(R.id.fragment, to, "main_fg").commit();
			}
			break;
		case R.id.map:
			for(int i = 0; i < mFragments.size(); i++){
                Fragment frag =  mFragments.get(i);
                if (frag instanceof ParkingFragment) {
                    mFragmentManager.beginTransaction().show(frag).commit();
                    to = frag;
                } else {
                    mFragmentManager.beginTransaction().hide(frag).commit();
                }
            }
			if(to == null) {
				to = new ParkingFragment();
				mFragments.add(to);
				mFragmentManager.beginTransaction().add(R.id.fragment, to, "parking_fg").commit();
			}
			break;
		case R.id.setting:
			for(int i = 0; i < mFragments.size(); i++){
                Fragment frag =  mFragments.get(i);
                if (frag instanceof SettingFragment) {
                    mFragmentManager.beginTransaction().show(frag).commit();
                    to = frag;
                } else {
                    mFragmentManager.beginTransaction().hide(frag).commit();
                }
            }
			if(to == null) {
				to = new SettingFragment();
				mFragments.add(to);
				mFragmentManager.beginTransaction().add(R.id.fragment, to, "setting_fg").commit();
			}
			break;

		default:
			break;
		}
	}
}
