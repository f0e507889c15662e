/*
 * Shows a bar of next, previous, ok and skip buttons above a row of DotButton indicators.
 * setDisplayOptions takes a bit mask of the controls allowed to appear. updateButtons, given the
 * current position and item count, then shows or hides each allowed control at the first and last
 * positions, mirrored for right-to-left locales. It then calls updateDots, which grows or trims
 * the dot row to the count and highlights the current dot. The field index carries the selected
 * position from one call to the next, so the previously highlighted dot can be reset. Dots get
 * whatever click listener is set at the moment they are built, so setListener must run before the
 * first updateButtons for every dot to get it.
 */
package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An internal view used to display some dots to indicate how many icons are in the carousel,
 * some buttons to walk inside the carousel list and the button to hide the carousel.
 */

public class ViewCarouselOverlay extends LinearLayout {

    /**
     * These views are looked up by id in initViews, and every other method assumes they were
     * found.
     */
    private ImageButton nextButton;
    private ImageButton previousButton;
    private TextView okButton;
    private TextView skipButton;
    private LinearLayout dotsContainer;
    /**
     * Set by setDisplayOptions. When a flag is false, updateButtons leaves that control's
     * visibility as it is, except skip, which it sets GONE; a false showDots makes updateDots
     * remove all dots.
     */
    private boolean showNextButton;
    private boolean showDots;
    private boolean showPreviousButton;
    private boolean showOkButton;
    private boolean showSkipButton;
    private int index = 0; // index of the currently selected dot
    private OverlayClickListener listener;
    /**
     * Ids generated for the dots, kept in the same order as the children of dotsContainer.
     */
    private ArrayList<Integer> dotIds;

    /**
     * Each constructor ends in initViews, so the children and flags are ready before any setter
     * runs.
     */
    public ViewCarouselOverlay(Context context) {
        super(context);
        initViews(context);
    }

    public ViewCarouselOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ViewCarouselOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewCarouselOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Initialize internal view
     * @param context
     */
    private void initViews(Context context) {
        // The layout is inflated with no parent, so the layout attributes on its root are not
        // applied and addView gives it default params.
        addView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                CarouselResources.CarouselLayouts.view_carousel_overlay, null));
        dotIds = new ArrayList<>();

        nextButton = (ImageButton) findViewById(CarouselResources.CarouselIds.slidesOverlayButtonNext);
        previousButton = (ImageButton) findViewById(CarouselResources.CarouselIds.slidesOverlayButtonPrevious);
        okButton = (TextView) findViewById(CarouselResources.CarouselIds.slidesOverlayButtonOkGotIt);
        dotsContainer = (LinearLayout) findViewById(CarouselResources.CarouselIds.slidesOverlayDots);
        skipButton = (TextView) findViewById(CarouselResources.CarouselIds.slidesOverlayButtonSkip);
        // Stays null until setListener. Dots built before then get no click listener.
        listener = null;

        showDots = true;
        showNextButton = true;
        showPreviousButton = true;
        showOkButton = true;
        showSkipButton = true;

        // In right-to-left locales the arrow images are swapped, so next points left and previous
        // points right.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            nextButton.setImageDrawable(getResources().getDrawable(CarouselResources.CarouselDrawables.view_carousel_left));
            previousButton.setImageDrawable(getResources().getDrawable(CarouselResources.CarouselDrawables.view_carousel_right));
        }

        // Ripple backgrounds are set only from Lollipop on. Older versions get a transparent
        // background instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nextButton.setBackgroundResource(CarouselResources.CarouselDrawables.view_carousel_ripple);
            previousButton.setBackgroundResource(CarouselResources.CarouselDrawables.view_carousel_ripple);
            okButton.setBackgroundResource(CarouselResources.CarouselDrawables.view_carousel_ripple);
            skipButton.setBackgroundResource(CarouselResources.CarouselDrawables.view_carousel_ripple);
        }
        else {
            nextButton.setBackgroundColor(Color.TRANSPARENT);
            previousButton.setBackgroundColor(Color.TRANSPARENT);
            okButton.setBackgroundColor(Color.TRANSPARENT);
            skipButton.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Set the OnClickListener of the different views included
     * @param listener  the listener for the clickable views
     */
    public void setListener(OverlayClickListener listener) {
        this.listener = listener;
        nextButton.setOnClickListener(this.listener);
        previousButton.setOnClickListener(this.listener);
        okButton.setOnClickListener(this.listener);
        skipButton.setOnClickListener(this.listener);
    }

    /**
     * Set the padding in pixels
     * @param padding   a padding in pixels
     */
    public void setPadding(int padding) {
        // Changes only the left and right padding and keeps the current top and bottom.
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    /**
     * Set the padding in dp
     * @param paddingDp   a padding in dp
     */
    public void setPaddingDp(int paddingDp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 is 4.5 + 0.5 = 5 px, and 10 dp at density 1.5 is 15.5 px, truncated to 15.
        int paddingPx = (int) (paddingDp * scale + 0.5f);
        setPadding(paddingPx);
    }

    /**
     * Sets the visibility of the different views of the overlay
     * @param displayOptions    bitwise combination of 1 (previous), 2 (next), 4 (dots), 8 (ok) and 16 (skip)
     */
    public void setDisplayOptions(int displayOptions) {
        // A negative mask is treated as 0, which turns every option off. For example, 12 (4 | 8)
        // allows the dots and ok. Next, previous and dots change visibility at once; ok and skip
        // are only recorded and take effect at the next updateButtons.
        if (displayOptions < 0) {
            displayOptions = 0;
        }

        if ((displayOptions & 2) == 2) {
            showNextButton = true;
            nextButton.setVisibility(View.VISIBLE);
        }
        else {
            showNextButton = false;
            nextButton.setVisibility(View.INVISIBLE);
        }

        if ((displayOptions & 8) == 8) {
            showOkButton = true;
        }
        else {
            showOkButton = false;
        }

        if ((displayOptions & 16) == 16) {
            showSkipButton = true;
        }
        else {
            showSkipButton = false;
        }

        if ((displayOptions & 1) == 1) {
            showPreviousButton = true;
            previousButton.setVisibility(View.VISIBLE);
        }
        else {
            showPreviousButton = false;
            previousButton.setVisibility(View.INVISIBLE);
        }

        if ((displayOptions & 4) == 4) {
            showDots = true;
            dotsContainer.setVisibility(View.VISIBLE);
        }
        else {
            showDots = false;
            dotsContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Modify the views of the overlay depending on what is displayed in the carousel
     * @param current   index of the displayed item
     * @param max   total number of items in the carousel
     */
    /* package */ void updateButtons(int current, int max) {
        // This rejects only current above max or a negative max. current equal to max still
        // updates the buttons, but updateDots then returns without touching the dots.
        if (max < current || max < 0) {
            return;
        }

        // In left-to-right order, next is GONE and ok VISIBLE on the last item, and previous is
        // INVISIBLE on the first. With max 3: current 0 shows next, hides ok and blanks previous;
        // current 2 hides next and shows ok.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            if (showNextButton) {
                if (current >= max - 1) {
                    nextButton.setVisibility(GONE);
                } else {
                    nextButton.setVisibility(VISIBLE);
                }
            }
            if (showOkButton) {
                if (current >= max - 1) {
                    okButton.setVisibility(VISIBLE);
                } else {
                    okButton.setVisibility(GONE);
                }
            }
            if (showPreviousButton) {
                if (current == 0) {
                    previousButton.setVisibility(INVISIBLE);
                } else {
                    previousButton.setVisibility(VISIBLE);
                }
            }
        }
        else {
            // The right-to-left branch mirrors this, so the end is at current 0: there next is
            // GONE and ok VISIBLE, and previous is blanked at max - 1. Previous uses INVISIBLE and
            // keeps its space, while next and ok use GONE and collapse.
            if (showNextButton) {
                if (current > 0) {
                    nextButton.setVisibility(VISIBLE);
                } else {
                    nextButton.setVisibility(GONE);
                }
            }

            if (showOkButton) {
                if (current == 0) {
                    okButton.setVisibility(VISIBLE);
                } else {
                    okButton.setVisibility(GONE);
                }
            }

            if (showPreviousButton) {
                if (current >= max - 1) {
                    previousButton.setVisibility(INVISIBLE);
                } else {
                    previousButton.setVisibility(VISIBLE);
                }
            }
        }

        // Skip does not depend on the position; only its display flag matters.
        if (showSkipButton) {
            skipButton.setVisibility(VISIBLE);
        }
        else {
            skipButton.setVisibility(GONE);
        }

        updateDots(current, max);
    }

    /**
     * Update the dots and the dot selected
     * @param current   index of the displayed item
     * @param max   total number of items in the carousel
     */
    void updateDots(int current, int max) {
        // Rejects current at or above max. A negative current passes, and the index >= 0 checks
        // below keep it from touching any dot.
        if (current >= max || max < 0) {
            return;
        }
        // index is updated before the showDots check, so the selection is still tracked while the
        // dots are hidden.
        int oldIndex = index;
        index = current;

        if (!showDots) {
            if (dotsContainer.getChildCount() != 0) {
                // The dots are removed rather than just hidden. They are rebuilt the next time
                // dots are shown and updateDots runs.
                dotsContainer.removeAllViews();
                dotIds.clear();
            }
            return;
        }

        // Clearing the dots left if the max is inferior to the number of dots
        while (dotsContainer.getChildCount() > max) {
            // In left-to-right order the surplus dots sit at the end. In right-to-left they sit at
            // the start, because new dots are inserted at position 0.
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                dotsContainer.removeViewAt(dotsContainer.getChildCount()-1);
                // After removeViewAt, the child count equals the removed position. Because
                // getChildCount returns an int, this calls remove by position, so the matching id
                // goes.
                dotIds.remove(dotsContainer.getChildCount());
            }
            else {
                dotsContainer.removeViewAt(0);
                dotIds.remove(0);
            }
        }

        // Adding the dots if the maximum is superior to the number of dots
        while (dotsContainer.getChildCount() < max) {
            DotButton dot = new DotButton(getContext());
            dot.setImageDrawable(getResources().getDrawable(CarouselResources.CarouselDrawables.view_carousel_dot));
            Integer dotId = generateViewId();
            dotIds.add(dotId);
            dot.setId(dotId);
            // The index is the child count before adding, so the dots are numbered 0 upwards. In
            // left-to-right order, child i holds index i. In right-to-left order each new dot is
            // inserted at 0; with max 3 the children hold indices 2, 1, 0.
            dot.setIndex(dotsContainer.getChildCount());
            dot.setOnClickListener(listener);
            // The description uses a 1-based number, so the dot with index 0 is announced as 1.
            dot.setContentDescription(getResources().getString(CarouselResources.CarouselStrings.view_carousel_button_description, dot.getIndex()+1));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dot.setBackgroundResource(CarouselResources.CarouselDrawables.view_carousel_ripple);
            }
            else {
                dot.setBackgroundColor(Color.TRANSPARENT);
            }
            int horizontalPadding = getResources().getDimensionPixelOffset(CarouselResources.CarouselDimens.view_carousel_overlay_horizontal_spacing);
            int verticalPadding = getResources().getDimensionPixelOffset(CarouselResources.CarouselDimens.view_carousel_overlay_vertical_spacing);
            dot.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                dotsContainer.addView(dot);
            }
            else {
                dotsContainer.addView(dot, 0);
            }
        }

        // Selecting the good dot
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            // oldIndex < max skips an old dot that was just trimmed away. For example, old index 4
            // with a new max of 3 has no dot left to reset. index >= 0 keeps getChildAt away from
            // -1.
            if (oldIndex < max && oldIndex >= 0) {
                DotButton oldDot = (DotButton) dotsContainer.getChildAt(oldIndex);
                oldDot.setImageResource(CarouselResources.CarouselDrawables.view_carousel_dot);
                oldDot.setContentDescription(getResources().getString(CarouselResources.CarouselStrings.view_carousel_button_description, oldIndex+1));
            }
            if (index >= 0) {
                DotButton newDot = (DotButton) dotsContainer.getChildAt(index);
                newDot.setImageResource(CarouselResources.CarouselDrawables.view_carousel_selected_dot);
                newDot.setContentDescription(getResources().getString(CarouselResources.CarouselStrings.view_carousel_button_description_selected, index+1));
            }
        }
        else {
            if (oldIndex < max && oldIndex >= 0) {
                // Mirrors the position for the reversed right-to-left order. With 3 dots, index 0
                // is child 2, matching the order the dots were built in.
                DotButton oldDot = (DotButton) dotsContainer.getChildAt(dotsContainer.getChildCount() - oldIndex - 1);
                oldDot.setImageResource(CarouselResources.CarouselDrawables.view_carousel_dot);
                oldDot.setContentDescription(getResources().getString(CarouselResources.CarouselStrings.view_carousel_button_description, oldIndex+1));
            }
            if (index >= 0) {
                DotButton newDot = (DotButton) dotsContainer.getChildAt(dotsContainer.getChildCount() - index - 1);
                newDot.setImageResource(CarouselResources.CarouselDrawables.view_carousel_selected_dot);
                newDot.setContentDescription(getResources().getString(CarouselResources.CarouselStrings.view_carousel_button_description_selected, index+1));
            }
        }

    }

    /**
     * The last position passed to updateDots, recorded even while the dots are hidden.
     */
    int getIndex() {
        return index;
    }

    /**
     * Counts the dot children. This is 0 while dots are hidden, whatever the item count.
     */
    int getMax() {
        return dotsContainer.getChildCount();
    }
}
