/*
 * Runs a help tour over the on-screen advanced controls, or a single help callout for one given
 * control. Each step builds an Overlay that highlights one control with its help title and
 * description, wraps it in a CalloutLayout and adds it to the host container. Dismissing it with
 * its button or by touching the highlight removes the view and moves to the next step. The tour
 * covers five controls in a fixed order, then tells the listener it has finished and drops its
 * references.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.view.ViewGroup;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ManualControl;
import com.garrobex.widget.overlay.CalloutLayout;
import com.garrobex.widget.overlay.DismissListener;
import com.garrobex.widget.overlay.Overlay;

public class HelpOverlayPresenter implements DismissListener {
    private Context context;
    // Help overlay functions
    private boolean active = false;
    private OnscreenAdvancedControls controls;
    private ViewGroup container;

    // help overlays
    private int stepIndex = 0;
    private OnScreenAdvancedControl currentHighlight;
    private Overlay helpOverlay;
    private CalloutLayout helpView;

    private HelpOverlayListener listener;


    public HelpOverlayPresenter(Context context) {
        this.context = context;
    }

    protected void startWithControls(ViewGroup container, OnscreenAdvancedControls controls) {
        this.container = container;
        this.controls = controls;
        stepIndex = 0;
        active = true;
        if (listener != null) {
            listener.onStepShown();
        }
        // The tour starts at step 0, so manual focus is highlighted first, with a Next button.
        currentHighlight = this.controls.getButtonFor(getModeForStep());
        showHelpStep(R.string.next);
    }

    protected void stop() {
        stepIndex = 0;
        active = false;
        if (listener != null) {
            listener.onFinished();
        }
        removeHelpView();
    }

    protected void startWithTarget(ViewGroup container, OnScreenAdvancedControl target) {
        this.container = container;
        // A single-target callout is not a tour: because active is false, the first dismissal that
        // counts goes straight to the finishing branch of onDismiss.
        active = false;
        if (listener != null) {
            listener.onStepShown();
        }
        currentHighlight = target;
        showHelpStep(R.string.ok);
    }

    /**
     * Maps stepIndex to a control: 0 is manual focus, 1 is shutter speed, 2 is ISO and 3 is auto
     * white balance. Every other index, including 4, gives exposure compensation.
     */
    private ManualControl getModeForStep() {
        ManualControl mode;
        switch (stepIndex) {
            case 0 :
                mode = ManualControl.MANUAL_FOCUS;
                break;
            case 1 :
                mode = ManualControl.SHUTTER_SPEED;
                break;
            case 2 :
                mode = ManualControl.ISO_SPEED;
                break;
            case 3 :
                mode = ManualControl.AUTO_WHITE_BALANCE;
                break;
            default:
                mode = ManualControl.EXPOSURE_COMPENSATION;
                break;
        }
        return mode;
    }

    private void showHelpStep(int positiveButtonText) {
        // removeHelpView nulls the overlay between steps, so each step gets a new Overlay carrying
        // the new control's title, description and button text.
        if (helpOverlay == null) {
            helpOverlay = new Overlay(context,
                    currentHighlight.getHelpTitle(),
                    currentHighlight.getHelpDescription());
            helpOverlay.setButtonText(positiveButtonText);
        }
        helpOverlay.setHighlight(currentHighlight, true);
        helpOverlay.setHighlightMargin(10);
        helpOverlay.addOnDismissListener(this);

        if (helpView == null) {
            helpView = new CalloutLayout(context);
        }
        helpView.showOverlay(helpOverlay);
        container.addView(helpView);
    }

    private void removeHelpView() {
        if (container != null) {
            container.removeView(helpView);
            helpOverlay = null;
            helpView = null;
        }
    }

    @Override
    public void onDismiss(DismissReason reason) {
        // Only the dismiss button or a touch on the highlighted control advances; any other reason
        // does nothing here.
        if (reason == DismissReason.DISMISS_BUTTON
                || reason == DismissReason.HIGHLIGHT_INTERACTION) {
            removeHelpView();
            stepIndex++;
            // Example: dismissing step 3 makes stepIndex 4, which shows exposure compensation with
            // an OK button. Dismissing that makes it 5 and ends the tour.
            if (stepIndex < 5 && active) {
                currentHighlight = controls.getButtonFor(getModeForStep());
                showHelpStep(stepIndex < 4 ? R.string.next: R.string.ok);
            } else {
                if (listener != null) {
                    listener.onFinished();
                }
                // Releases the container, highlight and controls once the session ends;
                // startWithControls sets them again.
                container = null;
                currentHighlight = null;
                controls = null;
            }
        }
    }

    public void setListener(HelpOverlayListener listener) {
        this.listener = listener;
    }

    public interface HelpOverlayListener {
        void onStepShown();

        void onFinished();
    }
}
