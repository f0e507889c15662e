package com.garrobex.camera.system.camera.impl.capture;

import com.garrobex.camera.system.camera.impl.MeteringState;

/**
 * Adds the AE state and the HDR and low-light flags to MeteringState, whose ready flag and timeout
 * hold the capture in progress and its mode. The package-private constructor limits creation to
 * this package.
 */
public class Camera2Session extends MeteringState {

    private int aeState;

    Camera2Session() {
    }

    public int getAeState() {
        return aeState;
    }

    public void setAeState(int aeState) {
        this.aeState = aeState;
    }

    public boolean isHdrActive() {
        return isReady() && getTimeout() == 6;
    }

    public boolean isLowLightActive() {
        return isReady() && getTimeout() == 5;
    }

}
