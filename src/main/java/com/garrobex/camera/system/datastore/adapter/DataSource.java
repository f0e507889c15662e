package com.garrobex.camera.system.datastore.adapter;

/**
 * A source of camera roll items for a view; CameraDataSource gives its members.
 */
public interface DataSource {
}
