/*
 * Holds three pieces of ad-platform state as JSON text in one process-wide instance and mirrors
 * them to a private SharedPreferences file. init loads the saved values from disk, and apply
 * replaces them and writes them back. If apply runs before init, init writes out the in-memory
 * state instead of reading the disk, so the newer state survives. The getters parse the stored
 * text into a new JSONObject on each call, so callers can change the result without touching the
 * stored state.
 */
package com.tapsdk.tapad.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class AdnPlatformStateStore {

    private static final AdnPlatformStateStore INSTANCE = new AdnPlatformStateStore();
    private static final String PREFS_NAME = "tapad_adn_platform_state";
    private static final String KEY_RUNTIME_DELIVERY = "runtime_delivery";
    private static final String KEY_FRAMEWORK_PROFILE = "framework_profile";
    private static final String KEY_IONIA = "ionia";

    private volatile boolean initialized;
    /**
     * Set once apply has run. It makes init save the in-memory values instead of overwriting them
     * with older values from disk.
     */
    private boolean applied;
    /**
     * Volatile so the unsynchronized getters see the latest value written by init or apply; the
     * defaults stand until one of them runs.
     */
    private volatile String runtimeDelivery = "{}";
    private volatile String frameworkProfile = "";
    private volatile String ionia = "{}";
    private SharedPreferences prefs;

    private AdnPlatformStateStore() {
    }

    public static AdnPlatformStateStore get() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Only the first call with a non-null context loads from disk, or writes out state applied
        // before it. Later calls are ignored.
        if (initialized || context == null) return;
        Context appContext = context.getApplicationContext();
        // Uses the passed context when getApplicationContext returns null, so the file is still
        // opened.
        SharedPreferences store = (appContext != null ? appContext : context)
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs = store;
        if (applied) {
            store.edit()
                    .putString(KEY_RUNTIME_DELIVERY, runtimeDelivery)
                    .putString(KEY_FRAMEWORK_PROFILE, frameworkProfile)
                    .putString(KEY_IONIA, ionia)
                    .apply();
            initialized = true;
            return;
        }
        // A stored value that is not a valid JSON object (for example, a corrupted string) is
        // replaced with "{}".
        runtimeDelivery = validObject(store.getString(KEY_RUNTIME_DELIVERY, "{}"));
        frameworkProfile = safe(store.getString(KEY_FRAMEWORK_PROFILE, ""));
        ionia = validObject(store.getString(KEY_IONIA, "{}"));
        initialized = true;
    }

    public synchronized void apply(JSONObject state) {
        if (state == null) return;
        // optJSONObject gives null when the key is missing or holds a non-object, so a string or
        // array here is stored as "{}".
        JSONObject delivery = state.optJSONObject(KEY_RUNTIME_DELIVERY);
        runtimeDelivery = delivery == null ? "{}" : delivery.toString();
        frameworkProfile = state.optString(KEY_FRAMEWORK_PROFILE, "");
        JSONObject io = state.optJSONObject(KEY_IONIA);
        ionia = io == null ? "{}" : io.toString();
        applied = true;
        // If init has not run yet, prefs is null and the new state is kept in memory until init
        // writes it out.
        SharedPreferences store = prefs;
        if (store != null) {
            store.edit()
                    .putString(KEY_RUNTIME_DELIVERY, runtimeDelivery)
                    .putString(KEY_FRAMEWORK_PROFILE, frameworkProfile)
                    .putString(KEY_IONIA, ionia)
                    .apply();
        }
    }

    /**
     * Since init and apply store only serialized objects, the catch covers only unexpected text;
     * it yields an empty object.
     */
    public JSONObject runtimeDelivery() {
        try {
            return new JSONObject(runtimeDelivery);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    public String frameworkProfile() {
        return frameworkProfile;
    }

    public JSONObject ioniaState() {
        try {
            return new JSONObject(ionia);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Round-trips the text through JSONObject to get a canonical form; null becomes "", which
     * fails to parse and gives "{}".
     */
    private static String validObject(String value) {
        try {
            return new JSONObject(safe(value)).toString();
        } catch (Throwable t) {
            return "{}";
        }
    }
}
