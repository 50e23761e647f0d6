/*
 * Lets the user scan for nearby BLE devices, pick one whose advertised name marks it as an update
 * target, download the newest firmware image for it and write that image to the device over the
 * air. A tapped row sets mTypeName, mProductId and mOadMac. The download prompt then calls
 * queryDeviceVersionInfo, which reads the URL and version, and downLoad saves the image under the
 * files directory behind a countdown dialog. After a second prompt, updataDevice halts the app's
 * background BLE work and posts mConnection to connect through LeProxy. The local broadcast
 * receiver calls OADProxy.prepare once services are discovered, and the OADListener callbacks
 * start programming, show progress and close the flow. The public static flags mIsUpDataing and
 * mIsConnection are visible outside the activity and are reset in onDestroy, which also releases
 * the proxy and restarts the app's connection service.
 */
package com.dortevex.cloudpark.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeDevice;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.Util;
import com.dortevex.life.core.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

//OAD升级界面
public class OADActivity extends BaseActivity implements AdapterView.OnItemClickListener,OADListener {

    /**
     * Its spinner shows while a scan runs: onResume turns it on, and scanLeDevice(false) or a
     * Bluetooth-off check turns it off.
     */
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Row views cached as the row's tag, so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
    }

    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * True from startLeScan until the stop path runs; it stops a second scan from starting, so a
     * pull-to-refresh during a scan does nothing and the spinner waits for the timed stop.
     */
    private boolean mScanning;

    /**
     * Scan length in milliseconds; mScanRunnable stops the scan 5 seconds after it starts.
     */
    private static final long SCAN_PERIOD = 5000;

    private OADProxy mOADProxy;
    /**
     * Set only after a successful download; the receiver skips prepare while it is still null.
     */
    private String mFilePath;
    /**
     * Chosen in onItemClick from the device name and sent to the version query.
     */
    private String mProductId;
    /**
     * Becomes the start of the saved image name, before the version.
     */
    private String mTypeName;
    /**
     * Address of the accepted device, null until a matching row is tapped; every broadcast's
     * address extra is compared with it, ignoring case.
     */
    private String mOadMac;

    private TextView mTimeText;
    private Dialog mDialog;
    /**
     * Read and decremented by mTimeRunnable; set to 60 for a download, 180 for an upgrade and 20
     * after onFinished.
     */
    private int mUpDataTime = 180;  //倒计时剩余秒数
    /**
     * Sub-folder under getFilesDir() where images are saved.
     */
    public  final static String BLUETOOTH_BIN=  "/Download/";
    private String mLoadUrl;      //下载文件的url
    /**
     * Appended to the file name as a double, e.g. type "parking" with version 1.2 gives
     * "parking1.2.bin".
     */
    private  double mFinlVersion; //最新版本号
    /**
     * Set by updataDevice and cleared by onFinished, onInterrupted, a watched disconnect, the
     * countdown end and onDestroy; mTimeRunnable reads it to pick the message shown when time runs
     * out.
     */
    public static boolean mIsUpDataing = false;  //mIsUpDataing判断是否正在升级  为true代表正在升级
    /**
     * Set when mConnection issues the connect, and cleared by interruption, a watched disconnect,
     * success and onDestroy.
     */
    public static boolean mIsConnection = false;  //mIsConnection判断是否正在连接设备升级  为true代表正在连接
    private Dialog mUpDialog;
    private ProgressBar mUpProgressBar;
    private TextView mTimeTipTextView;
    /**
     * Set by onStatusChange; reset in onCreate and at the start of each updataDevice.
     */
    private boolean mIsSuccess;  //升级成功则收到断开连接的回调 ，此时不再弹升级失败的dialog


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oad);
        setToolBarTitle(R.string.oad_title);
        // The adapter must exist before initView hands it to the list view.
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The flag is static and can outlive an earlier instance, so each new screen starts from
        // false.
        mIsConnection = false;
        mIsSuccess = false;
        mHasDialogShow = false;
        // This activity is passed as the OADListener, so the proxy's prepare, progress, interrupt
        // and finish events arrive in the on* methods at the end of the class.
        mOADProxy = LeProxy.getInstance().getOADProxy(this, OADType.cc2640_r2_oad);
        initView();
        // Registered here and unregistered in onDestroy, so connection events are heard for the
        // whole life of the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is shown first; if Bluetooth is off, scanLeDevice turns it off again and
        // shows a toast.
        mRefreshLayout.setRefreshing(true);
        scanLeDevice(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here removes the pending stop as well, so no scan or timer runs while the
        // screen is hidden.
        scanLeDevice(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Scanning stops first, so no new results are added while the dialogs that follow are
        // open.
        scanLeDevice(false);

        LeDevice leDevice = mLeDeviceListAdapter.getItem(position);
        //先筛选设备
        if (leDevice.getName() != null && (leDevice.getName().equalsIgnoreCase("DS_OAD") || leDevice.getName().equalsIgnoreCase("M2S_OAD"))) {
            if (leDevice.getName().equalsIgnoreCase("DS_OAD")) {
               mTypeName = "parking";
               mProductId = "5974e1d8486dabbab427f017566d8a72";
           } else {
                mTypeName = "xiaomojia";
                mProductId = "70d43b3cafbd6791aa28f4fa3edd11ac";
            }
            // The address is stored only for an accepted device; mConnection and the receiver both
            // rely on it.
            mOadMac = leDevice.getAddress();
            showDownLoadDialog();
        }else{
            showDeviceNoDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Everything runs in one try block, so an exception in an early step skips the remaining
        // steps without crashing.
        super.onDestroy();
        try {
            if(mOadMac !=null){
                // Both branches disconnect; when the device is not connected, its auto-connect
                // flag is cleared first as well.
                if(LeProxy.getInstance().isConnected(mOadMac)){
                    LeProxy.getInstance().disconnect(mOadMac);
                }else{
                    LeProxy.getInstance().setAutoConnect(mOadMac, false);
                    LeProxy.getInstance().disconnect(mOadMac);
                }
            }
            // The static flags are cleared so later readers do not see an upgrade that has ended
            // with the screen.
            mIsConnection = false;
            mIsUpDataing = false;
            if(mOADProxy!=null){
                mOADProxy.release();
            }
            // Removes a pending or retrying connect so it cannot fire after the activity is gone.
            mHandler.removeCallbacks(mConnection);
            disUpDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            // Last step: hands the radio back to the background service whose scan and devices
            // updataDevice stopped.
            BluetoothControl.getInstance().getApplicationService().startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 下拉重新扫描
                scanLeDevice(true);
            }
        });
        ListView listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(mLeDeviceListAdapter);
        listView.setOnItemClickListener(this);
    }

    //设备不存在对话框
    private void showDeviceNoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.device_info_dialog_oad_device_no_tip)
                .setMessage(R.string.device_info_dialog_oad_device_no_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The enable path acts only when the adapter is on and no scan is running: it empties the
     * list, schedules the stop after SCAN_PERIOD and starts the scan. The disable path always runs
     * and can be called repeatedly: it stops the scan, hides the spinner, drops the pending stop
     * and clears mScanning.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if(mBluetoothAdapter.isEnabled()) {
                if (!mScanning) {
                    mScanning = true;
                    mLeDeviceListAdapter.clear();
                    // The stop is posted before the scan starts, so every scan ends after at most
                    // 5 seconds even if nobody stops it.
                    mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }else{
                Toast.makeText(getApplication(), R.string.oad_bluetooth_no_open, Toast.LENGTH_SHORT).show();
                mRefreshLayout.setRefreshing(false);
            }
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mRefreshLayout.setRefreshing(false);
            mHandler.removeCallbacks(mScanRunnable);
            mScanning = false;
        }
    }

    /**
     * Posted by scanLeDevice(true) and removed by the disable path, so a manual stop does not
     * leave a second stop pending.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Results are moved to the UI thread, because the adapter's list and
            // notifyDataSetChanged should only be touched there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each advertisement makes a new LeDevice; addDevice drops it when contains(),
                    // and so LeDevice.equals, finds it already listed.
                    mLeDeviceListAdapter.addDevice(new LeDevice(device.getName(), device.getAddress(), rssi, scanRecord));
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Backs the device list with an ArrayList filled from scan results and emptied at each new
     * scan.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<LeDevice> mLeDevices;
        private LayoutInflater mInflater;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<LeDevice>();
            mInflater = OADActivity.this.getLayoutInflater();
        }

        public void addDevice(LeDevice device) {
            // Duplicate check uses equals, so repeated advertisements from one device do not add
            // rows.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        public void clear() {
            mLeDevices.clear();
            // Notifies at once, so the list empties as soon as a rescan begins.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public LeDevice getItem(int position) {
            return mLeDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id; nothing here reads the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (convertView == null) {
                // Inflated without a parent; the holder is stored as the tag so later recycles
                // reuse the found views.
                convertView = mInflater.inflate(R.layout.item_oad_device_list, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) convertView
                        .findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) convertView
                        .findViewById(R.id.device_name);
                viewHolder.deviceRssi = (TextView) convertView.findViewById(R.id.txt_rssi);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            LeDevice device = mLeDevices.get(position);
            final String deviceName = device.getName();
            // Null or empty names show the unknown-device text.
            if (!TextUtils.isEmpty(deviceName)) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(R.string.oad_unknown_device);
            }
            viewHolder.deviceAddress.setText(device.getAddress());
            // Shows the signal strength as, e.g., "rssi: -60dbm".
            viewHolder.deviceRssi.setText("rssi: "+device.getRssi()+"dbm");
            return convertView;
        }
    }
    //下载升级文件对话框
    private void showDownLoadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.device_info_dialog_download_select_tip)
                .setMessage(R.string.device_info_dialog_download_select_message)
                .setPositiveButton(R.string.device_info_dialog_download_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        //下载文件
                        queryDeviceVersionInfo(mProductId);
                    }
                })
                .setNegativeButton(R.string.device_info_dialog_download_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private Handler mHandler = new Handler();

    //获得升级固件地址
    private void queryDeviceVersionInfo(String productid){
        ServiceApi.queryDeviceVersionInfo(productid, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure only shows the update-failed toast; nothing is
                        // retried.
                        Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The response body is read once, as a string, and parsed as JSON.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.optInt("code");
                    // Only code 200 moves on; any other code ends the flow without a message.
                    if(code ==200){
                        JSONObject recordJsonObject = jsonObject.optJSONObject("record");
                        // Both fields are written on the network thread before downLoad, which
                        // reads them, is posted to the UI thread.
                        mLoadUrl = recordJsonObject.optString("url");
                        mFinlVersion = recordJsonObject.optDouble("version");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downLoad();  //下载文件
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors are printed and passed to EmailUtil.sendEmailException with a
                    // label, and the flow ends.
                    EmailUtil.sendEmailException("查询设备版本信息",e);
                }
            }
        });
    }

    //下载升级文件
    private void downLoad(){
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata,null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView)view.findViewById(R.id.add_device_connect_remain_time);
        TextView tipText= (TextView)view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.device_info_device_loading));
        // Points the shared countdown at 60 seconds, and mTimeText at this dialog's label, before
        // the timer starts.
        mUpDataTime = 60;
        mTimeText.setText(mUpDataTime+"S");
        mDialog = new Dialog(this);   //下载进度显示
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(point);
        // The dialog takes 80% of the screen width and 30% of its height, e.g. 864 x 576 on a 1080
        // x 1920 display.
        params.width = (int)(point.x*0.8);
        params.height = (int)(point.y*0.3);
        window.setAttributes(params);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        // The first tick runs after 10 ms; when the count reaches 0, mTimeRunnable dismisses this
        // dialog.
        mHandler.postDelayed(mTimeRunnable,10);
        // E.g. the files directory plus "/Download/parking1.2.bin".
        final String bluebin = getFilesDir().getAbsolutePath() + BLUETOOTH_BIN+mTypeName+mFinlVersion+".bin";
        new AsyncTask<Void, Integer, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                File file = new File(bluebin);
                // Only one directory level is created, the folder directly under the files
                // directory.
                if(!file.getParentFile().exists()){
                    file.getParentFile().mkdir();
                }
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    URL url = new URL(mLoadUrl);
                    URLConnection urlConnection =  url.openConnection();
                    // The length comes from the response header; the progress bar's maximum must
                    // be set on the UI thread.
                    final int contentLength = urlConnection.getContentLength();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(contentLength);
                        }
                    });

                    inputStream = urlConnection.getInputStream();

                    byte[] buffer = new byte[1024];
                    outputStream = new FileOutputStream(file);

                    int len = 0;
                    int count = 0;
                    // Reads 1024-byte chunks until the end of the stream and publishes the running
                    // byte total after each write.
                    while((len = inputStream.read(buffer))!=-1){
                        outputStream.write(buffer,0,len);
                        count+= len;
                        publishProgress(count);
                    }
                    outputStream.close();
                    inputStream.close();
                    // Stops the countdown once the whole file is written; removing callbacks from
                    // this worker thread is allowed on a Handler.
                    mHandler.removeCallbacks(mTimeRunnable);
                    return true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } finally {
                    // Closing again in finally also covers the exception paths.
                    Util.closeQuietly(outputStream);
                    Util.closeQuietly(inputStream);
                }
                // Reached only after an exception: the partial file is removed and false is
                // returned.
                file.delete();
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Runs on the UI thread, so the dialog is always dismissed before either branch
                // continues.
                mDialog.dismiss();
                if(aBoolean){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stores the image location that the services-discovered case later
                            // passes to prepare.
                            mFilePath =  getFilesDir().getAbsolutePath() + BLUETOOTH_BIN +"/"+mTypeName+mFinlVersion+".bin";    //获取最新升级文件地址
                            showUpdataDialog();
                        }
                    });
                } else {
                    Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    //是否升级设备对话框
    private void showUpdataDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.device_info_dialog_updata_device)
                .setMessage(R.string.device_info_dialog_updata_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        //升级设备
                        updataDevice();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * One countdown serves both dialogs. Each tick shows the remaining seconds, decrements and
     * re-posts itself one second later, so 3 shows "3S", "2S", "1S" before the end branch. At 0 it
     * dismisses any showing download dialog. If mIsUpDataing is false, as after onFinished, a
     * showing upgrade dialog is closed, auto-connect is cleared and the restart toast appears; if
     * it is still true, the dialog closes with the update-failed toast.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if(mUpDataTime >0) {
                mTimeText.setText(mUpDataTime +"S");
                mUpDataTime --;
                mHandler.postDelayed(this,1000);
            }else{
                mHandler.removeCallbacks(this);
                if(mDialog!=null && mDialog.isShowing()){
                    mDialog.dismiss();
                }
                if(!mIsUpDataing) {
                    if (mUpDialog != null && mUpDialog.isShowing()) {
                        try {
                            mUpDialog.dismiss();
                            mIsUpDataing = false;
                            LeProxy.getInstance().setAutoConnect(mOadMac, false);
                            Toast.makeText(getApplication(), R.string.device_info_device_restart_device, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    if (mUpDialog != null && mUpDialog.isShowing()) {
                        mUpDialog.dismiss();
                        mIsUpDataing = false;
                        Toast.makeText(getApplication(), R.string.device_info_device_updata_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Safe to call whether or not the upgrade dialog was ever built.
     */
    private void disUpDialog() {
        if(mUpDialog!=null && mUpDialog.isShowing()){
            mUpDialog.dismiss();
        }
    }

    /**
     * Keeps upDataFinish from stacking result dialogs when several callbacks report the end; OK
     * resets it, Cancel does not, so later calls show nothing until onCreate or updataDevice reset
     * it.
     */
    private boolean mHasDialogShow;
    private void upDataFinish(String tipmsg) {
        if(!mHasDialogShow) {
            mHasDialogShow = true;
            new AlertDialog.Builder(this).setTitle(R.string.device_info_dialog_updata_tip).setMessage(tipmsg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mHasDialogShow = false;
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }



    //升级设备
    private void updataDevice() {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (null != mBluetoothAdapter && mBluetoothAdapter.isEnabled())
            {
                showUpdataStatuDialog();
                mIsSuccess = false;
                mIsUpDataing =true;
                mHasDialogShow = false;
                BluetoothControl.getInstance().getApplicationService().stopScan();
                BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                mHandler.postDelayed(mConnection,3000);
            }else{
                Toast.makeText(getApplication(), R.string.device_info_open_bluetooth_first, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Connects to mOadMac through LeProxy and sets mIsConnection; while the address is null or the
     * literal "null" it retries every second. Its posts are removed on services discovered,
     * onPrepared, interruption, a watched disconnect and onDestroy.
     */
    private Runnable mConnection = new Runnable() {
        @Override
        public void run() {
            if(mOadMac !=null && !mOadMac.equalsIgnoreCase("null")){
                mIsConnection = true;
                LeProxy.getInstance().connect(mOadMac, true, true);
            }else{
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the upgrade dialog the same way as the download one, but reassigns mTimeText and
     * keeps mUpProgressBar and mTimeTipTextView, so the countdown and the progress callbacks write
     * into this dialog.
     */
    private void showUpdataStatuDialog() {
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata,null);
        mUpProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView)view.findViewById(R.id.add_device_connect_remain_time);
        mTimeTipTextView = (TextView)view.findViewById(R.id.timeTipTextView);
        TextView tipText= (TextView)view.findViewById(R.id.tipText);
        tipText.setText(getString(R.string.device_info_device_updataing));
        mUpDataTime = 180;
        mTimeText.setText(mUpDataTime +"S");
        mUpDialog = new Dialog(this);
        mUpDialog.setContentView(view);
        Window window = mUpDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(point);
        params.width = (int)(point.x*0.8);
        params.height = (int)(point.y*0.3);
        window.setAttributes(params);
        mUpDialog.setCanceledOnTouchOutside(false);
        mUpDialog.setCancelable(false);
        mUpDialog.show();
        mHandler.postDelayed(mTimeRunnable,10);
    }


    /**
     * Acts only on events whose address matches mOadMac. A connect sets mIsAuto, so a later
     * disconnect is taken as the end of the upgrade: flags and timers are cleared, auto-connect is
     * turned off, and the failure dialog appears unless onStatusChange has set mIsSuccess. A
     * disconnect with no connect seen, an error or a timeout only clears mIsAuto.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            if (mOadMac != null && !mOadMac.equalsIgnoreCase("null") && address.equalsIgnoreCase(mOadMac)) {
                switch (intent.getAction()) {
                    case ".LeProxy.ACTION_GATT_CONNECTED":
                        mIsAuto = true;
                        break;
                    case ".LeProxy.ACTION_GATT_DISCONNECTED":
                        if (mIsAuto) {
                            mIsConnection = false;
                            mIsUpDataing = false;
                            disUpDialog();
                            mHandler.removeCallbacks(mTimeRunnable);
                            mHandler.removeCallbacks(mConnection);
                            LeProxy.getInstance().setAutoConnect(mOadMac, false);
                            if(!mIsSuccess){
                                upDataFinish(getString(R.string.device_info_dialog_updata_fail));
                            }
                        }else {
                            mIsAuto = false;
                        }
                        break;
                    case ".LeProxy.ACTION_CONNECT_ERROR":
                        mIsAuto = false;
                        break;
                    case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                        mIsAuto = false;
                        break;
                    // Discovery ends the connect retries; if programming is already running it is
                    // stopped with the countdown, otherwise the downloaded image is handed to
                    // prepare, whose completion arrives in onPrepared.
                    case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                        mHandler.removeCallbacks(mConnection);
                        if (mOADProxy.isProgramming()) {
                            mOADProxy.stopProgramming();
                            mHandler.removeCallbacks(mTimeRunnable);
                        } else {
                            if (mFilePath!=null) {
                                mOADProxy.prepare(mOadMac, mFilePath, false);
                            }
                        }
                        break;
                    case ".LeProxy.ACTION_DATA_AVAILABLE":
                        break;
                }
            }
        }
    };

    /**
     * Set by a matching connect and cleared by errors, timeouts and unmatched disconnects; decides
     * whether a disconnect ends the upgrade.
     */
    private boolean mIsAuto;

    /**
     * Lists the LeProxy action strings the receiver switches on.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        filter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        filter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        filter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        filter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        filter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return filter;
    }


    @Override
    public void onPrepared(String s) {
        mHandler.removeCallbacks(mConnection);
        mOADProxy.startProgramming(30);
    }

    @Override
    public void onInterrupted(final String s, final int i, final int i1, final long l) {
        mIsConnection = false;
        mIsUpDataing = false;
        mHandler.removeCallbacks(mTimeRunnable);
        mHandler.removeCallbacks(mConnection);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disUpDialog();
                    upDataFinish(getString(R.string.device_info_dialog_updata_fail));
                    LeProxy.getInstance().disconnect(mOadMac);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onProgressChanged(final String s, final int progress, final int max, final long total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mUpDialog!=null && mUpProgressBar!=null) {
                    mUpProgressBar.setMax(max);
                    mUpProgressBar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onBlockWrite(byte[] bytes) {

    }

    @Override
    public void onFinished(final String s, int i, long l) {
        mIsUpDataing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mUpDataTime = 20;
                    // Removing before posting leaves a single chain of ticks running.
                    mHandler.removeCallbacks(mTimeRunnable);
                    mHandler.post(mTimeRunnable);
                    if (mTimeTipTextView != null) {
                        // Tells the user the device is restarting and to wait.
                        mTimeTipTextView.setText("设备正在重启，请稍等");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStatusChange(String s, int i) {   //升级完成回调
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsConnection = false;
                mIsSuccess = true;
                disUpDialog();
                upDataFinish(getString(R.string.device_info_dialog_updata_finish));
            }
        });
    }
}
