/*
 * Presents the video format and speed setting as a pick list. The model given to setModel is cast
 * to VideoFormatSpeedModel, and its supported formats, speed label and current format fill the
 * list; capability and current-value callbacks for the VIDEO_FORMAT_SPEED key refresh that state
 * later. selectFormat is the one place that changes currentFormat and its label, and the item
 * listener hears about a user pick only when it changes the format.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.VideoFormat;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.VideoFormatSpeedModel;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Setting Value List for Video Format
 */

public class VideoFormatWithSpeedSelection extends SelectList<VideoFormat> {

    private VideoFormat currentFormat;
    private VideoFormatSpeedModel settings;
    private ArrayList<VideoFormat> availableFormats;

    public VideoFormatWithSpeedSelection(Context context) {
        this(context, null);
    }

    public VideoFormatWithSpeedSelection(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoFormatWithSpeedSelection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        availableFormats = new ArrayList<>();

        selectedName = "VIDEO_FORMAT_SPEED";
        titleView.setText(getResources().getString(R.string.video_resolution_title));
        nameView.setText(getResources().getString(R.string.video_resolution_prompt));
        descriptionView.setText(getVideoFormatString());
        dialogTitle = this.context.getResources().getString(R.string.video_resolution_dialog_title);
    }

    /**
     * Provide the model to the Preference for Setting.
     */
    @Override
    public void setModel(SettingModel<VideoFormat> model) {
        super.setModel(model);
        if (model != null) {
            // A model of any other type fails this cast with a ClassCastException.
            this.settings = (VideoFormatSpeedModel) model;
            initList();
        }
    }

    /**
     * Initialize the Setting Value list and default value for the Preference.
     */
    @Override
    protected void initList() {
        // updateSelection runs before selectFormat, so the index it sets is for the previous
        // format; selectFormat then moves it when the model's current value differs.
        updateFormats(settings.getValues());
        updateSelection();
        selectFormat(settings.getCurrentValue());
    }

    private void updateFormats(Collection<VideoFormat> supportedValues) {
        items.clear();
        availableFormats.clear();
        // Walking the enum rather than supportedValues keeps the list in declaration order; a
        // label already in items is not added a second time.
        for (VideoFormat v : VideoFormat.values()) {
            if(supportedValues.contains(v)) {
                if(!availableFormats.contains(v)) {
                    availableFormats.add(v);
                }
                if(!items.contains(formatLabel(v))) {
                    items.add(formatLabel(v));
                }
            }
        }
        descriptionView.setText(getVideoFormatString());
    }

    private String getVideoFormatString() {
        String descrString = "";
        // The 24 fps line appears only when that format is supported, while the 30 and 60 fps
        // lines are always added; in the constructor the list is still empty, so only those two
        // appear.
        if (availableFormats.contains(VideoFormat.FORMAT_720P_24FPS)) {
            descrString += " \u2022 " + getResources().getString(R.string.video_resolution_description_24fps);
        }
        descrString += " \u2022 " + getResources().getString(R.string.video_resolution_description_30fps) +
                " \u2022 " + getResources().getString(R.string.video_resolution_description_60fps);
        return descrString;
    }

    private String formatLabel(VideoFormat v) {
        return v.getLabel(context);
    }


    @Override
    public void onCurrentValueChanged(String key, VideoFormat format) {
        Logger.noOpLog("SELT", "onSettingsCurrentValueChanged k:" + key + " v:" + format + ", mSelectedValue:" + selectedIndex);
        if (key.equals("VIDEO_FORMAT_SPEED")) {
            if(currentFormat != format)
                selectFormat(format);
        }
    }

    @Override
    public void onCapabilitiesChanged(String key, Collection<VideoFormat> supportedValues) {
        // matches takes a regular expression, but this literal has no special characters, so it
        // behaves like equals here.
        if (key.matches("VIDEO_FORMAT_SPEED")) {
            Logger.noOpLog("SELT", "SupportValuesChanged: " + key + ", supportedValues.size = " + supportedValues.size());
            updateFormats(supportedValues);
            updateSelection();
        }
    }

    private void updateSelection() {
        listView.setEnabled(availableFormats.size() > 1);

        // A speed of 0 means no resource and so no current value label; a lookup that throws also
        // leaves it null.
        if (settings != null && settings.getSpeed() != 0) {
            try {
                currentValue = context.getResources().getString(settings.getSpeed());
            } catch (RuntimeException e) {
                Logger.error("SELT", "updateSelectionList getString failed: " + e);
                currentValue = null;
            }
        } else {
            currentValue = null;
        }

        // Closing any open dialog keeps it from showing the list as it was before this refresh.
        dismissDialog();
        // If the current format is no longer supported, selectedIndex keeps its old value.
        if(availableFormats.contains(currentFormat)) {
            selectedIndex = availableFormats.indexOf(currentFormat);
        }
    }


    @Override
    protected void onIndexChanged(int index) {
        // The listener is told only when the pick differs from currentFormat.
        if (selectFormat(availableFormats.get(index))) {
            if (itemListener != null) {
                itemListener.onItemSelected(selectedName, currentFormat.getValue());
            }
        }
    }

    private boolean selectFormat(VideoFormat format) {
        boolean changed = false;
        // Returns false and leaves the label alone when the format is unchanged; a format missing
        // from the list still becomes current and gets its label, but the index does not move.
        if(currentFormat != format) {
            currentFormat = format;
            listView.setText(formatLabel(currentFormat));
            if(availableFormats.contains(currentFormat)) {
                selectedIndex = availableFormats.indexOf(currentFormat);
            }
            changed = true;
        }
        return changed;
    }

}
