/*
 * Drives PeekPreviewButtons in a Robolectric activity and records every listener callback as a
 * name in one shared list, which each test compares at its end. The setup wires one action
 * listener before each test. Each test then picks the mode with enableHaptics or disableHaptics,
 * sets the peek position and calls preparePeekView, in that order. Only after that does it check a
 * button's visibility or touch it. Touches are built at a button's own placement point and fed to
 * onTouch, or dispatched through the thumbnail frame for swipes.
 */
package com.garrobex.camera.ui.presenters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The peek view's share/edit/delete buttons: a finger released over a shown button fires its
 * action, and only while peek preview is enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class PeekPreviewButtonsTest {

    /**
     * Filled in call order by the listeners, so a duplicate or missing callback shows up as a
     * different list.
     */
    private final List<String> actions = new ArrayList<>();
    private PeekPreviewButtons buttons;

    @Before
    public void inflate() {
        // setup() takes the activity through its creation steps so the buttons get a live context;
        // the third test later gets this same activity back through getContext.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        buttons = new PeekPreviewButtons(activity);
        buttons.setActionListener(new PeekPreviewButtons.ButtonActionListener() {
            @Override
            public void onShareSelected() {
                actions.add("share");
            }

            @Override
            public void onDeleteSelected() {
                actions.add("delete");
            }

            @Override
            public void onEditSelected() {
                actions.add("edit");
            }
        });
    }

    /**
     * Sends one event straight to onTouch at the target's placement coordinates rather than its
     * laid-out bounds, with down time 0 and meta state 0; the event goes back to the shared pool
     * through recycle, since obtain takes it from there.
     */
    private void drag(PeekPreviewButton target, int action) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                target.getPlacementX(), target.getPlacementY(), 0);
        buttons.onTouch(buttons, event);
        event.recycle();
    }

    @Test
    public void releaseOverAShownButtonFiresItsActionOnce() {
        buttons.enableHaptics();
        buttons.setPeekPosition(3);
        buttons.preparePeekView();
        PeekPreviewButton delete = (PeekPreviewButton) buttons.findViewById(com.garrobex.camera.R.id.deleteButton);
        assertEquals(View.VISIBLE, delete.getVisibility());

        drag(delete, MotionEvent.ACTION_MOVE);
        drag(delete, MotionEvent.ACTION_UP);
        // A second release with no move in between; the single "delete" expected below means the
        // two releases fire only one callback.
        drag(delete, MotionEvent.ACTION_UP);

        assertEquals(List.of("delete"), actions);
    }

    @Test
    public void draggingOffTheThumbnailBeforeALongPressReleasesOnce() {
        // Only onSwipeLeft records, under the name "release"; the other three swipe callbacks do
        // nothing.
        buttons.setSwipeListener(new PeekPreviewButtons.PeekSwipeListener() {
            public void onSwipeDown() {}
            public void onSwipeRight() {}
            public void onSwipeUp() {}
            public void onSwipeLeft() {
                actions.add("release");
            }
        });
        buttons.enableHaptics();
        View thumbnail = buttons.findViewById(com.garrobex.camera.R.id.peek_buttons_frame);
        // All four events share this down time, so they form one gesture: x goes 0, 200, 300, then
        // the release at 300. They are sent back to back with no looper idling, so no delayed
        // long-press work gets to run.
        long down = SystemClock.uptimeMillis();
        int[][] steps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}};
        for (int[] step : steps) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), step[0], step[1], 0, 0);
            // Dispatched through the view hierarchy from the frame, not via onTouch as drag does.
            thumbnail.dispatchTouchEvent(event);
            event.recycle();
        }

        assertEquals(List.of("release"), actions);
    }

    @Test
    public void aPeekOpenedRightAfterTheLastClosedKeepsItsButtons() {
        Activity activity = (Activity) buttons.getContext();
        // Unlike the other tests, the buttons are attached to the activity's window, so work the
        // view schedules through its handler runs when the main looper is idled.
        activity.setContentView(buttons);
        buttons.enableHaptics();
        buttons.setPeekPosition(3);
        buttons.preparePeekView();
        buttons.closePeekView();
        buttons.setPeekPosition(3);
        buttons.preparePeekView();
        // Runs a second of main-looper work after the second prepare, so anything left pending by
        // the close runs now; the reopened peek must keep its delete button shown and working.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PeekPreviewButton delete = (PeekPreviewButton) buttons.findViewById(com.garrobex.camera.R.id.deleteButton);

        drag(delete, MotionEvent.ACTION_MOVE);
        drag(delete, MotionEvent.ACTION_UP);

        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(List.of("delete"), actions);
    }

    @Test
    public void withPeekPreviewDisabledNothingIsShownOrFired() {
        // With disableHaptics, share must stay GONE after prepare, and a move and release over its
        // placement point must fire nothing.
        buttons.disableHaptics();
        buttons.setPeekPosition(3);
        buttons.preparePeekView();
        PeekPreviewButton share = (PeekPreviewButton) buttons.findViewById(com.garrobex.camera.R.id.shareButton);

        drag(share, MotionEvent.ACTION_MOVE);
        drag(share, MotionEvent.ACTION_UP);

        assertEquals(View.GONE, share.getVisibility());
        assertEquals(List.of(), actions);
    }
}
