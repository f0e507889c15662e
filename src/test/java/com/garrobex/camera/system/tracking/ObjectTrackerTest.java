/*
 * Feeds ObjectTracker one face rectangle per update and records each collection it hands its
 * listener. A new face is reported as an empty list at first, and as shown once it has been
 * tracked past 300 ms. A rectangle that overlaps the tracked one keeps the earlier index. A
 * distant rectangle replaces the old face only after it too has lasted past 300 ms.
 */
package com.garrobex.camera.system.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.garrobex.camera.system.model.FocusArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A face shows once it stays 300 ms, keeps its index while it moves, and is gone 300 ms after it is lost. */
@RunWith(RobolectricTestRunner.class)
public class ObjectTrackerTest {
    /**
     * Copies of every collection the listener receives, oldest first, so lastShown reads the
     * latest report.
     */
    private final List<List<FocusArea>> shown = new ArrayList<>();

    /**
     * A 100 by 100 box at rows 100..200 with the given left edge: face(100) and face(120) overlap
     * by 80 px, while face(900) overlaps neither.
     */
    private static FocusArea face(int left) {
        return new FocusArea(new Rect(left, 100, left + 100, 200));
    }

    private void update(ObjectTracker tracker, FocusArea face) {
        Collection<FocusArea> faces = new ArrayList<>();
        faces.add(face);
        tracker.updateObjects(faces);
    }

    private List<FocusArea> lastShown() {
        return shown.get(shown.size() - 1);
    }

    @Test
    public void aFaceArrivesIsFollowedAndLeaves() throws Exception {
        ObjectTracker tracker = new ObjectTracker();
        tracker.addListener(new TrackedObjectsListener() {
            @Override
            public void onTrackedObjects(Collection<FocusArea> trackedObjects) {
                shown.add(new ArrayList<>(trackedObjects));
            }

            @Override
            public void onLockChanged(boolean locked) {
            }
        });
        FocusArea arriving = face(100);
        update(tracker, arriving);
        assertTrue(lastShown().isEmpty());

        // Real sleep of 320 ms, 20 ms past the 300 ms the class comment gives, before the same
        // face is reported 20 px to the right.
        Thread.sleep(320);
        FocusArea moved = face(120);
        update(tracker, moved);
        assertEquals(1, lastShown().size());
        assertEquals(moved, lastShown().get(0));
        assertEquals(arriving.getIndex(), moved.getIndex());

        FocusArea other = face(900);
        // The far face's first update still reports the moved face, so one update from a new
        // rectangle does not replace the tracked one.
        update(tracker, other);
        assertEquals(moved, lastShown().get(0));
        Thread.sleep(320);
        FocusArea otherAgain = face(900);
        update(tracker, otherAgain);
        assertEquals(1, lastShown().size());
        assertEquals(otherAgain, lastShown().get(0));
        assertNotEquals(arriving.getIndex(), otherAgain.getIndex());
    }
}
