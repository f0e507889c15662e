/*
 * Pairs a byte array, kept by reference, with an offset, a length and per-frame geometry. set
 * fills width, height and the coordinate arrays and marks the buffer valid, and clear resets the
 * geometry and validity.
 */
package com.garrobex.camera.system.model;

import java.util.Arrays;

public class FrameBuffer {
    public final byte[] data;

    private final int length;
    private boolean valid;
    private int offset;

    private int width;
    private int height;
    private int[] xs;
    private int[] ys;

    public FrameBuffer(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public void set(int offset, int width, int height, int[] xs, int[] ys) {
        this.offset = offset;
        this.width = width;
        this.height = height;
        // Arrays.copyOf keeps the first three entries, pads shorter arrays with zeros, and throws
        // NullPointerException on a null array.
        this.xs = Arrays.copyOf(xs, 3);
        this.ys = Arrays.copyOf(ys, 3);
        this.valid = true;
    }

    public int getHeight() {
        return height;
    }


    public int getWidth() {
        return width;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * clear leaves data and offset untouched.
     */
    public void clear() {
        width = 0;
        height = 0;
        xs = null;
        ys = null;
        valid = false;
    }
}
