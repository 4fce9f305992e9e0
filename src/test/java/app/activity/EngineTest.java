/*
 * Tests the engine from start to stop under Robolectric, with a local place server fed from
 * stubs/places.json and a shadow of Play services' activity recognition. Helpers play the device:
 * transition and activity deliver activity updates, scan supplies Wi-Fi results and waits for any
 * place request, and idle runs the main looper. Every response that reaches the app's listener
 * lands in responses, and the assertions read the tracker, LocalStore and the alarm shadow. setUp
 * clears every singleton and static, because as plain Java statics they would otherwise carry one
 * test's state into the next.
 */
package app.activity;

import static com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
import static com.google.android.gms.location.DetectedActivity.ON_BICYCLE;
import static com.google.android.gms.location.DetectedActivity.ON_FOOT;
import static com.google.android.gms.location.DetectedActivity.RUNNING;
import static com.google.android.gms.location.DetectedActivity.STILL;
import static com.google.android.gms.location.DetectedActivity.TILTING;
import static com.google.android.gms.location.DetectedActivity.UNKNOWN;
import static com.google.android.gms.location.DetectedActivity.WALKING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.loplat.placeengine.PlaceEngineBase;
import com.loplat.placeengine.PlengiResponse;
import com.loplat.placeengine.wifi.WifiScanManager;
import com.loplat.placeengine.wifi.WifiType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import placeserver.PlaceServer;
import playservices.ShadowActivityRecognition;
import sdk.core.engine.ScanPolicy;
import sdk.core.engine.ScanResultHolder;
import sdk.core.engine.ads.campaign.CampaignTracker;
import sdk.core.engine.matching.FootprintMatcher;
import sdk.core.engine.place.PlaceStore;
import sdk.core.engine.schedule.SignalScale;
import sdk.core.engine.storage.LocalStore;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /** The file that ActivityTracker keeps its state in. */
    private static final String STATE = "lhtibaq5ot47p0xrinly";
    /** Three of the four access points of place 101 in stubs/places.json, and one of no place. */
    private static final ScanResult[] CAFE = {ap("02:00:00:00:01:01", -52), ap("02:00:00:00:01:02", -61),
            ap("02:00:00:00:01:03", -70), ap("02:00:00:00:09:09", -85)};

    private Application app;
    private ActivityTracker tracker;
    private PlaceServer server;
    /**
     * Filled by the listener set in setUp, in arrival order; last() reads the newest entry.
     */
    private final List<PlengiResponse> responses = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singletons are dropped so each test builds them again on this test's application.
        ActivityTracker.instance = null;
        LocalStore.instance = null;
        CampaignTracker.instance = null;
        // The tracker's statics are set to 0, and transition updates are turned on, the mode most
        // tests use.
        ActivityTracker.lastWifiScanTime = 0;
        ActivityTracker.lastRetryTime = 0;
        ActivityTracker.stillCount = 0;
        ActivityTracker.useTransitionUpdates = true;
        // Cleared so that a scan asked for in an earlier test cannot be answered in this one.
        PlaceEngineBase.pendingScanReason = 0;
        PlaceEngineBase.setListener(responses::add);
        ShadowActivityRecognition.registered = null;
        ShadowActivityRecognition.transitionRequest = null;
        // Granted by default; tests that need a denial revoke it themselves.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        tracker = ActivityTracker.getInstance(app);
    }

    @After
    public void tearDown() {
        // Only tests that called start have a server to stop.
        if (server != null) {
            server.stop();
        }
    }

    private static ScanResult ap(String bssid, int level) {
        // SSID, capabilities and frequency are fixed; the repeat check and the matcher use only
        // BSSID and level.
        return ShadowScanResult.newInstance("ap", bssid, "", level, 2412);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() throws Exception {
        // A new server on each call; its address is stored before start, so the first scan can be
        // answered.
        server = new PlaceServer(new File("stubs/places.json"));
        PlaceEngineBase.setServerAddress(app, server.address);
        PlaceEngineBase.start(app);
        idle();
    }

    private void transition(int type) throws Exception {
        // A single ENTER event, with elapsed time 0, for the given activity.
        ShadowActivityRecognition.deliver(app, new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(type, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0))));
        idle();
    }

    private void activity(int type) throws Exception {
        // A periodic result with confidence 90, stamped with the current clocks; it reaches the
        // tracker through EventReceiver's recognition branch.
        ShadowActivityRecognition.deliver(app, new ActivityRecognitionResult(new DetectedActivity(type, 90),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        idle();
    }

    /**
     * The device's part: the results of the scan asked for, then the answer of any place request.
     * The results are cleared after, or the shadow would send them again at each later scan.
     */
    private void scan(ScanResult... results) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        shadowOf(wifiManager).setScanResults(new ArrayList<ScanResult>());
        // Waiting on an empty task on the single worker means every place request queued before it
        // has finished; the idle that follows then runs the answer those requests posted.
        PlaceStore.worker.submit(() -> { }).get();
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private PlengiResponse last() {
        return responses.get(responses.size() - 1);
    }

    private PlengiResponse.Place currentPlace() {
        return LocalStore.getInstance(app).getCurrentPlace();
    }

    private int visits() {
        // Read without an element type, because only the size is needed.
        List<?> visits = LocalStore.getInstance(app).read("visits", List.class);
        return visits == null ? 0 : visits.size();
    }

    @Test
    public void startRequestsTheTenTransitionsWithPermissionOnceStarted() throws Exception {
        // Tracking started before the engine itself schedules no alarm.
        tracker.startActivityTracking();
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // With the permission denied, start registers no activity updates.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        start();
        assertNull(ShadowActivityRecognition.registered);

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        PlaceEngineBase.start(app);
        idle();
        // The expected request is ENTER and EXIT for each of the five activities, in this order.
        List<ActivityTransition> ten = new ArrayList<>();
        for (int type : new int[] {STILL, WALKING, RUNNING, ON_BICYCLE, IN_VEHICLE}) {
            ten.add(ActivityUtils.buildTransitionRequest(type, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
            ten.add(ActivityUtils.buildTransitionRequest(type, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        }
        assertEquals(new ActivityTransitionRequest(ten), ShadowActivityRecognition.transitionRequest);
        assertTrue(tracker.trackingActive);
    }

    @Test
    public void stopCancelsTheTimerResetsStateAndRemovesUpdates() throws Exception {
        start();
        transition(STILL);
        PlaceEngineBase.stop(app);
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // After a stop, the tracker's last activity reads WALKING, even though STILL was the last
        // transition delivered.
        assertEquals(WALKING, tracker.getLastActivity());
        assertEquals(0, tracker.getEngineState());
        assertNull(ShadowActivityRecognition.registered);
        assertFalse(tracker.trackingActive);
    }

    @Test
    public void transitionsSwitchStillAndMovingAndReportTheLeave() throws Exception {
        start();
        // STILL sets engine state 1, stores the current elapsedRealtime in the tracker's file and
        // starts a scan with reason 8.
        transition(STILL);
        assertEquals(1, tracker.getEngineState());
        assertEquals(SystemClock.elapsedRealtime(), LocalStore.getLong(app, STATE, "105", 0));
        assertEquals(8, PlaceEngineBase.pendingScanReason);
        scan(CAFE);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Ten minutes later, IN_VEHICLE reports the leave of the entered place and returns the
        // engine to state 0.
        transition(IN_VEHICLE);
        assertEquals(2, last().placeEvent);
        assertEquals(0, tracker.getEngineState());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // A minute after that, WALKING writes "0,7" to the tracker's file and again asks for a
        // scan with reason 8.
        transition(WALKING);
        assertEquals("0,7", LocalStore.getString(app, STATE, "107", null));
        assertEquals(8, PlaceEngineBase.pendingScanReason);
    }

    @Test
    public void periodicResultsDropOneUnknownWhileStillAndTilting() throws Exception {
        // Switches the tracker to periodic recognition results instead of transitions.
        ActivityTracker.useTransitionUpdates = false;
        start();
        activity(STILL);
        // A single UNKNOWN after STILL leaves the engine in state 1; only a second UNKNOWN in a
        // row drops it to 0.
        activity(UNKNOWN);
        assertEquals(1, tracker.getEngineState());
        activity(STILL);
        activity(UNKNOWN);
        assertEquals(1, tracker.getEngineState());
        activity(UNKNOWN);
        assertEquals(0, tracker.getEngineState());
        // TILTING is not taken as the last activity, which stays UNKNOWN.
        activity(TILTING);
        assertEquals(UNKNOWN, tracker.getLastActivity());
    }

    @Test
    public void scansAreThrottledAndAvoidDozeSetsAnAlarmClock() throws Exception {
        // With avoid-Doze on, the STILL scan also sets an alarm clock about 10 s ahead, checked to
        // within 1 s.
        PlaceEngineBase.setAvoidDozeEnabled(app, true);
        start();
        transition(STILL);
        assertEquals(8, PlaceEngineBase.pendingScanReason);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(System.currentTimeMillis() + 10000, alarmManager.getNextAlarmClock().getTriggerTime(), 1000);

        // Reset by hand so that the next assertion shows whether a new scan was asked for.
        PlaceEngineBase.pendingScanReason = 0;
        // Only 9 s after that scan, WALKING asks for no new one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(9));
        transition(WALKING);
        assertEquals(0, PlaceEngineBase.pendingScanReason);
    }

    @Test
    public void scanResultsRequestThePlaceSendResult7OrReportTheLeave() throws Exception {
        start();
        // Without an address, no place request is made for these scans.
        PlaceEngineBase.setServerAddress(app, null);
        transition(STILL);
        ScanResult[] elsewhere = {ap("02:00:00:00:07:01", -60), ap("02:00:00:00:07:02", -75)};
        scan(elsewhere);
        PlaceEngineBase.startWiFiScan(app, 8);
        scan(elsewhere);
        // After two scans with identical results and no server, the last response has result 7.
        assertEquals(7, last().result);

        PlaceEngineBase.setServerAddress(app, server.address);
        // With the server back, a CAFE scan keeps all four access points in footprint_temp, the
        // one of no place included, and enters place 101.
        PlaceEngineBase.startWiFiScan(app, 8);
        scan(CAFE);
        assertEquals(CAFE.length, LocalStore.getInstance(app).readWifiList("footprint_temp").size());
        assertEquals(101, currentPlace().loplatid);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        transition(WALKING);
        // Walking away from a stay asks for a scan with reason 9, not 8.
        assertEquals(9, PlaceEngineBase.pendingScanReason);
        // Results unlike the place's report the leave and empty the stored footprint.
        scan(elsewhere);
        assertEquals(2, last().placeEvent);
        assertTrue(LocalStore.getInstance(app).readWifiList("footprint").isEmpty());
    }

    @Test
    public void emptyResultsScheduleOneRetryIn30sCarryingTheReason() throws Exception {
        start();
        transition(STILL);
        // An empty scan schedules a retry alarm due in 30 s, whose intent carries the original
        // reason in engine_progress.
        scan();
        // getNextScheduledAlarm also removes the alarm from the shadow, so the peek below sees
        // only alarms set afterwards.
        ShadowAlarmManager.ScheduledAlarm retry = alarms().getNextScheduledAlarm();
        assertEquals(8, shadowOf(retry.operation).getSavedIntent().getIntExtra("engine_progress", 0));
        assertEquals(System.currentTimeMillis() + 30000, retry.triggerAtTime, 1000);

        // Another empty scan 29 s later schedules no further retry.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        PlaceEngineBase.startWiFiScan(app, 8);
        scan();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void timerScansTakeTheReasonOfTheEngineState() throws Exception {
        start();
        // start leaves one alarm, the scan timer. Its intent has no engine_progress, so the reason
        // follows the engine state.
        ShadowAlarmManager.ScheduledAlarm timer = alarms().getNextScheduledAlarm();
        timer.operation.send();
        idle();
        assertEquals(9, PlaceEngineBase.pendingScanReason);
        // Firing the same PendingIntent again after forcing state 1 gives reason 8.
        tracker.setEngineState(1);
        timer.operation.send();
        idle();
        assertEquals(8, PlaceEngineBase.pendingScanReason);
    }

    @Test
    public void theServersAnswerEntersThePlaceOrKeepsAnUnidentifiedOne() throws Exception {
        start();
        transition(STILL);
        // The answer for CAFE enters place 101, reports placeEvent 1 and copies footprint_temp
        // into footprint.
        scan(CAFE);
        assertEquals(101, currentPlace().loplatid);
        assertEquals(1, last().placeEvent);
        assertEquals(101, last().place.loplatid);
        Gson gson = new Gson();
        assertEquals(gson.toJson(LocalStore.getInstance(app).readWifiList("footprint_temp")),
                gson.toJson(LocalStore.getInstance(app).readWifiList("footprint")));

        // With the server gone the request fails, and neither the current place nor the response
        // count changes.
        server.stop();
        int answered = responses.size();
        PlaceEngineBase.startWiFiScan(app, 8);
        scan(ap("02:00:00:00:07:01", -60));
        assertEquals(101, currentPlace().loplatid);
        assertEquals(answered, responses.size());

        // A new server; five minutes on, a scan the server does not know gives an unidentified
        // place (loplatid 0) and reports the leave of 101.
        start();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        PlaceEngineBase.startWiFiScan(app, 8);
        scan(ap("02:00:00:00:07:02", -60));
        assertEquals(0, currentPlace().loplatid);
        assertEquals(2, last().placeEvent);
    }

    @Test
    public void leavingSavesTheVisitWithItsDurationAndLeaveAdvertisement() throws Exception {
        start();
        transition(STILL);
        scan(CAFE);
        // The advertisement that came with the entry adds one campaign.
        assertEquals(1, CampaignTracker.getInstance(app).getCampaigns().size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600));
        // Leaving 600 s later reports duration_time 600 and the leave advertisement, campaign 7.
        // It also empties the campaign list, saves one visit and clears the current place.
        transition(IN_VEHICLE);
        assertEquals(2, last().placeEvent);
        assertEquals(600, last().place.duration_time);
        assertEquals(7, last().advertisement.getCampaign_id());
        assertTrue(CampaignTracker.getInstance(app).getCampaigns().isEmpty());
        assertEquals(1, visits());
        assertNull(currentPlace());

        PlaceEngineBase.startWiFiScan(app, 8);
        // A scan the server does not know starts an unidentified stay.
        scan(ap("02:00:00:00:07:01", -60));
        assertEquals(0, currentPlace().loplatid);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1200));
        // reportPlace saves the unidentified stay only after more than 1200 s: at 1200 s the visit
        // count stays 1, and at 1201 s it becomes 2.
        tracker.reportPlace();
        assertEquals(1, visits());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        tracker.reportPlace();
        assertEquals(2, visits());
    }

    @Test
    public void activityNamesAndPriorities() {
        // A type outside the known ones is named by its number and, like TILTING, has priority -1.
        assertEquals("42", ActivityUtils.getActivityName(42));
        assertEquals("TILTING", ActivityUtils.getActivityName(TILTING));
        assertEquals(-1, ActivityUtils.getActivityPriority(42));
        assertEquals(-1, ActivityUtils.getActivityPriority(TILTING));
        // The five tracked activities rank 0 to 4 in this order; UNKNOWN and ON_FOOT share
        // WALKING's rank of 1.
        int[] rising = {STILL, WALKING, RUNNING, ON_BICYCLE, IN_VEHICLE};
        for (int i = 0; i < rising.length; i++) {
            assertEquals(i, ActivityUtils.getActivityPriority(rising[i]));
        }
        assertEquals(1, ActivityUtils.getActivityPriority(UNKNOWN));
        assertEquals(1, ActivityUtils.getActivityPriority(ON_FOOT));
    }

    @Test
    public void footprintMatcherIsTheWeightedCosine() {
        List<WifiType> scan = Arrays.asList(new WifiType(ap("a", -50)), new WifiType(ap("b", -60)));
        assertEquals(1f, FootprintMatcher.compare(scan, scan), 1e-6);
        // Only a (weight 50) is shared: 50·50 / √(2500 × (2500 + 1600)) ≈ 0.78.
        assertEquals(50 / Math.sqrt(50 * 50 + 40 * 40),
                FootprintMatcher.compare(scan, Collections.singletonList(new WifiType(ap("a", -50)))), 1e-6);
        assertEquals(0f, FootprintMatcher.compare(scan, Collections.singletonList(new WifiType(ap("c", -50)))), 0);
        assertEquals(0f, FootprintMatcher.compare(scan, null), 0);
        assertEquals(0f, FootprintMatcher.compare(new ArrayList<WifiType>(), scan), 0);
    }

    @Test
    public void thresholdScaleRunsFrom03To06() {
        // -95 clamps to 0.3, -70 lies halfway at 0.45, and -30 clamps to 0.6.
        assertEquals(0.3f, SignalScale.fromAverageLevel(-95), 1e-6);
        assertEquals(0.45f, SignalScale.fromAverageLevel(-70), 1e-6);
        assertEquals(0.6f, SignalScale.fromAverageLevel(-30), 1e-6);
        assertEquals(0.45f, ScanPolicy.getMovingThreshold(-70), 1e-6);
    }

    @Test
    public void scanAnalysisProgressAndValidity() {
        // An empty list gives progress 0 and stores no fingerprint.
        assertEquals(0, WifiScanManager.analyze(app, new ArrayList<ScanResult>()).progress);
        List<ScanResult> results = Arrays.asList(ap("a", -50), ap("b", -70), ap("c", -91));
        ScanResultHolder holder = WifiScanManager.analyze(app, results);
        assertEquals(1, holder.progress);
        assertEquals(2, holder.wifiTypes.size());
        assertEquals(-60f, holder.avgLevel, 1e-6);
        assertEquals(-50, holder.referenceLevel);
        // Analysing the same list again matches the saved fingerprint, so progress is 3.
        assertEquals(3, WifiScanManager.analyze(app, results).progress);
        // -91 is below the -90 cut, so nothing remains and the holder is invalid.
        assertFalse(WifiScanManager.analyze(app, Collections.singletonList(ap("a", -91))).isValid());
    }

    @Test
    public void scanPolicyStopsAfterTwoThrottledResultsInARow() throws Exception {
        // Before start the engine status is 0, so nothing is allowed, whatever the count.
        assertFalse(ScanPolicy.isScanAllowed(app, 2, 0, 8));
        start();
        ScanPolicy.onThrottledScan(app);
        assertTrue(ScanPolicy.isScanAllowed(app, 2, 0, 8));
        ScanPolicy.onThrottledScan(app);
        assertFalse(ScanPolicy.isScanAllowed(app, 2, 0, 8));
        // A valid scan resets the throttled count, so scans are allowed again.
        ScanPolicy.onValidScan(app);
        assertTrue(ScanPolicy.isScanAllowed(app, 2, 0, 8));
        ScanPolicy.onThrottledScan(app);
        ScanPolicy.onThrottledScan(app);
        ScanPolicy.resetScanState(app);
        assertTrue(ScanPolicy.isScanAllowed(app, 2, 0, 8));
    }
}
