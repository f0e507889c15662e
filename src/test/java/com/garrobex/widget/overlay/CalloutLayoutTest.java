/*
 * Sets a CalloutLayout as an activity's content and shows Overlay objects in it. One test finds
 * the Button among the overlay view's children and taps it. It then checks the dismiss reason, the
 * hidden view and that the overlay no longer returns a view. The other shows an overlay with an
 * empty message and expects IllegalStateException. It also checks that the overlay shown before is
 * gone.
 */
package com.garrobex.widget.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalloutLayoutTest {

    private CalloutLayout layout;

    @Before
    public void attachLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new CalloutLayout(activity);
        activity.setContentView(layout);
    }

    @Test
    public void overlayShowsAboveTheContentAndItsButtonDismissesIt() {
        List<DismissListener.DismissReason> reasons = new ArrayList<>();
        Overlay overlay = new Overlay(layout.getContext(), "Exposure", "Slide to brighten the picture");
        overlay.addOnDismissListener(reasons::add);

        layout.showOverlay(overlay);

        OverlayView view = overlay.getView();
        assertSame(overlay, layout.getVisibleOverlay());
        assertSame(layout, view.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());
        Button dismiss = null;
        // The last Button child found is kept; if the view held no Button, dismiss would stay null
        // and the click below would throw.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof Button) {
                dismiss = (Button) view.getChildAt(i);
            }
        }

        dismiss.performClick();

        // Exactly one reason, DISMISS_BUTTON, reaches the listener, so one tap dismisses once.
        assertEquals(List.of(DismissListener.DismissReason.DISMISS_BUTTON), reasons);
        assertEquals(View.GONE, view.getVisibility());
        assertNull(overlay.getView());
    }

    @Test
    public void overlayWithoutMessageIsRefusedAndTheOldOneRemoved() {
        Overlay shown = new Overlay(layout.getContext(), "Focus", "Tap to focus");
        layout.showOverlay(shown);

        // The empty third argument makes showOverlay throw, yet the earlier overlay is already
        // removed and the layout is left with no children.
        assertThrows(IllegalStateException.class,
                () -> layout.showOverlay(new Overlay(layout.getContext(), "Focus", "")));

        assertNull(layout.getVisibleOverlay());
        assertEquals(0, layout.getChildCount());
    }
}
