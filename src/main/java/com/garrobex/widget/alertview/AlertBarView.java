package com.garrobex.widget.alertview;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The AlertView that apps create in code: a bar that shows the current alert and, with no alert,
 * a strip of the closed colour.
 */
public class AlertBarView extends AlertView {

	public AlertBarView(Context context) {
		super(context, null, 0);
		TypedArray attributes = context.obtainStyledAttributes(null, AlertViewResources.Styleable.AlertView, 0,
				AlertViewResources.Style.AlertView);
		loadStyles(attributes);
		setClosedColor(attributes.getColor(AlertViewResources.Styleable.AlertView_closedColor, 0));
		setMinimumHeight(attributes.getDimensionPixelSize(AlertViewResources.Styleable.AlertView_closedHeight, 0));
		attributes.recycle();
	}

	public void setClosedColor(int color) {
		setBackgroundColor(color);
	}
}
