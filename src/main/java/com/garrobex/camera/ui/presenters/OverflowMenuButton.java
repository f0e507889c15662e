/*
 * Shows a small settings button with its icon and accessibility description, and forwards each
 * click to a single OverflowListener. With no listener set, a click does nothing.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.camera.R;

public class OverflowMenuButton extends CameraButtonSmall {
    public interface OverflowListener {
        void onOverflowClicked();
    }

    private OverflowListener listener;

    public OverflowMenuButton(Context context) {
        this(context, null);
    }

    public OverflowMenuButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverflowMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonImage(context.getDrawable(R.drawable.ic_settings_white_24dp));
        // The description is set on the inner button view, the one that receives focus and clicks.
        button.setContentDescription(getContext().getString(R.string.settings_menu_button));
        setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOverflowClicked();
                }
            }
        });
    }

    public void setOverflowMenuButtonListener(OverflowListener listener) {
        // Replaces any previous listener; passing null turns click forwarding off.
        this.listener = listener;
    }
}
