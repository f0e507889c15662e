package com.garrobex.widget.alertview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The view of a realized {@link PredefinedAlert}: its icon, message and buttons in the colours of
 * its appearance. It applies the fade of the AlertView's animations to its content.
 */
@SuppressLint("ViewConstructor")
class AlertContentLayout extends LinearLayout implements FadeListener {

	AlertContentLayout(Context context, PredefinedAlert alert, final AlertButtonBinder router, int[] styleIds) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(2 * padding, padding, padding, padding);

		// The AlertView's styles are indexed by appearance; without them the appearance's default.
		AlertAppearance appearance = alert.getStyle().color;
		int style = styleIds != null && appearance.ordinal() < styleIds.length ? styleIds[appearance.ordinal()]
				: appearance.getStyleRes();
		TypedArray colors = context.obtainStyledAttributes(style, AlertViewResources.Styleable.AlertAppearance);
		setBackgroundColor(colors.getColor(AlertViewResources.Styleable.AlertAppearance_backgroundColor, 0));
		TypedArray fonts = context.obtainStyledAttributes(
				colors.getResourceId(AlertViewResources.Styleable.AlertAppearance_fontColors, AlertViewResources.Style.FontColors_Bright),
				AlertViewResources.Styleable.FontColors);
		int fontColor = fonts.getColor(AlertViewResources.Styleable.FontColors_primaryFontColor, 0);
		fonts.recycle();
		colors.recycle();

		PredefinedAlert.Icon icon = alert.getIcon();
		if (icon.drawable != null || icon.resourceId != 0) {
			ImageView iconView = new ImageView(context);
			if (icon.drawable != null)
				iconView.setImageDrawable(icon.drawable);
			else
				iconView.setImageResource(icon.resourceId);
			iconView.setContentDescription(icon.name);
			addView(iconView);
		}

		TextView message = new TextView(context);
		if (alert.getContent().text != null)
			message.setText(alert.getContent().text);
		else
			message.setText(alert.getContent().textResId);
		message.setTextColor(fontColor);
		addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		PredefinedAlert.ButtonSet buttons = alert.getButtons();
		if (buttons.mode == PredefinedAlert.ButtonSet.ButtonMode.SINGLE) {
			addButton(buttons.single.button, router, fontColor);
		} else if (buttons.mode == PredefinedAlert.ButtonSet.ButtonMode.DUAL) {
			addButton(buttons.dual.first, router, fontColor);
			addButton(buttons.dual.second, router, fontColor);
		}
	}

	/**
	 * A dismiss button counts its timeout down and then clicks itself: that click reports
	 * BUTTON_TIMEOUT before the alert is dismissed; a click by the user only dismisses it.
	 */
	private void addButton(PredefinedAlert.ButtonSpec spec, final AlertButtonBinder router, int color) {
		if (spec.action != PredefinedAlert.ButtonSpec.ButtonAction.DISMISS)
			return;
		final LoadingButton button = new LoadingButton(getContext(), color, spec.timeout, false);
		button.setImageResource(spec.iconResId != 0 ? spec.iconResId : AlertViewResources.DrawableResources.ic_close_grey600_24dp);
		button.setBackgroundColor(0);
		button.setContentDescription(spec.contentDescription);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (button.isFinished())
					router.notifyAction(AlertListener.ActionType.BUTTON_TIMEOUT);
				router.dismiss();
			}
		});
		addView(button);
	}

	@Override
	public void applyFade(FadeState state) {
		setAlpha(state.getProgress());
	}
}
