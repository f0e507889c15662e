package com.garrobex.camera.ui.cameraroll.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import com.garrobex.camera.ui.cameraroll.CameraRollActivity;
import com.garrobex.camera.util.Logger;

/**
 * How the camera roll sizes and opens its items.
 */
public class CameraRollMetadata {

    private CameraRollMetadata() {
    }

    /**
     * Opens an item in the app that views its kind, e.g. a player for a video.
     *
     * @param path the item's file, for the log
     */
    public static void openUri(Activity activity, Uri uri, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, activity.getContentResolver().getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Logger.noOpLog("CRM", "open " + path);
        try {
            if (activity instanceof CameraRollActivity) {
                ((CameraRollActivity) activity).launchActivity(intent);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Logger.warn("CRM", "no viewer for " + uri);
        }
    }

    /**
     * The largest size with the item's aspect ratio that fits in maxWidth x maxHeight. An item
     * turned by 90 or 270 degrees shows its height as its width. An item of unknown size fills
     * the area.
     */
    public static Point computeSize(int width, int height, int orientation, int maxWidth, int maxHeight) {
        if (width <= 0 || height <= 0) {
            return new Point(maxWidth, maxHeight);
        }
        if (orientation == 90 || orientation == 270) {
            int turned = width;
            width = height;
            height = turned;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return new Point(Math.round(width * scale), Math.round(height * scale));
    }
}
