/*
 * Keeps the current user's Bluetooth devices connected by repeatedly running a connection pass on
 * a Handler. The device rows come from the DeviceMetaData provider, filtered by user name and type
 * "ym". startConnection posts the pass, and the pass reposts itself every TIME_OUT ms until a stop
 * method removes it. The first pass queues every unconnected device, with rows whose
 * connection_state is 1 going first. Later passes only add devices while fewer than three are
 * connected. Start and stop state sits in static flags shared by all instances. A registered
 * broadcast can also pop up a map-app chooser dialog over other apps.
 */
package com.dortevex.cloudpark.device;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Toast;

import com.dortevex.cloudpark.R;
import com.dortevex.life.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AppService extends Service {
    public static final String CONNECTION_TYPE = "con";
    /**
     * Set while passes are scheduled. It makes startConnection a no-op until a stop method clears
     * it.
     */
    private static boolean mIsConnectionStart = false;
    /**
     * False selects the full first pass and true selects the limited later passes. stopConnection
     * and the other stop methods reset it, so the next start does a full pass again.
     */
    private static boolean mIsFirstConnection = false;
    /**
     * Delay in milliseconds between the end of one connection pass and the start of the next.
     */
    public static int TIME_OUT = 5500;
    /**
     * True while a scan is running, so a second startLeScan is not issued on top of it.
     */
    private static boolean mIsScand = false;
    private static boolean mScan = false;
    /**
     * Set by startConnection and consumed by the first pass, which schedules a single scan 12 s
     * later.
     */
    private static boolean mFirstScan = false;
    private Context mContext;
    /**
     * Candidates gathered by a later pass. It is cleared at the start of every later pass.
     */
    public static List<String> mConnectionDevices = new ArrayList<>();
    /**
     * Unconnected devices with connection_state 1, connected before mNormalConection during the
     * first pass and then cleared.
     */
    public static List<String> mLastConection = new ArrayList<>();
    public static List<String> mNormalConection = new ArrayList<>();
    /**
     * Addresses seen connected, deduplicated without regard to case by addOnlineDevices. This
     * class never removes entries from it.
     */
    public static List<String> mOnlineDevices  = new ArrayList<>();;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created when the service object is constructed, so posted runnables run on that thread's
     * looper. That includes the connection pass and its 10 ms sleep.
     */
    private Handler mHandler = new Handler();
    /**
     * Blocks a second map dialog while one is showing. It is reset on every way the dialog closes.
     */
    private boolean mIsMapDialogShow = false;
    private final IBinder mBinder = new LocalBinder();

    private Runnable mScanBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(true);
        }
    };

    private Runnable mConnectionBluetoothRunnable = new Runnable() {
        @Override
        public void run() {

            // Re-marks the flag for each pass, so isConnectionStart reports true once passes are
            // running.
            mIsConnectionStart = true;
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // With Bluetooth missing or off, the device work is skipped but the pass is still
            // rescheduled below, so it retries every TIME_OUT ms.
            if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
                Cursor c = getCursor();
                if (mFirstScan) {
                    mFirstScan = false;
                    mHandler.postDelayed(mScanBluetoothRunnable, 12000);
                }

                if (!mIsFirstConnection) {
                    mIsFirstConnection = true;
                    while (c.moveToNext()) {
                        // The "jid" column holds the device address. LeProxy is always queried
                        // with it upper-cased, whatever case the row stores.
                        String address = c.getString(c.getColumnIndex("jid"));
                        boolean online = false;
                        if (c.getInt(c.getColumnIndex("online")) == 1) {
                            online = true;
                        }
                        boolean connect = LeProxy.getInstance().isConnected(address.toUpperCase());
                        int connection = c.getInt(c.getColumnIndex("connection_state"));

                        // Four cases from connected and the row's online flag. Any connected
                        // device is recorded as online. An unconnected device, whatever its online
                        // flag, has its send and first-connection flags reset in LeProxy and is
                        // queued.
                        if (connect && online) {
                            addOnlineDevices(address);
                        }

                        if (!connect && !online) {
                            LeProxy.getInstance().setMacSend(address.toUpperCase(), false);
                            LeProxy.getInstance().setFirstConnection(address.toUpperCase(), false);
                            if (connection == 1) {
                                mLastConection.add(address);
                            } else {
                                mNormalConection.add(address);
                            }

                        } else if (connect && !online) {
                            addOnlineDevices(address);
                        } else if (!connect && online) {
                            LeProxy.getInstance().setMacSend(address.toUpperCase(), false);
                            LeProxy.getInstance().setFirstConnection(address.toUpperCase(), false);
                            if (connection == 1) {
                                mLastConection.add(address);
                            } else {
                                mNormalConection.add(address);
                            }
                        }
                    }

                    // The cursor is closed before any connect calls are made.
                    c.close();

                    // Devices marked connection_state 1 are handed over first. Then comes a 10 ms
                    // pause, then the rest.
                    if (mLastConection.size() > 0) {
                        LeProxy.getInstance().connect(mLastConection);
                    }

                    mLastConection.clear();

                    SystemClock.sleep(10);

                    if (mNormalConection.size() > 0) {
                        LeProxy.getInstance().connect(mNormalConection);
                    }
                    mNormalConection.clear();

                    // Once the first pass has used the priority marks, they are reset to 0 for all
                    // of this user's rows. This update filters only by add_user, not by type.
                    ContentValues values = new ContentValues();
                    values.put("connection_state", 0);
                    mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "add_user=?", new String[]{User.get(mContext).getUsername()});
                } else {
                    // Only tops up while fewer than three devices are connected. With three or
                    // more, the cursor is closed unread and nothing is connected this pass.
                    int number = LeProxy.getInstance().getConnectedDevices().size();
                    mConnectionDevices.clear();
                    if (number < 3) {
                        while (c.moveToNext()) {
                            String address = c.getString(c.getColumnIndex("jid"));
                            boolean online = false;
                            if (c.getInt(c.getColumnIndex("online")) == 1) {
                                online = true;
                            }
                            boolean connect = LeProxy.getInstance().isConnected(address.toUpperCase());
                            if (connect && online) {
                                addOnlineDevices(address);
                            }

                            if (!connect && !online) {
                                LeProxy.getInstance().setMacSend(address.toUpperCase(), false);
                                LeProxy.getInstance().setFirstConnection(address.toUpperCase(), false);
                                mConnectionDevices.add(address);

                            } else if (connect && !online) {
                                addOnlineDevices(address);
                            } else if (!connect && online) {
                                LeProxy.getInstance().setMacSend(address.toUpperCase(), false);
                                LeProxy.getInstance().setFirstConnection(address.toUpperCase(), false);
                                mConnectionDevices.add(address);
                            }
                        }
                    }
                    c.close();
                    if (mConnectionDevices.size() > 0) {
                        // One candidate is connected directly. With several candidates and exactly
                        // two connected, one random candidate is chosen to fill the single free
                        // slot: for example, 2 connected and 4 candidates gives one of the 4. With
                        // 0 or 1 connected, the whole list is passed.
                        if (mConnectionDevices.size() == 1) {
                            LeProxy.getInstance().connect(mConnectionDevices.get(0).toUpperCase(), false, false);
                        } else {
                            try {
                                if (number == 2) {
                                    Random rand = new Random();
                                    int index = rand.nextInt(mConnectionDevices.size());
                                    LeProxy.getInstance().connect(mConnectionDevices.get(index).toUpperCase(), false, false);
                                } else {
                                    LeProxy.getInstance().connect(mConnectionDevices);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }

            // Reposts itself unconditionally. Only removeCallbacks in a stop method ends the
            // cycle.
            mHandler.postDelayed(this, TIME_OUT);
        }
    };
    /**
     * Posted 5 s after a scan starts, so each scan stops by itself.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

        }
    };
    // Code to manage Service lifecycle.

    @Override
    public void onCreate() {
        super.onCreate();
        // Context for provider, user and package queries. It is always this service.
        mContext = this;

        // The receiver is registered for the service's whole life and unregistered in onDestroy.
        IntentFilter fliter = new IntentFilter();
        fliter.addAction("com.dortevex.xmj.BLUETOOTH_DATA_SHOWMAP");
        registerReceiver(mReceiver, fliter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending pass and scan first, so nothing runs after the receiver is gone.
        stopAutoConnection();
        unregisterReceiver(mReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Always returns true. BluetoothControl uses the result to set its init flag after binding.
     */
    public boolean initialize() {
        return true;
    }

    public boolean isConnectionStart() {
        return mIsConnectionStart;
    }

    /**
     * Takes effect only when no passes are running. It arms the one delayed scan, sets LeProxy's
     * connection timeout, and posts the first pass at once.
     */
    public void startConnection() {
        if (!mIsConnectionStart) {
            mIsConnectionStart = true;
            mFirstScan = true;
            LeProxy.getInstance().setConnectionTimeout(3000);
            mHandler.post(mConnectionBluetoothRunnable);
        }
    }

    /**
     * Ends the passes and disconnects every device of this user. It then marks all provider rows
     * offline. Any scan already running is left going.
     */
    public void stopConnection() {
        mIsConnectionStart = false;
        mIsFirstConnection = false;
        mHandler.removeCallbacks(mConnectionBluetoothRunnable);
        disConnecDevice();
        upOnline();
    }

    public void stopScan() {
        mFirstScan = false;
        mHandler.removeCallbacks(mScanBluetoothRunnable);
        scanLeDevice(false);
    }

    /**
     * Same as stopAutoConnection plus disconnecting and marking all rows offline. Any exception
     * along the way is printed, and the remaining steps are skipped.
     */
    public void stopAllDevice(){
        try {
            mFirstScan = false;
        mIsConnectionStart = false;
        mIsFirstConnection = false;
        mHandler.removeCallbacks(mScanBluetoothRunnable);
        mHandler.removeCallbacks(mConnectionBluetoothRunnable);
        scanLeDevice(false);
        disConnecDevice();
        upOnline();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops scheduling and scanning only. Connected devices and provider rows are left as they
     * are.
     */
    public void stopAutoConnection() {
        mFirstScan = false;
        mIsConnectionStart = false;
        mIsFirstConnection = false;
        mHandler.removeCallbacks(mScanBluetoothRunnable);
        mHandler.removeCallbacks(mConnectionBluetoothRunnable);
        scanLeDevice(false);
    }

    /**
     * Null projection returns all columns. Each caller must close the cursor.
     */
    private Cursor getCursor() {
        return mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "add_user=? and type=?", new String[]{User.get(mContext).getUsername(), "ym"}, null);
    }

    /**
     * Adds mac unless an equal address ignoring case is already present. For example, "aa:bb"
     * followed by "AA:BB" keeps only "aa:bb".
     */
    private void addOnlineDevices(String mac) {

        boolean hasExit = false;
        if (mOnlineDevices.size() > 0) {
            for (int i = 0; i <mOnlineDevices.size(); i++) {
                if (mac.equalsIgnoreCase(mOnlineDevices.get(i))) {
                    hasExit = true;
                    break;
                }
            }
            if (!hasExit) {
                mOnlineDevices.add(mac);
            }


        } else {
            mOnlineDevices.add(mac);
        }
    }

    private void disConnecDevice() {
        Cursor c = getCursor();
        while (c.moveToNext()) {
            String address = c.getString(c.getColumnIndex("jid"));
            LeProxy.getInstance().disconnect(address.toUpperCase());
        }

        c.close();
    }

    /**
     * The null selection updates every row in the provider, not only this user's, setting online
     * to false and rssi to 0.
     */
    private void upOnline() {

        ContentValues value = new ContentValues();
        value.put("online", false);
        value.put("rssi", 0);
        mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, value, null, null);
    }

    /**
     * Does nothing until a connection pass has fetched mBluetoothAdapter. Enabling starts a scan
     * only if none is running and schedules it to stop after 5 s. Disabling always stops the scan
     * and cancels that pending stop.
     */
    private void scanLeDevice(final boolean enable) {

        if (mBluetoothAdapter != null) {

            if (enable) {
                if (!mIsScand) {
                    mIsScand = true;
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    mHandler.postDelayed(mScanRunnable, 5000);
                }
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mHandler.removeCallbacks(mScanRunnable);
                mIsScand = false;
            }
        }

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Shows the chooser only when the user's show-map setting is on. Errors are printed
            // and dropped.
            switch (action) {
                case "com.dortevex.xmj.BLUETOOTH_DATA_SHOWMAP":
                    try {
                        if (User.get(context).getShowMap()) {
                            showMapSelector(context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Builds a list dialog from R.array.map_menu. Entries 0 and 1 each launch a map app by
     * explicit component if it is installed, and otherwise show a toast. Because the context is a
     * service, the window is typed as an application overlay on O and later, or as a system alert
     * before that. The dialog is shown only if none is flagged as showing. It cannot be cancelled
     * by back or outside touches, so it closes by choice, by the cancel button, or by the 10 s
     * timer.
     */
    private void showMapSelector(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (builder != null) {
            builder.setItems(R.array.map_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Cleared before the install check, so a missing app still frees the
                            // flag for the next broadcast.
                            mIsMapDialogShow = false;
                            if (!isAvilible(context, "com.baidu.BaiduMap")) {
                                Toast.makeText(context, R.string.bespeak_order_bespeak_install_baidu_map, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Intent baiduIntent = new Intent();
                            baiduIntent.setClassName("com.baidu.BaiduMap", "com.baidu.baidumaps.WelcomeScreen");
                            // NEW_TASK is required to start an activity from a non-activity
                            // context.
                            baiduIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(baiduIntent);
                            break;
                        case 1:
                            mIsMapDialogShow = false;
                            if (!isAvilible(context, "com.autonavi.minimap")) {
                                Toast.makeText(context, R.string.bespeak_order_bespeak_install_gad_map, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setClassName("com.autonavi.minimap", "com.autonavi.map.activity.SplashActivity");
                            context.startActivity(intent);
                            break;
                    }
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsMapDialogShow = false;
                    dialog.dismiss();
                }
            });

            final AlertDialog alert = builder.create();
            if (alert != null && !mIsMapDialogShow) {
                alert.setCancelable(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                alert.show();
                mIsMapDialogShow = true;
                // Auto-dismisses after 10 s and frees the flag even if the user never answered.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alert.dismiss();
                        mIsMapDialogShow =false;
                    }
                }, 10000);
            }
        }
    }

    private boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> packageNames = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从packageInfos中将包名逐一取出，压入packageNames中
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        // The match is exact and case-sensitive against installed package names.
        return packageNames.contains(packageName);//判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
    }

    /**
     * Hands in-process clients the service object itself. BluetoothControl casts the binder to
     * this type to reach it.
     */
    public class LocalBinder extends Binder {
        AppService getService() {
            return AppService.this;
        }
    }
}
