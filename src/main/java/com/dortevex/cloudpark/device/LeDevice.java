package com.dortevex.cloudpark.device;

/**
 * One Bluetooth LE device seen by a scan: its advertised name (may be null), MAC address, signal
 * strength in dBm and raw scan record. Two entries are the same device when their addresses are
 * equal, so repeated scan results of one device are listed once.
 */
public class LeDevice {
    private String name;
    private String address;
    private int rssi;
    private byte[] scanRecord;

    public LeDevice(String name, String address, int rssi, byte[] scanRecord) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LeDevice)) {
            return false;
        }
        String other = ((LeDevice) o).address;
        return address == null ? other == null : address.equals(other);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
