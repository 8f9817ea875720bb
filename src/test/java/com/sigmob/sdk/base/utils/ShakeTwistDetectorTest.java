/*
 * Runs ShakeTwistDetector against Robolectric's shadow sensor manager, feeding it fake
 * accelerometer, magnetic-field and gyroscope events. Each callback is recorded as text so one
 * equality checks both order and count. Each test starts the detector for one gesture type, sends
 * readings through the send helper, then compares the recorded calls and the last GestureResult.
 * setUp registers all three sensor types before any test starts the detector.
 */
package com.sigmob.sdk.base.utils;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeTwistDetectorTest {

    /**
     * Holds entries such as "start SHAKE" in the order the callbacks fired.
     */
    private final List<String> calls = new ArrayList<>();
    private final ShakeTwistDetector.GestureCallback callback = new ShakeTwistDetector.GestureCallback() {
        @Override
        public void onStart(ShakeTwistDetector.GestureType type) {
            calls.add("start " + type);
        }

        @Override
        public void onEnd(ShakeTwistDetector.GestureType type, GestureResult result) {
            calls.add("end " + type);
            // Only the latest result is kept; tests read it after an end entry appears.
            ShakeTwistDetectorTest.this.result = result;
        }
    };
    /**
     * JUnit builds a new test object for each test, so detector, calls and result never carry over
     * between tests.
     */
    private final ShakeTwistDetector detector = new ShakeTwistDetector();
    private GestureResult result;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow lets tests add sensors and push events without hardware.
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * Builds an event for a new shadow sensor of the given type and delivers it to every listener
     * registered on the shadow manager.
     */
    private void send(int type, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
    }

    private void start(ShakeTwistDetector.GestureType type) {
        detector.start(RuntimeEnvironment.getApplication(), type, 0, callback);
    }

    @Test
    public void shakeEndsAtThirdStrongReadingWithItsWholeValues() {
        start(ShakeTwistDetector.GestureType.SHAKE);
        send(Sensor.TYPE_ACCELEROMETER, 16f, 0f, 9f);
        send(Sensor.TYPE_ACCELEROMETER, 0f, -17f, 9f);
        // Two strong readings are not enough; only the third ends the gesture.
        assertEquals(List.of("start SHAKE"), calls);
        send(Sensor.TYPE_ACCELEROMETER, 18.7f, -20.9f, 3.5f);
        assertEquals(List.of("start SHAKE", "end SHAKE"), calls);
        // The expected values are the third reading cut toward zero: 18.7 becomes 18, -20.9
        // becomes -20 and 3.5 becomes 3.
        assertEquals(18f, result.x, 0f);
        assertEquals(-20f, result.y, 0f);
        assertEquals(3f, result.z, 0f);
    }

    @Test
    public void twistEndsAtFifthJumpWithOrientationInDegrees() {
        start(ShakeTwistDetector.GestureType.TWIST);
        // Gravity of 9.81 tilted by 30 degrees: 9.81·sin30 = 4.905 and 9.81·cos30 = 8.496,
        // matching the expected -30 in y.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 4.905f, 8.496f);
        send(Sensor.TYPE_MAGNETIC_FIELD, -15f, 22f, -40f);
        // i % 2 * 3 gives y rates 3, 0, 3, 0, so only four jumps happen before the fifth reading.
        for (int i = 1; i <= 4; i++) {
            send(Sensor.TYPE_GYROSCOPE, 0f, i % 2 * 3f, 0f);
        }
        assertEquals(List.of("start TWIST"), calls);
        send(Sensor.TYPE_GYROSCOPE, 0f, 3f, 0f);
        assertEquals(List.of("start TWIST", "end TWIST"), calls);
        assertEquals(21.0f, result.x, 0.1f);
        assertEquals(-30.0f, result.y, 0.1f);
        assertEquals(0.0f, result.z, 0.1f);
    }

    @Test
    public void twistWithoutMagneticFieldReadingsEndsAtZero() {
        start(ShakeTwistDetector.GestureType.TWIST);
        // Same tilt and five gyroscope jumps, but with no magnetic reading the result is expected
        // to be exactly zero on every axis.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 4.905f, 8.496f);
        for (int i = 1; i <= 5; i++) {
            send(Sensor.TYPE_GYROSCOPE, 0f, i % 2 * 3f, 0f);
        }
        assertEquals(List.of("start TWIST", "end TWIST"), calls);
        assertEquals(0f, result.x, 0f);
        assertEquals(0f, result.y, 0f);
        assertEquals(0f, result.z, 0f);
    }

    @Test
    public void stopEndsListening() {
        start(ShakeTwistDetector.GestureType.SHAKE);
        detector.stop();
        for (int i = 0; i < 3; i++) {
            send(Sensor.TYPE_ACCELEROMETER, 20f, 20f, 0f);
        }
        // Not even a start entry appears, so start and stop record nothing by themselves; the
        // start entries in other tests come from readings.
        assertEquals(List.of(), calls);
    }

    @Test
    public void weakReadingsResetCounts() {
        start(ShakeTwistDetector.GestureType.SHAKE);
        send(Sensor.TYPE_ACCELEROMETER, 16f, 0f, 0f);
        // Counted as weak even though its length is about 21.2, so strength is judged per axis and
        // 15 falls short. It resets the count, and the two strong readings after it make only two.
        send(Sensor.TYPE_ACCELEROMETER, 15f, -15f, 0f);
        send(Sensor.TYPE_ACCELEROMETER, 16f, 0f, 0f);
        send(Sensor.TYPE_ACCELEROMETER, 16f, 0f, 0f);
        assertEquals(List.of("start SHAKE"), calls);
        detector.stop();

        calls.clear();
        start(ShakeTwistDetector.GestureType.TWIST);
        // Starting from 0, the y rate changes by 3 four times, then by only 2, which resets the
        // count one short of five. The later changes of 2.5, 3, 3 and 3 also stay short.
        float[] ys = {3f, 0f, 3f, 0f, 2f, 4.5f, 1.5f, 4.5f, 1.5f};
        for (float y : ys) {
            send(Sensor.TYPE_GYROSCOPE, 0f, y, 0f);
        }
        assertEquals(List.of("start TWIST"), calls);
    }

    @Test
    public void secondShakeWithinASecondIsIgnored() {
        start(ShakeTwistDetector.GestureType.SHAKE);
        for (int i = 0; i < 3; i++) {
            send(Sensor.TYPE_ACCELEROMETER, 20f, 0f, 0f);
        }
        // A weak reading ends the first run. The second run follows at once, inside a second, so
        // no second end is expected.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 0f);
        for (int i = 0; i < 3; i++) {
            send(Sensor.TYPE_ACCELEROMETER, 20f, 0f, 0f);
        }
        assertEquals(List.of("start SHAKE", "end SHAKE"), calls);
    }

    @Test
    public void startWithoutCallbackRegistersNothing() {
        // With a null callback, the test expects no sensor listener to be registered at all.
        detector.start(RuntimeEnvironment.getApplication(), ShakeTwistDetector.GestureType.TWIST, 2, null);
        assertTrue(sensors.getListeners().isEmpty());
    }
}
