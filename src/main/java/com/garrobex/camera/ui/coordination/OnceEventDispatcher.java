/*
 * Forwards only the first recording start and the first recording stop to DispatchCallbacks, each
 * at most once per instance. The flags are set even when callbacks is null, so a null callback
 * still uses up that single dispatch.
 */
package com.garrobex.camera.ui.coordination;

import com.garrobex.camera.system.control.CameraController;

public class OnceEventDispatcher implements CameraController.RecordingListener
{
	private final DispatchCallbacks callbacks;
	private boolean startDispatched = false;
	private boolean stopDispatched = false;
	
	public OnceEventDispatcher(final DispatchCallbacks callbacks) {this.callbacks = callbacks;}
	
	@Override public void onRecordingStarted()
	{
		if (!startDispatched) {
			if (callbacks != null) {
				callbacks.onFirstStart();
			}
			startDispatched = true;
		}
	}
	
	@Override public void onRecordingStopped()
	{
		if (!stopDispatched) {
			if (callbacks != null) {
				callbacks.onFirstStop();
			}
			stopDispatched = true;
		}
	}
	
	public interface DispatchCallbacks
	{
		void onFirstStart();
		
		void onFirstStop();
	}
}
