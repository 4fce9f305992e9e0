/*
 * Copies the BSSID, SSID and signal level out of a ScanResult into plain fields, which LocalStore
 * can write as JSON and FootprintMatcher can compare.
 */
package com.loplat.placeengine.wifi;

import android.net.wifi.ScanResult;

/** One access point of a scan. */
public class WifiType {
    public String BSSID;
    public String SSID;
    /** dBm. */
    public int level;

    public WifiType(ScanResult result) {
        BSSID = result.BSSID;
        SSID = result.SSID;
        level = result.level;
    }
}
