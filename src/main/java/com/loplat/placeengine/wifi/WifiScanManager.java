/*
 * Turns a raw scan into a ScanResultHolder and keeps scan copies in LocalStore. analyze first
 * fingerprints the whole list to detect a repeat of the previous scan, then keeps only access
 * points at or above MIN_LEVEL and computes their mean and strongest level. storeScan and
 * getStoredScan keep one saved list under a fixed key, and getReferenceLevel reads that list back.
 */
package com.loplat.placeengine.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.List;
import java.util.TreeSet;

import sdk.core.engine.ScanResultHolder;
import sdk.core.engine.storage.LocalStore;

public class WifiScanManager {
    /** Access points weaker than this (dBm) are left out. */
    public static final int MIN_LEVEL = -90;

    public static ScanResultHolder analyze(Context context, List<ScanResult> list) {
        ScanResultHolder holder = new ScanResultHolder();
        // An empty or null list returns here, before any fingerprint is saved, so the previous
        // fingerprint stays available for the next comparison.
        if (list == null || list.isEmpty()) {
            holder.progress = 0;
            return holder;
        }
        // The same access points at the same levels as last time: the system throttled the scan
        // and handed back cached results.
        TreeSet<String> seen = new TreeSet<>();
        // The TreeSet sorts and de-duplicates the BSSID/level pairs, so result order does not
        // matter: a at -50 and b at -70 give "[a/-50, b/-70]" in either order.
        for (ScanResult result : list) {
            seen.add(result.BSSID + "/" + result.level);
        }
        String signature = seen.toString();
        // The fingerprint covers the unfiltered list, so a change only in an access point below
        // -90 still counts as a new scan (progress 1).
        holder.progress = signature.equals(LocalStore.getString(context, LocalStore.FILE, "last_scan", null)) ? 3 : 1;
        LocalStore.putString(context, LocalStore.FILE, "last_scan", signature, true);

        float sum = 0;
        for (ScanResult result : list) {
            // For a at -50, b at -70 and c at -91, c is dropped, which leaves two entries,
            // avgLevel (-50 + -70) / 2 = -60 and referenceLevel -50.
            if (result.level >= MIN_LEVEL) {
                holder.wifiTypes.add(new WifiType(result));
                sum += result.level;
                holder.referenceLevel = Math.max(holder.referenceLevel, result.level);
            }
        }
        // The division runs only if something passed the filter; otherwise avgLevel keeps its
        // default of -100.
        if (holder.isValid()) {
            holder.avgLevel = sum / holder.wifiTypes.size();
        }
        return holder;
    }

    /** Keeps the last on-foot scan and its raw count. */
    public static void storeScan(Context context, int count, List<WifiType> list) {
        // The count is stored apart from the list, so it need not equal the list's size.
        LocalStore.putInt(context, LocalStore.FILE, "stored_scan_count", count, true);
        LocalStore.getInstance(context).writeWifiList("stored_scan", list);
    }

    public static List<WifiType> getStoredScan(Context context) {
        return LocalStore.getInstance(context).readWifiList("stored_scan");
    }

    /** The strongest level of the stored scan, -100 when none. */
    public static int getReferenceLevel(Context context) {
        int level = -100;
        // readWifiList returns an empty list rather than null, so with nothing stored the loop is
        // skipped and -100 is returned.
        for (WifiType wifi : getStoredScan(context)) {
            level = Math.max(level, wifi.level);
        }
        return level;
    }
}
