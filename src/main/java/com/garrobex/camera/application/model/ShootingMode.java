/*
 * Top-level capture modes with stable ids. Besides converting ids, it resolves a label string
 * resource for each mode. The photo label also depends on the CameraMode and on whether
 * DeviceCapabilities reports photo mode support.
 */
package com.garrobex.camera.application.model;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.util.DeviceCapabilities;

public enum ShootingMode implements ValueId {
    PHOTO(0),
    VIDEO_RECORD(1),
    PANORAMA(2),
    SLOW_MOTION_RECORDING(3);

    private final int value;

    ShootingMode(int value) {
        this.value = value;
    }

    public static ShootingMode getDefault() {
        return PHOTO;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Ids 0 to 3 map directly; any other value returns PHOTO.
     */
    public static ShootingMode fromValue(int value) {
        ShootingMode shootingMode;
        switch (value) {
            case 0:
                shootingMode = PHOTO;
                break;
            case 1:
                shootingMode = VIDEO_RECORD;
                break;
            case 2:
                shootingMode = PANORAMA;
                break;
            case 3:
                shootingMode = SLOW_MOTION_RECORDING;
                break;
            default:
                shootingMode = getDefault();
                break;
        }
        return shootingMode;
    }

    /**
     * Returns a string resource id chosen by this mode and, for PHOTO, also by cameraMode. With
     * photo modes supported, PHOTO plus Pro gives photo_pro_mode; without that support PHOTO gives
     * photo_mode whatever the camera mode. A null cameraMode skips the switch entirely, so even
     * VIDEO_RECORD then returns -1.
     */
    public int getLabelResId(CameraMode cameraMode) {
        // -1 when no label matches
        int labelResId = -1;
        if (cameraMode != null) {
            switch (this) {
                case PHOTO:
                    // Only the PHOTO case reads cameraMode; the other shooting modes ignore it
                    // once it is non-null.
                    if(DeviceCapabilities.supportsPhotoModes()){
                        switch (cameraMode) {
                            case Simple:
                                labelResId = R.string.photo_simple_mode;
                                break;
                            case Pro:
                                labelResId = R.string.photo_pro_mode;
                                break;
                            case Auto:
                                labelResId = R.string.photo_auto_mode;
                                break;
                            default:
                                labelResId = R.string.photo_mode;
                                break;
                        }
                    }else{
                        labelResId = R.string.photo_mode;
                    }
                    break;
                case VIDEO_RECORD:
                    labelResId = R.string.video_mode;
                    break;
                case PANORAMA:
                    labelResId = R.string.panorama_mode;
                    break;
                case SLOW_MOTION_RECORDING:
                    labelResId = R.string.slow_mo_mode;
                    break;
                default:
                    break;
            }
        }
        return labelResId;
    }
}
