/*
 * Checks that TimeTaskHandler removals affect one handler only. removeCallback drops that
 * handler's post of one runnable, and removeCallbacks drops all of its posts, while posts made
 * through another handler still run. Both handlers' posts run when the test advances the main
 * looper by one simulated second.
 */
package com.zennotia.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeTaskHandlerTest {

    @Test
    public void removingLeavesOtherPostsAlone() {
        List<String> ran = new ArrayList<>();
        Runnable tick = () -> ran.add("tick");
        Runnable focus = () -> ran.add("focus");
        Runnable other = () -> ran.add("other");
        TimeTaskHandler handler = new TimeTaskHandler();
        TimeTaskHandler otherHandler = new TimeTaskHandler();
        handler.postDelayed(tick, 1000);
        handler.postDelayed(focus, 1000);
        otherHandler.postDelayed(other, 1000);

        handler.removeCallback(tick);
        // focus was posted through handler, so removing it through otherHandler leaves it in place
        // and it still runs.
        otherHandler.removeCallback(focus);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("focus", "other"), ran);

        handler.postDelayed(tick, 1000);
        otherHandler.postDelayed(other, 1000);
        // Only otherHandler's second post survives, so the list gains just one more "other".
        handler.removeCallbacks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("focus", "other", "other"), ran);
    }
}
