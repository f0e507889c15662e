/*
 * A list selector for the JPEG encoder that keeps two label lists. encoderLabels holds a label for
 * every JpegEncoder in enum order, while items holds only the encoders the model supports.
 * selectedIndex points into items, and matches with the model's values are made by comparing
 * labels. When the user picks an item, the label's position in the full list is reported, not its
 * position in items.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.application.model.JpegEncoder;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

public class JpegEncoderSelection extends SelectList<JpegEncoder> {

    /**
     * Always holds every encoder's label in enum order and is used to turn a filtered index back
     * into an enum position.
     */
    private ArrayList<String> encoderLabels = new ArrayList<>();

    public JpegEncoderSelection(Context context) {
        this(context, null);
    }

    public JpegEncoderSelection(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JpegEncoderSelection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        selectedName = "JPEG_ENCODER";

        // Hide the top title and description, the setting name is shown instead

        titleView.setText("ok");
        titleView.setVisibility(GONE);

        nameView.setText("Jpeg Encoder");

        descriptionView.setText("");
        descriptionView.setVisibility(GONE);

        // Set before initList, which reads selectedIndex; at that point items holds all encoders,
        // so the ordinal is in range.
        selectedIndex = JpegEncoder.getDefault().ordinal();

        dialogTitle = "Select Jpeg Encoder";


        initList();
    }

    @Override
    public void setModel(SettingModel<JpegEncoder> model) {
        super.setModel(model);

        Logger.noOpLog("SELT", "initializeButtonWithModel Jpeg Encoder: " + (model != null ? model.getCurrentValue() : null));

        if(model != null) {
            updateSupportedEncoders(model.getValues());

            // indexOf returns -1 when the current encoder is not among the supported labels; the
            // check below then falls back to item 0.
            selectedIndex = items.indexOf(getEncoderLabel(model.getCurrentValue()));

            // Make sure the index is valid
            if (selectedIndex < 0 || selectedIndex >= items.size()) {
                selectedIndex = 0;
            }

            listView.setText(items.get(selectedIndex));
        }
    }

    @Override
    protected void initList() {
        encoderLabels.clear();
        items.clear();

        for(JpegEncoder mode: JpegEncoder.values()) {
            encoderLabels.add(getEncoderLabel(mode));
            items.add(getEncoderLabel(mode));
        }

        listView.setText(items.get(selectedIndex));
    }

    private String getEncoderLabel(JpegEncoder value)
    {
        if(value == null)
        {
            // A null encoder is labelled as DEFAULT_WHEN_UNSUPPORTED.
            value = JpegEncoder.DEFAULT_WHEN_UNSUPPORTED;
        }

        switch (value)
        {
            case ANDROID_SW_JPEG_ENCODER:
                return "Android software encoder";

            case MORPHO_SW_JPEG_ENCODER:
                return "Morpho software encoder";

            case QC_HW_JPEG_ENCODER:
                return "Hardware Encoder";

            // Any value without its own case gets the Morpho label.
            default:
                return "Morpho software encoder";
        }
    }

    @Override
    public void onCurrentValueChanged(String key, JpegEncoder v) {

        Logger.noOpLog("SELT", "onSettingsCurrentValueChanged k:" + key + " v:" + v + ", mSelectedValue:" + selectedIndex);

        // Compares label positions, so a value whose label is already selected causes no redraw.
        if(key.equals("JPEG_ENCODER") && items.indexOf(getEncoderLabel(v)) != selectedIndex) {
            selectedIndex =items.indexOf(getEncoderLabel(v));
            showSelectedEncoder();
        }
    }

    /** An index outside the list, such as an encoder it does not hold, shows the first item. */
    private void showSelectedEncoder() {
        // An index of -1 from an unsupported encoder, or an index left past the end after the list
        // shrank, resets to the first item.
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
        // An empty list shows an empty string instead of indexing into it.
        listView.setText(items.isEmpty() ? "" : items.get(selectedIndex));
    }

    @Override
    public void onCapabilitiesChanged(String key, Collection<JpegEncoder> supportedValues) {

        Logger.noOpLog("SELT", "SupportValuesChanged: " + key + ", supportedValues.size = " + supportedValues.size());
        // The pattern has no regex metacharacters, so this behaves as an exact match on the key.
        if (key.matches("JPEG_ENCODER")) {
            updateSupportedEncoders(supportedValues);
            showSelectedEncoder();
        }
    }

    private void updateSupportedEncoders(Collection<JpegEncoder> supportedValues)
    {
        items.clear();

        // A null or empty collection leaves the list empty. Supported encoders are added in enum
        // order, not in the collection's order.
        if (supportedValues != null && supportedValues.size() > 0) {
            for(JpegEncoder mode: JpegEncoder.values()) {
                if (supportedValues.contains(mode)) {
                    items.add(getEncoderLabel(mode));
                }
            }
        }

        // The list is enabled only when there are at least two choices.
        listView.setEnabled(items.size() > 1);

    }

    @Override
    protected void onIndexChanged(int which) {

        Logger.noOpLog("SELT", "onItemSelected: " + which);

        if (selectedIndex != which) {
            selectedIndex = which;

            listView.setText(items.get(selectedIndex));
            if (itemListener != null) {
                // For example, with three encoders of which the first and third are supported,
                // items holds two labels, and choosing item 1 reports 2.
                int ix = encoderLabels.indexOf(items.get(selectedIndex));
                itemListener.onItemSelected(selectedName, ix);
            }
        }
    }
}
