/*
 * MeteringState subclass that adds only a package-private no-argument constructor.
 */
package com.garrobex.camera.system.camera.impl.capture2;

import com.garrobex.camera.system.camera.impl.MeteringState;

public class DefaultSettings extends MeteringState {
    DefaultSettings() {
    }
}
