/*
 * Activity variant that shows over the lock screen: it adds FLAG_SHOW_WHEN_LOCKED, reports itself
 * as secure so it may resume while locked, and always asks for a postponed start. It finishes when
 * the screen turns off or when its KeyguardMonitor reports the device unlocked; the monitor runs
 * from onCreate to onDestroy.
 */
package com.garrobex.camera.ui.coordination;

import android.os.Bundle;
import android.view.WindowManager;

import com.garrobex.camera.system.monitors.KeyguardMonitor;
import com.garrobex.camera.util.Logger;

public class SecureActivity extends MainActivity implements
                                                 KeyguardMonitor.Listener
{
	private KeyguardMonitor monitor;
	
	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		monitor = new KeyguardMonitor(this);
		monitor.addListener(this);
		monitor.start();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Logger.verbose("SA", "onCreated " + this);
	}
	
	@Override protected void onDestroy()
	{
		monitor.stop();
		monitor.removeListener(this);
		super.onDestroy();
	}
	
	@Override protected boolean shouldDelayStart() {return true;}
	
	@Override protected boolean isSecure() {return true;}
	
	@Override public void onScreenOff()
	{
		super.onScreenOff();
		finish();
	}
	
	@Override public void onDeviceUnlocked()
	{
		finish();
	}
}
