package playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Stand-in for Google Play services on the device, which can't run here: a Robolectric shadow of
 * ActivityRecognition.getClient. Its client answers the request and remove calls with completed,
 * successful Tasks, keeps the PendingIntent that is registered (a removal clears it), and delivers
 * activity results to it as Play services would.
 */
@Implements(ActivityRecognition.class)
public class ShadowActivityRecognition {
    public static PendingIntent registered;
    public static ActivityTransitionRequest transitionRequest;

    @Implementation
    protected static ActivityRecognitionClient getClient(Context context) {
        return (ActivityRecognitionClient) Proxy.newProxyInstance(ActivityRecognitionClient.class.getClassLoader(),
                new Class<?>[] {ActivityRecognitionClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestActivityTransitionUpdates":
                            transitionRequest = (ActivityTransitionRequest) args[0];
                            registered = (PendingIntent) args[1];
                            break;
                        case "requestActivityUpdates":
                            // The detection interval in args[0] is ignored here, unlike the real
                            // client, which uses it as the update interval.
                            registered = (PendingIntent) args[1];
                            break;
                        case "removeActivityTransitionUpdates":
                        case "removeActivityUpdates":
                            if (args[0].equals(registered)) {
                                registered = null;
                                transitionRequest = null;
                            }
                            break;
                        default:
                            // Any other client method throws here, unlike the real client, which
                            // supports them.
                            throw new UnsupportedOperationException(method.getName());
                    }
                    // Tasks come back already successful here, whereas the real client's tasks
                    // complete later and can fail.
                    return Tasks.forResult(null);
                });
    }

    /** Sends an ActivityTransitionResult or an ActivityRecognitionResult to the registered PendingIntent. */
    public static void deliver(Context context, SafeParcelable result) throws PendingIntent.CanceledException {
        Intent intent = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, result instanceof ActivityTransitionResult
                ? "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"
                : "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
        registered.send(context, 0, intent);
    }
}
