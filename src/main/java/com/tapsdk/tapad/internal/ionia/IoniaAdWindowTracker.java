/*
 * Tracks the playback window of one displayed ad and reports when it opens, when it closes, clicks
 * and touch events to IoniaIdentityManager through its async calls. Banner trackers post a close
 * to the main looper that fires 15 seconds after the last show or interaction. Fullscreen trackers
 * have no handler and close only through onHidden. Every entry point does nothing unless both
 * windowKey and the correlation ID are non-empty, and clicks and touches count only after onShown.
 */
package com.tapsdk.tapad.internal.ionia;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;

/**
 * Lightweight ad-window tracker. Banner windows are closed automatically after an idle timeout;
 * fullscreen windows are closed only when hidden.
 */
public final class IoniaAdWindowTracker {

    public static final long BANNER_WINDOW_IDLE_TIMEOUT_MS = 15_000L;

    private final IoniaIdentityManager identityManager = IoniaIdentityManager.getInstance();
    private final String windowKey;
    private final String triggerCorrelationId;
    private final Handler closeHandler;
    /**
     * A single Runnable instance is kept so removeCallbacks can find and cancel the pending
     * timeout.
     */
    private final Runnable idleCloseRunnable = this::closeWindow;
    private final long idleTimeoutMs;

    private boolean shown;
    private boolean windowOpen;

    public static IoniaAdWindowTracker forBanner(String windowKey, String triggerCorrelationId) {
        return new IoniaAdWindowTracker(windowKey, triggerCorrelationId, BANNER_WINDOW_IDLE_TIMEOUT_MS);
    }

    public static IoniaAdWindowTracker forFullscreen(String windowKey, String triggerCorrelationId) {
        return new IoniaAdWindowTracker(windowKey, triggerCorrelationId, 0L);
    }

    private IoniaAdWindowTracker(
            String windowKey,
            String triggerCorrelationId,
            long idleTimeoutMs) {
        this.windowKey = safe(windowKey);
        this.triggerCorrelationId = safe(triggerCorrelationId);
        this.idleTimeoutMs = idleTimeoutMs;
        // The handler is bound to the main looper, so the idle close always runs on the main
        // thread, whichever thread armed it.
        this.closeHandler = idleTimeoutMs > 0 ? new Handler(Looper.getMainLooper()) : null;
    }

    public synchronized void onShown() {
        // The shown flag makes repeated onShown calls no-ops until onHidden resets it.
        if (shown || !hasServerIdentity()) return;
        shown = true;
        openWindow();
        armIdleClose();
    }

    public synchronized void onDeclaredClick(int clickMarker) {
        if (!shown || !hasServerIdentity()) return;
        // Unlike a touch, a click does not reopen a window closed by the idle timeout; it is still
        // recorded and restarts the timer.
        identityManager.recordAdClickMarkerAsync(
                windowKey, triggerCorrelationId, clickMarker);
        armIdleClose();
    }

    public synchronized void onTouchEvent(MotionEvent event) {
        if (!shown || event == null || !hasServerIdentity()) return;
        // A touch after an idle close reopens the window, because shown stays true until onHidden.
        openWindow();
        identityManager.recordAdPlaybackMotionEventAsync(
                windowKey, triggerCorrelationId, event);
        armIdleClose();
    }

    public synchronized void onHidden() {
        // Returns early when nothing was shown or opened, so a second onHidden reports no second
        // close.
        if (!shown && !windowOpen) return;
        shown = false;
        cancelIdleClose();
        closeWindow();
    }

    private void openWindow() {
        if (windowOpen) return;
        windowOpen = true;
        identityManager.onAdPlaybackShowAsync(windowKey, triggerCorrelationId);
    }

    /**
     * Synchronized because the idle Runnable calls it from the main thread outside the public
     * methods. The windowOpen check makes a second close a no-op.
     */
    private synchronized void closeWindow() {
        cancelIdleClose();
        if (!windowOpen) return;
        windowOpen = false;
        identityManager.onAdPlaybackCloseAsync(
                windowKey, triggerCorrelationId);
    }

    private void armIdleClose() {
        if (closeHandler == null || idleTimeoutMs <= 0) return;
        closeHandler.removeCallbacks(idleCloseRunnable);
        closeHandler.postDelayed(idleCloseRunnable, idleTimeoutMs);
    }

    private void cancelIdleClose() {
        if (closeHandler != null) {
            closeHandler.removeCallbacks(idleCloseRunnable);
        }
    }

    private boolean hasServerIdentity() {
        return !TextUtils.isEmpty(windowKey) && !TextUtils.isEmpty(triggerCorrelationId);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
