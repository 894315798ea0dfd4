/*
 * Exposes rewarded video ads to a WebView page: page script calls the JavascriptInterface methods,
 * which hand the work to the main looper, and results return to the page as calls on
 * window.__dirichletAd. A load resets all ad state, bumps a generation counter and asks the ad SDK
 * for an ad; listener callbacks from older loads are dropped. When the ad arrives, markLoaded
 * records it, tells the page, and shows it if showFor is waiting on the same space ID, either at
 * once when cached or after a 2.5 s fallback. attach must be called before results can reach the
 * page, since eval drops scripts while no WebView is set.
 */
package com.solradex.touhenteng;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapRewardVideoAd;

/**
 * 激励视频 JSBridge，结果通过 window.__dirichletAd 回调给页面。
 */
public class DirichletRewardedBridge {

    private static final String TAG = "DirichletAD";
    /**
     * Delay after the first load callback before showing anyway when the cached callback has not
     * come.
     */
    private static final long SHOW_AFTER_LOAD_FALLBACK_MS = 2500L;

    private final Activity activity;
    /**
     * JavascriptInterface methods run on a WebView background thread, so they post their work here
     * to keep SDK and WebView calls on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private WebView webView;
    private TapAdNative tapAdNative;
    /**
     * These fields are volatile because isAdReady reads them from the JavaScript thread while the
     * main thread writes them.
     */
    private volatile TapRewardVideoAd rewardAd;
    private volatile boolean rewardVerified;
    private volatile boolean loaded;
    private volatile boolean cached;
    private volatile String loadedSpaceId = "";
    private volatile String currentSpaceId = "";
    /**
     * Space ID of a showFor request waiting for its ad; empty means no show is pending.
     */
    private volatile String pendingShowSpaceId = "";
    private volatile int loadGeneration;
    private Runnable showAfterLoadFallback;

    public DirichletRewardedBridge(Activity activity) {
        this.activity = activity;
    }

    public void attach(WebView webView) {
        this.webView = webView;
    }

    /** 奖励位标识 → 广告位ID */
    @JavascriptInterface
    public String getSpaceId(String adId) {
        // A null or unknown key gives an empty ID, which showFor then reports to the page as error
        // 103003.
        if (adId == null) return "";
        switch (adId) {
            case "hoe": return BuildConfig.DIRICHLET_HOE_SPACE_ID;
            case "spirit": return BuildConfig.DIRICHLET_SPIRIT_SPACE_ID;
            // Both keys map to the same space ID.
            case "hand_coin":
            case "coin": return BuildConfig.DIRICHLET_HAND_COIN_SPACE_ID;
            case "skill_refresh": return BuildConfig.DIRICHLET_SKILL_REFRESH_SPACE_ID;
            case "stamina": return BuildConfig.DIRICHLET_STAMINA_SPACE_ID;
            case "revive": return BuildConfig.DIRICHLET_REVIVE_SPACE_ID;
            case "xumingdan": return BuildConfig.DIRICHLET_XUMINGDAN_SPACE_ID;
            case "treasury": return BuildConfig.DIRICHLET_TREASURY_SPACE_ID;
            case "double_coin": return BuildConfig.DIRICHLET_DOUBLE_COIN_SPACE_ID;
            default: return "";
        }
    }

    @JavascriptInterface
    public boolean isSdkReady() {
        return WukongApp.isAdSdkReady();
    }

    @JavascriptInterface
    public boolean isAdReady() {
        // Becomes true on the first load callback, before the video is cached, so a show may still
        // wait.
        return loaded && rewardAd != null;
    }

    @JavascriptInterface
    public void load(String spaceId, String rewardName, String amount) {
        main.post(() -> loadOnMain(spaceId, rewardName, amount));
    }

    @JavascriptInterface
    public void show() {
        main.post(this::showOnMain);
    }

    /** 按广告位ID加载并展示 */
    @JavascriptInterface
    public void showFor(String spaceId) {
        // The ID is trimmed on the calling thread so the posted task and the loaded ID compare
        // equal.
        final String sid = spaceId == null ? "" : spaceId.trim();
        main.post(() -> showForOnMain(sid));
    }

    private void showForOnMain(String sid) {
        if (TextUtils.isEmpty(sid)) {
            notifyError(103003, "广告位ID为空");
            return;
        }
        // Set before any loading so markLoaded can start the show when the ad for this ID arrives.
        pendingShowSpaceId = sid;
        // An ad already loaded for the same space is reused rather than fetched again.
        if (loaded && rewardAd != null && sid.equals(loadedSpaceId)) {
            if (cached) {
                pendingShowSpaceId = "";
                showOnMain();
            } else {
                Log.d(TAG, "广告已加载、等待缓存后展示 spaceId=" + sid);
                scheduleShowAfterLoadFallback();
            }
            return;
        }
        // The amount goes through a string because loadOnMain parses it, e.g. the stamina space
        // gives 10, passed as "10" and parsed back to 10.
        loadOnMain(sid, rewardNameFor(sid), String.valueOf(rewardAmountFor(sid)));
    }

    /**
     * Checks run in order and the first match wins, so if two configured IDs were equal the
     * earlier name would be used.
     */
    private String rewardNameFor(String sid) {
        if (sid.equals(BuildConfig.DIRICHLET_STAMINA_SPACE_ID)) return "修为";
        if (sid.equals(BuildConfig.DIRICHLET_TREASURY_SPACE_ID)) return "藏宝阁奖励";
        if (sid.equals(BuildConfig.DIRICHLET_XUMINGDAN_SPACE_ID)) return "续命丹";
        if (sid.equals(BuildConfig.DIRICHLET_SPIRIT_SPACE_ID)) return "灵芝";
        if (sid.equals(BuildConfig.DIRICHLET_DOUBLE_COIN_SPACE_ID)) return "双倍元宝";
        if (sid.equals(BuildConfig.DIRICHLET_HAND_COIN_SPACE_ID)) return "元宝";
        if (sid.equals(BuildConfig.DIRICHLET_HOE_SPACE_ID)) return "锄子";
        if (sid.equals(BuildConfig.DIRICHLET_SKILL_REFRESH_SPACE_ID)) return "换一批技能";
        if (sid.equals(BuildConfig.DIRICHLET_REVIVE_SPACE_ID)) return "复活";
        return "游戏奖励";
    }

    private int rewardAmountFor(String sid) {
        if (sid.equals(BuildConfig.DIRICHLET_STAMINA_SPACE_ID)) return 10;
        if (sid.equals(BuildConfig.DIRICHLET_SPIRIT_SPACE_ID)) return 50;
        if (sid.equals(BuildConfig.DIRICHLET_HAND_COIN_SPACE_ID)) return 100;
        return 1;
    }

    private void loadOnMain(String spaceId, String rewardName, String amount) {
        // Recorded before the SDK check so an error raised below is reported against this space
        // ID.
        if (!TextUtils.isEmpty(spaceId)) {
            currentSpaceId = spaceId.trim();
        }
        if (!WukongApp.isAdSdkReady()) {
            notifyError(100004, "SDK未初始化");
            return;
        }

        // Example: spaceId "abc" fails the parse and reports 103003, while an amount "x" or an
        // empty amount falls back to 1.
        long space;
        int amt;
        if (TextUtils.isEmpty(spaceId)) {
            notifyError(103003, "广告位ID为空");
            return;
        }
        try {
            space = Long.parseLong(spaceId.trim());
        } catch (NumberFormatException e) {
            notifyError(103003, "广告位ID无效");
            return;
        }
        try {
            amt = TextUtils.isEmpty(amount) ? 1 : Integer.parseInt(amount.trim());
        } catch (NumberFormatException e) {
            amt = 1;
        }

        // Any older ad, pending fallback and flags are discarded so isAdReady and markLoaded only
        // see the new request.
        cancelShowAfterLoadFallback();
        rewardAd = null;
        rewardVerified = false;
        loaded = false;
        cached = false;
        currentSpaceId = spaceId.trim();
        loadedSpaceId = "";
        // Callbacks from an older load are ignored, so its ad never stands in for this request.
        final int generation = ++loadGeneration;
        // Created once on first load and reused for later loads.
        if (tapAdNative == null) {
            tapAdNative = TapAdManager.get().createAdNative(activity);
        }

        Log.i(TAG, "开始加载激励视频 mediaId=YOUR_MEDIA_ID spaceId=" + currentSpaceId);
        AdRequest request = new AdRequest.Builder()
                .withSpaceId(space)
                .withRewardName(TextUtils.isEmpty(rewardName) ? "游戏奖励" : rewardName)
                .withRewardAmount(amt)
                .build();

        tapAdNative.loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Each callback compares its captured generation with the current one, so a late
                // reply to a replaced load has no effect.
                if (generation != loadGeneration) return;
                Log.e(TAG, "激励视频加载失败 code=" + code + " message=" + message + " spaceId=" + currentSpaceId);
                notifyError(code, message);
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                if (generation != loadGeneration) return;
                Log.d(TAG, "激励视频 onRewardVideoAdLoad spaceId=" + currentSpaceId);
                markLoaded(ad, false);
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
                if (generation != loadGeneration) return;
                Log.d(TAG, "激励视频 onRewardVideoCached spaceId=" + currentSpaceId);
                markLoaded(ad, true);
            }
        });
    }

    /**
     * Called up to twice per load, first when loaded and then when cached. Example: load gives
     * loaded=true, _onLoad and, if a show is pending, a scheduled fallback; cached then sets
     * cached=true, cancels the fallback and shows.
     */
    private void markLoaded(TapRewardVideoAd ad, boolean isCached) {
        if (ad == null) {
            notifyError(104006, "广告未就绪");
            return;
        }
        rewardAd = ad;
        if (isCached) {
            cached = true;
        }
        // _onLoad fires only on the first callback of a load, so the page hears of each ad once.
        if (!loaded) {
            loaded = true;
            loadedSpaceId = currentSpaceId;
            eval("window.__dirichletAd&&window.__dirichletAd._onLoad('" + esc(loadedSpaceId) + "')");
        } else if (isCached) {
            loadedSpaceId = currentSpaceId;
        }
        // A pending show only starts when it is for the space that actually loaded; otherwise it
        // keeps waiting.
        if (!pendingShowSpaceId.isEmpty() && pendingShowSpaceId.equals(loadedSpaceId)) {
            if (cached || isCached) {
                pendingShowSpaceId = "";
                cancelShowAfterLoadFallback();
                showOnMain();
            } else {
                scheduleShowAfterLoadFallback();
            }
        }
    }

    /** 已加载但迟迟未缓存时，超时后直接展示 */
    private void scheduleShowAfterLoadFallback() {
        cancelShowAfterLoadFallback();
        // The runnable checks the state again when it fires, since within 2.5 s the ad may have
        // closed, failed or been replaced by a load for another space.
        showAfterLoadFallback = () -> {
            showAfterLoadFallback = null;
            if (pendingShowSpaceId.isEmpty() || !loaded || rewardAd == null
                    || !pendingShowSpaceId.equals(loadedSpaceId)) {
                return;
            }
            Log.w(TAG, "等待缓存超时，改为直接展示 spaceId=" + loadedSpaceId);
            pendingShowSpaceId = "";
            showOnMain();
        };
        main.postDelayed(showAfterLoadFallback, SHOW_AFTER_LOAD_FALLBACK_MS);
    }

    /**
     * Removes the posted runnable so a stale fallback cannot show an ad later.
     */
    private void cancelShowAfterLoadFallback() {
        if (showAfterLoadFallback != null) {
            main.removeCallbacks(showAfterLoadFallback);
            showAfterLoadFallback = null;
        }
    }

    private void showOnMain() {
        // A local copy is taken because the field can be cleared by onAdClose or a new load.
        TapRewardVideoAd ad = rewardAd;
        if (ad == null) {
            notifyError(104006, "广告未就绪");
            return;
        }
        // Reset for each show so a reward from an earlier ad is not reported for this one.
        rewardVerified = false;
        ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频 onAdShow");
                WukongApp.logAdShow(loadedSpaceId);
                eval("window.__dirichletAd&&window.__dirichletAd._onShow('" + esc(loadedSpaceId) + "')");
            }

            @Override
            public void onAdClick(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频 onAdClick");
            }

            @Override
            public void onAdClose(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频 onAdClose verify=" + rewardVerified);
                // notifyClose builds its script from loadedSpaceId, so it must run before the
                // field is cleared below.
                notifyClose(rewardVerified);
                // Clearing the ad after close means another show needs a new load, because
                // showOnMain would otherwise report 104006.
                rewardAd = null;
                loaded = false;
                cached = false;
                loadedSpaceId = "";
                currentSpaceId = "";
            }

            @Override
            public void onVideoComplete(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频 onVideoComplete");
            }

            @Override
            public void onVideoError(TapRewardVideoAd ad) {
                Log.e(TAG, "激励视频 onVideoError");
                notifyError(106003, "视频加载失败");
            }

            @Override
            public void onRewardVerify(TapRewardVideoAd ad, boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                Log.d(TAG, "激励视频 onRewardVerify verify=" + rewardVerify + " code=" + code + " msg=" + msg);
                // Only a positive verify sets the flag; a later false callback leaves an earlier
                // true in place.
                if (rewardVerify) {
                    rewardVerified = true;
                }
            }

            @Override
            public void onSkippedVideo(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频 onSkippedVideo");
            }

            @Override
            public void onAdValidShow(TapRewardVideoAd ad) {
                Log.d(TAG, "激励视频 onAdValidShow");
            }
        });
        // A throwing show is reported to the page as 104001, using the exception message when
        // there is one.
        try {
            ad.showRewardVideoAd(activity);
        } catch (Exception e) {
            Log.e(TAG, "激励视频展示失败", e);
            notifyError(104001, e.getMessage() == null ? "展示失败" : e.getMessage());
        }
    }

    /**
     * Any error also drops the pending show and its fallback, so a failed request never shows an
     * ad later.
     */
    private void notifyError(int code, String msg) {
        cancelShowAfterLoadFallback();
        // The page gets the most specific ID known: the current load, then the waiting show, then
        // the loaded ad.
        String sid = !currentSpaceId.isEmpty() ? currentSpaceId
                : (!pendingShowSpaceId.isEmpty() ? pendingShowSpaceId : loadedSpaceId);
        pendingShowSpaceId = "";
        String text = msg == null ? "" : msg;
        Log.e(TAG, "notifyError code=" + code + " msg=" + text + " spaceId=" + sid);
        eval("window.__dirichletAd&&window.__dirichletAd._onError('" + esc(sid) + "'," + code + ",'" + esc(text) + "')");
    }

    private void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private void notifyClose(boolean completed) {
        eval("window.__dirichletAd&&window.__dirichletAd._onClose('" + esc(loadedSpaceId) + "'," + (completed ? "true" : "false") + ")");
    }

    /**
     * Always posted, so callbacks from any thread reach the WebView on the main thread; scripts
     * are dropped while no WebView is attached.
     */
    private void eval(final String js) {
        main.post(() -> {
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled; for
     * example a'b becomes a\'b, and a newline becomes a space, keeping the single-quoted
     * JavaScript literal on one line.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", "");
    }
}
