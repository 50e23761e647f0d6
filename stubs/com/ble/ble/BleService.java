// Stand-in for com.ble.ble.BleService of the vendor BLE SDK: the bound service that connects to
// devices by address, writes text to them and reports their notifications, RSSI and connection
// events through a BleCallBack. Behind it are the SimulatedDevices instead of a radio; as over the
// air, every answer comes later, on the main looper.
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ble.ble.constants.BleUUIDS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleService extends Service {

    private static final long CONNECT_DELAY = 100;
    private static final long DISCOVER_DELAY = 100;
    private static final long WRITE_DELAY = 20;
    private static final long LINE_GAP = 20;
    private static final long RESTART_DELAY = 500;
    private static final long ADVERTISING_INTERVAL = 1000;

    public class LocalBinder extends Binder {

        /** Binds the caller's callback and hands out the service. */
        public BleService getService(BleCallBack callBack) {
            mCallBack = callBack;
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Written on the main thread, read from any (the app sends from worker threads too).
    private final Map<String, SimulatedDevices.Link> mLinks = new ConcurrentHashMap<String, SimulatedDevices.Link>();
    private final Set<String> mConnecting = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, Boolean> mAutoConnect = new ConcurrentHashMap<String, Boolean>();
    private final Set<String> mRssiAddresses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private BleCallBack mCallBack = new BleCallBack() {
    };
    private BluetoothAdapter mAdapter;
    private int mMaxConnected = 7;
    private int mReconnectDelay = 1000;
    private int mConnectTimeout = 10000;
    private int mRssiPeriod = 1000;

    /**
     * Only MTU changes come from this gatt callback. Unlike the SDK, whose connection events
     * follow the real gatt's state changes, the connect, discovery and disconnect callbacks here
     * are timed by the stub itself.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mCallBack.onMtuChanged(gatt.getDevice().getAddress(), mtu, status);
        }
    };

    private final Runnable mAdvertising = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null) {
                SimulatedDevices.advertise(mAdapter, mLinks.keySet());
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private final Runnable mReadRssi = new Runnable() {
        @Override
        public void run() {
            mRssiAddresses.retainAll(mLinks.keySet());
            for (String address : mRssiAddresses) {
                // Each reading is the fixed SimulatedDevices.RSSI with GATT_SUCCESS, where the SDK
                // reports the signal it reads from the device over the air.
                mCallBack.onReadRemoteRssi(address, SimulatedDevices.RSSI, BluetoothGatt.GATT_SUCCESS);
            }
            if (!mRssiAddresses.isEmpty()) {
                mHandler.postDelayed(this, mRssiPeriod);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        SimulatedDevices.sServices.add(this);
        mHandler.post(mAdvertising);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        for (SimulatedDevices.Link link : mLinks.values()) {
            link.gatt.close();
        }
        mLinks.clear();
        SimulatedDevices.sServices.remove(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        return mAdapter != null;
    }

    public void setMaxConnectedNumber(int number) {
        mMaxConnected = number;
    }

    public void setReconnectDelay(int delay) {
        mReconnectDelay = delay;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    /**
     * The devices here send plain text, so there is nothing to decode; the same holds for the
     * encode flag of send.
     */
    public void setDecode(boolean decode) {
    }

    /** With auto-connect on, a lost link or a timed-out attempt is tried again after the reconnect delay. */
    public void setAutoConnect(String address, boolean autoConnect) {
        mAutoConnect.put(normalize(address), autoConnect);
    }

    /** False when Bluetooth is off, the address is not one, or the connection limit is reached. */
    public boolean connect(String address, boolean autoConnect) {
        address = normalize(address);
        if (mAdapter == null || !mAdapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        mAutoConnect.put(address, autoConnect);
        if (mLinks.containsKey(address) || mConnecting.contains(address)) {
            return true;
        }
        if (mLinks.size() + mConnecting.size() >= mMaxConnected) {
            return false;
        }
        attempt(address);
        return true;
    }

    public void connect(List<String> addresses) {
        for (String address : addresses) {
            connect(address, false);
        }
    }

    public void disconnect(String address) {
        address = normalize(address);
        mConnecting.remove(address);
        SimulatedDevices.Link link = mLinks.remove(address);
        if (link != null) {
            link.gatt.close();
            final String closed = address;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallBack.onDisconnected(closed);
                }
            });
        }
    }

    public int getConnectionState(String address) {
        address = normalize(address);
        if (mLinks.containsKey(address)) {
            return BluetoothProfile.STATE_CONNECTED;
        }
        return mConnecting.contains(address) ? BluetoothProfile.STATE_CONNECTING : BluetoothProfile.STATE_DISCONNECTED;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (String address : mLinks.keySet()) {
            devices.add(mAdapter.getRemoteDevice(address));
        }
        return devices;
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        SimulatedDevices.Link link = link(address);
        return link == null ? null : link.gatt;
    }

    /** Writes text to the device; false when it is not connected with its services discovered. */
    public boolean send(String address, byte[] data, boolean encode) {
        final SimulatedDevices.Link link = link(address);
        if (link == null || !link.ready || data == null) {
            return false;
        }
        final byte[] value = data.clone();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLinks.get(link.address) != link) {
                    return;
                }
                mCallBack.onCharacteristicWrite(link.address, characteristic(BleUUIDS.CHARACTERS[0], value),
                        BluetoothGatt.GATT_SUCCESS);
                List<String> replies = link.device.handle(link, new String(value));
                for (int i = 0; i < replies.size(); i++) {
                    notifyLater(link, replies.get(i), LINE_GAP * (i + 1));
                }
                if (link.restart) {
                    restart(link);
                }
            }
        }, WRITE_DELAY);
        return true;
    }

    /**
     * The characteristic is only checked for null. Whichever one is named, the data goes through
     * send by address to the same simulated write characteristic, unlike the SDK, which writes to
     * the characteristic given.
     */
    public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, boolean encode) {
        return gatt != null && characteristic != null && send(gatt.getDevice().getAddress(), data, encode);
    }

    public boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                 boolean enable) {
        return gatt != null && characteristic != null && gatt.setCharacteristicNotification(characteristic, enable);
    }

    public boolean refresh(String address) {
        return link(address) != null;
    }

    public void requestConnectionPriority(String address, int priority) {
        SimulatedDevices.Link link = link(address);
        if (link != null) {
            link.gatt.requestConnectionPriority(priority);
        }
    }

    /** Every period ms, onReadRemoteRssi for each address given here while it stays connected. */
    public void startReadRssi(String address, int period) {
        mRssiAddresses.add(normalize(address));
        mRssiPeriod = period;
        mHandler.removeCallbacks(mReadRssi);
        mHandler.postDelayed(mReadRssi, period);
    }

    public void stopReadRssi() {
        mRssiAddresses.clear();
        mHandler.removeCallbacks(mReadRssi);
    }

    /** A register of the device's module, answered through onRegRead ("" when never set). */
    public void readReg(String address, final int flag) {
        final SimulatedDevices.Link link = link(address);
        if (link == null) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String value = link.device.state.get("reg" + flag);
                mCallBack.onRegRead(link.address, value == null ? "" : value, flag, BluetoothGatt.GATT_SUCCESS);
            }
        }, WRITE_DELAY);
    }

    public void setReg(String address, int flag, int value) {
        SimulatedDevices.Link link = link(address);
        if (link != null) {
            link.device.state.put("reg" + flag, Integer.toString(value));
        }
    }

    SimulatedDevices.Link link(String address) {
        return mLinks.get(normalize(address));
    }

    /** A line the device sends of its own accord, heard once the app has passed its handshake. */
    void deviceSays(String address, String line) {
        SimulatedDevices.Link link = link(address);
        if (link != null && link.level == 2) {
            notifyLater(link, line, LINE_GAP);
        }
    }

    /** The device restarts: its link drops a little later, as after a reset over the air. */
    void restart(final SimulatedDevices.Link link) {
        link.restart = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLinks.remove(link.address, link)) {
                    link.gatt.close();
                    mCallBack.onDisconnected(link.address);
                    reconnectLater(link.address);
                }
            }
        }, RESTART_DELAY);
    }

    /**
     * An address with no simulated device never connects and only times out. This stub never calls
     * onConnectionError or onServicesUndiscovered, both of which the SDK reports when a link fails
     * over the air.
     */
    private void attempt(final String address) {
        mConnecting.add(address);
        final SimulatedDevices.Device device = SimulatedDevices.find(address);
        if (device == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mConnecting.remove(address)) {
                        mCallBack.onConnectTimeout(address);
                        reconnectLater(address);
                    }
                }
            }, mConnectTimeout);
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting.remove(address)) {
                    return;
                }
                final SimulatedDevices.Link link = new SimulatedDevices.Link(address, device);
                link.gatt = mAdapter.getRemoteDevice(address).connectGatt(BleService.this, false, mGattCallback);
                mLinks.put(address, link);
                mCallBack.onConnected(address);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mLinks.get(address) == link) {
                            link.ready = true;
                            mCallBack.onServicesDiscovered(address);
                        }
                    }
                }, DISCOVER_DELAY);
            }
        }, CONNECT_DELAY);
    }

    private void reconnectLater(final String address) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Boolean.TRUE.equals(mAutoConnect.get(address)) && !mLinks.containsKey(address)
                        && !mConnecting.contains(address)) {
                    attempt(address);
                }
            }
        }, mReconnectDelay);
    }

    private void notifyLater(final SimulatedDevices.Link link, final String line, long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLinks.get(link.address) == link) {
                    mCallBack.onCharacteristicChanged(link.address, characteristic(BleUUIDS.CHARACTERS[1], line.getBytes()));
                }
            }
        }, delay);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        characteristic.setValue(value);
        return characteristic;
    }

    private static String normalize(String address) {
        return address == null ? "" : address.toUpperCase(Locale.US);
    }
}
