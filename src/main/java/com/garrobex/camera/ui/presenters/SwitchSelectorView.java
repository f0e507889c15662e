/*
 * Shows a setting as a title, a description and an on/off Switch, and resets a SettingModel to its
 * default through commitSelection followed by resetModel. The view is its own checked-change
 * listener, but here onCheckedChanged only logs, resetModel only logs an error and
 * onCapabilitiesChanged does nothing, so subclasses supply the reaction. A registered
 * OnSelectionListener is stored for such subclasses to call with a setting name and selection
 * index.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

import java.util.Collection;

public class SwitchSelectorView<T extends ValueId> extends FrameLayout implements
        CompoundButton.OnCheckedChangeListener, SettingModel.CapabilitiesListener<T> {
    protected final Context context;
    protected final TextView titleView;
    protected final TextView descriptionView;
    protected final Switch switchView;
    protected String selectionName;
    protected T selectedValue;
    protected OnSelectionListener selectionListener;
    protected SettingModel<T> model;

    public SwitchSelectorView(Context context) {
        this(context, null);
    }

    public SwitchSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        selectionName = "unknown";
        selectedValue = null;
        selectionListener = null;

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.select_switch, this);
        titleView = (TextView) findViewById(R.id.switch_title);
        descriptionView = (TextView) findViewById(R.id.switch_description);
        switchView = (Switch) findViewById(R.id.switch_selection);
        // The listener is attached before the initial state is set, so the switch starts unchecked
        // with this view already receiving its changes.
        switchView.setOnCheckedChangeListener(this);
        switchView.setChecked(false);
    }

    public void setModel(SettingModel<T> model) {
        this.model = model;
    }

    /*
     * CompoundButton.OnCheckedChangeListener
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
        // The base handler only logs; the checked state is not written to the model or passed to
        // the selection listener here.
        Logger.noOpLog("SELS", "onCheckedChanged should be override");
    }

    public void setSelectionListener(OnSelectionListener selectionListener) {
        Logger.noOpLog("SELS", "registerOnSelectionListener = " + selectionListener);
        this.selectionListener = selectionListener;
    }

    @Override
    public void onCapabilitiesChanged(String name, Collection<T> values) {

    }

    /**
     * Writes the model's default as its selected value and hands the model to resetModel so the
     * view can follow; with no model it logs an error and changes nothing.
     */
    public void commitSelection() {
        if (model != null) {
            model.setSelectedValue(model.getDefaultValue());
            resetModel(model);
        } else {
            Logger.error("SELS", "mModel is NULL");
        }
    }

    protected void resetModel(SettingModel<T> model) {
        Logger.error("SELS", "reset should not be called here");
    }

    public interface OnSelectionListener {
        public void onSelectionChanged(String name, int selectionIndex);
    }
}
