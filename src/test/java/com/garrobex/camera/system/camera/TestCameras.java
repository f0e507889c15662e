/*
 * Builds the fake camera device that camera tests run on and helps them wait for results that
 * arrive on other threads. addCamera2 registers one back camera's Camera2 characteristics with the
 * shadow CameraManager. addCamera1 does the same under id "0" and also adds Camera1 info and three
 * camcorder profiles. openAndPreview creates a camera through CameraFactory, waits with await
 * until the Recorder holds the opened camera, registers the recorder as each kind of listener,
 * applies the preview and picture sizes, then starts the preview and waits for its outcome.
 * Callbacks posted to mainHandler run only while the main looper is idled, so every wait goes
 * through await.
 */
package com.garrobex.camera.system.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.concurrent.Callable;

/** Registers camera devices on Robolectric's shadows and drives the main looper for the tests. */
public final class TestCameras {
    /**
     * Preview size, listed under the preview format in addCamera2 and set on the camera in
     * openAndPreview; it equals the 640x480 active array set below.
     */
    static final Size PREVIEW = new Size(640, 480);
    /**
     * Picture size, listed for both the JPEG and the YUV_420_888 outputs, so a capture in either
     * format can be set to it.
     */
    static final Size PICTURE = new Size(320, 240);
    // The stream map takes the HAL formats: BLOB stands for JPEG, IMPLEMENTATION_DEFINED for preview
    private static final int HAL_BLOB = 0x21;
    private static final int HAL_IMPLEMENTATION_DEFINED = 0x22;

    private TestCameras() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new Handler on every call; what is posted to it runs only when the test idles the main
     * looper, as await does.
     */
    static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /** A back camera on the Camera2 stand-in, with the characteristics Camera2Capabilities reads. */
    static void addCamera2(String id, int hardwareLevel) {
        // Starts with no keys set; each key below is one the app reads from these characteristics.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
        s.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        // 90 degrees, the same orientation addCamera1 gives the Camera1 info, so both APIs report
        // one rotation.
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // 4.8 x 3.6 mm is 4:3, the same ratio as the 640x480 active array on the next line.
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        // A SurfaceTexture output resolves to the implementation-defined format, so preview sizes
        // go there; still sizes go under BLOB and YUV_420_888.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_IMPLEMENTATION_DEFINED, PREVIEW)
                .addOutputSize(HAL_BLOB, PICTURE)
                .addOutputSize(ImageFormat.YUV_420_888, PICTURE)
                .build());
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.2f});
        // A variable 15-30 range and a fixed 30-30 range, so code choosing a range has both kinds.
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        // The (0, 0) entry means no thumbnail; 160x120 is 4:3 like the picture and matches the
        // 160-wide thumbnail SolidFrames embeds.
        s.set(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES, new Size[] {new Size(0, 0), new Size(160, 120)});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[] {CameraMetadata.CONTROL_SCENE_MODE_DISABLED});
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
                new int[] {CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
                new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AWB_MODE_AUTO});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, new int[] {CameraMetadata.CONTROL_EFFECT_MODE_OFF});
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES,
                new int[] {CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF});
        s.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
                new int[] {CameraMetadata.NOISE_REDUCTION_MODE_FAST});
        // Steps of 1/3 over -6..6 give a compensation range of -2 to +2 EV.
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        // In nanoseconds: 100000 ns is 0.1 ms and 1000000000 ns is 1 s.
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        CameraManager manager = (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
        // Registering through the application's CameraManager is what makes the id show up in its
        // camera id list.
        shadowOf(manager).addCamera(id, c);
    }

    /** A back camera on the Camera1 stand-in; CameraRouter reads the hardware level from Camera2. */
    public static void addCamera1() {
        // Id "0" matches the Camera1 index used for the info and the profiles below, so both APIs
        // describe one device.
        addCamera2("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Video profiles whose frame sizes the device lists as video sizes
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_1080P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        // All three profiles are 30 fps H.264 in MPEG-4 with two-channel AAC at 96 kbit/s and 48
        // kHz; only size and video bitrate differ: 1920x1080 at 17 Mbit/s above, 1280x720 at 8
        // Mbit/s here, 640x480 at 2 Mbit/s below.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
    }

    static SurfaceTexture surface() {
        // Used only as the preview output handed to startPreview.
        return new SurfaceTexture(0);
    }

    /** Runs the main looper until the condition holds; the camera threads run on their own. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times with a 10 ms sleep, about 5 s plus idle time, then returns
        // without failing if the condition never held; the caller's next assertion catches that.
        // The sleep lets the camera threads progress, and each idle runs what they posted to the
        // main looper.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs callbacks queued behind the one that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the back camera through the factory, as CameraSession does, and starts its preview. */
    static CameraDelegate openAndPreview(CameraFactory.ApiMode mode, Recorder recorder) throws Exception {
        CameraApi api = CameraFactory.createCamera(context(), mode, 35);
        // The camera arrives asynchronously in the recorder's camera field, which the next await
        // polls.
        api.open(api.getBackCameraId(), mainHandler(), recorder);
        await(() -> recorder.camera != null);
        CameraDelegate camera = recorder.camera;
        // The same Recorder is registered four times; each cast picks which listener kind a
        // registration is for.
        camera.setListener(mainHandler(), (CameraListeners.StateCallback) recorder);
        camera.setListener(mainHandler(), (CameraListeners.ErrorCallback) recorder);
        camera.setListener(mainHandler(), (CameraListeners.PhotoCallback) recorder);
        camera.setListener(mainHandler(), (CameraListeners.VideoCallback) recorder);
        // Sizes set here take effect through applyParameters, which runs before startPreview so
        // the preview starts with them.
        CameraParameters parameters = camera.getParameters();
        parameters.setPreviewSize(PREVIEW);
        parameters.setPictureSize(PICTURE);
        camera.applyParameters(parameters);
        camera.startPreview(surface());
        // Waits for either outcome, so a failed start returns at once instead of polling to the
        // limit; the caller checks which one the recorder holds.
        await(() -> recorder.has("previewStarted") || recorder.has("previewStartFailure"));
        return camera;
    }
}
