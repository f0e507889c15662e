package com.garrobex.camera.ui.cameraroll.model;

/**
 * Holds the views that preview one camera roll item full screen. Items without such a preview
 * return none.
 */
public class PreviewHolder {
}
