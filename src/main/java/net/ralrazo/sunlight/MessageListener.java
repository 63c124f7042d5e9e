package net.ralrazo.sunlight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Listener for messages sent from the wearable device.
 */

public class MessageListener extends WearableListenerService {
    private static final long REPEAT_TIME = 1000 * 60;
    private PowerManager.WakeLock mWakeLock;
    String nodeId;
    String path;
    Handler mHandler = new Handler();

    private Runnable mReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Releasing a lock that is not held throws a RuntimeException, which is swallowed
                // here.
                mWakeLock.release();
            } catch (RuntimeException e) {
                // ignore
            }
        }
    };

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // One lock serves every message, so the delayed release always acts on the lock that
        // "opensettings" acquired.
        if (mWakeLock == null) {
            mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE
                            | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wakeLock");
        }

        // this stores the id of the wearable device that sends the message, irrelevant
        nodeId = messageEvent.getSourceNodeId();

        // this stores the action / path that the wearable device wants this app to perform locally
        path = messageEvent.getPath();

        // Every message is rebroadcast locally with its path under "body" before any path-specific
        // handling runs.
        Intent intent = new Intent("net.ralrazo.sunlight.MESSAGE_RECEIVED");
        intent.putExtra("body", path);
        LocalBroadcastManager.getInstance
                (getApplicationContext()).sendBroadcast(intent);


        // if path is weather: store the time of the request and the weather source
        if(path.equals("weather")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Both weather paths write the same two keys, so the most recent request overwrites
            // the other's time and source. Only the default source differs between them.
            String value = sharedPref.getString("OPENWEATHERMAP", "http://openweathermap.org/");
            SharedPreferences.Editor editor = sharedPref.edit();

            // Minute precision on a 24-hour clock, in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String datetime = dateFormat.format(new Date());

            editor.putString("LAST_WEATHER", datetime);
            editor.putString("LAST_OPENWEATHERMAP", value);
            editor.apply();
        }

        // if path is weatherwwo: store the time of the request and the weather source
        if(path.equals("weatherwwo")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String value = sharedPref.getString("OPENWEATHERMAP", "http://worldweatheronline.com/");
            SharedPreferences.Editor editor = sharedPref.edit();

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String datetime = dateFormat.format(new Date());

            editor.putString("LAST_WEATHER", datetime);
            editor.putString("LAST_OPENWEATHERMAP", value);
            editor.apply();
        }

        // if path is opensettings: open the main activity
        if(path.equals("opensettings")) {
            Intent startIntent = new Intent(this, MainActivity.class);
            // Starting an activity from a service context requires a new task.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);

            // Acquire the WakeLock unless it is already held, so the screen stays on while the
            // activity opens.
            if (!mWakeLock.isHeld()) {
                try {
                    mWakeLock.acquire();
                } catch (RuntimeException e) {
                    // ignore
                }
            }
            // Cancel all pending posted messages and post a new one. This way, we make sure
            // that the WakeLock will not be released prematurely.
            mHandler.removeCallbacksAndMessages(null);
            // Clearing every pending callback first means repeated opensettings messages push the
            // release back. The lock is released 2.5 seconds after the last such message.
            mHandler.postDelayed(mReleaseRunnable, 2500);
        }

        // if path is startweather: schedule a weather update
        if(path.equals("startweather")) {
            startWeatherService();
        }

        // if path is stopweather: cancel the scheduled weather update
        if(path.equals("stopweather")) {
            Intent serviceIntent = new Intent(this, WeatherService.class);
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // This uses the same intent and request code 0 as startWeatherService, so the
            // PendingIntent matches the scheduled one and cancel removes it.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    // schedules the WeatherService to run once
    public void startWeatherService() {
        Intent serviceIntent = new Intent(this, WeatherService.class);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancelling first leaves at most one pending alarm for WeatherService.
        alarmManager.cancel(pendingIntent);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Calendar cal = Calendar.getInstance();
        // Start immediately
        cal.add(Calendar.SECOND, 1);

        // Get repeat time from Preferences
        String repeatMinutes = sharedPref.getString("UPDATE_INT", "60");

        // Falls back to 60 minutes when the preference is not a number.
        int repeatMinutesInt = 60;
        try {
            repeatMinutesInt = Integer.parseInt(repeatMinutes);
        } catch (NumberFormatException nfe) {}
        // The 1000L forces long arithmetic. For example, "15" gives 1000 × 60 × 15 = 900,000 ms.
        long REPEAT_TIME = 1000L * 60 * repeatMinutesInt;

        // This is a single alarm, set one second from now. It does not repeat.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

        appendLog("WATCH REQUESTED A WEATHER UPDATE.");
    }


    /**
     * Appends only when the WEATHER_LOGFILE preference is true. Each line reads
     * "yyyyMMdd-HHmmss.SSS: text". I/O errors are printed, never thrown.
     */
    public void appendLog(String text) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean weatherlogging = sharedPref.getBoolean("WEATHER_LOGFILE", false);

        if (weatherlogging) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
            String date = dateFormat.format(new Date());
            String textfull = date + ": " + text;


            // The log lives in this app's external files directory.
            File logFile = new File(getExternalFilesDir(null), "weatherlog.txt");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                //BufferedWriter for performance, true to set append to file parameter
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                buf.append(textfull);
                buf.newLine();
                // Closing flushes the buffer. Without it the line would not reach the file.
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
