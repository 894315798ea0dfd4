/*
 * Holds immutable settings for the identity module, usually created from a platform subscription
 * JSON through fromPlatformState and completed with device identifiers by withDeviceIds. It turns
 * those settings into a binary init frame and enrichment input frames with Codec.Writer, and into
 * a JSON body for resolve requests. Bit 0 of signalMask decides whether the OAID fields appear in
 * the enrichment and resolve output. Changes never modify an instance; they rebuild a new one
 * through Builder, copying every field.
 */
package com.tapsdk.tapad.internal.ionia;

import org.json.JSONException;
import org.json.JSONObject;

final class IoniaIdentityConfig {

    static final String DEFAULT_BASE_URL = "https://adx.api-host.example/sdk-api/";
    static final String DEFAULT_RESOLVE_PATH = "base_info/v1/resolve";
    static final String DEFAULT_ENRICH_PATH = "base_info/v1/enrich";
    static final String DEFAULT_ASSET_PATH = "dirichlet/security/ionia_v1.dat";
    static final String DEFAULT_MODULE_NAME = "ionia_security";

    /**
     * Bit positions within signalMask; this class tests only SIGNAL_BIT_OAID itself.
     */
    static final int SIGNAL_BIT_OAID = 0;
    static final int SIGNAL_BIT_CANVAS_FP = 20;
    static final int SIGNAL_BIT_INSTALLED_APPS = 21;
    static final int SIGNAL_BIT_SENSOR_SUMMARY = 22;
    static final int SIGNAL_BIT_CAMERA_SUMMARY = 23;
    static final int SIGNAL_BIT_KEY_ATTESTATION = 24;
    static final int SIGNAL_BIT_FS_TIME = 25;
    static final int SIGNAL_BIT_FS_ID = 26;
    static final int SIGNAL_BIT_DISPLAY_UNIQUE_ID = 27;
    static final int SIGNAL_BIT_SELF_PATH = 28;
    static final int SIGNAL_BIT_SCREEN_LOCK = 29;
    static final int SIGNAL_BIT_BATTERY = 30;
    static final int SIGNAL_MASK_HIGHEST_BIT = SIGNAL_BIT_BATTERY;
    /**
     * (1L << 31) - 1 = 0x7FFFFFFF sets bits 0 through 30, so every listed signal is on by default.
     */
    static final long DEFAULT_SIGNAL_MASK = (1L << (SIGNAL_MASK_HIGHEST_BIT + 1)) - 1L;

    final String sdkVersion;
    final String gitCommit;
    final String mediaId;
    final String oaid;
    final String oaidStatus;
    final String installId;
    final String adnId;
    final String baseUrl;
    final String resolvePath;
    final String enrichPath;
    final String assetPath;
    final String moduleName;
    final boolean enabled;
    final boolean resolveEnabled;
    final boolean enrichEnabled;
    final boolean providerTouchEnabled;
    final boolean providerSensorWindowEnabled;
    final boolean providerClickMarkerEnabled;
    final long signalMask;

    /**
     * Null strings become "". The URL, path and module fields also fall back to their defaults
     * when empty, so they are never blank here.
     */
    private IoniaIdentityConfig(Builder builder) {
        this.sdkVersion = safe(builder.sdkVersion);
        this.gitCommit = safe(builder.gitCommit);
        this.mediaId = safe(builder.mediaId);
        this.oaid = safe(builder.oaid);
        this.oaidStatus = safe(builder.oaidStatus);
        this.installId = safe(builder.installId);
        this.adnId = safe(builder.adnId);
        this.baseUrl = nonEmpty(builder.baseUrl, DEFAULT_BASE_URL);
        this.resolvePath = nonEmpty(builder.resolvePath, DEFAULT_RESOLVE_PATH);
        this.enrichPath = nonEmpty(builder.enrichPath, DEFAULT_ENRICH_PATH);
        this.assetPath = nonEmpty(builder.assetPath, DEFAULT_ASSET_PATH);
        this.moduleName = nonEmpty(builder.moduleName, DEFAULT_MODULE_NAME);
        this.enabled = builder.enabled;
        this.resolveEnabled = builder.resolveEnabled;
        this.enrichEnabled = builder.enrichEnabled;
        this.providerTouchEnabled = builder.providerTouchEnabled;
        this.providerSensorWindowEnabled = builder.providerSensorWindowEnabled;
        this.providerClickMarkerEnabled = builder.providerClickMarkerEnabled;
        this.signalMask = builder.signalMask;
    }

    /**
     * A missing subscription turns off the enabled, resolve, enrich and touch flags, while the
     * sensor-window and click-marker flags default to on. The device identifier fields stay empty
     * until withDeviceIds, and sdkKey becomes the media ID in decimal.
     */
    public static IoniaIdentityConfig fromPlatformState(long sdkKey, JSONObject subscription) {
        if (subscription == null) subscription = new JSONObject();
        return new Builder()
                .enabled(subscription.optBoolean("enabled", false))
                .resolveEnabled(subscription.optBoolean("resolve_enabled", false))
                .enrichEnabled(subscription.optBoolean("enrich_enabled", false))
                .providerTouchEnabled(subscription.optBoolean("provider_touch_enabled", false))
                .providerSensorWindowEnabled(
                        subscription.optBoolean("provider_sensor_window_enabled", true))
                .providerClickMarkerEnabled(
                        subscription.optBoolean("provider_click_marker_enabled", true))
                .baseUrl(configuredString(subscription, "base_url", DEFAULT_BASE_URL))
                .resolvePath(configuredString(subscription, "resolve_path", DEFAULT_RESOLVE_PATH))
                .enrichPath(configuredString(subscription, "enrich_path", DEFAULT_ENRICH_PATH))
                .assetPath(configuredString(subscription, "asset_path", DEFAULT_ASSET_PATH))
                .moduleName(configuredString(subscription, "module_name", DEFAULT_MODULE_NAME))
                .signalMask(subscription.optLong("signal_mask", DEFAULT_SIGNAL_MASK))
                .sdkVersion("5.2.1.5")
                .gitCommit("dc03494fa")
                .mediaId(String.valueOf(sdkKey))
                .build();
    }

    /**
     * Unlike nonEmpty, whitespace-only values also fall back to the default; a value that is used
     * is kept untrimmed.
     */
    private static String configuredString(JSONObject source, String key, String fallback) {
        String value = source.optString(key, fallback);
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Each string takes a 4-byte length plus its UTF-8 bytes, even when empty, so the frame is 20
     * bytes plus the three strings' byte lengths.
     */
    public byte[] toInitBytes() {
        // SDK-private Ionia init frame:
        //   str media_id, str sdk_version, str git_commit, u64 signal_mask
        return new Codec.Writer()
                .writeStr(mediaId)
                .writeStr(sdkVersion)
                .writeStr(gitCommit)
                .writeU64(signalMask)
                .finish();
    }

    /**
     * The first record is always an empty string, and the event type and sequence take 4 bytes
     * each while both times take 8. Only the OAID pair depends on the mask; installId, adnId and
     * enrichPath are always written.
     */
    public byte[] toEnrichInput(int eventType,
                                int sequence,
                                long nowMs,
                                byte[] eventBytes,
                                String correlationId,
                                long ts,
                                String source) {
        // A null event is written as a zero-length record.
        byte[] eventPayload = eventBytes == null ? new byte[0] : eventBytes;
        String oaidValue = isSignalEnabled(SIGNAL_BIT_OAID) ? oaid : "";
        String oaidStatusValue = isSignalEnabled(SIGNAL_BIT_OAID) ? oaidStatus : "";
        return new Codec.Writer()
                .writeStr("")
                .writeU32(eventType)
                .writeU32(sequence)
                .writeU64(nowMs)
                .writeStr(oaidValue)
                .writeStr(oaidStatusValue)
                .writeStr(installId)
                .writeStr(adnId)
                .writeBytes(eventPayload)
                .writeStr(correlationId)
                .writeU64(ts)
                .writeStr(enrichPath)
                .writeStr(source)
                .finish();
    }

    /**
     * Same frame with an empty source string as the final record.
     */
    public byte[] toEnrichInput(int eventType,
                                int sequence,
                                long nowMs,
                                byte[] eventBytes,
                                String correlationId,
                                long ts) {
        return toEnrichInput(eventType, sequence, nowMs, eventBytes,
                correlationId, ts, "");
    }

    /**
     * Java uses only the low 6 bits of a long shift count, so bit 64 tests bit 0. With the default
     * mask, bit 30 gives true and bit 31 gives false.
     */
    public boolean isSignalEnabled(int bit) {
        return ((signalMask >>> bit) & 1L) == 1L;
    }

    /**
     * Rebuilds every field from this instance and swaps only the mask. A new field must be added
     * here and in withDeviceIds, or copies will silently reset it.
     */
    public IoniaIdentityConfig withSignalMask(long signalMask) {
        return new Builder()
                .mediaId(mediaId)
                .sdkVersion(sdkVersion)
                .gitCommit(gitCommit)
                .oaid(oaid, oaidStatus)
                .installId(installId)
                .adnId(adnId)
                .baseUrl(baseUrl)
                .resolvePath(resolvePath)
                .enrichPath(enrichPath)
                .assetPath(assetPath)
                .moduleName(moduleName)
                .enabled(enabled)
                .resolveEnabled(resolveEnabled)
                .enrichEnabled(enrichEnabled)
                .providerTouchEnabled(providerTouchEnabled)
                .providerSensorWindowEnabled(providerSensorWindowEnabled)
                .providerClickMarkerEnabled(providerClickMarkerEnabled)
                .signalMask(signalMask)
                .build();
    }

    /**
     * Only non-empty values are included, the OAID pair only when bit 0 is set, and baseUrl never;
     * with everything empty the result is "{}".
     */
    public String toResolveJson() {
        JSONObject out = new JSONObject();
        try {
            if (isSignalEnabled(SIGNAL_BIT_OAID)) {
                putNonEmpty(out, "oaid", oaid);
                putNonEmpty(out, "oaid_status", oaidStatus);
            }
            putNonEmpty(out, "app_install_id", installId);
            putNonEmpty(out, "adn_id", adnId);
            putNonEmpty(out, "ionia_request_path", resolvePath);
        } catch (JSONException ignored) {
            return "{}";
        }
        return out.toString();
    }

    /**
     * Replaces the four device identifiers, null becoming "" in the constructor, and copies
     * everything else unchanged.
     */
    public IoniaIdentityConfig withDeviceIds(
            String oaid, String oaidStatus, String installId, String adnId) {
        return new Builder()
                .mediaId(mediaId)
                .sdkVersion(sdkVersion)
                .gitCommit(gitCommit)
                .oaid(oaid, oaidStatus)
                .installId(installId)
                .adnId(adnId)
                .baseUrl(baseUrl)
                .resolvePath(resolvePath)
                .enrichPath(enrichPath)
                .assetPath(assetPath)
                .moduleName(moduleName)
                .enabled(enabled)
                .resolveEnabled(resolveEnabled)
                .enrichEnabled(enrichEnabled)
                .providerTouchEnabled(providerTouchEnabled)
                .providerSensorWindowEnabled(providerSensorWindowEnabled)
                .providerClickMarkerEnabled(providerClickMarkerEnabled)
                .signalMask(signalMask)
                .build();
    }

    public static final class Builder {
        private String sdkVersion;
        private String gitCommit;
        private String mediaId;
        private String oaid;
        private String oaidStatus;
        private String installId;
        private String adnId;
        private String baseUrl;
        private String resolvePath;
        private String enrichPath;
        private String assetPath;
        private String moduleName;
        private boolean enabled;
        private boolean resolveEnabled;
        private boolean enrichEnabled;
        private boolean providerTouchEnabled;
        private boolean providerSensorWindowEnabled;
        private boolean providerClickMarkerEnabled;
        /**
         * A Builder that never sets the mask produces a config with all signals on, while its
         * boolean flags default to false.
         */
        private long signalMask = DEFAULT_SIGNAL_MASK;

        public Builder sdkVersion(String value) {
            sdkVersion = value;
            return this;
        }

        public Builder gitCommit(String value) {
            gitCommit = value;
            return this;
        }

        public Builder mediaId(String value) {
            mediaId = value;
            return this;
        }

        public Builder oaid(String oaid, String oaidStatus) {
            this.oaid = oaid;
            this.oaidStatus = oaidStatus;
            return this;
        }

        public Builder installId(String value) {
            installId = value;
            return this;
        }

        public Builder adnId(String value) {
            adnId = value;
            return this;
        }

        public Builder baseUrl(String value) {
            baseUrl = value;
            return this;
        }

        public Builder resolvePath(String value) {
            resolvePath = value;
            return this;
        }

        public Builder enrichPath(String value) {
            enrichPath = value;
            return this;
        }

        public Builder assetPath(String value) {
            assetPath = value;
            return this;
        }

        public Builder moduleName(String value) {
            moduleName = value;
            return this;
        }

        public Builder enabled(boolean value) {
            enabled = value;
            return this;
        }

        public Builder resolveEnabled(boolean value) {
            resolveEnabled = value;
            return this;
        }

        public Builder enrichEnabled(boolean value) {
            enrichEnabled = value;
            return this;
        }

        public Builder providerTouchEnabled(boolean value) {
            providerTouchEnabled = value;
            return this;
        }

        public Builder providerSensorWindowEnabled(boolean value) {
            providerSensorWindowEnabled = value;
            return this;
        }

        public Builder providerClickMarkerEnabled(boolean value) {
            providerClickMarkerEnabled = value;
            return this;
        }

        public Builder signalMask(long value) {
            signalMask = value;
            return this;
        }

        public IoniaIdentityConfig build() {
            return new IoniaIdentityConfig(this);
        }
    }

    private static void putNonEmpty(
            JSONObject out, String key, String value) throws JSONException {
        // Skipping empty values keeps keys with no data out of the resolve JSON entirely.
        if (value != null && !value.isEmpty()) {
            out.put(key, value);
        }
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
