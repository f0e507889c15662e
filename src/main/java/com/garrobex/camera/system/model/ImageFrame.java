/*
 * Carries image bytes with a format code, size, rotation and a flipped flag, all set once in the
 * constructor. The byte array is kept as passed, so later writes by the caller show through
 * getData.
 */
package com.garrobex.camera.system.model;

import android.util.Size;

public class ImageFrame {

    private byte[] data;
    private int format;
    private int rotation;
    private Size size;
    private boolean flipped;

    public ImageFrame(int format, Size size, byte[] data, int rotation, boolean flipped) {
        this.data = data;
        this.format = format;
        this.rotation = rotation;
        this.size = size;
        this.flipped = flipped;
    }

    public byte[] getData() {
        return data;
    }

    public int getFormat() {
        return format;
    }

    public int getRotation() {
        return rotation;
    }

    public Size getSize() {
        return size;
    }

}
