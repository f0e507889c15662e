/*
 * JPEG-encoder setting whose protected no-argument constructor passes a null key, current value
 * and default to the base. Selections arrive from a list as integers and are mapped with
 * JpegEncoder.fromValue.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.JpegEncoder;
import com.garrobex.camera.ui.presenters.SelectList;

public class JpegEncoderSetting extends SettingModel<JpegEncoder> implements SelectList.OnItemSelectedListener {

    public static final JpegEncoder DEFAULT_VALUE = JpegEncoder.QC_HW_JPEG_ENCODER;

    protected JpegEncoderSetting() {
        super(null, null, null);
    }


    @Override
    protected void validateSelection() {
        // Unsupported selections fall back to QC_HW_JPEG_ENCODER, not to the null default given to
        // the base.
        if (!isSupported(selectedValue)) {
            setCurrentValue(DEFAULT_VALUE);
        } else {
            setCurrentValue(selectedValue);
        }
    }

    @Override
    public void onItemSelected(String settingsKey, int value) {
        if (settingsKey.equals("JPEG_ENCODER")) {
            setSelectedValue(JpegEncoder.fromValue(value));
        }
    }

}
