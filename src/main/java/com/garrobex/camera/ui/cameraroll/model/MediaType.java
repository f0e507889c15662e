package com.garrobex.camera.ui.cameraroll.model;

/**
 * The kind of a camera roll item; its ordinal tags the item's view.
 */
public enum MediaType {
    PHOTO,
    VIDEO
}
