/*
 * Shows a setting as a card of title, name, description and list text views; tapping the list
 * opens an AlertDialog with a radio list of string items and a Cancel button. Choosing an item
 * passes its 0-based position to onIndexChanged and closes the dialog. Here that hook, initList
 * and the SettingModel listener methods are empty or only log, so subclasses supply the real
 * behaviour. The dialog is built once and reused until dismissDialog clears it, so changes to
 * items, selectedIndex, currentValue or dialogTitle appear only in the next dialog built after
 * that.
 */
package com.garrobex.camera.ui.presenters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.ui.settings.SettingModel;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

public class SelectList<T extends ValueId> extends FrameLayout implements
        SettingModel.ValueListener<T>, SettingModel.CapabilitiesListener<T> {
    protected final Context context;
    protected final TextView titleView;
    protected final TextView nameView;
    protected final TextView descriptionView;
    protected final TextView listView;
    /**
     * Position in items that is checked when the dialog is built; StringRadioList uses positions
     * as button IDs.
     */
    protected int selectedIndex = 0;
    protected ArrayList<String> items;
    protected String selectedName;
    protected OnItemSelectedListener itemListener;
    protected SettingModel model;
    protected AlertDialog dialog;
    protected String dialogTitle;
    /**
     * Given to the radio list as its prompt.
     */
    protected String currentValue;

    public SelectList(Context context) {
        this(context, null);
    }

    public SelectList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        items = new ArrayList<String>();
        selectedName = "unknown";
        itemListener = null;
        dialog = null;
        dialogTitle = null;
        currentValue = null;

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.select_list, this);
        titleView = (TextView) findViewById(R.id.selection_title);
        nameView = (TextView) findViewById(R.id.selection_name);
        descriptionView = (TextView) findViewById(R.id.selection_description);
        listView = (TextView) findViewById(R.id.selection_list);
        listView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while disabled, on top of setEnabled turning clicks off.
                if (isEnabled()) {
                    showDialog();
                }
            }
        });
    }

    public void setItemSelectedListener(OnItemSelectedListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setModel(SettingModel<T> model) {
        this.model = model;
    }

    protected void initList() {
        Logger.error("SELT", "initList should not be called here");
    }

    @Override
    public void onCurrentValueChanged(String name, T value) {

    }

    @Override
    public void onSelectedValueChanged(String name, T value) {

    }

    @Override
    public void onCapabilitiesChanged(String name, Collection<T> values) {

    }

    /**
     * Greys out the list text and blocks its clicks when disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        listView.setTextColor(enabled ? Color.DKGRAY : Color.LTGRAY);
        listView.setClickable(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Clearing the reference makes the next showDialog build a new dialog from the current fields.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    protected void onIndexChanged(int index) {

    }

    /**
     * Cancel dismisses without clearing the cached dialog, so the next tap shows that same dialog
     * with its earlier selection.
     */
    protected void showDialog() {
        if (dialog == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alertDialog.setTitle(dialogTitle);

            alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            StringRadioList radioList = new StringRadioList(context, currentValue, checkedListener, items, selectedIndex);
            alertDialog.setView(radioList.createView());
            dialog = alertDialog.create();
        }
        dialog.show();
    }

    /**
     * The ID received is the item's position, because StringRadioList numbers its buttons from 0.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            onIndexChanged(i);
            // Closing after a pick also drops the cached dialog, so the next tap rebuilds it.
            dismissDialog();
        }
    };

    /**
     * Sets the model's selected value to its default, then asks initList to refresh the view; with
     * no model it only logs an error with a stack trace.
     */
    public void commitSelection() {
        if (model != null) {
            model.setSelectedValue(model.getDefaultValue());
            initList();
        } else {
            Log.e("SELT", "Module is NULL!", new Throwable());
        }
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(String name, int index);
    }
}
