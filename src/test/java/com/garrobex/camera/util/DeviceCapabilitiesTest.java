/*
 * Checks what DeviceCapabilities reports for the low-RAM system property and for the default
 * Robolectric device. The first test overrides the property twice, so the answers must follow its
 * current value rather than one kept from an earlier call.
 */
package com.garrobex.camera.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceCapabilitiesTest {

    @Test
    public void lowRamDeviceKeepsToAutoModeOnly() {
        // With the property true, every advanced-feature query must answer false and the
        // limited-device query true.
        ShadowSystemProperties.override("ro.config.low_ram", "true");
        assertTrue(DeviceCapabilities.isLimitedDevice());
        assertFalse(DeviceCapabilities.hasAdvancedPhotoModes());
        assertFalse(DeviceCapabilities.isSimpleModeSupported());
        assertFalse(DeviceCapabilities.isLiveHistogramSupported());

        // Flipped to false in the same test, the device is no longer low-end and the advanced and
        // overflow features turn on.
        ShadowSystemProperties.override("ro.config.low_ram", "false");
        assertFalse(DeviceCapabilities.isLowEndDevice());
        assertTrue(DeviceCapabilities.isAdvancedModeSupported());
        assertTrue(DeviceCapabilities.isOverflowSupported());
    }

    @Test
    public void otherMakersDevicesOpenTheCameraRollWithoutMakerMetadata() {
        // Robolectric's device is none of the maker's handsets.
        assertFalse(DeviceCapabilities.isGalleryAvailable());
        assertFalse(DeviceCapabilities.isMetadataSupported());
        assertFalse(DeviceCapabilities.isWaterMaskSupported());
    }
}
