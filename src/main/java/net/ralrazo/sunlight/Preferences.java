package net.ralrazo.sunlight;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings that the setup page does not hold: weather updates, the weather log and the watch
 * face's layout. It also shows the last weather request that MessageListener recorded.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        findPreference("LAST_WEATHER").setSummary(sharedPref.getString("LAST_WEATHER", "none yet"));
        findPreference("LAST_OPENWEATHERMAP").setSummary(sharedPref.getString("LAST_OPENWEATHERMAP", "none yet"));
    }
}
