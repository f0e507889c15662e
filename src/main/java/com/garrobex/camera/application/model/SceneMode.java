/*
 * Scene presets with stable ids 0 to 5 and AUTO as the default.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum SceneMode implements ValueId {
    AUTO(0),
    ACTION(1),
    CONCERT(2),
    BEACH_SNOW(3),
    NIGHT(4),
    WHITEBOARD(5);


    /**
     * Holds the id passed to the constructor; getValue returns it.
     */
    private final int scene;

    SceneMode(int value) {
        this.scene = value;
    }

    public static SceneMode getDefault() {
        return AUTO;
    }

    @Override
    public int getValue() {
        return scene;
    }

    /**
     * There is one case per constant in declaration order; ids outside 0 to 5 return AUTO.
     */
    public static SceneMode fromValue(int value) {
        SceneMode sceneMode;
        switch (value) {
            case 0:
                sceneMode = AUTO;
                break;
            case 1:
                sceneMode = ACTION;
                break;
            case 2:
                sceneMode = CONCERT;
                break;
            case 3:
                sceneMode = BEACH_SNOW;
                break;
            case 4:
                sceneMode = NIGHT;
                break;
            case 5:
                sceneMode = WHITEBOARD;
                break;
            default:
                sceneMode = getDefault();
                break;
        }
        return sceneMode;
    }
}
