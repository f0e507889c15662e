/*
 * Tracks the camera mode and the flash and zoom flags, and tells listeners whether capture is
 * ready. Any mode except Pro is ready; Pro needs both flash and zoom enabled, and both start
 * false.
 */
package com.garrobex.camera.ui.coordination;

import com.garrobex.camera.application.model.CameraMode;

import java.util.ArrayList;
import java.util.Collection;

public class CaptureStateHolder
{
	private CameraMode mode = CameraMode.Auto;
	private boolean flashEnabled;
	private boolean zoomEnabled;
	private Collection<StateListener> listeners = new ArrayList<>();
	
	/**
	 * Null is ignored and duplicates are kept. Every registered listener, not just the new one, is
	 * notified at once with the current readiness.
	 */
	public void addListener(final StateListener listener)
	{
		if (listener != null) {
			listeners.add(listener);
			notifyListeners();
		}
	}
	
	private void notifyListeners()
	{
		if (listeners != null) {
			for (final StateListener listener : listeners) {
				listener.onStateChanged(isReady());
			}
		}
	}
	
	private boolean isReady()
	{
		return mode != CameraMode.Pro || (flashEnabled && zoomEnabled);
	}
	
	/**
	 * Each setter notifies only on an actual change; e.g. Pro with flash on, then enabling zoom,
	 * fires true.
	 */
	public void setMode(final CameraMode mode)
	{
		if (this.mode != mode) {
			this.mode = mode;
			notifyListeners();
		}
	}
	
	public void setZoomEnabled(final boolean zoomEnabled)
	{
		if (this.zoomEnabled != zoomEnabled) {
			this.zoomEnabled = zoomEnabled;
			notifyListeners();
		}
	}
	
	public void setFlashEnabled(final boolean flashEnabled)
	{
		if (this.flashEnabled != flashEnabled) {
			this.flashEnabled = flashEnabled;
			notifyListeners();
		}
	}
	
	public interface StateListener
	{
		void onStateChanged(boolean ready);
	}
}
