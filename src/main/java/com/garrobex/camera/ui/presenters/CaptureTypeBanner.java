/*
 * Inflates the photo capture type banner layout into this frame, keeps its backplate and type icon
 * views, and gives the backplate the translucent black overlay color.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrobex.camera.R;

public class CaptureTypeBanner extends FrameLayout {
    private final View backplate;
    private int captureMode = 0;
    /**
     * Protected so subclasses and same-package classes can change the icon image.
     */
    protected final ImageView typeIcon;


    public CaptureTypeBanner(Context context) {
        this(context, null);
    }

    public CaptureTypeBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureTypeBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame must come before the lookups, since findViewById searches this
        // view's children.
        inflater.inflate(R.layout.photo_capture_type_banner, this);
        backplate = findViewById(R.id.capture_type_backplate);
        typeIcon = (ImageView) findViewById(R.id.capture_type_image);
        backplate.setBackgroundResource(R.color.opacity_black_overlay);
    }

}
