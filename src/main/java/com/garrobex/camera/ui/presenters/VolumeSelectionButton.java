/*
 * A list selector for what the volume keys do, backed by a VolumeActionModel. It offers the label
 * of every VolumeAction in declaration order. setModel registers the view as a value listener and
 * shows the model's current value. Picking an entry maps the index back through
 * VolumeAction.fromCode and sets it as the model's selected value. The shown label follows only
 * current-value changes, not selected-value changes.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.camera.R;
import com.garrobex.camera.application.model.VolumeAction;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.ui.settings.VolumeActionModel;

public class VolumeSelectionButton extends SelectList<VolumeAction>
        implements SettingModel.ValueListener<VolumeAction> {

    /**
     * Assigned only in setModel; initList and onIndexChanged dereference it, so a model must be
     * set before either runs.
     */
    private VolumeActionModel volumeModel;
    protected final Context context2;
    private VolumeAction selectedVolume;

    public VolumeSelectionButton(final Context context) {
        this(context, null);
    }

    public VolumeSelectionButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeSelectionButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context2 = context;

        titleView.setVisibility(GONE);
        nameView.setText(getResources().getString(R.string.volume_action_title));
        descriptionView.setText(getResources().getString(R.string.volume_action_desc));

        dialogTitle = context2.getResources().getString(R.string.volume_action_dialog_title);

        for (final VolumeAction action : VolumeAction.values()) {
            // Labels are added in values() order, while the shown position comes from getValue()
            // and picks are decoded with fromCode, so list position and action code are treated as
            // the same number.
            items.add(action.getLabel(context2));
        }

    }

    @Override
    public void setModel(final SettingModel<VolumeAction> model) {
        super.setModel(model);
        if (model != null) {
            volumeModel = (VolumeActionModel)model;
            model.addListener(this);
            initList();
        }
    }

    @Override
    protected void initList() {
        setSelectedVolumeAction(volumeModel.getCurrentValue());
    }

    @Override
    public void onCurrentValueChanged(final String k, final VolumeAction volume) {
        setSelectedVolumeAction(volume);
    }

    /**
     * Selected-value changes are ignored; the label updates once the model reports the new current
     * value.
     */
    @Override
    public void onSelectedValueChanged(final String k, final VolumeAction volume) {
    }

    private void setSelectedVolumeAction(final VolumeAction volume){
        // Repeated values are skipped; because selectedVolume starts null, a null value on the
        // first call is skipped too.
        if (selectedVolume != volume) {
            selectedVolume = volume;
            listView.setText(volume.getLabel(context2));
            selectedIndex = volume.getValue();
        }
    }

    @Override
    protected void onIndexChanged(final int index) {
        final VolumeAction volumeAction = VolumeAction.fromCode(index);
        volumeModel.setSelectedValue(volumeAction);
    }
}
