/*
 * Shows an icon for the kind of photo the next capture will take (flash, HDR or low light) and
 * hides itself for a normal capture. Each icon is loaded on first use, tinted with the same colour
 * and cached. The content description follows the indicator's label.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.capture.TimerCaptureController;
import com.garrobex.camera.application.model.FlashIndicator;

public class PhotoCaptureIndicator extends CaptureTypeBanner implements TimerCaptureController.PhotoTypeListener {
    private Drawable hdrDrawable;
    private Drawable lowLightDrawable;
    private Drawable flashDrawable;

    public PhotoCaptureIndicator(Context context) {
        this(context, null);
    }

    public PhotoCaptureIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoCaptureIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPhotoTypeChanged(FlashIndicator flashIndicator) {
        // Values not listed below leave the banner as it is.
        switch(flashIndicator) {
            case FLASH_WILL_FIRE:
                // SRC_ATOP tints only the drawable's opaque pixels. The filter is set on the
                // cached instance, so it is applied once per icon.
                if (flashDrawable == null) {
                    flashDrawable = getContext().getDrawable(R.drawable.ic_flash_banner_24dp);
                    flashDrawable.setColorFilter(getContext().getResources().getColor(R.color.BurntYellow_500), PorterDuff.Mode.SRC_ATOP);
                }
                setVisibility(VISIBLE);
                typeIcon.setImageDrawable(flashDrawable);
                setContentDescription(flashIndicator.getLabel());
                break;
            case HDR:
                setVisibility(VISIBLE);
                if (hdrDrawable == null) {
                    hdrDrawable = getContext().getDrawable(R.drawable.ic_hdr_white_24dp);
                    hdrDrawable.setColorFilter(getContext().getResources().getColor(R.color.BurntYellow_500), PorterDuff.Mode.SRC_ATOP);
                }
                typeIcon.setImageDrawable(hdrDrawable);
                setContentDescription(flashIndicator.getLabel());
                break;
            case LOWLIGHT:
                if (lowLightDrawable == null) {
                    lowLightDrawable = getContext().getDrawable(R.drawable.ic_low_light_white_24dp);
                    lowLightDrawable.setColorFilter(getContext().getResources().getColor(R.color.BurntYellow_500), PorterDuff.Mode.SRC_ATOP);
                }
                setVisibility(VISIBLE);
                typeIcon.setImageDrawable(lowLightDrawable);
                setContentDescription(flashIndicator.getLabel());
                break;
            case NORMAL:
                // NORMAL only hides the banner and leaves the last icon and description in place.
                setVisibility(GONE);
                break;
        }
    }
}
