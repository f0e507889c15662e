package com.garrobex.widget.viewCarousel;

import android.view.View;

/**
 * Moves the carousel for the overlay's controls: next and previous step one page, a dot goes to
 * its page and skip goes to the last page.
 */
class OverlayClickListener implements View.OnClickListener {

    private final ViewCarousel carousel;

    OverlayClickListener(ViewCarousel carousel) {
        this.carousel = carousel;
    }

    @Override
    public void onClick(View view) {
        if (view instanceof DotButton) {
            // A dot's index is a pager position, which scrollToPage takes as it is when smooth.
            carousel.scrollToPage(((DotButton) view).getIndex(), true);
        } else if (view.getId() == CarouselResources.CarouselIds.slidesOverlayButtonNext) {
            carousel.scrollForward();
        } else if (view.getId() == CarouselResources.CarouselIds.slidesOverlayButtonPrevious) {
            carousel.scrollBackward();
        } else if (view.getId() == CarouselResources.CarouselIds.slidesOverlayButtonSkip) {
            carousel.setPage(carousel.getPageCount() - 1);
        }
    }
}
