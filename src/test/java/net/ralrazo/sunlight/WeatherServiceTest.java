/*
 * Starts WeatherService once per run call with one or two watches connected and a simulated GPS
 * fix, then checks what it saves and what it sends to each watch: weatherwwo for the default
 * provider, and weather followed by forecast for owm. Tests that need the weather server start
 * WeatherServer.java in a separate java process and wait for its listening line; stopServer ends
 * it after each test. run also requires the service to leave its Google API client neither
 * connected nor connecting.
 */
package net.ralrazo.sunlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.PlayServicesHost;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** WeatherService as Android starts it, against the stand-in weather server on port 80. */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    private SharedPreferences prefs;
    private Process server;

    @Before
    public void setUp() {
        Background.freshHost();
        // watch1 is connected in every test; the first test adds watch2.
        PlayServicesHost.connectWatch("watch1");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Feeds the fix 59.91, 10.75 to the location manager; the first test sees these numbers
        // stored by the service.
        shadowOf(locations).simulateLocation(here);
    }

    private void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the source file directly; the path is relative to the working
        // directory.
        server = new ProcessBuilder(java, "stubs/weather-server/WeatherServer.java")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line; because error output is merged in, a
        // failure to start shows up in the assertion message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("weather server: " + line, line != null && line.contains("listening"));
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to exit so the next test's server can take the port.
            server.waitFor();
        }
    }

    private WeatherService run() throws Exception {
        // Creates the service and sends one start command with flags 0 and start id 1, then lets
        // its background tasks and their follow-ups finish.
        WeatherService service = Robolectric.buildService(WeatherService.class).create().startCommand(0, 1).get();
        Background.finish();
        // Reads the private field by name, so renaming it in WeatherService breaks this check.
        GoogleApiClient wear = ReflectionHelpers.getField(service, "mGoogleApiClient");
        assertFalse(wear.isConnected() || wear.isConnecting());
        return service;
    }

    private static JSONObject asked(MessageEvent message, String path) throws Exception {
        assertEquals(path, message.getPath());
        return new JSONObject(new String(message.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceLocationWeatherReachesTheWatch() throws Exception {
        PlayServicesHost.connectWatch("watch2");
        startServer();
        run();
        assertEquals(59.91f, prefs.getFloat("LOC_LATITUDE", 0), 0.0001f);
        assertEquals(10.75f, prefs.getFloat("LOC_LONGITUDE", 0), 0.0001f);
        List<MessageEvent> got = PlayServicesHost.received("watch1");
        // The default provider sends one message to each connected watch.
        assertEquals(1, got.size());
        assertEquals(1, PlayServicesHost.received("watch2").size());
        JSONObject wwo = asked(got.get(0), "weatherwwo");
        assertEquals("/premium/v1/weather.ashx", wwo.getString("path"));
        // The query is the latitude and longitude joined by a comma.
        assertEquals("59.91,10.75", wwo.getJSONObject("query").getString("q"));
        // The request address is stored under OPENWEATHERMAP even for this provider.
        assertEquals("http://api2.worldweatheronline.com/premium/v1/weather.ashx?q=59.91,10.75"
                        + "&showlocaltime=yes&num_of_days=3&includeLocation=yes&extra=localObsTime,utcDateTime&tp=3",
                prefs.getString("OPENWEATHERMAP", null));

        prefs.edit().putString("WEATHER_PROVIDER", "owm").commit();
        run();
        got = PlayServicesHost.received("watch1");
        // owm adds two messages per watch, weather then forecast, bringing each watch to three.
        assertEquals(3, got.size());
        assertEquals(3, PlayServicesHost.received("watch2").size());
        JSONObject weather = asked(got.get(1), "weather").getJSONObject("query");
        assertEquals("59.91", weather.getString("lat"));
        assertEquals("10.75", weather.getString("lon"));
        assertEquals("/data/2.5/forecast", asked(got.get(2), "forecast").getString("path"));
        assertEquals("http://api.openweathermap.org/data/2.5/weather?lat=59.91&lon=10.75&mode=xml",
                prefs.getString("OPENWEATHERMAP", null));
    }

    @Test
    public void manualPlaceIsAskedForInstead() throws Exception {
        startServer();
        // With these settings the service asks for the named place and stores no coordinates.
        prefs.edit().putBoolean("WEATHER_AUTO_LOCATION", true).putString("WEATHER_MANUAL_LOCATION", "Bergen, NO")
                .putString("WEATHER_PROVIDER", "owm").commit();
        run();
        assertFalse(prefs.contains("LOC_LATITUDE"));
        List<MessageEvent> got = PlayServicesHost.received("watch1");
        assertEquals("Bergen, NO", asked(got.get(0), "weather").getJSONObject("query").getString("q"));
        assertEquals("Bergen, NO", asked(got.get(1), "forecast").getJSONObject("query").getString("q"));
        // The space in the place name becomes + in the stored address.
        assertEquals("http://api.openweathermap.org/data/2.5/weather?q=Bergen,+NO&mode=xml",
                prefs.getString("OPENWEATHERMAP", null));
    }

    @Test
    public void aFailedFetchSendsNothingAndStillDisconnects() throws Exception {
        // No server is started, so the fetch fails with either provider; nothing is sent, and run
        // still checks the disconnect.
        run();
        prefs.edit().putString("WEATHER_PROVIDER", "owm").commit();
        run();
        assertTrue(PlayServicesHost.received("watch1").isEmpty());
    }
}
