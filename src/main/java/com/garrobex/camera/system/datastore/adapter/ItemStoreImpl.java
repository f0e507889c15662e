package com.garrobex.camera.system.datastore.adapter;

/**
 * The camera roll's item store, the top of the adapter stack that the session hands out.
 */
public class ItemStoreImpl extends BufferedAdapter {
    public ItemStoreImpl(BufferedAdapter adapter) {
        super(adapter);
    }
}
