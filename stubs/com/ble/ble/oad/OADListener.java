// Stand-in for com.ble.ble.oad.OADListener of the vendor BLE SDK: progress of a firmware download
// run by OADProxy. Called on the main thread.
package com.ble.ble.oad;

public interface OADListener {

    void onPrepared(String address);

    void onInterrupted(String address, int reason, int blockIndex, long time);

    void onProgressChanged(String address, int sentBytes, int totalBytes, long time);

    void onBlockWrite(byte[] block);

    void onFinished(String address, int totalBytes, long time);

    void onStatusChange(String address, int status);
}
