/*
 * A JPEG capture whose settings object is a CaptureMetadata, handed out as its metadata provider
 * and counted once per completed shot.
 */
package com.garrobex.camera.system.capture.burst;

public class BurstShot extends Capture {
    public BurstShot(boolean showResult) {
        super(showResult);
        this.settings = new CaptureMetadata();
    }

    @Override
    public MetadataProvider getMetadataProvider() {
        return getImageInfo();
    }

    public CaptureMetadata getImageInfo(){
        return (CaptureMetadata) settings;
    }

    @Override
    protected void onCaptureCompleted() {
        // Counted before the base class handles the completion.
        settings.incrementShotCount();
        super.onCaptureCompleted();
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }
}
