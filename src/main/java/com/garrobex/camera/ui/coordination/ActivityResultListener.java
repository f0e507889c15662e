/*
 * Callback contract for receiving an integer result code together with its returned Intent.
 */
package com.garrobex.camera.ui.coordination;

import android.content.Intent;

public interface ActivityResultListener
{
	void onResult(int i, Intent intent);
}
