/*
 * Wraps the util ListenerList so only Listener types can register, refusing null and already
 * contained entries; iteration passes straight to the wrapped list.
 */
package com.garrobex.camera.util.observer;

import java.util.Iterator;

/**
 * Allows registering and dispatching events to listeners.
 */
public class ListenerList<L extends Listener> implements Iterable<L> {

    protected final com.garrobex.camera.util.ListenerList<L> listeners =
            new com.garrobex.camera.util.ListenerList<>();

    public boolean addListener(L listener) {
        // Otherwise the result is whatever the wrapped add returns.
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    @Override
    public Iterator iterator() {
        return listeners.iterator();
    }
}
