/*
 * Holds the open/closed state of a popup menu along with the models, anchor, width and rotation it
 * is given. A dismissal produces two notifications: an OnDismissedListener call from dismiss and
 * an OnCloseListener call from notifyClose. The showing flag guards both, so dismissing twice
 * notifies only once, and notifyClose reaches its listener only once the menu is closed.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.settings.AdvancedModeModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;

public class PopupMenu {
    private final Context context;
    private final int width;
    private CaptureModeModel itemModel;
    private AdvancedModeModel dataModel;
    private PopupWindow popupWindow;
    private View anchorView;
    private OnCloseListener closeListener;
    private int rotation = 0;
    private boolean showing = false;
    private PopupMenu.OnDismissedListener dismissListener;

    public PopupMenu(Context context) {
        this.context = context;
        // Width in pixels from the dimension resource, truncated by the int cast.
        width = (int) context.getResources().getDimension(R.dimen.popup_menu_width);
    }

    public void setCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setDataModel(AdvancedModeModel dataModel) {
        this.dataModel = dataModel;
    }

    public void setItemModel(CaptureModeModel itemModel) {
        this.itemModel = itemModel;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    /**
     * Changing the rotation closes an open menu. The close listener is notified only after the
     * menu has been dismissed.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        if (showing) {
            dismiss();
            notifyClose();
        }
    }

    public void notifyClose() {
        // Ignored while the menu is still showing, which is why setRotation dismisses first.
        if (!showing && closeListener != null) {
            closeListener.onClose();
        }
    }

    /**
     * Returns true only if the menu was showing. The flag is cleared before the window is
     * dismissed and the listener is called, so a dismiss made from inside the listener returns
     * false and does nothing.
     */
    public boolean dismiss() {
        boolean wasShowing = false;
        if (showing) {
            showing = false;
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
            if (dismissListener != null) {
                dismissListener.onDismissed();
            }
            wasShowing = true;
        }
        return wasShowing;
    }

    public void setDismissListener(PopupMenu.OnDismissedListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface OnCloseListener {
        public void onClose();
    }

    public interface OnDismissedListener {
        public void onDismissed();
    }
}
