/*
 * Mutable holder of capture settings with plain getters and setters. It covers preview, picture,
 * video and thumbnail sizes, zoom and exposure bounds, JPEG quality, a scale and a zoom ratio. No
 * setter checks its argument, and every field keeps its Java default of false or zero until it is
 * set. A reader therefore sees 0 for any size or bound that has not been written yet.
 */
package com.garrobex.camera.system.model;

public class ShotParameters {
    /**
     * active is stored and returned as is; nothing in this class reads it to change any other
     * value.
     */
    private boolean active;
    private double scale;
    /**
     * Each target has its own independent width and height pair. A 1280 by 720 preview and a 4000
     * by 3000 picture are stored side by side, and no aspect ratio or ordering between them is
     * checked.
     */
    private int previewWidth;
    private int previewHeight;
    private int pictureWidth;
    private int pictureHeight;
    private int videoWidth;
    private int videoHeight;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * The zoom and exposure bounds are plain ints, and nothing enforces min <= max: setMinZoom(5)
     * after setMaxZoom(3) is accepted as is.
     */
    private int minZoom;
    private int maxZoom;
    private int minExposure;
    private int maxExposure;
    /**
     * Stored exactly as given, with no clamping to any range.
     */
    private int jpegQuality;
    /**
     * zoomRatio is a double kept apart from the int zoom bounds and from scale, and setting any
     * one of them leaves the others unchanged.
     */
    private double zoomRatio;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public int getPictureWidth() {
        return pictureWidth;
    }

    public void setPictureWidth(int pictureWidth) {
        this.pictureWidth = pictureWidth;
    }

    public int getPictureHeight() {
        return pictureHeight;
    }

    public void setPictureHeight(int pictureHeight) {
        this.pictureHeight = pictureHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getMinExposure() {
        return minExposure;
    }

    public void setMinExposure(int minExposure) {
        this.minExposure = minExposure;
    }

    public int getMaxExposure() {
        return maxExposure;
    }

    public void setMaxExposure(int maxExposure) {
        this.maxExposure = maxExposure;
    }

    public int getJpegQuality() {
        return jpegQuality;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public double getZoomRatio() {
        return zoomRatio;
    }

    public void setZoomRatio(double ratio) {
        this.zoomRatio = ratio;
    }
}
