/*
 * Holds the engine's public switches: the run state, the activity-recognition and avoid-Doze
 * flags, the response mode and the server address. All of them are stored in the SETTINGS file
 * through LocalStore with synchronous commits, and other classes read them back there: ScanPolicy
 * reads engine_status, DeviceUtils the response mode and PlaceStore the address. The listener and
 * pendingScanReason are plain statics shared with EventReceiver, so they last only as long as the
 * process.
 */
package com.loplat.placeengine;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.activity.ActivityTracker;
import sdk.core.engine.storage.LocalStore;

/**
 * The app's side of the engine: start and stop, settings (kept with LocalStore), the listener that
 * gets the engine's responses, and the Wi-Fi scans that the state machine asks for.
 */
public class PlaceEngineBase {
    public static final String SETTINGS = "engine_settings";
    public static final String KEY_RESPONSE_MODE = "response_mode";
    public static final String KEY_SERVER_ADDRESS = "server_address";

    public interface Listener {
        void onResponse(PlengiResponse response);
    }

    /**
     * Only one listener is kept; setListener replaces it, and with none set,
     * forwardMessageToClient drops the response.
     */
    private static Listener listener;
    /** The reason of the scan that was started and whose results have not come yet; 0 for none. */
    public static int pendingScanReason = 0;

    public static void start(Context context) {
        // The status is written before tracking starts, so anything the tracker triggers already
        // sees the engine running; ScanPolicy.isScanAllowed refuses every result while the status
        // is not 1.
        LocalStore.putInt(context, SETTINGS, "engine_status", 1, true);
        // Activity recognition is on unless it has been turned off, because the stored default is
        // 1.
        if (isEnabledActivityRecognitionForTracking(context)) {
            ActivityTracker.getInstance(context.getApplicationContext()).startActivityTracking();
        }
    }

    public static void stop(Context context) {
        LocalStore.putInt(context, SETTINGS, "engine_status", 0, true);
        // Tracking is stopped whatever the recognition flag says, so clearing the flag after start
        // does not leave updates running.
        ActivityTracker.getInstance(context.getApplicationContext()).stopActivityTracking();
    }

    public static int getEngineStatus(Context context) {
        return LocalStore.getInt(context, SETTINGS, "engine_status", 0);
    }

    public static boolean isEnabledActivityRecognitionForTracking(Context context) {
        return LocalStore.getInt(context, SETTINGS, "activity_recognition", 1) == 1;
    }

    public static void setEnabledActivityRecognitionForTracking(Context context, boolean enabled) {
        LocalStore.putInt(context, SETTINGS, "activity_recognition", enabled ? 1 : 0, true);
    }

    public static boolean isAvoidDozeEnabled(Context context) {
        return LocalStore.getInt(context, SETTINGS, "avoid_doze", 0) == 1;
    }

    public static void setAvoidDozeEnabled(Context context, boolean enabled) {
        LocalStore.putInt(context, SETTINGS, "avoid_doze", enabled ? 1 : 0, true);
    }

    public static void setResponseMode(Context context, int mode) {
        LocalStore.putInt(context, SETTINGS, KEY_RESPONSE_MODE, mode, true);
    }

    public static void setServerAddress(Context context, String address) {
        LocalStore.putString(context, SETTINGS, KEY_SERVER_ADDRESS, address, true);
    }

    public static void setListener(Listener listener) {
        PlaceEngineBase.listener = listener;
    }

    public static void forwardMessageToClient(PlengiResponse response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public static void startWiFiScan(Context context, int reason) {
        // The reason is stored before startScan so that the results broadcast, which EventReceiver
        // handles only while pendingScanReason is non-zero, can find it; a second call before the
        // results arrive overwrites the first reason.
        pendingScanReason = reason;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }
}
