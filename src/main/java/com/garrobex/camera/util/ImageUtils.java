package com.garrobex.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Size;

import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.util.exif.ExifData;

import java.io.File;
import java.io.IOException;

public class ImageUtils {

    /**
     * Factor used to calculate the largest power of two scale for an image
     *
     * @param outWidth  Width of the original image
     * @param outHeight Height of the original image
     * @param reqWidth  Width to down sample the image to
     * @param reqHeight Height to down sample the image to
     * @return The factor to apply to the original image. The down sampled image keeps a
     * width/height greater than the requested ones.
     */
    public static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth,
                                            int reqHeight) {
        int inSampleSize = 1;

        if (outHeight > reqHeight || outWidth > reqWidth) {
            // Double the factor while both halved dimensions stay above the requested size
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;

            while ((halfHeight / inSampleSize) > reqHeight &&
                    (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Scale the source image to the dimensions specified by size, and the rotate to match
     * rotation.
     *
     * @param src      Image to scale and rotate to
     * @param size     Destination size - width and height
     * @param rotation Orientation to rotate to
     * @return scaled and rotated image.
     */
    public static Bitmap scaleAndRotateBitmap(final Bitmap src, Size size, OrientationMonitor.Rotation rotation) {
        int width, height;
        if (rotation.getDegrees() == 0 || rotation.getDegrees() == 180) {
            width = size.getWidth();
            height = Math.round(width * src.getHeight() / src.getWidth());
        } else {
            height = size.getHeight();
            width = Math.round(height * src.getWidth() / src.getHeight());
        }

        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, false);
        Bitmap rotated;
        if (rotation.getDegrees() != 0) {
            Matrix matrix = new Matrix();
            // Rotates against the device rotation.
            matrix.postRotate(-1 * rotation.getDegrees());
            rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(),
                    matrix, true);
        } else {
            rotated = scaled;
        }
        return rotated;
    }

    /**
     * Returns null when the file does not exist.
     */
    public static Bitmap loadScaledBitmap(String path, Size size, OrientationMonitor.Rotation rotation) {
        Bitmap result = null;
        File file = new File(path);

        if (file.exists()) {
            // Without Exif data the image is rotated only against the device rotation.
            int degrees = -1 * rotation.getDegrees();
            // Only JPG files are checked for Exif tags
            if (path.endsWith(".jpg")) {

                try {
                    ExifData exif = new ExifData();
                    exif.loadFile(path);
                    Integer orientation = exif.getIntTag(ExifData.orientationTag);
                    // A missing orientation tag is treated as 0 before it is converted.
                    if (orientation == null) {
                        orientation = 0;
                    }
                    degrees = ExifData.ExifRotation.fromExif(orientation) - rotation.getDegrees();
                } catch(IOException ioe) {
                    // can't open exif but will just go with it
                    Logger.error("IMGUTIL", "invalid exif read caused IOException");
                }
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // Set BitmapFactory.Options to only look at the bounds
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight, which the
            // size math below needs.
            BitmapFactory.decodeFile(path, options);

            int width, height;
            if (Math.abs(degrees) % 180 == 0) {
                width = size.getWidth();
                height = Math.round(width * options.outHeight / options.outWidth);
            } else {
                height = size.getHeight();
                width = Math.round(height * options.outWidth / options.outHeight);
            }

            // Now we add the in sample size and request that only the minimum bitmaps are decoded
            Bitmap decodedBitmap = decodeScaledBitmap(file, options, width, height);
            if (decodedBitmap == null) {
                return null;
            }
            // Sample-size decoding gives only a power-of-two reduction, so the bitmap is scaled
            // again to the exact target size.
            decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap, width, height, false);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                result = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(),
                        decodedBitmap.getHeight(), matrix, true);
            } else {
                result = decodedBitmap;
            }
        }

        return result;
    }

    /**
     * Decode the bitmap referenced by the query with the given options. Avoid allocations with
     * the appropriate decoding option.
     *
     * @param file      The file to be decoded to a bitmap
     * @param options   Decoding options
     * @param reqWidth  Width of the thumbnail
     * @param reqHeight Height of the thumbnail
     * @return A bitmap of the scaled file
     */
    public static Bitmap decodeScaledBitmap(File file, BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        Bitmap bitmap;
        if (reqWidth > 0 && reqHeight > 0) {
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                    reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            options.inPreferQualityOverSpeed = false;

            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

}
