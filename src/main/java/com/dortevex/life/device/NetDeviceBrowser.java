/*
 * Holds a shared list of NetDevice objects and one NetDeviceListener with five callbacks for
 * search events and for devices being found or removed. A no-op listener is installed at
 * construction, so a caller can use the browser without registering its own listener first.
 */
package com.dortevex.life.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NetDeviceBrowser {
    private Context mContext;
    /**
     * getNetDevices returns this same list, not a copy, so callers share and can modify it.
     */
    private List<NetDevice> mNetDevices = new ArrayList<NetDevice>();
    /**
     * Every callback here is empty, so the field is non-null until setNetDeviceListener is given
     * null.
     */
    private NetDeviceListener mNetDeviceListener = new NetDeviceListener() {
        @Override
        public void onWillSearch() {

        }

        @Override
        public void onNotSearch(Exception e) {

        }

        @Override
        public void onStopSearch() {

        }

        @Override
        public void onFindNetDevice(NetDevice device) {

        }

        @Override
        public void onRemoveNetDevice(NetDevice device) {

        }
    };

    public interface NetDeviceListener {
        void onWillSearch();
        void onNotSearch(Exception e);
        void onStopSearch();
        void onFindNetDevice(NetDevice device);
        void onRemoveNetDevice(NetDevice device);
    }

    public NetDeviceBrowser(Context context) {
        mContext = context;
    }

    public List<NetDevice> getNetDevices() {
        return mNetDevices;
    }

    public NetDeviceListener getNetDeviceListener() {
        return mNetDeviceListener;
    }

    /**
     * Replaces the listener outright, with no chaining, so the no-op default is no longer held.
     */
    public void setNetDeviceListener(NetDeviceListener netDeviceListener) {
        mNetDeviceListener = netDeviceListener;
    }


    public void searchNetDevice() {

    }

    public void refreshNetDevice() {

    }

    public void stop() {

    }
}
