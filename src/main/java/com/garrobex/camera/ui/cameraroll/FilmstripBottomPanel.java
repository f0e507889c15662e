/*
 * Holds the bottom bar's views and sends their button clicks to one event listener. The owner
 * shows or hides each action button to match the current item. The rendering line needs both
 * setRenderingText for its text and showRendering to appear. reset, which also runs when the panel
 * is built and from showPlaceholder, hides every button, clears the info mark and hides the line.
 */
package com.garrobex.camera.ui.cameraroll;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.cameraroll.widget.FilmstripStateListener;

/**
 * The bar under the current item: its edit, share, delete and info (EXIF) buttons, which show
 * only for what the item supports, and a line of text while a capture is still rendering.
 */
class FilmstripBottomPanel {
    private final ViewGroup panel;
    private final View edit;
    private final View share;
    private final View delete;
    private final View info;
    private final TextView details;
    /**
     * May be null; until it is set, clicks are dropped.
     */
    private FilmstripStateListener.FilmstripEventListener listener;

    FilmstripBottomPanel(ViewGroup panel) {
        this.panel = panel;
        edit = panel.findViewById(R.id.filmstrip_bottom_panel_edit);
        share = panel.findViewById(R.id.filmstrip_bottom_panel_share);
        delete = panel.findViewById(R.id.filmstrip_bottom_panel_delete);
        info = panel.findViewById(R.id.filmstrip_bottom_panel_info);
        details = (TextView) panel.findViewById(R.id.filmstrip_bottom_panel_details);
        // One handler serves all four buttons and picks the event by which view was clicked; any
        // view that is not edit, delete or share counts as info.
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener == null) {
                    return;
                }
                if (view == edit) {
                    listener.onEditClicked();
                } else if (view == delete) {
                    listener.onDeleteClicked();
                } else if (view == share) {
                    listener.onShareClicked();
                } else {
                    listener.onInfoClicked();
                }
            }
        };
        for (View button : new View[]{edit, share, delete, info}) {
            button.setOnClickListener(clicks);
        }
        // Starts with every action hidden, so nothing shows before the first item is known.
        reset();
    }

    void setListener(FilmstripStateListener.FilmstripEventListener listener) {
        this.listener = listener;
    }

    void setBottomHeight(int height) {
        // The layout parameters are changed in place and then set back, which makes the view lay
        // itself out again at the new height.
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        params.height = height;
        panel.setLayoutParams(params);
    }

    void setEnabled(boolean enabled) {
        // Enabling or disabling leaves visibility alone, so hidden buttons stay hidden.
        for (View button : new View[]{edit, share, delete, info}) {
            button.setEnabled(enabled);
        }
    }

    /** Marks the info button while the item's EXIF details are on screen. */
    void setInfoShown(boolean shown) {
        info.setActivated(shown);
    }

    /** Hides all buttons and the rendering text. */
    void reset() {
        setEditable(false);
        setShareable(false);
        setDeletable(false);
        setExifAvailable(false);
        setInfoShown(false);
        hideDetails();
    }

    /** While the user moves between items, the panel shows no actions. */
    void showPlaceholder() {
        reset();
    }

    void setEditable(boolean editable) {
        // The buttons use GONE so the visible ones close up, while hide below uses INVISIBLE so
        // the panel keeps its space in the layout.
        edit.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    void setShareable(boolean shareable) {
        share.setVisibility(shareable ? View.VISIBLE : View.GONE);
    }

    void setDeletable(boolean deletable) {
        delete.setVisibility(deletable ? View.VISIBLE : View.GONE);
    }

    void setExifAvailable(boolean available) {
        info.setVisibility(available ? View.VISIBLE : View.GONE);
    }

    void setRenderingText(CharSequence text) {
        details.setText(text);
    }

    void showRendering() {
        details.setVisibility(View.VISIBLE);
    }

    void hideDetails() {
        details.setVisibility(View.GONE);
    }

    void show() {
        panel.setVisibility(View.VISIBLE);
    }

    void hide() {
        panel.setVisibility(View.INVISIBLE);
    }
}
