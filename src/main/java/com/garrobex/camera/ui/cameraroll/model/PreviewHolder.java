package com.garrobex.camera.ui.cameraroll.model;

import com.garrobex.camera.system.datastore.adapter.LocalData;
import com.garrobex.camera.ui.cameraroll.exif.ExifData;

/**
 * The details of one camera roll item that its preview shows. Items without such a preview
 * return none.
 */
public class PreviewHolder extends ExifData {
    public PreviewHolder(LocalData data) {
        super(data);
    }
}
