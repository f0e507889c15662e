/*
 * Holds two integers that are set separately. isChanged is true whenever they differ, and both
 * start at zero, so a new tracker reports no change.
 */
package com.garrobex.camera.ui.settings;

/**
 * Keeps two values and tells whether they differ.
 */
public class ChangeTracker {
    private int first;
    private int second;

    public void setFirst(final int first) {
        this.first = first;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(final int second) {
        this.second = second;
    }

    public boolean isChanged() {
        return first != second;
    }
}
