/*
 * A titled numeric text field inflated from a layout. An optional range filter rejects any edit
 * whose resulting text is not an integer inside the range. Getters parse the current text, and
 * setters write formatted numbers.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.application.option.ValueId;
import com.garrobex.camera.util.Logger;

public class NumericaInputEdit<T extends ValueId> extends FrameLayout  {

    protected final Context context;
    protected final TextView title;
    protected final EditText input;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public NumericaInputEdit(Context context) {
        this(context, null);
    }

    public NumericaInputEdit(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated straight into this FrameLayout, so the title and input views can then
     * be found as descendants.
     */
    public NumericaInputEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.numeric_edittext, this);

        title = (TextView) findViewById(R.id.edittext_title);
        input = (EditText) findViewById(R.id.edittext_button);
        // Returning true for the Done action consumes it, so the keyboard's default handling does
        // not run. Any other action falls through.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = v.getText().toString();
                    ret = true;
                }
                return ret;
            }
        });
    }

    public void setEditTile(String txtTitle) {
        title.setText(txtTitle);
    }

    /**
     * Replaces every filter already on the input. isInRange accepts the bounds in either order.
     */
    public void setRange(int min, int max) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = (InputFilter) new NumericaInputEdit.RangeInputFilter(min, max);
        input.setFilters(filters);
    }

    /**
     * Empty text gives 0. Text that is not an integer, such as "2.0" written by setValue(double),
     * makes parseInt throw NumberFormatException.
     */
    public int getIntValue() {
        Editable editable = input.getText();
        return editable.length() > 0 ? Integer.parseInt(editable.toString()) : 0;
    }

    public double getDoubleValue() {
        Editable editable = input.getText();
        return editable.length() > 0 ? Double.parseDouble(editable.toString()) : 0;
    }

    public void setValue(int value) {
        input.setText(Integer.toString(value));
    }

    /**
     * String.valueOf writes doubles like 2 as "2.0" and 1e7 as "1.0E7".
     */
    public void setValue(double value) {
        String strVal = String.valueOf(value);
        Logger.noOpLog("IPE", "setValue  : " + strVal);
        input.setText(strVal);
    }

    /**
     * InputFilter that limits input values between a certain range of values.
     */
    private class RangeInputFilter implements InputFilter {
        private int minValue;
        private int maxValue;

        public RangeInputFilter(int minValue, int maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // create potential value
                String result = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                int input = Integer.parseInt(result);

                // check if value is in range, if it is return null (nothing to override, everything fine)
                if (isInRange(minValue, maxValue, input)) {
                    return null;
                }
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        /**
         * Bounds are inclusive and can come in either order: (100, 10, 50) is true, and so is (10,
         * 100, 10).
         */
        private boolean isInRange(int min, int max, int value) {
            return max > min ? value >= min && value <= max : value >= max && value <= min;
        }

    }
}
