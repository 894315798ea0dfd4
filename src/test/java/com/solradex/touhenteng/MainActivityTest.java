/*
 * Launches the app through its launcher intent under Robolectric, pulls out the WebView and the
 * JavaScript bridge it was given, and checks the scripts the bridge hands back to the page. Each
 * test calls bridge methods directly, then drains the main looper through pageCalls, so its
 * assertions see the ordered sequence of _onLoad, _onShow, _onClose and _onError calls.
 */
package com.solradex.touhenteng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the app as Android does and drives the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Activity activity;
    private WebView webView;
    private DirichletRewardedBridge bridge;

    @Before
    public void startApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the activity from the launch intent, rather than naming MainActivity, also
        // checks that the manifest declares it as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The activity sets the WebView itself as its content, so it is child 0 of the content
        // frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (DirichletRewardedBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        // Drains anything queued during startup, so pageCalls in each test sees only the tasks
        // that test causes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts the page is handed, in order, as the main looper runs. */
    private List<String> pageCalls() {
        List<String> out = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // Runs tasks one at a time and checks after each, because several callbacks can be posted
        // before the looper drains. A script identical to the one before it is dropped, so a
        // repeated call shows only once.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && !js.equals(last)) {
                // Strips the guard prefix so assertions read like _onLoad('1065376').
                out.add(js.replace("window.__dirichletAd&&window.__dirichletAd.", ""));
                last = js;
            }
        }
        return out;
    }

    @Test
    public void startsTheApp() throws Exception {
        assertTrue(activity.getApplication() instanceof WukongApp);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        activity.getAssets().open("index.html").close();
        // True because the stubbed SDK init calls onSuccess synchronously during
        // Application.onCreate.
        assertTrue(bridge.isSdkReady());
    }

    @Test
    public void mapsRewardKeysToSpaces() {
        assertEquals("1065376", bridge.getSpaceId("hoe"));
        assertEquals("1065378", bridge.getSpaceId("hand_coin"));
        assertEquals("1065378", bridge.getSpaceId("coin"));
        // An unknown key and a null key both map to the empty string rather than throwing.
        assertEquals("", bridge.getSpaceId("gold"));
        assertEquals("", bridge.getSpaceId(null));
    }

    @Test
    public void loadsThenShows() {
        bridge.load("1065376", "锄子", "1");
        assertEquals(Arrays.asList("_onLoad('1065376')"), pageCalls());
        assertTrue(bridge.isAdReady());
        bridge.show();
        assertEquals(Arrays.asList("_onShow('1065376')", "_onClose('1065376',true)"), pageCalls());
        // After a show the bridge no longer reports an ad as ready, so each load serves one show.
        assertFalse(bridge.isAdReady());
        assertTrue(ShadowLog.getLogsForTag("WukongApp").stream().anyMatch(l -> l.msg.endsWith("spaceId=1065376")));
    }

    @Test
    public void showForLoadsAndShows() {
        bridge.showFor(bridge.getSpaceId("stamina"));
        assertEquals(Arrays.asList("_onLoad('1065365')", "_onShow('1065365')", "_onClose('1065365',true)"),
                pageCalls());
        // A second tap before the first load calls back shows the second space's ad alone.
        bridge.showFor(bridge.getSpaceId("spirit"));
        bridge.showFor(bridge.getSpaceId("coin"));
        assertEquals(Arrays.asList("_onLoad('1065378')", "_onShow('1065378')", "_onClose('1065378',true)"),
                pageCalls());
    }

    @Test
    public void reportsBadIdsAndEmptyShows() {
        bridge.showFor("");
        assertEquals(Arrays.asList("_onError('',103003,'广告位ID为空')"), pageCalls());
        bridge.load("abc", "", "");
        assertEquals(Arrays.asList("_onError('abc',103003,'广告位ID无效')"), pageCalls());
        bridge.show();
        // The not-ready error carries the last requested id, abc, even though the load of that id
        // failed.
        assertEquals(Arrays.asList("_onError('abc',104006,'广告未就绪')"), pageCalls());
    }
}
