/*
 * Shows PredefinedAlert objects in an AlertBarView placed in a live activity, with every listener
 * callback recorded as a string in events. The tests check the shown text and background colour. A
 * timer on the main looper must fire a timeout action and then a close. A tap on the button must
 * close with no such action, and a second alert must replace the first.
 */
package com.garrobex.widget.alertview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertBarViewTest {

    /**
     * One entry per callback, in order, so asserting the whole list checks both which callbacks
     * ran and their sequence.
     */
    private final List<String> events = new ArrayList<>();
    private AlertBarView bar;

    private final AlertListener recorder = new AlertListener() {
        @Override
        public void onAlertShown(Alert alert) {
            events.add("shown");
        }

        @Override
        public void onAlertClosed(Alert alert, CloseReason reason) {
            events.add("closed " + reason);
        }

        @Override
        public void onAlertAction(Alert alert, ActionType actionType) {
            events.add("action " + actionType);
        }
    };

    @Before
    public void showBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        bar = new AlertBarView(activity);
        container.addView(bar);
    }

    /**
     * The recorder is attached before setCurrentAlert so that the shown callback fired on display
     * is captured; the timeout is in milliseconds.
     */
    private PredefinedAlert show(long timeoutMs) {
        PredefinedAlert alert = new PredefinedAlert.Builder().setMessage("Hold steady").setTimeout(timeoutMs)
                .setColorScheme(AlertAppearance.COACH_MARK).build();
        alert.addListener(recorder);
        bar.setCurrentAlert(alert);
        return alert;
    }

    private AlertContentLayout content() {
        // The bar's first child is the content layout; its child 0 is the message text and child 1
        // the button the tests tap.
        return (AlertContentLayout) bar.getChildAt(0);
    }

    @Test
    public void timedAlertShowsItsMessageInItsAppearanceThenTimesOutAndCloses() {
        PredefinedAlert alert = show(3000);

        assertEquals(alert, bar.getCurrentAlert());
        assertEquals("Hold steady", ((TextView) content().getChildAt(0)).getText().toString());
        // COACH_MARK is expected to paint the content background with the sky_blue colour
        // resource.
        assertEquals(bar.getContext().getColor(R.color.sky_blue), ((ColorDrawable) content().getBackground()).getColor());
        assertEquals(List.of("shown"), events);

        // Advancing the main looper by 5 s runs past the 3000 ms timeout; the 60000 ms alerts in
        // other tests are never advanced that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(List.of("shown", "action BUTTON_TIMEOUT", "closed DISMISSED"), events);
        assertNull(bar.getCurrentAlert());
        assertEquals(0, bar.getChildCount());
    }

    @Test
    public void tappingTheButtonDismissesWithoutATimeoutAction() {
        show(60000);

        content().getChildAt(1).performClick();

        // A tap yields only the close callback, with no BUTTON_TIMEOUT action before it.
        assertEquals(List.of("shown", "closed DISMISSED"), events);
        assertNull(bar.getCurrentAlert());
    }

    @Test
    public void aNewAlertReplacesTheShownOne() {
        show(60000);

        show(30000);

        // Showing a second alert closes the first with REPLACED before the new one reports shown.
        assertEquals(List.of("shown", "closed REPLACED", "shown"), events);
    }
}
