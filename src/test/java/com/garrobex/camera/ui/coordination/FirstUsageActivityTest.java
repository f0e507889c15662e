/*
 * Exercises the first-usage introduction under Robolectric by building the activity and finding
 * its check boxes by their visible text. The tests then click through the carousel pages and read
 * the results back from the application's shared preferences. A recursive search of the view tree
 * locates each check box, so a test needs no ids for it. The carousel has four pages by default,
 * and a fifth when a removable, mounted card is set up before the activity is built.
 */
package com.garrobex.camera.ui.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.garrobex.camera.R;
import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.widget.viewCarousel.ViewCarousel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = CameraApplication.class)
public class FirstUsageActivityTest {

    /** The check box of the page whose check box shows this text. */
    private static CheckBox checkBox(View view, String text) {
        // A match needs the exact text: the label is compared in full through toString(), so a
        // differing case or an extra space finds nothing.
        if (view instanceof CheckBox && text.equals(((CheckBox) view).getText().toString())) {
            return (CheckBox) view;
        }
        // The search is depth-first with children in index order, and the first match wins if two
        // boxes share a label.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = checkBox(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no match, and the callers use the result directly, so a missing label fails
        // the test with a NullPointerException.
        return null;
    }

    @Test
    public void pagesThroughStoresTheChoicesAndFinishes() {
        FirstUsageActivity activity = Robolectric.buildActivity(FirstUsageActivity.class).setup().get();
        ViewCarousel carousel = activity.findViewById(R.id.carousel_intro);
        assertEquals(4, carousel.getPageCount());

        checkBox(carousel, activity.getString(R.string.first_usage_enable_geo)).setChecked(true);
        // The loop clicks Next one time fewer than the page count: with 4 pages that is 3 clicks,
        // which moves from the first page to the last.
        for (int page = 1; page < carousel.getPageCount(); page++) {
            carousel.findViewById(R.id.slidesOverlayButtonNext).performClick();
        }
        // The pro mode choice is clicked before OK, so it is already made when the activity
        // finishes.
        activity.findViewById(R.id.first_usage_pro_mode_view).performClick();
        carousel.findViewById(R.id.slidesOverlayButtonOkGotIt).performClick();

        // The -1 defaults make an unwritten key show up as -1 in a failed assertion.
        SharedPreferences settings = ((CameraApplication) activity.getApplication()).getPreferences();
        assertEquals(ToggleMode.ON.getValue(), settings.getInt("GEOLOCATION", -1));
        assertEquals(CameraMode.Pro.getValue(), settings.getInt("ADVANCED_MODE", -1));
        // The activity reports RESULT_FIRST_USER, not RESULT_OK.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMountedRemovableCardAddsTheSdCardPage() {
        // The storage state is set before the activity is built, because the page count is read
        // straight after setup().
        File card = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);

        FirstUsageActivity activity = Robolectric.buildActivity(FirstUsageActivity.class).setup().get();
        ViewCarousel carousel = activity.findViewById(R.id.carousel_intro);
        assertEquals(5, carousel.getPageCount());
        // Only checking the box comes before the read; no Next or OK click is needed for the
        // SDCARD value to be stored.
        checkBox(carousel, activity.getString(R.string.first_usage_enable_sd)).setChecked(true);

        SharedPreferences settings = ((CameraApplication) activity.getApplication()).getPreferences();
        assertEquals(ToggleMode.ON.getValue(), settings.getInt("SDCARD", -1));
    }
}
