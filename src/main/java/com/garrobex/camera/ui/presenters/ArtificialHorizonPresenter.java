/*
 * Draws a level indicator over the camera view when the grid-lines setting selects
 * ARTIFICIAL_HORIZON. The coordinator supplies the guide mode and the stored calibration offsets.
 * The mode starts or stops rotation-vector updates, and each update stores the vector and forces a
 * redraw. dispatchDraw turns the vector into angles through computeOrientation, rotates level
 * marks by one angle and sizes yellow tilt arcs by another. setRotation must carry the display
 * rotation.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

public class ArtificialHorizonPresenter extends FrameLayout implements SensorEventListener,
    CameraSettingsCoordinator.SettingsLoadedCallback,
    SettingModel.ValueListener<GuideMode> {

    private boolean enabled = true;
    private GuideMode captureMode;
    private SensorManager sensorManager = null;
    private Sensor rotationSensor;
    /**
     * Display rotation in degrees, as set by setRotation; the initial -1 matches no case, so the
     * identity axis mapping and the non-landscape drawing are used.
     */
    int rotation = -1;
    /**
     * Azimuth, pitch and roll in radians from SensorManager.getOrientation, rewritten on every
     * draw.
     */
    float[] orientation = new float[3];
    float[] rotationVector = new float[4];
    private float initialPitch;
    private float initialRoll;
    private CameraSettingsCoordinator coordinator;

    public ArtificialHorizonPresenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    /**
     * A null coordinator is ignored. The view registers for the loaded callback first and binds at
     * once only if the coordinator is already enabled; otherwise onLoaded binds later.
     */
    public void setCoordinator(CameraSettingsCoordinator coordinator) {
        if (coordinator != null) {
            this.coordinator = coordinator;
            this.coordinator.addListener(this);
            if (this.coordinator.isEnabled())
                bindSettings();
        }
    }

    private void bindSettings() {
        // The current mode is applied before listening starts, so the view is correct even if no
        // change event ever arrives.
        setCaptureMode(coordinator.getGridLinesSetting().getCurrentValue());
        coordinator.getGridLinesSetting().addListener(this);
    }

    @Override
    public void onLoaded() {
        bindSettings();
    }

    public void setHorizonEnabled(boolean enabled) {
        // setCaptureMode rewrites this flag, so a later guide-mode change overrides a manual
        // disable.
        this.enabled = enabled;
        updateVisibility();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        Paint normal = new Paint();
        normal.setColor(getResources().getColor(R.color.image_capture_white));
        normal.setAntiAlias(true);
        normal.setStyle(Paint.Style.STROKE);
        normal.setStrokeWidth((int)getResources().getDimension(R.dimen.focus_ring_stroke));

        Paint highlight = new Paint();
        highlight.setColor(getResources().getColor(R.color.focus_circle_focused));
        highlight.setAntiAlias(true);
        highlight.setStyle(Paint.Style.STROKE);
        highlight.setStrokeWidth((int)getResources().getDimension(R.dimen.focus_ring_stroke));

        Paint pitchPaint = new Paint();
        pitchPaint.setColor(getResources().getColor(R.color.pitch_indicator_yellow));
        pitchPaint.setAntiAlias(true);
        pitchPaint.setStyle(Paint.Style.STROKE);
        pitchPaint.setStrokeWidth(20);

        computeOrientation();
        // Both offsets are read on every frame, so a calibration that is saved takes effect on the
        // next redraw; the calibration activity stores them in degrees.
        initialPitch = coordinator.getDisplayCalibration().getVerticalCalibration();
        initialRoll = coordinator.getDisplayCalibration().getHorizontalCalibration();

        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();
        // The outer oval spans the middle half of the width and the middle third of the height.
        // divide is half its width, so startLX and startRX sit on its horizontal centre, with
        // startLY at its top and startRY at its bottom.
        RectF oval = new RectF(getLeft() + viewWidth / 4,  viewHeight / 3,  getRight() - viewWidth / 4,  viewHeight - viewHeight / 3);
        int divide = (getRight() - viewWidth / 4 - (getLeft() + viewWidth / 4)) / 2;
        int startLX = getLeft() + viewWidth / 4 + divide;
        int startLY = viewHeight / 3;
        int startRX = getLeft() + viewWidth / 4 + divide;
        int startRY = viewHeight - viewHeight / 3;

        float translateValue = (float)Math.toDegrees(orientation[1]);
        // Equals 90 plus the roll in degrees; for example a roll of -60 gives 30, and a roll of
        // -90 gives 0, which draws no tilt arcs.
        float realPitchValue = 90 - ((float)(Math.toDegrees(orientation[2]) * -1));

        RectF innerOval = new RectF(getLeft() + viewWidth / 4 + 10,  viewHeight / 3 + 10,  getRight() - viewWidth / 4 - 10,  viewHeight - viewHeight / 3 - 10);

        // Landscape rotations draw the tilt arcs from the top (270) and bottom (90) of the inner
        // oval with a 35 degree cap. Every other value, including the initial -1, uses the left
        // (180) and right (0) points with a 30 degree cap.
        if (rotation == 90 || rotation == 270) {
            int maxPDegrees = 35;

            // Within the cap the sweep equals the tilt, so the two arcs grow in opposite
            // directions. Beyond it the sweep is held at the cap with the same sign, so a tilt of
            // 50 draws two 35 degree arcs.
            if (Math.abs(realPitchValue) <= Math.abs(maxPDegrees)) {
                if (realPitchValue < 0) {
                    canvas.drawArc(innerOval, 270, realPitchValue, false, pitchPaint);
                    canvas.drawArc(innerOval, 90, realPitchValue * -1, false, pitchPaint);
                }
                else {
                    canvas.drawArc(innerOval, 270, realPitchValue, false, pitchPaint);
                    canvas.drawArc(innerOval, 90, realPitchValue * -1, false, pitchPaint);
                }
            } else {
                if (realPitchValue < 0) {
                    canvas.drawArc(innerOval, 270, -maxPDegrees, false, pitchPaint);
                    canvas.drawArc(innerOval, 90, maxPDegrees, false, pitchPaint);
                }
                else {
                    canvas.drawArc(innerOval, 270, maxPDegrees, false, pitchPaint);
                    canvas.drawArc(innerOval, 90, -maxPDegrees, false, pitchPaint);
                }
            }

            // In landscape the horizontal offset is added to the pitch and the sum is negated; for
            // example a pitch of -3 with an offset of 2.5 gives 0.5.
            translateValue = initialRoll + translateValue;
            translateValue = -1 * translateValue;

            canvas.drawArc(oval, 125, -70, false, normal);
            canvas.drawArc(oval, 305, -70, false, normal);
            canvas.drawLine(startLX, startLY - 5, startLX, startLY - 40, normal);
            canvas.drawLine(startRX, startRY + 5, startRX, startRY + 40, normal);

            // The arcs and ticks drawn before this stay fixed in the normal colour; everything
            // drawn after it turns by translateValue degrees about the view centre.
            canvas.rotate(translateValue, viewWidth / 2, viewHeight / 2);

            // Only angles from 0 to 1 inclusive count as level, and then the whole rotated set is
            // drawn in the highlight colour. Otherwise only the rotated ticks are drawn, showing
            // their offset from the fixed ones.
            if (translateValue <= 1 && translateValue >=0) {
                canvas.drawArc(oval, 125, -70, false, highlight);
                canvas.drawArc(oval, 305, -70, false, highlight);
                canvas.drawLine(startLX, startLY - 5, startLX, startLY - 40, highlight);
                canvas.drawLine(startRX, startRY + 5, startRX, startRY + 40, highlight);
            }
            else {
                canvas.drawLine(startLX, startLY - 5, startLX, startLY - 40, highlight);
                canvas.drawLine(startRX, startRY + 5, startRX, startRY + 40, highlight);
            }
        }
        else {
            int maxPDegrees = 30;

            if (Math.abs(realPitchValue) <= Math.abs(maxPDegrees)) {
                if (realPitchValue > 0) {
                    canvas.drawArc(innerOval, 180, realPitchValue * -1, false, pitchPaint);
                    canvas.drawArc(innerOval, 0, realPitchValue, false, pitchPaint);
                }
                else {
                    canvas.drawArc(innerOval, 180, realPitchValue * -1, false, pitchPaint);
                    canvas.drawArc(innerOval, 0, realPitchValue, false, pitchPaint);
                }
            } else {
                if (realPitchValue < 0) {
                    canvas.drawArc(innerOval, 180, maxPDegrees, false, pitchPaint);
                    canvas.drawArc(innerOval, 0, -maxPDegrees, false, pitchPaint);
                }
                else {
                    canvas.drawArc(innerOval, 180, -maxPDegrees, false, pitchPaint);
                    canvas.drawArc(innerOval, 0, maxPDegrees, false, pitchPaint);
                }
            }

            // Here the vertical offset is subtracted before negating. A pitch of 1 with an offset
            // of 1.5 gives 0.5 and is highlighted; a pitch of 2 gives -0.5 and is not.
            translateValue = translateValue - initialPitch;
            translateValue = -1 * translateValue;

            canvas.drawArc(oval, 30, -60, false, normal);
            canvas.drawArc(oval, 150, 60, false, normal);
            canvas.drawLine(getLeft() + viewWidth / 4 - 5, viewHeight / 2, getLeft() + viewWidth / 4 - 40, viewHeight / 2, normal);
            canvas.drawLine(getRight() - viewWidth / 4 + 5, viewHeight / 2, getRight() - viewWidth / 4 + 40, viewHeight / 2, normal);

            canvas.rotate(translateValue, viewWidth / 2, viewHeight / 2);

            if (translateValue <= 1 && translateValue >=0) {
                canvas.drawArc(oval, 30, -60, false, highlight);
                canvas.drawArc(oval, 150, 60, false, highlight);
                canvas.drawLine(getLeft() + viewWidth / 4 - 5, viewHeight / 2, getLeft() + viewWidth / 4 - 40, viewHeight / 2, highlight);
                canvas.drawLine(getRight() - viewWidth / 4 + 5, viewHeight / 2, getRight() - viewWidth / 4 + 40, viewHeight / 2, highlight);
            }
            else {
                canvas.drawLine(getLeft() + viewWidth / 4 - 5, viewHeight / 2, getLeft() + viewWidth / 4 - 40, viewHeight / 2, highlight);
                canvas.drawLine(getRight() - viewWidth / 4 + 5, viewHeight / 2, getRight() - viewWidth / 4 + 40, viewHeight / 2, highlight);
            }
        }
    }

    public void updateVisibility() {
        // INVISIBLE keeps the view's layout space; the view shows only when the enable flag is set
        // and the mode is the horizon.
        if (!enabled || captureMode != GuideMode.ARTIFICIAL_HORIZON)
            setVisibility(INVISIBLE);
        else
            setVisibility(VISIBLE);
    }

    public void setCaptureMode(GuideMode captureMode) {
        this.captureMode = captureMode;
        // Sensor registration follows the mode: updates start before the view is shown and stop
        // after it is hidden.
        if (this.captureMode == GuideMode.ARTIFICIAL_HORIZON) {
            startMonitoring();
            setHorizonEnabled(true);
        } else {
            setHorizonEnabled(false);
            stopMonitoring();
        }
    }

    @Override
    public void onCurrentValueChanged(String key, GuideMode value) {
        if (key.equals("GRID_LINES")) {
            setCaptureMode(value);
        }
    }

    @Override
    public void onSelectedValueChanged(String key, GuideMode value) {
        // A selected value is handled like a committed one, so the horizon follows a selection
        // immediately.
        onCurrentValueChanged(key, value);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Every sensor event forces a redraw; the angles are recomputed in dispatchDraw from
            // the stored vector, not here.
            System.arraycopy(event.values, 0, rotationVector, 0, 4);
        }

        invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {       }

    public void stopMonitoring() {
        if (sensorManager != null) {
            Logger.noOpLog("AHP", "stopMonitoring");
            sensorManager.unregisterListener(this);
        }
    }

    public void startMonitoring() {
        // getDefaultSensor returns null on devices without a rotation-vector sensor, and then
        // nothing is registered.
        if (rotationSensor != null) {
            Logger.noOpLog("AHP", "startMonitoring");
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME, 20000);
        }
    }

    private void computeOrientation() {

        // Get rotation matrix
        float[] rotationMatrix = new float[9];
        float[] remappedRotationMatrix = new float[9];
        float[] attitudeMatrix = new float[9];

        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

        // 0x80 | AXIS_n equals SensorManager's AXIS_MINUS_n. So 270 maps X to Y and Y to -X, 90
        // maps X to -Y and Y to X, 180 negates both, and any other value keeps the device axes.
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
        // Reads and writes attitudeMatrix, so the second rotation is applied to the result of the
        // first.
        com.jalravik.utils.OrientationUtils.applyAxisRotation(attitudeMatrix, attitudeMatrix, -45, 1);

        // Get euler angles...
        SensorManager.getOrientation(attitudeMatrix, orientation);

    }

    public void setRotation(int rotation) {
        // The value is only stored; the next redraw uses it for both the axis remapping and the
        // landscape check.
        this.rotation = rotation;
    }
}
