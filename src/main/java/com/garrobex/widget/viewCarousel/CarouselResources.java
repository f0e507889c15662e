/*
 * Collects the resource ids the carousel uses into nested holder classes grouped by resource type.
 * Each constant is copied directly from the app's R class, so the rest of the carousel refers to
 * these names rather than to R.
 */
package com.garrobex.widget.viewCarousel;

import com.garrobex.camera.R;

/**
 * Resource ids needed by the carousel. They live in the app's resource set, so an app can look up
 * the carousel's views (such as the OK button) by the same ids.
 */
final class CarouselResources {

    /**
     * Layout resource ids, meant for a LayoutInflater rather than for use as views themselves.
     */
    static final class CarouselLayouts {
        static final int view_carousel_layout = R.layout.view_carousel_layout;
        static final int view_carousel_overlay = R.layout.view_carousel_overlay;
    }

    /**
     * View ids for the pager, its overlay and the overlay's buttons and dots.
     */
    static final class CarouselIds {
        static final int slides_pager = R.id.slides_pager;
        static final int slides_overlay = R.id.slides_overlay;
        static final int slidesOverlayButtonNext = R.id.slidesOverlayButtonNext;
        static final int slidesOverlayButtonPrevious = R.id.slidesOverlayButtonPrevious;
        static final int slidesOverlayButtonOkGotIt = R.id.slidesOverlayButtonOkGotIt;
        static final int slidesOverlayDots = R.id.slidesOverlayDots;
        static final int slidesOverlayButtonSkip = R.id.slidesOverlayButtonSkip;
    }

    /**
     * These are dimension resource ids, not pixel sizes; they must be resolved through Resources
     * before use.
     */
    static final class CarouselDimens {
        static final int view_carousel_overlay_padding = R.dimen.view_carousel_overlay_padding;
        static final int view_carousel_overlay_horizontal_spacing = R.dimen.view_carousel_overlay_horizontal_spacing;
        static final int view_carousel_overlay_vertical_spacing = R.dimen.view_carousel_overlay_vertical_spacing;
    }

    /**
     * Drawable resource ids, each resolved through a Context when an image or background is set.
     */
    static final class CarouselDrawables {
        static final int view_carousel_left = R.drawable.view_carousel_left;
        static final int view_carousel_right = R.drawable.view_carousel_right;
        static final int view_carousel_ripple = R.drawable.view_carousel_ripple;
        static final int view_carousel_dot = R.drawable.view_carousel_dot;
        static final int view_carousel_selected_dot = R.drawable.view_carousel_selected_dot;
    }

    /**
     * String resource ids; the text itself comes from the app's string resources.
     */
    static final class CarouselStrings {
        static final int view_carousel_button_description = R.string.view_carousel_button_description;
        static final int view_carousel_button_description_selected = R.string.view_carousel_button_description_selected;
    }
}
