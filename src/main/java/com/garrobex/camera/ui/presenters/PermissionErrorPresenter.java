/*
 * Shows a full-screen overlay with a message for a missing camera, recording or location
 * permission, and swallows every touch while it is visible. showPermissionError sets the text and
 * shows the overlay, while dismissError hides it on a later UI pass. The OK button dismisses the
 * overlay and, for a camera error, tells the main activity.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.system.control.PermissionController;
import com.garrobex.camera.ui.coordination.MainActivity;

public class PermissionErrorPresenter extends FrameLayout {
    private final Context context;

    private final TextView messageView;

    private final View dialogView;

    private boolean isCameraPermissionMissing = false;

    private MainActivity mainActivity;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
            clearAnimation();
        }
    };

    public PermissionErrorPresenter(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.permission_error, this);

        // Consuming every touch keeps taps from reaching the views beneath the overlay.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        dialogView = findViewById(R.id.permission_error_dialog);

        messageView = (TextView) findViewById(R.id.permission_error_text_view);

        Button okButton = (Button) findViewById(R.id.permission_error_ok_button);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissError();
                // setMainActivity must have been called before a camera error is dismissed this
                // way, since mainActivity is used without a null check.
                if(isCameraPermissionMissing)
                    mainActivity.onCameraPermissionErrorDismissed();
            }
        });
    }

    public PermissionErrorPresenter(Context context) {
        this(context, null);
    }

    public PermissionErrorPresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void setRotation(float rotation) {
        // The dialog is turned only when the system auto-rotate setting is on, read with 1 as the
        // default when the setting is missing. super is not called, so the frame itself never
        // rotates.
        boolean isSystemAutoRotateActive = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1;
        if (isSystemAutoRotateActive)
            dialogView.setRotation(rotation);
    }

    public void showPermissionError(PermissionController.PermissionType permissionType)
    {
        // The flag is reset first so that a later recording or location error does not inherit the
        // camera dismissal. A type matching none of the branches keeps the previous text.
        isCameraPermissionMissing = false;
        if(permissionType ==  PermissionController.PermissionType.CAMERA) {
            messageView.setText(R.string.camera_permission_not_granted);
            isCameraPermissionMissing = true;
        }
        else if(permissionType ==  PermissionController.PermissionType.RECORDING)
            messageView.setText(R.string.recording_permission_not_granted);
        else if(permissionType ==  PermissionController.PermissionType.LOCATION)
            messageView.setText(R.string.location_permission_not_granted);

        // Cancels a hide posted by a recent dismissError so the new error stays on screen.
        removeCallbacks(hideRunnable);
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);
    }

    public void dismissError()
    {
        if (getVisibility() != GONE) {
            // Removing first keeps at most one hide pending; the hide is posted rather than done
            // inline.
            removeCallbacks(hideRunnable);
            post(hideRunnable);
        }
    }
}
