package com.jalravik.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.garrobex.morpho.PanoramaMorphoImageDataEx;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the native Morpho panorama engine, which cannot be had. It tracks the sweep in the
 * preview images, as the engine does without sensor assist: each frame's column brightness is lined
 * up with the last frame's, and the shift adds to the sweep's position. It asks for a still at the
 * start and each half frame width further, lines each still up with the one before (around where the
 * tracking puts it) and composes the stills side by side into the output image. Images are 4:2:0
 * semi-planar YUV (YUV420_SEMIPLANAR: U first, YVU420_SEMIPLANAR: V first); the output is written
 * as JPEG. Returns 0 on success, -1 on error, like the engine's calls.
 */
public class MorphoPanoramaGP {
    private static final int ERROR = -1;
    private static final int DIRECTION_UNKNOWN = 6;

    public static class InitParam {
        public String format;
        public double angle_of_view_degree;
        public int mode;
        public int direction;
        public int use_threshold;
        public int stitch_keep_center;
        public int direc_threshold;
        public double target_position_threshold;
        public int reverse_threshold;
        public int preview_width;
        public int preview_height;
        public int still_width;
        public int still_height;
        public int draw_cur_image;
        public int preview_box_foreground_alpha;
        public int preview_box_background_alpha;
        public int preview_img_width;
        public int preview_img_height;
        public int dst_img_width;
        public int dst_img_height;
        public int output_rotation;
        public int preview_rotation;
        public int preview_shrink_ratio;
    }

    public static class ImageSize {
        public int width;
        public int height;
    }

    /** A still placed in the output: its pixels, its column brightness and its left edge along the sweep. */
    private static final class Placed {
        final int[] argb;
        final int[] columns;
        final int width;
        final int height;
        final int x;

        Placed(int[] argb, int[] columns, int width, int height, int x) {
            this.argb = argb;
            this.columns = columns;
            this.width = width;
            this.height = height;
            this.x = x;
        }
    }

    /** Composed output handed to an image data object by getOutputYuv: ARGB pixels and size. */
    private static final Map<PanoramaMorphoImageDataEx, Bitmap> OUTPUTS = new WeakHashMap<>();

    private InitParam param;
    /** How far the scene has moved, in preview pixels, since the first frame: the sweep so far. */
    private int position;
    private int[] lastColumns;
    /** The position at which each still was asked for, by its index. */
    private final List<Integer> asked = new ArrayList<>();
    private int direction = DIRECTION_UNKNOWN;
    private final List<Placed> stills = new ArrayList<>();
    private boolean started;
    private int stillsAsked;

    public MorphoPanoramaGP() {
    }

    public static void calcImageSize(InitParam param, int cameraId) {
        // The output sizes set by the caller are kept.
    }

    public int initialize(InitParam param, int[] bufferSize) {
        if (param == null || param.still_width <= 0 || param.still_height <= 0) {
            return ERROR;
        }
        this.param = param;
        bufferSize[0] = param.dst_img_width * param.dst_img_height * 3 / 2;
        return 0;
    }

    public void setMotionlessThreshold(int threshold) {
    }

    public void setFarThreshold(int far, int near) {
    }

    public void setUseSensorThreshold(int threshold) {
    }

    public int setUseSensorAssist(int mode, int on) {
        return 0;
    }

    public int start() {
        if (param == null) {
            return ERROR;
        }
        stills.clear();
        asked.clear();
        lastColumns = null;
        position = 0;
        direction = param.direction;
        stillsAsked = 0;
        started = true;
        return 0;
    }

    public void finish(boolean save) {
        started = false;
        stills.clear();
    }

    public int end() {
        started = false;
        return param == null ? ERROR : 0;
    }

    /** Motion sensor data: taken, the stand-in tracks the motion in the preview images. */
    public int setAngleMatrix(double[] matrix, int slot) {
        return matrix == null || matrix.length < 9 || slot < 0 || slot > 1 ? ERROR : 0;
    }

    public int getCurrentDirection(int[] out) {
        out[0] = direction;
        return param == null ? ERROR : 0;
    }

    public void getImageSize(ImageSize preview, ImageSize dst) {
        preview.width = param.preview_img_width;
        preview.height = param.preview_img_height;
        dst.width = param.dst_img_width;
        dst.height = param.dst_img_height;
    }

    /** Tracking is where the sweep is now in the preview image, target one half frame further. */
    public void getGuidancePos(Point tracking, Point target) {
        int x = offsetFor(param.preview_img_width, param.preview_width);
        tracking.set(x, param.preview_img_height / 2);
        target.set(x + param.preview_width / 2, param.preview_img_height / 2);
    }

    /**
     * Tracks the sweep by the shift of this frame against the last one and draws the frame into the
     * preview bitmap at its offset. A still is asked for (sourceIndex, counting from 0) at the start of
     * the sweep and each half frame width further; otherwise sourceIndex is -1. The status is 0.
     */
    public int attachPreview(byte[] data, int use, int[] sourceIndex, byte[] work, int[] status,
                             Bitmap previewBitmap, String format) {
        if (!started || data == null) {
            return ERROR;
        }
        int w = param.preview_width;
        int h = param.preview_height;
        int[] argb = yuvToArgb(data, w, h, format);
        if (argb == null) {
            return ERROR;
        }
        int[] columns = columns(argb, w);
        if (lastColumns != null) {
            position += shift(lastColumns, columns, 0, w / 4);
        }
        lastColumns = columns;
        if (direction == DIRECTION_UNKNOWN && Math.abs(position) * 60 >= w) {
            direction = position > 0 ? 4 : 5;
        }
        sourceIndex[0] = -1;
        if (Math.abs(position) >= stillsAsked * w / 2) {
            asked.add(position);
            sourceIndex[0] = stillsAsked++;
        }
        status[0] = 0;
        if (previewBitmap != null) {
            int scaledW = Math.max(1, w * previewBitmap.getHeight() / Math.max(1, h));
            int[] scaled = scale(argb, w, h, scaledW, previewBitmap.getHeight());
            int x = offsetFor(previewBitmap.getWidth(), scaledW);
            draw(previewBitmap, scaled, scaledW, previewBitmap.getHeight(), x);
        }
        return 0;
    }

    /**
     * Places the still asked for as imageId: lined up with the still before it by their column
     * brightness, around where the preview tracking puts it.
     */
    public int attachStillImage(byte[] image, int imageId, byte[] info) {
        int[] argb = started ? yuvToArgb(image, param.still_width, param.still_height, param.format) : null;
        if (argb == null || imageId < 0 || imageId >= asked.size()) {
            return ERROR;
        }
        int w = param.still_width;
        int h = param.still_height;
        int[] columns = columns(argb, w);
        int x = asked.get(imageId) * w / param.preview_width;
        if (!stills.isEmpty()) {
            Placed last = stills.get(stills.size() - 1);
            x = last.x + shift(last.columns, columns, x - last.x, w / 4);
        }
        stills.add(new Placed(argb, columns, w, h, x));
        return 0;
    }

    public int attachStillImageRaw(ByteBuffer jpeg, int imageId, ByteBuffer info) {
        byte[] bytes = new byte[jpeg.remaining()];
        jpeg.duplicate().get(bytes);
        return attachStillImage(bytes, imageId, null);
    }

    public int getNumOfShooting(int[] counts) {
        counts[0] = stills.size();
        counts[1] = 0;
        return 0;
    }

    /** The union of the placed stills. */
    public int getBoundingRect(Rect rect) {
        if (stills.isEmpty()) {
            return ERROR;
        }
        int left = Integer.MAX_VALUE;
        int right = 0;
        int height = 0;
        for (Placed p : stills) {
            left = Math.min(left, p.x);
            right = Math.max(right, p.x + p.width);
            height = Math.max(height, p.height);
        }
        rect.set(left, 0, right, height);
        return 0;
    }

    /** The bounding rectangle cut to the height that every still covers. */
    public int getClippingRect(Rect rect) {
        if (getBoundingRect(rect) != 0) {
            return ERROR;
        }
        int height = Integer.MAX_VALUE;
        for (Placed p : stills) {
            height = Math.min(height, p.height);
        }
        rect.bottom = height;
        return 0;
    }

    /** Composes the stills inside rect and hands the result to the image data object. */
    public int getOutputYuv(Rect rect, PanoramaMorphoImageDataEx out) {
        if (rect == null || out == null || rect.width() <= 0 || rect.height() <= 0) {
            return ERROR;
        }
        Bitmap output = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        for (Placed p : stills) {
            int h = Math.min(p.height, rect.height());
            int[] rows = new int[p.width * h];
            System.arraycopy(p.argb, 0, rows, 0, rows.length);
            draw(output, rows, p.width, h, p.x - rect.left);
        }
        synchronized (OUTPUTS) {
            OUTPUTS.put(out, output);
        }
        return 0;
    }

    public static void freeDestImageData(PanoramaMorphoImageDataEx data) {
        synchronized (OUTPUTS) {
            OUTPUTS.remove(data);
        }
    }

    public static int saveImageDataToJpeg(String path, PanoramaMorphoImageDataEx data, String format,
                                          int width, int height, int quality, boolean flip) {
        Bitmap output;
        synchronized (OUTPUTS) {
            output = OUTPUTS.get(data);
        }
        return output == null ? ERROR : writeJpeg(path, output);
    }

    /** Writes YUV data of the given size as a JPEG file. */
    public static int saveJpeg(String path, byte[] data, String format, int width, int height,
                               int quality, boolean flip) {
        int[] argb = yuvToArgb(data, width, height, format);
        if (argb == null) {
            return ERROR;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return writeJpeg(path, bitmap);
    }

    /** Converts YUV data to the bitmap, scaled to its size and turned by rotation degrees. */
    public static void convertImage(Bitmap bitmap, byte[] data, String format, int width, int height,
                                    int rotation) {
        int[] argb = yuvToArgb(data, width, height, format);
        if (bitmap == null || argb == null) {
            return;
        }
        boolean turned = rotation == 90 || rotation == 270;
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int[] out = new int[bw * bh];
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                // Source pixel of the turned image, picked by nearest neighbour.
                int u = x * (turned ? height : width) / bw;
                int v = y * (turned ? width : height) / bh;
                int sx = u;
                int sy = v;
                if (rotation == 90) {
                    sx = v;
                    sy = height - 1 - u;
                } else if (rotation == 180) {
                    sx = width - 1 - u;
                    sy = height - 1 - v;
                } else if (rotation == 270) {
                    sx = width - 1 - v;
                    sy = u;
                }
                out[y * bw + x] = argb[sy * width + sx];
            }
        }
        bitmap.setPixels(out, 0, bw, 0, 0, bw, bh);
    }

    /** Left edge of a frame of frameWidth in an image of imageWidth: centred, moved by the sweep. */
    private int offsetFor(int imageWidth, int frameWidth) {
        int x = (imageWidth - frameWidth) / 2 + position * frameWidth / param.preview_width;
        return Math.max(0, Math.min(x, Math.max(0, imageWidth - frameWidth)));
    }

    private static void draw(Bitmap target, int[] argb, int width, int height, int x) {
        int left = Math.max(0, x);
        int right = Math.min(target.getWidth(), x + width);
        int rows = Math.min(height, target.getHeight());
        if (right <= left || rows <= 0) {
            return;
        }
        target.setPixels(argb, left - x, width, left, 0, right - left, rows);
    }

    /** The brightness summed down each column: what turning the camera sideways shifts. */
    private static int[] columns(int[] argb, int width) {
        int[] sums = new int[width];
        for (int i = 0; i < argb.length; i++) {
            sums[i % width] += ((argb[i] >> 16 & 0xff) + 2 * (argb[i] >> 8 & 0xff) + (argb[i] & 0xff)) / 4;
        }
        return sums;
    }

    /**
     * The shift d, tried outward from center up to range either way, for which current[x] best
     * matches previous[x + d] (least mean difference): the scene moved d to the left, the camera
     * turned d to the right. Ties keep the shift nearest center, so a plain scene does not move.
     */
    private static int shift(int[] previous, int[] current, int center, int range) {
        int best = center;
        long bestCost = Long.MAX_VALUE;
        for (int step = 0; step <= 2 * range; step++) {
            int d = center + (step % 2 == 0 ? -step / 2 : (step + 1) / 2);
            long cost = 0;
            int n = 0;
            for (int x = Math.max(0, -d); x < current.length && x + d < previous.length; x++) {
                cost += Math.abs(previous[x + d] - current[x]);
                n++;
            }
            if (n > 0 && cost * 1024 / n < bestCost) {
                bestCost = cost * 1024 / n;
                best = d;
            }
        }
        return best;
    }

    private static int[] scale(int[] argb, int width, int height, int newWidth, int newHeight) {
        int[] out = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                out[y * newWidth + x] = argb[(y * height / newHeight) * width + x * width / newWidth];
            }
        }
        return out;
    }

    /** 4:2:0 semi-planar YUV to ARGB; null for other formats or short data. */
    private static int[] yuvToArgb(byte[] data, int width, int height, String format) {
        boolean vFirst = "YVU420_SEMIPLANAR".equals(format);
        if (!vFirst && !"YUV420_SEMIPLANAR".equals(format)) {
            return null;
        }
        if (data == null || data.length < width * height * 3 / 2) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = width * height + (y / 2) * width + (x & ~1);
                int lum = (data[y * width + x] & 0xff) - 16;
                int u = (data[vFirst ? c + 1 : c] & 0xff) - 128;
                int v = (data[vFirst ? c : c + 1] & 0xff) - 128;
                int r = clamp((298 * lum + 409 * v + 128) >> 8);
                int g = clamp((298 * lum - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * lum + 516 * u + 128) >> 8);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static int writeJpeg(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out) ? 0 : ERROR;
        } catch (IOException e) {
            return ERROR;
        }
    }
}
