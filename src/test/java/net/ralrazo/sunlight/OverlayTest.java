/*
 * Checks that the Overlay service places touch zones through the window manager when it is
 * created, one by default and two once TOUCH_LEFT is set, that tapping a zone broadcasts
 * PREV_SCREEN or NEXT_SCREEN locally, and that destroying the service removes its zones. zones
 * reads the views added through the shadow window manager, and tap sends a short touch and then
 * runs the main looper so the broadcast arrives.
 */
package net.ralrazo.sunlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /**
     * Returns the views currently added through the application's window manager.
     */
    private static List<View> zones() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    private static void tap(View zone) {
        // A down and an up at the same point 50 ms apart form a short tap.
        long now = SystemClock.uptimeMillis();
        zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchZonesTurnScreensUntilTheServiceIsDestroyed() {
        // Gives a new local broadcast manager, so the receiver below hears only this test's turns.
        Background.freshHost();
        Application app = RuntimeEnvironment.getApplication();
        final List<String> turns = new ArrayList<>();
        IntentFilter filter = new IntentFilter("net.ralrazo.sunlight.PREV_SCREEN");
        filter.addAction("net.ralrazo.sunlight.NEXT_SCREEN");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                turns.add(intent.getAction());
            }
        }, filter);

        ServiceController<Overlay> rightOnly = Robolectric.buildService(Overlay.class).create();
        // With TOUCH_LEFT unset there is one zone, and it turns to the next screen.
        assertEquals(1, zones().size());
        tap(zones().get(0));
        assertEquals("net.ralrazo.sunlight.NEXT_SCREEN", turns.get(0));
        rightOnly.destroy();
        // Destroying the service removes its zone, so the second service starts from an empty
        // list.
        assertTrue(zones().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TOUCH_LEFT", true).commit();
        ServiceController<Overlay> both = Robolectric.buildService(Overlay.class).create();
        assertEquals(2, zones().size());
        // With both zones, the first one added turns back; its turn is at index 1 because the
        // earlier tap filled index 0.
        tap(zones().get(0));
        assertEquals("net.ralrazo.sunlight.PREV_SCREEN", turns.get(1));
        both.destroy();
        assertTrue(zones().isEmpty());
    }
}
