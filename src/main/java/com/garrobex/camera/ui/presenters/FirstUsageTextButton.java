/*
 * Text button with a press highlight. Its touch and click events all go through a PressHandler,
 * which calls back onPressed and onReleased to show and remove a rounded green fill behind the
 * text, and onSingleClick to forward the click to the listener given in setActionListener.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.gestures.PressHandler;

public class FirstUsageTextButton extends FrameLayout implements PressHandler.ClickListener, PressHandler.PressCallback {

    private PressHandler touchHandler;

    private android.view.View.OnClickListener clickListener;

    private ShapeDrawable highlightDrawable;

    private TextView textView;

    public FirstUsageTextButton(Context context) {
        this(context, null);
    }

    public FirstUsageTextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FirstUsageTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.first_usage_text_button, this);
        // The same handler serves as both touch and click listener, so all press and click logic
        // comes back through the three callbacks below.
        touchHandler = new PressHandler();
        touchHandler.setPressCallback(this);
        touchHandler.setClickListener(this);
        setOnTouchListener(touchHandler);
        setOnClickListener(touchHandler);
        // Eight values give x and y radii for the four corners, 30 px each.
        highlightDrawable = new ShapeDrawable(new RoundRectShape(new float[]{30, 30, 30, 30, 30, 30, 30, 30}, null, null));
        highlightDrawable.getPaint().setColor(getResources().getColor(R.color.first_experience_green));
        highlightDrawable.getPaint().setStyle(Paint.Style.FILL);
        highlightDrawable.getPaint().setAntiAlias(true);
        textView = view.findViewById(R.id.first_usage_button_text_view);
    }

    public void setButtonText(int textId) {
        textView.setText(textId);
    }

    @Override
    public void onPressed() {
        // A disabled button shows no highlight, while onReleased still clears any background.
        if (isEnabled()) {
            textView.setBackground(highlightDrawable);
        }
    }

    @Override
    public void onReleased() {
        textView.setBackground(null);
    }

    @Override
    public void onSingleClick() {
        // The button itself is passed as the clicked view; a press with no listener set just has
        // no effect.
        if (clickListener != null) {
            clickListener.onClick(this);
        }
    }

    /**
     * setOnClickListener is already used for the press handler, and calling it would replace that
     * handler, so callers use this method instead.
     */
    public void setActionListener(OnClickListener listener) {
        this.clickListener = listener;
    }
}
