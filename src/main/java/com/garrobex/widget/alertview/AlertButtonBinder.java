package com.garrobex.widget.alertview;

/**
 * Routes the events of one shown alert to its listeners and to the AlertView's global listener,
 * and tells the AlertView when a button dismisses the alert.
 */
class AlertButtonBinder {

	interface DismissCallback {
		void onAlertDismissed(Alert alert);
	}

	private final Alert alert;
	private final DismissCallback dismissCallback;
	private AlertListener alertListener;

	AlertButtonBinder(Alert alert, DismissCallback dismissCallback) {
		this.alert = alert;
		this.dismissCallback = dismissCallback;
	}

	void setAlertListener(AlertListener listener) {
		this.alertListener = listener;
	}

	void notifyShown() {
		for (AlertListener listener : alert.getListeners())
			listener.onAlertShown(alert);
		if (alertListener != null)
			alertListener.onAlertShown(alert);
	}

	void notifyClosed(AlertListener.CloseReason reason) {
		for (AlertListener listener : alert.getListeners())
			listener.onAlertClosed(alert, reason);
		if (alertListener != null)
			alertListener.onAlertClosed(alert, reason);
	}

	void notifyAction(AlertListener.ActionType action) {
		for (AlertListener listener : alert.getListeners())
			listener.onAlertAction(alert, action);
		if (alertListener != null)
			alertListener.onAlertAction(alert, action);
	}

	void dismiss() {
		dismissCallback.onAlertDismissed(alert);
	}
}
