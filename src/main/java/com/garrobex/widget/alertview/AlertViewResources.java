/*
 * Re-exposes the identifiers that the generated R class holds for this package as constants,
 * grouped into drawables, styles and styleable attributes, so widget code can read them from one
 * place. Each value is copied from R when its nested class is initialized.
 */
package com.garrobex.widget.alertview;

public final class AlertViewResources {
    // Separately lists all the resources needed for this widget
    public static final class DrawableResources {
        public static final int ic_close_grey600_24dp = R.drawable.ic_close_grey600_24dp;
    }

    /**
     * Style resource ids. R turns the dots of an XML style name into underscores, so
     * AlertView_AlertAppearance_Attention names the style written with dots in XML.
     */
    public static final class Style {
        public static final int AlertView = R.style.AlertView;
        public static final int AlertView_AlertAppearance = R.style.AlertView_AlertAppearance;
        public static final int AlertView_AlertAppearance_Attention = R.style.AlertView_AlertAppearance_Attention;
        public static final int AlertView_AlertAppearance_Coachmark = R.style.AlertView_AlertAppearance_Coachmark;
        public static final int AlertView_AlertAppearance_Confirmation = R.style.AlertView_AlertAppearance_Confirmation;
        public static final int AlertView_AlertAppearance_Default = R.style.AlertView_AlertAppearance_Default;
        public static final int AlertView_AlertAppearance_HighPriority = R.style.AlertView_AlertAppearance_HighPriority;
        public static final int AlertView_AlertAppearance_IFTTT = R.style.AlertView_AlertAppearance_IFTTT;
        public static final int AlertView_AlertAppearance_SnackBar = R.style.AlertView_AlertAppearance_SnackBar;
        public static final int FontColors = R.style.FontColors;
        public static final int FontColors_Bright = R.style.FontColors_Bright;
        public static final int FontColors_Dark = R.style.FontColors_Dark;
        public static final int SnackBar = R.style.SnackBar;
        public static final int SnackBar_Default = R.style.SnackBar_Default;
    }

    /**
     * The int arrays are attribute-id lists to pass to obtainStyledAttributes. Each int constant
     * is the position of one attribute in the array whose name it starts with, and so is its index
     * in the TypedArray returned for that array.
     */
    public static final class Styleable {
        public static final int[] AlertAppearance = R.styleable.AlertAppearance;
        public static final int[] AlertView = R.styleable.AlertView;
        public static final int[] FontColors = R.styleable.FontColors;
        public static final int[] SnackBarView = R.styleable.SnackBarView;

        /**
         * For example, AlertAppearance_backgroundColor only selects the right value in a
         * TypedArray obtained with the AlertAppearance array, not with AlertView or FontColors.
         */
        public static final int AlertAppearance_backgroundColor = R.styleable.AlertAppearance_backgroundColor;
        public static final int AlertAppearance_fontColors = R.styleable.AlertAppearance_fontColors;

        public static final int SnackBarView_snackBarAppearance = R.styleable.SnackBarView_snackBarAppearance;

        public static final int FontColors_primaryFontColor = R.styleable.FontColors_primaryFontColor;
        public static final int FontColors_secondaryFontColor = R.styleable.FontColors_secondaryFontColor;
        public static final int FontColors_tertiaryFontColor = R.styleable.FontColors_tertiaryFontColor;
        public static final int FontColors_themedFontColor = R.styleable.FontColors_themedFontColor;

        /**
         * These are indices into the AlertView array. They are valid only for a TypedArray
         * obtained with R.styleable.AlertView.
         */
        public static final int AlertView_attentionAppearance = R.styleable.AlertView_attentionAppearance;
        public static final int AlertView_closedColor = R.styleable.AlertView_closedColor;
        public static final int AlertView_closedHeight = R.styleable.AlertView_closedHeight;
        public static final int AlertView_coachmarkAppearance = R.styleable.AlertView_coachmarkAppearance;
        public static final int AlertView_confirmAppearance = R.styleable.AlertView_confirmAppearance;
        public static final int AlertView_defaultAppearance = R.styleable.AlertView_defaultAppearance;
        public static final int AlertView_highPrioAppearance = R.styleable.AlertView_highPrioAppearance;
        public static final int AlertView_iftttAppearance = R.styleable.AlertView_iftttAppearance;
    }

}
