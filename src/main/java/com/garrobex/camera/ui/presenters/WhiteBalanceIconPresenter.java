/*
 * Presents five preset white-balance icon buttons, with at most one highlighted by its yellow
 * icon. A click reports the preset to the selection listener, then moves the highlight and records
 * the button's index. Once linked to a CameraSettingsCoordinator, the view listens to the white
 * balance slider and model. Slider moves clear the highlight unless the model's selected mode is
 * Presets, and turning slider auto mode on clears it too. moveSelection steps the highlight
 * through enabled buttons for stepped input, and setTint rotates all the icons together.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.WhiteBalance;
import com.garrobex.camera.application.model.WhiteBalanceMode;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.ui.control.WhiteBalanceControl;
import com.garrobex.camera.ui.coordination.CameraSettingsCoordinator;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.WhiteBalanceModel;
import com.garrobex.camera.util.MathUtils;

import java.util.ArrayList;

public class WhiteBalanceIconPresenter extends LinearLayout implements AbstractSlider.SliderListener, CameraSettingsCoordinator.SettingsLoadedCallback, SettingModel.ValueListener<WhiteBalanceMode> {

    private final CameraButtonSmall incandescentButton;
    private final CameraButtonSmall fluorescentButton;
    private final CameraButtonSmall sunnyButton;
    private final CameraButtonSmall cloudyButton;
    private final CameraButtonSmall shadeButton;
    private CameraSettingsCoordinator coordinator;
    private SelectionListener selectionListener;
    /**
     * Last mode known from the model; defaults to ContinuousKelvin, so slider moves clear the
     * highlight until the model reports Presets.
     */
    private WhiteBalanceMode presetWhiteBalance = WhiteBalanceMode.ContinuousKelvin;
    private WhiteBalance selectedWhiteBalance;
    /**
     * True while no button is highlighted; lets clearSelection skip redundant icon resets.
     */
    private boolean noSelection = true;
    /**
     * Value from the previous setTint call, used as the start of the next rotation animation.
     */
    private int tintIndex = 0;
    /**
     * Position in buttons of the highlighted preset, or -1 for none; moveSelection steps from
     * here.
     */
    private int selectedIndex = -1;
    /**
     * Order is fixed by addButtons (incandescent, fluorescent, sunny, cloudy, shade = 0 to 4) and
     * drives both indexOf and moveSelection.
     */
    private ArrayList<BaseCameraButton> buttons = new ArrayList<>(5);

    public WhiteBalanceIconPresenter(final Context context) {
        this(context, null);
    }

    public WhiteBalanceIconPresenter(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        // Only this constructor makes the view clickable; the one-argument constructor reaches it,
        // but a direct three-argument call does not.
        setClickable(true);
    }

    public WhiteBalanceIconPresenter(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final LayoutInflater layout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = layout.inflate(R.layout.white_balance_icon_selector, this);

        incandescentButton = (CameraButtonSmall) v.findViewById(R.id.whiteBalanceIncandescent);
        fluorescentButton = (CameraButtonSmall) v.findViewById(R.id.whiteBalanceFluorescent);
        sunnyButton = (CameraButtonSmall) v.findViewById(R.id.whiteBalanceSunny);
        cloudyButton = (CameraButtonSmall) v.findViewById(R.id.whiteBalanceCloudy);
        shadeButton = (CameraButtonSmall) v.findViewById(R.id.whiteBalanceShade);

        // Every button starts with its white, unselected icon.
        incandescentButton.setButtonResource(R.drawable.ic_wb_incandescent_white_24dp);
        incandescentButton.setContentDescription(context.getString(R.string.white_balance_incandescent_desc));
        incandescentButton.setClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener hears the preset before the highlight changes.
                if (selectionListener != null) {
                    selectionListener.onWhiteBalanceSelected(WhiteBalance.INCANDESCENT);
                }
                setSelectedButton(WhiteBalance.INCANDESCENT);
                // indexOf finds the button because addButtons has filled the list by the end of
                // the constructor, before any click can run.
                selectedIndex = buttons.indexOf(incandescentButton);
            }
        });

        fluorescentButton.setButtonResource(R.drawable.ic_wb_florescent_white_24dp);
        fluorescentButton.setContentDescription(context.getString(R.string.white_balance_fluorescent_desc));
        fluorescentButton.setClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selectionListener != null) {
                    selectionListener.onWhiteBalanceSelected(WhiteBalance.FLUORESCENT);
                }
                setSelectedButton(WhiteBalance.FLUORESCENT);
                selectedIndex = buttons.indexOf(fluorescentButton);
            }
        });

        sunnyButton.setButtonResource(R.drawable.ic_wb_daylight_white_24dp);
        sunnyButton.setContentDescription(context.getString(R.string.white_balance_sunny_desc));
        sunnyButton.setClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selectionListener != null) {
                    selectionListener.onWhiteBalanceSelected(WhiteBalance.SUNNY);
                }
                setSelectedButton(WhiteBalance.SUNNY);
                selectedIndex = buttons.indexOf(sunnyButton);
            }
        });

        cloudyButton.setButtonResource(R.drawable.ic_wb_cloudy_white_24dp);
        cloudyButton.setContentDescription(context.getString(R.string.white_balance_cloudy_desc));
        cloudyButton.setClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selectionListener != null) {
                    selectionListener.onWhiteBalanceSelected(WhiteBalance.CLOUDY);
                }
                setSelectedButton(WhiteBalance.CLOUDY);
                selectedIndex = buttons.indexOf(cloudyButton);
            }
        });

        shadeButton.setButtonResource(R.drawable.ic_wb_shade_white_24dp);
        shadeButton.setContentDescription(context.getString(R.string.white_balance_shade_desc));
        shadeButton.setClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selectionListener != null) {
                    selectionListener.onWhiteBalanceSelected(WhiteBalance.SHADE);
                }
                setSelectedButton(WhiteBalance.SHADE);
                selectedIndex = buttons.indexOf(shadeButton);
            }
        });

        addButtons();
    }

    private void addButtons() {
        buttons.add(incandescentButton);
        buttons.add(fluorescentButton);
        buttons.add(sunnyButton);
        buttons.add(cloudyButton);
        buttons.add(shadeButton);
    }

    public void setWhiteBalanceIconSelectionListener(final SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * A null coordinator is ignored. If the coordinator is already enabled the view syncs at once;
     * otherwise it waits for onLoaded.
     */
    public void attachCoordinator(final CameraSettingsCoordinator coordinator) {
        if (coordinator != null) {
            this.coordinator = coordinator;
            this.coordinator.addListener(this);
            if (this.coordinator.isEnabled()) {
                syncWithCoordinator();
            }
        }
    }

    @Override
    public void onLoaded() {
        syncWithCoordinator();
    }

    protected void syncWithCoordinator() {

        // Either part may be missing; each is wired up only when present.
        final WhiteBalanceControl whiteBalanceControl = coordinator.getWhiteBalanceControl();
        if (whiteBalanceControl != null) {
            whiteBalanceControl.addListener(this);
        }

        final WhiteBalanceModel whiteBalanceModel = coordinator.getWhiteBalanceSetting();
        if (whiteBalanceModel != null) {
            whiteBalanceModel.addListener(this);
            // Seeds the mode from the model's current value; later selected-value reports replace
            // it.
            presetWhiteBalance = whiteBalanceModel.getCurrentValue();
        }
    }

    private void setSelectedButton(final WhiteBalance whiteBalance) {
        // check if we're already selected.
        if (selectedWhiteBalance != whiteBalance) {

            // Highlights the new button before un-highlighting the old one; a preset outside the
            // five cases highlights nothing but still becomes the selection.
            switch (whiteBalance) {
                case INCANDESCENT:
                    setIncandescentButtonSelected(true);
                    break;
                case FLUORESCENT:
                    setFluorescentButtonSelected(true);
                    break;
                case SUNNY:
                    setSunnyButtonSelected(true);
                    break;
                case CLOUDY:
                    setCloudyButtonSelected(true);
                    break;
                case SHADE:
                    setShadeButtonSelected(true);
                    break;
            }
            noSelection = false;

            // Null when nothing has been highlighted yet or after clearSelection.
            if (selectedWhiteBalance != null) {
                deselectButton(selectedWhiteBalance);
            }

            selectedWhiteBalance = whiteBalance;
        }
    }

    private void deselectButton(final WhiteBalance whiteBalance) {
        switch (whiteBalance) {
            case INCANDESCENT:
                setIncandescentButtonSelected(false);
                break;
            case FLUORESCENT:
                setFluorescentButtonSelected(false);
                break;
            case SUNNY:
                setSunnyButtonSelected(false);
                break;
            case CLOUDY:
                setCloudyButtonSelected(false);
                break;
            case SHADE:
                setShadeButtonSelected(false);
                break;
        }
    }

    /**
     * Yellow icon marks the selected preset, white the unselected; the other four setters follow
     * the same rule.
     */
    private void setIncandescentButtonSelected(final boolean selected) {
        int resource;
        if (selected) {
            resource = R.drawable.ic_wb_incandescent_yellow_24dp;
        } else {
            resource = R.drawable.ic_wb_incandescent_white_24dp;
        }
        incandescentButton.setButtonResource(resource);
    }

    private void setFluorescentButtonSelected(final boolean selected) {
        int resource;
        if (selected) {
            resource = R.drawable.ic_wb_florescent_yellow_24dp;
        } else {
            resource = R.drawable.ic_wb_florescent_white_24dp;
        }
        fluorescentButton.setButtonResource(resource);
    }

    private void setSunnyButtonSelected(final boolean selected) {
        int resource;
        if (selected) {
            resource = R.drawable.ic_wb_daylight_yellow_24dp;
        } else {
            resource = R.drawable.ic_wb_daylight_white_24dp;
        }
        sunnyButton.setButtonResource(resource);
    }

    private void setCloudyButtonSelected(final boolean selected) {
        int resource;
        if (selected) {
            resource = R.drawable.ic_wb_cloudy_yellow_24dp;
        } else {
            resource = R.drawable.ic_wb_cloudy_white_24dp;
        }
        cloudyButton.setButtonResource(resource);
    }

    private void setShadeButtonSelected(final boolean selected) {
        int resource;
        if (selected) {
            resource = R.drawable.ic_wb_shade_yellow_24dp;
        } else {
            resource = R.drawable.ic_wb_shade_white_24dp;
        }
        shadeButton.setButtonResource(resource);
    }

    @Override
    public void onActiveChanged(final int sliderId, final boolean active) {

    }

    @Override
    public void onAutoModeChanged(final int sliderId, final boolean active, final boolean autoMode) {
        // slider 4 is the white balance slider
        if (sliderId == 4 && active) {
            clearSelection();
        }
    }

    @Override
    public void onScaleChanged(final int sliderId, final float scale) {

    }

    @Override
    public void onPositionChanged(final int sliderId, final double position) {
        // While the model's selected mode is Presets, position changes leave the highlight in
        // place.
        if (sliderId == 4) {
            if (presetWhiteBalance != WhiteBalanceMode.Presets) {
                // show no selected state when not changed by preset
                clearSelection();
            }
        }
    }

    /**
     * Resets all five icons, not only the highlighted one, and forgets both the index and the
     * preset.
     */
    private void clearSelection() {
        if (!noSelection) {
            setIncandescentButtonSelected(false);
            setFluorescentButtonSelected(false);
            setSunnyButtonSelected(false);
            setCloudyButtonSelected(false);
            setShadeButtonSelected(false);
            noSelection = true;
            selectedIndex = -1;
            selectedWhiteBalance = null;
        }
    }

    @Override
    public void onCurrentValueChanged(final String k, final WhiteBalanceMode value) {
    }

    @Override
    public void onSelectedValueChanged(final String k, final WhiteBalanceMode value) {
        // Stored for onPositionChanged to decide whether slider moves clear the highlight.
        presetWhiteBalance = value;
    }

    /**
     * Equal values do nothing. Otherwise the old and new values give a start and a target through
     * MathUtils, every button animates with the same pair, and the new value becomes the start for
     * the next call.
     */
    public void setTint(final int tintIndex) {
        if (this.tintIndex != tintIndex) {

            final int x = MathUtils.unwrapAngle(this.tintIndex, tintIndex);
            final int angle = MathUtils.wrapAngle(this.tintIndex, tintIndex);

            incandescentButton.animateRotation(x, angle);
            fluorescentButton.animateRotation(x, angle);
            sunnyButton.animateRotation(x, angle);
            cloudyButton.animateRotation(x, angle);
            shadeButton.animateRotation(x, angle);

            this.tintIndex = tintIndex;
        }
    }

    /**
     * Steps from selectedIndex, trying at most five buttons and skipping disabled ones; the first
     * enabled one receives onSingleClick and its index is stored. If every button is disabled
     * nothing changes.
     */
    public void moveSelection(final float direction) {

        if (getVisibility() != View.VISIBLE) {
            // Don't move the selection if not visible.
            return;
        }

        final int buttonCount = 5;
        int index = selectedIndex;

        for (int i = 0; i < buttonCount; i++) {
            // From -1, a negative direction lands on 0 (incandescent) and a positive one on -2,
            // which wraps to 4 (shade).
            index = nextIndex(direction, index);

            final BaseCameraButton c = buttons.get(index);
            if (c.isEnabled()) {
                c.onSingleClick();
                selectedIndex = index;
                break;
            }
        }
    }

    /**
     * A negative direction moves to higher indices; zero or positive moves to lower ones. Both
     * wrap around the list ends.
     */
    private int nextIndex(final float direction, final int index) {
        int nextIndex = 0;
        if (direction < 0) {
            nextIndex = index + 1;
            if (nextIndex >= buttons.size()) {
                nextIndex = 0;
            }
        } else {
            nextIndex = index - 1;
            if (nextIndex < 0) {
                nextIndex = buttons.size() - 1;
            }
        }
        return nextIndex;
    }

    /**
     * Receives the clicked preset before the highlight is updated.
     */
    public interface SelectionListener {
        void onWhiteBalanceSelected(WhiteBalance selected);
    }

}
