package com.garrobex.camera.ui.coordination;

import android.os.Bundle;
import android.view.WindowManager;

import com.garrobex.camera.util.Logger;

/**
 * CaptureActivity variant whose window may be shown over the lock screen.
 */
public class SecureCaptureActivity extends CaptureActivity
{
	
	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// once the inherited boring stuff is done, add secure flags
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Logger.verbose("SCAPA", "onCreated " + this);
	}
}
