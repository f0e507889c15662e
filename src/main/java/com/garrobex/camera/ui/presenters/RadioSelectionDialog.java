/*
 * Shows a SettingModel's values as a radio list inside a BaseDialog with a title and a Cancel
 * button, and writes a tapped value back to the model as its selected value before closing.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioGroup;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.LabelProvider;
import com.garrobex.camera.ui.settings.SettingModel;

public class RadioSelectionDialog<T extends LabelProvider> extends BaseDialog {
    private final SettingModel<T> model;

    public RadioSelectionDialog(Context context, String title, SettingModel<T> model) {
        super(context);
        this.model = model;

        setTitle(title);
        addDismissButton(context.getString(R.string.cancel));

        // The checkedListener field is already set here, because field initializers run before the
        // rest of the constructor body. No panel title is passed, since the dialog shows its own.
        RadioButtonList radioButtonList = new RadioButtonList<>(context, null, model, checkedListener, Color.WHITE);

        setContentView(radioButtonList.createView());
    }

    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            View view = radioGroup.findViewById(i);
            model.setSelectedValue((T) view.getTag());
            // Result 2 tells the dismiss listener that a value was chosen, unlike the Cancel
            // button's 1.
            dismissWithResult(2);
        }
    };
}
