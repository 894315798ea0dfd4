// Stand-in for the ad SDK's entry point (an ad service, not rebuilt): init always succeeds.
package com.tapsdk.tapad;

import android.content.Context;

public final class TapAdManager {

    public interface InitCallback {
        void onSuccess();

        void onFail(int code, String message);
    }

    private static final TapAdManager INSTANCE = new TapAdManager();

    public static TapAdManager get() {
        return INSTANCE;
    }

    public void init(Context context, long mediaId, String mediaKey, String mediaName,
                     boolean debug, InitCallback callback) {
        callback.onSuccess();
    }

    public TapAdNative createAdNative(Context context) {
        return new TapAdNative();
    }
}
