/*
 * Checks how MessageListener handles watch messages by path. Every message is rebroadcast locally
 * with the path as its body. Weather paths record the request time and address. opensettings
 * starts MainActivity and holds a wake lock for a while. startweather and stopweather schedule and
 * cancel a WeatherService alarm, a boot broadcast also schedules one, and requests are written to
 * a log file when logging is on. Each test gets a fresh host and a newly created service, and
 * watchSays hands a message straight to it and then runs the main looper.
 */
package net.ralrazo.sunlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageListenerTest {
    private Application app;
    private SharedPreferences prefs;
    private MessageListener listener;

    @Before
    public void setUp() {
        Background.freshHost();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Created once per test and reused for every message within that test.
        listener = Robolectric.buildService(MessageListener.class).create().get();
    }

    private void watchSays(String path) {
        listener.onMessageReceived(new MessageEvent("watch1", path, null));
        // Delivers local broadcasts and posted work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Requires exactly one alarm aimed at WeatherService, firing within the two seconds that end
     * millis from now; for 60000 that accepts anything above 58000 up to 60000 ms ahead.
     */
    private void assertOneWeatherAlarmAhead(long millis) {
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(WeatherService.class.getName(), shadowOf(alarm.operation)
                .getSavedIntent().getComponent().getClassName());
        // Measured after scheduling, so the time already passed makes ahead a little under millis.
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("alarm " + ahead + " ms ahead", ahead > millis - 2000 && ahead <= millis);
    }

    @Test
    public void everyMessageIsRebroadcastAndWeatherRequestsAreRecorded() {
        final List<String> bodies = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bodies.add(intent.getStringExtra("body"));
            }
        }, new IntentFilter(MainActivity.MESSAGE_RECEIVED));

        watchSays("weather");
        // The request time is stored as year-month-day hours:minutes.
        assertTrue(prefs.getString("LAST_WEATHER", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // With no OPENWEATHERMAP stored, each weather path records its provider's site address.
        assertEquals("http://openweathermap.org/", prefs.getString("LAST_OPENWEATHERMAP", null));
        watchSays("weatherwwo");
        assertEquals("http://worldweatheronline.com/", prefs.getString("LAST_OPENWEATHERMAP", null));
        // Once an OPENWEATHERMAP address is stored, that address is recorded instead.
        prefs.edit().putString("OPENWEATHERMAP", "http://api.openweathermap.org/data/2.5/weather?q=Oslo").commit();
        watchSays("weather");
        assertEquals("http://api.openweathermap.org/data/2.5/weather?q=Oslo",
                prefs.getString("LAST_OPENWEATHERMAP", null));
        watchSays("anything");
        // Four messages give four broadcasts, including one for the unknown path, whose body
        // equals its path.
        assertEquals(4, bodies.size());
        assertEquals("anything", bodies.get(3));
    }

    @Test
    public void openSettingsHoldsTheScreenOnUntilTheLastMessageIsOld() {
        watchSays("opensettings");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The message also starts MainActivity from the application context, checked next.
        assertTrue(lock.isHeld());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Timeline: a second message at 2000 ms keeps the lock held at 4000 ms, and it is gone by
        // 4500 ms, so the release counts from the latest message, somewhere between 2000 and 2500
        // ms after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        watchSays("opensettings");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(lock.isHeld());
        // Both the first lock and the newest one are checked, because the second message may take
        // a new lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(lock.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startWeatherSchedulesOneUpdateAndStopWeatherCancelsIt() {
        watchSays("startweather");
        // A repeated request leaves one alarm, not two.
        watchSays("startweather");
        assertOneWeatherAlarmAhead(1000);
        watchSays("stopweather");
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void bootSchedulesAnUpdateAMinuteAheadThatStopWeatherCancels() {
        // A boot broadcast alone schedules an update, with no watch message involved.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertOneWeatherAlarmAhead(60000);
        watchSays("stopweather");
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void theWeatherLogIsWrittenOnlyWhenSwitchedOn() throws Exception {
        // The log lives in the app's external files directory.
        File log = new File(app.getExternalFilesDir(null), "weatherlog.txt");
        watchSays("startweather");
        // Logging is off by default, so no file is created.
        assertFalse(log.exists());

        prefs.edit().putBoolean("WEATHER_LOGFILE", true).commit();
        watchSays("startweather");
        watchSays("startweather");
        List<String> lines = Files.readAllLines(log.toPath());
        // Two requests after logging was switched on give exactly two lines, so the earlier
        // request wrote nothing and each later request appends one line: an eight-digit date, a
        // dash, six-digit time and milliseconds.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).matches("\\d{8}-\\d{6}\\.\\d{3}: WATCH REQUESTED A WEATHER UPDATE\\."));
    }
}
