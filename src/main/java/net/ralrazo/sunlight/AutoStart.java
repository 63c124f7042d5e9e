package net.ralrazo.sunlight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver
{
    /**
     * 60,000 milliseconds, which is one minute.
     */
    private static final long REPEAT_TIME = 1000 * 60 ;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Schedules WeatherService once, a minute after boot. The intent and request code 0 match
        // MessageListener's, so a later "stopweather" cancels this alarm too.
        Intent serviceIntent = new Intent(context, WeatherService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REPEAT_TIME, pendingIntent);
    }
}
