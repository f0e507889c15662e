package com.garrobex.camera.util.observer;

/**
 * Allows for late binding reference between observers.
 */
public class Reference<H extends Observer> {

    /**
     * Null until setValue is called and again after clear, so users must check it.
     */
    protected H value;

    public void setValue(H observer) {
        this.value = observer;
    }

    public void clear() {
        this.value = null;
    }
}
