/*
 * Drives IoniaAdWindowTracker with fake main-looper time and reads what it forwarded from the
 * identity manager's log lines. A banner window closes fifteen seconds after its last touch and
 * reopens on the next touch. A fullscreen window closes only on onHidden. Nothing is sent when the
 * window key is empty or the correlation id is null.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IoniaAdWindowTrackerTest {

    private static List<String> sent() {
        return ShadowLog.getLogsForTag("IoniaIdentityManager").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static void wait(int seconds) {
        // Advances the main looper's clock, so posted timeouts fire without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static MotionEvent touch() {
        // ACTION_DOWN, whose masked action 0 appears at the end of motion lines.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
    }

    @Test
    public void bannerWindowClosesFifteenSecondsAfterLastActivity() {
        IoniaAdWindowTracker tracker = IoniaAdWindowTracker.forBanner("w", "c");
        tracker.onShown();
        tracker.onDeclaredClick(3);
        wait(10);
        tracker.onTouchEvent(touch());
        // At 24 seconds the window is still open, because the touch at 10 seconds restarted the
        // fifteen-second timer.
        wait(14);
        assertEquals(Arrays.asList("show w c", "click w c 3", "motion w c 0"), sent());
        wait(1);
        assertEquals("close w c", sent().get(3));
        tracker.onTouchEvent(touch());
        // A touch on a closed window first reopens it with show, then forwards the motion.
        assertEquals(Arrays.asList("show w c", "motion w c 0"), sent().subList(4, 6));
    }

    @Test
    public void fullscreenWindowClosesOnlyWhenHidden() {
        IoniaAdWindowTracker tracker = IoniaAdWindowTracker.forFullscreen("w", "c");
        tracker.onShown();
        wait(60);
        assertEquals(Arrays.asList("show w c"), sent());
        tracker.onHidden();
        assertEquals(Arrays.asList("show w c", "close w c"), sent());
    }

    @Test
    public void sendsNothingWithoutBothIds() {
        IoniaAdWindowTracker.forBanner("", "c").onShown();
        IoniaAdWindowTracker tracker = IoniaAdWindowTracker.forFullscreen("w", null);
        tracker.onShown();
        tracker.onTouchEvent(touch());
        assertEquals(Collections.emptyList(), sent());
    }
}
