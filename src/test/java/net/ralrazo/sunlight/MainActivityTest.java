/*
 * Exercises MainActivity's setup page: the first-run intro, how stored preferences fill the
 * controls and how control changes are written back, the expand animation, sending settings to a
 * watch and the result pages that follow, Play services connection failures, and where the menu
 * and buttons lead. Before each test, setUp swaps in a fresh local broadcast manager and Play
 * services host, and tests seed the shared default preferences before launch. Pages are found by
 * the fragment tags MAIN, UPDATE and RESULT and count only when visible. Background work and the
 * main looper run only when a test calls Background or idles the looper, so the order of clicks
 * and these calls decides what a test sees.
 */
package net.ralrazo.sunlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.PlayServicesHost;
import com.google.android.gms.wearable.MessageEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's default preferences, which the activity reads on launch and writes on every
     * change.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Drops receivers and connected watches left by earlier tests so they cannot answer or
        // listen here.
        Background.freshHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MainActivity launch() {
        // Storing false under the first-run key stops launch from opening the intro; the first-run
        // test shows that the activity writes this same false itself. commit, rather than apply,
        // makes sure the value is stored before the activity reads it.
        prefs.edit().putBoolean("FirstRun2131623960", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work that setup posted, such as showing the first page, before the test looks at
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String resultHeadline(MainActivity activity) {
        Fragment result = activity.getSupportFragmentManager().findFragmentByTag("RESULT");
        // Gives null both when no RESULT fragment exists and when one exists but is hidden, so one
        // assertNull covers both cases.
        if (result == null || !result.isVisible()) {
            return null;
        }
        return ((TextView) result.getView().findViewById(R.id.headLine)).getText().toString();
    }

    private static boolean showing(MainActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void firstRunOpensIntroOnceAndShowsTheSetupPage() {
        // No first-run key has been stored in this test, so this launch counts as the first run.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(showing(first.get(), "MAIN"));
        assertEquals(Intro.class.getName(),
                shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
        // The read defaults to true, so false proves that the activity stored the flag.
        assertFalse(prefs.getBoolean("FirstRun2131623960", true));

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // The second launch reads the stored false and starts nothing.
        assertNull(shadowOf(second.get()).getNextStartedActivity());

        // A closed or rotated activity no longer hears the watch's messages.
        first.destroy();
        second.destroy();
        // sendBroadcast returns false when no receiver matches, so this proves that both destroyed
        // activities unregistered their MESSAGE_RECEIVED receivers.
        assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(MainActivity.MESSAGE_RECEIVED)));
    }

    @Test
    public void setupPageShowsStoredValuesAndWritesChanges() {
        // Stored before launch so the test can check that the page reads them on start.
        prefs.edit().putString("TIME_FORMAT", "12h").putInt("SHAKE_SENS", 50)
                .putBoolean("SHOW_GUST", false).commit();
        MainActivity activity = launch();

        RadioGroup timeFormat = (RadioGroup) activity.findViewById(R.id.radioTimeFormat);
        // The time-format buttons are matched by their hint and the design buttons by their text.
        assertEquals("12h", ((RadioButton) activity.findViewById(timeFormat.getCheckedRadioButtonId()))
                .getHint().toString());
        RadioGroup design = (RadioGroup) activity.findViewById(R.id.radioDesign);
        assertEquals("design1", ((RadioButton) activity.findViewById(design.getCheckedRadioButtonId()))
                .getText().toString());
        // One click on the second design writes the design name and both of its colours.
        design.getChildAt(1).performClick();
        assertEquals("design2", prefs.getString("DESIGN", null));
        assertEquals("#ffffffff", prefs.getString("DESIGN_TEXT", null));
        assertEquals("#ff03a9f4", prefs.getString("DESIGN_HAND", null));

        View touchOptions = activity.findViewById(R.id.touchOptions);
        // With default preferences the touch options start hidden and the weather options start
        // shown.
        assertEquals(View.GONE, touchOptions.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weatherOptions).getVisibility());
        ((SwitchCompat) activity.findViewById(R.id.touch)).setChecked(true);
        // setChecked runs the switch's listener, which stores the flag and reveals the touch
        // options.
        assertTrue(prefs.getBoolean("TOUCH_WIND", false));
        assertEquals(View.VISIBLE, touchOptions.getVisibility());

        CheckBox gust = (CheckBox) activity.findViewById(R.id.showgust);
        assertFalse(gust.isChecked());
        gust.performClick();
        assertTrue(prefs.getBoolean("SHOW_GUST", false));

        SeekBar shake = (SeekBar) activity.findViewById(R.id.shakeSens);
        // The thumb position and its label come from the activity's own mapping, not straight from
        // the stored 50.
        assertEquals(100, shake.getProgress());
        assertEquals("35", ((TextView) activity.findViewById(R.id.shakeText)).getText().toString());
        // setProgress alone does not simulate a finger, so the listener is taken from the shadow
        // to send the start and stop of a touch.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(shake).getOnSeekBarChangeListener();
        // A touch that does not move the thumb keeps the value shown.
        drag.onStartTrackingTouch(shake);
        drag.onStopTrackingTouch(shake);
        assertEquals(35, prefs.getInt("SHAKE_SENS", -1));
        drag.onStartTrackingTouch(shake);
        shake.setProgress(50);
        // While a drag is under way the new position is not stored yet.
        assertEquals(35, prefs.getInt("SHAKE_SENS", -1));
        drag.onStopTrackingTouch(shake);
        // Releasing at progress 50 stores 18, about half of the 35 shown at progress 100.
        assertEquals(18, prefs.getInt("SHAKE_SENS", -1));
    }

    @Test
    public void expandingABlockMeasuresItAtThePageWidth() {
        // A 200-pixel-wide page holds a 10 × 10 bitmap that keeps its aspect ratio and is measured
        // at exactly 200 wide with unlimited height.
        FrameLayout page = new FrameLayout(RuntimeEnvironment.getApplication());
        ImageView picture = new ImageView(RuntimeEnvironment.getApplication());
        picture.setAdjustViewBounds(true);
        picture.setImageBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        page.addView(picture, new FrameLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        Animation expand = MainActivity.expand(picture, true);
        expand.setStartTime(0);
        // Asking for the frame at start time plus duration applies the animation's final state
        // without a running view tree.
        expand.getTransformation(expand.getDuration(), new Transformation());
        // A square image scaled to the 200-pixel page width ends 200 high, not the bitmap's own
        // 10, so expand measured the view at the page width.
        assertEquals(200, picture.getLayoutParams().height);
    }

    @Test
    public void sendingSettingsShowsEachResultPage() throws Exception {
        PlayServicesHost.connectWatch("watch1");
        prefs.edit().putBoolean("SHOW_DIGITAL_TIME", true).putBoolean("SHOW_WEATHER", false)
                .putBoolean("SHOW_CONDITION", false).commit();
        MainActivity activity = launch();

        // A settings reply that arrives before any send leaves no result page.
        Background.watchSays("settings");
        assertNull(resultHeadline(activity));

        // The switch's state is read rather than assumed, so the payload check holds whatever the
        // default is.
        boolean ambientDigitalTimeShown =
                ((SwitchCompat) activity.findViewById(R.id.digitalTimeA)).isChecked();
        click(activity, R.id.fabButton);
        // Runs the watch lookup and the send, then their UI updates, leaving the waiting page up
        // until the watch replies.
        Background.finish();
        assertTrue(showing(activity, "UPDATE"));
        // The first message watch1 got carries the settings as UTF-8 JSON.
        MessageEvent sent = PlayServicesHost.received("watch1").get(0);
        assertEquals("settings", sent.getPath());
        JSONObject payload = new JSONObject(new String(sent.getData(), StandardCharsets.UTF_8));
        assertEquals("design1", payload.getString("DESIGN"));
        assertTrue(payload.getBoolean("SHOW_DIGITAL_TIME"));
        assertFalse(payload.getBoolean("SHOW_WEATHER"));
        assertFalse(payload.getBoolean("SHOW_CONDITION"));
        assertEquals(ambientDigitalTimeShown, payload.getBoolean("SHOW_DIGITAL_TIMEA"));

        // The watch's reply to the send now switches to the Done! result.
        Background.watchSays("settings");
        assertEquals("Done!", resultHeadline(activity));
        click(activity, R.id.playButton);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's package id.
        assertTrue(store.getDataString().endsWith("id=net.ralrazo.sunlight"));
        // The round button on a result page leads back to the setup page.
        click(activity, R.id.fabButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(activity, "MAIN"));

        // The watch goes away between the lookup and the send.
        click(activity, R.id.fabButton);
        // Only the queued lookup runs, and it still finds watch1; resetting the host then removes
        // the watch before the send runs, so the send fails.
        Background.awaitTasks();
        PlayServicesHost.reset();
        Background.finish();
        assertEquals("Communication Error", resultHeadline(activity));
        click(activity, R.id.cancelButton);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(activity, "MAIN"));

        // With no watch connected after the reset, the lookup itself finds none.
        click(activity, R.id.fabButton);
        Background.finish();
        assertEquals("No Wear Devices", resultHeadline(activity));
    }

    @Test
    public void connectionFailureShowsTheErrorDialogAndAResolutionReconnects() throws Exception {
        // Set before launch, so the connection fails during start-up and the error dialog is
        // already showing.
        PlayServicesHost.setAvailable(false);
        MainActivity activity = launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        click(activity, R.id.fabButton);
        Background.finish();
        TextView info = (TextView) activity.getSupportFragmentManager().findFragmentByTag("RESULT")
                .getView().findViewById(R.id.infoText);
        // The failure result names Google Play Services in its info text.
        assertTrue(info.getText().toString().contains("Google Play Services"));
        click(activity, R.id.fabButton);
        shadowOf(Looper.getMainLooper()).idle();

        PlayServicesHost.setAvailable(true);
        PlayServicesHost.connectWatch("watch1");
        // A RESULT_OK for request code 1001, once the host is available again, makes the activity
        // reconnect; exactly one message reaching watch1 afterwards proves that the new connection
        // is used.
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.fabButton);
        Background.finish();
        assertEquals(1, PlayServicesHost.received("watch1").size());
    }

    @Test
    public void menuAndButtonsOpenTheirScreens() {
        MainActivity activity = launch();
        // Each row gives the class and extra expected for the menu item at the same index in
        // items; a null extra means only the class is checked.
        String[][] expected = {
                {Preferences.class.getName(), null},
                {Intro.class.getName(), "from_overflow"},
                {Help.class.getName(), null},
        };
        int[] items = {R.id.action_settings, R.id.action_intro, R.id.action_help};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // screen its own item started.
            activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertStarted(activity, expected[i][0], expected[i][1]);
        }

        click(activity, R.id.settingsButton);
        assertStarted(activity, Preferences.class.getName(), null);
        click(activity, R.id.shakeHelpButton);
        assertStarted(activity, Intro.class.getName(), "from_shake");
        click(activity, R.id.touchHelpButton);
        assertStarted(activity, Intro.class.getName(), "from_touch");
        click(activity, R.id.getitButton);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The up arrow finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /**
     * Takes the next started intent off the shadow's queue and, when extra is not null, requires
     * that boolean extra to be true.
     */
    private static void assertStarted(Activity activity, String className, String extra) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(className, started.getComponent().getClassName());
        if (extra != null) {
            assertTrue(started.getBooleanExtra(extra, false));
        }
    }
}
