/*
 * Drives the Intro activity through each way it can be opened and checks which pages it shows, how
 * next, back and skip move through them, and when it finishes. open builds a fully set-up activity
 * with an optional boolean extra. shownPage lets pending page changes run, then names the page by
 * the resource its image came from. Each test opens fresh activities, so no page state carries
 * from one case to the next.
 */
package net.ralrazo.sunlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * With null the intent has no extra, which is how the first-run intro is opened; otherwise the
     * named extra is set to true.
     */
    private static Intro open(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Intro.class);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        return Robolectric.buildActivity(Intro.class, intent).setup().get();
    }

    private static String shownPage(Intro intro) {
        // Runs main-looper work scheduled up to one second ahead, so a page change has taken
        // effect before the image is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageView image = (ImageView) intro.getFragmentManager().findFragmentById(R.id.content_wrapper)
                .getView().findViewById(R.id.introImage);
        // Pages are told apart by the drawable's source resource name, such as intro_7, not by
        // comparing images.
        int id = shadowOf(image.getDrawable()).getCreatedFromResId();
        return intro.getResources().getResourceEntryName(id);
    }

    @Test
    public void eachEntryShowsItsOwnPagesAndClosesOnStart() {
        String[] extras = {null, "from_overflow", "from_shake", "from_touch"};
        // Each pair holds the first and last page for the extra at the same index; from_shake, for
        // example, starts on intro_7 and needs two clicks, 7 to 8 and 8 to 9, to reach intro_9.
        int[][] ranges = {{1, 6}, {1, 6}, {7, 9}, {10, 12}};
        for (int i = 0; i < extras.length; i++) {
            Intro intro = open(extras[i]);
            TextView next = (TextView) intro.findViewById(R.id.next);
            assertEquals("intro_" + ranges[i][0], shownPage(intro));
            for (int page = ranges[i][0]; page < ranges[i][1]; page++) {
                next.performClick();
            }
            assertEquals("intro_" + ranges[i][1], shownPage(intro));
            // On the last page the button reads start, and the activity only finishes on the click
            // after that.
            assertEquals("start", next.getText().toString());
            assertFalse(intro.isFinishing());
            next.performClick();
            assertTrue(intro.isFinishing());
        }
    }

    @Test
    public void backStepsOnePageAndClosesOnTheFirst() {
        Intro intro = open("from_touch");
        TextView next = (TextView) intro.findViewById(R.id.next);
        next.performClick();
        next.performClick();
        // Two clicks from intro_10 reach intro_12, so one back lands on intro_11 and the button
        // reads next again.
        intro.onBackPressed();
        assertEquals("intro_11", shownPage(intro));
        assertEquals("next", next.getText().toString());
        intro.onBackPressed();
        assertEquals("intro_10", shownPage(intro));
        assertFalse(intro.isFinishing());
        // Back on the first page of the range closes the activity instead of stepping further.
        intro.onBackPressed();
        assertTrue(intro.isFinishing());

        Intro firstRun = open(null);
        // Skip finishes the first-run intro at once from its first page.
        firstRun.findViewById(R.id.skip).performClick();
        assertTrue(firstRun.isFinishing());
    }
}
