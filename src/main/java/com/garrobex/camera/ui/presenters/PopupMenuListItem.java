/*
 * Runs a popup menu row whose item frame has a PressHandler that takes its touches and clicks and
 * calls back here. A press greys the frame only while the item is enabled, and a release always
 * restores the overlay colour. A single click goes to the item listener whether or not the item is
 * enabled. The title colour shows the enabled state and the check mark shows the selection.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.gestures.PressHandler;

/**
 * One row of a popup menu: a title, a check mark and a separator, with press highlighting driven
 * by PressHandler.
 */
public class PopupMenuListItem extends FrameLayout implements PressHandler.ClickListener, PressHandler.PressCallback {
    private final TextView titleView;
    private final ImageView checkMarkView;
    private final FrameLayout itemFrame;
    private final View separatorView;

    private ItemClickListener itemListener;

    /**
     * The row starts enabled and unselected, and the setters touch the views only when a value
     * changes, so a first setEnabled(true) or setCurrentlySelected(false) does nothing.
     */
    private boolean isItemEnabled = true;
    private boolean isItemSelected = false;

    /**
     * The three-argument constructor is protected, so code outside subclasses and this package can
     * use only the one- and two-argument forms.
     */
    protected PopupMenuListItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_menu_list_item, this);
        titleView = (TextView) view.findViewById(R.id.popup_menu_text_view);
        checkMarkView = (ImageView) view.findViewById(R.id.popup_menu_check_mark);
        itemFrame = (FrameLayout) view.findViewById(R.id.popup_menu_item_frame);
        separatorView = view.findViewById(R.id.line_separator);

        PressHandler holdHandler = new PressHandler();
        holdHandler.setPressCallback(this);
        holdHandler.setClickListener(this);

        itemFrame.setOnTouchListener(holdHandler);
        itemFrame.setOnClickListener(holdHandler);
    }

    public PopupMenuListItem(Context context) {
        this(context, null);
    }

    public PopupMenuListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setPopupMenuListItemListener(ItemClickListener itemClickListener)
    {
        itemListener = itemClickListener;
    }

    @Override
    public void onSingleClick() {
        // Without a listener a click does nothing.
        if (itemListener != null)
            itemListener.onItemClicked();
    }

    @Override
    public void onPressed() {
        if (isItemEnabled)
            itemFrame.setBackgroundColor(getResources().getColor(R.color.advanced_control_auto_grey));
    }

    @Override
    public void onReleased() {
        // Restores the overlay colour whatever isItemEnabled holds, so a press that began before
        // the item was disabled still clears its highlight.
        itemFrame.setBackgroundColor(getResources().getColor(R.color.opacity_black_overlay));
    }

    public void setLineSeparatorVisible(boolean enabled) {
        // INVISIBLE rather than GONE keeps the separator's space in the layout.
        separatorView.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Does not call super, so the View's own enabled state is left unchanged; only the flag
        // and the title colour change.
        if (isItemEnabled != isEnabled) {
            isItemEnabled = isEnabled;
            titleView.setTextColor(isEnabled ? Color.WHITE : getResources().getColor(R.color.disabled_text_color));
        }
    }

    public void setCurrentlySelected(boolean selected) {
        if (selected != isItemSelected) {
            isItemSelected = selected;
            // Deselecting hides the check mark with GONE, which also frees its space.
            checkMarkView.setVisibility(isItemSelected ? VISIBLE : GONE);
        }
    }

    public interface ItemClickListener {
        void onItemClicked();
    }
}
