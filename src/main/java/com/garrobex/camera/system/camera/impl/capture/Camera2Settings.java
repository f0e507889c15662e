/*
 * Holds video settings for a Camera2 device on top of a capture request builder made once in the
 * constructor, and turns a caller's requested capture values into a second wrapper for that
 * request. The constructor reads video stabilization from the builder, or seeds it if the builder
 * has none. Copies share the same builder but get their own wrapper object. applySettings compares
 * several requested values with the builder and stores null where they already match, passes the
 * mode keys through unchanged, and derives the stabilization keys from the inherited flag.
 * Recording state is asked of the owning facade.
 */
package com.garrobex.camera.system.camera.impl.capture;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

import com.garrobex.camera.system.camera.impl.AbstractVideoSettings;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;

import java.util.Objects;

public class Camera2Settings extends AbstractVideoSettings {

    private static final String TAG = "VSI";

    /**
     * The same wrapper object is filled and returned by every applySettings call, so callers
     * receive this shared instance rather than a fresh one.
     */
    private final CaptureRequestWrapper settings;
    /**
     * The request builder is shared by reference with every copy made through the copy
     * constructor, so reads in any copy see the same request values.
     */
    private final CaptureRequest.Builder requestBuilder;
    private final boolean videoMode;
    private final CameraFacadeImpl owner;

    /**
     * Logs and throws NullPointerException for a null camera before touching it. The camera id
     * must parse as an integer, or parseInt throws NumberFormatException. The type is handed to
     * createCaptureRequest as the request template.
     */
    Camera2Settings(CameraDevice camera, CameraFacadeImpl owner, int type, boolean audio, boolean videoOrStills, int sensorOrientation) throws CameraAccessException {
        super();
        if (camera == null) {
            CameraLog.logError(TAG, "null camera");
            throw new NullPointerException("camera should not be null");
        }
        cameraId = Integer.parseInt(camera.getId());
        requestBuilder = camera.createCaptureRequest(type);
        settings = new CaptureRequestWrapper();
        frontFacing = audio;
        videoMode = videoOrStills;
        this.sensorOrientation = sensorOrientation;

        videoSource = 2;


        // initial values are what they are set to by createCaptureRequest()
        videoStabilization = getOrSet(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF) == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON;
        timeLapse = false;
        this.owner = owner;
    }

    Camera2Settings(Camera2Settings other) {
        super(other);
        requestBuilder = other.requestBuilder;  // this is final so always the same
        // Each copy gets a separate wrapper object, so applySettings on the copy returns that
        // object and not the original's.
        settings = new CaptureRequestWrapper(other.settings);
        videoMode = other.videoMode;
        owner = other.owner;
    }

    @Override
    public boolean isRecording() {
        return owner.isRecording();
    }

    @Override
    public Camera2Settings copy() {
        return new Camera2Settings(this);
    }

    /**
     * Returns the builder's current value when it has one and leaves it alone; only an absent
     * value is replaced by the given default, which is written and returned. For example, a
     * builder with no stabilization mode gets OFF, so videoStabilization starts false.
     */
    private <T> T getOrSet(CaptureRequest.Key<T> key, T value) {
        T old = requestBuilder.get(key);
        if (old != null) {
            value = old;
        } else {
            requestBuilder.set(key, value);
        }
        return value;
    }

    /**
     * The builder itself is never modified here; only the wrapper is filled. For compared keys a
     * value equal to the builder's gives null: builder JPEG quality 90 with 90 requested stores
     * null, while 85 requested stores 85.
     */
    CaptureRequestWrapper applySettings(CaptureRequestWrapper wrapper) {
        Byte newQuality = wrapper.getValue(CaptureRequest.JPEG_QUALITY);
        settings.setValue(CaptureRequest.JPEG_QUALITY, Objects.equals(requestBuilder.get(CaptureRequest.JPEG_QUALITY), newQuality) ? null : newQuality);
        Integer newOrientation = wrapper.getValue(CaptureRequest.JPEG_ORIENTATION);
        settings.setValue(CaptureRequest.JPEG_ORIENTATION, Objects.equals(requestBuilder.get(CaptureRequest.JPEG_ORIENTATION), newOrientation) ? null : newOrientation);
        Rect newScale = wrapper.getValue(CaptureRequest.SCALER_CROP_REGION);
        settings.setValue(CaptureRequest.SCALER_CROP_REGION, Objects.equals(requestBuilder.get(CaptureRequest.SCALER_CROP_REGION), newScale) ? null : newScale);

        Integer newEV = wrapper.getValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        settings.setValue(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Objects.equals(requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION), newEV) ? null : newEV);

        // continuous-picture focus is replaced by continuous-video focus
        Integer afMode = wrapper.getValue(CaptureRequest.CONTROL_AF_MODE);
        // The null check comes first because comparing a null Integer with the int constant would
        // unbox it and throw.
        if (afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
            afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        }
        settings.setValue(CaptureRequest.CONTROL_AF_MODE, afMode);

        // These mode keys are copied as requested, even when the builder already holds the same
        // value.
        settings.setValue(CaptureRequest.CONTROL_MODE, wrapper.getValue(CaptureRequest.CONTROL_MODE));
        settings.setValue(CaptureRequest.CONTROL_AE_MODE, wrapper.getValue(CaptureRequest.CONTROL_AE_MODE));
        settings.setValue(CaptureRequest.FLASH_MODE, wrapper.getValue(CaptureRequest.FLASH_MODE));
        settings.setValue(CaptureRequest.CONTROL_AWB_MODE, wrapper.getValue(CaptureRequest.CONTROL_AWB_MODE));
        settings.setValue(CaptureRequest.CONTROL_EFFECT_MODE, wrapper.getValue(CaptureRequest.CONTROL_EFFECT_MODE));
        settings.setValue(CaptureRequest.CONTROL_SCENE_MODE, wrapper.getValue(CaptureRequest.CONTROL_SCENE_MODE));
        settings.setValue(CaptureRequest.NOISE_REDUCTION_MODE, wrapper.getValue(CaptureRequest.NOISE_REDUCTION_MODE));
        Boolean newAE = wrapper.getValue(CaptureRequest.CONTROL_AE_LOCK);
        settings.setValue(CaptureRequest.CONTROL_AE_LOCK, Objects.equals(requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK), newAE) ? null : newAE);
        Boolean newAWB = wrapper.getValue(CaptureRequest.CONTROL_AWB_LOCK);
        settings.setValue(CaptureRequest.CONTROL_AWB_LOCK, Objects.equals(requestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK), newAWB) ? null : newAWB);

        // regions are always set, whether they changed or not
        MeteringRectangle[] newAE_regions = wrapper.getValue(CaptureRequest.CONTROL_AE_REGIONS);
        Objects.equals(requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS), newAE_regions);
        settings.setValue(CaptureRequest.CONTROL_AE_REGIONS, newAE_regions);
        MeteringRectangle[] newAF_regions = wrapper.getValue(CaptureRequest.CONTROL_AF_REGIONS);
        Objects.equals(requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS), newAF_regions);
        settings.setValue(CaptureRequest.CONTROL_AF_REGIONS, newAF_regions);

        // don't wipe out pre-existing setting - stabilisation only yes or no
        boolean videoStabilisationMatches = false;
        Integer currentVideoStabilisation = requestBuilder.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE);
        if (currentVideoStabilisation != null) {
            // A builder value of null, or one that is neither ON nor OFF, leaves the flag false,
            // so the mode from videoStabilization is written. Only an exact ON/true or OFF/false
            // pairing stores null.
            if ((currentVideoStabilisation == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON && videoStabilization == true)
                    || (currentVideoStabilisation == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF && videoStabilization == false)) {
                videoStabilisationMatches = true;
            }
        }

        settings.setValue(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, videoStabilisationMatches ? null : (videoStabilization ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF));

        // optical stabilization is turned off while video stabilization is on
        settings.setValue(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, videoStabilization ? CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF : null);
        // Face detection is written as OFF on every call, whatever was requested.
        settings.setValue(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);


        return settings;
    }

}
