package com.garrobex.camera.util;

public class MathUtils {
    // divides by the natural logarithm of 2
    public static double log2(double n){
        return Math.log(n) / 0.6931471805599453;
    }
}
