/*
 * A titled check box row whose checked state is mirrored in a field, with isSelected and
 * setSelected redirected to that state instead of the view's own selection flag. The check box
 * listener keeps the field in step when the user taps the box, and setSelected pushes the field
 * back into the box.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.camera.R;

public class SelectCheckBox extends FrameLayout {

    protected final Context context;
    protected final TextView titleView;
    protected final CheckBox checkBox;
    protected boolean checked;

    public SelectCheckBox(Context context) {
        this(context, null);
    }

    public SelectCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        checked = false;
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.checkbox_ui, this);
        this.titleView = (TextView) findViewById(R.id.checkbox_title);
        this.checkBox =  (CheckBox) findViewById(R.id.checkbox_button);
        // The listener is attached before setChecked(false), so the field and the box start out
        // agreeing at false.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked = isChecked;
            }
        });
        checkBox.setChecked(false);
    }

    @Override
    public boolean isSelected() {
        return this.checked;
    }

    @Override
    public void setSelected(boolean state) {
        this.checked = state;
        checkBox.setChecked(checked);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
