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

import java.util.ArrayList;
import java.util.List;

/**
 * The peek view's share/edit/delete buttons: a finger released over a shown button fires its
 * action, and only while peek preview is enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class PeekPreviewButtonsTest {

    private final List<String> actions = new ArrayList<>();
    private PeekPreviewButtons buttons;

    @Before
    public void inflate() {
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
        drag(delete, MotionEvent.ACTION_UP);

        assertEquals(List.of("delete"), actions);
    }

    @Test
    public void withPeekPreviewDisabledNothingIsShownOrFired() {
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
