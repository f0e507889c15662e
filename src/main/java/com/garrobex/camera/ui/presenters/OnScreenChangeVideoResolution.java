/*
 * Shows the current video format as a two-line button, with the resolution name on the first line
 * and the speed name on the second, and opens a radio-selection dialog over the bound format-speed
 * setting when tapped. bindSettings supplies both setting models; onClick passes
 * resolutionSettings to the dialog, and onDismissed reads stabilizationState for close type 2, so
 * bindSettings has to run before the button is used. While the dialog is open the widget is made
 * non-interactive, and dismissal makes it interactive again. animateRotation turns the widget and
 * any open dialog, and stores the angle so that popups and toasts created later match it.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.ToggleMode;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.VideoFormatSpeedModel;
import com.garrobex.camera.ui.settings.VideoStabilizationModel;
import com.garrobex.camera.util.MathUtils;

import java.util.Collection;

/**
 * Represents the on-screen widget button which allows video resolution to be changed
 */
public class OnScreenChangeVideoResolution extends FrameLayout implements View.OnClickListener, View.OnTouchListener,
        SettingModel.ValueListener<VideoFormat>, SettingModel.CapabilitiesListener<VideoFormat>, BaseDialog.DismissListener {

    /**
     * Read once from resources in the constructor and used as the title of every dialog that
     * onClick creates.
     */
    private final String dialogTitle;

    private TextView firstLineText;
    private TextView secondLineText;
    private View frameView;
    private VideoStabilizationModel stabilizationState;
    /**
     * Non-null only between onClick creating a dialog and onDismissed clearing it.
     */
    private RadioSelectionDialog<VideoFormat> resolutionPopup;
    /**
     * Last rotation passed to animateRotation, reused to orient popups and toasts created later;
     * 0 until the first call.
     */
    private int toastOffset = 0;
    /**
     * Drawn behind the frame while a touch is held down; onTouch removes it again on ACTION_UP.
     */
    private final Drawable backPlate;
    /**
     * Passed to each dialog that onClick creates; set only by bindSettings, and only when the
     * given model is non-null.
     */
    private VideoFormatSpeedModel resolutionSettings;

    public OnScreenChangeVideoResolution(Context context) {
        this(context, null);
    }

    public OnScreenChangeVideoResolution(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnScreenChangeVideoResolution(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        dialogTitle = context.getResources().getString(R.string.video_resolution_dialog_title);

        // The inflate has to come before the findViewById calls below, which look up children of
        // this layout.
        inflate(getContext(), R.layout.onscreen_two_line_text_button, this);

        frameView = (View) findViewById(R.id.onscreen_two_line_text_button_frame);
        firstLineText = (TextView) findViewById(R.id.onscreen_two_line_text_button_first_line_text);
        secondLineText = (TextView) findViewById(R.id.onscreen_two_line_text_button_second_line_text);
        backPlate = context.getDrawable(R.drawable.button_back_plate);

        // This object handles both events: touches swap the back plate, and clicks open the
        // dialog.
        this.setOnClickListener(this);
        this.setOnTouchListener(this);
    }

    @Override
    public void onSelectedValueChanged(String name, VideoFormat value) {

    }

    @Override
    public void onCapabilitiesChanged(String settingName, Collection<VideoFormat> valueList) {   // valueList not used
    }

    @Override
    public void onCurrentValueChanged(String name, VideoFormat value) {
        // Only the video format/speed setting updates the label; any other setting name reaching
        // this listener is ignored.
        if (name.equals("VIDEO_FORMAT_SPEED")) {
            showResolution(value);
        }
    }

    @Override
    public void onClick(View v) {

        // Clickability and enabled state are both turned off without recoloring the text, so a
        // second tap does not open another dialog; onDismissed turns them back on.
        setInteractive(false, false);

        resolutionPopup = new RadioSelectionDialog<VideoFormat>(getContext(), dialogTitle, resolutionSettings);
        resolutionPopup.setDismissListener(this).build().show();
        // The dialog is created after the last animateRotation call, so it must be rotated to the
        // stored angle at once.
        resolutionPopup.rotate(toastOffset);

    }

    public void animateRotation(int fromRotation, int toRotation) {

        // A hidden widget jumps to the new angle with a zero duration, while a visible one
        // animates.
        if (getVisibility() != View.VISIBLE) {
            MathUtils.animateRotationDuration(this, fromRotation, toRotation, 0);
        } else {
            MathUtils.animateRotation(this, fromRotation, toRotation);
        }

        if (resolutionPopup != null) {
            resolutionPopup.rotate(toRotation);
        }

        toastOffset = toRotation;
    }

    @Override
    public void onDismissed(int closeType) {

        setInteractive(true, false);

        // Only close type 2 checks for the stabilization warning; every close type re-enables the
        // button and clears the dialog reference.
        if (closeType == 2) {
            // The toast appears only when the selected stabilization value is ON and the current
            // value is OFF, and it is oriented with toastOffset like the widget.
            if (stabilizationState.getSelectedValue() == ToggleMode.ON && stabilizationState.getCurrentValue() == ToggleMode.OFF) {

                ToastPresenter toastPresenter = new ToastPresenter(getContext());
                toastPresenter.showToast(getContext().getResources().getString(R.string.video_stabilization_disabled_toast),
                        ToastPresenter.ToastDuration.LENGTH_LONG, toastOffset);
            }
        }

        // Cleared so that animateRotation no longer rotates a dismissed dialog.
        resolutionPopup = null;
    }

    /**
     * A null format model leaves the earlier model and label in place, but the stabilization model
     * is replaced even when it is null.
     */
    public void bindSettings(VideoFormatSpeedModel videoFormatSpeed, VideoStabilizationModel videoStabilization) {
        if (videoFormatSpeed != null) {
            this.resolutionSettings = videoFormatSpeed;
            showResolution(videoFormatSpeed.getCurrentValue());
        }

        this.stabilizationState = videoStabilization;
    }

    /**
     * The format's description becomes the accessibility text for the whole widget.
     */
    private void showResolution(VideoFormat format) {
        firstLineText.setText(format.getResolutionName(getContext()));
        secondLineText.setText(format.getSpeedName(getContext()));
        setContentDescription(format.getDescription(getContext()));
    }

    /**
     * When showTint is true the text turns white if interactive and gray otherwise; onClick and
     * onDismissed pass false, so the colors stay unchanged.
     */
    public void setInteractive(boolean interactive, boolean showTint) {
        this.setClickable(interactive);
        this.setEnabled(interactive);

        if (showTint) {
            firstLineText.setTextColor(interactive ? Color.WHITE : Color.GRAY);
            secondLineText.setTextColor(interactive ? Color.WHITE : Color.GRAY);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Actions other than down and up leave the background unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                frameView.setBackground(backPlate);
                break;

            case MotionEvent.ACTION_UP:
                frameView.setBackground(null);
                break;
        }

        // Returning false leaves the event unconsumed, so View's own touch handling still runs and
        // delivers the click to onClick.
        return false;
    }
}
