// Stand-in for com.ble.ble.adaption.OnResultListener of the vendor BLE SDK: the outcome of adapting
// to a connected device.
package com.ble.ble.adaption;

public interface OnResultListener {

    void onSuccess(String address);

    void onError(String address, Error error);
}
