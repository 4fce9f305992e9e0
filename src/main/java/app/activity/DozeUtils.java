/*
 * Reports whether the app is still under Doze's battery optimisation: always false below API 23,
 * where Doze does not exist, and false when no PowerManager can be obtained.
 */
package app.activity;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class DozeUtils {
    /** True on API 23 and above when the app is not exempt from battery optimisation. */
    public static boolean shouldUseAlarmClock(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
