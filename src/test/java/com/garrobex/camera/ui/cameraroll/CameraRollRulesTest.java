/*
 * Checks three rules directly: how CameraRollMetadata fits an item into the screen, how
 * ZoomOverlay keeps a zoomed rectangle on screen, and how HardKeysController turns the delete key
 * into at most one delete per short press.
 */
package com.garrobex.camera.ui.cameraroll;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.KeyEvent;

import com.garrobex.camera.ui.cameraroll.ui.ZoomOverlay;
import com.garrobex.camera.ui.cameraroll.util.CameraRollMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the filmstrip sizes, pans and deletes its items by. */
@RunWith(RobolectricTestRunner.class)
public class CameraRollRulesTest {

    @Test
    public void itemsFitTheScreenInTheirShownOrientation() {
        // 640 by 480 in 320 by 400 scales by 0.5 to 320 by 240; at 90 degrees it shows 480 by 640
        // and scales by 0.625 to 300 by 400; an unknown 0 by 0 size takes the whole box.
        assertEquals(new Point(320, 240), CameraRollMetadata.computeSize(640, 480, 0, 320, 400));
        assertEquals(new Point(300, 400), CameraRollMetadata.computeSize(640, 480, 90, 320, 400));
        assertEquals(new Point(320, 400), CameraRollMetadata.computeSize(0, 0, 0, 320, 400));
    }

    @Test
    public void aZoomedPhotoKeepsTheScreenCoveredAndASmallOneCentred() {
        // A 640 wide rect starting at 30 would leave a gap on the left, so it moves to 0; one
        // ending at 240 moves right by 80 to end at 320; a 200 square is centred at 60 and 100.
        assertEquals(new RectF(0, -50, 640, 430), ZoomOverlay.fitRect(new RectF(30, -50, 670, 430), 320, 400));
        assertEquals(new RectF(-320, -80, 320, 400), ZoomOverlay.fitRect(new RectF(-400, -80, 240, 400), 320, 400));
        assertEquals(new RectF(60, 100, 260, 300), ZoomOverlay.fitRect(new RectF(0, 0, 200, 200), 320, 400));
    }

    @Test
    public void onlyAShortPressOfDeleteDeletes() {
        final int[] deletes = {0};
        HardKeysController keys = new HardKeysController(() -> deletes[0]++);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

        // A long press cancels the delete, while a repeated down before the up still gives a
        // single delete.
        keys.onKeyDown(KeyEvent.KEYCODE_DEL, down);
        keys.onKeyLongPress(KeyEvent.KEYCODE_DEL, down);
        keys.onKeyUp(KeyEvent.KEYCODE_DEL, up);
        assertEquals(0, deletes[0]);

        keys.onKeyDown(KeyEvent.KEYCODE_DEL, down);
        keys.onKeyDown(KeyEvent.KEYCODE_DEL, down);
        keys.onKeyUp(KeyEvent.KEYCODE_DEL, up);
        assertEquals(1, deletes[0]);
    }
}
