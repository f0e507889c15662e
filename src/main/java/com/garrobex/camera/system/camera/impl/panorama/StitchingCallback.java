/*
 * Reports stitching progress in order: start, end of panorama finishing, optional composed output,
 * then the final result.
 */
package com.garrobex.camera.system.camera.impl.panorama;

public interface StitchingCallback {
    void onStitchStart();
    void onStitchEnd();
    void onStitchResult(boolean result, boolean error);
    void onOutputReady(PanoramaComposer panorama, byte[] sourceData, int shootCount, int captureCount);
}
