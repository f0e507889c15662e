package com.garrobex.camera;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for the RenderScript runtime's allocation memory, which Robolectric leaves out
 * (its RenderScript shadow only hands out ids). Holds an RGBA_8888 allocation's pixels as bytes,
 * R G B A per pixel, filled from the bitmap the allocation was created from, so that the effect
 * scripts' copyTo/copyFrom and the effects' bitmap copies carry real pixels. Registered for every
 * test in robolectric.properties.
 */
@Implements(Allocation.class)
public class ShadowRsAllocation {
    @RealObject
    private Allocation realAllocation;
    private byte[] data;

    private byte[] data() {
        if (data == null) {
            Bitmap bitmap = ReflectionHelpers.getField(realAllocation, "mBitmap");
            data = bitmap != null ? bytesOf(bitmap) : new byte[realAllocation.getType().getCount() * 4];
        }
        return data;
    }

    private static byte[] bytesOf(Bitmap bitmap) {
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] bytes = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            bytes[i * 4] = (byte) (argb[i] >> 16);
            bytes[i * 4 + 1] = (byte) (argb[i] >> 8);
            bytes[i * 4 + 2] = (byte) argb[i];
            bytes[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        return bytes;
    }

    @Implementation
    protected void copyFrom(Bitmap bitmap) {
        data = bytesOf(bitmap);
    }

    @Implementation
    protected void copyTo(Bitmap bitmap) {
        byte[] bytes = data();
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (bytes[i * 4 + 3] & 0xff) << 24 | (bytes[i * 4] & 0xff) << 16
                    | (bytes[i * 4 + 1] & 0xff) << 8 | (bytes[i * 4 + 2] & 0xff);
        }
        // The runtime writes into the bitmap's memory whether or not the bitmap is mutable.
        if (bitmap.isMutable()) {
            bitmap.setPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            ShadowBitmap shadow = Shadow.extract(bitmap);
            shadow.setMutable(true);
            bitmap.setPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            shadow.setMutable(false);
        }
    }

    @Implementation
    protected void copyFrom(byte[] bytes) {
        data = bytes.clone();
    }

    @Implementation
    protected void copyTo(byte[] bytes) {
        System.arraycopy(data(), 0, bytes, 0, bytes.length);
    }
}
