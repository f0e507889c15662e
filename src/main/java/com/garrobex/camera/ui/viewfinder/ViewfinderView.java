/*
 * A SurfaceView that forwards its surface lifecycle and layout changes to registered listeners,
 * and sizes and positions itself from a rect through FrameLayout margins. A static effectId,
 * written by ViewfinderController, is passed to listeners when a surface is created.
 */
package com.garrobex.camera.ui.viewfinder;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.camera.util.Logger;

import java.util.ArrayList;

public class ViewfinderView extends SurfaceView implements SurfaceHolder.Callback,
        View.OnLayoutChangeListener {

    /**
     * Static, so every instance shares it; ViewfinderController sets it and surfaceCreated passes
     * it on.
     */
    public static int effectId;
    /**
     * Starts as an empty rect, so the first non-null rect from setViewfinderRect is always
     * applied.
     */
    private Rect frameRect = new Rect(0, 0, 0, 0);
    private final ArrayList<ViewfinderViewListener> callbacks;

    /*
    constructors
     */
    public ViewfinderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        callbacks = new ArrayList<>();
        // Registers for the holder's surface callbacks, which this view then relays to its
        // listeners.
        getHolder().addCallback(this);
        setId(generateViewId());
        addLayoutListener();
    }

    private void addLayoutListener() {
        addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Null entries are skipped; every listener hears any layout change, with no bounds passed
        // on.
        for (ViewfinderViewListener l : callbacks) {
            if (l != null) {
                l.onLayoutChanged();
            }
        }
    }

    public void addCallback2(ViewfinderViewListener callback) {
        // Accepts duplicates and null; a duplicate gets each callback twice.
        callbacks.add(callback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The size comes from the holder's surface frame because this callback carries no width or
        // height.
        Rect r = holder.getSurfaceFrame();
        Logger.info("VFV", "surfaceCreated " + r.width() + "x" + r.height());
        for (ViewfinderViewListener l: callbacks) {
            if (l != null) {
                // The fourth argument is always 0; the fifth is the shared static effectId.
                l.onSurfaceCreated(holder, r.width(), r.height(), 0, effectId);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info("VFV", "surfaceChanged " + width + "x" + height + " isCreating=" + holder.isCreating());
        for (ViewfinderViewListener l: callbacks) {
            if (l != null) {
                l.onSurfaceChanged(holder, width, height);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("VFV", "surfaceDestroyed");
        for (ViewfinderViewListener l: callbacks) {
            if (l != null) {
                l.onSurfaceDestroyed(holder);
            }
        }
    }

    public void setViewfinderRect(Rect r) {
        // Skips null and the same Rect object; the layout params must be FrameLayout.LayoutParams,
        // or the cast fails.
        if (frameRect != r && r != null) {
            frameRect = r;
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) getLayoutParams();
            // For example, a rect of (0,200,1080,1640) gives 1080x1440 with a top margin of 200
            // and a left margin of 0.
            layout.width = frameRect.width();
            layout.height = frameRect.height();
            layout.topMargin = frameRect.top;
            layout.leftMargin = frameRect.left;
            setLayoutParams(layout);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        Logger.info("VFV", "4234864 ViewfinderView:setBackgroundColor: "+color);
        super.setBackgroundColor(color);
    }

    /**
     * Interface for classes/methods wishing to be notified of viewfinder changes
     */
    public interface ViewfinderViewListener {
        /**
         * The fourth and fifth arguments are the values ViewfinderView passes: 0 and its static
         * effectId.
         */
        void onSurfaceCreated(SurfaceHolder holder, int width, int height, int rotation, int effectId);
        void onSurfaceChanged(SurfaceHolder holder, int width, int height);
        void onSurfaceDestroyed(SurfaceHolder holder);
        void onLayoutChanged();
    }



}
