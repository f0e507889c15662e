/*
 * Shows one panorama guide tip at a time in a FrameLayout banner. Panorama presenter callbacks
 * (sweep direction, speed and alignment warnings, panorama shown or hidden) and UI bar callbacks
 * call setGuideTip to choose the text, then showGuideTip or hideGuideTip to fade the banner in or
 * out. setRotation turns the banner against the device rotation, moves it off center, and re-picks
 * the horizontal or vertical wording of a begin tip. The help settings from the coordinator record
 * whether the rear or front help was dismissed; until setCoordinator has loaded them, the panorama
 * shown and hidden callbacks never show help.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.system.monitors.OrientationMonitor;
import com.garrobex.camera.ui.control.MainUiManager;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.HelpDisplayedStates;
import com.garrobex.camera.util.Logger;

/**
 * The panorama guide tip banner is a banner that is displayed inside the camera UI and is
 * used to show notifications from panorama capture.
 */
public class PanoramaGuideTipBanner extends FrameLayout implements MainUiManager.ExtraBarListener,
        CameraSettingsCoordinator.SettingsLoadedCallback, PanoramaPresenter.HelpTipListener {

    /**
     * The four GUIDE_BEGIN_* values are the help tips: they get an inline icon and the dismiss
     * button. GUIDE_TIP_EMPTY means no tip and hides the banner.
     */
    public enum GuideTip {
        GUIDE_BEGIN_REAR_HORIZONTAL, GUIDE_BEGIN_REAR_VERTICAL,
        GUIDE_TIP_TEXT_PANORAMA_STITCHING, GUIDE_TIP_TEXT_PANORAMA_SPEED,
        GUIDE_TIP_TEXT_PANORAMA_ALIGN, GUIDE_TIP_TEXT_PANORAMA_HOLD_STEADY, GUIDE_TIP_EMPTY,
        GUIDE_BEGIN_SELFIE_HORIZONTAL, GUIDE_BEGIN_SELFIE_VERTICAL,
        GUIDE_PANORAMA_SELFIE_STOP, GUIDE_PANORAMA_SELFIE_RIGHT, GUIDE_PANORAMA_SELFIE_LEFT,
        GUIDE_PANORAMA_SELFIE_UP, GUIDE_PANORAMA_SELFIE_DOWN
    }

    private final Animation fadeInAnimation;
    private final Animation fadeOutAnimation;

    private final TextView label;
    private final CameraButtonSmall dismissButton;

    /**
     * Starting at EMPTY means the first setGuideTip call with any other tip passes the change
     * check, while setGuideTip(EMPTY) does nothing until some other tip has been set.
     */
    private GuideTip guideTip = GuideTip.GUIDE_TIP_EMPTY;
    /**
     * -1 means no rotation has been applied yet. setHelpTextBasedOnRotation treats it as portrait,
     * and setRotation compares against it, so its first call goes through unless the degrees also
     * equal -1.
     */
    private float rotationDegrees = -1;
    private CameraSettingsCoordinator coordinator;
    /**
     * Stays null until loadSettings runs, which is why onPanoramaHidden and onPanoramaShown check
     * it first.
     */
    private HelpDisplayedStates settings;

    public PanoramaGuideTipBanner(Context context) {
        this(context, null);
    }

    public PanoramaGuideTipBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanoramaGuideTipBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout into this view, so the label and dismiss button lookups below depend
        // on the ids in that layout.
        inflater.inflate(R.layout.guide_tip_banner, this);

        label = (TextView) findViewById(R.id.guide_tip_label);

        dismissButton = (CameraButtonSmall) findViewById(R.id.dismiss_button);
        dismissButton.setButtonImage(getContext().getDrawable(R.drawable.ic_close_black_24dp));
        dismissButton.setButtonEnabled(true);
        dismissButton.setContentDescription(context.getResources().getString(R.string.guide_dismiss_button));

        // Dismissing a rear begin tip sets the rear help to ON, and dismissing a selfie begin tip
        // sets the front help to ON. onPanoramaHidden and onPanoramaShown then stop offering that
        // help. Every tip is then cleared to EMPTY, which fades the banner out.
        dismissButton.setClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Logger.noOpLog("GTIP", "Help dismiss button clicked: " + guideTip);
                if (guideTip == GuideTip.GUIDE_BEGIN_REAR_HORIZONTAL || guideTip == GuideTip.GUIDE_BEGIN_REAR_VERTICAL) {
                    settings.setPanoRearHelp(ToggleMode.ON);
                } else if (guideTip == GuideTip.GUIDE_BEGIN_SELFIE_HORIZONTAL || guideTip == GuideTip.GUIDE_BEGIN_SELFIE_VERTICAL) {
                    settings.setPanoFrontHelp(ToggleMode.ON);
                }
                setGuideTip(GuideTip.GUIDE_TIP_EMPTY);
            }
        });

        // Loaded once and reused. hideGuideTip also uses the fade-out duration to time when
        // hideRunnable sets the view GONE.
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_anim);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
    }

    /**
     * Does nothing until the view has layout params, which happens once it is added to a parent,
     * and nothing when the degrees have not changed. The view is rotated by the negated degrees to
     * cancel the device rotation.
     */
    public void setRotation(OrientationMonitor.Rotation rotation) {
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) getLayoutParams();
        if (layoutParams != null && rotationDegrees != rotation.getDegrees()) {
            super.setRotation(-1 * rotation.getDegrees());
            // Stored before the tip is re-chosen below, because setHelpTextBasedOnRotation reads
            // rotationDegrees to pick horizontal or vertical.
            rotationDegrees = rotation.getDegrees();

            // check if we need to change the text based on the rotation
            if (guideTip == GuideTip.GUIDE_BEGIN_REAR_HORIZONTAL || guideTip == GuideTip.GUIDE_BEGIN_REAR_VERTICAL) {
                // The HORIZONTAL value only selects the rear family here; the helper picks the
                // variant from the new rotation.
                setHelpTextBasedOnRotation(GuideTip.GUIDE_BEGIN_REAR_HORIZONTAL);
            } else if (guideTip == GuideTip.GUIDE_BEGIN_SELFIE_HORIZONTAL || guideTip == GuideTip.GUIDE_BEGIN_SELFIE_VERTICAL) {
                setHelpTextBasedOnRotation(GuideTip.GUIDE_BEGIN_SELFIE_HORIZONTAL);
            }

            // The offset from center goes on a single edge: bottom for Rotation0 and unknown
            // values, top for 180, right for 90, left for 270. The other three margins are zeroed
            // so no margin from the previous rotation remains.
            switch(rotation) {
                case Rotation90:
                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.rightMargin =
                            (int) getResources().
                                    getDimension(R.dimen.guide_center_offset_landscape);
                    layoutParams.leftMargin = 0;
                    break;

                case Rotation180:
                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin =
                            (int) getResources().
                                    getDimension(R.dimen.guide_center_offset_portrait);
                    layoutParams.rightMargin = 0;
                    layoutParams.leftMargin = 0;
                    break;

                case Rotation270:
                    layoutParams.bottomMargin = 0;
                    layoutParams.topMargin = 0;
                    layoutParams.rightMargin = 0;
                    layoutParams.leftMargin =
                            (int) getResources().
                                    getDimension(R.dimen.guide_center_offset_landscape);
                    break;

                case Rotation0:
                default:
                    layoutParams.bottomMargin =
                            (int) getResources().
                                    getDimension(R.dimen.guide_center_offset_portrait);
                    layoutParams.topMargin = 0;
                    layoutParams.rightMargin = 0;
                    layoutParams.leftMargin = 0;
                    break;
            }
            // Setting the params again is what applies the changed margins and requests a new
            // layout.
            setLayoutParams(layoutParams);
        }
    }

    /**
     * Sets the text and image that will be displayed in the guide tip banner.
     * @param guideTip The tip to show; GUIDE_TIP_EMPTY hides the banner.
     */
    public void setGuideTip(GuideTip guideTip) {
        // The change guard means repeating the current tip neither rebuilds the text nor updates
        // the layout. Showing the banner is left to showGuideTip, which callers invoke separately.
        if (this.guideTip != guideTip) {
            Logger.noOpLog("GTIP", "setGuideTip " + guideTip);
            this.guideTip = guideTip;

            // The icon is sized to its intrinsic bounds because an ImageSpan draws within the
            // drawable's bounds. It is only placed in the text for the four begin tips.
            Drawable image =
                    getResources().getDrawable(
                            R.drawable.ic_panorama_horizontal_black_24dp);
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(image, DynamicDrawableSpan.ALIGN_BOTTOM);
            // The prefix ends in " @ ", and the '@' is a placeholder that the ImageSpan replaces
            // with the icon. Concatenating builder with a String uses its toString, so the
            // combined text starts without spans. The pano_icon_text string must not contain '@',
            // or indexOf would place the icon there instead.
            SpannableString builder =
                    new SpannableString(
                            getResources().getString(R.string.pano_icon_text) + " @ ");

            switch (guideTip) {

                case GUIDE_BEGIN_REAR_HORIZONTAL:
                    SpannableString horizontal =
                            new SpannableString(
                                    builder + getResources().
                                            getString(R.string.guide_text_pano_help_horizontal));
                    // The span covers exactly the one '@' character, from indexOf("@") to one past
                    // it.
                    horizontal.setSpan(span, horizontal.toString().indexOf("@"),
                            horizontal.toString().indexOf("@") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    label.setText(horizontal);
                    break;

                case GUIDE_BEGIN_REAR_VERTICAL:
                    SpannableString vertical =
                            new SpannableString(
                                    builder + getResources()
                                            .getString(R.string.guide_text_pano_help_vertical));
                    vertical.setSpan(span, vertical.toString().indexOf("@"),
                            vertical.toString().indexOf("@") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    label.setText(vertical);
                    break;

                case GUIDE_TIP_TEXT_PANORAMA_STITCHING:
                    label.setText(R.string.guide_text_pano_stitching);
                    break;

                case GUIDE_TIP_TEXT_PANORAMA_SPEED:
                    label.setText(R.string.guide_text_pano_speed);
                    break;

                case GUIDE_TIP_TEXT_PANORAMA_ALIGN:
                    label.setText(R.string.guide_text_pano_align);
                    break;

                case GUIDE_TIP_TEXT_PANORAMA_HOLD_STEADY:
                    label.setText(R.string.guide_text_selfie_pano_hold);
                    break;

                case GUIDE_BEGIN_SELFIE_HORIZONTAL:
                    SpannableString selfieHorizontal =
                            new SpannableString(
                                    builder + getResources().
                                            getString(R.string.guide_text_selfie_pano_help_horizontal));
                    selfieHorizontal.setSpan(span, selfieHorizontal.toString().indexOf("@"),
                            selfieHorizontal.toString().indexOf("@") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    label.setText(selfieHorizontal);
                    break;

                case GUIDE_BEGIN_SELFIE_VERTICAL:
                    SpannableString selfieVertical =
                            new SpannableString(
                                    builder + getResources()
                                            .getString(R.string.guide_text_selfie_pano_help_vertical));
                    selfieVertical.setSpan(span, selfieVertical.toString().indexOf("@"),
                            selfieVertical.toString().indexOf("@") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    label.setText(selfieVertical);
                    break;

                case GUIDE_PANORAMA_SELFIE_STOP:
                    label.setText(R.string.guide_text_selfie_pano_stop);
                    break;

                case GUIDE_PANORAMA_SELFIE_RIGHT:
                    label.setText(R.string.guide_text_selfie_pano_right);
                    break;

                case GUIDE_PANORAMA_SELFIE_LEFT:
                    label.setText(R.string.guide_text_selfie_pano_left);
                    break;

                case GUIDE_PANORAMA_SELFIE_UP:
                    label.setText(R.string.guide_text_selfie_pano_up);
                    break;

                case GUIDE_PANORAMA_SELFIE_DOWN:
                    label.setText(R.string.guide_text_selfie_pano_down);
                    break;

                // Returning here skips updateLabelLayout, so the dismiss button keeps its last
                // visibility while the banner fades out.
                case GUIDE_TIP_EMPTY:
                default:
                    hideGuideTip();
                    return;
            }

            // Runs after the text is set so the dismiss button and label end margin match the new
            // tip.
            updateLabelLayout();
        }
    }

    /**
     * Cancelling the pending hideRunnable keeps a fade-out that is still running from setting the
     * view GONE after the tip has been shown again. The fade-in only plays when the banner was not
     * already visible.
     */
    public void showGuideTip() {
        clearAnimation();
        removeCallbacks(hideRunnable);

        if (getVisibility() != View.VISIBLE) {
            startAnimation(fadeInAnimation);
            setVisibility(VISIBLE);
        }
    }

    /**
     * The view stays visible while the fade-out plays. hideRunnable sets it GONE once the
     * animation's duration has passed, and the GONE check keeps repeated calls from restarting the
     * fade.
     */
    public void hideGuideTip() {
        if (getVisibility() != View.GONE) {
            Logger.noOpLog("GTIP", "hideGuideTip ");
            clearAnimation();
            removeCallbacks(hideRunnable);

            startAnimation(fadeOutAnimation);
            postDelayed(hideRunnable, fadeOutAnimation.getDuration());
        }
    }

    /**
     * Kept as a single field so that removeCallbacks in showGuideTip and hideGuideTip can cancel
     * the exact instance that was posted.
     */
    private Runnable hideRunnable = new Runnable(){
        @Override
        public void run() {
            setVisibility(GONE);
            clearAnimation();
        }
    };

    @Override
    public void onBarsClosed() {

    }

    /**
     * Hiding leaves guideTip as it is, so onCaptureModeBarOpened can show the same tip again
     * later.
     */
    @Override
    public void onFilterBarOpened() {
        if (guideTip != GuideTip.GUIDE_TIP_EMPTY) {
            hideGuideTip();
        }
    }

    @Override
    public void onCaptureModeBarOpened() {
        if (guideTip != GuideTip.GUIDE_TIP_EMPTY) {
            showGuideTip();
        }
    }

    /**
     * Shows the rear help, in the wording that fits the current rotation, only while the rear help
     * setting is OFF, meaning it has not been dismissed. Otherwise the tip is cleared and the
     * banner hidden.
     */
    @Override
    public void onPanoramaHidden() {
        if ((settings != null) && (settings.getPanoRearHelp() == ToggleMode.OFF)) {
            setHelpTextBasedOnRotation(GuideTip.GUIDE_BEGIN_REAR_HORIZONTAL);
            showGuideTip();
        } else {
            setGuideTip(GuideTip.GUIDE_TIP_EMPTY);
            hideGuideTip();
        }
    }

    /**
     * Same flow as onPanoramaHidden, but for the selfie help and the front help setting.
     */
    @Override
    public void onPanoramaShown() {
        if ((settings != null) && (settings.getPanoFrontHelp() == ToggleMode.OFF)) {
            setHelpTextBasedOnRotation(GuideTip.GUIDE_BEGIN_SELFIE_HORIZONTAL);
            showGuideTip();
        } else {
            setGuideTip(GuideTip.GUIDE_TIP_EMPTY);
            hideGuideTip();
        }
    }

    @Override
    public void onWarningTooFast() {
        setGuideTip(GuideTip.GUIDE_TIP_TEXT_PANORAMA_SPEED);
        showGuideTip();
    }

    @Override
    public void onWarningTooFar() {
        setGuideTip(GuideTip.GUIDE_TIP_TEXT_PANORAMA_ALIGN);
        showGuideTip();
    }

    /**
     * Clearing to EMPTY hides the banner through setGuideTip, unless the tip is already EMPTY.
     */
    @Override
    public void onCaptureTipRequested() {
        setGuideTip(GuideTip.GUIDE_TIP_EMPTY);
    }

    /**
     * Each sweep callback shows the tip for the opposite direction: right maps to LEFT, left to
     * RIGHT, down to UP and up to DOWN.
     */
    @Override
    public void onSweepRight() {
        setGuideTip(GuideTip.GUIDE_PANORAMA_SELFIE_LEFT);
        showGuideTip();
    }

    @Override
    public void onSweepLeft() {
        setGuideTip(GuideTip.GUIDE_PANORAMA_SELFIE_RIGHT);
        showGuideTip();
    }

    @Override
    public void onSweepDown() {
        setGuideTip(GuideTip.GUIDE_PANORAMA_SELFIE_UP);
        showGuideTip();
    }

    @Override
    public void onSweepUp() {
        setGuideTip(GuideTip.GUIDE_PANORAMA_SELFIE_DOWN);
        showGuideTip();
    }

    /**
     * The tip passed in chooses the family (selfie or rear); rotationDegrees chooses the variant.
     * Degrees equal to Rotation0's or Rotation180's, or -1, give HORIZONTAL; degrees equal to
     * Rotation90's or Rotation270's give VERTICAL. Any other value leaves the current tip
     * unchanged, and tips outside the two begin families are ignored.
     */
    private void setHelpTextBasedOnRotation(GuideTip tip) {
        if (tip == GuideTip.GUIDE_BEGIN_SELFIE_VERTICAL || tip == GuideTip.GUIDE_BEGIN_SELFIE_HORIZONTAL) {
            if (rotationDegrees == OrientationMonitor.Rotation.Rotation0.getDegrees() || rotationDegrees == OrientationMonitor.Rotation.Rotation180.getDegrees() || rotationDegrees == -1f) {
                // portrait
                setGuideTip(GuideTip.GUIDE_BEGIN_SELFIE_HORIZONTAL);
            } else if (rotationDegrees == OrientationMonitor.Rotation.Rotation90.getDegrees() || rotationDegrees == OrientationMonitor.Rotation.Rotation270.getDegrees()) {
                setGuideTip(GuideTip.GUIDE_BEGIN_SELFIE_VERTICAL);
            }
        }  else if (tip == GuideTip.GUIDE_BEGIN_REAR_HORIZONTAL || tip == GuideTip.GUIDE_BEGIN_REAR_VERTICAL) {
            if (rotationDegrees == OrientationMonitor.Rotation.Rotation0.getDegrees() || rotationDegrees == OrientationMonitor.Rotation.Rotation180.getDegrees() || rotationDegrees == -1f) {
                // portrait
                setGuideTip(GuideTip.GUIDE_BEGIN_REAR_HORIZONTAL);
            } else if (rotationDegrees == OrientationMonitor.Rotation.Rotation90.getDegrees() || rotationDegrees == OrientationMonitor.Rotation.Rotation270.getDegrees()) {
                setGuideTip(GuideTip.GUIDE_BEGIN_REAR_VERTICAL);
            }
        }
    }

    /**
     * A null coordinator is ignored. Registering as a listener means onLoaded reloads the settings
     * later; when the coordinator is already enabled, they are loaded right away.
     */
    public void setCoordinator(CameraSettingsCoordinator coordinator) {
        if (coordinator != null) {
            this.coordinator = coordinator;
            this.coordinator.addListener(this);
            if( this.coordinator.isEnabled() ) {
                loadSettings();
            }
        }
    }

    @Override
    public void onLoaded() {
        loadSettings();
    }

    /**
     * Requires coordinator to be set, which holds because only setCoordinator and onLoaded, the
     * listener callback it registers, call this method.
     */
    private void loadSettings() {
        settings = coordinator.getHelpDisplayedSettings();
    }

    /**
     * The four begin tips get an end margin that leaves room for the visible dismiss button; every
     * other tip hides the button and uses a zero margin so the label takes the full width.
     */
    private void updateLabelLayout() {
        // Leave room for the dismiss button when it is shown.
        int labelEndMargin = 0;
        FrameLayout.LayoutParams labelParams =
                (FrameLayout.LayoutParams) label.getLayoutParams();
        if ((guideTip == GuideTip.GUIDE_BEGIN_SELFIE_VERTICAL) || (guideTip == GuideTip.GUIDE_BEGIN_SELFIE_HORIZONTAL) ||
                (guideTip == GuideTip.GUIDE_BEGIN_REAR_HORIZONTAL) || (guideTip == GuideTip.GUIDE_BEGIN_REAR_VERTICAL)) {
            labelEndMargin = (int) getResources().getDimension(R.dimen.guide_tip_close_button_margin);
            dismissButton.setVisibility(VISIBLE);
        } else {
            dismissButton.setVisibility(GONE);
        }
        // setMarginEnd applies to the right edge in left-to-right layouts and the left edge in
        // right-to-left layouts, matching where the end-side dismiss button sits.
        labelParams.setMarginEnd(labelEndMargin);
        label.setLayoutParams(labelParams);
    }
}
