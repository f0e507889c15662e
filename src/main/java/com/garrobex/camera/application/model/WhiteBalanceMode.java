/*
 * Chooses between continuous Kelvin white balance and presets, with stable ids and a next() toggle
 * that flips between the two.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.application.option.ValueId;

public enum WhiteBalanceMode implements ValueId {
    ContinuousKelvin(0),
    Presets(1);

    private final int value;

    WhiteBalanceMode(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Any id other than 0 or 1 returns ContinuousKelvin.
     */
    public static WhiteBalanceMode fromValue(int value) {
        WhiteBalanceMode wbMode;
        switch (value){
            case 0:
                wbMode = ContinuousKelvin;
                break;
            case 1:
                wbMode = Presets;
                break;
            default:
                wbMode = getDefault();
                break;
        }
        return wbMode;
    }

    public static WhiteBalanceMode getDefault() {
        return WhiteBalanceMode.ContinuousKelvin;
    }

    /**
     * Alternates between the two constants: ContinuousKelvin goes to Presets, and Presets goes
     * back to ContinuousKelvin.
     */
    public WhiteBalanceMode next() {
        if(this == ContinuousKelvin){
            return Presets;
        }else{
            return ContinuousKelvin;
        }
    }
}
