package com.garrobex.camera.system.capture.burst;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A burst ends, telling its listeners with the last image's uri, whether its images were all
 * scanned before the shutter was let go or some were still being saved.
 */
@RunWith(RobolectricTestRunner.class)
public class BurstCaptureTest {

    private final BurstCapture burst = new BurstCapture(false);
    private final List<Uri> finished = new ArrayList<>();

    @Before
    public void listen() {
        burst.addListener((Capture.CaptureListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Capture.CaptureListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onCaptureFinished")) {
                        finished.add((Uri) args[1]);
                    }
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                }));
    }

    /** One shot of the burst: its shutter, then its image handed to the burst to be saved. */
    private JpegCapture shot() {
        burst.onShutter();
        JpegCapture image = new JpegCapture(new byte[0]);
        burst.saveTo(image);
        return image;
    }

    /** The media scanner gives the saved image its uri, as ImageCapture reports it. */
    private static void scanned(JpegCapture image, int id) {
        image.recordSavedUri(null, Uri.parse("content://media/external/images/media/" + id), null);
    }

    @Test
    public void burstStoppedAfterEveryImageWasScannedEnds() {
        scanned(shot(), 1);
        scanned(shot(), 2);
        burst.stopBurst();
        assertEquals(List.of(Uri.parse("content://media/external/images/media/2")), finished);
    }

    @Test
    public void burstStoppedWhileAnImageIsSavedEndsWhenItIsScanned() {
        scanned(shot(), 1);
        JpegCapture last = shot();
        burst.stopBurst();
        assertEquals(List.of(), finished);
        scanned(last, 2);
        assertEquals(List.of(Uri.parse("content://media/external/images/media/2")), finished);
    }

    @Test
    public void burstGivenMoreImagesThanShuttersStillEnds() {
        burst.onShutter();
        JpegCapture image = new JpegCapture(new byte[0]);
        burst.saveTo(image);
        burst.saveTo(new JpegCapture(new byte[0]));
        scanned(image, 1);
        burst.stopBurst();
        assertEquals(List.of(Uri.parse("content://media/external/images/media/1")), finished);
    }
}
