package com.garrobex.widget.alertview;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Alerts are messages to the user that can be shown in an {@link AlertView}.
 * 
 * An Alert can be modified until it has been realized into a view. Attempting
 * to modify an already realized Alert object results in IllegalStateException.
 */
public abstract class Alert implements Parcelable {

	private enum AlertState {
		CREATED, REALIZED,
	}

	// Prevents Alert from being modified after it has been used
	private AlertState state = AlertState.CREATED;
	private boolean ready = false;

	// Listeners registered on this alert
	private final List<AlertListener> listeners = new ArrayList<AlertListener>();

	/**
	 * Create a new Alert.
	 */
	protected Alert() {
	}

	/**
	 * Every setter must call this first; once realizeView has set the state to REALIZED, any later
	 * change throws IllegalStateException.
	 */
	protected final void ensureModifiable() {
		if (state != AlertState.CREATED)
			throw new IllegalStateException("Cannot modify Alert object after is has been scheduled for use");
	}

	final void markRealized() {
		state = AlertState.REALIZED;
	}

	/**
	 * Test if this alert is ready for use.
	 */
	final boolean isReady() {
		return ready;
	}

	/**
	 * Add a listener to this Alert
	 * 
	 * @param listener
	 */
	public final void addListener(AlertListener listener) {
		// Not guarded by ensureModifiable, so listeners can still be added after realization.
		// Duplicates and null are stored as given.
		listeners.add(listener);
	}

	/**
	 * Get all the listeners on this alert
	 */
	final List<AlertListener> getListeners() {
		// Returns the live list, so changes made by the caller affect this alert.
		return listeners;
	}

	/**
	 * Turn this alert into a View object and mark it as realized. The
	 * AlertView calls this to realize its currently assigned alert.
	 * 
	 * @param context
	 *            The context to use
	 * @return A realized view.
	 */
	View realizeView(Context context, ViewGroup parent, AlertButtonBinder router, int[] styleIds) {
		// The alert is marked before buildView runs, so buildView itself cannot call setters.
		markRealized();
		return buildView(context, parent);
	}

	/**
	 * Get the listener that applies the fade progress of the animation, or
	 * null if the view's alpha should be animated instead.
	 */
	protected FadeListener getHost() {
		// Null makes AlertView animate the view's alpha instead.
		return null;
	}

	/**
	 * Build the View object that represents this alert.
	 * 
	 * @param ctx
	 *            The context to use
	 * @param parent
	 *            The AlertView that called the realize view method
	 * @return A realized view.
	 */
	protected abstract View buildView(Context ctx, ViewGroup parent);

}
