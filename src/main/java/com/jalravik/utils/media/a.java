package com.jalravik.utils.media;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Helpers on a JPEG file that the panorama engine or a composer has just written.
 */
public class a {

    /**
     * Writes rotation (0, 90, 180 or 270 degrees clockwise) into the EXIF orientation of the JPEG at
     * path; any other value, such as -1, leaves the file unchanged. The uri, when given, is the media
     * record of the same file, which reads the orientation from the file when it is scanned.
     */
    public static void a(String path, Uri uri, int rotation) {
        int orientation;
        switch (rotation) {
            case 0:
                orientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                return;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        } catch (IOException e) {
            Log.w("MorphoMedia", "orientation not written to " + path + ": " + e.getMessage());
        }
    }

    /**
     * Reads the pixel size of the image at path into height[0] and width[0], without decoding it;
     * both are -1 when the file is no image.
     */
    public static void a(String path, int[] height, int[] width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        height[0] = options.outHeight;
        width[0] = options.outWidth;
    }
}
