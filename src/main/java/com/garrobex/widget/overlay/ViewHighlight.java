package com.garrobex.widget.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A highlight that updates its bounds and origin based on the
 * associated View's size and location on screen.
 */
@SuppressLint("ViewConstructor")
class ViewHighlight
    extends CalloutView
{
    /**
     * Its size is read in updateBounds; a View not yet laid out reports 0x0.
     */
    private View view = null;
    private int padding = 0;

    ViewHighlight( Context context, View view, Overlay.HighlightShape shape, DisplayMetrics dm,
		   int _padding )
    {
        super(context, new Rect(), shape, dm);

        this.padding = _padding;
        this.view = view;

        updateBounds();
    }

    private void updateBounds()
    {
        // Converts dp to pixels and rounds; a padding of 10 at density 2.0 gives 20 px.
        int layoutPadding = (int)(padding * displayMetrics.density + 0.5f);

        final int width = view.getWidth();
        final int height = view.getHeight();

        switch(getShape()) {
            case RECTANGLE: {
                setBounds(0 - layoutPadding,
                        0 - layoutPadding,
                        width + layoutPadding,
                        height + layoutPadding);
                break;
            }

            case CIRCLE: {
                // The circle covers the larger side: a 100x40 view with 20 px padding gives radius
                // 70 and bounds (-20, -50, 120, 90).
                final int radius = layoutPadding + Math.max(width, height) / 2;
                final int offsetX = view.getWidth() / 2;
                final int offsetY = view.getHeight() / 2;

                setBounds(offsetX - radius,
                        offsetY - radius,
                        offsetX + radius,
                        offsetY + radius);
                break;
            }

            default:
                throw new UnsupportedOperationException("Unhandled highlight shape type");
        }

        // the ViewHighlight offset is always in the top left corner of the view rect
        final int[] location = new int[2];
        // Bounds are relative to this origin, which is the View's top-left corner on screen.
        view.getLocationOnScreen(location);
        setOrigin(location[0], location[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if(changed) {
            updateBounds();
        }
    }

    /**
     * Configure our required dimensions using the bounds of the view.
     */
    @Override protected void onMeasure( int wSpec, int hSpec )
    {
        super.onMeasure(wSpec, hSpec);
        // The measured size matches the shape bounds, padding included.
        setMeasuredDimension(getBounds().width(), getBounds().height());
    }

    @Override public void reset()
    {
        super.reset();
        updateBounds();
    }

    @Override public Rect getBounds()
    {
        return super.getBounds();
    }

    public View getView()
    {
        return view;
    }

    public void setPadding(int _padding)
    {
        // Only stores the value; bounds change at the next updateBounds, which runs on reset() or
        // a changed layout.
        this.padding = _padding;
    }
}
