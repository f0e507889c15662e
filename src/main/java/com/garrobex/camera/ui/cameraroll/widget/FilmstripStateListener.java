package com.garrobex.camera.ui.cameraroll.widget;

/**
 * Callbacks for filmstrip state changes. The nested interface carries shown, hidden, dismissed and
 * scrolled events.
 */
public interface FilmstripStateListener {

    void onFilmstripVisibilityChanged(boolean visible);
    
    void onFilmstripAnimating(boolean animating);
    
    void onFilmstripReset();

    void onFilmstripEnabledChanged(boolean enabled);

    void onFilmstripFocusChanged(boolean hasFocus);

    public interface FilmstripEventListener {
        abstract void onFilmstripShown();
        
        abstract void onFilmstripHidden();
        
        abstract void onFilmstripDismissed();

        abstract void onFilmstripScrolled();
    }
}
