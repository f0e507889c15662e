/*
 * Builds each toast from the camera_toast layout, fills its text view, optionally rotates the
 * whole layout, and shows it stretched over the screen.
 */
package com.garrobex.camera.ui.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.camera.R;

/**
 * Shows toasts with the custom R.layout.camera_toast layout.
 */
public class ToastPresenter {

    private final Context context;
    private Toast toast;

    /**
     * Each constant carries the value handed to Toast.setDuration; 0 and 1 equal
     * Toast.LENGTH_SHORT and Toast.LENGTH_LONG, not milliseconds.
     */
    public enum ToastDuration {
        LENGTH_SHORT(0),
        LENGTH_LONG(1);

        private final int durationMs;

        private ToastDuration(int durationMs) {
            this.durationMs = durationMs;
        }

        public static ToastDuration fromCode(int code) {
            ToastDuration result;
            switch (code) {
                case 0:
                    result = ToastDuration.LENGTH_SHORT;
                    break;
                case 1:
                    result = ToastDuration.LENGTH_LONG;
                    break;
                // Unknown codes fall back to short, so fromCode(5) gives LENGTH_SHORT.
                default:
                    result = ToastDuration.LENGTH_SHORT;
                    break;
            }
            return result;
        }
    }

    public ToastPresenter(Context context) {
        this.context = context;
    }

    public void showToast(final CharSequence message, final ToastDuration lengthMs, final
    int degrees) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.camera_toast, null);
        TextView text = (TextView) layout.findViewById(R.id.camera_toast_text);
        // Rotation is applied only when the context is an Activity that requested portrait
        // orientation; otherwise degrees is ignored.
        if (context instanceof Activity) {
            int i = ((Activity) context).getRequestedOrientation();
            if (i == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                layout.setRotation(degrees);
            }
        }
        text.setText(message);
        // A new Toast is made on every call and replaces the stored reference, so cancelToast
        // reaches only the latest one.
        toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(lengthMs.durationMs);
        // FILL gravity with zero offsets stretches the toast to fill the screen.
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.show();
    }

    public void showToastOnUiThread(Activity activity, final CharSequence message, final
    ToastDuration lengthMs, final int degrees) {
        // Lets callers on other threads show a toast, because the Toast and its views must be
        // handled on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(message, lengthMs, degrees);
            }
        });
    }

    public void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
