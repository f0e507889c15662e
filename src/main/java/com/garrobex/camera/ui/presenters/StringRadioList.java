/*
 * Fills a RadioGroupPanel's radio group with one button per string and checks the button at a
 * given position.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garrobex.camera.R;

import java.util.List;

public class StringRadioList extends RadioGroupPanel {
    private final List<String> items;
    private final int checkedIndex;

    public StringRadioList(Context context, String prompt, RadioGroup.OnCheckedChangeListener checkedChangeListener, List<String> items, int checkedIndex) {
        super(context, prompt, checkedChangeListener);
        this.items = items;
        this.checkedIndex = checkedIndex;
    }

    @Override
    protected void populateButtons() {
        // Each button's ID equals its 0-based position, so for items of size 3 the IDs are 0, 1
        // and 2, and a checked-change ID maps straight back to an index.
        for (int n = 0; n < items.size(); n++) {
            RadioButton button = (RadioButton)View.inflate(context, R.layout.radio_button_group_item, null);
            button.setId(n);
            button.setText(items.get(n));
            radioGroup.addView(button);
        }
        // The check is made after all buttons are added, so the ID it names is already present in
        // the group.
        radioGroup.check(checkedIndex);
    }

}
