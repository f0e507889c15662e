package com.garrobex.camera.system.tracking;

/**
 * Fired only on an actual change; index 0 means nothing is selected.
 */
public interface SelectionListener {

    /**
     * Called when selected object id changes.
     *
     * @param selectedId current object id
     */
    void onObjectSelected(int selectedId);


}
