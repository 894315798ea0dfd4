// Stand-in for the ad SDK's identity service (an ad service, not rebuilt): logs what it is handed.
package com.tapsdk.tapad.internal.ionia;

import android.util.Log;
import android.view.MotionEvent;

public final class IoniaIdentityManager {

    private static final String TAG = "IoniaIdentityManager";
    private static final IoniaIdentityManager INSTANCE = new IoniaIdentityManager();

    public static IoniaIdentityManager getInstance() {
        return INSTANCE;
    }

    public void onAdPlaybackShowAsync(String windowKey, String triggerCorrelationId) {
        Log.i(TAG, "show " + windowKey + " " + triggerCorrelationId);
    }

    public void onAdPlaybackCloseAsync(String windowKey, String triggerCorrelationId) {
        Log.i(TAG, "close " + windowKey + " " + triggerCorrelationId);
    }

    public void recordAdClickMarkerAsync(String windowKey, String triggerCorrelationId, int clickMarker) {
        Log.i(TAG, "click " + windowKey + " " + triggerCorrelationId + " " + clickMarker);
    }

    public void recordAdPlaybackMotionEventAsync(String windowKey, String triggerCorrelationId, MotionEvent event) {
        Log.i(TAG, "motion " + windowKey + " " + triggerCorrelationId + " " + event.getActionMasked());
    }
}
