/*
 * Plain holder of one device's values: each field has a getter and a setter that store and return
 * it unchanged, with no checks, copies or conversions between fields.
 */
package com.dortevex.life.device;

/**
 * One device of the user as the device lists show it, filled from a row of the device table:
 * jid is the MAC in colon form; host holds the signal strength (rssi); code is the lock code.
 */
public class Device {
    /**
     * String fields read null and boolean fields read false until their setter is called, so a
     * device that was never filled reports itself as not owned, offline, not an access point and
     * with lock false.
     */
    private String name;
    private String jid;
    private boolean owner;
    private boolean online;
    private String host;
    private String bindid;
    private String model;
    private String code;
    private String group;
    /**
     * accessPointBSSID and accessPoint are set separately, and nothing here keeps them in step, so
     * a BSSID may be present while accessPoint is false.
     */
    private String accessPointBSSID;
    private boolean accessPoint;
    private String os;
    /**
     * Battery is kept as text and never parsed here, so any value the caller sets, null included,
     * comes back exactly as given.
     */
    private String battery;
    private boolean lock;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The colon form of the MAC is neither checked nor produced here; the value comes back exactly
     * as it was set.
     */
    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getHost() {
        return host;
    }

    /**
     * Any string is accepted, so a caller that needs the signal strength as a number must parse it
     * itself.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public String getBindid() {
        return bindid;
    }

    public void setBindid(String bindid) {
        this.bindid = bindid;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getAccessPointBSSID() {
        return accessPointBSSID;
    }

    public void setAccessPointBSSID(String accessPointBSSID) {
        this.accessPointBSSID = accessPointBSSID;
    }

    public boolean isAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(boolean accessPoint) {
        this.accessPoint = accessPoint;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    /**
     * Returns only the stored flag; it is not derived from code.
     */
    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
