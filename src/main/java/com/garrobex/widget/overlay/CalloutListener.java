package com.garrobex.widget.overlay;

/**
 * Told when a callout ({@link HintLayout}) is dismissed.
 */
public interface CalloutListener {
    void onDismiss();
}
