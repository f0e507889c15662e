/*
 * Burst capture settings type that adds nothing to BaseSettings except a copy constructor and a
 * copy() returning a new instance built from this one.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import com.garrobex.camera.system.camera.impl.BaseSettings;

/*
 * Settings for burst capture operations.
 */
public class CaptureSettings extends BaseSettings {

    public CaptureSettings() {
    }

    public CaptureSettings(CaptureSettings s) {
        super(s);
    }

    @Override
    public CaptureSettings copy() {
        return new CaptureSettings(this);
    }

}
