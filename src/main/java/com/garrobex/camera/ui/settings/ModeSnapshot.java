/*
 * Listener registry over plain Object listeners that also exposes three private toggle-mode fields
 * through read-only getters.
 */
package com.garrobex.camera.ui.settings;

import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.util.observer.ListenerRegistry;

public class ModeSnapshot extends ListenerRegistry<Object> {

    private ToggleMode modeA;

    private ToggleMode modeB;

    private ToggleMode modeC;

    public ToggleMode getModeB() {
        return modeB;
    }

    public ToggleMode getModeC() {
        return modeC;
    }

    public ToggleMode getModeA() {
        return modeA;
    }
}
