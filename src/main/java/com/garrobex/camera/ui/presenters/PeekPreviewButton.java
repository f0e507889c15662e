/*
 * Round peek-preview button with a filled white oval background that is slid into place by
 * translation animations and can be enlarged by 20 percent. It remembers the target position of
 * its last move, and it forwards taps to an optional listener only when notifyListenerTapped is
 * called.
 */
package com.garrobex.camera.ui.presenters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.garrobex.camera.R;

public class PeekPreviewButton extends BaseCameraButton {
    private boolean expanded = false;
    private PeekPreviewListener listener;
    private int placementX, placementY;
    private final int movementDuration;

    public PeekPreviewButton(Context context) {
        this(context, null);
    }

    public PeekPreviewButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PeekPreviewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.image_capture_white));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setAntiAlias(true);
        setBackground(shapeDrawable);

        movementDuration = getResources().getInteger(R.integer.peek_preview_button_movement_duration);

        setButtonEnabled(true);
    }

    @Override
    protected View createButtonView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this button as root, the layout is attached to it and the button itself is
        // returned.
        return inflater.inflate(R.layout.peek_preview_button, this);
    }

    public void setPeekPreviewButtonListener(PeekPreviewListener listener) {
        this.listener = listener;
    }

    public void expand() {
        // Repeated calls do nothing; the scale stays at 1.2 until collapse.
        if (!expanded) {
            expanded = true;
            setScaleX(1.2f);
            setScaleY(1.2f);
        }
    }

    public void showAt(int fromX, int fromY, int toX, int toY) {
        setVisibility(VISIBLE);
        // Delayed 110 ms, unlike animateTo, so the move starts after the button becomes visible.
        animateTranslation(fromX, fromY, toX, toY, movementDuration, 110);
        // The target is stored at once, before the animation finishes, so getPlacementX and
        // getPlacementY report where the button is heading.
        setPlacement(toX, toY);
    }

    public void animateTo(int fromX, int fromY, int toX, int toY) {
        animateTranslation(fromX, fromY, toX, toY, movementDuration, 0);
        setPlacement(toX, toY);
    }

    private void animateTranslation(int fromX, int fromY, int toX, int toY, int movementDuration, int startDelay) {
        // X and Y run as two separate animators with the same duration and delay, so they start
        // and end together.
        ObjectAnimator translationXAnimation = ObjectAnimator.ofFloat(this, "translationX", new float[]{(float) fromX, (float) toX});
        translationXAnimation.setDuration((long) movementDuration);
        translationXAnimation.setStartDelay((long) startDelay);
        ObjectAnimator translationYAnimation = ObjectAnimator.ofFloat(this, "translationY", new float[]{(float) fromY, (float) toY});
        translationYAnimation.setDuration((long) movementDuration);
        translationYAnimation.setStartDelay((long) startDelay);
        translationXAnimation.start();
        translationYAnimation.start();
    }

    public void collapse() {
        // Returns to normal scale only if expand was applied; otherwise nothing happens.
        if (expanded) {
            expanded = false;
            setScaleX(1.0f);
            setScaleY(1.0f);
        }
    }

    @Override
    public void onPressed() {
    }

    @Override
    public void onReleased() {
    }

    public void notifyListenerTapped() {
        // With no listener set the tap is dropped.
        if (listener != null) {
            listener.onPeekPreviewTapped();
        }
    }

    /**
     * Only records the values; it does not move the view.
     */
    public void setPlacement(int x, int y) {
        this.placementX = x;
        this.placementY = y;
    }

    public int getPlacementX() {
        return this.placementX;
    }

    public int getPlacementY() {
        return this.placementY;
    }

    public interface PeekPreviewListener {
        void onPeekPreviewTapped();
    }

}
