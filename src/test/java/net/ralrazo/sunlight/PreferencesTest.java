/*
 * Opens Preferences and Help with the intents MainActivity starts from its menu, and checks that
 * the settings screen shows the last weather request and stores a changed provider, and that Help
 * shows its text. fromMenu launches a fresh MainActivity for each call.
 */
package net.ralrazo.sunlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static Intent fromMenu(int item) {
        // Called here because the class has no setup method of its own.
        Background.freshHost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the intent the launch itself started, the first-run intro, so the next read
        // returns the menu's.
        shadowOf(main).getNextStartedActivity();
        main.onOptionsItemSelected(new RoboMenuItem(item));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void settingsEditWhatWeatherServiceReadsAndShowTheLastRequest() {
        // Records a weather request before the screen opens, so its summary shows a real time
        // rather than the default.
        Background.watchSays("weather");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        Preferences settings = Robolectric.buildActivity(Preferences.class, fromMenu(R.id.action_settings))
                .setup().get();
        assertEquals(prefs.getString("LAST_WEATHER", null),
                settings.findPreference("LAST_WEATHER").getSummary().toString());
        ListPreference provider = (ListPreference) settings.findPreference("WEATHER_PROVIDER");
        // The provider reads wwo before any change, and setValue stores the new choice straight
        // away.
        assertEquals("wwo", provider.getValue());
        provider.setValue("owm");
        assertEquals("owm", prefs.getString("WEATHER_PROVIDER", null));
    }

    @Test
    public void helpOpensFromTheMenu() {
        Activity help = Robolectric.buildActivity(Help.class, fromMenu(R.id.action_help)).setup().get();
        ViewGroup content = (ViewGroup) help.findViewById(android.R.id.content);
        // The first text view inside the layout placed in the content frame.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().contains("round button sends every setting"));
    }
}
