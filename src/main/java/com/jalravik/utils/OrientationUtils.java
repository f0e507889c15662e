/*
 * Static helpers for motion data kept as flat arrays: one turns a rotation vector and a nanosecond
 * time into a quaternion, two rewrite a 3x3 row-major matrix by post-multiplying it with a fixed
 * or an angle-built rotation, and one averages a list of vectors element by element. The matrix
 * work is delegated to RotationMatrix.multiply, which builds its product in a temporary array, so
 * an output array may also be an input. Every matrix array must hold at least nine elements.
 */
package com.jalravik.utils;

import java.util.ArrayList;

public class OrientationUtils {
    private static final float[] identityMatrix = { 1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 1.0f };
    private static final float[] flipXYMatrix = { 0.0f, 1.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f };

    /**
     * Used by applyOrientationRotation as the right operand, so each acts on columns: rot0 puts
     * the negated old column 1 in column 0 and the old column 0 in column 1, rot90 is the
     * identity, rot180 swaps columns 0 and 1, and rot270 negates both.
     */
    private static final float[] rot0Matrix = { 0.0f, 1.0f, 0.0f,
            -1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f };
    private static final float[] rot90Matrix = { 1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 1.0f };
    private static final float[] rot180Matrix = { 0.0f, 1.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f };
    private static final float[] rot270Matrix = { -1.0f, 0.0f, 0.0f,
            0.0f, -1.0f, 0.0f,
            0.0f, 0.0f, 1.0f };

    // timestamp is in nanoseconds
    public static void rotationVectorToQuaternion(float[] quaternion, float[] vector, long timestamp) {
        // Output order is x, y, z, w; e.g. vector (0,0,2) over 5e8 ns gives timeFactor 0.5, axis
        // (0,0,1), half-angle 0.5, so the result is about (0, 0, 0.479, 0.878).
        float rX = vector[0];
        float rY = vector[1];
        float rZ = vector[2];
        float timeFactor = timestamp * 1e-09F;
        float magnitude = (float) Math.sqrt(rX * rX + rY * rY + rZ * rZ);
        // Below this magnitude the axis is left unnormalized, but the angle is near zero, so the
        // result is close to (0,0,0,1).
        if(magnitude > 1e-08) {
            rX /= magnitude;
            rY /= magnitude;
            rZ /= magnitude;
        }
        float angle = timeFactor * magnitude/2f;
        float sinAngle = (float)Math.sin(angle);
        float cosAngle = (float)Math.cos(angle);
        quaternion[0] = sinAngle * rX;
        quaternion[1] = sinAngle * rY;
        quaternion[2] = sinAngle * rZ;
        quaternion[3] = cosAngle;
    }

    public static void applyOrientationRotation(float[] accelerationVector, float[] outputVector, int angle) {

        // These two steps only swap columns 0 and 1 of outputVector in place; for an angle other
        // than 0, 90, 180 or 270 that swapped matrix is the result.
        RotationMatrix.multiply(outputVector, OrientationUtils.identityMatrix, outputVector);
        RotationMatrix.multiply(outputVector, outputVector, flipXYMatrix);

        switch (angle) {
            case 0:
                RotationMatrix.multiply(outputVector, accelerationVector, OrientationUtils.rot0Matrix);
                break;
            case 90:
                RotationMatrix.multiply(outputVector, accelerationVector, OrientationUtils.rot90Matrix);
                break;
            case 180:
                RotationMatrix.multiply(outputVector, accelerationVector, OrientationUtils.rot180Matrix);
                break;
            case 270:
                RotationMatrix.multiply(outputVector, accelerationVector, OrientationUtils.rot270Matrix);
                break;
            default:
                break;
        }
    }

    public static void applyAxisRotation(float[] accelerationVector, float[] outputVector, int angle, int axis) {

        // outputVector ends up as accelerationVector with columns 0 and 1 swapped, but the switch
        // below always overwrites it.
        RotationMatrix.multiply(outputVector, OrientationUtils.identityMatrix, accelerationVector);
        RotationMatrix.multiply(outputVector, outputVector, flipXYMatrix);
        // angle is an int handed straight to Math.cos and Math.sin, which read it as radians; each
        // matrix is the usual row-major rotation about one axis.
        float[] x_axis_rot_mat = {
                1.0f,                 0.0f,                  0.0f,
                0.0f,  (float) Math.cos(angle), (float) Math.sin(angle) * -1.0f,
                0.0f,  (float) Math.sin(angle), (float) Math.cos(angle),
        };
        float[] y_axis_rot_mat = {
                (float) Math.cos(angle), 0.0f,  (float) Math.sin(angle),
                0.0f,                    1.0f,   0.0f,
                (float) Math.sin(angle) * -1.0f, 0.0f,  (float) Math.cos(angle),
        };
        float[] z_axis_rot_mat = {
                (float) Math.cos(angle), (float) Math.sin(angle)  * -1.0f, 0.0f,
                (float) Math.sin(angle), (float) Math.cos(angle),  0.0f,
                0.0f,                    0.0f,                     1.0f,
        };

        // Axis 1, 2 and 3 select x, y and z; any other value falls back to x.
        switch (axis) {
            case 1:
                RotationMatrix.multiply(outputVector, accelerationVector, x_axis_rot_mat);
                break;
            case 2:
                RotationMatrix.multiply(outputVector, accelerationVector, y_axis_rot_mat);
                break;
            case 3:
                RotationMatrix.multiply(outputVector, accelerationVector, z_axis_rot_mat);
                break;
            default:
                RotationMatrix.multiply(outputVector, accelerationVector, x_axis_rot_mat);
                break;
        }
    }

    /**
     * Returns false only for a null argument; an empty list leaves outOrientationVector untouched
     * and still returns true.
     */
    public static boolean averageVectors(float[] outOrientationVector, ArrayList<float[]> vector) {
        if(outOrientationVector == null || vector == null) {
            return false;
        }
        // Sums run in double and each list entry must be at least as long as the output; e.g.
        // {1,2} and {3,5} give {2, 3.5}.
        double[] accu = new double[outOrientationVector.length];
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            float[] orientationVector = vector.get(i);
            for (int j = 0; j < outOrientationVector.length; ++j) {
                accu[j] += orientationVector[j];
            }
        }
        if(size > 0) {
            for (int i = 0; i < outOrientationVector.length; ++i) {
                outOrientationVector[i] = (float) (accu[i] / size);
            }
        }
        return true;
    }

}
