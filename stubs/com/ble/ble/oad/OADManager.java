// Stand-in for com.ble.ble.oad.OADManager of the vendor BLE SDK: hands out OAD proxies.
package com.ble.ble.oad;

import com.ble.ble.BleService;

public class OADManager {

    /** The only type is cc2640_r2_oad, which OADProxy speaks. */
    public static OADProxy getOADProxy(BleService service, OADListener listener, OADType type) {
        return new OADProxy(service, listener);
    }
}
