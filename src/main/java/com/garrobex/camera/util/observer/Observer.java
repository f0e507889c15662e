package com.garrobex.camera.util.observer;

/**
 * Marker interface for observed objects.
 */
public interface Observer { }
