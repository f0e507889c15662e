package com.garrobex.camera.ui.cameraroll;

/**
 * The container that slides the filmstrip in and out and tells its listener so.
 */
public interface Filmstrip {

    void setFilmstripListener(FilmstripListener listener);

    /**
     * @return true if back was taken by the filmstrip
     */
    boolean onBackPressed();

    /**
     * Closes the filmstrip, as a swipe away does.
     */
    void dismiss();

    interface FilmstripListener extends FilmstripController.FilmstripListener {

        void onFilmstripShown();

        void onFilmstripHidden();

        /** The filmstrip was closed and is done. */
        void onFilmstripDismissed();
    }
}
