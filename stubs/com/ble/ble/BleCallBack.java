// Stand-in for com.ble.ble.BleCallBack of the vendor BLE SDK: the events BleService reports for each
// device address. Every method does nothing unless overridden.
package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleCallBack {

    public void onConnected(String address) {
    }

    public void onDisconnected(String address) {
    }

    public void onConnectionError(String address, int error, int newState) {
    }

    public void onConnectTimeout(String address) {
    }

    public void onServicesDiscovered(String address) {
    }

    public void onServicesUndiscovered(String address, int status) {
    }

    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onReadRemoteRssi(String address, int rssi, int status) {
    }

    public void onRegRead(String address, String regData, int regFlag, int status) {
    }

    public void onMtuChanged(String address, int mtu, int status) {
    }
}
