/*
 * Checks how the HDR analyser turns a luma histogram, with all pixels in three bins (dark at 5,
 * mid at 128, bright at 250), into an exposure decision.
 */
package com.garrobex.camera.system.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs under Robolectric: the analyser logs through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class HdrAnalyzerTest {

    private static HdrAnalyzer analyze(int dark, int mid, int bright) {
        int[] histogram = new int[256];
        histogram[5] = dark;
        histogram[128] = mid;
        histogram[250] = bright;
        HdrAnalyzer analyzer = new HdrAnalyzer();
        // The pixel total is the sum of the three counts, and each case adds up to 100, so every
        // count reads as a percentage.
        analyzer.analyze(histogram, dark + mid + bright);
        return analyzer;
    }

    @Test
    public void decidesEvShiftFromDarkAndBrightShares() {
        // Trace: 10% dark with no bright asks for more exposure; 4% bright alone asks for less;
        // 10% dark with 5% bright gives normal EV; 7% dark with 3% bright needs no HDR and leaves
        // the analyser inactive.
        HdrAnalyzer under = analyze(10, 90, 0);
        assertEquals(HdrDecision.USE_INCREASED_EV, under.getDecision());
        assertTrue(under.active);
        assertEquals(HdrDecision.USE_DECREASED_EV, analyze(0, 96, 4).getDecision());
        assertEquals(HdrDecision.USE_NORMAL_EV, analyze(10, 85, 5).getDecision());
        HdrAnalyzer normal = analyze(7, 90, 3);
        assertEquals(HdrDecision.HDR_NOT_NEEDED, normal.getDecision());
        assertFalse(normal.active);
    }
}
