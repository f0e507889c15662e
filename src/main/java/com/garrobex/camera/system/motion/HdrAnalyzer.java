/*
 * Classifies a luma histogram for HDR. Bins below 20 count as dark and bins from 240 up count as
 * bright, and each total is compared with pixelCount. Dark above 7% or bright above 3% sets active
 * through setActive, and the pair of results selects the HdrDecision.
 */
package com.garrobex.camera.system.motion;

import com.garrobex.camera.util.Logger;

public class HdrAnalyzer extends Analyzer {

    private int darkBinLimit = 20;
    private int brightBinStart = 240;
    private float underRatio = 0.07f;
    private float overRatio = 0.03f;
    private HdrDecision hdrDecision = HdrDecision.HDR_NOT_NEEDED;


    @Override
    public void analyze(int[] histogram, long pixelCount) {
        int dark = 0;
        for (int i = 0; i < darkBinLimit; i ++) {
            dark += histogram[i];
        }
        int bright = 0;
        final int max = histogram.length;
        for (int i = brightBinStart; i < max; i ++) {
            bright += histogram[i];
        }

        // For example, pixelCount 1000 with a dark total of 80 gives 0.08, which is above 0.07, so
        // the frame counts as under-exposed.
        final boolean isUnderExposed = (float) dark / pixelCount > underRatio;
        final boolean isOverExposed = (float) bright / pixelCount > overRatio;

        Logger.noOpLog("HDRA", "HDR analysis parameters: " +
                "over value = " + brightBinStart + ", " +
                "under value = " + darkBinLimit + ", " +
                "over(%) = " + overRatio * 100f + ", " +
                "under(%) = " + underRatio * 100f);

        // Both extremes at once select normal EV rather than either adjustment.
        if (isUnderExposed && isOverExposed) {
            hdrDecision = HdrDecision.USE_NORMAL_EV;
        } else if (isUnderExposed) {
            // use increased EV
            hdrDecision = HdrDecision.USE_INCREASED_EV;
        } else if (isOverExposed) {
            // use decreased EV
            hdrDecision = HdrDecision.USE_DECREASED_EV;
        } else {
            hdrDecision = HdrDecision.HDR_NOT_NEEDED;
        }
        Logger.verbose("HDRA", "HDR analysis result: " + hdrDecision);

        setActive(isUnderExposed || isOverExposed);
    }

    public HdrDecision getDecision() {
        return hdrDecision;
    }

}
