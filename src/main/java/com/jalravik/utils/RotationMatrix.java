/*
 * Keeps a 3x3 row-major matrix as nine floats with a double copy built on request, and offers
 * static helpers for row-major 3x3 products, for taking the rotation block out of a 4x4 matrix,
 * and for deriving three angles from two 3x3 matrices. The static methods work only on caller
 * arrays and return without writing when a size check fails.
 */
package com.jalravik.utils;

public class RotationMatrix {
    /**
     * Refreshed only by getDoubleMatrix, so between calls it can lag behind floatMatrix.
     */
    private double[] doubleMatrix = new double[9];
    private float[] floatMatrix = new float[9];
    /**
     * With false, the float matrix stays all zeros.
     */
    public RotationMatrix(boolean setIdentity) {
        if(setIdentity) {
            setIdentity();
        }
    }



    public void setIdentity() {
        this.floatMatrix[0] = 1.0f;
        this.floatMatrix[1] = 0f;
        this.floatMatrix[2] = 0f;
        this.floatMatrix[3] = 0f;
        this.floatMatrix[4] = 1f;
        this.floatMatrix[5] = 0f;
        this.floatMatrix[6] = 0f;
        this.floatMatrix[7] = 0f;
        this.floatMatrix[8] = 1f;
    }

    /**
     * Hands out the internal array, so a caller's writes change this matrix.
     */
    public float[] getFloatMatrix() { return this.floatMatrix; }
    public double[] getDoubleMatrix() {
        for(int i = 0; i < this.floatMatrix.length; i++) {
            this.doubleMatrix[i] = this.floatMatrix[i];
        }
        return this.doubleMatrix;
    }

    /**
     * Because the product goes to a temporary first, output may be the same array as first or
     * second.
     */
    public static void multiply(float[] output,float[] first, float[] second) {
        float[] product = new float[9];
        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 3; j++) {
                float res = 0;
                for(int k = 0; k < 3; k++) {
                    res += (first[i * 3 + k] * second[k * 3 + j]);
                }
                product[i * 3 + j] = res;
            }
        }
        System.arraycopy(product, 0 , output, 0 , product.length);
    }

    // Model matrix is 4x4, rotation matrix is 3x3
    // Copy row major Model matrix and ignore the 4th column
    public static void extractRotation(float[] model, float[] matrix) {
        if((matrix.length != 16) || (model.length != 9)) {
            return;
        }
        // Indices 3, 7 and 11 to 15 of the source are skipped.
        model[0] = matrix[0];
        model[1] = matrix[1];
        model[2] = matrix[2];
        model[3] = matrix[4];
        model[4] = matrix[5];
        model[5] = matrix[6];
        model[6] = matrix[8];
        model[7] = matrix[9];
        model[8] = matrix[10];
    }

    public static void getEulerAngles(float[] eulerAngles, float[] rotationMatrix, float[] accelerationVector) {
        // Despite its name, accelerationVector must be a nine-element 3x3 matrix.
        if(eulerAngles.length != 3 || rotationMatrix.length != 9 || accelerationVector.length != 9) {
            return;
        }
        // x, y, b, a and c are entries (0,1), (1,1), (2,0), (2,1) and (2,2) of
        // transpose(accelerationVector) times rotationMatrix; with both identity the three angles
        // come out 0.
        float x = (accelerationVector[0] * rotationMatrix[1] + accelerationVector[3] * rotationMatrix[4] + accelerationVector[6] * rotationMatrix[7]);
        float y = (accelerationVector[1] * rotationMatrix[1] + accelerationVector[4] * rotationMatrix[4] + accelerationVector[7] * rotationMatrix[7]);
        float b = (accelerationVector[2] * rotationMatrix[0] + accelerationVector[5] * rotationMatrix[3] + accelerationVector[8] * rotationMatrix[6]);
        float a = (accelerationVector[2] * rotationMatrix[1] + accelerationVector[5] * rotationMatrix[4] + accelerationVector[8] * rotationMatrix[7]);
        float c = (accelerationVector[2] * rotationMatrix[2] + accelerationVector[5] * rotationMatrix[5] + accelerationVector[8] * rotationMatrix[8]);
        eulerAngles[0] = (float) Math.atan2(x, y);
        // Math.asin returns NaN if a falls outside [-1, 1].
        eulerAngles[1] = (float) Math.asin(-a);
        eulerAngles[2] = (float) Math.atan2(-b, c);
    }


}
