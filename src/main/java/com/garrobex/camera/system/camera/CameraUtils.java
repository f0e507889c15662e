/*
 * Static helpers for camera code: display and image rotation in degrees, SDK and device checks,
 * coordinate bounds, copying a YUV_420_888 Image into a flat byte array, rotating and cropping
 * bitmaps, and JPEG work. The JPEG work saves YUV data through MorphoPanoramaGP, decodes JPEG to
 * YUV through a MorphoJpegEngine, and compresses NV21 bytes with YuvImage. The SDK check reads a
 * static version that setSdkVersion must store first.
 */
package com.garrobex.camera.system.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.os.Build;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.morpho.MorphoImageData;
import com.garrobex.morpho.MorphoJpegEngine;
import com.jalravik.core.MorphoPanoramaGP;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class CameraUtils {
    /**
     * Starts at 0, so isAtLeastMarshmallow returns false until setSdkVersion is called.
     */
    private static int sdkVersion;

    public static void setSdkVersion(final int version) {
        sdkVersion = version;
    }

    /**
     * Check whether the specified SDK is at least the Marshmallow release (M).
     * @return boolean - True if the sdk is >= Marshmallow (M)
     */
    public static boolean isAtLeastMarshmallow() {
        return sdkVersion >= Build.VERSION_CODES.M;
    }

    /**
     * Maps the default display's Surface rotation constant to degrees; any other value leaves 0.
     */
    public static int getDisplayRotation(final Context context) {
        int degrees = 0;
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        switch (display.getRotation()) {
        case Surface.ROTATION_0:
            degrees = 0;
            break;
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        return degrees;
    }

    /**
     * Combines the screen orientation, rounded to a multiple of 90 degrees,
     * with the camera orientation. Returns 0 for a negative screen orientation.
     *
     * @param screenOrientation
     *            the screen orientation in degrees
     * @param cameraOrientation
     *            the camera orientation in degrees
     * @param mirror
     *            true to mirror the screen orientation
     */
    public static int getImageRotation(final int screenOrientation, final int cameraOrientation, final boolean mirror) {
        // Screen orientation is rounded to the nearest multiple of 90 by adding 45 before integer
        // division. Example: screen 100, camera 90: 145 / 90 = 1, so 90, giving (90 + 90) % 360 =
        // 180; with mirror, 360 - 90 = 270, giving (90 + 270) % 360 = 0. Screen 350 rounds to 360,
        // and % 360 makes that 0.
        int degrees = 0;
        if (screenOrientation >= 0) {
            degrees = ((screenOrientation + 45) / 90) * 90 % 360;
            if (mirror) {
                degrees = 360 - degrees;
            }
            degrees = (cameraOrientation + degrees) % 360;
        }
        return degrees;
    }

    /**
     * Bounds are inclusive; NaN fails every comparison and so is rejected.
     */
    public static boolean isValidLatLng(final float lat, final float lng) {
        return (lat >= -90 && lat <= 90) && (lng >= -180 && lng <= 180);
    }

    public static boolean copyYuvImage(final Image image, final byte[] buffer, final int bufferSize) {
        // Any other format returns false without touching the buffer; only planes 0 and 1 are
        // read.
        if(image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer uvBuffer = image.getPlanes()[1].getBuffer();
            try {
                int stride = image.getPlanes()[0].getRowStride();
                int width = image.getWidth();
                int ySize = yBuffer.capacity();
                int uvSize = uvBuffer.capacity();
                // Without row padding the Y plane and plane 1 are copied back to back, at offsets
                // 0 and ySize.
                if (stride == width) {
                    yBuffer.get(buffer, 0, ySize);
                    uvBuffer.get(buffer, ySize, uvSize);
                } else {
                    // Copy the YUV data without the padding
                    for (int row = 0; row < ((ySize + stride - 1) / stride); row++) {
                        yBuffer.position(row * stride);
                        yBuffer.get(buffer,row * width, width);
                    }
                    for (int row = 0; row < ((uvSize + stride - 1) / stride); row++) {
                        uvBuffer.position(row * stride);
                        // Plane 1 rows start at two-thirds of bufferSize, which holds the Y data
                        // only when bufferSize is width * height * 3 / 2; for 1920 x 1080, 3110400
                        // * 2 / 3 = 2073600 = 1920 * 1080. Math.min keeps the last row from
                        // reading past the plane.
                        uvBuffer.get(buffer,(bufferSize * 2 / 3) + row * width, Math.min(width, uvBuffer.remaining()));
                    }
                }
                return true;
            } catch (BufferUnderflowException e) {
                CameraLog.logError("", "Yuv420Image2Buffer BufferUnderflowException  [0] " + yBuffer + "[1] " + uvBuffer + " : " + bufferSize);
            }
        }
        return false;
    }

    /**
     * Determine whether the current build/OS combination is supported.
     * @param ignoreModel - When set, the device is reported as unsupported
     * @return boolean - True if the OS/Build combination is supported
     */
    public static boolean isSupportedDevice(boolean ignoreModel) {
        // ignoreModel true always yields false; otherwise every model is supported except one
        // exact Build.MODEL string, and a null model counts as supported.
        boolean res = false;
        if (ignoreModel) {
            res = false;
        } else {
            String model = Build.MODEL;
            res = (model == null || !model.equals("Nexus 5"));
        }
        return res;
    }

    public static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * An interrupt cuts the sleep short and the method then returns normally.
     */
    public static void sleepMillis(final int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * postRotate turns about the origin; createBitmap with filtering builds the rotated result, so
     * 90 or 270 degrees swap width and height.
     */
    public static Bitmap rotateBitmap(final Bitmap bitmap, final int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }

    /**
     * The crop is taken from the source before rotating, so the crop rectangle must lie inside the
     * source bitmap or createBitmap throws.
     */
    public static Bitmap rotateAndCropBitmap(final Bitmap bitmap, final int cropX, final int cropY, final int cropWidth, final int cropHeight, final int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight,matrix,true);
    }

    public static boolean saveSemiPlanarJpeg(byte[] dataBuffer, Size size, String fileName, int videoThumbnailType) {
        return saveJpegWithFormat(dataBuffer, "YUV420_SEMIPLANAR", size, fileName, videoThumbnailType);
    }

    /**
     * Success means MorphoPanoramaGP.saveJpeg returned 0; only then, and only when
     * videoThumbnailType is not -1, is the follow-up call made on the saved file.
     */
    public static boolean saveJpegWithFormat(final byte[] data, final String format, final Size size, final String fileName, final int videoThumbnailType) {
        boolean res = false;
        if (MorphoPanoramaGP.saveJpeg(fileName, data, format, size.getWidth(), size.getHeight(), 0, false) == 0) {
            if (videoThumbnailType != -1){
                com.jalravik.utils.media.a.a(fileName, null, videoThumbnailType);
            }
            res = true;
        }
        return res;
    }

    public static boolean decodeJpegToYuv420(byte[] jpegArray, int width, int height, int rotation, byte[] yuvBuffer, int yuvSize, String inputFormat) {
        final String label = "decodeJpegToYuv420";
        // Setup the input data for the Jpeg engine
        MorphoJpegEngine engine = new MorphoJpegEngine(inputFormat, width, height, 64);
        boolean res = false;
        // Without a working engine the method logs and returns false before any decode step.
        if (!engine.isInitialized()) {
            CameraLog.logError(label, "failed MorphoJpegEngine init");
        } else {
            try {
                // Rotation is reduced to quarter turns: 270 gives 3, and 450 gives (450 % 360) /
                // 90 = 1.
                checkResult(engine.setDecodeParams(0, (rotation % 360) / 90, 1, 10, 10, 10), "setDecodeParams failed");
                checkResult(engine.setFunction(64), "setFunction failed");
                ByteBuffer inputBuffer = ByteBuffer.allocateDirect(jpegArray.length);
                inputBuffer.put(jpegArray);
                checkResult(engine.setInputData(inputBuffer), "setInputData failed!");
                checkResult(engine.start(), "start failed!");

                // Setup the YUV output for the Jpeg engine
                ByteBuffer outputBuffer = ByteBuffer.allocateDirect(yuvSize);
                MorphoImageData outputData = new MorphoImageData(width, height, inputFormat, outputBuffer, yuvSize);
                checkResult(engine.setOutputImage(outputData), "setOutputImage failed!");
                checkResult(engine.process(), "process failed!");
                // Copies yuvBuffer.length bytes from the start of the output; a yuvBuffer larger
                // than yuvSize underflows and the method returns false.
                outputBuffer.get(yuvBuffer);
                checkResult(engine.stop(), "stop failed!");
                res = true;
            } catch (Exception e) {
                CameraLog.logWarning(label, e.getLocalizedMessage());
            } finally {
                // Runs whether decoding succeeded or threw, so an initialized engine is released
                // on every path.
                engine.release();
            }
        }
        return res;
    }

    public static byte[] compressYuvToJpeg(ByteBuffer buffer, int width, int height, int jpegQuality) {
        byte[] res;
        // The backing array is used as is; otherwise capacity bytes are copied out, which advances
        // the position and needs it to start at 0.
        byte[] bytes = buffer.hasArray() ? buffer.array() : null;
        if(bytes == null) {
            bytes = new byte[buffer.capacity()];
            buffer.get(bytes);
        }
        // Save JPEG
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The bytes are always treated as NV21 and the whole width x height frame is
            // compressed.
            YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), jpegQuality, byteArrayOutputStream);
            res = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            // On IOException the result is null instead of JPEG bytes.
            res = null;
        }
        // Rewinding resets the position that the copy advanced, so a caller can read the buffer
        // again.
        buffer.rewind();
        return res;
    }

    /**
     * Any non-zero return counts as failure and becomes an Exception with the given message.
     */
    private static void checkResult(int returnValue, String errorMessage) throws Exception {
        if (returnValue != 0) {
            throw new Exception(errorMessage);
        }
    }
}
