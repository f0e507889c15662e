/*
 * Exercises RotationMatrix, OrientationUtils and PanoramaUtils with hand-built inputs whose
 * results can be worked out on paper. The tests compose z rotations, pull a 3x3 block out of a 4x4
 * and turn a gyro rate into a quaternion. They also average sensor samples, derive horizon pitch
 * and roll through SensorManager.getOrientation, and compute a field of view.
 */
package com.jalravik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The matrix and sensor math behind the panorama gyro and the artificial horizon. */
@RunWith(RobolectricTestRunner.class)
public class RotationMathTest {

    /**
     * Row-major rotation about z, counter-clockwise for positive degrees; values are rounded to
     * float, which is why comparisons allow 1e-6.
     */
    private static float[] rotZ(double degrees) {
        float c = (float) Math.cos(Math.toRadians(degrees));
        float s = (float) Math.sin(Math.toRadians(degrees));
        return new float[] {c, -s, 0, s, c, 0, 0, 0, 1};
    }

    @Test
    public void multiplyInPlaceAndExtractRotation() {
        float[] m = rotZ(30);
        // The output array is also the left operand; the assertion shows that an in-place product
        // still composes 30 and 60 degrees into 90.
        RotationMatrix.multiply(m, m, rotZ(60));
        assertArrayEquals(rotZ(90), m, 1e-6f);

        float[] model = new float[16];
        for (int i = 0; i < 16; i++) {
            model[i] = i;
        }
        float[] rotation = new float[9];
        // With entries 0 to 15 in model, the expected result takes indices 0-2, 4-6 and 8-10: the
        // upper-left 3x3 of a 4x4 stored with a row stride of 4.
        RotationMatrix.extractRotation(rotation, model);
        assertArrayEquals(new float[] {0, 1, 2, 4, 5, 6, 8, 9, 10}, rotation, 0f);

        RotationMatrix matrix = new RotationMatrix(false);
        matrix.setIdentity();
        float[] angles = new float[3];
        // The same identity matrix is passed as both matrix arguments and gives all-zero angles;
        // index 8 of the double matrix is the last diagonal entry of a 3x3, so 1.
        RotationMatrix.getEulerAngles(angles, matrix.getFloatMatrix(), matrix.getFloatMatrix());
        assertArrayEquals(new float[] {0, 0, 0}, angles, 1e-6f);
        assertEquals(1.0, matrix.getDoubleMatrix()[8], 0);
    }

    @Test
    public void gyroRateBecomesQuaternionAndSamplesAverage() {
        float[] q = new float[4];
        // 1 rad/s about z for 0.02 s turns by 0.02 rad: half angle 0.01.
        OrientationUtils.rotationVectorToQuaternion(q, new float[] {0, 0, 1}, 20000000L);
        // The quaternion is ordered x, y, z, w: the z axis scaled by sin of the half angle, then
        // its cos.
        assertArrayEquals(new float[] {0, 0, (float) Math.sin(0.01), (float) Math.cos(0.01)}, q, 1e-6f);

        float[] bias = new float[3];
        // Averaging works per component: (1+3)/2, (2+4)/2 and (3+5)/2 give 2, 3, 4.
        OrientationUtils.averageVectors(bias, new ArrayList<>(Arrays.asList(
                new float[] {1, 2, 3}, new float[] {3, 4, 5})));
        assertArrayEquals(new float[] {2, 3, 4}, bias, 1e-6f);
    }

    @Test
    public void horizonAttitudeTurnsScreenRollIntoPitch() {
        // Upright portrait phone facing north, turned by 10 degrees about the screen normal, then the
        // two static rotations the horizon and calibration screens apply.
        float[] upright = {1, 0, 0, 0, 0, -1, 0, 1, 0};
        float[] remapped = new float[9];
        RotationMatrix.multiply(remapped, upright, rotZ(10));
        float[] attitude = new float[9];
        // Turns by -45 degrees about axis index 2 and then about axis index 1, the second call
        // writing over its own input.
        OrientationUtils.applyAxisRotation(remapped, attitude, -45, 2);
        OrientationUtils.applyAxisRotation(attitude, attitude, -45, 1);
        float[] orientation = new float[3];
        SensorManager.getOrientation(attitude, orientation);
        // getOrientation yields azimuth, pitch and roll in radians; the 10-degree screen turn
        // appears as -10 degrees of pitch and the upright phone as -90 degrees of roll.
        assertEquals(-10.0, Math.toDegrees(orientation[1]), 1e-3);
        assertEquals(-90.0, Math.toDegrees(orientation[2]), 1e-3);
    }

    @Test
    public void fieldOfViewFromSensorWidthAndFocalLength() {
        // Taking 2 as sensor width and 1 as focal length, 2*atan(w/(2f)) gives 2*atan(1) = 90
        // degrees.
        assertEquals(90.0, PanoramaUtils.fieldOfView(2, 1), 1e-9);
    }
}
