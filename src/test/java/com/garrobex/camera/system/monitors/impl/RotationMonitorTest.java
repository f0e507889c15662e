/*
 * Checks how a device angle maps to a rotation in 90-degree steps, with a tolerance band around
 * the current rotation, and how rotation changes are debounced before listeners hear of them. The
 * second test drives the monitor's debouncer directly and advances the main looper's clock to
 * decide whether a new rotation was held long enough to be reported.
 */
package com.garrobex.camera.system.monitors.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.system.monitors.OrientationMonitor.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.Reference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** How device angles become rotations and when listeners hear of them. */
@RunWith(RobolectricTestRunner.class)
public class RotationMonitorTest {

    @Test
    public void angleChangesRotationOnlyBeyondTheToleranceBand() {
        // From Rotation0 with tolerance 10, angles of 50 and 310 keep Rotation0 while 60 and 290
        // switch, so the switch point lies between 50 and 60 degrees to either side.
        assertEquals(Rotation.Rotation0, Rotation.Rotation0.fromAngle(50, 10));
        assertEquals(Rotation.Rotation0, Rotation.Rotation0.fromAngle(310, 10));
        assertEquals(Rotation.Rotation90, Rotation.Rotation0.fromAngle(60, 10));
        assertEquals(Rotation.Rotation270, Rotation.Rotation0.fromAngle(290, 10));
        // The band moves with the current rotation: from Rotation90 an angle of 40 still counts as
        // 90, and from Rotation270 an angle of 5 wraps to Rotation0.
        assertEquals(Rotation.Rotation90, Rotation.Rotation90.fromAngle(40, 10));
        assertEquals(Rotation.Rotation180, Rotation.Rotation90.fromAngle(150, 10));
        assertEquals(Rotation.Rotation0, Rotation.Rotation270.fromAngle(5, 10));
    }

    @Test
    public void rotationIsReportedOnceItHeldAndFlushedOnStop() {
        OrientationRotationMonitor monitor = new OrientationRotationMonitor(RuntimeEnvironment.getApplication());
        final List<String> heard = new ArrayList<>();
        OrientationMonitor.RotationListener listener = new OrientationMonitor.RotationListener() {
            @Override
            public void onRotationChanged(Rotation newRotation, Rotation lastRotation) {
                heard.add(lastRotation + "->" + newRotation);
            }
        };
        // the registry holds its listeners weakly
        monitor.addListener(listener);

        // A turn to 90 that lasts 300 ms and is then undone is never reported, and neither is the
        // return to 0, which matches the rotation already held.
        monitor.debouncer.updateFromAngle(90, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        monitor.debouncer.updateFromAngle(0, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, heard.size());

        // Held for 600 ms, the turn to 90 is reported, and the encoding rotation comes out as 270
        // rather than 90.
        monitor.debouncer.updateFromAngle(90, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Rotation.Rotation90, monitor.getRotation());
        assertEquals(Rotation.Rotation270, monitor.getEncodingRotation());

        // A change still waiting on its delay is delivered at once when the monitor stops, with no
        // looper time passing, and the encoding rotation for 180 is 180.
        monitor.debouncer.updateFromAngle(180, 10);
        monitor.stop();
        assertEquals("[Rotation0->Rotation90, Rotation90->Rotation180]", heard.toString());
        assertEquals(Rotation.Rotation180, monitor.getEncodingRotation());
        // Keeps the listener strongly reachable until every report has been checked.
        Reference.reachabilityFence(listener);
    }
}
