/*
 * Turns accelerometer and rotation-vector readings into numbered shake or tilt trigger codes and
 * reports them through DirichletRuntime under a callback id. configureFromJson sets per-axis
 * switches and clamped thresholds from a JSON string. start then registers only the sensor
 * families that have an enabled axis, so configuration must come before start. Each event passes a
 * warmup and cooldown gate, then goes to onAccelSample or onOrientationSample, which each keep
 * their own history. A reported result starts a 3-second cooldown and clears that history, while
 * resetDetector clears everything on configuration, start, reset and accuracy changes.
 */
package com.tapsdk.tapad.internal.runtime.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.json.JSONObject;

/**
 * Shake detector backed by accelerometer and rotation vector sensors.
 */
public class ShakeManager implements SensorEventListener {
    private static final String TAG = "ShakeManager";

    // Lifecycle state. start/stop flips these flags after registration.
    private SensorManager mSensorManager;
    /**
     * Null when built with the no-argument constructor or when the device lacks this sensor; start
     * then skips this family.
     */
    private Sensor mAccelerometerSensor;
    private boolean mAccelRegistered = false;
    private Sensor mRotationVectorSensor;
    private boolean mRotationRegistered = false;
    /**
     * True only while at least one listener registration succeeded; onSensorChanged drops every
     * event while false.
     */
    private boolean mStarted = false;

    // Trigger switches parsed from H5. A sensor family is registered only when
    // at least one of its axis enable flags is true.
    private boolean mSpeedAnyEnabled = false;
    private boolean mDegreeAnyEnabled = false;
    /**
     * Negative means no callback target, so detections are computed but never reported or recorded
     * as triggers.
     */
    private int mCallbackId = -1;

    // --- Tuning ---
    private static final long UPDATE_INTERVAL_MS = 50L;
    private static final long TRIGGER_COOLDOWN_MS = 3000L;
    // Grace period after the detector is (re)activated during which sensor
    // events are ignored.
    private static final long WARMUP_MS = 500L;
    private static final float SPEED_AMPLIFY = 10.0f;
    /**
     * Number of newest history entries that must all exceed half the smallest speed threshold
     * before any speed axis may trigger.
     */
    private static final int MIN_CONTINUOUS = 3;
    private static final int SHAKE_HISTORY_SIZE = 8;
    /**
     * Length of an orientation window; the first sample arriving later than this after the window
     * start seeds a new window.
     */
    private static final long ROTATION_WINDOW_MS = 3000L;
    /**
     * Bounds applied to the configured speed thresholds.
     */
    private static final float MIN_SPEED_THRESHOLD = 5.0f;
    private static final float MAX_SPEED_THRESHOLD = 1000.0f;
    // Bounds applied to the configured degree thresholds.
    private static final int MIN_DEGREE_THRESHOLD = 5;
    private static final int MAX_DEGREE_THRESHOLD = 360;

    // Trigger codes passed to the callback.
    private static final int TRIGGER_X_SPEED = 1;
    private static final int TRIGGER_Y_SPEED = 2;
    private static final int TRIGGER_Z_SPEED = 3;
    private static final int TRIGGER_X_DEGREE = 4;
    private static final int TRIGGER_Y_DEGREE = 5;
    private static final int TRIGGER_Z_DEGREE = 6;

    /** Gravity low-pass factor (alpha = 0.8, +0.2 per sample). */
    private static final float GRAVITY_ALPHA = 0.8f;

    // Per-axis speed switches and thresholds.
    private boolean mSpeedX;
    private boolean mSpeedY;
    private boolean mSpeedZ;
    private float mSpeedThresholdX;
    private float mSpeedThresholdY;
    private float mSpeedThresholdZ;

    // Per-axis degree switches and thresholds.
    private boolean mDegreeX;
    private boolean mDegreeY;
    private boolean mDegreeZ;
    private int mDegreeThresholdX;
    private int mDegreeThresholdY;
    private int mDegreeThresholdZ;

    // Accelerometer state. Sensor events include gravity, so the detector keeps
    // a low-pass gravity estimate and compares deltas against that baseline.
    private boolean mAccelFirst = true;
    private float mLastX;
    private float mLastY;
    private float mLastZ;
    private float mGravityX;
    private float mGravityY;
    private float mGravityZ;
    private long mLastAccelUpdateMs;
    /**
     * Sliding window of combined shake rates, oldest first; only the last MIN_CONTINUOUS entries
     * are ever read.
     */
    private final float[] mShakeHistory = new float[SHAKE_HISTORY_SIZE];
    private int mShakeHistoryLength;

    // Rotation-vector state. The 3-second window tracks observed [min,max] for
    // each derived angle and triggers when the range exceeds the configured
    // degree threshold.
    private boolean mRotationFirst = true;
    private long mRotationStartMs;
    /**
     * Indices 0, 1 and 2 hold the x, y and z angles as mapped in onSensorChanged.
     */
    private final float[] mRotationBase = new float[3];
    private final float[] mRotationMin = new float[3];
    private final float[] mRotationMax = new float[3];
    private final float[] mRotationMatrix = new float[16];
    private final float[] mOrientation = new float[3];

    // Debounce and warmup state shared by speed and degree callbacks.
    private long mLastTriggerMs = -1;
    /**
     * Set by the first event after resetDetector, which starts the warmup; recordTrigger leaves it
     * alone, so only a reset brings the warmup back.
     */
    private long mActivatedAtMs = -1;

    /**
     * Leaves mSensorManager null, so start returns false for an instance built this way.
     */
    public ShakeManager() {}

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    public ShakeManager(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
    }

    /**
     * Returns true when already running or when at least one enabled family registered; if neither
     * registers the manager stays stopped. Changing the enable flags while running does not
     * re-register. resetDetector runs before mStarted is set, so the first event after start
     * begins a fresh warmup.
     */
    public boolean start() {
        if (mStarted || mSensorManager == null) {
            return mStarted;
        }

        boolean registered = false;
        if (mSpeedAnyEnabled && mAccelerometerSensor != null) {
            mAccelRegistered = mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            registered |= mAccelRegistered;
        }
        if (mDegreeAnyEnabled && mRotationVectorSensor != null) {
            mRotationRegistered = mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
            registered |= mRotationRegistered;
        }

        if (registered) {
            resetDetector();
            mStarted = true;
        }
        return mStarted;
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        if (mSensorManager != null) {
            // Removes this listener from every sensor in one call, covering both families.
            mSensorManager.unregisterListener(this);
        }
        mAccelRegistered = false;
        mRotationRegistered = false;
        mStarted = false;
    }

    /**
     * Clears history and timers without touching registration, so the next event starts a new
     * warmup.
     */
    public void reset() {
        resetDetector();
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void release() {
        stop();
    }

    // -----------------------------------------------------------------------
    // Configuration + visibility
    // -----------------------------------------------------------------------

    /**
     * Applies H5 bridge args and clears all detector history for a clean session.
     */
    public void configureFromJson(String jsonArgs, int callbackId) {
        // Defaults used when a key is missing or the string cannot be parsed: every axis disabled,
        // speed threshold 250, degree threshold 45.
        boolean speedXEnable = false;
        boolean speedYEnable = false;
        boolean speedZEnable = false;
        float speedX = 250;
        float speedY = 250;
        float speedZ = 250;

        boolean degreeXEnable = false;
        boolean degreeYEnable = false;
        boolean degreeZEnable = false;
        int degreeX = 45;
        int degreeY = 45;
        int degreeZ = 45;

        // A parse failure is swallowed and leaves the defaults, which disables both families, so
        // start then registers nothing.
        try {
            JSONObject j = new JSONObject(jsonArgs);
            // Only the exact value 1 enables an axis; 0, 2 or a missing key leave it off.
            speedXEnable = j.optInt("x_speed_enable", 0) == 1;
            speedYEnable = j.optInt("y_speed_enable", 0) == 1;
            speedZEnable = j.optInt("z_speed_enable", 0) == 1;
            speedX = (float) j.optDouble("x_speed", 250);
            speedY = (float) j.optDouble("y_speed", 250);
            speedZ = (float) j.optDouble("z_speed", 250);

            degreeXEnable = j.optInt("x_degree_enable", 0) == 1;
            degreeYEnable = j.optInt("y_degree_enable", 0) == 1;
            degreeZEnable = j.optInt("z_degree_enable", 0) == 1;
            degreeX = j.optInt("x_degree", 45);
            degreeY = j.optInt("y_degree", 45);
            degreeZ = j.optInt("z_degree", 45);
        } catch (Exception e) {
        }

        mSpeedAnyEnabled = speedXEnable || speedYEnable || speedZEnable;
        mDegreeAnyEnabled = degreeXEnable || degreeYEnable || degreeZEnable;

        mSpeedX = speedXEnable;
        mSpeedY = speedYEnable;
        mSpeedZ = speedZEnable;
        // Example: x_speed 2000 clamps to 1000 and 1 clamps to 5; x_degree 0 clamps to 5 and 400
        // to 360.
        mSpeedThresholdX = clamp(speedX, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);
        mSpeedThresholdY = clamp(speedY, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);
        mSpeedThresholdZ = clamp(speedZ, MIN_SPEED_THRESHOLD, MAX_SPEED_THRESHOLD);

        mDegreeX = degreeXEnable;
        mDegreeY = degreeYEnable;
        mDegreeZ = degreeZEnable;
        mDegreeThresholdX = clamp(degreeX, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);
        mDegreeThresholdY = clamp(degreeY, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);
        mDegreeThresholdZ = clamp(degreeZ, MIN_DEGREE_THRESHOLD, MAX_DEGREE_THRESHOLD);

        mCallbackId = callbackId;
        // Samples gathered under the previous settings must not count toward triggers under the
        // new ones.
        resetDetector();
    }

    public boolean hasAccelerometerSensor() {
        return mAccelerometerSensor != null;
    }

    public boolean hasRotationVectorSensor() {
        return mRotationVectorSensor != null;
    }

    // -----------------------------------------------------------------------
    // SensorEventListener
    // -----------------------------------------------------------------------
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!mStarted || event == null || event.sensor == null) {
            return;
        }
        // Wall-clock time read here, not the event timestamp, drives gating, decimation, windows
        // and cooldown alike.
        final long nowMs = System.currentTimeMillis();
        // Warmup begins at the first event after a reset, not at start; events inside the warmup
        // or cooldown never reach either detector.
        beginWarmup(nowMs);
        if (isGated(nowMs)) {
            return;
        }

        int result = 0;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                if (event.values.length >= 3) {
                    result = onAccelSample(event.values[0], event.values[1], event.values[2], nowMs);
                }
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                // getOrientation yields azimuth, pitch and roll in radians; pitch becomes x, roll
                // y and azimuth z. Pitch stays within plus or minus 90 degrees while roll and
                // azimuth span plus or minus 180 and wrap, which is why only y and z use the
                // wrapping helpers.
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                SensorManager.getOrientation(mRotationMatrix, mOrientation);
                float x = (float) Math.toDegrees(mOrientation[1]);
                float y = (float) Math.toDegrees(mOrientation[2]);
                float z = (float) Math.toDegrees(mOrientation[0]);
                result = onOrientationSample(x, y, z, nowMs);
                break;
        }

        // A trigger is recorded only when it is also reported, so with no callback id the cooldown
        // never starts.
        if (result != 0 && mCallbackId >= 0) {
            recordTrigger(nowMs);
            DirichletRuntime.getInstance().triggerCallbackWithCoords(mCallbackId, result, -1);
        }
    }

    /**
     * Any change in a sensor's reported accuracy restarts detection, including its warmup; other
     * sensor types are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null) {
            return;
        }
        int previous;
        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                previous = mAccelAccuracy;
                mAccelAccuracy = accuracy;
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                previous = mRotationAccuracy;
                mRotationAccuracy = accuracy;
                break;
            default:
                return;
        }
        if (previous != accuracy) {
            // Accuracy changed; drop accumulated state.
            resetDetector();
        }
    }

    // -----------------------------------------------------------------------
    // Detection
    // -----------------------------------------------------------------------

    /**
     * Feeds one accelerometer sample and returns a detected trigger type.
     *
     * The sample is decimated, low-pass filtered to estimate gravity, amplified
     * around that baseline, and accepted only when recent motion is continuous
     * and at least one enabled speed axis exceeds its threshold.
     */
    public int onAccelSample(float x, float y, float z, long nowMs) {
        // The first sample after a reset seeds both the last reading and the gravity estimate and
        // returns 0.
        if (mAccelFirst) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mGravityX = x;
            mGravityY = y;
            mGravityZ = z;
            mLastAccelUpdateMs = nowMs;
            mAccelFirst = false;
            return 0;
        }

        // Example: samples at 0, 30 and 60 ms; the 30 ms one is dropped and the 60 ms one is
        // measured against the 0 ms one.
        if (nowMs - mLastAccelUpdateMs < UPDATE_INTERVAL_MS) {
            return 0;
        }
        mLastAccelUpdateMs = nowMs;

        // Each gravity component moves 20 percent of the way toward the new reading.
        mGravityX = GRAVITY_ALPHA * mGravityX + (1 - GRAVITY_ALPHA) * x;
        mGravityY = GRAVITY_ALPHA * mGravityY + (1 - GRAVITY_ALPHA) * y;
        mGravityZ = GRAVITY_ALPHA * mGravityZ + (1 - GRAVITY_ALPHA) * z;

        // Example: x moving from 1.0 to 3.0 between accepted samples gives deltaX 2.0, which
        // counts as 20 after amplification.
        float deltaX = Math.abs((x - mGravityX) - (mLastX - mGravityX));
        float deltaY = Math.abs((y - mGravityY) - (mLastY - mGravityY));
        float deltaZ = Math.abs((z - mGravityZ) - (mLastZ - mGravityZ));

        // The combined magnitude only feeds the continuity history; each axis is tested against
        // its own threshold with its own amplified delta.
        float shakeRate = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                * SPEED_AMPLIFY;
        pushHistory(shakeRate);

        // Last readings advance only on accepted samples, so a dropped sample never becomes the
        // comparison point.
        mLastX = x;
        mLastY = y;
        mLastZ = z;

        // Continuity is checked before the axis tests, so one spike cannot trigger even if it
        // passes an axis threshold.
        if (!isContinuous()) {
            return 0;
        }
        if (mSpeedZ && deltaZ * SPEED_AMPLIFY > mSpeedThresholdZ) {
            return TRIGGER_Z_SPEED;
        }
        if (mSpeedY && deltaY * SPEED_AMPLIFY > mSpeedThresholdY) {
            return TRIGGER_Y_SPEED;
        }
        if (mSpeedX && deltaX * SPEED_AMPLIFY > mSpeedThresholdX) {
            return TRIGGER_X_SPEED;
        }
        return 0;
    }

    public int onOrientationSample(float x, float y, float z, long nowMs) {
        if (mRotationFirst || nowMs - mRotationStartMs > ROTATION_WINDOW_MS) {
            initRotation(x, y, z, nowMs);
            return 0;
        }

        // Pitch does not wrap, so its min and max are tracked directly.
        mRotationMin[0] = Math.min(mRotationMin[0], x);
        mRotationMax[0] = Math.max(mRotationMax[0], x);

        updateWrappingRotation(1, y);
        updateWrappingRotation(2, z);

        float xDiff = rotationRange(0, false);
        float yDiff = rotationRange(1, true);
        float zDiff = rotationRange(2, true);

        // Each range spans the whole current window, so a slow drift over up to 3 s counts as much
        // as a quick turn.
        if (mDegreeZ && zDiff > mDegreeThresholdZ) {
            return TRIGGER_Z_DEGREE;
        }
        if (mDegreeY && yDiff > mDegreeThresholdY) {
            return TRIGGER_Y_DEGREE;
        }
        if (mDegreeX && xDiff > mDegreeThresholdX) {
            return TRIGGER_X_DEGREE;
        }
        return 0;
    }

    /**
     * Example: thresholds 250, 250 and 100 give a bar of 50; last rates 60, 70, 55 pass, while 60,
     * 40, 70 do not. The smallest threshold is taken across all axes, enabled or not.
     */
    private boolean isContinuous() {
        if (mShakeHistoryLength < MIN_CONTINUOUS) {
            return false;
        }
        float minThreshold = Math.min(mSpeedThresholdX, Math.min(mSpeedThresholdY, mSpeedThresholdZ));
        float halfMinThreshold = minThreshold * 0.5f;

        int highCount = 0;
        // highCount must equal the number of entries examined, so all three newest entries must
        // pass.
        int start = mShakeHistoryLength - MIN_CONTINUOUS;
        for (int i = start; i < mShakeHistoryLength; i++) {
            if (mShakeHistory[i] > halfMinThreshold) {
                highCount++;
            }
        }
        return highCount >= MIN_CONTINUOUS;
    }

    // -----------------------------------------------------------------------
    // Misc helpers
    // -----------------------------------------------------------------------

    private void resetDetector() {
        // Also clears the cooldown and warmup marks, so the next event begins a fresh warmup.
        mAccelFirst = true;
        mShakeHistoryLength = 0;
        mRotationFirst = true;
        mRotationStartMs = 0;
        mLastTriggerMs = -1;
        mActivatedAtMs = -1;
    }

    /**
     * Appends until 8 entries are held, then shifts everything left by one so the newest stays
     * last.
     */
    private void pushHistory(float value) {
        if (mShakeHistoryLength < SHAKE_HISTORY_SIZE) {
            mShakeHistory[mShakeHistoryLength++] = value;
            return;
        }
        System.arraycopy(mShakeHistory, 1, mShakeHistory, 0, SHAKE_HISTORY_SIZE - 1);
        mShakeHistory[SHAKE_HISTORY_SIZE - 1] = value;
    }

    private void initRotation(float x, float y, float z, long nowMs) {
        mRotationBase[0] = x;
        mRotationBase[1] = y;
        mRotationBase[2] = z;
        for (int i = 0; i < 3; i++) {
            mRotationMin[i] = mRotationBase[i];
            mRotationMax[i] = mRotationBase[i];
        }
        mRotationStartMs = nowMs;
        mRotationFirst = false;
    }

    /**
     * Tracks the angle as base plus the shortest signed offset, so crossing the plus or minus 180
     * seam continues smoothly. Example: base 170 and reading -170 give offset 20 and value 190,
     * widening the range by 20 rather than 340. Offsets beyond 90 degrees either way extend only
     * the bound on that side.
     */
    private void updateWrappingRotation(int index, float value) {
        float diff = normalizeDegrees(value - mRotationBase[index]);
        float continuousValue = mRotationBase[index] + diff;
        if (diff > 90.0f) {
            mRotationMax[index] = Math.max(mRotationMax[index], continuousValue);
        } else if (diff < -90.0f) {
            mRotationMin[index] = Math.min(mRotationMin[index], continuousValue);
        } else {
            mRotationMin[index] = Math.min(mRotationMin[index], continuousValue);
            mRotationMax[index] = Math.max(mRotationMax[index], continuousValue);
        }
    }

    /**
     * Example: a wrapping range of 200 is reported as 160, the shorter way around.
     */
    private float rotationRange(int index, boolean wrapsAround) {
        float range = Math.abs(mRotationMax[index] - mRotationMin[index]);
        if (wrapsAround && range > 180.0f) {
            range = Math.min(range, 360.0f - range);
        }
        return range;
    }

    /**
     * Java's remainder keeps the dividend's sign, so the result lands between -180 and 180; for
     * example 350 becomes -10 and -340 becomes 20.
     */
    private static float normalizeDegrees(float degrees) {
        float normalized = degrees % 360.0f;
        if (normalized > 180.0f) {
            normalized -= 360.0f;
        } else if (normalized < -180.0f) {
            normalized += 360.0f;
        }
        return normalized;
    }

    private void beginWarmup(long nowMs) {
        if (mActivatedAtMs < 0) {
            mActivatedAtMs = nowMs;
        }
    }

    /**
     * Cooldown is checked first; either one being active drops the event.
     */
    private boolean isGated(long nowMs) {
        if (mLastTriggerMs >= 0 && nowMs - mLastTriggerMs < TRIGGER_COOLDOWN_MS) {
            return true;
        }
        return mActivatedAtMs >= 0 && nowMs - mActivatedAtMs < WARMUP_MS;
    }

    /**
     * Clears both detectors' first-sample flags and history so detection after the cooldown starts
     * from new baselines; the warmup mark is kept.
     */
    private void recordTrigger(long nowMs) {
        mLastTriggerMs = nowMs;
        mAccelFirst = true;
        mShakeHistoryLength = 0;
        mRotationFirst = true;
        mRotationStartMs = 0;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Starting at medium means a first report of medium accuracy causes no reset.
     */
    private int mAccelAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
    private int mRotationAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
}
