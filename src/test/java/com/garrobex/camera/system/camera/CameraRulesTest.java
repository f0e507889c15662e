/*
 * Checks the decisions the camera layer makes around a job, each against a camera registered
 * through TestCameras, with outcomes gathered by a Recorder. Each test sets up its own device, so
 * results do not depend on test order.
 */
package com.garrobex.camera.system.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the camera jobs rest on: API choice, open state, parameter checks, exposure steps. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Test
    public void routerPicksTheApiFromHardwareLevelAndPreference() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The same FULL-level device gives Camera1 when the preference forces it and Camera2 under
        // AUTO.
        assertEquals(CameraApi.CameraApiVersion.CAM_API_CAMERA1, CameraFactory.createCamera(
                TestCameras.context(), CameraFactory.ApiMode.CAMERA1_ONLY, 35).getApiVersion());
        assertEquals(CameraApi.CameraApiVersion.CAM_API_CAMERA2, CameraFactory.createCamera(
                TestCameras.context(), CameraFactory.ApiMode.AUTO, 35).getApiVersion());
    }

    @Test
    public void camera2OnlyOnALegacyDeviceOpensNothing() throws Exception {
        // A LEGACY-level device is not served when only Camera2 is allowed.
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        CameraApi api = CameraFactory.createCamera(TestCameras.context(), CameraFactory.ApiMode.CAMERA2_ONLY, 35);
        assertNull(api.getCameraIdList());
        Recorder recorder = new Recorder();
        // open fails at once by returning false, and still reports the failure through the
        // callback.
        assertFalse(api.open("0", TestCameras.mainHandler(), recorder));
        TestCameras.await(() -> recorder.has("openFailure"));
        assertTrue(recorder.has("openFailure"));
    }

    @Test
    public void openingAnOpenCameraReportsItAlreadyOpened() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraApi api = CameraFactory.createCamera(TestCameras.context(), CameraFactory.ApiMode.AUTO, 35);
        Recorder recorder = new Recorder();
        api.open("0", TestCameras.mainHandler(), recorder);
        TestCameras.await(() -> recorder.has("opened"));
        // A second open of the same id, made after the first was reported, must not reopen but
        // report alreadyOpened.
        api.open("0", TestCameras.mainHandler(), recorder);
        TestCameras.await(() -> recorder.has("alreadyOpened"));
        assertTrue(recorder.events().toString(), recorder.has("alreadyOpened"));
    }

    @Test
    public void parametersOutsideTheCapabilitiesAreRejected() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraDelegate camera = TestCameras.openAndPreview(CameraFactory.ApiMode.AUTO, new Recorder());
        CameraParameters parameters = camera.getParameters();
        // A zoom of 8 lies outside the registered camera's range and is refused.
        parameters.setZoom(8f);
        assertFalse(camera.applyParameters(parameters));
        // The same parameters object is reused, so a rejected apply leaves it usable once the bad
        // value is corrected.
        parameters.setZoom(2f);
        assertTrue(camera.applyParameters(parameters));
    }

    @Test
    public void panoramaStartsAtAZoomOnACameraWithDigitalZoom() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraDelegate camera = TestCameras.openAndPreview(CameraFactory.ApiMode.AUTO, new Recorder());
        CameraSettings2 panorama = camera.getPanoramaSettings();
        panorama.setPictureSize(TestCameras.PICTURE);
        panorama.setZoom(2f);
        // With digital zoom available, panorama must accept a start at a zoom of 2 with the given
        // picture size.
        assertTrue(camera.startPanorama(panorama));
    }

    @Test
    public void exposureIndexRoundsAwayFromZeroAndClamps() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraCapabilities capabilities =
                TestCameras.openAndPreview(CameraFactory.ApiMode.AUTO, new Recorder()).getCapabilities();
        // Half a step either side of zero goes outward to 2 or -2 rather than to 0.
        assertEquals(2, capabilities.getExposureIndex(0.5));
        assertEquals(-2, capabilities.getExposureIndex(-0.5));
        // A request far past the range clamps at index 6, while the maximum compensation reports
        // 2, so the two are in different units.
        assertEquals(6, capabilities.getExposureIndex(10));
        assertEquals(2, capabilities.getMaxExposureCompensation());
    }
}
