/*
 * Runs the engine once from start to stop under Robolectric. A local place server answers place
 * requests from a stub file, and a listener prints each enter or leave. The test then plays the
 * device: it delivers a still transition, supplies Wi-Fi results if the engine asked for a scan,
 * waits for the server's answer, and delivers an in-vehicle transition that ends the stay. The
 * server address and the listener are set before start, so the first scan's request has somewhere
 * to go and its answer has a receiver.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.loplat.placeengine.PlaceEngineBase;
import com.loplat.placeengine.PlengiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import placeserver.PlaceServer;
import playservices.ShadowActivityRecognition;

/**
 * The example start, run under Robolectric by `mvn -B test -Dtest=ExampleStart`. It does the app's
 * part (server address, listener, permission, start and stop) and the device's part (activity
 * transitions and Wi-Fi results); all between is the engine's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    /**
     * Set by the listener on the main looper; the wait loop below stops as soon as it is non-null,
     * even for a response without a place.
     */
    private PlengiResponse last;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlaceServer server = new PlaceServer(new File("stubs/places.json"));
        PlaceEngineBase.setServerAddress(app, server.address);
        PlaceEngineBase.setListener(response -> {
            last = response;
            if (response.place != null) {
                // placeEvent 1 prints as an enter and anything else as a leave; only a leave (2)
                // appends duration_time, which by then is a length in seconds.
                System.out.println((response.placeEvent == 1 ? "enter: " : "leave: ") + response.place.name
                        + " (id " + response.place.loplatid + ", " + response.place.category_code + ")"
                        + (response.placeEvent == 2 ? " after " + response.place.duration_time + " s" : ""));
            }
        });
        // Granted before start: EngineTest shows that with this permission denied, start registers
        // no activity updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        PlaceEngineBase.start(app);
        // Runs the work that start posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        deliver(app, DetectedActivity.STILL);
        // Non-zero only if the still transition made the engine start a scan; results are supplied
        // only then, because EventReceiver ignores a results broadcast while no reason is pending.
        if (PlaceEngineBase.pendingScanReason != 0) {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // Three strong access points and one at -85 dBm, which is still above
            // WifiScanManager's -90 cut and so is kept.
            shadowOf(wifi).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("cafe", "02:00:00:00:01:01", "", -52, 2412),
                    ShadowScanResult.newInstance("cafe-guest", "02:00:00:00:01:02", "", -61, 2437),
                    ShadowScanResult.newInstance("cafe-5g", "02:00:00:00:01:03", "", -70, 5180),
                    ShadowScanResult.newInstance("street", "02:00:00:00:09:09", "", -85, 2462)));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        // The place request runs on PlaceStore's worker thread and posts its answer to the main
        // looper, so the loop alternates idling and sleeping: at most 200 × 25 ms, about 5 s,
        // before giving up.
        for (int i = 0; i < 200 && last == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        ShadowSystemClock.advanceBy(Duration.ofMinutes(25));
        // After the 25-minute stay, an in-vehicle transition makes the engine report the leave
        // with its duration.
        deliver(app, DetectedActivity.IN_VEHICLE);
        // Stopping cancels the scan timer and the activity updates (as EngineTest checks); the
        // idle runs whatever stop posted.
        PlaceEngineBase.stop(app);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Hands the engine a single ENTER transition of the given type through the Play services
     * shadow, then runs what it posted to the main looper.
     */
    private static void deliver(Application app, int activityType) throws Exception {
        ShadowActivityRecognition.deliver(app, new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(activityType, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0))));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
