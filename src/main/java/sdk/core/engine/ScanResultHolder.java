/*
 * Carries one analysed scan from WifiScanManager.analyze to its caller: the access points that
 * passed the level filter, their mean and strongest level, and a progress code.
 */
package sdk.core.engine;

import com.loplat.placeengine.wifi.WifiType;

import java.util.ArrayList;
import java.util.List;

/** An analysed scan (WifiScanManager.analyze). */
public class ScanResultHolder {
    /**
     * Holds only access points at or above WifiScanManager.MIN_LEVEL; isValid is true when at
     * least one remains.
     */
    public List<WifiType> wifiTypes = new ArrayList<>();
    /** The mean level of wifiTypes, -100 when empty. */
    public float avgLevel = -100;
    /** The strongest level of wifiTypes, -100 when empty. */
    public int referenceLevel = -100;
    /** 0: no results, 1: a new scan, 2: invalid, 3: the same results as the time before, 4: handled. */
    public int progress;

    public boolean isValid() {
        return !wifiTypes.isEmpty();
    }
}
