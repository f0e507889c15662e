/*
 * Drives each camera path end to end through CameraFactory, from a registered device through
 * opening, configuring and previewing to stills, HDR and low-light composites, bursts and
 * recordings. Each test hands a Recorder to the camera layer as its listener, then polls
 * TestCameras.await until an expected event name or its failure counterpart appears, and asserts
 * on the recorded events and the bytes kept. Stills are decoded with ImageIO and checked against
 * TestCameras.PICTURE and SolidFrames' colour, so the device shadows and these checks must agree
 * on those values. The cast on each setListener call picks which callback interface is registered,
 * and each is set before the action that fires it.
 */
package com.garrobex.camera.system.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraMetadata;

import com.garrobex.morpho.MorphoImageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Each side of the camera layer, opened through CameraFactory as CameraSession does, on a camera
 * registered on Robolectric's device shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFactoryTest {

    @Test
    public void camera2OpensPreviewsTakesAStillAndCloses() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // A FULL-level device under AUTO must resolve to the Camera2 side, which the helper
        // confirms through getApiVersion.
        stillFromOpenCamera(CameraFactory.ApiMode.AUTO, CameraApi.CameraApiVersion.CAM_API_CAMERA2);
    }

    @Test
    public void camera2TakesAStillAtItsBestFpsRange() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Recorder recorder = new Recorder();
        // The camera comes back already opened by TestCameras.openAndPreview, with this recorder
        // handed to it.
        CameraDelegate camera = TestCameras.openAndPreview(CameraFactory.ApiMode.CAMERA2_ONLY, recorder);
        // As the app sets the photo frame rate: the widest range the camera offers, here 15..30.
        float[] fps = camera.getCapabilities().getBestFpsRange();
        CameraParameters parameters = camera.getParameters();
        // Both ends of the reported range are applied together, and applyParameters must accept
        // them before the still is taken.
        parameters.setFpsRange(fps[0], fps[1]);
        assertTrue(camera.applyParameters(parameters));

        camera.takePicture();
        // Waiting on either outcome ends the wait as soon as a failure is reported, and the
        // assertion after it prints the recorded events if the picture never came.
        TestCameras.await(() -> recorder.has("picture") || recorder.has("pictureFailure"));
        assertTrue(recorder.events().toString(), recorder.has("picture"));
    }

    @Test
    public void camera1OpensPreviewsTakesAStillAndCloses() throws Exception {
        TestCameras.addCamera1();
        stillFromOpenCamera(CameraFactory.ApiMode.CAMERA1_ONLY, CameraApi.CameraApiVersion.CAM_API_CAMERA1);
    }

    @Test
    public void camera2HdrAndLowLightComeBackThroughTheirComposers() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        composedStills(CameraFactory.ApiMode.CAMERA2_ONLY);
    }

    @Test
    public void camera1HdrAndLowLightComeBackThroughTheirComposers() throws Exception {
        TestCameras.addCamera1();
        composedStills(CameraFactory.ApiMode.CAMERA1_ONLY);
    }

    @Test
    public void camera2BurstDeliversPicturesUntilStopped() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Recorder recorder = new Recorder();
        CameraDelegate camera = TestCameras.openAndPreview(CameraFactory.ApiMode.CAMERA2_ONLY, recorder);
        // The CaptureCallback cast registers the recorder for burst events, which the earlier
        // listeners do not cover.
        camera.setListener(TestCameras.mainHandler(), (CameraListeners.CaptureCallback) recorder);
        CameraSettings burst = camera.getBurstSettings();
        // JPEG is asked for so the burst images can be decoded by ImageIO for the width check.
        burst.setImageFormat(ImageFormat.JPEG);
        assertTrue(camera.startBurst(burst));
        TestCameras.await(() -> recorder.has("burstImage") || recorder.has("burstStartFailure"));
        assertTrue(recorder.events().toString(), recorder.has("burstImage"));
        // recorder.jpeg holds the latest burst image, since each onImageCaptured overwrites it.
        assertEquals(TestCameras.PICTURE.getWidth(), ImageIO.read(new ByteArrayInputStream(recorder.jpeg)).getWidth());
        // Stopping is reported asynchronously, so the test waits for burstStopped rather than
        // checking right after the call.
        camera.stopBurst();
        TestCameras.await(() -> recorder.has("burstStopped"));
        assertTrue(recorder.events().toString(), recorder.has("burstStopped"));
    }

    @Test
    public void camera1RecordsAVideoUntilStopped() throws Exception {
        TestCameras.addCamera1();
        Recorder recorder = new Recorder();
        CameraDelegate camera = TestCameras.openAndPreview(CameraFactory.ApiMode.CAMERA1_ONLY, recorder);
        // The RecordingCallback cast registers the recorder for the recording start, stop and
        // failure events.
        camera.setListener(TestCameras.mainHandler(), (CameraListeners.RecordingCallback) recorder);
        CameraCapabilities2 video = camera.getVideoCapabilities();
        RecordingSettings settings = camera.getRecordingSettings();
        // The video size and preview size are both looked up from the capabilities for the same
        // 720P quality, so they match the profile being set.
        settings.setVideoQuality(CameraCapabilities2.VideoQuality.QUALITY_720P);
        settings.setVideoSize(video.getVideoSize(CameraCapabilities2.VideoQuality.QUALITY_720P));
        settings.setPreviewSize(video.getBestPreviewSize(TestCameras.PREVIEW, CameraCapabilities2.VideoQuality.QUALITY_720P));
        // The output goes into the app's cache directory, which needs no storage permission.
        settings.setOutputPath(new File(TestCameras.context().getCacheDir(), "video.mp4").getPath());
        assertTrue(camera.startRecording(settings));
        TestCameras.await(() -> recorder.has("recordingStarted") || recorder.has("recordingStartFailure"));
        assertTrue(recorder.events().toString(), recorder.has("recordingStarted"));
        // isRecording must turn true once the start is reported and false again after the stop.
        assertTrue(camera.getRecordingSettings().isRecording());
        camera.stopRecording();
        TestCameras.await(() -> recorder.has("recordingStopped"));
        assertTrue(recorder.events().toString(), recorder.has("recordingStopped"));
        assertFalse(camera.getRecordingSettings().isRecording());
    }

    @Test
    public void camera2RecordsAVideoIntoItsOutputPath() throws Exception {
        TestCameras.addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        Recorder recorder = new Recorder();
        CameraDelegate camera = TestCameras.openAndPreview(CameraFactory.ApiMode.CAMERA2_ONLY, recorder);
        camera.setListener(TestCameras.mainHandler(), (CameraListeners.RecordingCallback) recorder);
        RecordingSettings settings = camera.getRecordingSettings();
        // the recording takes its size as given, not from a quality profile
        settings.setUseQualityProfile(false);
        settings.setVideoSize(TestCameras.PREVIEW);
        settings.setPreviewSize(TestCameras.PREVIEW);
        String path = new File(TestCameras.context().getCacheDir(), "video.mp4").getPath();
        settings.setOutputPath(path);
        assertTrue(camera.startRecording(settings));
        TestCameras.await(() -> recorder.has("recordingStarted") || recorder.has("recordingStartFailure"));
        assertTrue(recorder.events().toString(), recorder.has("recordingStarted"));
        // The path read back from the last prepared recorder shows the settings reached the
        // recorder the camera used.
        assertEquals(path, ShadowPreparedRecorder.last.getOutputPath());
    }

    /**
     * Opens the back camera through the factory as the app does, previews it, takes one still,
     * checks its size and colour, and closes it.
     */
    private static void stillFromOpenCamera(CameraFactory.ApiMode mode, CameraApi.CameraApiVersion version)
            throws Exception {
        CameraApi api = CameraFactory.createCamera(TestCameras.context(), mode, 35);
        assertEquals(version, api.getApiVersion());
        // Only one camera is registered, so the list must hold just its id.
        assertArrayEquals(new String[] {"0"}, api.getCameraIdList());
        Recorder recorder = new Recorder();
        // Opening is asynchronous; the recorder's onCameraOpened stores the delegate, which the
        // following wait polls for.
        api.open(api.getBackCameraId(), TestCameras.mainHandler(), recorder);
        TestCameras.await(() -> recorder.camera != null);
        CameraDelegate camera = recorder.camera;
        assertEquals("0", camera.getId());
        assertTrue(camera.getCapabilities().getPreviewSizes().contains(TestCameras.PREVIEW));

        // Two calls are needed, one per interface, so both state and error callbacks reach the
        // recorder.
        camera.setListener(TestCameras.mainHandler(), (CameraListeners.StateCallback) recorder);
        camera.setListener(TestCameras.mainHandler(), (CameraListeners.ErrorCallback) recorder);
        CameraParameters parameters = camera.getParameters();
        parameters.setPreviewSize(TestCameras.PREVIEW);
        parameters.setPictureSize(TestCameras.PICTURE);
        // The preview and picture sizes must be ones the camera reports, or applyParameters
        // returns false.
        assertTrue(camera.applyParameters(parameters));
        camera.startPreview(TestCameras.surface());
        TestCameras.await(() -> recorder.has("previewStarted"));
        assertTrue(recorder.events().toString(), recorder.has("previewStarted"));

        camera.takePicture();
        TestCameras.await(() -> recorder.has("picture"));
        BufferedImage still = ImageIO.read(new ByteArrayInputStream(recorder.jpeg));
        assertEquals(TestCameras.PICTURE.getWidth(), still.getWidth());
        assertEquals(TestCameras.PICTURE.getHeight(), still.getHeight());
        // The centre pixel is read as packed RGB; the shift and mask take the middle byte, the
        // green channel.
        int rgb = still.getRGB(still.getWidth() / 2, still.getHeight() / 2);
        // The delta of 4 leaves room for JPEG rounding of the solid colour.
        assertEquals((SolidFrames.RGB >> 8) & 0xff, (rgb >> 8) & 0xff, 4);

        // Closing reports through the same recorder, and the wait ensures the close completed
        // before the test ends.
        api.closeCamera(camera.getId(), TestCameras.mainHandler(), recorder);
        TestCameras.await(() -> recorder.has("closed"));
        assertTrue(recorder.events().toString(), recorder.has("closed"));
    }

    /**
     * Runs an HDR and then a low-light capture on one previewing camera, checking each composed
     * frame.
     */
    private static void composedStills(CameraFactory.ApiMode mode) throws Exception {
        Recorder recorder = new Recorder();
        CameraDelegate camera = TestCameras.openAndPreview(mode, recorder);

        SensorCapabilities hdr = camera.getHdrSettings();
        // Three exposures are bracketed, below, at and above the metered one.
        hdr.setExposureIndexes(Arrays.asList(-2, 0, 2));
        assertTrue(camera.startHdr(hdr));
        TestCameras.await(() -> recorder.has("hdrImage") || recorder.has("hdrFailure"));
        assertComposedFrame(recorder, "hdrImage");

        // Clearing the frame means the check below can only see what the low-light callback
        // stored.
        recorder.composed = null;
        assertTrue(camera.startLowLight(camera.getLowLightSettings()));
        TestCameras.await(() -> recorder.has("lowLightImage") || recorder.has("lowLightFailure"));
        assertComposedFrame(recorder, "lowLightImage");
    }

    /** The composer hands back one YUV frame of the picture size holding the camera's frames. */
    private static void assertComposedFrame(Recorder recorder, String event) {
        assertTrue(recorder.events().toString(), recorder.has(event));
        Object image = recorder.composed.getPrimaryImage();
        // The composer's primary image is expected to be a MorphoImageData whose buffer holds the
        // pixels.
        ByteBuffer pixels = ((MorphoImageData) image).getByteBuffer();
        int luma = TestCameras.PICTURE.getWidth() * TestCameras.PICTURE.getHeight();
        // A 4:2:0 YUV frame holds a full luma plane plus half as much chroma, so a 320x240 picture
        // needs 76800 * 3 / 2 = 115200 bytes.
        assertEquals(luma * 3 / 2, pixels.capacity());
        // The first and last luma bytes must both carry the solid frames' Y value, so the whole
        // luma plane was filled.
        assertEquals(SolidFrames.Y, pixels.get(0));
        assertEquals(SolidFrames.Y, pixels.get(luma - 1));
    }
}
