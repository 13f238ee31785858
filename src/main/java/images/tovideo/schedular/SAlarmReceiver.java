/*
 * Schedules a daily repeating broadcast back to this receiver. scheduleAlarm sets an inexact alarm
 * whose first delivery is one day after the call, and setAlarm only forwards to it.
 */
package images.tovideo.schedular;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The daily alarm set once per new app version.
 */
public class SAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and the same explicit Intent give an equal PendingIntent on every
        // call, so calling again replaces the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, SAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP counts against wall-clock time and wakes the device. Because the repeat is
        // inexact, the system may shift each delivery to batch it with other alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public void setAlarm(Context context) {
        scheduleAlarm(context);
    }
}
