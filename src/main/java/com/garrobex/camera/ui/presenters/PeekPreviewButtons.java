/*
 * Shows share, edit and delete buttons fanned out from a corner over a peek preview, and lets a
 * held finger choose one by sliding onto it. The host sets a peek position and enables haptics.
 * preparePeekView then moves the buttons out from an offscreen point and fades the frame in.
 * closePeekView slides them back and fades out, and after the movement duration it shrinks the
 * frame and hides the buttons. Frame touches go through a HoldClickListener that passes raw events
 * to onTouch, which tracks the button under the finger and fires its tap on release, and relays
 * press, release, long-press and tap gestures to a PeekSwipeListener.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.gestures.HoldClickListener;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

public class PeekPreviewButtons extends FrameLayout implements View.OnTouchListener, HoldClickListener.HoldCallbacks {

    private final PeekPreviewButton shareButton;
    private final PeekPreviewButton editButton;
    private final PeekPreviewButton deleteButton;
    private final FrameLayout buttonsFrame;
    private final Animation fadeInAnimation;
    private final Animation fadeOutAnimation;

    /**
     * The button currently expanded under the primary pointer, or null. While it is set, onTouch
     * feeds events only to this button, so at most one is active at a time.
     */
    private PeekPreviewButton activeButton = null;
    private ButtonActionListener actionListener;
    private HoldClickListener touchDetector;

    /**
     * Set by preparePeekView and cleared by closePeekView, so repeated calls of either do nothing
     * until the other has run.
     */
    private boolean isPeekActive = false;
    private boolean isHapticEnabled = false;
    private boolean isSwipeEnabled = false;
    /**
     * -1 means no position. preparePeekView refuses to open while it is -1 and closePeekView
     * resets it, so setPeekPosition must be called again before each peek. Only 3 and 4 give the
     * buttons places.
     */
    private int peekPosition = -1;
    private PeekSwipeListener swipeListener;

    private int displayRotation = 0;

    /**
     * These field initializers run after the FrameLayout constructor returns and before the
     * constructor body, so getResources is already usable here.
     */
    private final int buttonPlacement = (int) getResources().getDimension(R.dimen.peek_preview_button_placement);
    private final int offscreenPlacementX = (int) getResources().getDimension(R.dimen.peek_preview_offscreen_placement_x);
    private final int offscreenPlacementY = (int) getResources().getDimension(R.dimen.peek_preview_offscreen_placement_y);
    /**
     * Also used as the fade-out duration and as the delay before hideRunnable, so the buttons are
     * hidden as the fade ends.
     */
    private final int movementDuration = getResources().getInteger(R.integer.peek_preview_button_movement_duration);
    /**
     * A quarter of the button size dimension, added to the positions in layout 3; for example a
     * 48px size gives 12.
     */
    private int buttonRadius = (int) getResources().getDimension(R.dimen.peek_preview_button_size) / 4;

    public PeekPreviewButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.peek_preview_buttons, this);

        // Uses the system's scaled touch slop. Setting the touch listener to this lets the
        // detector pass raw events on to onTouch, while setCallbacks below routes its gesture
        // callbacks here.
        touchDetector = new HoldClickListener(ViewConfiguration.get(context).getScaledTouchSlop());
        touchDetector.setTouchListener(this);

        buttonsFrame = (FrameLayout) findViewById(R.id.peek_buttons_frame);
        buttonsFrame.setContentDescription(getContext().getString(R.string.thumbnail));
        touchDetector.setCallbacks(this);

        shareButton = (PeekPreviewButton) findViewById(R.id.shareButton);
        shareButton.setButtonImage(getContext().getDrawable(R.drawable.ic_share_black_24dp));
        shareButton.button.setContentDescription(getContext().getString(R.string.peek_preview_share));
        // Each button's tap is forwarded to actionListener only when one has been set; taps come
        // from notifyListenerTapped in the touch handling below.
        shareButton.setPeekPreviewButtonListener(new PeekPreviewButton.PeekPreviewListener() {
            @Override
            public void onPeekPreviewTapped() {
                Logger.noOpLog("PPB", "onButtonActivated SHARE");
                if (actionListener != null) {
                    actionListener.onShareSelected();
                }
            }
        });

        editButton = (PeekPreviewButton) findViewById(R.id.editButton);
        editButton.setButtonImage(getContext().getDrawable(R.drawable.ic_mode_edit_black_24dp));
        editButton.button.setContentDescription(getContext().getString(R.string.peek_preview_edit));
        editButton.setPeekPreviewButtonListener(new PeekPreviewButton.PeekPreviewListener() {
            @Override
            public void onPeekPreviewTapped() {
                Logger.noOpLog("PPB", "onButtonActivated EDIT");
                if (actionListener != null) {
                    actionListener.onEditSelected();
                }
            }
        });

        deleteButton = (PeekPreviewButton) findViewById(R.id.deleteButton);
        deleteButton.setButtonImage(getContext().getDrawable(R.drawable.ic_delete_black_24dp));
        deleteButton.button.setContentDescription(getContext().getString(R.string.peek_preview_delete));
        deleteButton.setPeekPreviewButtonListener(new PeekPreviewButton.PeekPreviewListener() {
            @Override
            public void onPeekPreviewTapped() {
                Logger.noOpLog("PPB", "onButtonActivated DELETE");
                if (actionListener != null) {
                    actionListener.onDeleteSelected();
                }
            }
        });

        // Fade-in accelerates and fade-out decelerates. The fade-out takes the movement duration
        // rather than the fade duration so it lines up with the delayed hide.
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
        fadeOutAnimation.setInterpolator(new DecelerateInterpolator());

        fadeInAnimation.setDuration(getResources().getInteger(R.integer.peek_preview_button_fade_duration));
        fadeOutAnimation.setDuration(getResources().getInteger(R.integer.peek_preview_button_movement_duration));
        // Listeners are attached from construction on; detachTouchListeners is the way to stop
        // touch handling.
        attachTouchListeners();
    }

    public PeekPreviewButtons(Context context) {
        this(context, null);
    }

    public PeekPreviewButtons(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Wires the detector for touch, click and long-click on the frame, and turns view haptic
     * feedback on whatever isHapticEnabled holds.
     */
    public void attachTouchListeners() {
        // touch listeners
        buttonsFrame.setOnTouchListener(touchDetector);
        buttonsFrame.setOnClickListener(touchDetector);
        buttonsFrame.setOnLongClickListener(touchDetector);
        buttonsFrame.setHapticFeedbackEnabled(true);
    }

    public void detachTouchListeners() {
        buttonsFrame.setOnTouchListener(null);
        buttonsFrame.setOnClickListener(null);
        buttonsFrame.setOnLongClickListener(null);
        buttonsFrame.setHapticFeedbackEnabled(false);
    }

    /**
     * isHapticEnabled gates onTouch, preparePeekView and the press, release and long-press
     * callbacks, so with it off the buttons never open or react.
     */
    public void enableHaptics() {
        isHapticEnabled = true;
        buttonsFrame.setHapticFeedbackEnabled(true);
    }

    public void disableHaptics() {
        isHapticEnabled = false;
        buttonsFrame.setHapticFeedbackEnabled(false);
    }

    /**
     * Only affects onTap, which reports onSwipeDown.
     */
    public void setSwipeEnabled(boolean isEnabled) {
        isSwipeEnabled = isEnabled;
    }


    public void setActionListener(ButtonActionListener buttonActionListener) {
        actionListener = buttonActionListener;
    }


    // start of Button Display code
    private void expandButtons(int peekPosition) {
        Logger.noOpLog("PPB", "expandButtons");

        // Position 3 spreads three buttons along a diagonal, with p as buttonPlacement and r as
        // buttonRadius: edit at (r, r), share on the arc at 45 degrees, and delete at (p + r, p +
        // r). With p = 100 and r = 10, share lands at x = (int)70.71 + 10 = 80 and y = (int)29.29
        // + 10 = 39, and delete lands at (110, 110).
        if (peekPosition == 3) {

            int y = buttonRadius;
            int x = buttonRadius;
            editButton.showAt(offscreenPlacementX, offscreenPlacementY, x, y);

            x = (int) (buttonPlacement * Math.sqrt(2d) / 2) + buttonRadius;
            y = (int) (buttonPlacement * (1 - (Math.sqrt(2d) / 2))) + buttonRadius;
            shareButton.showAt(offscreenPlacementX, offscreenPlacementY, x, y);

            x = buttonPlacement + buttonRadius;
            y = buttonPlacement + buttonRadius;
            deleteButton.showAt(offscreenPlacementX, offscreenPlacementY, x, y);

        } else if (peekPosition == 4) {

            // buttons placed on an arc at 5*PI/14 and PI/14 radians
            int x, y;

            // y is p minus the height on the arc, so a larger angle puts the button nearer the top
            // edge.
            x = (int) (buttonPlacement * Math.cos(1.1219975F));
            y = (int) (buttonPlacement * (1 - Math.sin(1.1219975F)));

            shareButton.showAt(offscreenPlacementX, offscreenPlacementY, x, y);

            x = (int) (buttonPlacement * Math.cos(0.22439948F));
            y = (int) (buttonPlacement * (1 - Math.sin(0.22439948F)));
            deleteButton.showAt(offscreenPlacementX, offscreenPlacementY, x, y);
        }
    }

    private void contractButtons() {
        Logger.noOpLog("PPB", "contractButtons");

        // Each button starts its return from its current position, except that an axis reading 0
        // starts from a third of its placement instead, and edit's x start is negated. For example
        // a placement x of 90 with getX() at 0 gives a start x of 30, or -30 for edit.
        int x = (int) ((editButton.getX() == 0) ? (-editButton.getPlacementX() / 3) : editButton.getX());
        int y = (int) ((editButton.getY() == 0) ? editButton.getPlacementY() / 3 : editButton.getY());
        editButton.animateTo(x, y, offscreenPlacementX, offscreenPlacementY);

        x = (int) ((shareButton.getX() == 0) ? (shareButton.getPlacementX() / 3) : shareButton.getX());
        y = (int) ((shareButton.getY() == 0) ? (shareButton.getPlacementY() / 3) : shareButton.getY());
        shareButton.animateTo(x, y, offscreenPlacementX, offscreenPlacementY);

        x = (int) ((deleteButton.getX() == 0) ? (deleteButton.getPlacementX() / 3) : deleteButton.getX());
        y = (int) ((deleteButton.getY() == 0) ? (deleteButton.getPlacementY() / 3) : deleteButton.getY());
        deleteButton.animateTo(x, y, offscreenPlacementX, offscreenPlacementY);
    }

    /**
     * Stored until preparePeekView reads it; closePeekView clears it.
     */
    public void setPeekPosition(int currentPeekPosition) {
        peekPosition = currentPeekPosition;
    }

    // button visibility
    public void preparePeekView() {
        // Opens only once per peek, and only with haptics on and a position set. Removing
        // hideRunnable stops a hide still pending from the last close from collapsing the buttons
        // just shown.
        if (!isPeekActive && isHapticEnabled && peekPosition != -1) {
            Logger.noOpLog("PPB", "handlePreparePeekView");
            isPeekActive = true;
            removeCallbacks(hideRunnable);
            expandButtons(peekPosition);
            expandContainer();
            buttonsFrame.startAnimation(fadeInAnimation);
        }
    }

    /**
     * Contract and fade run only if a peek is open, but the position is cleared in every case.
     */
    public void closePeekView() {
        if (isPeekActive) {
            Logger.noOpLog("PPB", "handleClosePeekView");
            isPeekActive = false;
            contractButtons();
            hideButtons();
        }
        peekPosition = -1;
    }

    private void hideButtons() {
        buttonsFrame.startAnimation(fadeOutAnimation);
        // After movementDuration, hideRunnable shrinks the frame and hides the buttons, unless
        // preparePeekView removes it first.
        postDelayed(hideRunnable, movementDuration);
    }

    /**
     * Posted by hideButtons and removed by preparePeekView, so a peek opened before the last one's
     * movement delay has elapsed keeps its container and buttons.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            shrinkContainer();
            editButton.setVisibility(GONE);
            deleteButton.setVisibility(GONE);
            shareButton.setVisibility(GONE);
            // Collapsing as well as hiding leaves each button unexpanded for the next peek.
            editButton.collapse();
            deleteButton.collapse();
            shareButton.collapse();
        }
    };

    private void shrinkContainer() {
        // The cast requires buttonsFrame to carry FrameLayout params; the new size takes effect on
        // the next layout pass.
        LayoutParams layoutParams = (LayoutParams) buttonsFrame.getLayoutParams();
        layoutParams.width = (int) getResources().getDimension(R.dimen.peek_preview_container_size_shrunk);
        layoutParams.height = (int) getResources().getDimension(R.dimen.peek_preview_container_size_shrunk);
        buttonsFrame.setLayoutParams(layoutParams);
    }

    private void expandContainer() {
        LayoutParams layoutParams = (LayoutParams) buttonsFrame.getLayoutParams();
        layoutParams.width = (int) getResources().getDimension(R.dimen.peek_preview_container_size_expanded);
        layoutParams.height = (int) getResources().getDimension(R.dimen.peek_preview_container_size_expanded);
        buttonsFrame.setLayoutParams(layoutParams);
    }


    // touch detection
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // With haptics off no event reaches the buttons. While no button is active, edit, delete
        // and share each get the event in that order. The first one under the pointer becomes
        // active, which stops the later ones from getting it.
        if (isHapticEnabled) {
            if (activeButton == null || activeButton == editButton)
                dispatchTouch(editButton, event);

            if (activeButton == null || activeButton == deleteButton)
                dispatchTouch(deleteButton, event);

            if (activeButton == null || activeButton == shareButton)
                dispatchTouch(shareButton, event);


            // A second pointer is checked against every button, whatever activeButton holds.
            if (event.getPointerCount() > 1) {
                handleMultiTouch(editButton, event);
                handleMultiTouch(deleteButton, event);
                handleMultiTouch(shareButton, event);
            }
        }
        // Always returns false.
        return false;
    }

    private void dispatchTouch(PeekPreviewButton button, MotionEvent event) {
        // getAction is compared without masking, so pointer down and pointer up events never match
        // here; handleMultiTouch deals with those.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Entering a button makes it active only if none is. Leaving the active one collapses
            // and clears it, so another button can take over on a later move.
            if (isWithinButton((int) event.getX(), (int) event.getY(), button)) {
                if (activeButton == null) {
                    activeButton = button;
                    activeButton.expand();
                }
            } else if (activeButton != null) {
                activeButton.collapse();
                activeButton = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Lifting the last finger over a button is what selects it: the listener is notified
            // before the button is collapsed.
            if (activeButton != null) {
                activeButton.notifyListenerTapped();
                activeButton.collapse();
                activeButton = null;
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (activeButton != null) {
                activeButton.collapse();
                activeButton = null;
            }
        }
    }

    private void handleMultiTouch(PeekPreviewButton button, MotionEvent event) {
        if (event.getPointerCount() > 1) {
            // Takes the pointer whose id sits at index 1, the second pointer, and uses its
            // coordinates for every masked action below.
            int index = event.findPointerIndex(event.getPointerId(1));
            int x = (int) event.getX(index);
            int y = (int) event.getY(index);

            if (button != null)
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (isWithinButton(x, y, button)) {
                            button.expand();
                        }
                        break;
                    // Lifting that pointer inside a button selects it and then calls onRelease,
                    // which also reports onSwipeLeft to swipeListener when haptics are on.
                    case MotionEvent.ACTION_POINTER_UP:
                        if (isWithinButton(x, y, button)) {
                            button.notifyListenerTapped();
                            button.collapse();
                            onRelease();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isWithinButton(x, y, button)) {
                            button.expand();
                        } else {
                            button.collapse();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        button.collapse();
                        break;
                }
        }
    }

    private boolean isWithinButton(int x, int y, PeekPreviewButton button) {
        // getDrawingRect gives the button's own bounds offset by its scroll, and shifting them by
        // the placement puts them where the button was shown, with edges included. For example a
        // 0..48 rect placed at (100, 20) accepts x from 100 to 148 and y from 20 to 68.
        Rect rect = new Rect();
        button.getDrawingRect(rect);
        int left = rect.left + button.getPlacementX();
        int right = rect.right + button.getPlacementX();
        int top = rect.top + button.getPlacementY();
        int bottom = rect.bottom + button.getPlacementY();

        return x >= left && x <= right && y >= top && y <= bottom;
    }


    public void setSwipeListener(PeekSwipeListener listener) {
        swipeListener = listener;
    }

    public void setDisplayRotation(int displayRotation) {
        // Only a change starts an animation. The MathUtils results for the old and new angles go
        // to all three buttons before the new rotation is stored.
        if (this.displayRotation != displayRotation) {
            int unwrapped = MathUtils.unwrapAngle(this.displayRotation, displayRotation);
            int wrapped = MathUtils.wrapAngle(this.displayRotation, displayRotation);

            shareButton.animateRotation(unwrapped, wrapped);
            editButton.animateRotation(unwrapped, wrapped);
            deleteButton.animateRotation(unwrapped, wrapped);

            this.displayRotation = displayRotation;
        }
    }

    @Override
    public void onPress() {
        // The hold gestures map onto swipe callbacks: press to onSwipeUp, release to onSwipeLeft
        // and long press to onSwipeRight, each only with haptics on and a listener set.
        if (swipeListener != null && isHapticEnabled) {
            swipeListener.onSwipeUp();
        }
    }

    @Override
    public void onRelease() {
        if (swipeListener != null && isHapticEnabled) {
            swipeListener.onSwipeLeft();
        }
    }

    @Override
    public void onHoldLongPress() {
        if (swipeListener != null && isHapticEnabled) {
            swipeListener.onSwipeRight();
        }
    }

    @Override
    public void onTap() {
        // Unlike the other three callbacks, a tap is gated on isSwipeEnabled rather than
        // isHapticEnabled.
        if (swipeListener != null && isSwipeEnabled) {
            swipeListener.onSwipeDown();
        }
    }

    public interface ButtonActionListener {
        void onShareSelected();

        void onDeleteSelected();

        void onEditSelected();
    }

    public interface PeekSwipeListener {
        void onSwipeDown();

        void onSwipeRight();

        void onSwipeUp();

        void onSwipeLeft();
    }
}
