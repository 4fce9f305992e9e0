/*
 * Routes three kinds of broadcast to the activity tracker and the scan code: activity updates from
 * Play services, the scan timer's alarms and the system's scan-results broadcast. Each engine
 * action also has a ".sdk25" variant, which AlarmScheduler uses below API 26, so both spellings
 * are accepted. The results branch relies on PlaceEngineBase.pendingScanReason, which
 * startWiFiScan sets, to know that a scan was asked for and why.
 */
package com.loplat.placeengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionResult;

import app.activity.ActivityTracker;

/**
 * Takes activity results from Play services, the scan alarms and the system's scan results to the
 * state machine.
 */
public class EventReceiver extends BroadcastReceiver {
    public static final String ACTION_ACTIVITY = "com.loplat.placeengine.event.activity_recognition_tracker";
    public static final String ACTION_SCAN = "com.loplat.placeengine.event.scanwifi";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ActivityTracker tracker = ActivityTracker.getInstance(context.getApplicationContext());
        if (ACTION_ACTIVITY.equals(action) || (ACTION_ACTIVITY + ".sdk25").equals(action)) {
            // Transition results are checked first; a periodic recognition result is used only
            // when the intent has no transition result, and an intent with neither is ignored.
            if (ActivityTransitionResult.hasResult(intent)) {
                tracker.onTransitionResult(ActivityTransitionResult.extractResult(intent));
            } else if (ActivityRecognitionResult.hasResult(intent)) {
                tracker.onActivityResult(ActivityRecognitionResult.extractResult(intent));
            }
        } else if (ACTION_SCAN.equals(action) || (ACTION_SCAN + ".sdk25").equals(action)) {
            // A retry alarm carries its reason in engine_progress. The plain timer carries none,
            // so the reason comes from the tracker's engine state: 8 when the state is 1, and 9
            // otherwise.
            int reason = intent.getIntExtra("engine_progress", tracker.getEngineState() == 1 ? 8 : 9);
            PlaceEngineBase.startWiFiScan(context, reason);
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) && PlaceEngineBase.pendingScanReason != 0) {
            // Cleared before handling, so a later results broadcast from some other scan is
            // ignored until startWiFiScan asks again.
            int reason = PlaceEngineBase.pendingScanReason;
            PlaceEngineBase.pendingScanReason = 0;
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            tracker.handleScanResult(wifiManager.getScanResults(), reason);
        }
    }
}
