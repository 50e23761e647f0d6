// Stand-in for com.ble.ble.adaption.Error of the vendor BLE SDK: the error handed to
// OnResultListener.onError. Callers only pass it on.
package com.ble.ble.adaption;

public class Error {
}
