package com.garrobex.camera.system.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.camera.system.camera.impl.capture2.YuvUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera1 device stand-in on top of Robolectric's ShadowCamera: takePicture delivers, for each shot of
 * the "snapshot-burst-num" burst or "capture-burst-exposures" bracket, the shutter, a raw NV21 frame in a buffer given through
 * addRawImageCallbackBuffer and a real JPEG of one solid colour in the picture size set; a started
 * preview hands its one-shot preview callback an NV21 frame, and fills the buffers given to its
 * with-buffer callback, one frame each 33 ms (streamed and raw frames show SolidFrames' scene while a
 * test turns the camera); a detecting camera reports the faces of its scene with each frame.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
    @RealObject
    private Camera camera;
    private final List<byte[]> rawBuffers = new ArrayList<>();
    private volatile Camera.PreviewCallback bufferCallback;
    /** The faces in front of the camera, which a camera detecting faces reports with each frame; a test puts them there. */
    public static volatile Camera.Face[] sceneFaces = new Camera.Face[0];
    /** The camera opened last, whose parameters a test reads. */
    private static volatile Camera lastOpened;
    /** The exposure indexes of the last AE bracket taken. */
    public static volatile String lastBracket;
    private volatile Camera.FaceDetectionListener faceListener;
    private volatile int detection;

    /** What the stand-in device reports beyond Robolectric's defaults, as Camera.Parameters keys. */
    private static final String DEVICE = "focal-length=4.2;horizontal-view-angle=60;vertical-view-angle=45;"
            + "preview-size-values=640x480,640x360,320x240;preview-size=640x480;"
            + "picture-size-values=320x240,320x180;picture-size=320x240;picture-format-values=jpeg;picture-format=jpeg;"
            + "video-size-values=1920x1080,1280x720,640x480;preferred-preview-size-for-video=640x360;"
            + "video-hfr-values=60,120;hfr-size-values=1920x1080,1280x720;"
            + "preview-fps-range-values=(15000,30000),(30000,30000);preview-fps-range=15000,30000;"
            + "jpeg-thumbnail-size-values=0x0,160x120,160x90;jpeg-thumbnail-width=160;jpeg-thumbnail-height=120;"
            + "jpeg-quality=90;exposure-compensation-step=0.333333;max-exposure-compensation=6;"
            + "min-exposure-compensation=-6;exposure-compensation=0;max-num-detected-faces-hw=5;"
            + "max-num-focus-areas=1;max-num-metering-areas=1;"
            + "zoom-supported=true;max-zoom=4;zoom=0;zoom-ratios=100,125,150,175,200;"
            + "focus-mode-values=auto,continuous-picture,continuous-video,manual;focus-mode=auto;flash-mode-values=off,auto,on,torch;"
            + "flash-mode=off;whitebalance-values=auto,incandescent,fluorescent,daylight,cloudy-daylight,shade;whitebalance=auto;"
            + "effect-values=none;effect=none;"
            + "manual-exposure-modes=off,exp-time-priority,iso-priority,user-setting;min-exposure-time=1;max-exposure-time=500;"
            + "min-iso=100;max-iso=3200;manual-wb-modes=off,color-temperature;min-wb-cct=2000;max-wb-cct=8000;"
            + "min-focus-pos-diopter=0;max-focus-pos-diopter=10;"
            + "scene-mode-values=auto;scene-mode=auto;auto-exposure-lock-supported=true;"
            + "auto-whitebalance-lock-supported=true;video-snapshot-supported=true";
    private boolean described;

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!described) {
            described = true;
            lastOpened = camera;
            for (String entry : DEVICE.split(";")) {
                int split = entry.indexOf('=');
                parameters.set(entry.substring(0, split), entry.substring(split + 1));
            }
        }
        return parameters;
    }

    /** A previewing camera streams: the one-shot callback gets one NV21 frame of the preview size. */
    @Implementation
    protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
        if (callback != null) {
            new Handler(Looper.myLooper()).post(() -> {
                if (isPreviewing()) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    byte[] frame = new byte[size.width * size.height * 3 / 2];
                    SolidFrames.fillNv21(frame, size.width * size.height);
                    callback.onPreviewFrame(frame, camera);
                }
            });
        }
    }

    /** A previewing camera fills each buffer added for the with-buffer callback with the next frame. */
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        bufferCallback = callback;
    }

    @Implementation
    protected void addCallbackBuffer(final byte[] buffer) {
        SolidFrames.nextFrame(new Handler(Looper.myLooper()), () -> {
            Camera.PreviewCallback callback = bufferCallback;
            if (callback != null && isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                SolidFrames.fillNv21(buffer, size.width * size.height);
                SolidFrames.drawScene(buffer, size.width, size.width, size.height);
                callback.onPreviewFrame(buffer, camera);
            }
        });
    }

    /** The camera opened last, whose shadow a test reads (whether autofocus was asked for). */
    public static Camera lastCamera() {
        return lastOpened;
    }

    /** The parameters the app has set on the camera opened last. */
    public static Camera.Parameters lastParameters() {
        return lastOpened.getParameters();
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceListener = listener;
    }

    @Implementation
    protected void startFaceDetection() {
        reportFaces(new Handler(Looper.myLooper()), ++detection);
    }

    private void reportFaces(final Handler handler, final int started) {
        SolidFrames.nextFrame(handler, () -> {
            Camera.FaceDetectionListener listener = faceListener;
            if (started == detection && isPreviewing()) {
                if (listener != null) {
                    listener.onFaceDetection(sceneFaces, camera);
                }
                reportFaces(handler, started);
            }
        });
    }

    @Implementation
    protected void stopFaceDetection() {
        detection++;
    }

    @Implementation
    protected void addRawImageCallbackBuffer(byte[] buffer) {
        rawBuffers.add(buffer);
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        Camera.Parameters parameters = camera.getParameters();
        final Camera.Size size = parameters.getPictureSize();
        // An AE bracket gives one shot per exposure in "capture-burst-exposures", else the burst count.
        String bracket = "AE-Bracket".equals(parameters.get("ae-bracket-hdr")) ? parameters.get("capture-burst-exposures") : null;
        lastBracket = bracket != null ? bracket : lastBracket;
        String burst = parameters.get("snapshot-burst-num");
        int shots = bracket != null ? bracket.split(",").length : burst != null ? Integer.parseInt(burst) : 1;
        Handler handler = new Handler(Looper.myLooper());
        for (int i = 0; i < shots; i++) {
            handler.post(() -> {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    // Raw buffers hold the frame padded to 64-aligned rows and height, as YuvUtils sizes them.
                    byte[] frame = rawBuffers.isEmpty() ? new byte[size.width * size.height * 3 / 2] : rawBuffers.remove(0);
                    SolidFrames.fillNv21(frame, frame.length == size.width * size.height * 3 / 2
                            ? size.width * size.height
                            : YuvUtils.alignWidth(size.width) * YuvUtils.alignHeight(size.height));
                    SolidFrames.drawScene(frame, size.width, frame.length == size.width * size.height * 3 / 2
                            ? size.width : YuvUtils.alignWidth(size.width), size.height);
                    raw.onPictureTaken(frame, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(SolidFrames.jpeg(size.width, size.height), camera);
                }
            });
        }
    }
}
