/*
 * Collects raw accelerometer readings into an in-memory list while started and exports an evenly
 * spaced subset of them as JSON. start registers only the accelerometer and resets the gravity
 * fields; each reading is appended to the list, and only clearSamples empties it, so repeated
 * exports without clearing cover everything since the last clear. Rotation-vector readings, when
 * delivered, go to a separate field.
 */
package com.obromex.dd.tracking;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;
import org.json.JSONArray;
import org.json.JSONException;

public class SensorTracker implements SensorEventListener {

    private static SensorTracker instance;

    private final android.hardware.SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor rotationSensor;

    /**
     * Grows by one entry per accelerometer event until clearSamples is called.
     */
    private final ArrayList<Vector3D> samples = new ArrayList<>();

    private float[] accelValues = null;
    private float[] gravityValues = null;

    private float bias;
    private float gravity;
    private float gravityLast;

    private boolean active = false;

    private double accumulatedX;


    private double accumulatedY;

    /**
     * Lazily created singleton, and the context of the first call is the one whose sensor service
     * is kept.
     */
    public static SensorTracker getInstance(Context context) {
        if (instance == null) {
            instance = new SensorTracker(context);
        }
        return instance;
    }

    private SensorTracker(Context context) {

        sensorManager = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks the sensor, which registerSensors
        // checks for the accelerometer.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

    }

    public void start() {
        registerSensors();
    }

    public void stop() {
        unregisterSensors();
    }

    /**
     * Does the same as stop: unregisters this listener from all sensors.
     */
    public void release() {
        sensorManager.unregisterListener(this);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Values are cloned because the system may reuse the event's array after the
                // callback returns.
                accelValues = event.values.clone();
                samples.add(new Vector3D(accelValues[0], accelValues[1], accelValues[2]));
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                gravityValues = event.values.clone();
                break;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void registerSensors() {

        // Registers nothing unless the accelerometer exists.
        if (accelerometer != null) {

            // Initializing some needed variables before we start
            bias = 0.0f;
            // Gravity estimates restart from standard gravity on each start, so a restart does not
            // carry over old values.
            gravity = SensorManager.STANDARD_GRAVITY;
            gravityLast = SensorManager.STANDARD_GRAVITY;
            sensorManager.registerListener(this, accelerometer, 3);
        }

    }

    private void unregisterSensors() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Fixed target of 10 points for export.
     */
    private ArrayList<Vector3D> downsampleSamples() {

        return downsample(samples, 10);

    }

    public void clearSamples() {
        samples.clear();
    }


    /**
     * Picks count points at a stride of size / count from index 0; with fewer than count samples
     * the input list itself is returned, not a copy.
     */
    private ArrayList<Vector3D> downsample(ArrayList<Vector3D> input, int count) {

        ArrayList<Vector3D> result = new ArrayList<>();

        int size = input.size();

        // Integer division rounds down, so with 25 samples and count 10 the step is 2, the picks
        // are indices 0 to 18, and the last samples are never chosen.
        int step = size / count;

        if (count > size) {
            return input;
        }

        for (int i = 0; i < count; i++) {
            result.add(input.get(i * step));
        }

        return result;
    }

    /**
     * Builds a JSON array of [x, y, z] arrays from the downsampled points; it reads but does not
     * clear the sample list.
     */
    public String exportSamplesJson() {

        ArrayList<Vector3D> samplesResult = downsampleSamples();

        JSONArray array = new JSONArray();

        for (int i = 0; i < samplesResult.size(); i++) {

            JSONArray nestedArray = new JSONArray();
            // JSONArray.put with a double throws for NaN or infinite values, and the partly filled
            // triple is still appended below.
            try {
                nestedArray.put(samplesResult.get(i).getX());
                nestedArray.put(samplesResult.get(i).getY());
                nestedArray.put(samplesResult.get(i).getZ());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(nestedArray);
        }

        return array.toString();
    }

    public double getAccumulatedX() {
        return accumulatedX;
    }

    public double getAccumulatedY() {
        return accumulatedY;
    }
}
