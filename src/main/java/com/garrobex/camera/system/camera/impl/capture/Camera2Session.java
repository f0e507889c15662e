package com.garrobex.camera.system.camera.impl.capture;

import com.garrobex.camera.system.camera.impl.MeteringState;

/**
 * Adds nothing to MeteringState. The package-private constructor limits creation to this package.
 */
public class Camera2Session extends MeteringState {

    Camera2Session() {
    }

}
