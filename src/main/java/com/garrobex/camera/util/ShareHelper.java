/*
 * Starts share, edit and EXIF-detail flows for a media Uri from the given Context. Sharing wraps
 * an ACTION_SEND intent in a chooser. Editing tries a direct ACTION_EDIT and falls back to a
 * chooser. showExifInfo keeps one dialog in a field, so only one is shown at a time.
 */
package com.garrobex.camera.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.camera.R;
import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.ExifDialog;

public class ShareHelper {

    private Context context;
    /**
     * Kept so that a second call while the dialog is showing is ignored rather than opening
     * another.
     */
    ExifDialog dialog;

    public ShareHelper(Context context) {
        this.context = context;
    }

    public void shareMedia(Uri mediaUri, String mimeType) {
        Logger.noOpLog("MAH", "share " + mediaUri);
        final Intent intent = createShareIntent(mediaUri, mimeType);
        if (intent != null) {
            // Failures here go only to noOpLog, so a share with no target gives no visible result
            // or log.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // unknown target
                Logger.noOpLog("MAH", "ActivityNotFoundException exception " + e.toString());
            } catch (Exception e) {
                // catches all other unhandled exceptions
                Logger.noOpLog("MAH", "unhandled exception " + e.toString());
            }
        }
    }

    private Intent createShareIntent(Uri mediaUri, String imageMimeType) {
        final String shareTitle = context.getResources().getString(R.string.share_to);
        Intent sendIntent = createSendIntent(imageMimeType);
        if (sendIntent != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
            // Lets the receiving app read the content Uri without holding its own permission.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return Intent.createChooser(sendIntent, shareTitle);
    }

    private Intent createSendIntent(String mimetype) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // mimetype must be non-null. Only the "video/" and "image/" prefixes get a wildcard type;
        // for example, "audio/mpeg" logs a warning and the intent goes out with no type set.
        if (mimetype.startsWith("video/")) {
            sendIntent.setType("video/*");
        } else if (mimetype.startsWith("image/")) {
            sendIntent.setType("image/*");
        } else {
            Logger.warn("MAH", "unsupported mimeType " + mimetype);
        }
        return sendIntent;
    }

    public void editMedia(Uri mediaUri, String imageMimeType) {
        Logger.noOpLog("MAH", "edit " + mediaUri);
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setDataAndType(mediaUri, imageMimeType)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION
                );

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String title = context.getResources().getString(R.string.edit_with);
            Intent chooserIntent = Intent.createChooser(intent, title);
            context.startActivity(chooserIntent);
        }
    }

    public void showExifInfo(Uri mediaUri, LocalData media) {
        Logger.noOpLog("MAH", "EXIF info ue" + mediaUri);
        // A dialog that exists but was dismissed is replaced by a new one bound to the new media.
        if (dialog != null && dialog.isShowing()) {
            Logger.info("MAH", "Dialog already showing");
        } else {
            dialog = new ExifDialog(context);
            dialog.bindData(media);
            // Layout is chosen by name: a mime type starting with "video" wins over a title
            // ending with "panorama".
            if (media.getMimeType().startsWith("video")) {
                dialog.showVideoLayout();
            } else if (media.getTitle().endsWith("panorama")) {
                dialog.showPanoramaLayout();
            } else {
                dialog.showPhotoLayout();
            }
            dialog.show();
        }
    }
}
