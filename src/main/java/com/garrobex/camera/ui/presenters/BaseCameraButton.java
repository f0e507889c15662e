/*
 * Wraps an ImageButton inflated by a subclass in a frame that paints a translucent oval behind it
 * while pressed. A PressHandler receives the inner button's touch and click events and calls back
 * onPressed, onReleased and onSingleClick, which toggle the overlay and forward single clicks to
 * the listener from setClickListener. Content description, enabled, tint and focus settings made
 * on the frame are applied to the inner button.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.gestures.PressHandler;
import com.garrobex.camera.util.MathUtils;

/**
 * Base for buttons built around an {@link ImageButton} that show an oval overlay while pressed.
 */
public abstract class BaseCameraButton extends FrameLayout implements
        PressHandler.ClickListener, PressHandler.PressCallback {

    /**
     * Looked up by the main_button id in the view returned by createButtonView, so that layout
     * must contain it.
     */
    protected final ImageButton button;
    protected PressHandler touchHandler;
    private View.OnClickListener clickListener;
    private final ShapeDrawable overlayDrawable;

    protected BaseCameraButton(Context context) {
        this(context, null);
    }

    protected BaseCameraButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCameraButton(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Runs inside this constructor, before any subclass field initialisers, so an override
        // must not rely on subclass fields.
        View layout = createButtonView();
        overlayDrawable = new ShapeDrawable(new OvalShape());
        // Default pressed look is white at alpha 95 of 255; setDarkPressedBackground switches to
        // black at alpha 60.
        overlayDrawable.getPaint().setARGB(95, 255, 255, 255);
        overlayDrawable.getPaint().setStyle(Paint.Style.FILL);
        overlayDrawable.getPaint().setAntiAlias(true);
        button = (ImageButton) layout.findViewById(R.id.main_button);
        // A description from XML attributes was stored on the frame by the View constructor while
        // button was still null; it is cleared here and moved to the inner button.
        CharSequence description = getContentDescription();
        if (description != null) {
            super.setContentDescription(null);
            setContentDescription(description);
        }
        button.setBackgroundColor(0);
        touchHandler = new PressHandler();
        touchHandler.setPressCallback(this);
        touchHandler.setClickListener(this);
        // Using the handler as both touch and click listener lets it track presses and decide when
        // a single click happened.
        button.setOnTouchListener(touchHandler);
        button.setOnClickListener(touchHandler);
        setButtonFocusable(false);
    }

    protected abstract View createButtonView();


    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setButtonImage(Drawable drawable) {
        button.setImageDrawable(drawable);
    }

    public void setButtonEnabled(boolean enabled) {
        setButtonEnabledAndTinted(enabled, true);
    }

    public void setButtonEnabledAndTinted(boolean enabled, boolean tinted) {
        if (button != null) {
            button.setClickable(enabled);
            button.setEnabled(enabled);
            if (tinted) {
                // 0 clears the tint; 0xFF888888 is an opaque grey filter for the disabled look.
                button.setColorFilter(enabled ? 0 : 0xFF888888);
            }
            if (!enabled) {
                // Drops the pressed overlay in case the button is disabled while held.
                onReleased();
            }
        }
    }

    public void animateRotation(int unwrappedAngle, int wrappedAngle) {
        MathUtils.animateRotation(button, unwrappedAngle, wrappedAngle);
    }

    @Override
    public void onPressed() {
        if (this.button.isEnabled()) {
            this.setBackground(overlayDrawable);
        }
    }

    @Override
    public void onReleased() {
        this.setBackground(null);
    }

    @Override
    public void onSingleClick() {
        if (clickListener != null) {
            // The listener receives this frame as the clicked view, not the inner ImageButton.
            clickListener.onClick(this);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Clears any pressed overlay before the state is saved.
        onReleased();
        return super.onSaveInstanceState();
    }

    public void setButtonObscured(boolean obscured) {
        // Uses the same grey filter as a disabled button but leaves the clickable and enabled
        // state unchanged.
        if (obscured) {
            button.setColorFilter(0xFF888888);
        } else {
            button.setColorFilter(0);
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Null only while the super constructor runs and sets the description from attributes.
        if (button == null) {
            super.setContentDescription(contentDescription);
            return;
        }
        button.setContentDescription(contentDescription);
    }

    /**
     * Set whether a view can take focus, as per the android.widget button.
     */
    public void setButtonFocusable(boolean focusable) {
        button.setFocusable(focusable);
    }

    /**
     * Set the image resource for the ImageButton.
     *
     * @see android.widget.ImageButton#setImageResource(int)
     */
    public void setButtonResource(int imageResId) {
        button.setImageResource(imageResId);
    }

    public void setStateListener(
            PressHandler.LongPressListener listener) {
        touchHandler.setLongPressListener(listener);
    }

    /**
     * Set whether the pressed background drawable is dark.
     *
     * @param dark - true if using a dark background.
     */
    public void setDarkPressedBackground(boolean dark) {
        // Changes the paint of the shared overlay drawable, so the new color shows on the next
        // press.
        if (dark) {
            overlayDrawable.getPaint().setARGB(60, 0, 0, 0);
        } else {
            overlayDrawable.getPaint().setARGB(95, 255, 255, 255);
        }
    }
}
