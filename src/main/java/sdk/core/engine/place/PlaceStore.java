/*
 * Connects a scan to a place. requestPlace turns the scan, the enter flag and the reason into
 * JSON, and the single worker thread POSTs it to the address stored in the settings. The parsed
 * answer is posted back to the main looper, where onAnswer always hands a place to
 * ActivityTracker. For a known place marked as an entry, onAnswer also records the advertisement
 * and sends an enter response. saveVisit appends a finished stay to the stored visits and clears
 * the current place that LocalStore.getCurrentPlace reads.
 */
package sdk.core.engine.place;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loplat.placeengine.PlaceEngineBase;
import com.loplat.placeengine.PlengiResponse;
import com.loplat.placeengine.wifi.WifiType;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.activity.ActivityTracker;
import sdk.core.engine.ScanPolicy;
import sdk.core.engine.ads.campaign.CampaignTracker;
import sdk.core.engine.device.DeviceUtils;
import sdk.core.engine.storage.LocalStore;

/** Asks the place server which place a scan is, and keeps the finished visits. */
public class PlaceStore {
    /** Runs the place requests, one at a time, off the main thread. */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Gson instances are thread-safe, so the calling thread and the worker share this one.
     */
    private static final Gson gson = new Gson();

    /** The place server's answer: the place of the scan, or none. */
    private static class Answer {
        /**
         * Filled by Gson from the answer's "place" object; other fields in the answer are ignored.
         */
        PlengiResponse.Place place;
    }

    /**
     * POSTs the scan to the place server set through PlaceEngineBase; the answer's place goes to
     * the state machine on the main thread. No address, no answer or an error answer changes nothing.
     */
    public static void requestPlace(Context context, List<WifiType> scan, boolean enter, int reason) {
        // The application context is captured so that the runnables queued here do not keep the
        // caller's context.
        final Context app = context.getApplicationContext();
        final String address = LocalStore.getString(app, PlaceEngineBase.SETTINGS, PlaceEngineBase.KEY_SERVER_ADDRESS, null);
        // With no address set, the scan is dropped: no request is made and the tracker is never
        // called, so its state stays as it was.
        if (address == null) {
            return;
        }
        Map<String, Object> request = new HashMap<>();
        request.put("scan", scan);
        request.put("enter", enter);
        request.put("reason", reason);
        // The body is built on the calling thread, so later changes to the scan list do not reach
        // the request.
        final String body = gson.toJson(request);
        // A single worker runs requests in order, so an answer never overtakes an earlier one;
        // EngineTest relies on this by waiting for an empty task to know that all requests have
        // finished.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Answer answer;
                try {
                    answer = post(address, body);
                } catch (Exception e) {
                    // Connection errors, timeouts and error status codes, for which getInputStream
                    // throws, all end here; the tracker is not told, and the current place stays
                    // as it was.
                    return;
                }
                // The answer is handled on the main looper, the thread on which the manifest
                // receiver's broadcasts also arrive, so tracker state is changed from one thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty body makes Gson return null, which is treated the same as an
                        // answer without a place.
                        onAnswer(app, answer == null ? null : answer.place);
                    }
                });
            }
        });
    }

    private static Answer post(String address, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // 10 s each for connecting and for reading, so a server that never answers ends as a
            // failed request and does not hold the worker forever.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return gson.fromJson(in, Answer.class);
            }
        } finally {
            // Runs after success and failure alike.
            connection.disconnect();
        }
    }

    private static void onAnswer(Context context, PlengiResponse.Place place) {
        if (place == null) {
            // No place known for the scan: the stay is kept as an unidentified place.
            place = new PlengiResponse.Place();
            place.setName("unknown");
        }
        // The tracker hears of every answer, known or unknown, before the app does. An unknown
        // place has loplatid 0 and enter false, so the block below skips it.
        ActivityTracker.getInstance(context).onPlaceEnter(place);
        if (place.loplatid > 0L && place.isEnter()) {
            if (place.advertisement != null) {
                // Kept in CampaignTracker; EngineTest shows the list empty again after the leave.
                CampaignTracker.getInstance(context).addCampaign(place.advertisement);
            }
            PlengiResponse response = new PlengiResponse(context);
            response.type = ScanPolicy.toResponseType(DeviceUtils.getResponseMode(context));
            response.placeEvent = 1;
            response.place = place;
            PlaceEngineBase.forwardMessageToClient(response);
        }
    }

    /** Adds the finished stay (duration_time in seconds) to the visits and clears the current place. */
    public static void saveVisit(Context context, PlengiResponse.Place place) {
        LocalStore store = LocalStore.getInstance(context);
        // A missing list reads as null and starts out empty.
        List<PlengiResponse.Place> visits = store.read("visits", new TypeToken<List<PlengiResponse.Place>>() {}.getType());
        if (visits == null) {
            visits = new ArrayList<>();
        }
        visits.add(place);
        store.write("visits", visits);
        // Writing null removes the key, so getCurrentPlace returns null afterwards.
        store.writePlace("places", null);
    }
}
