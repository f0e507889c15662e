package com.garrobex.camera.ui.cameraroll.widget;

/**
 * Callbacks for filmstrip state changes. The nested interface carries the bottom panel's edit,
 * delete, share and info clicks.
 */
public interface FilmstripStateListener {

    void onFilmstripVisibilityChanged(boolean visible);
    
    void onFilmstripAnimating(boolean animating);
    
    void onFilmstripReset();

    void onFilmstripEnabledChanged(boolean enabled);

    void onFilmstripFocusChanged(boolean hasFocus);

    public interface FilmstripEventListener {
        abstract void onEditClicked();
        
        abstract void onDeleteClicked();
        
        abstract void onShareClicked();

        abstract void onInfoClicked();
    }
}
