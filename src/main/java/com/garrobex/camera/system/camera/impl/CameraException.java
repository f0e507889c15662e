/*
 * Checked exception type that declares no fields or constructors of its own.
 */
package com.garrobex.camera.system.camera.impl;

public class CameraException extends Exception {
}
