/*
 * A list selector for the guide mode. Its items are one label per GuideMode in enum order, so a
 * list index equals the mode's ordinal in both directions. A user pick that changes the index is
 * sent to the item listener under "GRID_LINES" as the mode's getValue().
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.GuideMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

public class GuideSelection extends SelectList<GuideMode> {

    private GuideMode selectedGuideType;

    public GuideSelection(Context context) {
        this(context, null);
    }

    public GuideSelection(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideSelection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        selectedName = "GRID_LINES";

        // Hide the top title and description, the setting name is shown instead

        titleView.setVisibility(GONE);
        descriptionView.setVisibility(GONE);

        nameView.setText(getResources().getString(R.string.guide_title));
        dialogTitle = getResources().getString(R.string.guide_description);

        initList();
    }

    @Override
    public void setModel(SettingModel<GuideMode> model) {
        super.setModel(model);
        if (model != null) {
            selectedGuideType = model.getSelectedValue();
            // Relies on initList having filled items with every GuideMode in declaration order, so
            // the ordinal is a valid index.
            selectedIndex = selectedGuideType.ordinal();
            listView.setText(items.get(selectedIndex));
        }
        // With only one label there is nothing to choose, so the list is disabled. This runs even
        // when model is null.
        listView.setEnabled(items.size() > 1);
    }

    public static int getGuideLabelResId(GuideMode guideType) {
        // ARTIFICIAL_HORIZON and GRIDLINES get their own labels; every other mode falls through to
        // the "none" label.
        return (guideType == GuideMode.ARTIFICIAL_HORIZON) ? R.string.guide_line_type_leveling_guide : (guideType == GuideMode.GRIDLINES) ? R.string.guide_line_type_gridlines : R.string.guide_line_type_none;
    }

    private String getGuideLabel(GuideMode guideType) {
        return context.getResources().getString(getGuideLabelResId(guideType));
    }

    @Override
    protected void initList() {
        items.clear();
        for (GuideMode guideType : GuideMode.values()) {
            items.add(getGuideLabel(guideType));
        }
        // Shows the default mode until setModel supplies the real selection.
        selectedGuideType = GuideMode.getDefault();
        selectedIndex = selectedGuideType.ordinal();
        listView.setText(items.get(selectedIndex));
    }

    @Override
    protected void onIndexChanged(int which) {
        // Picking the index that is already selected does nothing and sends no listener call.
        if (selectedIndex != which) {
            selectedIndex = which;
            listView.setText(items.get(selectedIndex));

            // Turns the index back into a mode through the same ordinal mapping that built the
            // list.
            selectedGuideType = GuideMode.values()[selectedIndex];

            if (itemListener != null) {
                Logger.noOpLog("SELT", "onItemSelected GuideType :" + selectedGuideType.getValue());

                itemListener.onItemSelected(selectedName, selectedGuideType.getValue());
            }
        }
    }
}
