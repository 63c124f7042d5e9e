/*
 * Shows two transparent touch zones over other apps, left and right, and turns a released touch on
 * either zone into a local broadcast asking for the previous or next screen. onCreate builds both
 * buttons, sizes them from the display metrics and adds only the zones enabled in the default
 * shared preferences. onDestroy removes whatever was added.
 */
package net.ralrazo.sunlight;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class Overlay extends Service {

    private Button prevButton;
    private Button nextButton;
    private WindowManager windowManager;

    /**
     * Returning null means clients cannot bind, so the service works only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        prevButton = new Button(this);
        nextButton = new Button(this);
        // Alpha 00 makes the buttons invisible while they still take touches.
        prevButton.setBackgroundColor(Color.parseColor("#00ffffff"));
        nextButton.setBackgroundColor(Color.parseColor("#00ffffff"));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // For a 1080x1920 screen this gives x=54, y=96, width 270-54=216 and height 540-54=486;
        // the height is derived from screen width, not screen height.
        params.x = (int) (screenWidth/20);
        params.y = (int) (screenHeight/20);
        params.width = (int) (screenWidth/4)-(int) (screenWidth/20);
        params.height = (int) (screenWidth/2)-(int) (screenWidth/20);
        // The left zone is off unless the preference is set, while the right zone below defaults
        // to on.
        if (sharedPref.getBoolean("TOUCH_LEFT", false)) {
            windowManager.addView(prevButton, params);
        }

        params.gravity = Gravity.TOP | Gravity.LEFT;
        // The right zone keeps the width, height and y of the left zone; with a 1080-wide screen
        // its x is 1080-270=810, so its right edge sits at 1026.
        params.x = (int) screenWidth-(int) (screenWidth/4);
        params.y = (int) (screenHeight/20);
        if (sharedPref.getBoolean("TOUCH_RIGHT", true)) {
            windowManager.addView(nextButton, params);
        }

        prevButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Consuming ACTION_DOWN is needed for the view to keep receiving the rest of
                    // the gesture, including ACTION_UP.
                    case MotionEvent.ACTION_DOWN:
                    {
                        return true;
                    }
                    // The broadcast fires on release, so a touch held or dragged sends nothing
                    // until the finger lifts.
                    case MotionEvent.ACTION_UP:
                    {
                        Intent updateView = new Intent("net.ralrazo.sunlight.PREV_SCREEN");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateView);
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        return true;
                    }
                    default: return false;
                }
            }
        });

        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // The receiver must listen for this exact action string via
                        // LocalBroadcastManager.
                        Intent updateView = new Intent("net.ralrazo.sunlight.NEXT_SCREEN");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateView);
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        return true;
                    }
                    default: return false;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A button is created even when its zone is disabled, so removeView can throw
        // IllegalArgumentException for a view never added; that case is ignored.
        if (prevButton != null) {
            try {
                windowManager.removeView(prevButton);
            } catch (IllegalArgumentException ignored) {}
        }
        if (nextButton != null) {
            try {
                windowManager.removeView(nextButton);
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
