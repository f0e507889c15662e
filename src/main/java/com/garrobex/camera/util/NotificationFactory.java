/*
 * Builds the ongoing, minimum-priority, local-only notification shown while capture runs, with an
 * indeterminate progress bar. Video mode gets a red accent, video text and a videocam icon; every
 * other mode, and a null mode, gets a blue accent, image text and a camera icon.
 */
package com.garrobex.camera.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;

import com.garrobex.camera.R;
import com.garrobex.camera.system.model.CaptureMode;

public final class NotificationFactory {
    public static Notification createNotification(Context context, CaptureMode captureMode) {
        // setProgress(0, 0, true) makes the bar indeterminate. The small icon set here is always
        // replaced below, because every branch sets its own.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getText(R.string.service_notification_title))
                .setSmallIcon(R.drawable.app_icon_camera)
                .setOngoing(true)
                .setProgress(0,0,true)
                .setLocalOnly(true)
                .setPriority(Notification.PRIORITY_MIN);

        // Switching on a null enum throws NullPointerException, so null is handled here with the
        // same blue image styling as the default case.
        if (captureMode != null) {
            switch (captureMode) {
                case VIDEO:
                    builder.setColor(Color.RED)
                            .setContentText(context.getText(R.string.service_notification_message_video))
                            .setSmallIcon(R.drawable.ic_videocam_white_24dp);
                    break;
                default:
                    builder.setColor(Color.BLUE)
                            .setContentText(context.getText(R.string.service_notification_message_image))
                            .setSmallIcon(R.drawable.ic_camera_alt_white_24dp);
                    break;
            }
        } else {
            builder.setColor(Color.BLUE)
                    .setContentText(context.getText(R.string.service_notification_message_image))
                    .setSmallIcon(R.drawable.ic_camera_alt_white_24dp);
        }

        return builder.build();
    }
}
