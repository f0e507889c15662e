package com.garrobex.widget.overlay;

/**
 * A DismissListener is for events related to the dismissal of {@link Overlay} instances. e.g. you can implement
 * a DismissListener to respond to the user dismissal of an Overlay instance.
 */
public interface DismissListener {
    /**
     * Overlays can be dismissed for different reasons. Each of these is represented in this enumeration.
     */
    enum DismissReason {
        /**
         * The dismissal was due to the user pressing the Overlay dismiss button.
         */
        DISMISS_BUTTON,
        /**
         * The dismissal was due to the user selecting the view for which this Overlay is providing information.
         */
        HIGHLIGHT_INTERACTION,
        /**
         * The dismissal was initiated programmatically.
         */
        PROGRAMMATIC
    }

    /**
     * The Overlay instance is about to be dismissed.
     * @param reason - the reason for why the Overlay instance is being dismissed.
     * @see DismissReason for the possible reasons for dismissal.
     */
    void onDismiss(DismissReason reason);
}
