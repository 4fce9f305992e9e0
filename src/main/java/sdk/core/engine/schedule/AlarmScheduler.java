/*
 * Drives periodic scanning with one wake-up alarm on the elapsed-realtime clock, which broadcasts
 * to EventReceiver. Every PendingIntent here is built from the same request code and intent, so
 * startTimer replaces any alarm still pending and cancelTimer removes it, whichever call created
 * it.
 */
package sdk.core.engine.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.loplat.placeengine.EventReceiver;

/** The scan timer: one broadcast alarm to EventReceiver, each start replacing the one before. */
public class AlarmScheduler {
    public static final int requestCode = 12241020;
    /**
     * Three minutes in milliseconds: 3 × 60 × 1000 = 180000.
     */
    public static final long DEFAULT_PERIOD = 3 * 60 * 1000;

    public static Intent createScanIntent(Context context) {
        // Below API 26 the ".sdk25" action is used; EventReceiver accepts both spellings.
        Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? EventReceiver.ACTION_SCAN : EventReceiver.ACTION_SCAN + ".sdk25");
        // Package and class make the broadcast explicit, so it goes only to this app's
        // EventReceiver.
        intent.setPackage(context.getPackageName());
        intent.setClass(context, EventReceiver.class);
        return intent;
    }

    private static PendingIntent timerIntent(Context context) {
        // FLAG_UPDATE_CURRENT drops the extras that a retry alarm with the same request code left.
        return PendingIntent.getBroadcast(context, requestCode, createScanIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void startTimer(Context context, long delay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not move the alarm,
        // and it wakes the device; with DEFAULT_PERIOD the alarm is due 180000 ms after the call.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, timerIntent(context));
    }

    public static void startDefaultTimer(Context context) {
        startTimer(context, DEFAULT_PERIOD);
    }

    public static void cancelTimer(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(timerIntent(context));
    }
}
