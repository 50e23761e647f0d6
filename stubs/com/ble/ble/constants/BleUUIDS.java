// Stand-in for com.ble.ble.constants.BleUUIDS of the vendor BLE SDK: the module's data service and
// its characteristics (CHARACTERS[0] takes writes, CHARACTERS[1] notifies).
package com.ble.ble.constants;

import java.util.UUID;

public class BleUUIDS {

    public static final UUID PRIMARY_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    public static final UUID[] CHARACTERS = {
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
    };
}
