/*
 * Lets the user pick the camera mode the app starts in, out of Simple, Auto and Pro. setModel
 * keeps only the modes the model offers, in that fixed order, and initList turns them into list
 * labels, a bulleted description and the current selection index. Choosing an entry writes the
 * matching mode back to the model and shows its label.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.CameraMode;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserFavoriteStartUpModePresenter extends SelectList<CameraMode> {

    private List<String> descriptions = new ArrayList<>();
    private List<CameraMode> availableModes = new ArrayList<>();

    public UserFavoriteStartUpModePresenter(Context context) {
        this(context, null);
    }

    public UserFavoriteStartUpModePresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserFavoriteStartUpModePresenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        selectedName = "ADVANCED_MODE_PERSISTED";
        titleView.setVisibility(GONE);
        nameView.setText(getResources().getString(R.string.favorite_settings_title));
        dialogTitle = this.context.getResources().getString(R.string.favorite_settings_dialog_title);
    }

    @Override
    public void setModel(SettingModel<CameraMode> model) {
        super.setModel(model);
        if (model != null) {

            // Order comes from these checks rather than from the model's collection, so Simple
            // comes before Auto and Auto before Pro in the list.
            Collection<CameraMode> modes = this.model.getValues();
            availableModes.clear();
            if (modes.contains(CameraMode.Simple)) {
                availableModes.add(CameraMode.Simple);
            }

            if (modes.contains(CameraMode.Auto)) {
                availableModes.add(CameraMode.Auto);
            }

            if (modes.contains(CameraMode.Pro)) {
                availableModes.add(CameraMode.Pro);
            }

            initList();
        }
        // This runs even for a null model, using whatever items are left; with one mode or none
        // the list is disabled.
        listView.setEnabled(items.size() > 1);
    }

    @Override
    protected void initList() {
        items.clear();
        descriptions.clear();
        // i counts positions in availableModes, so selectedIndex refers to the same list modeAt
        // reads; if no mode equals the selected value, selectedIndex keeps its earlier value.
        int i = 0;
        for (CameraMode m : availableModes) {
            String label = CameraMode.getLabel(m, getContext());
            items.add(label);
            String description = describeMode(m);
            if (description != null) {
                descriptions.add(description);
            }

            if (m == model.getSelectedValue()) {
                selectedIndex = i;
                listView.setText(label);
            }

            i++;
        }
        // Two descriptions A and B give " • A", a newline, " • B" and a final newline; with no
        // descriptions the text is a lone bullet and newline.
        String set = TextUtils.join("\n \u2022 ", descriptions);
        descriptionView.setText(" \u2022 " + set + "\n");
    }

    private String describeMode(CameraMode m) {
        String description;
        switch (m) {
            case Simple:
                description = getResources().getString(R.string.favorite_settings_description_simple,
                        getResources().getString(R.string.photo_simple_mode));
                break;
            case Auto:
                description = getResources().getString(R.string.favorite_settings_description_auto,
                        getResources().getString(R.string.photo_auto_mode));
                break;
            case Pro:
                description = getResources().getString(R.string.favorite_settings_description_pro,
                        getResources().getString(R.string.photo_pro_mode));
                break;
            default:
                description = null;
        }
        return description;
    }


    @Override
    protected void onIndexChanged(int i) {
        // Re-picking the current entry, or having no model, changes nothing.
        if (selectedIndex != i && model != null) {
            selectedIndex = i;
            String modeLabel = items.get(selectedIndex);
            // A rejected value is only logged; the label is still shown and selectedIndex has
            // already moved.
            try {
                model.setSelectedValue( modeAt(i));
            } catch (IllegalArgumentException e1) {
                Logger.noOpLog("SELT", String.format("Failed to cast %s to AdvancedSettingsMode enum value", modeLabel));
            }

            listView.setText(modeLabel);
        }
    }

    private CameraMode modeAt(int index) {
        // An index past the end of availableModes falls back to Auto.
        return  (index < availableModes.size()) ? availableModes.get(index) : CameraMode.Auto;
    }

}
