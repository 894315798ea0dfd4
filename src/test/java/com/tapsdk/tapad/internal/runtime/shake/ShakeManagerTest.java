/*
 * Feeds fake accelerometer and rotation-vector events to ShakeManager and reads back, from log
 * lines, the callbacks it hands DirichletRuntime. The JSON config picks which sensor families
 * register. A shake or turn past its threshold fires one callback carrying the configured id.
 * Events during warmup are ignored, and a cooldown stops further shakes from firing again.
 */
package com.tapsdk.tapad.internal.runtime.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** ShakeManager reads the wall clock, so these tests wait out its 500 ms warmup for real. */
@RunWith(RobolectricTestRunner.class)
public class ShakeManagerTest {

    private SensorManager sensors;
    private Sensor accel;
    private Sensor rotation;

    @Before
    public void addSensors() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added so ShakeManager can register for them; each test then feeds
        // events by hand.
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(rotation);
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /** One accelerometer sample 60 ms after the last, past the 50 ms decimation. */
    private void shake(float x) throws InterruptedException {
        Thread.sleep(60);
        send(accel, x, 0, 0);
    }

    /** A rotation vector for a turn of degrees about the z axis. */
    private void turn(double degrees) {
        double half = Math.toRadians(degrees) / 2;
        // Quaternion for a rotation about z: the vector part is (0, 0, sin(θ/2)) and the scalar
        // part cos(θ/2), so turn(60) sends z 0.5 and w about 0.866.
        send(rotation, 0, 0, (float) Math.sin(half), (float) Math.cos(half));
    }

    private List<String> callbacks() {
        return ShadowLog.getLogsForTag("DirichletRuntime").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void registersOnlyEnabledFamilies() {
        ShakeManager manager = new ShakeManager(RuntimeEnvironment.getApplication());
        // Unconfigured, start returns false, and an unparsable config leaves it that way.
        assertFalse(manager.start());
        manager.configureFromJson("not json", 7);
        assertFalse(manager.start());
        manager.configureFromJson("{\"x_speed_enable\":1,\"y_degree_enable\":2}", 7);
        assertTrue(manager.start());
        assertTrue(shadowOf(sensors).hasListener(manager, accel));
        // A y_degree_enable of 2 does not register the rotation sensor, while an x_speed_enable of
        // 1 registers the accelerometer.
        assertFalse(shadowOf(sensors).hasListener(manager, rotation));
        manager.release();
        assertFalse(shadowOf(sensors).hasListener(manager, accel));
        assertFalse(manager.isStarted());
    }

    @Test
    public void shakePastThresholdReachesRuntimeAfterWarmupAndOncePerCooldown() throws Exception {
        ShakeManager manager = new ShakeManager(RuntimeEnvironment.getApplication());
        manager.configureFromJson("{\"x_speed_enable\":1,\"x_speed\":250}", 7);
        manager.start();
        // A resting sample before the alternating swings; all of these fall inside the warmup, so
        // none fires.
        send(accel, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            shake(i % 2 == 0 ? 30 : 0);
        }
        assertEquals(Collections.emptyList(), callbacks());
        // Sleeps past the 500 ms warmup counted from start, then sends a fresh resting sample.
        Thread.sleep(500);
        send(accel, 0, 0, 0);
        shake(20);
        shake(0);
        shake(20);
        // Swings of 20 stay under the x_speed threshold of 250.
        assertEquals(Collections.emptyList(), callbacks());
        shake(50);
        // Trigger 1 with the configured callback id 7; coords are -1.
        assertEquals(Arrays.asList("callback 7 trigger 1 coords -1"), callbacks());
        for (int i = 0; i < 5; i++) {
            shake(i % 2 == 0 ? 0 : 30);
        }
        // Further swings of 30 during the cooldown add no second callback.
        assertEquals(1, callbacks().size());
    }

    @Test
    public void turnPastThresholdReachesRuntime() throws Exception {
        ShakeManager manager = new ShakeManager(RuntimeEnvironment.getApplication());
        manager.configureFromJson("{\"z_degree_enable\":1,\"z_degree\":45}", 9);
        manager.start();
        turn(0);
        // Waits out the warmup before the measured turns.
        Thread.sleep(550);
        turn(0);
        turn(30);
        // A 30 degree turn stays under the 45 degree z threshold.
        assertEquals(Collections.emptyList(), callbacks());
        turn(60);
        // 60 degrees passes the threshold and reports trigger 6 with callback id 9.
        assertEquals(Arrays.asList("callback 9 trigger 6 coords -1"), callbacks());
    }
}
