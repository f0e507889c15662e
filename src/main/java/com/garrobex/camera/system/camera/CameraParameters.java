/*
 * Declares the getters and setters a camera backend exposes for its current capture parameters,
 * covering zoom, focus, exposure, ISO, white balance, flash, areas and sizes, plus copy and
 * conversions between sensor and view rectangles. CameraConfig bundles what CameraApi.configure
 * receives. MeteringArea is the element type of the focus and metering area lists; its equals and
 * hashCode let lists of areas be compared by value.
 */
package com.garrobex.camera.system.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.os.ConditionVariable;
import android.util.Range;
import android.util.Size;

import java.util.List;

/**
 * Interface for manipulating parameters used by the CameraController class.
 *
 */
public interface CameraParameters {
    float getZoom();
    Integer getPhotoFormat();
    Size getPreviewSize();
    int getExposureIndex();
    double getExposureTime();
    CameraCapabilities.StabilizationMode getFaceDetectionMode();
    boolean isRecordingHint();
    CameraCapabilities.SceneMode getSceneMode();
    CameraCapabilities.FlashMode getFlashMode();
    CameraCapabilities.FocusMode getFocusMode();
    CameraCapabilities.WhiteBalance getWhiteBalance();
    boolean isOpticalStabilization();
    boolean isBinningMode();
    Range<Integer> getIsoRange();
    int getIso();
    int getHdrIsoThreshold();
    List<MeteringArea> getMeteringAreas();
    List<MeteringArea> getFocusAreas();
    int getLowLightIsoThreshold();
    CameraCapabilities.NoiseReductionMode getNoiseReductionMode();
    int getWhiteBalanceTemperature();
    List<CameraCapabilities.LedMode> getTorchSources();
    void setExposureIndex(int index);
    void setLocation(Location location);
    void setZoom(float zoomRatio);
    void setFocusPosition(double position);
    void setRecordingHint(boolean b);
    void setSceneMode(CameraCapabilities.SceneMode sceneMode);
    void setWaterMaskEnabled(boolean b);
    void setMirror(boolean mirror);
    void setFocusAreas(List<MeteringArea> focusAreas);
    void setMeteringAreas(List<MeteringArea> meteringAreas);
    void setFlashMode(CameraCapabilities.FlashMode mode);
    void setFaceDetectionMode(CameraCapabilities.StabilizationMode mode);
    void setFocusMode(CameraCapabilities.FocusMode mode);
    void setWhiteBalance(CameraCapabilities.WhiteBalance whiteBalance);
    void setJpegQuality(int jpegQuality);
    /**
     * The size setters return a boolean, unlike the other setters, which return nothing.
     */
    boolean setPreviewSize(Size previewSize);
    void setAeLock(boolean b);
    void setAwbLock(boolean b);
    void setFpsRange(float minFps, float maxFps);
    void setMaxFaces(int level);
    void setWhiteBalanceTemperature(int temperature);
    void setIso(int iso);
    void setExposureTime(double exposureTime);
    void setFps(float fps);
    boolean setPictureSize(Size size);
    void setThumbnailSize(Size size);
    CameraParameters copy();
    Size getPictureSize();
    void setOisEnabled(boolean b);
    double getFocusPosition();
    long getExposureTimeThreshold();

    Rect toSensorRect(Rect rect, Rect other, int rotation);
    Rect toViewRect(Rect reverseRect, Rect current, int rotation);

    /**
     * Mutable bundle with public fields: enabled starts true, the object fields start null,
     * zoomRatio starts at 0 and recording starts false until a caller fills them.
     */
    class CameraConfig {
        public boolean enabled = true;
        public SurfaceTexture surfaceTexture;
        public Size pictureSize;
        public Size previewSize;
        public Size videoSize;
        /**
         * Boxed, so it can hold null as well as true or false.
         */
        public Boolean lock;
        public float zoomRatio;
        public Size thumbnailSize;
        /**
         * A ConditionVariable, so a thread can wait on it with block() until another thread calls
         * open().
         */
        public ConditionVariable openedLatch;
        public CameraListeners.StateCallback stateCallback;
        public CameraCapabilities.FlashMode flashMode;
        public boolean recording;
    }

    class MeteringArea {
        public Rect rect;
        public int weight;

        public MeteringArea(final Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }

        @Override
        public boolean equals(Object obj) {
            // A null argument is never equal, and the same reference is always equal, even with a
            // null rect. Otherwise the argument must be a MeteringArea, this rect must be
            // non-null, and Rect.equals plus equal weights decide. So two separate areas that both
            // have null rects are unequal.
            boolean res = false;
            if (obj != null) {
                if (this == obj) {
                    res = true;
                } else if(rect != null && obj instanceof MeteringArea){
                    MeteringArea area = (MeteringArea) obj;
                    if(rect.equals(area.rect) && this.weight == area.weight){
                        res = true;
                    }
                }
            }
            return res;
        }

        @Override
        public int hashCode() {
            // Starts from the weight, then folds in top, right, bottom and left with the factor
            // 31; equal areas have equal weights and edges, so they hash alike. Example: weight 1
            // with left 0, top 0, right 10, bottom 10 goes 1, 31, 971, 30111, 933441. A null rect
            // leaves just the weight, and int overflow simply wraps.
            int hash = this.weight;
            if (rect != null) {
                hash = hash * 31 + rect.top;
                hash = hash * 31 + rect.right;
                hash = hash * 31 + rect.bottom;
                hash = hash * 31 + rect.left;
            }
            return hash;
        }
    }
}
