/*
 * Shows a large camera button whose icon and accessibility text reflect whether the advanced
 * controls are collapsed. A click does not change that state itself: it asks the registered
 * CollapseListener for the opposite of the current state. The owner must then call
 * setButtonCollapsed so the icon and description follow.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.camera.R;

public class AdvancedControlCollapseButton extends CameraButtonLarge {

    private CollapseListener collapseListener;
    /**
     * Starts false, so the chevron image is shown at construction; only setButtonCollapsed changes
     * it.
     */
    private boolean collapsed = false;
    private Context context;

    public AdvancedControlCollapseButton(Context context) {
        this(context, null);
    }

    public AdvancedControlCollapseButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Runs after the three-argument constructor has set the image, so both shorter
        // constructors also get the matching accessibility text.
        setContentDescriptionForState(collapsed);
    }

    public AdvancedControlCollapseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setClickable(true);
        setClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (collapseListener != null) {
                    collapseListener.onCollapseChanged(!collapsed);
                }
            }
        });
        setButtonImageForState(collapsed);
        setButtonEnabled(true);
    }

    public void setButtonCollapsed(boolean collapsed) {
        // Equal values return early, so repeated calls skip the drawable and string lookups.
        if (this.collapsed != collapsed) {
            this.collapsed = collapsed;
            setButtonImageForState(this.collapsed);
            setContentDescriptionForState(this.collapsed);
        }
    }

    private void setContentDescriptionForState(boolean collapsed) {
        setContentDescription(collapsed ? getContext().getString(R.string.show_advanced_desc)
            : getContext().getString(R.string.hide_advanced_desc));
    }

    public void setAdvancedControlCollapseButtonListener(CollapseListener collapseListener) {
        // A null argument is ignored, so a listener that has been set cannot be cleared here.
        if (collapseListener != null) {
            this.collapseListener = collapseListener;
        }
    }

    private void setButtonImageForState(boolean collapsed) {
        setButtonImage(context.getDrawable(collapsed ? R.drawable.ic_adv_menu_white_24dp : R.drawable.ic_chevron_white_24dp));
    }

    public interface CollapseListener {

        void onCollapseChanged(boolean collapsed);

    }

}
