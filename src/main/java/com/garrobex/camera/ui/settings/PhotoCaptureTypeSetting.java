/*
 * Holds the photo capture type as a FlashIndicator and, as a timer-capture listener, hands each
 * reported type directly to setCurrentValue.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.capture.TimerCaptureController.PhotoTypeListener;
import com.garrobex.camera.application.model.FlashIndicator;

public class PhotoCaptureTypeSetting extends SettingModel<FlashIndicator> implements
        PhotoTypeListener {

    public PhotoCaptureTypeSetting(final FlashIndicator currentValue) {
        super("PHOTO_CAPTURE_TYPE", currentValue, FlashIndicator.getDefault());
    }

    @Override
    public void onPhotoTypeChanged(FlashIndicator photoType) {
        setCurrentValue(photoType);
    }
}
