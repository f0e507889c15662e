/*
 * Walks the user through a two-step level calibration. In portrait the calibrate button records
 * the current pitch as the vertical offset; after the device is turned to landscape, it records
 * the horizontal offset and closes. Rotation-vector samples are copied as they arrive, but angles
 * are computed only on a press, using the same remapping and fixed rotations as the horizon
 * display. Each offset goes to the coordinator's display calibration and is persisted as a double
 * when a settings store exists. setCoordinator must be called before the activity is created.
 */
package com.garrobex.camera.ui.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.SettingsStore;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.util.Logger;

public class CalibrationGuideActivity extends android.support.v7.a.d implements SensorEventListener {
    private float horizontalAngle;
    private float verticalAngle;
    private float currentAngle;

    private SettingsStore eventLogger;
    /**
     * Static so the launching code can hand over the coordinator before the activity exists;
     * onCreate dereferences it.
     */
    private static CameraSettingsCoordinator coordinator = null;

    private Context appContext = null;
    private Button calibrateButton = null;
    private TextView rotateText = null;
    private TextView titleText = null;
    private TextView descText = null;
    private Button cancelButton = null;
    /**
     * Starts in portrait mode; only onConfigurationChanged switches it.
     */
    private boolean verticalMode = true;
    private SensorManager sensorManager = null;
    private Sensor rotationSensor;
    /**
     * Stays -1 until the first configuration change, so earlier presses use the identity axis
     * mapping.
     */
    int rotation = -1;
    float[] orientation = new float[3];
    float[] rotationVector = new float[4];

    public static void setCoordinator(CameraSettingsCoordinator coord) {
        coordinator = coord;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration_guide);

        // The sensor manager is taken from the application's base context, not from this activity.
        appContext = ((CameraApplication)getApplication()).getBaseContext();
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        startMonitoring();

        eventLogger = coordinator.getSettingsStore();
        titleText = (TextView)findViewById(R.id.calibration_title);
        descText = (TextView)findViewById(R.id.calibration_desc);
        rotateText = (TextView)findViewById(R.id.rotate_text);
        calibrateButton = (Button)findViewById(R.id.calibration_button);

        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (calibrateButton != null) {
                    // Passing the field back in leaves rotation unchanged; the result is the
                    // remapped pitch in degrees.
                    currentAngle = calibrateAngle(verticalMode, rotation);
                    if (verticalMode) {
                        // Shows the prompt to turn the device, which leads to the landscape step
                        // through onConfigurationChanged.
                        rotateText.setVisibility(View.VISIBLE);
                        coordinator.getDisplayCalibration().setVerticalCalibration(currentAngle);
                        // The float widens to a double; without a store the value is kept only in
                        // the coordinator.
                        if (eventLogger != null)
                            eventLogger.setDouble("VERTICAL_CALIBRATION", currentAngle);
                    } else {
                        coordinator.getDisplayCalibration().setHorizontalCalibration(currentAngle);
                        Toast.makeText(appContext, getResources().getString(R.string.calibration_complete), Toast.LENGTH_LONG).show();
                        if (eventLogger != null)
                            eventLogger.setDouble("HORIZONTAL_CALIBRATION", currentAngle);
                        // The landscape press ends the flow with RESULT_OK.
                        finishCalibration();
                    }
                }
            }
        });

        cancelButton = (Button)findViewById(R.id.cancel_calibration);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without a horizontal value; a vertical value already recorded stays in
                // the coordinator.
                finish();
            }
        });
    }

    public void startMonitoring() {
        // Nothing is registered when the device lacks a rotation-vector sensor.
        if (rotationSensor != null) {
            Logger.noOpLog("CG", "startMonitoring");
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME, 20000);
        }
    }

    public void stopMonitoring() {
        if (sensorManager != null) {
            Logger.noOpLog("CG", "stopMonitoring");
            sensorManager.unregisterListener(this);
        }
    }

    private void computeOrientation() {
        // Get rotation matrix
        float[] rotationMatrix = new float[9];
        float[] remappedRotationMatrix = new float[9];
        float[] attitudeMatrix = new float[9];

        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

        // Uses the same remapping as the horizon presenter, so a stored offset matches the angle
        // that view later compares with it.
        if (rotation == 270) {
            int axisXMap = SensorManager.AXIS_Y;
            int axisYMap = 0x80 | SensorManager.AXIS_X;
            SensorManager.remapCoordinateSystem(rotationMatrix, axisXMap, axisYMap, remappedRotationMatrix);
        }
        else if (rotation == 180) {
            int axisXMap = 0x80 | SensorManager.AXIS_X;
            int axisYMap = 0x80 | SensorManager.AXIS_Y;
            SensorManager.remapCoordinateSystem(rotationMatrix, axisXMap, axisYMap, remappedRotationMatrix);
        }
        else if (rotation == 90) {
            int axisXMap = 0x80 | SensorManager.AXIS_Y;
            int axisYMap = SensorManager.AXIS_X;
            SensorManager.remapCoordinateSystem(rotationMatrix, axisXMap, axisYMap, remappedRotationMatrix);
        }
        else {
            int axisXMap = SensorManager.AXIS_X;
            int axisYMap = SensorManager.AXIS_Y;
            SensorManager.remapCoordinateSystem(rotationMatrix, axisXMap, axisYMap, remappedRotationMatrix);
        }

        // Add static 45 degree rotations
        com.jalravik.utils.OrientationUtils.applyAxisRotation(remappedRotationMatrix, attitudeMatrix, -45, 2);
        com.jalravik.utils.OrientationUtils.applyAxisRotation(attitudeMatrix, attitudeMatrix, -45, 1);

        // Get euler angles...
        SensorManager.getOrientation(attitudeMatrix, orientation);

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Only stores the sample; no angle is computed until the calibrate button is pressed.
            System.arraycopy(event.values, 0, rotationVector, 0, 4);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the activity handles orientation changes itself instead of being
        // recreated. Landscape hides the rotate prompt and switches to the horizontal step;
        // portrait switches back to the vertical step.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotateText.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.horizontal_calibration));
            descText.setText(getResources().getString(R.string.horizontal_calibration_desc));
            verticalMode = false;
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleText.setText(getResources().getString(R.string.vertical_calibration));
            descText.setText(getResources().getString(R.string.vertical_calibration_desc));
            verticalMode = true;
        }

        // Converts the Surface constant to degrees for computeOrientation; ROTATION_0 and any
        // unknown value map to 0.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: rotation = 90; break;
            case Surface.ROTATION_180: rotation = 180; break;
            case Surface.ROTATION_270: rotation = 270; break;
            default: rotation = 0; break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        startMonitoring();
    }

    @Override
    public void onPause() {
        setResult(Activity.RESULT_CANCELED);
        super.onPause();
        // Sensor updates stop whenever the activity leaves the foreground and start again in
        // onResume.
        stopMonitoring();
    }

    private void finishCalibration() {
        setResult(Activity.RESULT_OK);
        stopMonitoring();
        finish();
    }

    public float calibrateAngle(boolean vertical, int rotation) {
        this.rotation = rotation;
        // Without a sensor manager the angle is 0. Both steps read orientation[1] and differ only
        // in the field that caches it.
        if (sensorManager != null) {
            computeOrientation();
            if (vertical) {
                verticalAngle = (float) Math.toDegrees(orientation[1]);
                return verticalAngle;
            } else {
                horizontalAngle = (float) Math.toDegrees(orientation[1]);
                return horizontalAngle;
            }
        }

        return 0;
    }

}
