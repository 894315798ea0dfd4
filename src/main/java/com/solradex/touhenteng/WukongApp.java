/*
 * Starts the ad SDK when the process starts, passing media credentials from BuildConfig, and keeps
 * the init result in a static flag that isAdSdkReady reads. logAdShow writes one log line per ad
 * show.
 */
package com.solradex.touhenteng;

import android.app.Application;
import android.util.Log;

import com.tapsdk.tapad.TapAdManager;

/**
 * 初始化广告 SDK，并记录每次广告展示。
 */
public class WukongApp extends Application {

    private static final String TAG = "WukongApp";
    /**
     * Volatile so the value written by the init callback is visible to readers on other threads.
     * It is false until onSuccess runs and is set back to false on failure.
     */
    private static volatile boolean adSdkReady;

    @Override
    public void onCreate() {
        super.onCreate();
        TapAdManager.get().init(this, BuildConfig.DIRICHLET_MEDIA_ID, BuildConfig.DIRICHLET_MEDIA_KEY,
                BuildConfig.DIRICHLET_MEDIA_NAME, BuildConfig.DIRICHLET_DEBUG,
                new TapAdManager.InitCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "广告SDK初始化成功");
                        adSdkReady = true;
                    }

                    @Override
                    public void onFail(int code, String message) {
                        Log.e(TAG, "广告SDK初始化失败 code=" + code + " message=" + message);
                        adSdkReady = false;
                    }
                });
    }

    public static boolean isAdSdkReady() {
        return adSdkReady;
    }

    public static void logAdShow(String spaceId) {
        Log.i(TAG, "广告展示 spaceId=" + spaceId);
    }
}
