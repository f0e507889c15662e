/*
 * Holds the chosen camera settings and copies them onto a CameraParameters builder for a given
 * CaptureMode. The boolean setters return whether the stored value changed, so a caller can tell
 * when something differs. applyToRequest runs applyCaptureParams and then adds the flash mode for
 * photo and video modes. Values start with flash off, zoom 1, a 0x0 preview size, the AUTO scene
 * and the default JPEG quality. Picture, video and thumbnail sizes and the location stay null
 * until set.
 */
package com.garrobex.camera.system.control;

import android.location.Location;
import android.util.Size;

import com.garrobex.camera.application.model.JpegQuality;
import com.garrobex.camera.application.model.SceneMode;
import com.garrobex.camera.system.camera.CameraCapabilities;
import com.garrobex.camera.system.camera.CameraParameters;
import com.garrobex.camera.system.model.CaptureMode;
import com.garrobex.camera.util.DeviceCapabilities;
import com.garrobex.camera.util.ModeConverter;

public class CameraSettings {

    private Size pictureSize;
    private Size videoSize;
    /**
     * The initial value comes from DeviceCapabilities when the object is built.
     */
    private boolean mirrorPreview;

    private int orientation;

    private CameraCapabilities.FlashMode photoFlashMode = CameraCapabilities.FlashMode.OFF;
    private CameraCapabilities.FlashMode videoFlashMode = CameraCapabilities.FlashMode.OFF;

    private Size previewSize = new Size(0, 0);
    private float zoomLevel = 1f;
    private float exposureCompensation;
    private Location location;
    private Size thumbnailSize;
    private SceneMode sceneMode = SceneMode.AUTO;
    private JpegQuality pictureOptions = JpegQuality.getDefault();
    /**
     * Each is a two-element array whose values become the two setFpsRange arguments; the setters
     * copy values into these arrays rather than keeping the caller's array.
     */
    private float[] photoOffset = {0f, 0f};
    private float[] panoramaOffset = {0f, 0f};
    private boolean waterMaskEnabled;

    public CameraSettings() {
        mirrorPreview = DeviceCapabilities.shouldMirrorPreview();
    }

    public void setPictureSize(Size pictureSize) {
        this.pictureSize = pictureSize;
    }

    public boolean setMirrorPreview(boolean mirror) {
        boolean changed = false;
        if (this.mirrorPreview != mirror) {
            this.mirrorPreview = mirror;
            changed = true;
        }
        return changed;
    }

    public boolean isMirrorPreview() {
        return this.mirrorPreview;
    }

    public void setPreviewSize(final Size size) {
        previewSize = size;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public void setVideoSize(Size videoSize) {
        this.videoSize = videoSize;
    }

    public Size getPictureSize() {
        return this.pictureSize;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean setPhotoFlashMode(final CameraCapabilities.FlashMode flashMode) {
        boolean changed = false;
        if (this.photoFlashMode != flashMode) {
            this.photoFlashMode = flashMode;
            changed = true;
        }
        return changed;
    }

    public boolean setVideoFlashMode(final CameraCapabilities.FlashMode flashMode) {
        boolean changed = false;
        // Only OFF and TORCH are accepted for video. Any other mode leaves videoFlashMode as it
        // was and returns false.
        if (flashMode == CameraCapabilities.FlashMode.OFF || flashMode == CameraCapabilities.FlashMode.TORCH) {
            if (this.videoFlashMode != flashMode) {
                this.videoFlashMode = flashMode;
                changed = true;
            }
        }
        return changed;
    }

    public float getZoom() {
        return zoomLevel;
    }

    public boolean setZoomLevel(final float level) {
        boolean changed = false;
        // Exact float comparison: setting 1.0f while the zoom is already 1.0f reports no change,
        // while any difference at all counts.
        if (this.zoomLevel != level) {
            this.zoomLevel = level;
            changed = true;
        }
        return changed;
    }

    public boolean setLocation(Location location) {
        boolean changed = false;
        // Cases: both null gives false; stored null and new non-null stores it; stored non-null
        // and new null fails equals and stores null; two equal locations give false.
        if (!((this.location == null) && (location == null))) {
            if ((this.location == null) || (!this.location.equals(location))) {
                this.location = location;
                changed = true;
            }
        }
        return changed;
    }

    public Location getLocation() {
        return this.location;
    }

    public CameraParameters applyToRequest(CameraParameters builder, CaptureMode mode) {
        applyCaptureParams(builder, mode);
        // No flash mode is set here for BURST or PANORAMA.
        switch (mode) {
            case IMAGE_JPG:
            case IMAGE_RAW:
                builder.setFlashMode(this.photoFlashMode);
                break;
            case VIDEO:
                builder.setFlashMode(this.videoFlashMode);
                break;
            case BURST:
            case PANORAMA:
            default:
                // do nothing
        }
        return builder;
    }

    /**
     * Photo-type modes and VIDEO each set their own size, scene and rate fields. After the switch,
     * location, thumbnail size, zoom, preview size, mirror and water mask are written for every
     * mode, including any mode the switch does not name.
     */
    public CameraParameters applyCaptureParams(CameraParameters builder, CaptureMode mode) {
        switch (mode) {
            case IMAGE_JPG:
            case IMAGE_RAW:
            case BURST:
            case PANORAMA:
                builder.setPictureSize(this.pictureSize);
                builder.setSceneMode(ModeConverter.toCameraScene(sceneMode));
                builder.setJpegQuality(pictureOptions.getValue());
                // Panorama uses its own pair of offsets; the other three photo modes share
                // photoOffset.
                if (mode == CaptureMode.PANORAMA) {
                    builder.setFpsRange(panoramaOffset[0], panoramaOffset[1]);
                } else {
                    builder.setFpsRange(photoOffset[0], photoOffset[1]);
                }
                break;
            case VIDEO:
                builder.setPictureSize(this.videoSize);
                // Video always sends the AUTO scene, whatever sceneMode holds.
                builder.setSceneMode(ModeConverter.toCameraScene(SceneMode.AUTO));
                builder.setFps(getExposureCompensation());
                break;
            default:
                // do nothing
        }
        builder.setLocation(location);
        builder.setThumbnailSize(thumbnailSize);
        builder.setZoom(zoomLevel);
        builder.setPreviewSize(previewSize);
        builder.setMirror(mirrorPreview);
        builder.setWaterMaskEnabled(waterMaskEnabled);
        return builder;
    }

    public boolean setWaterMaskEnabled(boolean enabled) {
        // Compared before assigning, and the assignment runs either way.
        boolean changed = waterMaskEnabled != enabled;
        waterMaskEnabled = enabled;
        return changed;
    }

    public boolean isWaterMaskEnabled() {
        return waterMaskEnabled;
    }

    public void setThumbnailSize(Size size) {
        thumbnailSize = size;
    }

    public CameraCapabilities.FlashMode getPhotoFlashMode() {
        return this.photoFlashMode;
    }

    public boolean setSceneMode(SceneMode mode) {
        boolean changed = false;
        // Compared by getValue rather than by reference, so two SceneMode values with the same
        // getValue count as unchanged.
        if (this.sceneMode.getValue() != mode.getValue()) {
            this.sceneMode = mode;
            changed = true;
        }
        return changed;
    }

    public void setPictureOptions(JpegQuality options) {
        pictureOptions = options;
    }

    public JpegQuality getPictureOptions() {
        return this.pictureOptions;
    }

    public void setExposureCompensation(float exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
    }

    public float getExposureCompensation() {
        return this.exposureCompensation;
    }

    public void setPanoramaOffset(float[] offset) {
        // A null array is ignored; a non-null one needs at least two elements, or indexing throws
        // ArrayIndexOutOfBoundsException.
        if (offset != null) {
            panoramaOffset[0] = offset[0];
            panoramaOffset[1] = offset[1];
        }
    }

    public void setPhotoOffset(float[] offset) {
        if (offset != null) {
            photoOffset[0] = offset[0];
            photoOffset[1] = offset[1];
        }
    }

    public Size getThumbnailSize() {
        return this.thumbnailSize;
    }
}
