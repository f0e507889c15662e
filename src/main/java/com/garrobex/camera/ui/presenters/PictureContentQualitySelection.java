/*
 * Builds the JPEG quality setting row on SelectList, with one label per JpegQuality value kept in
 * enum order, so a list index and an ordinal are the same number. A model sets the shown choice.
 * Picking another row reports that quality's value to the item listener under the name
 * "JPEG_QUALITY".
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.JpegQuality;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

public class PictureContentQualitySelection extends SelectList<JpegQuality> {
    private JpegQuality selectedQuality;

    public PictureContentQualitySelection(Context context) {
        this(context, null);
    }

    public PictureContentQualitySelection(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureContentQualitySelection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        selectedName = "JPEG_QUALITY";
        titleView.setText(getResources().getString(R.string.picture_quality_title));
        nameView.setText(getResources().getString(R.string.picture_quality_prompt));
        // Lists both quality descriptions, each preceded by a bullet.
        descriptionView.setText(" \u2022 " +
                getResources().getString(R.string.picture_quality_description_fine) + " \u2022 " +
                getResources().getString(R.string.picture_quality_description_standard)
        );

        dialogTitle = this.context.getResources().getString(R.string.picture_quality_dialog_title);

        initList();
    }

    @Override
    public void setModel(SettingModel<JpegQuality> model) {
        super.setModel(model);

        // With a null model the earlier selection stays. The list is enabled only when there are
        // at least two labels to choose from.
        if (model != null) {
            selectedQuality = model.getSelectedValue();
            selectedIndex = selectedQuality.ordinal();
            listView.setText(items.get(selectedIndex));
        }
        listView.setEnabled(items.size() > 1);
    }

    public static int getQualityStringRes(JpegQuality quality) {
        // Standard and fine have their own labels; any other value falls through to the raw-fine
        // label.
        return quality == JpegQuality.IQ_STANDARD ? R.string.picture_quality_standard :
                quality == JpegQuality.IQ_FINE    ? R.string.picture_quality_fine :
                                                    R.string.picture_quality_raw_fine;
    }

    private String getQualityLabel(JpegQuality quality) {
        return context.getResources().getString(PictureContentQualitySelection.getQualityStringRes(quality));
    }

    @Override
    protected void initList() {
        items.clear();
        // Adding labels in values() order is what lets selectedIndex equal the ordinal, so
        // reordering the enum changes both in step.
        for (JpegQuality quality : JpegQuality.values())
            items.add(getQualityLabel(quality));

        selectedQuality = JpegQuality.getDefault();
        selectedIndex = selectedQuality.ordinal();
        listView.setText(items.get(selectedIndex));
    }

    @Override
    protected void onIndexChanged(int which) {
        // Re-selecting the current row does nothing. Otherwise values()[which] turns the index
        // back into a quality, so index 1 gives the second constant, and only then is the listener
        // told.
        if (selectedIndex != which) {
            selectedIndex = which;
            listView.setText(items.get(which));

            selectedQuality = JpegQuality.values()[selectedIndex];
            if (itemListener != null) {
                Logger.noOpLog("SELT", "onItemSelected JpegQuality :" + selectedQuality.getValue());
                itemListener.onItemSelected(selectedName, selectedQuality.getValue());
            }
        }
    }
}
