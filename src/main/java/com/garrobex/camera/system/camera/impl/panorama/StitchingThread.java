/*
 * Finishes a MorphoPanoramaGP capture on its own thread and, when saveOutput is set, extracts the
 * stitched image. run calls end under the shared lock, requires more than one shot, takes the
 * bounding or clipping rectangle, and reads the YUV output into a PanoramaMorphoImageDataEx
 * wrapped by a PanoramaComposer. Callbacks come in the order start, end, optional output, result,
 * and each is skipped when the callback is null.
 */
package com.garrobex.camera.system.camera.impl.panorama;

import android.graphics.Rect;

import com.garrobex.camera.system.camera.CameraSettings2;
import com.garrobex.camera.system.camera.impl.Util.CameraLog;
import com.garrobex.morpho.ImageDataFormat;
import com.garrobex.morpho.PanoramaMorphoImageDataEx;
import com.jalravik.core.MorphoPanoramaGP;

public class StitchingThread extends Thread {
    /**
     * Shared with other users of the panorama engine; only end runs while holding it.
     */
    private final Object lock;
    private final MorphoPanoramaGP panorama;
    private final boolean saveOutput;
    private final CameraSettings2.SaveOutputMode boundingMode;
    private final ImageDataFormat outputFormat;
    private final boolean flipOutput;
    private final byte [] sourceData;
    private final StitchingCallback callback;

    public StitchingThread(MorphoPanoramaGP panorama, boolean saveOutput,
                           CameraSettings2.SaveOutputMode boundingMode, ImageDataFormat outputFormat,
                           byte [] sourceData, StitchingCallback callback, Object lock, boolean flipOutput) {
        this.panorama = panorama;
        this.saveOutput = saveOutput;
        this.boundingMode = boundingMode;
        this.outputFormat = outputFormat;
        this.sourceData = sourceData;
        this.callback = callback;
        this.lock = lock;
        this.flipOutput = flipOutput;
    }

    @Override
    public void run() {
        PanoramaComposer panoramaImage = null;

        CameraLog.logInfo("STH", "StitchingThread run start");

        if (callback != null) {
            callback.onStitchStart();
        }

        // error becomes false only once a PanoramaComposer is built, so a run without saveOutput
        // reports error as true even when result is true.
        boolean error = true;
        boolean result = false;

        int ret;
        synchronized (lock) {
            CameraLog.logInfo("STH", "StitchingThread MorphoPanoramaGP.end");
            ret = panorama.end();
        }

        if (ret != 0) {
            CameraLog.logError("STH",
                    String.format("%s%x", "StitchingThread MorphoPanoramaGP.end error -> ", ret));
        } else {
            result = true;
            CameraLog.logInfo("STH", "StitchingThread MorphoPanoramaGP.end done");
        }

        if (callback != null) {
            callback.onStitchEnd();
        }

        int[] shootCounts = new int[2];
        if (result) {
            ret = panorama.getNumOfShooting(shootCounts);
            if (ret != 0) {
                CameraLog.logError("STH",
                        String.format("%s%x", "StitchingThread MorphoPanoramaGP.getNumOfShooting error -> ", ret));
                result = false;
            } else {
                CameraLog.logInfo("STH",
                        "StitchingThread total capture count = " + shootCounts[0]);
                // With one shot or none there is nothing to stitch, so result becomes false.
                if (shootCounts[0] <= 1) {
                    result = false;
                }
            }
        }

        if (result && saveOutput) {
            Rect rect = new Rect();
            // Only SAVE_OUTPUT_BOUNDING uses the bounding rectangle; every other mode uses the
            // clipping rectangle.
            if (boundingMode == CameraSettings2.SaveOutputMode.SAVE_OUTPUT_BOUNDING) {
                ret = panorama.getBoundingRect(rect);
            } else {
                ret = panorama.getClippingRect(rect);
            }

            if (ret != 0) {
                CameraLog.logError("STH",
                        String.format("%s%x", "StitchingThread cannot get output rect -> ", ret));
                rect = null;
                result = false;
            }

            if (result) {
                // Created at 1x1 with the output format's name. It is closed here on failure; on
                // success it is handed to the PanoramaComposer.
                PanoramaMorphoImageDataEx mid = new PanoramaMorphoImageDataEx(1, 1, outputFormat.name());

                if (panorama.getOutputYuv(rect, mid) != 0) {
                    mid.close();
                    result = false;
                }

                if (result) {
                    panoramaImage = new PanoramaComposer(mid, rect.width(), rect.height(), outputFormat, flipOutput);
                    error = false;
                }
            }

            if (result && panoramaImage != null) {
                if (callback != null) {
                    // Passes the shot count and the sum of both values from getNumOfShooting as
                    // the capture count.
                    callback.onOutputReady(panoramaImage, sourceData, shootCounts[0], shootCounts[0] + shootCounts[1]);
                }
            }
        }

        if (callback != null) {
            callback.onStitchResult(result, error);
        }

        CameraLog.logInfo("STH", "StitchingThread run end");
    }
}
