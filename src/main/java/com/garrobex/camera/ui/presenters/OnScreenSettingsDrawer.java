/*
 * Shows a drawer of up to four small buttons, one for each option of a ValueSettingModel, and
 * reports the tapped option through OptionListener before sliding the drawer away. A value-change
 * callback with a new model fills the buttons and slides the drawer down. The same model again
 * dismisses it, and a different model while it is open slides it out first and then refills it.
 * Two flags track state: animating stays set for the length of each slide, and shown becomes true
 * only once slide-down ends, so dismiss and new models are ignored mid-animation. The end of each
 * slide runs in Runnables posted on a Handler after the animation's duration, and DrawerListener
 * hears when the drawer opens and closes.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Space;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.RangeOption;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.ValueSettingModel;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

import java.util.Collection;

public class OnScreenSettingsDrawer extends FrameLayout implements SettingModel.CapabilitiesListener, OnScreenCameraControls.ControlsListener {

    private final Space secondSpace;
    private final CameraButtonSmall firstButton;
    private final CameraButtonSmall secondButton;
    private final CameraButtonSmall thirdButton;
    private final Space thirdSpace;
    private final CameraButtonSmall fourthButton;
    private final Space fourthSpace;
    /**
     * Slide-up plays when the drawer closes and slide-down when it opens; their durations also
     * time the posted Runnables that finish each transition.
     */
    private final Animation slideUpAnim;
    private final Animation slideDownAnim;
    private DrawerListener drawerListener;
    private OptionListener optionListener;

    /**
     * Last angle passed to setRotation, starting at 0; rotation animations are computed from it.
     */
    private int rotation = 0;
    /**
     * Options bound to the four buttons by populateOptions and read by the click handlers; a slot
     * is null once setOptionCount clears it.
     */
    private RangeOption firstValue;
    private RangeOption secondValue;
    private RangeOption thirdValue;
    private RangeOption fourthValue;
    /**
     * Model whose options are on display; null before the first value change and again after
     * resetState.
     */
    private SettingModel settings;
    /**
     * shown turns true only when slide-down has finished; animating is true from the start of a
     * slide until its posted Runnable runs.
     */
    private boolean shown = false;
    private boolean animating = false;
    /**
     * Runs the delayed end-of-animation steps; cancelAndHide clears it so a pending step cannot
     * run after a forced close.
     */
    private final Handler handler = new Handler();

    public OnScreenSettingsDrawer(Context context) {
        this(context, null);
    }

    public OnScreenSettingsDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenSettingsDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.onscreen_settings_drawer, this);

        firstButton = (CameraButtonSmall) findViewById(R.id.firstOption);
        // Reports the first option under the current setting key, then closes the drawer; the
        // other three buttons do the same with their own slot.
        firstButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (optionListener != null) {
                    optionListener.onOptionSelected(settings.getKey(), firstValue);
                }
                Logger.log("OSSD", "onClick mFirstOptionButton " + firstValue);
                dismiss();
            }
        });

        secondSpace = (Space) findViewById(R.id.secondOptionSpace);
        secondButton = (CameraButtonSmall) findViewById(R.id.secondOption);
        secondButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (optionListener != null) {
                    optionListener.onOptionSelected(settings.getKey(), secondValue);
                }
                Logger.log("OSSD", "onClick mSecondOptionButton " + secondValue);
                dismiss();
            }
        });
        thirdSpace = (Space) findViewById(R.id.thirdOptionSpace);
        thirdButton = (CameraButtonSmall) findViewById(R.id.thirdOption);
        thirdButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (optionListener != null) {
                    optionListener.onOptionSelected(settings.getKey(), thirdValue);
                }
                Logger.log("OSSD", "onClick mThirdOptionButton " + thirdValue);
                dismiss();
            }
        });
        fourthSpace = (Space) findViewById(R.id.fourthOptionSpace);
        fourthButton = (CameraButtonSmall) findViewById(R.id.fourthOption);
        fourthButton.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (optionListener != null) {
                    optionListener.onOptionSelected(settings.getKey(), fourthValue);
                }
                Logger.log("OSSD", "onClick mFourthOptionButton " + fourthValue);
                dismiss();
            }
        });

        slideUpAnim = AnimationUtils.loadAnimation(context, R.anim.settings_control_slide_up);
        slideDownAnim = AnimationUtils.loadAnimation(context, R.anim.settings_control_slide_down);

        // Consuming every touch that reaches the drawer itself keeps taps between the buttons from
        // passing through to views behind it.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    public void setDrawerListener(DrawerListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    /**
     * Turns all four buttons from the stored angle to the new one, passing both helper results to
     * each; a call with the same angle does nothing.
     */
    public void setRotation(int rotation) {

        if (this.rotation != rotation) {
            int unwrapAngle = MathUtils.unwrapAngle(this.rotation, rotation);
            int wrapAngle = MathUtils.wrapAngle(this.rotation, rotation);
            firstButton.animateRotation(unwrapAngle, wrapAngle);
            secondButton.animateRotation(unwrapAngle, wrapAngle);
            thirdButton.animateRotation(unwrapAngle, wrapAngle);
            fourthButton.animateRotation(unwrapAngle, wrapAngle);

            // Stored after the animations start, so the next call measures from this angle.
            this.rotation = rotation;
        }
    }

    public void disableButtons() {
        firstButton.setButtonEnabled(false);
        secondButton.setButtonEnabled(false);
        thirdButton.setButtonEnabled(false);
        fourthButton.setButtonEnabled(false);
    }

    /**
     * Ignored while closed or mid-animation; otherwise starts the slide-out, which also follows a
     * button click, a controls change or a capabilities change for the shown key.
     */
    public void dismiss() {
        if (shown && !animating) {
            slideOut();
        }
    }

    /**
     * Unlike dismiss, this also acts during an animation: pending end steps are dropped and a
     * slide-out starts at once, and its own end step then resets state.
     */
    public void cancelAndHide() {
        if (shown || animating) {
            handler.removeCallbacksAndMessages(null);
            slideOut();
        }
    }

    private void slideOut() {
        // animating stays true for the whole slide-up; the posted step hides the view and resets
        // state, which tells DrawerListener the drawer is hidden.
        animating = true;
        startAnimation(slideUpAnim);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetState();
                setVisibility(View.GONE);
                animating = false;
                shown = false;
            }
        }, slideUpAnim.getDuration());
    }

    /**
     * Hides with no animation and resets state, including the hidden callback; it does nothing
     * unless the slide-down had finished.
     */
    public void hideImmediately() {
        if (shown) {
            setVisibility(View.GONE);
            resetState();
        }
    }

    private void notifyDrawerShown() {
        if (drawerListener != null) {
            drawerListener.onDrawerShown(settings.getKey());
        }
    }

    private void notifyDrawerHidden() {
        if (drawerListener != null) {
            drawerListener.onDrawerHidden();
        }
    }

    /**
     * Shared close path that notifies the listener, disables the buttons and drops the model, so a
     * later value change for that same model opens the drawer instead of dismissing it.
     */
    private void resetState() {
        notifyDrawerHidden();
        disableButtons();
        shown = false;
        settings = null;
    }

    /**
     * Runs only from a closed, idle state; the shown callback fires at the start of the animation,
     * while shown turns true only when it ends.
     */
    private void slideIn() {
        if (!shown && !animating) {
            animating = true;
            setVisibility(View.VISIBLE);
            startAnimation(slideDownAnim);
            notifyDrawerShown();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                    shown = true;
                }
            }, slideDownAnim.getDuration());
        }
    }

    /**
     * Used when another model arrives while the drawer is open: the buttons are disabled during
     * slide-up, and the new options are filled in once it ends.
     */
    private void slideOutThenPopulate() {
        if (!shown || animating) {
            return;
        }
        animating = true;
        disableButtons();
        startAnimation(slideUpAnim);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both flags are cleared before populateOptions because slideIn refuses to run
                // while shown or animating.
                shown = false;
                animating = false;
                populateOptions();
            }
        }, slideUpAnim.getDuration());
    }

    public boolean isDrawerShown() {
        return shown;
    }

    /**
     * Acts as a toggle. Example: model A opens the drawer, A again dismisses it, and B while A is
     * open slides out, refills with B's options and slides back in. Null models and calls during
     * an animation are ignored.
     */
    @Override
    public void onValueChanged(ValueSettingModel valueModel, boolean fromUI) {
        if (valueModel == null || animating) {
            return;
        }
        if (valueModel.equals(settings)) {
            dismiss();
        } else {
            settings = valueModel;

            if (isDrawerShown()) {
                slideOutThenPopulate();
            } else {
                populateOptions();
            }

        }
    }

    /**
     * Closes the drawer only when its shown options belong to the key whose capabilities changed;
     * other keys leave it open.
     */
    @Override
    public void onCapabilitiesChanged(String key, Collection capabilities) {
        if (isDrawerShown() && settings != null && settings.getKey().equals(key)) {
            dismiss();
        }
    }

    @Override
    public void onControlsChanged() {
        dismiss();
    }

    private void populateOptions() {
        // Each option supplies its icon drawable id through getMinValue and its content
        // description string id through getMaxValue; isSelectable decides whether the button is
        // enabled.
        Collection<RangeOption> values = settings.getValues();
        // A null collection leaves the buttons as they were, yet the drawer still slides in.
        if (values != null) {
            setOptionCount(values.size());
            int id = 0;
            // Options fill the slots in iteration order, and id counts them, so only the first
            // four are placed.
            for (RangeOption value : values) {
                if (id == 0) {
                    firstValue = value;
                    firstButton.setButtonImage(getContext().getDrawable(value.getMinValue()));
                    firstButton.setContentDescription(getContext().getString(value.getMaxValue()));
                    firstButton.setButtonEnabled(settings.isSelectable(value));
                } else if (id == 1) {
                    secondValue = value;
                    secondButton.setButtonImage(getContext().getDrawable(value.getMinValue()));
                    secondButton.setContentDescription(getContext().getString(value.getMaxValue()));
                    secondButton.setButtonEnabled(settings.isSelectable(value));
                } else if (id == 2) {
                    thirdValue = value;
                    thirdButton.setButtonImage(getContext().getDrawable(value.getMinValue()));
                    thirdButton.setContentDescription(getContext().getString(value.getMaxValue()));
                    thirdButton.setButtonEnabled(settings.isSelectable(value));
                } else if (id == 3) {
                    fourthValue = value;
                    fourthButton.setButtonImage(getContext().getDrawable(value.getMinValue()));
                    fourthButton.setContentDescription(getContext().getString(value.getMaxValue()));
                    fourthButton.setButtonEnabled(settings.isSelectable(value));
                }
                id++;
            }
        }

        // Does nothing unless the drawer is idle and closed, which both callers ensure before
        // getting here.
        slideIn();
    }

    /**
     * Shows the first N slots and clears the rest; for example, 3 options clear the fourth slot
     * and show slots one to three. Any count outside 1 to 4, including 0, clears all four slots.
     */
    private void setOptionCount(int optionCount) {
        switch (optionCount) {
            case 1:
                clearFourthOption();
                clearThirdOption();
                clearSecondOption();
                showFirstOption();
                break;
            case 2:
                clearFourthOption();
                clearThirdOption();
                showSecondOption();
                showFirstOption();
                break;
            case 3:
                clearFourthOption();
                showThirdOption();
                showSecondOption();
                showFirstOption();
                break;
            case 4:
                showFourthOption();
                showThirdOption();
                showSecondOption();
                showFirstOption();
                break;
            default:
                clearFourthOption();
                clearThirdOption();
                clearSecondOption();
                clearFirstOption();
        }
    }

    /**
     * Clearing drops the bound option, icon and description and hides the button; slots two to
     * four also hide their paired Space.
     */
    private void clearFirstOption() {
        firstValue = null;
        firstButton.setButtonImage(null);
        firstButton.setContentDescription(null);
        firstButton.setVisibility(View.GONE);
    }

    private void showFirstOption() {
        firstButton.setVisibility(View.VISIBLE);
    }

    private void clearSecondOption() {
        secondValue = null;
        secondButton.setButtonImage(null);
        secondButton.setContentDescription(null);
        secondSpace.setVisibility(View.GONE);
        secondButton.setVisibility(View.GONE);
    }

    private void showSecondOption() {
        secondSpace.setVisibility(View.VISIBLE);
        secondButton.setVisibility(View.VISIBLE);
    }

    private void clearThirdOption() {
        thirdValue = null;
        thirdButton.setButtonImage(null);
        thirdButton.setContentDescription(null);
        thirdSpace.setVisibility(View.GONE);
        thirdButton.setVisibility(View.GONE);
    }

    private void clearFourthOption() {
        fourthValue = null;
        fourthButton.setButtonImage(null);
        fourthButton.setContentDescription(null);
        fourthSpace.setVisibility(View.GONE);
        fourthButton.setVisibility(View.GONE);
    }

    private void showThirdOption() {
        thirdSpace.setVisibility(View.VISIBLE);
        thirdButton.setVisibility(View.VISIBLE);
    }

    private void showFourthOption() {
        fourthSpace.setVisibility(View.VISIBLE);
        fourthButton.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the setting key and the chosen option when a button is tapped.
     */
    public interface OptionListener {
        void onOptionSelected(String key, RangeOption value);
    }

    /**
     * onDrawerShown gets the key when slide-down begins; onDrawerHidden fires on each reset, after
     * a slide-out or hideImmediately.
     */
    public interface DrawerListener {
        void onDrawerShown(String key);

        void onDrawerHidden();
    }
}
