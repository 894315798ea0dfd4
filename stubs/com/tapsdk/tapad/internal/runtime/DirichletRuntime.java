// Stand-in for the ad SDK's H5 runtime (an ad service, not rebuilt): logs each callback it is handed.
package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

public final class DirichletRuntime {

    private static final String TAG = "DirichletRuntime";
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    public void triggerCallbackWithCoords(int callbackId, int trigger, int coords) {
        Log.i(TAG, "callback " + callbackId + " trigger " + trigger + " coords " + coords);
    }
}
