/*
 * Holds listeners of any type for subclasses in the util ListenerList; addListener refuses null
 * and entries already present, returning false for them.
 */
package com.garrobex.camera.util.observer;

import com.garrobex.camera.util.ListenerList;

/**
 * Allows registering listeners.
 */
public abstract class ListenerRegistry<L> {

    protected final ListenerList<L> listeners = new ListenerList<L>();

    public boolean addListener(L listener) {
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }
}
