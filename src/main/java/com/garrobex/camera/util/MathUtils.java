package com.garrobex.camera.util;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class MathUtils {
    // divides by the natural logarithm of 2
    public static double log2(double n){
        return Math.log(n) / 0.6931471805599453;
    }

    private static final AccelerateDecelerateInterpolator interpolator =
            new AccelerateDecelerateInterpolator();

    /**
     * If rotating from rotation to newRotation goes back by more than 180 degrees,
     * returns (newRotation - rotation) % 180, otherwise returns rotation.
     *
     * @param rotation
     *            The value to unwrap
     * @param newRotation
     * 			  The angle to which we want to rotate
     *
     * @return An equivalent value for rotation
     *
     * */
    public static int unwrapAngle(int rotation, int newRotation){

        // Worked example: rotation 270, newRotation 0. The difference is -270, and -270 % 180 is
        // -90 because Java keeps the sign. Animating -90 to 0 turns forward 90 instead of back
        // 270.
        if(newRotation - rotation < -180){
            return (newRotation - rotation) % 180;
        } else {
            return rotation;
        }

    }
    
    /**
     * If rotating from rotation to newRotation goes forward by more than 180 degrees,
     * returns the negated (newRotation - rotation) % 180, otherwise returns newRotation.
     *
     * @param rotation
     *            The current angle
     * @param newRotation
     *          The angle to which we want to rotate
     *
     * @return An equivalent value for newRotation
     *
     * */
    public static int wrapAngle(int rotation, int newRotation){

        // Worked example: rotation 0, newRotation 270. The difference is 270, and 270 % 180 is 90,
        // returned as -90. Animating 0 to -90 turns back 90 instead of forward 270.
        if(newRotation - rotation > 180){
            return ((newRotation - rotation) % 180) * -1;
        } else {
            return newRotation;
        }

    }


    /**
    * return inverse rotation of 0, 90, 180 or 270
    * for 360,        return 0
    * for other value, return 0 (invalid)
     */
    public static int inverseRotation(int rotation){
        // Any value other than 0, 90, 180 or 270 maps to 0, including 360 and negative angles.
        int newRotation = 0;
        switch (rotation) {
            case 0:
                newRotation = 0;
                break;                
            case 90:
                newRotation = 270;
                break;
            case 180:
                newRotation = 180;
                break;
            case 270:
                newRotation = 90;
                break;
        }
        return newRotation;
    }


    /**
     * Default duration of 200 ms.
     */
    public static void animateRotation(View view, int existingRotation, int newRotation){
        animateRotationDuration(view, existingRotation, newRotation, 200);
    }
    
    public static void animateRotationDuration(final View view, final int currentRotation, final int newRotation, final int duration){

        // Animates the View "rotation" property in degrees. Pass the values from wrapAngle or
        // unwrapAngle so the shorter way round is taken.
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(view, "rotation", currentRotation, newRotation);
        rotationAnimator.setDuration(duration);
        rotationAnimator.setInterpolator(interpolator);
        rotationAnimator.start();

    }
    
    public static ScaleAnimation createScaleAnimation(float fromScale, float toScale,
    									   int duration, int startOffset){

        // Arguments map to (fromX, toX, fromY, toY). Both axes scale from fromScale to
        // toScale, pivoting on the view centre.
        final ScaleAnimation animation = 
        		new ScaleAnimation(fromScale, toScale,
        						   fromScale, toScale,
        						   Animation.RELATIVE_TO_SELF, 0.5f,
        						   Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        // Keeps the final scale applied after the animation ends.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        return animation;
    }
    
    
    /**
     * Clamps a value to the given range.
     *
     * @param input value to clamp.
     * @param min Minimum allowed value, inclusive.
     * @param max Maximum allowed value, inclusive.
     * @return The input value, clamped between min and max.
     */
    public static double clamp(double input, double min, double max) {

        // If min is greater than max, the result is always max.
        return Math.min(Math.max(input, min), max);
    }
    
    /**
     * Determines the greatest common divisor of the two supplied values.
     *
     * @param x first value to evaluate.
     * @param y second value to evaluate.
     * @return Greatest common divisor of x and y.
     */
    public static long gcd(long x, long y) {

        // Euclid's algorithm: gcd(1920, 1080) goes through 840, 240 and 120 to give 120, so
        // 1920x1080 reduces to 16:9. gcd(x, 0) is x. With negative input the result can be
        // negative, as Java % keeps the sign.
        if (y != 0) {
            return gcd(y, x % y);
        }
        return x;
    }
}
