package com.garrobex.camera.util.exif;

/**
 * An EXIF rational: two unsigned 32-bit values kept as longs.
 */
public class Rational2 {

    private final long numerator;
    private final long denominator;

    public Rational2(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public long getNumerator() {
        return numerator;
    }

    public long getDenominator() {
        return denominator;
    }

    /**
     * "numerator/denominator", the form EXIF readers print.
     */
    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
