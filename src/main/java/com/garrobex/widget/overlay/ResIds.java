/*
 * Re-exports the library's dimension and color resource ids from R as plain int constants, grouped
 * by resource type in nested holder classes.
 */
package com.garrobex.widget.overlay;

/**
 * Resource ids needed by the library.
 */
public final class ResIds
{
    /**
     * These are resource ids, not sizes; callers turn them into pixels at runtime through
     * Resources.getDimension.
     */
    public static final class Dimen
    {
        /**
         * Padding ids for the four sides of the callout.
         */
        public static final int callout_bottom_padding       = R.dimen.callout_bottom_padding;
        public static final int callout_left_padding         = R.dimen.callout_left_padding;
        public static final int callout_right_padding        = R.dimen.callout_right_padding;
        public static final int callout_top_padding          = R.dimen.callout_top_padding;
        /**
         * The button margins are read by OverlayView when it places the dismiss button.
         */
        public static final int overlay_button_bottom_margin = R.dimen.overlay_button_bottom_margin;
        /**
         * OverlayView passes this as the right margin of the dismiss button, after truncating the
         * float dimension to whole pixels.
         */
        public static final int overlay_button_right_margin  = R.dimen.overlay_button_right_margin;
    }

    /**
     * Color resource ids; each must be resolved through Resources before it can be used as an ARGB
     * color value.
     */
    public static final class Color2 {
        public static final int base_dark            = R.color.base_dark;
        public static final int font_bright_primary  = R.color.font_bright_primary;
        public static final int font_bright_secondary= R.color.font_bright_secondary;
        public static final int font_bright_tertiary = R.color.font_bright_tertiary;
        public static final int font_dark_primary    = R.color.font_dark_primary;
        public static final int font_dark_secondary  = R.color.font_dark_secondary;
        public static final int font_dark_tertiary   = R.color.font_dark_tertiary;
        public static final int hyper_red            = R.color.hyper_red;
        public static final int primary_green        = R.color.primary_green;
        public static final int sky_blue             = R.color.sky_blue;
        public static final int sulphur_yellow       = R.color.sulphur_yellow;
    };
};
