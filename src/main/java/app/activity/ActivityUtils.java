/*
 * Static helpers used by ActivityTracker. They build the broadcast PendingIntent and the
 * transition filters for Play services activity recognition, check the runtime permission for it,
 * and map activity constants to log names and to a speed ranking used to detect slowing down.
 */
package app.activity;

import sdk.core.engine.device.DeviceUtils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;
import com.loplat.placeengine.EventReceiver;

public class ActivityUtils {
    /**
     * Because the request code is fixed and the flags are 0, the same action yields an equal
     * PendingIntent on every call. Removing updates depends on that.
     */
    public static int requestCode = 12241019;
    public static PendingIntent createReceiverIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.setClass(context, EventReceiver.class);
        return PendingIntent.getBroadcast(context, requestCode, intent, 0);
    }

    public static ActivityTransition buildTransitionRequest(int activity, int transitionType) {
        return new ActivityTransition.Builder()
                .setActivityType(activity)
                .setActivityTransition(transitionType)
                .build();
    }

    /**
     * On Android Q and later, with a target SDK of at least 29, it checks the platform permission;
     * otherwise it checks the Play services permission. Any Exception or Error results in false.
     */
    public static boolean hasActivityPermission(Context context) {
        boolean permission = false;
        String p = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && DeviceUtils.getTargetSdkVersion(context) >= 29) {
                p = Manifest.permission.ACTIVITY_RECOGNITION;
            }
            permission = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
        } catch(Exception | Error e) {
        }
        return permission;
    }

    /**
     * Constants not listed below fall back to their decimal string, for example 6 becomes "6".
     */
    public static String getActivityName(int type) {
        String name = String.valueOf(type);
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                name = "IN_VEHICLE";
                break;
            case DetectedActivity.ON_BICYCLE:
                name = "ON_BICYCLE";
                break;
            case DetectedActivity.ON_FOOT:
                name = "ON_FOOT";
                break;
            case DetectedActivity.STILL:
                name = "STILL";
                break;
            case DetectedActivity.UNKNOWN:
                name = "UNKNOWN";
                break;
            case DetectedActivity.TILTING:
                name = "TILTING";
                break;
            case DetectedActivity.WALKING:
                name = "WALKING";
                break;
            case DetectedActivity.RUNNING:
                name = "RUNNING";
                break;
        }
        return name;
    }

    // lower number == lower priority
    public static int getActivityPriority(int type) {
        int priority = -1;
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                priority = 4;
                break;
            case DetectedActivity.ON_BICYCLE:
                priority = 3;
                break;
            case DetectedActivity.RUNNING:
                priority = 2;
                break;
            case DetectedActivity.WALKING:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.UNKNOWN:
                priority = 1;
                break;
            case DetectedActivity.STILL:
                priority = 0;
                break;
            case DetectedActivity.TILTING:
            default:
                break;
        }
        return priority;
    }
}
