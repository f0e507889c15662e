package com.garrobex.camera.util.observer;

/**
 * Marker interface for event listeners.
 */
public interface Listener {}
