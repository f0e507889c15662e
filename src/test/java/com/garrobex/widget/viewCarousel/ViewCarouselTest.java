/*
 * Puts a ViewCarousel with three TextView pages from an ArrayAdapter into an activity and drives
 * it through overlay controls found by id. The tests check page count and current page, and which
 * of the previous, next and ok buttons show on the first and last pages. They also check that
 * there is one dot per page. Tapping a dot must select its page and update the dots' content
 * descriptions.
 */
package com.garrobex.widget.viewCarousel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewCarouselTest {

    private ViewCarousel carousel;

    @Before
    public void showThreePages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        carousel = new ViewCarousel(activity);
        activity.setContentView(carousel);
        ArrayAdapter<View> pages = new ArrayAdapter<>(activity, 0);
        for (String text : new String[]{"intro", "location", "modes"}) {
            TextView page = new TextView(activity);
            page.setText(text);
            pages.add(page);
        }
        carousel.setAdapter(pages);
        carousel.setOverlayOptions(15);
    }

    private int visibility(int id) {
        return carousel.findViewById(id).getVisibility();
    }

    @Test
    public void nextAndPreviousPageThroughAndTheLastPageOffersOk() {
        assertEquals(3, carousel.getPageCount());
        assertEquals(0, carousel.getCurrentPage());
        // On the first page previous is INVISIBLE, keeping its space, while ok is GONE; the dots
        // container holds one child per page, 3.
        assertEquals(View.INVISIBLE, visibility(R.id.slidesOverlayButtonPrevious));
        assertEquals(View.GONE, visibility(R.id.slidesOverlayButtonOkGotIt));
        assertEquals(3, ((LinearLayout) carousel.findViewById(R.id.slidesOverlayDots)).getChildCount());

        carousel.findViewById(R.id.slidesOverlayButtonNext).performClick();
        carousel.findViewById(R.id.slidesOverlayButtonNext).performClick();

        // Two taps on next from page 0 reach the last page, index 2, where next is GONE, ok is
        // shown in its place, and previous is VISIBLE.
        assertEquals(2, carousel.getCurrentPage());
        assertEquals(View.GONE, visibility(R.id.slidesOverlayButtonNext));
        assertEquals(View.VISIBLE, visibility(R.id.slidesOverlayButtonOkGotIt));
        assertEquals(View.VISIBLE, visibility(R.id.slidesOverlayButtonPrevious));

        carousel.findViewById(R.id.slidesOverlayButtonPrevious).performClick();

        // Previous from index 2 steps back one, to index 1.
        assertEquals(1, carousel.getCurrentPage());
    }

    @Test
    public void aDotGoesToItsPageAndIsMarkedSelected() {
        LinearLayout dots = carousel.findViewById(R.id.slidesOverlayDots);

        // Tapping the third dot jumps straight to index 2; descriptions count pages from 1, the
        // selected dot adds ", shown", and the unselected first dot reads just "Page 1".
        dots.getChildAt(2).performClick();

        assertEquals(2, carousel.getCurrentPage());
        assertEquals("Page 3, shown", dots.getChildAt(2).getContentDescription().toString());
        assertEquals("Page 1", dots.getChildAt(0).getContentDescription().toString());
    }
}
