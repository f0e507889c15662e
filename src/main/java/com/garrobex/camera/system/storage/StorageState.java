/*
 * Maps platform storage state strings and media broadcast actions onto these values. Both mappers
 * return UNKNOWN for anything unmatched, null included, and neither yields CURRENT, FULL or
 * READ_ONLY.
 */
package com.garrobex.camera.system.storage;

import android.content.Intent;
import android.os.Environment;

public enum StorageState {
    UNKNOWN, REMOVED, MOUNTED, UNMOUNTED, CURRENT, FULL, READ_ONLY;

    public static StorageState fromStateString(String storageState) {
        // A bad removal also counts as REMOVED.
        return Environment.MEDIA_MOUNTED.equals(storageState) ? StorageState.MOUNTED :
                Environment.MEDIA_UNMOUNTED.equals(storageState) ? StorageState.UNMOUNTED :
                        Environment.MEDIA_REMOVED.equals(storageState) ? StorageState.REMOVED :
                                Environment.MEDIA_BAD_REMOVAL.equals(storageState) ? StorageState.REMOVED
                                        : StorageState.UNKNOWN;
    }

    public static StorageState fromActionString(String action) {
        // Eject and removal both give REMOVED; a shared-media action gives UNKNOWN.
        return Intent.ACTION_MEDIA_MOUNTED.equals(action) ? StorageState.MOUNTED :
                Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ? StorageState.UNMOUNTED :
                        Intent.ACTION_MEDIA_EJECT.equals(action) ? StorageState.REMOVED :
                                Intent.ACTION_MEDIA_REMOVED.equals(action) ? StorageState.REMOVED :
                                        StorageState.UNKNOWN;
    }
}
