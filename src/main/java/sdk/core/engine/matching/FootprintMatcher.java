/*
 * Scores how alike two Wi-Fi scans are by matching access points on BSSID and weighting each one
 * by its signal strength.
 */
package sdk.core.engine.matching;

import com.loplat.placeengine.wifi.WifiType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FootprintMatcher {
    /**
     * The cosine similarity of two scans, each access point (by BSSID) weighted by its level + 100:
     * 1 for the same scan, 0 when they share none or either is null or empty.
     */
    public static float compare(List<WifiType> scan, List<WifiType> model) {
        if (scan == null || model == null || scan.isEmpty() || model.isEmpty()) {
            return 0f;
        }
        Map<String, Integer> weights = new HashMap<>();
        double modelNorm = 0;
        for (WifiType wifi : model) {
            // A BSSID listed twice in the model keeps its last weight, but both entries add to
            // modelNorm.
            weights.put(wifi.BSSID, wifi.level + 100);
            modelNorm += (wifi.level + 100) * (wifi.level + 100);
        }
        double dot = 0;
        double scanNorm = 0;
        for (WifiType wifi : scan) {
            Integer weight = weights.get(wifi.BSSID);
            if (weight != null) {
                // For scan a -50, b -60 against model a -50: dot = 50·50 = 2500, scanNorm = 2500 +
                // 1600 = 4100 and modelNorm = 2500, so the result is 2500 / √(2500·4100) ≈ 0.78.
                dot += weight * (wifi.level + 100);
            }
            scanNorm += (wifi.level + 100) * (wifi.level + 100);
        }
        // No shared BSSID means no overlap; returning here also keeps the division below from
        // running on this case.
        if (dot == 0) {
            return 0f;
        }
        return (float) (dot / Math.sqrt(modelNorm * scanNorm));
    }
}
