/*
 * Shows a banner with a lock icon while auto-focus reports a locked state and removes it from
 * layout otherwise, reacting only when that state changes.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.control.FocusManager;

public class AfAeCaptureIndicator extends CaptureTypeBanner implements FocusManager.AutoFocusListener {

    private boolean locked = false;
    private Drawable lockDrawable;

    public AfAeCaptureIndicator(Context context) {
        this(context, null);
    }

    public AfAeCaptureIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AfAeCaptureIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onAutoFocusChanged(boolean isFocused) {
        // Starts false, so an initial unlocked report leaves the visibility as it was.
        if (locked != isFocused) {
            locked = isFocused;

            if (locked) {
                setVisibility(VISIBLE);
                // The lock drawable is loaded on the first lock and reused after that; typeIcon
                // comes from the CaptureTypeBanner base.
                if (lockDrawable == null)
                    lockDrawable = getContext().getDrawable(R.drawable.ic_af_ae_lock);
                typeIcon.setImageDrawable(lockDrawable);
                setContentDescription(getContext().getString(R.string.af_ae_lock));
            }
            else {
                setVisibility(GONE);
            }
        }
    }

}
