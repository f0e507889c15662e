package com.garrobex.camera.util;

import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.FlashMode;
import com.garrobex.camera.application.model.FlashMode2;
import com.garrobex.camera.application.model.FrameRate;
import com.garrobex.camera.application.model.GuidanceState;
import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.application.model.SwipeDirection;
import com.garrobex.camera.application.model.VideoResolution;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraCapabilities2;
import com.garrobex.camera.system.camera.CameraListeners;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Process-wide switch, read only by toCameraScene() when mapping the app AUTO scene. It starts
 * false, so face priority is used until setUseAutoSceneMode(true) is called.
 */
public final class ModeConverter {
    static boolean useAutoSceneMode = false;

    /**
     *  A global flag to choose how Auto scene mode is set - if set to true use the camera's
     *  AUTO scene, else use face priority
     * @param useAutoSceneMode use AUTO scene mode
     */
    public static void setUseAutoSceneMode(boolean useAutoSceneMode)
    {
        ModeConverter.useAutoSceneMode = useAutoSceneMode;
    }

    /**
     * Map an application flash setting to a camera flash mode.
     *
     * @param flash Application flash value
     * @return CameraFlash equivalent
     */
    public static CameraCapabilities.FlashMode toCameraFlash(FlashMode flash) {
        switch (flash) {
            case AUTO:
                return CameraCapabilities.FlashMode.AUTO;
            case ON:
                return CameraCapabilities.FlashMode.ON;
            case OFF:
                return CameraCapabilities.FlashMode.OFF;
            case TORCH:
                return CameraCapabilities.FlashMode.TORCH;
            case NO_FLASH:
                return CameraCapabilities.FlashMode.NO_FLASH;
            default:
                return CameraCapabilities.FlashMode.AUTO;
        }
    }

    /**
     * Map the supported capture flash modes to a collection of application appropriate flashes. This
     * condenses the number of supported modes to make it suitable for swiping
     *
     * @param supported A set of all available flash modes
     * @return A collection of swipeable flash modes
     */
    public static Collection<FlashMode> toAppFlashSettings(Set<CameraCapabilities.FlashMode> supported) {
        // Output order is fixed at OFF, AUTO, ON, TORCH, NO_FLASH whatever the set's iteration
        // order, so the swipe order stays stable. An empty set gives an empty list.
        Collection<FlashMode> appModes = new ArrayList<>();
        if (supported.contains(CameraCapabilities.FlashMode.OFF)) {
            appModes.add(FlashMode.OFF);
        }
        if (supported.contains(CameraCapabilities.FlashMode.AUTO)) {
            appModes.add(FlashMode.AUTO);
        }
        if (supported.contains(CameraCapabilities.FlashMode.ON)) {
            appModes.add(FlashMode.ON);
        }
        // TORCH is offered only when both the camera and DeviceCapabilities.isTorchSupported()
        // allow it.
        if (supported.contains(CameraCapabilities.FlashMode.TORCH) && DeviceCapabilities.isTorchSupported()) {
            appModes.add(FlashMode.TORCH);
        }
        if (supported.contains(CameraCapabilities.FlashMode.NO_FLASH)) {
            appModes.add(FlashMode.NO_FLASH);
        }
        return appModes;
    }


    /**
     * Map the supported capture flash modes to the application appropriate flash right selector. This
     * condenses the number of supported modes to 2. An empty set gives an empty collection.
     *
     * @param supported A set of all available flash mode
     * @return A collection of flashes to swipe between
     */
    public static Collection<FlashMode2> toAppTorchSettings(Set<CameraCapabilities.FlashMode> supported) {
        Iterator iterator = supported.iterator();
        Collection<FlashMode2> appModes = new ArrayList<>();
        while (iterator.hasNext()) {
            FlashMode2 appFlashSetting = toAppTorchSetting((CameraCapabilities.FlashMode) iterator.next());
            if (!appModes.contains(appFlashSetting)) {
                appModes.add(appFlashSetting);
            }
        }
        return appModes;
    }

    /**
     * Map the supported capture flash the application appropriate flash
     *
     * @param flash A supported flash modes
     * @return An swipeable flash
     */
    public static FlashMode2 toAppTorchSetting(CameraCapabilities.FlashMode flash) {
        if (flash == null) {
            return FlashMode2.OFF;
        }
        switch (flash) {
            case TORCH:
                return FlashMode2.ON;
            default:
                return FlashMode2.OFF;
        }
    }

    /**
     * Map an application flash setting to a camera flash mode.
     *
     * @param flash Application flash value
     * @return CameraFlash equivalent
     */
    public static CameraCapabilities.FlashMode toCameraFlashFromTorch(FlashMode2 flash) {
        switch (flash) {
            case ON:
                return CameraCapabilities.FlashMode.TORCH;
            default:
                return CameraCapabilities.FlashMode.OFF;
        }
    }

    /**
     * Map a camera scene mode to an application scene mode.
     *
     * @param mode Camera scene mode
     * @return Application scene mode equivalent
     */
    public static SceneMode toAppSceneSetting(CameraCapabilities.SceneMode mode) {
        if (mode == null) {
            return SceneMode.AUTO;
        }
        switch (mode) {
            case NO_SCENE_MODE:
                return SceneMode.AUTO;
            case FACE_PRIORITY:
                return SceneMode.AUTO;
            case ACTION:
                return SceneMode.ACTION;
            // This switch and toCameraScene() must stay exact inverses for each pair
            // (BEACH/BEACH_SNOW, SNOW/WHITEBOARD), so a scene read back from the camera lands on
            // the same app mode.
            case BEACH:
                return SceneMode.BEACH_SNOW;
            case SNOW:
                return SceneMode.WHITEBOARD;
            case NIGHT:
                return SceneMode.NIGHT;
            default:
                return SceneMode.AUTO;
        }
    }

    /**
     * Map an application scene mode to a camera feature scene mode.
     *
     * @param appSceneMode Application scene mode
     * @return Camera scene mode equivalent
     */
    public static CameraCapabilities.SceneMode toCameraScene(SceneMode appSceneMode) {
        switch (appSceneMode) {
            case AUTO:
            {
                if (useAutoSceneMode)
                {
                    return CameraCapabilities.SceneMode.AUTO;
                }
                else
                {
                    return CameraCapabilities.SceneMode.FACE_PRIORITY;
                }
            }
            case ACTION:
                return CameraCapabilities.SceneMode.ACTION;
            case BEACH_SNOW:
                return CameraCapabilities.SceneMode.BEACH;
            case NIGHT:
                return CameraCapabilities.SceneMode.NIGHT;
            case WHITEBOARD:
                return CameraCapabilities.SceneMode.SNOW;
            default:
                return CameraCapabilities.SceneMode.AUTO;
        }
    }

    /**
     * Map a camera aspect ratio to an application aspect ratio value.
     *
     * @param aspectRatio Camera aspect ratio
     * @return Application aspect ratio equivalent
     */
    public static AspectRatio toAppAspectRatio(CameraCapabilities.AspectRatio aspectRatio) {
        if (aspectRatio == null) {
            return AspectRatio.getDefault();
        }
        switch (aspectRatio) {
            case ASPECT_RATIO_4_3:
                return AspectRatio.ASPECT_RATIO_4_3;
            case ASPECT_RATIO_16_9:
                return AspectRatio.ASPECT_RATIO_16_9;
            case ASPECT_RATIO_1_1:
                return AspectRatio.ASPECT_RATIO_1_1;
            case ASPECT_RATIO_3_2:
                return AspectRatio.ASPECT_RATIO_3_2;
            default:
                return AspectRatio.getDefault();
        }
    }

    /**
     * Map a set of camera aspect ratios to an application aspect ratios.
     *
     * @param supportedRatios Set of supported camera capture ratios
     * @return Collection of application aspect Ratios
     */
    public static Collection<AspectRatio> toAppAspectRatios(Set<CameraCapabilities.AspectRatio> supportedRatios) {
        Iterator iterator = supportedRatios.iterator();
        Collection<AspectRatio> supported = new ArrayList<>();
        while (iterator.hasNext()) {
            supported.add(toAppAspectRatio((CameraCapabilities.AspectRatio) iterator.next()));
        }
        return supported;
    }

    /**
     * Map an application aspect ratio to a camera feature aspect ratio value.
     *
     * @param aspectRatio Application aspect ratio
     * @return AspectRatio equivalent
     */
    public static CameraCapabilities.AspectRatio toCameraAspectRatio(AspectRatio aspectRatio) {
        if (aspectRatio == null) {
            return CameraCapabilities.AspectRatio.ASPECT_RATIO_4_3;
        }

        switch (aspectRatio) {
            case ASPECT_RATIO_4_3:
                return CameraCapabilities.AspectRatio.ASPECT_RATIO_4_3;
            case ASPECT_RATIO_16_9:
                return CameraCapabilities.AspectRatio.ASPECT_RATIO_16_9;
            case ASPECT_RATIO_1_1:
                return CameraCapabilities.AspectRatio.ASPECT_RATIO_1_1;
            case ASPECT_RATIO_3_2:
                return CameraCapabilities.AspectRatio.ASPECT_RATIO_3_2;
            default:
                return CameraCapabilities.AspectRatio.ASPECT_RATIO_4_3;
        }
    }

    /**
     * Map a camera video quality value to the closest matching app Video format
     *
     * @param quality the camera video quality to match
     * @return the VideoResolution to return
     */
    public static VideoResolution toVideoFormat(CameraCapabilities2.VideoQuality quality) {
        switch (quality) {
            case QUALITY_720P:
                return VideoResolution.FORMAT_720P;
            case QUALITY_1080P:
                return VideoResolution.FORMAT_1080P;
            case QUALITY_2160P:
                return VideoResolution.FORMAT_4K;
            default:
                // Unknown format
                return VideoResolution.FORMAT_UNSUPPORTED;
        }
    }

    /**
     * Map an application supported format to a cameraQuality
     *
     * @param videoFormat the video format to convert
     * @return The closest matching camera quality
     */
    public static CameraCapabilities2.VideoQuality toCameraVideoQuality(VideoResolution videoFormat) {
        switch (videoFormat) {
            case FORMAT_1080P:
                return CameraCapabilities2.VideoQuality.QUALITY_1080P;
            case FORMAT_4K:
                return CameraCapabilities2.VideoQuality.QUALITY_2160P;
            default:
            case FORMAT_720P:
                return CameraCapabilities2.VideoQuality.QUALITY_720P;
        }
    }

    /**
     * Map a camera video quality value to the closest matching app format
     *
     * @param supported the camera supported formats
     * @return a collection of supported application formats
     */
    public static Collection<VideoResolution> toVideoFormats(Set<CameraCapabilities2.VideoQuality> supported) {
        // An empty or all-unknown set gives an empty collection.
        Iterator iterator = supported.iterator();
        Collection<VideoResolution> supportedFormats = new ArrayList<>();
        while (iterator.hasNext()) {
            VideoResolution format = ModeConverter.toVideoFormat((CameraCapabilities2.VideoQuality) iterator.next());
            //we don't need unsupported format
            if (format != VideoResolution.FORMAT_UNSUPPORTED) {
                supportedFormats.add(format);
            }
        }
        return supportedFormats;
    }


    /**
     * Map a {@link com.garrobex.camera.system.camera.CameraListeners.FocusWarning} to a {@link com.garrobex.camera.application.model.GuidanceState}
     * @param alignmentError Map the error codes from the camera to the ones the app uses
     * @return The equivalent app guidance state
     */
    public static GuidanceState toAppAlignmentError(CameraListeners.FocusWarning alignmentError) {
        switch (alignmentError) {
            case WARNING_TOO_FAR:
                return GuidanceState.WARNING_TOO_FAR;
            case WARNING_NEED_TO_STOP:
                return GuidanceState.WARNING_NEED_TO_STOP;
            case ERROR_REVERSE:
                return GuidanceState.ERROR_REVERSE;
            case ERROR_TOO_FAR:
                return GuidanceState.ERROR_TOO_FAR;
            default:
                return GuidanceState.UNKNOWN;
        }
    }

    /**
     * Directions without an app equivalent give SwipeDirection.NONE. A null argument throws
     * NullPointerException.
     */
    public static SwipeDirection toAppDirection(CameraListeners.Direction direction) {
        switch (direction) {
            case LEFT:
                return SwipeDirection.LEFT;
            case RIGHT:
                return SwipeDirection.RIGHT;
            case UP:
                return SwipeDirection.UP;
            case DOWN:
                return SwipeDirection.DOWN;
            default:
                return SwipeDirection.NONE;
        }
    }

    /**
     * High-speed and slow-motion modes with the same rate map to the same FrameRate. Any other
     * mode reads as 30 fps.
     */
    public static FrameRate toAppFrameRate(CameraCapabilities2.HighSpeedMode hsMode) {
        switch (hsMode) {
            case HIGH_SPEED_60: {
                return FrameRate.SPEED_60;
            }
            case HIGH_SPEED_120: {
                return FrameRate.SPEED_120;
            }
            case SLOW_MOTION_60: {
                return FrameRate.SPEED_60;
            }
            case SLOW_MOTION_120: {
                return FrameRate.SPEED_120;
            }
            default: {
                return FrameRate.SPEED_30;
            }
        }
    }

    /**
     * A null or empty set gives [SPEED_30]. Duplicates are kept: HIGH_SPEED_60 and SLOW_MOTION_60
     * together add SPEED_60 twice. SPEED_30 is appended last if no mode produced it.
     */
    public static Collection<FrameRate> toAppFrameRates(Set<CameraCapabilities2.HighSpeedMode> modes) {
        Collection<FrameRate> frameRates = new ArrayList<>();
        if (modes != null) {
            for (CameraCapabilities2.HighSpeedMode mode : modes) {
                FrameRate uiFR = toAppFrameRate(mode);
                if (uiFR != null) {
                    frameRates.add(uiFR);
                }
            }
        }
        // 30fps is always part of the supported frame rates
        if (!frameRates.contains(FrameRate.SPEED_30)) {
            frameRates.add(FrameRate.SPEED_30);
        }
        return frameRates;
    }

    /**
     * The cast truncates rather than rounds. For example, 29.97 becomes 29 and falls to SPEED_30,
     * and 59.94 becomes 59, which also gives SPEED_30 rather than SPEED_60.
     */
    public static FrameRate frameRateFromFps(float fps) {
        switch ((int) fps) {
            case 60: {
                return FrameRate.SPEED_60;
            }
            case 24:
            {
                return FrameRate.SPEED_24;
            }
            case 120: {
                return FrameRate.SPEED_120;
            }
            case 30:
            {
                return FrameRate.SPEED_30;
            }
            default: {
                return FrameRate.SPEED_30;
            }
        }
    }

    /**
     * Inverse of frameRateFromFps() for the four exact rates. Unknown values give 30.
     */
    public static int frameRateToFps(FrameRate frameRate) {
        switch (frameRate) {
            case SPEED_60:
            {
                return 60;
            }
            case SPEED_24:
            {
                return 24;
            }
            case SPEED_120: {
                return 120;
            }
            case SPEED_30:
            {
                return 30;
            }
            default: {
                return 30;
            }
        }
    }
}
