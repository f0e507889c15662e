package com.garrobex.camera.system.datastore.adapter;

import com.garrobex.camera.system.storage.CaptureFileNamer;

/**
 * Where the camera roll lives on the device's own storage.
 */
public class DefaultStorageSettings {
    /** The folder watched for deleted items. */
    public static final String ROOT_PATH = CaptureFileNamer.CAMERA_FOLDER;
    /** The camera roll folder on internal storage. */
    public static final String INTERNAL_FOLDER = CaptureFileNamer.CAMERA_FOLDER;

    private DefaultStorageSettings() {
    }
}
