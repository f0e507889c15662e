/*
 * Shows an overlay asking whether to store captures on a removable card, and turns storage-state
 * callbacks into that dialog or into toasts. initialize supplies the card setting, which the Yes
 * and No buttons set, and a second setting that records whether the dialog has been shown; storage
 * callbacks do nothing until it has run. The dialog is shown at most once per mount, since the
 * mount path marks it displayed and the unmount path clears that mark. Hiding is deferred by 100
 * ms through one runnable that show cancels.
 */
package com.garrobex.camera.ui.presenters;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.application.model.DisplayState;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.system.storage.StorageState;
import com.garrobex.camera.system.storage.StorageStateListener;
import com.garrobex.camera.system.storage.StorageVolume;
import com.garrobex.camera.ui.settings.SdCardSetting;
import com.garrobex.camera.ui.settings.SdckSetting;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

public class SDCardDetectedPresenter extends FrameLayout implements StorageStateListener, SettingModel.ValueListener {

    private final Context context;
    private final View dialogView;
    private SdCardSetting settingsController;
    private SdckSetting dialogState;
    private boolean autoShow;
    private Activity activity;
    private int rotationDegrees = 0;
    boolean initialized = false;

    public SDCardDetectedPresenter(Context context) {
        this(context, null);
    }

    public SDCardDetectedPresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SDCardDetectedPresenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sdcard_detected, this);

        // Consuming every touch keeps taps on the overlay from reaching the views beneath it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        dialogView = this.findViewById(R.id.sdcard_detected_dialog);

        Button yesButton = (Button) this.findViewById(R.id.yesbutton);
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons depend on initialize having set settingsController before the
                // dialog can be clicked.
                settingsController.setUserSelectedValue(ToggleMode.ON);
                hide();
            }
        });
        Button noButton = (Button) this.findViewById(R.id.nobutton);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsController.setUserSelectedValue(ToggleMode.OFF);
                hide();
            }
        });
    }

    public void initialize(Activity activity, SdCardSetting sdcardSettingsController, SdckSetting sdckSettingsController, boolean autoShow) {
        // Later calls are ignored, so the first activity, settings and autoShow flag stay in force
        // and each listener is registered once.
        if (!initialized) {
            this.activity = activity;
            this.settingsController = sdcardSettingsController;
            this.settingsController.addListener(this);
            this.dialogState = sdckSettingsController;
            this.dialogState.addListener(this);
            this.autoShow = autoShow;

            initialized = true;
        }
    }

    public void setRotation(int degrees) {
        // The dialog follows the device only while system auto-rotation is on, an unset value
        // counting as on; otherwise it and later toasts keep the last angle, starting at 0.
        if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1) {
            dialogView.setRotation(degrees);
            rotationDegrees = degrees;
        }
    }

    public void show() {
        // Cancelling the pending hide stops a hide issued just before from closing the dialog
        // being shown.
        removeCallbacks(hideRunnable);
        if (this.getVisibility()!= View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (this.getVisibility() != View.GONE) {
            // Each call restarts the 100 ms delay, so several hides in quick succession produce
            // one change to GONE.
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, 100);
        }
    }

    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            SDCardDetectedPresenter.this.setVisibility(View.GONE);
            SDCardDetectedPresenter.this.clearAnimation();
        }
    };

    @Override
    public void onStorageStateChanged(StorageState state, StorageVolume storage) {
        // dialogState is set only by initialize, so this guard drops callbacks that arrive before
        // it.
        if (dialogState != null) {
            Logger.verbose("SDCP", storage + ". " + state);
            switch (state) {
                // Only a full removable card closes the dialog and warns; a full internal volume
                // is ignored in this case.
                case FULL: {
                    Logger.info("SDCP", "StorageState is full");
                    if (storage.isRemovable()) {
                        hide();
                        Logger.noOpLog("SDCP", "SDCard full");
                        new ToastPresenter(context).showToastOnUiThread(activity, context.getResources().getString(R.string.sdcard_full), ToastPresenter.ToastDuration.LENGTH_LONG, rotationDegrees);
                    }
                }
                break;
                case MOUNTED: {
                    if (storage.isRemovable() ) {
                        if (storage.isWritable()) {
                            // A writable card shows the dialog only when the display mark is clear
                            // and autoShow is false; setting the mark first keeps later mount
                            // callbacks from showing it again.
                            if(  dialogState.getCurrentValue() == DisplayState.STATE_NOT_DISPLAYED && !autoShow) {
                                dialogState.setValue(DisplayState.STATE_DISPLAYED);
                                this.show();
                            }
                            Logger.noOpLog("SDCP", "SDCard MOUNTED");
                        } else if(dialogState.getCurrentValue() == DisplayState.STATE_NOT_DISPLAYED) {
                            dialogState.setValue(DisplayState.STATE_DISPLAYED);
                            new ToastPresenter(context).showToastOnUiThread(activity, context.getResources().getString(R.string.sdcard_read_only), ToastPresenter.ToastDuration.LENGTH_LONG, rotationDegrees);
                        }
                    } else {
                        // For non-removable storage the only check is free space.
                        if(!storage.hasEnoughSpace()) {
                            new ToastPresenter(context).showToastOnUiThread(activity, context.getResources().getString(R.string.phone_storage_low), ToastPresenter.ToastDuration.LENGTH_LONG, rotationDegrees);
                        }
                    }
                }
                break;
                case UNKNOWN:
                case UNMOUNTED:
                case REMOVED: {
                    // Losing the card hides the dialog and re-enables the card setting if it was
                    // usable or chosen by the user; only the usable case also shows a toast.
                    // Clearing the display mark lets the next mount show the dialog again.
                    if (storage.isRemovable()) {
                        hide();
                        if(settingsController.isUsable()){
                            new ToastPresenter(context).showToastOnUiThread(activity, context.getResources().getString(R.string.sdcard_unmounted), ToastPresenter.ToastDuration.LENGTH_LONG, rotationDegrees);
                            settingsController.setAvailable(true);
                        } else if(settingsController.isSelectedByUser()) {
                            settingsController.setAvailable(true);
                        }
                        dialogState.setValue(DisplayState.STATE_NOT_DISPLAYED);
                        Logger.verbose("SDCP","SDCard UNMOUNTED");
                    }
                }
                break;
                case READ_ONLY: {
                    // Unlike the MOUNTED path, this marks the dialog displayed and toasts
                    // regardless of volume type or of the earlier mark.
                    dialogState.setValue(DisplayState.STATE_DISPLAYED);
                    new ToastPresenter(context).showToastOnUiThread(activity, context.getResources().getString(R.string.sdcard_read_only), ToastPresenter.ToastDuration.LENGTH_LONG, rotationDegrees);
                }
            }
        }
    }
    
    @Override
    public void onCurrentValueChanged(String key, ValueId id) {
    }



    @Override
    public void onSelectedValueChanged(String key, ValueId id) {
        // A selection change to either the card choice or the display setting closes the dialog.
        if ("SDCARD".equals(key) || "SDCK".equals(key)) {
            hide();
        }
    }

}
