/*
 * Listener notified with a StorageState and the affected StorageVolume.
 */
package com.garrobex.camera.system.storage;

import com.garrobex.camera.util.observer.Listener;

public interface StorageStateListener extends Listener {
    void onStorageStateChanged(StorageState stor, StorageVolume type);
}
