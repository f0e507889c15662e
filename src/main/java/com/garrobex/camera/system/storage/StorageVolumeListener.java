/*
 * Observer interface notified with a StorageVolume through onStorageVolumeChanged.
 */
package com.garrobex.camera.system.storage;

import com.garrobex.camera.util.observer.Observer;

public interface StorageVolumeListener extends Observer {

    void onStorageVolumeChanged(StorageVolume type);
}
