/*
 * Relays each page-change callback from the pager to the carousel's listeners. The ViewPager.f
 * listeners are called first and get raw pager positions. The CarouselListener listeners are
 * called next and get pages mapped by toPage. On a selection the carousel's overlay is then
 * refreshed and the carousel is notified of the mapped page, so both run after every listener has
 * seen the change.
 */
package com.garrobex.widget.viewCarousel;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Hands the pager's page changes on to the carousel's pager listeners and carousel listeners,
 * which get pages rather than pager positions, and keeps the overlay's buttons and dots current.
 */
class PageChangeHandler implements ViewPager.f {

    private final ViewCarousel carousel;

    PageChangeHandler(ViewCarousel carousel) {
        this.carousel = carousel;
    }

    /**
     * Mirrors the position when the default locale lays out right to left, so with 5 pages
     * position 0 becomes page 4 and position 4 becomes page 0; otherwise the position is the page.
     * The locale is read on every call, so a locale change applies at once.
     */
    private int toPage(int position) {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
                ? carousel.getPageCount() - position - 1 : position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for (ViewPager.f listener : carousel.getOnPageChangeListeners()) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        for (ViewCarousel.CarouselListener listener : carousel.getmViewCarouselListeners()) {
            // Only the position is mapped; the offset and pixel offset are passed on unchanged.
            listener.onScrolled(toPage(position), positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (ViewPager.f listener : carousel.getOnPageChangeListeners()) {
            listener.onPageSelected(position);
        }
        for (ViewCarousel.CarouselListener listener : carousel.getmViewCarouselListeners()) {
            listener.onPageSelected(toPage(position));
        }
        // Runs after all listeners, so the overlay and the carousel's own notice see the selection
        // last.
        carousel.refreshOverlay();
        carousel.notifyPageSelected(toPage(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.f listener : carousel.getOnPageChangeListeners()) {
            listener.onPageScrollStateChanged(state);
        }
        for (ViewCarousel.CarouselListener listener : carousel.getmViewCarouselListeners()) {
            listener.onScrollStateChanged(state);
        }
    }
}
