/*
 * Wraps one bound BleService behind a lazily created singleton and turns its callbacks into local
 * broadcasts that carry the device address. Callers start the service with startService and then
 * bind it with initBluetoothControl. Once the binding arrives, setBleService configures the
 * service, and from then on the connect, send, read and notification methods delegate to it; most
 * of them return false, null or an empty list while it is absent. Per-address flags in static maps
 * record whether a connection is for OAD. That flag decides which timer task enables notifications
 * after service discovery and then broadcasts ACTION_GATT_SERVICES_DISCOVERED.
 */
package com.dortevex.cloudpark.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.adaption.OnResultListener;
import com.ble.ble.constants.BleUUIDS;
import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADManager;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.ble.ble.util.GattUtil;
import com.ble.gatt.GattAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LeProxy {
    private static final String TAG = "LeProxy";

    /**
     * Created on the first getInstance call and reused afterwards. The service connection callback
     * also goes through getInstance, so the binder reaches this same instance.
     */
    private static LeProxy mInstance;

    /**
     * Per-address flag written by setMacSend; an address that was never set reads as false.
     */
    private static Map<String, Boolean> mSend = new HashMap<String, Boolean>();

    /**
     * Per-address flag behind setFirstConnection and isFirstConnection; an absent address counts
     * as false.
     */
    private static Map<String, Boolean> mConnection = new HashMap<String, Boolean>();

    /**
     * Written by both connect methods before connecting and read in onServicesDiscovered to choose
     * between the OAD task and the regular notification task.
     */
    private static Map<String, Boolean> mOADConnection = new HashMap<String, Boolean>();

    /**
     * Set by startService and reused by initBluetoothControl and stopService. startService
     * therefore has to run first, or those calls receive a null intent.
     */
    private static Intent mServiceIntent;

    /**
     * Kept from initBluetoothControl so hasDeviceOnline can reach the content resolver.
     */
    private static Context mContext;

    /**
     * Null until onServiceConnected hands over the binder. Methods that check it fall back to
     * false, null, an empty list or no action.
     */
    private BleService mBleService;

    /**
     * These action and extra names are plain strings that begin with a dot and carry no package
     * prefix, so receivers must register with these exact constants.
     */
    public final static String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_REG_DATA_AVAILABLE = ".LeProxy.ACTION_REG_DATA_AVAILABLE";
    public final static String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = ".LeProxy.EXTRA_DATA";
    public final static String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";
    public final static String EXTRA_REG_FLAG = ".LeProxy.EXTRA_REG_FLAG";
    public final static String EXTRA_REG_DATA = ".LeProxy.EXTRA_REG_DATA";
    public final static String EXTRA_UUID = ".LeProxy.EXTRA_UUID";
    public final static String ACTION_ADD_FINGER = ".Leproxy.ACTION_ADD_FINGER";
    public final static String ACTION_DEBUG = ".Leproxy.ACTION_DEBUG";
    public final static String ACTION_UP_DEBUG = ".Leproxy.ACTION_UP_DEBUG";
    public final static String ACTION_DATA_NAVIGATION = "com.dortevex.xmj.ACTION_DATA_NAVIGATION";

    public final static String ACTION_OPEN_LOCK = ".LeProxy.ACTION_OPEN_LOCK";
    public final static String ACTION_RSSI_AVAILABLE = ".LeProxy.ACTION_RSSI_AVAILABLE";
    public final static String EXTRA_RSSI = ".LeProxy.EXTRA_RSSI";
    public final static String ACTION_CONNECT_TIMEOUT = ".LeProxy.ACTION_CONNECT_TIMEOUT";
    public final static String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";

    public static final String BLUETOOTH_DATA_SHOWMAP = "com.dortevex.xmj.BLUETOOTH_DATA_SHOWMAP";

    private LeProxy() {
    }

    /*
     * 开启蓝牙服务
     */
    public void startService(Context context) {
        mServiceIntent = new Intent(context, BleService.class);
        context.startService(mServiceIntent);

    }

    /*
     * 初始化蓝牙服务
     */
    public void initBluetoothControl(Context context) {
        mContext = context;
        // Binds with the intent stored by startService. The service arrives asynchronously through
        // mServiceConn, so mBleService can still be null right after this returns.
        context.bindService(mServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /*
     * 解绑蓝牙服务
     */
    public void unInitBluetoothControl(Context context) {
        // Exceptions are printed and swallowed, for example the IllegalArgumentException raised
        // when the connection was never bound.
        try {
            context.unbindService(mServiceConn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 停止蓝牙服务
     */
    public void stopService(Context context) {
        try {
            context.stopService(mServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LeProxy getInstance() {
        if (mInstance == null) {
            mInstance = new LeProxy();
        }

        return mInstance;
    }

    /**
     * 设置要发送的特定设备
     */
    public void setMacSend(String mac, boolean send) {
        mSend.put(mac, send);
    }

    public boolean isSend(String mac) {
        // Checking for the key first returns false for unknown addresses instead of unboxing a
        // null from the map.
        boolean hasExist = mSend.containsKey(mac);
        if (hasExist) {
            return mSend.get(mac);
        }
        return false;
    }

    /**
     * 设置是否连接OAD设备
     */
    public void setOAD(String mac, boolean oad) {
        mOADConnection.put(mac, oad);
    }

    public boolean isOAD(String mac) {
        boolean hasExist = mOADConnection.containsKey(mac);
        if (hasExist) {
            return mOADConnection.get(mac);
        }
        return false;
    }

    /*
     * 开通手机支架上传参数
     */
    public void openPhoneHolderUpDataNotify(String mac) {
        // Only raises the link to high connection priority and enables nothing else; it does
        // nothing before the service has connected.
        if (mBleService != null)
            mBleService.requestConnectionPriority(mac, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    public void setFirstConnection(String mac, boolean connection) {
        mConnection.put(mac, connection);
    }

    public void setAutoConnect(String address, boolean autoConnect) {
        if (mBleService != null)
            mBleService.setAutoConnect(address, autoConnect);
    }

    public boolean isFirstConnection(String mac) {
        boolean hasExist = mConnection.containsKey(mac);
        if (hasExist) {
            return mConnection.get(mac);
        }
        return false;
    }

    private final ServiceConnection mServiceConn = new ServiceConnection() {

        // Left empty, so mBleService keeps its last value after the service disconnects.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Routed through the singleton so the configured service lands in the shared instance.
            LeProxy.getInstance().setBleService(service);
        }
    };

    private final BleCallBack mBleCallBack = new BleCallBack() {

        @Override
        public void onConnected(String address) {
            // Starts periodic RSSI reads with an interval argument of 1000 before announcing the
            // connection. Each reading returns through onReadRemoteRssi as ACTION_RSSI_AVAILABLE.
            mBleService.startReadRssi(address, 1000);
            updateBroadcast(address, ACTION_GATT_CONNECTED);
        }

        @Override
        public void onDisconnected(String address) {
            Log.e("连接断开", "连接断开=" + address);
            updateBroadcast(address, ACTION_GATT_DISCONNECTED);
        }

        @Override
        public void onConnectionError(String address, int error, int newState) {
            Log.e("连接错误", "连接错误=" + address);
            updateBroadcast(address, ACTION_CONNECT_ERROR);
        }

        @Override
        public void onConnectTimeout(String address) {
            Log.e("连接超时", "连接超时=" + address);
            updateBroadcast(address, ACTION_CONNECT_TIMEOUT);
        }

        @Override
        public void onServicesDiscovered(String address) {
            Log.e("服务发现", "服务发现=" + address);
            // The OAD flag recorded by connect picks the task, and each task runs on a new Timer:
            // first after 50 ms, then every 20 ms. The regular task enables notification at 50 ms,
            // idles at 70 ms and broadcasts at 90 ms; the OAD task broadcasts at 70 ms.
            if (isOAD(address)) {
                OADService task = new OADService(address);
                task.timer = new Timer();
                task.timer.schedule(task, 50,
                        20);
            } else {
                ServicesDiscoveredTask task = new ServicesDiscoveredTask(address);
                task.timer = new Timer();
                task.timer.schedule(task, 50,
                        20);
            }
        }


        @Override
        public void onServicesUndiscovered(String address, int status) {
        }

        @Override
        public void onCharacteristicChanged(String address,
                                            BluetoothGattCharacteristic c) {
            // Notifications, and reads that succeed, both become ACTION_DATA_AVAILABLE with the
            // characteristic UUID as text and its raw value bytes.
            updateBroadcast(address, c);
        }

        @Override
        public void onCharacteristicRead(String address,
                                         BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateBroadcast(address, c);
            }
        }

        @Override
        public void onCharacteristicWrite(String address,
                                          BluetoothGattCharacteristic c, int status) {

        }

        @Override
        public void onReadRemoteRssi(String address, int rssi, int status) {
            final Intent intent = new Intent(ACTION_RSSI_AVAILABLE);
            intent.putExtra(EXTRA_ADDRESS, address);
            intent.putExtra(EXTRA_RSSI, rssi);
            LocalBroadcastManager.getInstance(mBleService)
                    .sendBroadcast(intent);
        }

        @Override
        public void onRegRead(String address, String regData, int regFlag,
                              int status) {
            // A failed register read is dropped without any broadcast, so receivers never learn
            // about it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            final Intent intent = new Intent(ACTION_REG_DATA_AVAILABLE);
            intent.putExtra(EXTRA_ADDRESS, address);
            intent.putExtra(EXTRA_REG_FLAG, regFlag);
            intent.putExtra(EXTRA_REG_DATA, regData);
            LocalBroadcastManager.getInstance(mBleService)
                    .sendBroadcast(intent);
        }

        @Override
        public void onMtuChanged(String address, int mtu, int status) {
            super.onMtuChanged(address, mtu, status);
        }
    };

    /**
     * Success and error both broadcast ACTION_GATT_SERVICES_DISCOVERED, so a receiver cannot tell
     * the two outcomes apart from the action alone.
     */
    private OnResultListener mAdaptionResultListener = new OnResultListener() {

        @Override
        public void onSuccess(String address) {
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onError(String address, com.ble.ble.adaption.Error error) {
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
        }
    };

    public void setBleService(IBinder binder) {
        // Passes this class's callback to the service, then configures it before initialize: at
        // most 5 connections, reconnect delay 1500, decoding on and connect timeout 3000.
        // setConnectionTimeout and setDecode can change the last two afterwards.
        mBleService = ((BleService.LocalBinder) binder)
                .getService(mBleCallBack);
        mBleService.setMaxConnectedNumber(5);
        mBleService.setReconnectDelay(1500);
        mBleService.setDecode(true);
        mBleService.setConnectTimeout(3000);
        mBleService.initialize();
    }

    /**
     * 连接超时时间
     */
    public void setConnectionTimeout(int time) {
        // Calls the service without a null check, so it is only valid once the binding has
        // arrived.
        mBleService.setConnectTimeout(time);
    }

    public void requestConnectionPriority(String address, int connectionPriority) {
        // BluetoothGatt connection priority exists from API 21 (Lollipop). On older systems, or
        // without a bound service, this call does nothing.
        if (mBleService != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            mBleService.requestConnectionPriority(address, connectionPriority);
    }

    public OADProxy getOADProxy(OADListener listener, OADType oadType) {
        if (mBleService != null) {
            // Returns null while the service is not bound, so callers must check the result before
            // starting an update.
            OADProxy mOADProxy = OADManager.getOADProxy(mBleService, listener, oadType);
            return mOADProxy;
        }
        return null;
    }

    public boolean connect(String address, boolean autoConnect, boolean isOAD) {
        // The OAD flag is recorded even when no service is bound to attempt the connect. A later
        // onServicesDiscovered for this address still uses it.
        setOAD(address, isOAD);
        return mBleService != null ? mBleService
                .connect(address, autoConnect) : false;
    }

    public void connect(List<String> addrlist) {
        // Every listed address is marked non-OAD, so bulk connections always get the regular
        // notification task.
        for (String address : addrlist) {
            setOAD(address, false);
        }
        if (mBleService != null) {
            mBleService.connect(addrlist);
        }
    }

    public void setDecode(boolean isDecode) {
        if (mBleService != null) {
            mBleService.setDecode(isDecode);
        }
    }

    public void disconnect(String address) {
        if (mBleService != null) {
            // Auto-connect is switched off for the address before the disconnect call.
            mBleService.setAutoConnect(address, false);
            mBleService.disconnect(address);
        }
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        return mBleService != null ? mBleService.getBluetoothGatt(address)
                : null;
    }

    public void stoopRssi() {
        if (mBleService != null) {
            mBleService.stopReadRssi();
        }
    }

    public List<BluetoothDevice> getConnectedDevices() {
        // Returns a new empty list when unbound, never null.
        return mBleService != null ? mBleService.getConnectedDevices()
                : new ArrayList<BluetoothDevice>();
    }

    public boolean send(String address, byte[] data, boolean isEncode) {
        return mBleService != null ? mBleService.send(address, data, isEncode)
                : false;
    }

    public boolean send(String address, UUID serUuid, UUID charUuid,
                        byte[] data, boolean isEncode) {
        boolean success = false;
        if (mBleService != null) {
            // Resolves the characteristic from this address's GATT by service and characteristic
            // UUID and writes through it, unlike the other send, which takes only the address.
            BluetoothGatt mBluetoothGatt = mBleService
                    .getBluetoothGatt(address);
            BluetoothGattCharacteristic mCha = GattUtil.getGattCharacteristic(
                    mBluetoothGatt, serUuid, charUuid);

            success = mBleService.send(mBluetoothGatt, mCha, data, isEncode);
        }
        return success;
    }


    public boolean isConnected(String address) {
        // False for a null address or an unbound service. Otherwise only STATE_CONNECTED counts,
        // so the connecting and disconnecting states read as not connected.
        return mBleService != null
                && address != null
                && mBleService.getConnectionState(address) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean refresh(String address) {
        // Delegates without a null check, so it requires a bound service.
        return mBleService.refresh(address);
    }

    public boolean enableNotification(String address, UUID serUuid,
                                      UUID charUuid) {
        // Used by both discovery tasks. It looks up the GATT and characteristic the way send does,
        // then enables notification through setCharacteristicNotification. It uses mBleService
        // directly, so a bound service is required.
        BluetoothGatt mBluetoothGatt = mBleService.getBluetoothGatt(address);

        BluetoothGattCharacteristic mCha = GattUtil.getGattCharacteristic(
                mBluetoothGatt, serUuid, charUuid);

        return setCharacteristicNotification(mBluetoothGatt, mCha, true);
    }

    public boolean readCharacteristic(String address, UUID serUuid,
                                      UUID charUuid) {
        boolean success = false;
        if (mBleService != null) {
            BluetoothGatt mBluetoothGatt = mBleService
                    .getBluetoothGatt(address);

            BluetoothGattCharacteristic mCha = GattUtil
                    .getGattCharacteristic(mBluetoothGatt, serUuid, charUuid);

            success = mBleService.read(mBluetoothGatt, mCha);
        }
        return success;
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic, boolean enabled) {
        return mBleService != null ? mBleService.setCharacteristicNotification(
                gatt, characteristic, enabled) : false;
    }

    public void readReg(String address, int regFlag) {
        if (mBleService != null) {
            mBleService.readReg(address, regFlag);
        }
    }

    public void setReg(String address, int flag, int value) {
        if (mBleService != null) {
            mBleService.setReg(address, flag, value);
        }
    }

    /**
     * The bound BleService serves as the Context for LocalBroadcastManager, so these broadcasts
     * stay inside the app process and need a bound service.
     */
    private void updateBroadcast(String address, String action) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_ADDRESS, address);
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(intent);
    }

    private void updateBroadcast(String address,
                                 BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        LocalBroadcastManager.getInstance(mBleService).sendBroadcast(intent);
    }

    /**
     * Looks the device up by JID equal to the address and returns true only when the first row's
     * ONLINE value is 1. No row, or any exception during the query, gives false.
     */
    private boolean hasDeviceOnline(String address) {
        Cursor c = null;
        boolean isOnline = false;
        try {
            c = mContext.getContentResolver().query(DeviceMetaData.CONTENT_URI,
                    null, DeviceMetaData.JID + "=?", new String[]{address},
                    null);
            if (c.moveToFirst()) {
                int online = c.getInt(c.getColumnIndex(DeviceMetaData.ONLINE));

                isOnline = online == 1 ? true : false;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOnline;
    }

    /**
     * Runs a fixed sequence in which each timer tick is one step. step advances after every run,
     * so the switch walks through 0, 1 and 2 and ends at the first default.
     */
    private class ServicesDiscoveredTask extends TimerTask {
        String address;
        int step;
        Timer timer;

        ServicesDiscoveredTask(String address) {
            this.address = address;
        }

        /**
         * cancel() stops further runs of this task and timer.cancel() ends its thread. The
         * broadcast is sent exactly once, on the last step.
         */
        void cancelTask() {
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
            cancel();
            timer.cancel();
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    // A failed enable is retried once in the same tick. The retry's result is not
                    // checked, and the sequence continues either way.
                    boolean success = enableNotification(address,
                            BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1]);

                    if (!success) {
                        enableNotification(address, BleUUIDS.PRIMARY_SERVICE,
                                BleUUIDS.CHARACTERS[1]);
                    }
                    break;
                // Idle tick that delays the broadcast by one more 20 ms period after notification
                // is enabled.
                case 1:
                    break;

                default:
                    cancelTask();
                    break;
            }
            // Also incremented after cancelTask, which has no effect because cancel() stops
            // further runs.
            step += 1;
        }

    }


    /**
     * Follows the same scheme as ServicesDiscoveredTask but targets the OAD image-block
     * characteristic. It has no idle step, so its broadcast comes one tick earlier.
     */
    private class OADService extends TimerTask {
        String address;
        int step;
        Timer timer;

        OADService(String address) {
            this.address = address;
        }

        void cancelTask() {
            updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
            cancel();
            timer.cancel();
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    boolean success = enableNotification(address,
                            GattAttributes.TI_OAD_Service, GattAttributes.TI_OAD_Image_Block);
                    if (!success) {
                        enableNotification(address,
                                GattAttributes.TI_OAD_Service, GattAttributes.TI_OAD_Image_Block);
                    }
                    break;
                default:
                    cancelTask();
                    break;
            }
            step += 1;
        }
    }
}
