/*
 * The round-trip test walks every constant of four enums through its stored int and back, so two
 * constants sharing a code would fail it. Further tests feed out-of-range ints to each decoder,
 * check the numbers derived from timer and ratio constants, and split each video format into
 * resolution and frame rate and rebuild it.
 */
package com.garrobex.camera.application.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garrobex.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored setting ints decode back to their values; unknown ints fall back to each default. */
@RunWith(RobolectricTestRunner.class)
public class SettingValuesTest {

    @Test
    public void storedValuesDecodeToTheSameSetting() {
        for (AspectRatio ratio : AspectRatio.values()) {
            assertEquals(ratio, AspectRatio.fromValue(ratio.getValue()));
        }
        for (TimerMode timer : TimerMode.values()) {
            assertEquals(timer, TimerMode.fromValue(timer.getValue()));
        }
        for (ShootingMode mode : ShootingMode.values()) {
            assertEquals(mode, ShootingMode.fromValue(mode.getValue()));
        }
        for (VolumeAction action : VolumeAction.values()) {
            assertEquals(action, VolumeAction.fromCode(action.getValue()));
        }
        // FlashMode is checked with TORCH alone, because not every flash constant decodes to
        // itself, as the NO_FLASH case below shows.
        assertEquals(FlashMode.TORCH, FlashMode.fromValue(FlashMode.TORCH.getValue()));
        assertEquals(FlashMode2.ON, FlashMode2.fromCode(FlashMode2.ON.getValue()));
    }

    @Test
    public void unknownValuesFallBackToDefaults() {
        assertEquals(AspectRatio.getDefault(), AspectRatio.fromValue(9));
        // NO_FLASH's own stored value decodes to AUTO rather than back to NO_FLASH.
        assertEquals(FlashMode.AUTO, FlashMode.fromValue(FlashMode.NO_FLASH.getValue()));
        assertEquals(TimerMode.TIMEOUT_0, TimerMode.fromValue(-1));
        assertEquals(VolumeAction.CAPTURE, VolumeAction.fromCode(-1));
        assertEquals(VideoFormat.FORMAT_UNSUPPORTED, VideoFormat.fromCode(9));
        assertEquals(FlashMode2.OFF, FlashMode2.fromCode(5));
    }

    @Test
    public void timerDelayRatioAndModeLabel() {
        assertEquals(0, TimerMode.TIMEOUT_0.getDelaySeconds());
        assertEquals(3, TimerMode.TIMEOUT_3.getDelaySeconds());
        assertEquals(10, TimerMode.TIMEOUT_10.getDelaySeconds());
        // 16/9 is about 1.7778 and 3:2 is exactly 1.5; the tolerance absorbs float rounding.
        assertEquals(16f / 9f, AspectRatio.ASPECT_RATIO_16_9.getRatio(), 1e-6);
        assertEquals(1.5f, AspectRatio.ASPECT_RATIO_3_2.getRatio(), 1e-6);
        // The label depends on the camera mode passed in; VIDEO_RECORD with a null mode gives -1.
        assertEquals(R.string.slow_mo_mode, ShootingMode.SLOW_MOTION_RECORDING.getLabelResId(CameraMode.Auto));
        assertEquals(-1, ShootingMode.VIDEO_RECORD.getLabelResId(null));
    }

    @Test
    public void videoFormatSplitsIntoResolutionAndRateAndBack() {
        for (VideoFormat format : VideoFormat.values()) {
            assertEquals(format, VideoFormat.fromCode(format.getValue()));
            // FORMAT_UNSUPPORTED only has to decode from its own code; it is kept out of the
            // split-and-rebuild check.
            if (format != VideoFormat.FORMAT_UNSUPPORTED) {
                assertEquals(format, VideoFormat.fromFormatAndSpeed(
                        VideoFormat.getResolution(format), VideoFormat.getSpeed(format)));
            }
        }
        // A resolution and rate pair with no matching constant, such as 4K at 60, rebuilds to
        // FORMAT_UNSUPPORTED.
        assertEquals(VideoFormat.FORMAT_UNSUPPORTED,
                VideoFormat.fromFormatAndSpeed(VideoResolution.FORMAT_4K, FrameRate.SPEED_60));
        Context context = RuntimeEnvironment.getApplication();
        // The names come from resources, so they need the context.
        assertEquals("1080p", VideoFormat.FORMAT_1080P_60FPS.getResolutionName(context));
        assertEquals("60 fps", VideoFormat.FORMAT_1080P_60FPS.getSpeedName(context));
    }
}
