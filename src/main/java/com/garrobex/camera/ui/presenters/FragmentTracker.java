/*
 * Holds a FragmentManager together with a request counter, an integer-keyed tag map and an active
 * flag; only the flag is readable, through isActive, and it starts false.
 */
package com.garrobex.camera.ui.presenters;

import android.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FragmentTracker {

    private final FragmentManager fragmentManager;

    public FragmentTracker(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    private final AtomicInteger requestCounter = new AtomicInteger(0);
    private boolean active = false;

    private final Map<Integer, Object> fragmentTags = new HashMap<>();

    public boolean isActive() {
        return active;
    }

}
