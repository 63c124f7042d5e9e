package net.ralrazo.sunlight;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.PlayServicesHost;
import com.google.android.gms.wearable.MessageEvent;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app's AsyncTasks and main looper to rest, gives each test a fresh host, and plays a
 * watch's message the way Play services hands it on.
 */
final class Background {

    static void freshHost() {
        // The singleton outlives a test, with the receivers of earlier tests' activities.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PlayServicesHost.reset();
    }

    /** A message from the watch, handed to MessageListener; the main looper then runs. */
    static void watchSays(String path) {
        Robolectric.buildService(MessageListener.class).create().get()
                .onMessageReceived(new MessageEvent("watch1", path, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks queued so far to finish their background work. */
    static void awaitTasks() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        latch.await(20, TimeUnit.SECONDS);
    }

    /** Background work, then the main looper, a few rounds deep (a task may start another). */
    static void finish() throws InterruptedException {
        for (int round = 0; round < 4; round++) {
            awaitTasks();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
