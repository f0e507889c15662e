package com.garrobex.widget.viewCarousel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ViewCarousel is a view that holds a carousel of icons
 */

public class ViewCarousel extends RelativeLayout {

    private final static String VIEW_CAROUSEL_SUPER = "VIEW_CAROUSEL_SUPER";
    private final static String VIEW_CAROUSEL_INDEX = "VIEW_CAROUSEL_INDEX";
    private ViewPager pager;
    private int overlap;
    private int offscreenPageLimit;
    private int margin;
    private PageChangeHandler pageChangeListener;
    private OverlayClickListener clickListener;
    private ViewCarouselOverlay overlay;
    private CarouselAdapter adapter;

    private GestureDetector gestureDetector;
    private GestureHandler gestureListener;
    // List containing listeners on the ViewPager
    private List<ViewPager.f> pageChangeListeners;
    // List containing listeners on the carousel
    private List<CarouselListener> carouselListeners;

    public ViewCarousel(Context context) {
        super(context);
        overlap = 0;
        // overlap, offscreenPageLimit and margin must be assigned before initView, because
        // initView applies them to the pager and the adapter. Every constructor repeats the same
        // defaults.
        offscreenPageLimit = 3;
        margin = 0;

        initView(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlap = 0;
        offscreenPageLimit = 3;
        margin = 0;

        initView(context);
    }

    public ViewCarousel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        overlap = 0;
        offscreenPageLimit = 3;
        margin = 0;

        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewCarousel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        overlap = 0;
        offscreenPageLimit = 3;
        margin = 0;

        initView(context);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The saved index is the raw pager position rather than the logical page from
        // getCurrentPage, and onRestoreInstanceState hands it straight back to setCurrentItem.
        Parcelable superData = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable(VIEW_CAROUSEL_SUPER, superData);
        state.putInt(VIEW_CAROUSEL_INDEX, pager.getCurrentItem());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact Bundle is treated as this view's own state; any other Parcelable goes
        // straight to the superclass.
        if (state.getClass() != Bundle.class) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundledState = (Bundle) state;
        Parcelable parcelledSuper = bundledState.getParcelable(VIEW_CAROUSEL_SUPER);
        super.onRestoreInstanceState(parcelledSuper);

        pager.setCurrentItem(bundledState.getInt(VIEW_CAROUSEL_INDEX, 0));
        refreshOverlay(); // to restore the button status and number of dots
    }

    /**
     * Sets an adapter on the view carousel
     * @param adapter   the adapter you want to use
     */
    public void setAdapter(Adapter adapter) {
        // The CarouselAdapter instance stays the same; only the adapter it wraps is replaced
        // before it is set on the pager.
        this.adapter.setWrappedAdapter(adapter);
        pager.setAdapter(this.adapter);

        // In RTL the first logical page is the pager's last item, so setPage(0) moves the pager
        // there.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            setPage(0);
        }
        overlay.updateButtons(pager.getCurrentItem(), this.adapter.getCount());
    }

    /**
     * Initialize internal view
     * @param context
     */
    private void initView(Context context) {
        // The adapter is created before the pager exists. Its offset is overlap/2 + margin, which
        // is 0 with the constructor defaults.
        adapter = new CarouselAdapter(this);
        adapter.setOffset(overlap/2 + margin);

        // pager is still null at this point, so inflate returns the layout unattached and addView
        // adds it; pager is only looked up afterwards.
        addView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                CarouselResources.CarouselLayouts.view_carousel_layout, pager));
        pager = (ViewPager) findViewById(CarouselResources.CarouselIds.slides_pager);
        pageChangeListener = new PageChangeHandler(this);

        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOffscreenPageLimit(offscreenPageLimit);
        // A negative page margin makes neighbouring pages overlap by overlap pixels.
        pager.setPageMargin(overlap * -1);

        clickListener = new OverlayClickListener(this);

        overlay = (ViewCarouselOverlay) findViewById(CarouselResources.CarouselIds.slides_overlay);
        // The overlay has to be found before its padding and listener are set.
        setOverlayPadding(getResources().getDimensionPixelSize(CarouselResources.CarouselDimens.view_carousel_overlay_padding));
        overlay.setListener(clickListener);
        // dots only
        overlay.setDisplayOptions(4);

        gestureListener = new GestureHandler();
        gestureDetector = new GestureDetector(getContext(), gestureListener);

        pageChangeListeners = new ArrayList<ViewPager.f>();
        carouselListeners = new ArrayList<CarouselListener>();
    }

    /**
     * Scroll to the next page of the view.
     */
    /* package */ void scrollForward() {
        // Pages are mirrored in RTL, so moving forward means decreasing the pager position.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
        else {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Scroll to the previous page of the view.
     */
    /* package */ void scrollBackward() {
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        }
        else {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    /**
     * Scroll to the page number in parameter.
     * @param page  the page you want to scroll to
     */
    public void setPage(int page) {
        scrollToPage(page, false);
    }

    /* package */ void scrollToPage(int page, boolean smoothScroll) {
        // When smoothScroll is set, the page index is used as is, whatever the layout direction
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR || smoothScroll) {
            // Out-of-range pages are clamped to the first or last item. Example with 5 items: -2
            // gives 0 and 7 gives 4.
            if (page < 0) {
                pager.setCurrentItem(0);
            } else if (page >= adapter.getCount()) {
                pager.setCurrentItem(adapter.getCount() - 1);
            } else {
                pager.setCurrentItem(page);
            }
        }
        else {
            // Logical page p maps to pager item count - p - 1, so with 5 items page 1 is item 3. A
            // page below 0 still lands on logical page 0 (item 4), and a page at or above count
            // lands on the logical last page (item 0).
            if (page < 0) {
                pager.setCurrentItem(adapter.getCount() - 1);
            } else if (page >= adapter.getCount()) {
                pager.setCurrentItem(0);
            } else {
                pager.setCurrentItem(adapter.getCount() - page - 1);
            }
        }
    }

    /**
     * Calls onOverlayUpdated, not onPageSelected, on every registered listener in the order they
     * were added.
     */
    public void notifyPageSelected(int position) {
        for (CarouselListener listener : carouselListeners) {
            listener.onOverlayUpdated(position);
        }
    }

    /**
     * Get the number of icons in the carousel
     * @return  the number of icons
     */
    public int getPageCount() {
        return adapter.getCount();
    }

    /**
     * Get the current page (current icon displayed)
     * @return  the index of the current icon
     */
    public int getCurrentPage() {
        // Converts the pager position back to a logical page. With 5 items in RTL, pager item 4 is
        // page 0.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
            return pager.getCurrentItem();
        }
        else {
            return adapter.getCount() - pager.getCurrentItem() - 1;
        }
    }

    /* package */ void refreshOverlay() {
        // Passes the raw pager position; the overlay does its own RTL mirroring.
        overlay.updateButtons(pager.getCurrentItem(), adapter.getCount());
    }

    /* package */ ViewPager getViewPager() {
        return pager;
    }

    /**
     * Set the overlap (in pixels) between two icons
     * @param overlap   the overlap between two icons
     */
    public void setOverlap(int overlap) {
        // Negative values become 0, and the adapter offset uses the clamped value. Example:
        // overlap 40 with margin 10 gives a page margin of -40 and an offset of 30.
        if (overlap < 0) {
            overlap = 0;
        }
        this.overlap = overlap;
        // Set the space between two pages
        pager.setPageMargin(this.overlap * -1);
        if (adapter != null) {
            // Set the margin (in the adapter) to be centered
            adapter.setOffset(overlap/2 + margin);
        }

    }

    /**
     * Set the margin (in pixels) between the edge and the first/last icon
     * @param margin   the margin between the edge and the first/last icon
     */
    public void setMargin(int margin) {
        if (margin < 0) {
            margin = 0;
        }
        this.margin = margin;
        // Reapplies the overlap so the adapter offset picks up the new margin.
        setOverlap(overlap);
    }

    /**
     * Get the margin on the sides
     * @return  the space between the edge and the first/last icon in the list
     */
    public int getMargin() {
        return margin;
    }

    /**
     * Set the options of the overlay (next, previous...)
     * @param options   bitwise combination of 1 (previous), 2 (next), 4 (dots), 8 (ok) and 16 (skip)
     */
    public void setOverlayOptions(int options) {
        // A negative value becomes 0, which hides every optional control. updateButtons then
        // reapplies the visibility that depends on the current position.
        if (options < 0) {
            options = 0;
        }
        overlay.setDisplayOptions(options);
        if (pager != null && adapter != null) {
            overlay.updateButtons(pager.getCurrentItem(), adapter.getCount());
        }
    }

    /**
     * Set the padding of the overlay in pixels
     * @param padding   the padding of the overlay
     */
    public void setOverlayPadding(int padding) {
        overlay.setPadding(padding);
    }

    /**
     * Set the padding of the overlay in dp
     * @param paddingDp   the padding of the overlay in dp
     */
    public void setOverlayPaddingDp(int paddingDp) {
        overlay.setPaddingDp(paddingDp);
    }

    /**
     * Get the overlap between two icons in pixels
     * @return  the overlap between two icons in pixels
     */
    public int getOverlap() {
        return overlap;
    }

    /**
     * @param offscreenPageLimit limit of instances of pages not being displayed that will be save on memory.
     */
    public void setOffscreenPageLimit(int offscreenPageLimit) {
        // Negative limits become 0 before they reach the pager.
        if (offscreenPageLimit < 0) {
            offscreenPageLimit = 0;
        }
        this.offscreenPageLimit = offscreenPageLimit;
        pager.setOffscreenPageLimit(this.offscreenPageLimit);
    }


    /**
     * @return  the limit of instances of pages not being displayed that will be save on memory.
     */
    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motion) {
        // Only touchpad events reach the gesture detector. Gesture codes 3 and 4 scroll forward
        // and backward, and any other code is ignored.
        if (motion.isFromSource(InputDevice.SOURCE_TOUCHPAD)) {
            if (gestureDetector.onTouchEvent(motion)) {
                if (gestureListener.getLastGesture() == 3) {
                    scrollForward();
                } else if (gestureListener.getLastGesture() == 4) {
                    scrollBackward();
                }
            }
        }
        // Every generic motion event is reported as consumed, including those that do not come
        // from a touchpad.
        return true;
    }

    /**
     * Returns the live list, so changes made by callers take effect directly.
     */
    List<ViewPager.f> getOnPageChangeListeners() {
        return pageChangeListeners;
    }

    public void addListener(CarouselListener listener) {
        // There is no duplicate check, so a listener added twice is notified twice.
        carouselListeners.add(listener);
    }
    List<CarouselListener> getmViewCarouselListeners() {
        return carouselListeners;
    }

    public interface CarouselListener {
        void onScrollStateChanged(int state);
        void onScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onOverlayUpdated(int position);
    }
}
