/*
 * Tracks nearby Wi-Fi networks for registered listeners, reporting an access point as found when
 * its SSID, and optionally its BSSID, fully matches the listener's regular expressions, and as
 * lost when it leaves the scan results. discoverServices stores a pattern template per listener in
 * mInfos with an empty cache in mCaches, matches the current results at once and starts a scan.
 * The receiver registered in the constructor reconciles each cache with each new result list and
 * schedules the next scan ten seconds later through the main-thread handler. mResults keeps the
 * previous list so only newly seen SSIDs are matched, and stopServiceDiscovery drops both entries
 * for a listener.
 */
package com.dortevex.life.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DapManager {

    public static final String DAP_SERVICE = "DapManager";
    public static final String ACTION_DAP_STATE_CHANGED = "com.dortevex.dap.STATE_CHANGED";

    private Context mContext;
    private WifiManager mWiFiManager;

    /**
     * Pattern template per listener; its ssid and scanResult stay null.
     */
    private Map<DapDiscoveryListener, DAPInfo> mInfos = new ConcurrentHashMap<DapDiscoveryListener, DAPInfo>();
    /**
     * Access points already reported as found for each listener, keyed the same way as mInfos.
     */
    private Map<DapDiscoveryListener, List<DAPInfo>> mCaches = new ConcurrentHashMap<DapDiscoveryListener, List<DAPInfo>>();
    /**
     * Result list from the previous broadcast, used to tell which SSIDs are new.
     */
    private List<ScanResult> mResults = new CopyOnWriteArrayList<ScanResult>();

    private static final int MSG_SCAN = 101;

    /**
     * Runs on the main looper; the receiver posts MSG_SCAN again after each result list it
     * handles, giving a scan about every ten seconds while Wi-Fi stays on.
     */
    private Handler mHander = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_SCAN) {
                mWiFiManager.startScan();
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any broadcast in the constructor's filter lands here, not only finished scans, so
            // the result list is read again each time.
            if (mWiFiManager.isWifiEnabled()) {
                List<ScanResult> results = mWiFiManager.getScanResults();
                if (results == null) {
                    return;
                }

                Set<DapDiscoveryListener> listeners = mCaches.keySet();
                for (DapDiscoveryListener listener : listeners) {

                    List<DAPInfo> infoList = mCaches.get(listener);
                    List<DAPInfo> tempList = new ArrayList<DAPInfo>(infoList);

                    // Iterates a copy while removing from the cache; an entry counts as lost when
                    // no current result has exactly its SSID.
                    for (DAPInfo info : tempList) {
                        boolean has = false;

                        for (ScanResult result : results) {
                            if (info.ssid.equals(result.SSID)) {
                                has = true;

                                break;
                            }
                        }

                        if (!has) {
                            infoList.remove(info);
                            listener.onDapInfoLost(info);
                        }
                    }
                }

                // Each broadcast only considers networks whose SSID was absent from the previous
                // result list.
                for (ScanResult result : results) {

                    boolean has = false;
                    for (ScanResult old : mResults) {
                        if (old.SSID.equals(result.SSID)) {
                            has = true;

                            break;
                        }
                    }
                    if (!has) {

                        Set<DapDiscoveryListener> keys = mInfos.keySet();

                        for (DapDiscoveryListener listener : keys) {

                            // A result is taken only if the SSID pattern matches the whole SSID
                            // and, when a BSSID pattern is set, that matches too; for example
                            // "DAP-.*" takes "DAP-01" but not "MyDAP-01".
                            boolean take = false;

                            DAPInfo info = mInfos.get(listener);
                            if (info.ssidPattern != null) {
                                take = result.SSID.matches(info.ssidPattern);
                            }
                            if (info.bssidPattern != null) {
                                take = take && result.BSSID.matches(info.bssidPattern);
                            }

                            // hasSsid keeps a second result with the same SSID, such as another
                            // access point of one network, from being reported twice.
                            if (take && !hasSsid(mCaches.get(listener), result.SSID)) {

                                DAPInfo newinfo = new DAPInfo(info);
                                newinfo.ssid = result.SSID;
                                newinfo.scanResult = result;

                                List<DAPInfo> infoList = mCaches.get(listener);
                                if (infoList == null) {
                                    infoList = new CopyOnWriteArrayList<DAPInfo>();
                                }

                                infoList.add(newinfo);

                                // Called directly on the receiver's thread, unlike the posted
                                // callbacks in discoverServices.
                                listener.onDapInfoFound(newinfo);
                            }

                        }
                    }
                }

                // Replaced only after both passes, so the new-SSID check above compared against
                // the previous broadcast.
                mResults.clear();
                mResults.addAll(results);

                // Removing first keeps at most one scan pending however many broadcasts arrive.
                mHander.removeMessages(MSG_SCAN);
                mHander.sendEmptyMessageDelayed(MSG_SCAN, 10000);
            }
            else {
                // With Wi-Fi off the previous list is emptied, so every network counts as new once
                // Wi-Fi returns, and every cached entry is reported lost.
                mResults.clear();

                Set<DapDiscoveryListener> listeners = mCaches.keySet();
                for (DapDiscoveryListener listener : listeners) {

                    List<DAPInfo> infoList = mCaches.get(listener);
                    List<DAPInfo> tempList = new ArrayList<DAPInfo>(infoList);

                    for (DAPInfo info : tempList) {
                        infoList.remove(info);
                        listener.onDapInfoLost(info);
                    }
                }
            }
        }
    };

    public DapManager(Context context) {
        mContext = context;

        mWiFiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
        filter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");

        mContext.registerReceiver(mReceiver, filter);
    }

    public void discoverServices(String ssidPattern, DapDiscoveryListener listener) {
        discoverServices(ssidPattern, null, listener);
    }

    public void discoverServices(String ssidPattern, String bssidPattern, final DapDiscoveryListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        // The SSID pattern is required, so every stored template has one; the BSSID pattern may be
        // null to match on SSID alone.
        if (TextUtils.isEmpty(ssidPattern)) {
            throw new IllegalArgumentException("Service type cannot be empty");
        }

        // A listener that is already registered is ignored, keeping its original patterns and
        // cache.
        if (!mInfos.containsKey(listener)) {

            final DAPInfo info = new DAPInfo();
            info.ssidPattern = ssidPattern;
            info.bssidPattern = bssidPattern;

            mInfos.put(listener, info);

            final List<DAPInfo> infoList = new CopyOnWriteArrayList<DAPInfo>();
            mCaches.put(listener, infoList);

            // Posted to the main looper, so started arrives after this call returns and before the
            // found callbacks posted below, which queue behind it.
            mHander.post(new Runnable() {
                @Override
                public void run() {

                    listener.onDapDiscoveryStarted(info);
                }
            });

            // Uses the last available result list so matches appear without waiting for a new
            // scan; a scan is requested only when that list is not null.
            List<ScanResult> results = mWiFiManager.getScanResults();
            if (results != null) {

                for (ScanResult result : results) {

                    boolean take = false;

                    if (info.ssidPattern != null) {
                        take = result.SSID.matches(info.ssidPattern);
                    }

                    if (info.bssidPattern != null) {
                        take = take && result.BSSID.matches(info.bssidPattern);
                    }

                    if (take) {

                        final DAPInfo newinfo = new DAPInfo(info);
                        newinfo.ssid = result.SSID;
                        newinfo.scanResult = result;

                        infoList.add(newinfo);

                        mHander.post(new Runnable() {
                            @Override
                            public void run() {

                                listener.onDapInfoFound(newinfo);
                            }
                        });
                    }
                }

                mWiFiManager.startScan();
            }
        }
    }

    public void stopServiceDiscovery(DapDiscoveryListener listener) {

        // The cache goes first; the removed template, or null for a listener never registered, is
        // handed to onDapDiscoveryStopped.
        mCaches.remove(listener);
        listener.onDapDiscoveryStopped(mInfos.remove(listener));
    }

    public List<DAPInfo> getDapInfos(DapDiscoveryListener listener) {

        // Returns the cache list itself, so it changes as the receiver adds and removes entries;
        // null before registration or after stop.
        return mCaches.get(listener);
    }

    /**
     * False for a null list or null ssid; otherwise compares each cached SSID with equals.
     */
    private static boolean hasSsid(List<DAPInfo> infoList, String ssid) {
        if (infoList != null) {
            for (DAPInfo cached : infoList) {
                if (ssid != null && ssid.equals(cached.ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static interface DapDiscoveryListener {
        void onDapDiscoveryStarted(DAPInfo info);
        void onDapDiscoveryStopped(DAPInfo info);
        void onDapInfoFound(DAPInfo info);
        void onDapInfoLost(DAPInfo info);
    }

    /**
     * Serves both as a listener's pattern template and, once copied with ssid and scanResult
     * filled in, as a found access point.
     */
    public static class DAPInfo implements Parcelable {

        public String ssid;
        public String ssidPattern;
        public String bssidPattern;
        public ScanResult scanResult;

        public DAPInfo() {
        }

        public DAPInfo(DAPInfo source) {
            ssid = source.ssid;
            scanResult = source.scanResult;
            ssidPattern = source.ssidPattern;
            bssidPattern = source.bssidPattern;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in the order createFromParcel reads them, so both sides must
            // change together.
            dest.writeString(ssid);
            dest.writeString(ssidPattern);
            dest.writeString(bssidPattern);
            dest.writeParcelable(scanResult, flags);
        }

        public static final Parcelable.Creator<DAPInfo> CREATOR = new Parcelable.Creator<DAPInfo>() {

            @Override
            public DAPInfo createFromParcel(Parcel in) {

                DAPInfo info = new DAPInfo();
                info.ssid = in.readString();
                info.ssidPattern = in.readString();
                info.bssidPattern = in.readString();
                info.scanResult = in.readParcelable(ScanResult.class.getClassLoader());
                return info;

            }

            @Override
            public DAPInfo[] newArray(int size) {
                return new DAPInfo[size];
            }

        };
    }
}
