/*
 * Turns Google Play activity-recognition callbacks into a two-state engine, moving (0) or still
 * (1), kept in LocalStore, and uses changes of that state to trigger rate-limited Wi-Fi scans and
 * place reports. startActivityTracking registers, through requestActivityUpdates, either
 * transition updates or 30-second periodic updates. The resulting broadcasts reach
 * onTransitionResult or onActivityResult, which compare the new activity with the stored last
 * activity and call startThrottledScan with reason 8 or 9. handleScanResult compares each scan
 * with a stored Wi-Fi footprint and may request a place or call reportPlace. onPlaceEnter,
 * reportPlace and resetPlaceTime share the stay-start time stored under key "105".
 */
package app.activity;

import sdk.core.engine.ads.campaign.CampaignTracker;
import sdk.core.engine.place.PlaceStore;
import sdk.core.engine.storage.LocalStore;
import sdk.core.engine.device.DeviceUtils;
import sdk.core.engine.ScanPolicy;
import sdk.core.engine.schedule.AlarmScheduler;
import sdk.core.engine.schedule.SignalScale;
import sdk.core.engine.matching.FootprintMatcher;
import sdk.core.engine.ScanResultHolder;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.loplat.placeengine.EventReceiver;
import com.loplat.placeengine.PlaceEngineBase;
import com.loplat.placeengine.PlengiResponse;
import com.loplat.placeengine.wifi.WifiScanManager;
import com.loplat.placeengine.wifi.WifiType;

import java.util.ArrayList;
import java.util.List;

public class ActivityTracker {
    public Context context;
    public static ActivityTracker instance;

    /**
     * Set to true only in the success callback of the registration task and back to false only in
     * the success callback of the removal task. A failed registration therefore leaves it false,
     * and the next startActivityTracking tries again.
     */
    public boolean trackingActive = false;
    /**
     * Both requestActivityUpdates and stopActivityTracking read this flag to choose between the
     * transition API and the periodic API. Changing it while tracking is registered would make the
     * removal call target the other API.
     */
    public static boolean useTransitionUpdates = true;

    /**
     * Creates the instance lazily and keeps the first context it is given; later calls ignore
     * their argument. The constructor is public, so other instances can exist: trackingActive and
     * unknownCount belong to each instance, while the static counters and timestamps are shared by
     * all of them.
     */
    public static synchronized ActivityTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTracker(context);
        }
        return instance;
    }

    public ActivityTracker(Context context) {
        this.context = context;
    }

    // engine state: 0 = moving, 1 = still
    public void setEngineState(int state) {
        // The state is persisted rather than held in a field, so it survives process restarts.
        // getEngineState falls back to 0, which means moving, when nothing is stored.
        LocalStore.putInt(context, "lhtibaq5ot47p0xrinly", "104",
                state, true);
    }

    public int getEngineState() {
        return LocalStore.getInt(context, "lhtibaq5ot47p0xrinly", "104", 0);
    }

    public void setLastActivity(int type) {
        LocalStore.putInt(context, "lhtibaq5ot47p0xrinly", "106",
                type, true);
    }

    public int getLastActivity() {
        // Falls back to WALKING when nothing is stored. A fresh install therefore counts as on
        // foot for isOnFoot and for the moving-on-foot path in handleScanResult.
        return LocalStore.getInt(context, "lhtibaq5ot47p0xrinly", "106",
                DetectedActivity.WALKING);
    }

    /**
     * Writes under key "107". The move-to-move branches of both result handlers write their
     * "last,current" pair to the same key directly.
     */
    public void setLastLog(String msg) {
        LocalStore.putString(context, "lhtibaq5ot47p0xrinly", "107",
                msg, true);
    }

    /**
     * Counts UNKNOWN results received while the engine is still. Only onActivityResult uses it;
     * any STILL result sets it back to 0.
     */
    public int unknownCount = 0;

    @SuppressLint("MissingPermission")
    public void startActivityTracking() {
        if (1 != PlaceEngineBase.getEngineStatus(context)) {
            return;
        }

        if (getEngineState() == 0) {
            AlarmScheduler.startTimer(context, 10000);
        }

        try {
            if (!ActivityUtils.hasActivityPermission(context)) {
                return;
            }

            if (!trackingActive) {
                requestActivityUpdates();
            }

        } catch (Exception | Error e) {
        }
    }

    /**
     * handleScanResult sets this back to 0 each time it accepts a scan.
     */
    public static int scanFailures = 0;

    /**
     * UNKNOWN counts as on foot. A stored UNKNOWN, or the WALKING default, therefore keeps
     * handleScanResult on the consecutive-scan comparison path and lets scheduleScanRetry proceed.
     */
    public final boolean isOnFoot() {
        int last = getLastActivity();
        return (last == DetectedActivity.WALKING
                || last == DetectedActivity.RUNNING
                || last == DetectedActivity.ON_FOOT
                || last == DetectedActivity.UNKNOWN);
    }

    public final boolean isOnFootType(int activityType) {
        return (activityType == DetectedActivity.WALKING
                || activityType == DetectedActivity.RUNNING
                || activityType == DetectedActivity.ON_FOOT
                || activityType == DetectedActivity.UNKNOWN);
    }

    /**
     * Used only to decide whether a change to this type should call reportPlace while a current
     * place is stored.
     */
    public final boolean isVehicleType(int activityType) {
        return (activityType == DetectedActivity.IN_VEHICLE
                || activityType == DetectedActivity.ON_BICYCLE);
    }

    public boolean isStill() {
        return (getLastActivity() == DetectedActivity.STILL);
    }

    /**
     * Incremented by each scan handleScanResult processes in the still state and reset to 0 by a
     * scan in the moving state. It is compared against 7 to decide whether the timer is cancelled.
     */
    public static int stillCount = 0;
    public static int threshold = 50;

    @SuppressLint("MissingPermission")
    public void stopActivityTracking() {
        AlarmScheduler.cancelTimer(context);
        ActivityTracker.getInstance(context).resetPlaceTime();

        setLastActivity(DetectedActivity.WALKING);
        setEngineState(0);
        setLastLog(null);

        try {
            if (!ActivityUtils.hasActivityPermission(context)) {
                return;
            }

            if (trackingActive) {
                // This action must match requestActivityUpdates so that the PendingIntent equals
                // the registered one.
                final String receiverName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "com.loplat.placeengine.event.activity_recognition_tracker" : "com.loplat.placeengine.event.activity_recognition_tracker.sdk25";
                final PendingIntent pendingIntent = ActivityUtils.createReceiverIntent(context, receiverName);
                Task<Void> task = useTransitionUpdates ? ActivityRecognition.getClient(context)
                        .removeActivityTransitionUpdates(pendingIntent) : ActivityRecognition.getClient(context)
                        .removeActivityUpdates(pendingIntent);
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        trackingActive = false;
                        pendingIntent.cancel();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
            }

        } catch (Exception | Error e) {
        }
    }

    /**
     * Uses the last ENTER event in the list, since each later one overwrites the earlier, and
     * ignores EXIT events entirely. An ENTER that matches the stored last activity returns without
     * changing anything.
     */
    public void onTransitionResult(ActivityTransitionResult result) {
        if (result == null) {
            return;
        }

        if(result.getTransitionEvents() == null) {
            return;
        }

        ActivityTransitionEvent activity = null;
        for(ActivityTransitionEvent event : result.getTransitionEvents()) {
            if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                activity = event;
            }
        }
        if (activity == null) {
            return;
        }

        int currentActivity = activity.getActivityType();

        int lastActivity = getLastActivity();
        if (currentActivity == lastActivity) {
            return;
        }


        String currentActivityStr = ActivityUtils.getActivityName(currentActivity);
        String lastActivityStr = ActivityUtils.getActivityName(lastActivity);

        String enterLog = "[ART] - Enter: " + currentActivityStr;

        final int engineState = getEngineState();
        final boolean isStillTransition = (currentActivity == DetectedActivity.STILL);

        // Moving to STILL stores the current elapsedRealtime under "105" as the stay start, which
        // onPlaceEnter later uses, and sets state 1. It then starts the default timer and requests
        // a reason-8 scan. If the engine is already still, only the last activity is updated at
        // the end.
        if (isStillTransition) {
            if (engineState == 0) {
                setLastLog(lastActivity + "," + currentActivity);
                long currentTime = SystemClock.elapsedRealtime();
                LocalStore.putLong(context, "lhtibaq5ot47p0xrinly", "105",
                        currentTime, true);
                String stateLog = "[ART] MOVE(" + lastActivityStr + ") -> STILL";
                setEngineState(1);
                AlarmScheduler.startDefaultTimer(context);
                startThrottledScan(context, 8);
            }
        } else {
            // Any non-still activity ends the still state. The timer is cancelled only for on-foot
            // types. A stored place is reported only when the new type is a vehicle or bicycle.
            // The reason-9 scan follows in every case.
            if (engineState == 1) { // still -> move 전환.
                setEngineState(0);
                if(isOnFootType(currentActivity)) {
                    AlarmScheduler.cancelTimer(context);
                }
                String stateLog = "[ART] STILL -> MOVE(" + currentActivityStr + ")";
                if(LocalStore.getInstance(context).getCurrentPlace() != null && isVehicleType(currentActivity)) {
                    reportPlace();
                }
                startThrottledScan(context, 9);

            } else if (engineState == 0) { // move -> move 전환 : 속도경쟁..
                setEngineState(0);
                if(isOnFootType(currentActivity)) {
                    AlarmScheduler.cancelTimer(context);
                }
                String stateLog = "[ART] MOVE(" + lastActivityStr + ") -> MOVE(" + currentActivityStr + ")";
                if(LocalStore.getInstance(context).getCurrentPlace() != null) {
                    startThrottledScan(context, 9);
                    if(isVehicleType(currentActivity)) {
                        reportPlace();
                    }
                } else {
                    // Without a stored place, a scan runs only when priority drops. Example: the
                    // last activity is IN_VEHICLE (priority 4) and the current one is WALKING
                    // (priority 1). Since 4 > 1, moveType becomes "0,7", it is stored under "107",
                    // and a reason-8 scan starts. WALKING to RUNNING (1 < 2) triggers nothing.
                    String moveType = null;
                    if (ActivityUtils.getActivityPriority(lastActivity) > ActivityUtils.getActivityPriority(currentActivity)) {
                        moveType = lastActivity + "," + currentActivity;
                    }

                    if (moveType != null) {
                        String slowLog = "[ART] (" + moveType + ") 속도 떨어지는 상태, 와이파이 스캔 후 위치요청.";
                        LocalStore.putString(context, "lhtibaq5ot47p0xrinly", "107",
                                moveType, true);
                        startThrottledScan(context, 8);
                    }
                }
            }
        }

        // Reached by every path that did not return early. This includes STILL arriving while the
        // engine is already still, and engine states other than 0 or 1, which change nothing else.
        setLastActivity(currentActivity);
    }

    /**
     * Follows the same state machine as onTransitionResult, but is fed by the most probable
     * activity of periodic updates. TILTING and other unlisted types are dropped before any state
     * change. Confidence appears only in a log string. UNKNOWN is debounced while still and
     * ignored while moving.
     */
    public void onActivityResult(ActivityRecognitionResult result) {
        if (result == null) {
            return;
        }

        DetectedActivity activity = result.getMostProbableActivity();
        if (activity == null) {
            return;
        }

        int currentActivity = activity.getType();

        int lastActivity = getLastActivity();
        // A repeated STILL still resets unknownCount. This is what makes two UNKNOWNs need to
        // arrive with no STILL between them.
        if (currentActivity == lastActivity) {
            if (currentActivity == DetectedActivity.STILL) {
                unknownCount = 0;
            }
            return;
        }

        boolean validType = (currentActivity == DetectedActivity.STILL 
                || currentActivity == DetectedActivity.UNKNOWN
                || currentActivity == DetectedActivity.WALKING
                || currentActivity == DetectedActivity.RUNNING
                || currentActivity == DetectedActivity.ON_FOOT
                || currentActivity == DetectedActivity.ON_BICYCLE
                || currentActivity == DetectedActivity.IN_VEHICLE);
        
        if (!validType) {
            return;
        }

        String currentActivityStr = ActivityUtils.getActivityName(currentActivity);
        String lastActivityStr = ActivityUtils.getActivityName(lastActivity);

        String enterLog = "[ART] - Enter: " + currentActivityStr + "(" + activity.getConfidence() + "%)";

        final int engineState = getEngineState();
        final boolean isStillTransition = (currentActivity == DetectedActivity.STILL);

        if (isStillTransition) {
            unknownCount = 0;

            if (engineState == 0) {
                setLastLog(lastActivity + "," + currentActivity);
                long currentTime = SystemClock.elapsedRealtime();
                LocalStore.putLong(context, "lhtibaq5ot47p0xrinly", "105",
                        currentTime, true);
                String stateLog = "[ART] MOVE(" + lastActivityStr + ") -> STILL";
                setEngineState(1);
                AlarmScheduler.startDefaultTimer(context);
                startThrottledScan(context, 8);
            }
        } else {
            if (engineState == 1) { // still -> move 전환.
                // While still, a single UNKNOWN is dropped without updating the last activity. The
                // next UNKNOWN still differs from the stored STILL, so a second one with no STILL
                // between raises unknownCount to 2 and switches to moving. Any STILL result, a
                // repeated one included, resets the count.
                if(currentActivity == DetectedActivity.UNKNOWN) {
                    unknownCount++;
                    if(unknownCount < 2) {
                        return;
                    }
                }
                setEngineState(0);
                if(isOnFootType(currentActivity)) {
                    AlarmScheduler.cancelTimer(context);
                }
                String stateLog = "[ART] STILL -> MOVE(" + currentActivityStr + ")";
                if(LocalStore.getInstance(context).getCurrentPlace() != null && isVehicleType(currentActivity)) {
                    reportPlace();
                }
                startThrottledScan(context, 9);

            } else if (engineState == 0) { // move -> move 전환 : 속도경쟁..
                // While moving, UNKNOWN is dropped without being stored, so the last activity
                // remains the previous moving type.
                if(currentActivity == DetectedActivity.UNKNOWN) {
                    return;
                }
                setEngineState(0);
                if(isOnFootType(currentActivity)) {
                    AlarmScheduler.cancelTimer(context);
                }
                String stateLog = "[ART] MOVE(" + lastActivityStr + ") -> MOVE(" + currentActivityStr + ")";
                if(LocalStore.getInstance(context).getCurrentPlace() != null) {
                    startThrottledScan(context, 9);
                    if(isVehicleType(currentActivity)) {
                        reportPlace();
                    }
                } else {
                    String moveType = null;
                    if (ActivityUtils.getActivityPriority(lastActivity) > ActivityUtils.getActivityPriority(currentActivity)) {
                        moveType = lastActivity + "," + currentActivity;
                    }

                    if (moveType != null) {
                        String slowLog = "[ART] (" + moveType + ") 속도 떨어지는 상태, 와이파이 스캔 후 위치요청.";
                        LocalStore.putString(context, "lhtibaq5ot47p0xrinly", "107",
                                moveType, true);
                        startThrottledScan(context, 8);
                    }
                }
            }
        }

        setLastActivity(currentActivity);
    }

    @SuppressLint("MissingPermission")
    public final void requestActivityUpdates() {
        final String receiverName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "com.loplat.placeengine.event.activity_recognition_tracker" : "com.loplat.placeengine.event.activity_recognition_tracker.sdk25";
        PendingIntent pendingIntent = ActivityUtils.createReceiverIntent(context, receiverName);
        Task<Void> task = useTransitionUpdates ? ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(new ActivityTransitionRequest(new ArrayList<ActivityTransition>() {
            {
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
                add(ActivityUtils.buildTransitionRequest(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
            }
        }), pendingIntent) : ActivityRecognition.getClient(context)
                .requestActivityUpdates(30000L, pendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                trackingActive = true;
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * May first arm a wall-clock alarm 10 s ahead carrying "avoid_doze". It then starts a scan
     * only if more than 10 s of elapsedRealtime have passed since the last one. Example: last scan
     * at 100000 ms and now 105000 ms gives 5000 ms, so the scan is skipped. It returns true on
     * every path, so the result says nothing about whether a scan ran.
     */
    public final boolean startThrottledScan(Context context, int reason) {

        if (PlaceEngineBase.isAvoidDozeEnabled(context)
                && DozeUtils.shouldUseAlarmClock(context)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        Intent intentAvoidDoze;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intentAvoidDoze = new Intent("com.loplat.placeengine.event.scanwifi");
                        } else {
                            intentAvoidDoze = new Intent("com.loplat.placeengine.event.scanwifi.sdk25");
                        }
                        intentAvoidDoze.putExtra("avoid_doze", true);
                        intentAvoidDoze.setPackage(context.getPackageName());
                        intentAvoidDoze.setClass(context, EventReceiver.class);
                        // FLAG_CANCEL_CURRENT replaces any pending broadcast that has the same
                        // request code and a matching intent, so repeated calls leave only the
                        // newest alarm.
                        PendingIntent pendingIntentAvoidDoze = PendingIntent.getBroadcast(context, AlarmScheduler.requestCode, intentAvoidDoze, PendingIntent.FLAG_CANCEL_CURRENT);
                        long triggerTime = System.currentTimeMillis() + 10 * 1000;

                        // setAlarmClock takes a wall-clock time, hence currentTimeMillis here. The
                        // throttle below uses elapsedRealtime, so changes to the clock do not
                        // affect it.
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, null), pendingIntentAvoidDoze);

                        String timerLog = "setAvoidDozeTimer: " + triggerTime + ", sdk: " + Build.VERSION.SDK_INT;
                    }
                }
            } catch (Exception e) {
            }
        }

        if ((SystemClock.elapsedRealtime() - lastWifiScanTime) > 10 * 1000) {
            PlaceEngineBase.startWiFiScan(context, reason);
            // The static timestamp is shared by every caller. It starts at 0, so the first call
            // after the process starts scans once the device has been up more than 10 s.
            lastWifiScanTime = SystemClock.elapsedRealtime();
        } else {
            long lastWifiScanTimeSec = (SystemClock.elapsedRealtime() - lastWifiScanTime) / 1000;
            String skipLog = "[ART] " + lastWifiScanTimeSec + "초 전에 WiFi scan.. skip ";
            return true;
        }

        return true;
    }

    public static long lastRetryTime = 0;
    public static long lastWifiScanTime = 0;

    /**
     * Handles only reasons 8 and 9 and returns false for anything rejected. From analyze: progress
     * 0 schedules a 30 s retry and stops. Progress 3 is treated as throttled but still processed.
     * An invalid holder is marked 2, retried, and stopped. Any other result counts as valid.
     * Returns true once the comparison and timer handling have run.
     */
    public boolean handleScanResult(@NonNull List<ScanResult> list, int reason) {
        if (reason != 8
                && reason != 9) {
            return false;
        }

        if (!ScanPolicy.isScanAllowed(
                context,
                2,
                0,
                reason)) {
            return false;
        }

        ScanResultHolder scanResultHolder = WifiScanManager.analyze(context, list);
        if (scanResultHolder.progress == 0) {
            scheduleScanRetry(reason, 30000);
            return false;
        } else if (scanResultHolder.progress == 3) {
            ScanPolicy.onThrottledScan(context);
        } else if (!scanResultHolder.isValid()) {
            scanResultHolder.progress = 2;
            scheduleScanRetry(reason, 30000);
            return false;
        } else {
            ScanPolicy.onValidScan(context);
        }

        scanFailures = 0;

        List<WifiType> scanResults = scanResultHolder.wifiTypes;
        float avgLevel = scanResultHolder.avgLevel;

        List<WifiType> referenceScan;
        float th;
        final int engineState = getEngineState();

        if (engineState == 1) {
            stillCount++;
        } else {
            stillCount = 0;
        }

        // While moving on foot, the scan is compared with the previous stored scan, and the
        // current scan is then stored, so each scan is compared with the one just before it.
        // Otherwise it is compared with the saved "footprint". The threshold comes from the
        // reference level or from the average signal level.
        final boolean isMovingOnFoot = (engineState == 0 && isOnFoot());

        if (isMovingOnFoot) {
            referenceScan = WifiScanManager.getStoredScan(context);
            th = ScanPolicy.getMovingThreshold(Math.max(scanResultHolder.referenceLevel, WifiScanManager.getReferenceLevel(context)));
        } else {
            referenceScan = LocalStore.getInstance(context).readWifiList("footprint");
            th = SignalScale.fromAverageLevel(avgLevel);
        }

        float score = FootprintMatcher.compare(scanResults, referenceScan);

        if (isMovingOnFoot) {
            WifiScanManager.storeScan(context,
                    list.size(),
                    scanResults);

            String scanLog = "[ART] 스캔 완료(" + scanResults.size() + "/" + referenceScan.size() + "), " + String.format("%.3f", score) + "/" + String.format("%.3f", th);
        }

        // Only a score below the threshold acts. For reason 8, the scan is kept in
        // "footprint_temp", which onPlaceEnter later turns into the footprint. A throttled scan in
        // the still state reports result 7 without a place request. For reason 9, a non-still
        // device reports its place and clears the footprint only if that report succeeded.
        if (score < th) {
            if (reason == 8) {
                LocalStore.getInstance(context).writeWifiList("footprint_temp", scanResults);

                if(scanResultHolder.progress == 3
                        && engineState == 1) {
                    ScanPolicy.notifyResult(context, null, 7, null);
                } else {
                    PlaceStore.requestPlace(context, scanResults, true, reason);
                }

            } else if (reason == 9) {
                if (!isStill()) {
                    if(reportPlace()) {
                        saveFootprint(null);
                    }
                }
            }
        }

        scanResultHolder.progress = 4;

        // The timer is cancelled while on foot, or while still for the first six still scans.
        // Example: on the seventh still scan stillCount is 7, which is not below 7, so below API
        // level M the default timer is restarted instead.
        if ((isOnFoot()
                || (engineState == 1
                && stillCount < 7))) {
            AlarmScheduler.cancelTimer(context);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                AlarmScheduler.startDefaultTimer(context);
            }
        }

        return true;
    }

    /**
     * Five gates apply: tracking must be enabled, the reason must be 8 or 9, the device must be
     * still or on foot, more than 30000 ms must have passed since the last retry, and the delay
     * must be positive. lastRetryTime is set before anything is scheduled, so even an exception
     * further on blocks retries for another 30 s.
     */
    public void scheduleScanRetry(int reason, int delayed) {
        if (!PlaceEngineBase.isEnabledActivityRecognitionForTracking(context)) {
            return;
        }

        if (reason != 8
                && reason != 9) {
            return;
        }

        if (!isStill() && !isOnFoot()) {
            return;
        }

        if ((SystemClock.elapsedRealtime() - lastRetryTime) <= 30000L) {
            return;
        }

        if (delayed <= 0) {
            return;
        }
        lastRetryTime = SystemClock.elapsedRealtime();

        String retryLog = "[ART] " + (delayed / 1000) + "초 뒤에 retry WiFiScan!!";

        // On foot, the shared scheduler timer is used. When still, a broadcast alarm carries the
        // reason as "engine_progress". The version check wraps both alarm calls, so below API
        // level M nothing is scheduled in this branch.
        if(isOnFoot()) {
            AlarmScheduler.startTimer(context, delayed);
        } else {
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager == null) {
                    return;
                }

                Intent intent = AlarmScheduler.createScanIntent(context);
                intent.putExtra("engine_progress", reason);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AlarmScheduler.requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                long triggerTime = System.currentTimeMillis() + delayed;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && (DozeUtils.shouldUseAlarmClock(context)
                            && PlaceEngineBase.isAvoidDozeEnabled(context))) {
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, null), pendingIntent);
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    }
                }
                String timerLog = "setScanTimer: " + delayed + ", sdk: " + Build.VERSION.SDK_INT;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Scan state and stay time are reset before the place is checked, so both are cleared even
     * when nothing is reported. duration_time holds the elapsedRealtime at which the stay started
     * and is converted here into seconds stayed. Example: a start of 1000000 ms and a current time
     * of 1600000 ms give 600 s. The return value tells handleScanResult whether to clear the
     * footprint.
     */
    public boolean reportPlace() {
        boolean reported = false;

        final PlengiResponse.Place place = LocalStore.getInstance(context).getCurrentPlace();
        ScanPolicy.resetScanState(context);
        resetPlaceTime();

        if ((place != null) && (place.name != null)) {
            long stayedSeconds = (SystemClock.elapsedRealtime() - place.getDuration_time()) / 1000;
            if (stayedSeconds > 0L) {
                place.setDuration_time(stayedSeconds);
                // A known place (positive id) is reported only when isEnter holds. A "leave"
                // advertisement is attached only when it has no positive delay. Its campaign is
                // cancelled and it is detached from the place either way.
                if (place.loplatid > 0L) {
                    if (place.isEnter()) {
                        reported = true;
                        PlaceStore.saveVisit(context, place);

                        int responseMode = DeviceUtils.getResponseMode(context);
                        PlengiResponse response = new PlengiResponse(context);
                        response.type = ScanPolicy.toResponseType(responseMode);
                        response.placeEvent = 2;
                        response.place = place;

                        if (place.advertisement != null && "leave".equals(place.advertisement.getDelay_type())) {
                            if (place.advertisement.getDelay() <= 0) {
                                response.advertisement = place.advertisement;
                            }
                            CampaignTracker.getInstance(context).cancelCampaign(place.advertisement.getCampaign_id());
                            place.advertisement = null;
                        }
                        PlaceEngineBase.forwardMessageToClient(response);
                    }
                } else {
                    // An unidentified place is always counted as reported and renamed "unknown".
                    // Its visit is saved only after more than 1200 s (20 minutes). The response is
                    // forwarded only for one fixed host package name.
                    reported = true;
                    place.setLoplatid(0L);
                    place.setName("unknown");
                    place.setCategory_code(null);
                    if (stayedSeconds > 1200) {
                        PlaceStore.saveVisit(context, place);
                    }
                    if (DeviceUtils.getPackageName(context).equals("com.loplat.cashplace")) {
                        int responseMode = DeviceUtils.getResponseMode(context);
                        PlengiResponse response = new PlengiResponse(context);
                        response.type = ScanPolicy.toResponseType(responseMode);
                        response.placeEvent = 2;
                        response.place = place;
                        PlaceEngineBase.forwardMessageToClient(response);
                    }
                }
            }
        }
        return reported;
    }

    public void onPlaceEnter(@NonNull PlengiResponse.Place place) {
        // A stored place with a different id, or with a non-positive one, is reported first. The
        // new place is written only at the end, so reportPlace still sees the old place. The new
        // stay then starts now. For the same place, or when none is stored, the stay keeps the
        // start recorded when the engine went still, or now if none was recorded. The pending scan
        // then becomes the footprint.
        PlengiResponse.Place stored = LocalStore.getInstance(context).getCurrentPlace();
        if (stored != null && (stored.loplatid <= 0L || stored.loplatid != place.loplatid)) {
            resetPlaceTime();
            place.setDuration_time(SystemClock.elapsedRealtime());
            reportPlace();
        } else {
            long stayStart = LocalStore.getLong(context, "lhtibaq5ot47p0xrinly", "105",
                    0L);
            if (stayStart <= 0L) {
                stayStart = SystemClock.elapsedRealtime();
            }
            place.setDuration_time(stayStart);
        }
        saveFootprint(LocalStore.getInstance(context).readWifiList("footprint_temp"));
        LocalStore.getInstance(context).writePlace("places", place);
    }

    public void resetPlaceTime() {
        LocalStore.putLong(context, "lhtibaq5ot47p0xrinly", "105",
                0L, true);
    }

    /**
     * handleScanResult passes null here after a successful report. onPlaceEnter passes the scan
     * kept in "footprint_temp".
     */
    public final void saveFootprint(List<WifiType> list) {
        LocalStore.getInstance(context).writeWifiList("footprint", list);
    }
}
