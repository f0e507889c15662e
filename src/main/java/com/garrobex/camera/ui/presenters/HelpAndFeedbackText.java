/*
 * A text view that opens the help address, read from a string resource, with an ACTION_VIEW intent
 * whenever it is clicked. The address is parsed once in the constructor and reused for every
 * click.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garrobex.camera.R;

public class HelpAndFeedbackText extends TextView implements View.OnClickListener {
	
	private final Uri helpUrl;
	private Context context;

	public HelpAndFeedbackText(Context context) {
		this(context, null);
	}
	
	public HelpAndFeedbackText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HelpAndFeedbackText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		helpUrl = Uri.parse(getResources().getString(R.string.help_and_feedback_url));

		setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(helpUrl);
		// The activity is started from the context given to the constructor.
		context.startActivity(intent);
	}
}
