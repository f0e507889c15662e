/*
 * Lockable JPEG-quality setting that declares every JpegQuality constant supported when it is
 * built, with JpegQuality.getDefault() as its default.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.JpegQuality;

import java.util.Arrays;

public class JpegQualitySetting extends LockableSettingModel<JpegQuality> {

    public JpegQualitySetting(final JpegQuality currentValue) {
        super("JPEG_QUALITY", currentValue, JpegQuality.getDefault());
        updateValues(Arrays.asList(JpegQuality.values()));
    }

}
