/*
 * Volume-key action setting whose supported list is fixed in the constructor to CAPTURE, ZOOM and
 * VOLUME.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.VolumeAction;

import java.util.ArrayList;
import java.util.Collection;

public class VolumeActionModel extends SettingModel<VolumeAction> {

    public VolumeActionModel(final VolumeAction volumeAction) {
        super("VOLUME_ACTION", volumeAction, VolumeAction.getDefault());
        final Collection<VolumeAction> collection = new ArrayList<>(2);
        collection.add(VolumeAction.CAPTURE);
        collection.add(VolumeAction.ZOOM);
        collection.add(VolumeAction.VOLUME);
        // This also runs the base validateSelection, which does nothing, and notifies capability
        // listeners, though none can be registered yet.
        setSupportedValues(collection);
    }
}
