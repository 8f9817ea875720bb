/*
 * Detects shake and twist gestures from the device's motion sensors and reports them through a
 * callback. start turns the rate code into a sensor delay and fetches the system sensor service
 * once. It then registers one inner listener, either on the accelerometer alone for shake or on
 * the accelerometer, magnetic field and gyroscope for twist. The listener counts consecutive
 * strong readings, calls onStart when a gesture begins, and calls onEnd with a filled result once
 * enough readings follow. stop unregisters that listener, and the in-progress result lives in the
 * outer field.
 */
package com.sigmob.sdk.base.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.czhj.sdk.logger.SigmobLog;

public class ShakeTwistDetector {

    public enum GestureType {
        SHAKE,
        TWIST,
    }


    /**
     * Created when a gesture starts, filled and passed to onEnd, then set back to null; while it
     * is null no end is reported.
     */
    GestureResult result;
    private SensorManager sensorManager;

    private SensorListener listener;

    /**
     * Does nothing if start never obtained a sensor manager or never created a listener.
     */
    public void stop() {
        if (sensorManager != null && listener != null) {
            sensorManager.unregisterListener(listener);
        }
    }

    public void start(Context context, GestureType type, int rate, GestureCallback callback) {
        int rateval = SensorManager.SENSOR_DELAY_GAME;
        // Rate code 1 maps to the UI delay and 2 to the normal delay; any other value, including
        // 0, gives the game delay, the fastest of the three.
        switch (rate) {
            case 1:
                rateval = SensorManager.SENSOR_DELAY_UI;
                break;
            case 2:
                rateval = SensorManager.SENSOR_DELAY_NORMAL;
                break;
            default:
                rateval = SensorManager.SENSOR_DELAY_GAME;
                break;
        }


        // The manager is fetched once and reused across starts; with no manager yet and a null
        // context, or with a null callback, nothing is registered.
        if (sensorManager == null && context != null) {
            sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        }

        if (sensorManager != null && callback != null) {
            switch (type) {
                case SHAKE: {
                    // Each start replaces the listener reference, so stop unregisters only the
                    // most recently created listener.
                    listener = new SensorListener(type, callback);

                    sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), rateval);
                    break;
                }
                case TWIST: {
                    listener = new SensorListener(type, callback);
                    sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), rateval);
                    // Accelerometer and magnetic readings are only cached to compute orientation
                    // when a twist ends; gyroscope samples drive detection.
                    sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), rateval);
                    sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), rateval);
                    break;
                }
                default:
                    break;
            }
        }

    }

    private class SensorListener implements SensorEventListener {

        SensorListener(GestureType type, GestureCallback callback) {
            this.type = type;
            this.callback = callback;
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Wall-clock time of the last gesture start; a new start within 1000 ms of it is
         * suppressed.
         */
        private long shakeTime;
        private long twistTime;

        private float[] accelValues;
        private float[] magnetValues;

        /**
         * Only index 1 is used, holding the previous gyroscope y reading.
         */
        private float[] prevValues = new float[3];

        private static final float TWIST_THRESHOLD = 2.0f;

        private int twistCount = 0;

        private int shakeCount = 0;

        private GestureType type;

        private GestureCallback callback;

        float R[] = new float[9];
        /**
         * R is the 3x3 rotation matrix; orientation receives azimuth, pitch and roll in radians
         * and keeps its earlier values, initially zeros, until both accelerometer and magnetic
         * data have arrived.
         */
        float orientation[] = new float[3];


        @Override

        public void onSensorChanged(SensorEvent event) {
            switch (type) {
                case SHAKE: {
                    float px = event.values[SensorManager.DATA_X];
                    float py = event.values[SensorManager.DATA_Y];
                    float pz = event.values[SensorManager.DATA_Z];

                    //超过15计数,小于15重置计数
                    if (Math.abs(px)> 15.0f || Math.abs(py)> 15.0f) {

                        // Trace with x readings 16, 17, 18 in a row: the first finds count 0,
                        // starts the shake and leaves count 1; the second raises it to 2; the
                        // third sees 2 > 1 and ends the shake. If the start was suppressed by the
                        // 1000 ms gap, result stays null and the count keeps growing until a weak
                        // reading resets it.
                        if(shakeCount > 1  && result != null) {
                            shakeCount=0;

                            // Acceleration values are truncated to ints in the result.
                            result.x = (int) px;
                            result.y = (int) py;
                            result.z = (int) pz;

                            SigmobLog.d(String.format("shake end  x %f y %f z%f ",px,py,pz));
                            callback.onEnd(GestureType.SHAKE, result);
                            result = null;
                        }else{


                            if(shakeCount ==0){
                                long now = System.currentTimeMillis();
                                if (now - shakeTime > 1000) {
                                    result = new GestureResult();
                                    callback.onStart(GestureType.SHAKE);
                                    shakeTime = System.currentTimeMillis();
                                    SigmobLog.d(String.format("shake start  x %f y %f z %f ",px,py,pz));
                                }
                            }

                            shakeCount++;
                        }

                    } else {
                        shakeCount = 0;
                    }
                    break;
                }
                case TWIST: {

                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        accelValues = event.values;
                    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        magnetValues = event.values;
                    } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                        float y = event.values[1];

                        // Measures the change of the y-axis angular rate since the previous
                        // gyroscope sample, not the rate itself; the first sample is compared
                        // against 0.
                        float deltaY = Math.abs(y - prevValues[1]);

                        SigmobLog.d(String.format("twist y %f   y1 %f  ",y,deltaY));
                        if (deltaY > TWIST_THRESHOLD) {
                            long now = System.currentTimeMillis();

                            if (twistCount == 0 && now - twistTime > 1000) {
                                result = new GestureResult();
                                SigmobLog.d(String.format("twist start  y %f   y1 %f  ", y, deltaY));
                                callback.onStart(GestureType.TWIST);
                                twistTime = System.currentTimeMillis();
                            }

                            twistCount++;
                            // Five consecutive gyroscope samples, each changing by more than 2.0,
                            // end the twist; any sample at or below the threshold resets the count
                            // to 0.
                            if (twistCount >= 5 && result != null) {
                                SigmobLog.d(String.format("twist end  y %f   y1 %f  ",y,deltaY));
                                if (accelValues != null && magnetValues != null) {
                                    SensorManager.getRotationMatrix(R, null, accelValues, magnetValues);
                                    SensorManager.getOrientation(R, orientation);
                                }

                                // 弧度转换为角度
                                result.x = (float) (orientation[0] * 180 / Math.PI);
                                result.y = (float) (orientation[1] * 180 / Math.PI);
                                result.z = (float) (orientation[2] * 180 / Math.PI);
                                SigmobLog.d(String.format("twist orientation x %f y %f z %f ", result.x, result.y, result.z));
                                callback.onEnd(GestureType.TWIST, result);
                                result = null;
                                twistCount = 0;
                            }

                        } else {
                            twistCount = 0;
                        }
                        // Stored after the comparison, so the next sample measures its delta
                        // against this one.
                        prevValues[1] = y;
                        break;
                    }
                    break;
                }
                default:
                    break;
            }

        }
    }


    /**
     * onStart is sent when a gesture begins and onEnd when it completes with its result; onEnd
     * requires a result created by a preceding onStart.
     */
    public interface GestureCallback {
        void onStart(GestureType type);

        void onEnd(GestureType type, GestureResult result);
    }


}
