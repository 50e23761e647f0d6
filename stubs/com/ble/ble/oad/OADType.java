// Stand-in for com.ble.ble.oad.OADType of the vendor BLE SDK: the over-the-air download variant.
package com.ble.ble.oad;

public enum OADType {
    cc2640_r2_oad
}
