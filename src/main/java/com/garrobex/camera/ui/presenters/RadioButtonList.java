/*
 * Fills a RadioGroupPanel's radio group with one button per value of a SettingModel. Each button
 * is labelled by the value's own label provider and tinted with one text colour, and the button
 * whose value equals the model's current value is checked.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.LabelProvider;
import com.garrobex.camera.ui.settings.SettingModel;

public class RadioButtonList<T extends LabelProvider> extends RadioGroupPanel {
    private final SettingModel<T> model;
    private final int textColor;

    public RadioButtonList(Context context, String title, SettingModel<T> model, RadioGroup.OnCheckedChangeListener checkedChangeListener, int textColor) {
        super(context, title, checkedChangeListener);
        this.model = model;
        this.textColor = textColor;
    }

    @Override
    protected void populateButtons() {
        // Button IDs run from 1 in value order, so the third value gets ID 3; the checked-change
        // listener receives that ID.
        int index = 1;
        for (T v : model.getValues()) {
            RadioButton button = (RadioButton)View.inflate(context, R.layout.radio_button_group_item, null);
            button.setId(index);
            button.setText(v.getLabel(context));
            button.setTextColor(textColor);
            button.setButtonTintList(ColorStateList.valueOf(textColor));

            // The value itself is kept as the tag, so a listener can recover it from the checked
            // button.
            button.setTag(v);
            radioGroup.addView(button);

            // If no value equals the current one, nothing is checked; if several do, the last one
            // checked wins.
            if (v.equals(model.getCurrentValue())) {
                radioGroup.check(index);
            }

            index++;
        }
    }
}
