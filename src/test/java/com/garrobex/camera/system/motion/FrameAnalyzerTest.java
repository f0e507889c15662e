/*
 * Sends a synthetic frame through the frame analyzer's own analysis thread and reads the HDR
 * decision that results. For each call, the analyze helper builds a fresh analyzer, registers HDR
 * analysis, adds a listener and resumes. It then posts the same frame until the listener reports
 * an analysis, pauses, and returns the decision, so each format is measured on its own.
 */
package com.garrobex.camera.system.motion;

import static org.junit.Assert.assertEquals;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.garrobex.camera.system.model.ImageFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A preview frame's luma histogram, built on the analysis thread, decides the HDR exposure. */
@RunWith(RobolectricTestRunner.class)
public class FrameAnalyzerTest {

    private static HdrDecision analyze(int format, byte luma) throws InterruptedException {
        FrameAnalyzer analyzer = new FrameAnalyzer(new Handler(Looper.getMainLooper()));
        analyzer.registerHdrAnalyzer();
        final CountDownLatch analysed = new CountDownLatch(1);
        FrameAnalyzer.AnalysisListener listener = new FrameAnalyzer.AnalysisListener() {
            @Override
            public void onAnalysed() {
                analysed.countDown();
            }

            @Override
            public void onHistogramReady() {
            }
        };
        // the registry holds its listeners weakly
        analyzer.addListener(listener);
        analyzer.resume();
        // Before any frame is analysed, the decision is NOT_READY.
        assertEquals(HdrDecision.NOT_READY, analyzer.getHdrResult());
        // The buffer holds 1.5 bytes per pixel for a 100x100 NV21 frame, 15,000 bytes; only the
        // first 10,000 luma bytes are set, and the chroma stays zero.
        byte[] nv21 = new byte[100 * 150];
        Arrays.fill(nv21, 0, 100 * 100, luma);
        ImageFrame frame = new ImageFrame(format, new Size(100, 100), nv21, 0, false);
        // Frames posted before the analysis thread has its handler are dropped, so post until one lands.
        for (int i = 0; i < 100 && analysed.getCount() > 0; i++) {
            analyzer.analyze(frame);
            analysed.await(50, TimeUnit.MILLISECONDS);
        }
        // Fails if none of the hundred posts was analysed.
        assertEquals(0, analysed.getCount());
        analyzer.pause();
        Reference.reachabilityFence(listener);
        return analyzer.getHdrResult();
    }

    @Test
    public void darkFrameAsksForMoreExposureAndOtherFormatsAreNotMeasured() throws Exception {
        // With luma 5 everywhere, the NV21 frame is dark enough to ask for more exposure, while
        // the same bytes tagged YUV_420_888 end at HDR_NOT_NEEDED.
        assertEquals(HdrDecision.USE_INCREASED_EV, analyze(ImageFormat.NV21, (byte) 5));
        assertEquals(HdrDecision.HDR_NOT_NEEDED, analyze(ImageFormat.YUV_420_888, (byte) 5));
    }
}
