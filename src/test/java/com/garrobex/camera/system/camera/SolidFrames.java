package com.garrobex.camera.system.camera;

import android.os.Handler;

import com.garrobex.camera.util.exif.ExifData;
import com.garrobex.camera.util.exif.Rational2;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Frames of one solid colour that the camera stand-in shadows deliver: a real JPEG with its EXIF thumbnail,
 * or NV21 / Y, U, V planes of the same colour.
 */
public final class SolidFrames {
    /** The colour of every frame, and its YUV (BT.601) values. */
    public static final int RGB = 0x3C78D8;
    public static final byte Y = (byte) 114;
    public static final byte U = (byte) 183;
    public static final byte V = (byte) 95;

    /**
     * Paces the streamed frames in real time: Robolectric's clock, which a Handler's postDelayed
     * follows, stands still on the camera threads.
     */
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "frame-clock");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * How far the test has turned the camera, in frame widths; NaN holds it still. While it turns,
     * the streamed and raw frames show a scene of upright stripes at the turn.
     */
    public static volatile double pan = Double.NaN;

    private SolidFrames() {
    }

    /** The scene's brightness at u frame widths along the turn. */
    public static double scene(double u) {
        return 128 + 60 * Math.sin(u * 19) + 40 * Math.sin(u * 47 + 1);
    }

    /** Draws the scene at the turn into the luma of a semi-planar frame whose rows are stride bytes apart. */
    public static void drawScene(byte[] frame, int width, int stride, int height) {
        double at = pan;
        for (int x = 0; !Double.isNaN(at) && x < width; x++) {
            byte luma = (byte) scene(at + x / (double) width);
            for (int y = 0; y < height; y++) {
                frame[y * stride + x] = luma;
            }
        }
    }

    /** Posts the frame to the handler one frame time (33 ms) from now. */
    public static void nextFrame(Handler handler, Runnable frame) {
        CLOCK.schedule(() -> handler.post(frame), 33, TimeUnit.MILLISECONDS);
    }

    /**
     * A JPEG of the colour carrying an EXIF thumbnail 160 wide in its ratio, its exposure time and its
     * pixel dimensions, as a camera's JPEG does.
     */
    public static byte[] jpeg(int width, int height) {
        ExifData exif = new ExifData();
        exif.setThumbnailData(encode(160, 160 * height / width));
        exif.setTagValue(ExifData.EXPOSURE_TIME, new Rational2(1, 30));
        exif.setTagValue(ExifData.PIXEL_X_DIMENSION, width);
        exif.setTagValue(ExifData.PIXEL_Y_DIMENSION, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            exif.writeTo(encode(width, height), out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] encode(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(RGB));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Fills a semi-planar frame: the first lumaSize bytes are Y, the rest V, U pairs (NV21). */
    public static void fillNv21(byte[] frame, int lumaSize) {
        int luma = Math.min(frame.length, lumaSize);
        Arrays.fill(frame, 0, luma, Y);
        for (int i = luma; i + 1 < frame.length; i += 2) {
            frame[i] = V;
            frame[i + 1] = U;
        }
    }
}
