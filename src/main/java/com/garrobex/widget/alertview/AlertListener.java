package com.garrobex.widget.alertview;

/**
 * Receives the events of an {@link Alert}: shown, closed and the actions of its buttons. Listeners
 * are added to an alert ({@link Alert#addListener}) or to an {@link AlertView} for all its alerts.
 */
public interface AlertListener {

	/**
	 * Why an alert left its AlertView.
	 */
	enum CloseReason {
		DISMISSED, REPLACED
	}

	/**
	 * The action a button of an alert performed.
	 */
	enum ActionType {
		BUTTON_TIMEOUT
	}

	void onAlertShown(Alert alert);

	void onAlertClosed(Alert alert, CloseReason reason);

	void onAlertAction(Alert alert, ActionType actionType);
}
