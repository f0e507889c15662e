package com.garrobex.widget.alertview;

/**
 * The colour schemes of an alert. Each names the AlertView attribute that may override its style
 * and the style used by default. CUSTOM stays last: AlertView loads a style for every other one.
 */
public enum AlertAppearance {
	DEFAULT(AlertViewResources.Styleable.AlertView_defaultAppearance, AlertViewResources.Style.AlertView_AlertAppearance_Default),
	ATTENTION(AlertViewResources.Styleable.AlertView_attentionAppearance, AlertViewResources.Style.AlertView_AlertAppearance_Attention),
	CONFIRMATION(AlertViewResources.Styleable.AlertView_confirmAppearance, AlertViewResources.Style.AlertView_AlertAppearance_Confirmation),
	HIGH_PRIORITY(AlertViewResources.Styleable.AlertView_highPrioAppearance, AlertViewResources.Style.AlertView_AlertAppearance_HighPriority),
	COACH_MARK(AlertViewResources.Styleable.AlertView_coachmarkAppearance, AlertViewResources.Style.AlertView_AlertAppearance_Coachmark),
	IFTTT(AlertViewResources.Styleable.AlertView_iftttAppearance, AlertViewResources.Style.AlertView_AlertAppearance_IFTTT),
	CUSTOM(0, 0);

	private final int attrRes;
	private final int styleRes;

	AlertAppearance(int attrRes, int styleRes) {
		this.attrRes = attrRes;
		this.styleRes = styleRes;
	}

	int getAttrRes() {
		return attrRes;
	}

	int getStyleRes() {
		return styleRes;
	}
}
