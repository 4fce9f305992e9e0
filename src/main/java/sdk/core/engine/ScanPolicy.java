/*
 * Keeps the engine's scan bookkeeping in the engine_store file: a count of throttled results in a
 * row and the elapsedRealtime of the last valid scan. Callers report each outcome through
 * onThrottledScan or onValidScan, and isScanAllowed reads both values back. onValidScan resets the
 * count and records the time together. The class also builds result responses for the listener and
 * maps the average signal level to a matching threshold.
 */
package sdk.core.engine;

import android.content.Context;
import android.os.SystemClock;

import com.loplat.placeengine.PlaceEngineBase;
import com.loplat.placeengine.PlengiResponse;

import sdk.core.engine.device.DeviceUtils;
import sdk.core.engine.schedule.SignalScale;
import sdk.core.engine.storage.LocalStore;

/** Which scan results are handled, the thresholds they are compared with, and result responses. */
public class ScanPolicy {
    /**
     * A result is handled only while the engine runs, while fewer than maxThrottled throttled
     * results came in a row, and at least minSeconds after the last valid scan (0: no wait).
     */
    public static boolean isScanAllowed(Context context, int maxThrottled, int minSeconds, int reason) {
        if (PlaceEngineBase.getEngineStatus(context) != 1) {
            return false;
        }
        // With maxThrottled 2, one throttled result still allows scans, but the second blocks them
        // until onValidScan or resetScanState sets the count back to 0.
        if (LocalStore.getInt(context, LocalStore.FILE, "throttled_count", 0) >= maxThrottled) {
            return false;
        }
        if (minSeconds <= 0) {
            return true;
        }
        // With no valid scan stored the time reads 0, so sinceValid is the whole time since boot.
        long sinceValid = SystemClock.elapsedRealtime() - LocalStore.getLong(context, LocalStore.FILE, "valid_scan_time", 0L);
        // The 1000L keeps the multiplication in long arithmetic; with minSeconds 10, at least
        // 10000 ms must have passed since the last valid scan.
        return sinceValid >= minSeconds * 1000L;
    }

    public static void onThrottledScan(Context context) {
        int count = LocalStore.getInt(context, LocalStore.FILE, "throttled_count", 0);
        LocalStore.putInt(context, LocalStore.FILE, "throttled_count", count + 1, true);
    }

    public static void onValidScan(Context context) {
        resetScanState(context);
        LocalStore.putLong(context, LocalStore.FILE, "valid_scan_time", SystemClock.elapsedRealtime(), true);
    }

    public static void resetScanState(Context context) {
        LocalStore.putInt(context, LocalStore.FILE, "throttled_count", 0, true);
    }

    public static void notifyResult(Context context, PlengiResponse.Place place, int result, PlengiResponse.Advertisement advertisement) {
        PlengiResponse response = new PlengiResponse(context);
        // The mode is read each time a response is built, so a change through setResponseMode
        // applies from the next response on.
        response.type = toResponseType(DeviceUtils.getResponseMode(context));
        response.result = result;
        response.place = place;
        response.advertisement = advertisement;
        PlaceEngineBase.forwardMessageToClient(response);
    }

    public static float getMovingThreshold(float level) {
        return SignalScale.fromAverageLevel(level);
    }

    /** Response mode 1 is tracking; any other, place events. */
    public static int toResponseType(int mode) {
        return mode == 1 ? PlengiResponse.TYPE_PLACE_TRACKING : PlengiResponse.TYPE_PLACE_EVENT;
    }
}
