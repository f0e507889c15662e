/*
 * Hosts the viewfinder view and works out where the preview rectangle sits on screen.
 * setDisplayRect derives the area between the two control bars. Each onViewfinderSizeChanged
 * centres the preview size in that area, or in the whole display when it doesn't fit, then pushes
 * the result to the controller and every RectListener; layout changes resend the last result.
 * Camera, capture mode and aspect ratio changes apply a blur overlay when boost is enabled and
 * mark it pending, and onPreviewStarted then applies different blur parameters. The view's surface
 * callbacks are forwarded to the controller.
 */
package com.garrobex.camera.ui.viewfinder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrobex.camera.R;
import com.garrobex.camera.application.effect.GaussianBlurEffect;
import com.garrobex.camera.application.model.AspectRatio;
import com.garrobex.camera.application.model.CameraFacing;
import com.garrobex.camera.application.model.ShootingMode;
import com.garrobex.camera.application.processing.FilterChain.FilterType;
import com.garrobex.camera.ui.settings.AspectRatioSetting;
import com.garrobex.camera.ui.settings.CameraUnitModel;
import com.garrobex.camera.ui.settings.CaptureModeModel;
import com.garrobex.camera.util.Logger;

import java.util.ArrayList;

public class ViewfinderPresenter extends FrameLayout implements View.OnLayoutChangeListener,
        CameraUnitModel.CameraUnitListener, CaptureModeModel.CaptureModeListener,
        AspectRatioSetting.AspectRatioListener,
        ViewfinderView.ViewfinderViewListener {

    private static final String TAG = "VFP";

    /**
     * Created in the constructor as the only child, filling this layout. This presenter registers
     * itself for its surface callbacks.
     */
    private final ViewfinderView mainViewfinderView;

    /**
     * Nulls and duplicates are accepted. notifyRectChanged skips nulls, and a listener added twice
     * is notified twice.
     */
    private final ArrayList<RectListener> rectListeners = new ArrayList<>();

    private ViewfinderController viewfinderController;

    // full display rect
    private Rect displayRect;

    // area between the control bars within which the viewfinder is placed
    private Rect viewfinderRect;

    /**
     * Replaced only in onViewfinderSizeChanged, which also recomputes the rect.
     */
    private Size viewfinderSize = new Size(0, 0); // default
    /**
     * Last rect pushed out. While it is null, layout changes and new listeners get no
     * notification.
     */
    private Rect lastViewfinderRect;
    /**
     * Set by a change handler that applied the first blur, and consumed by onPreviewStarted.
     */
    private boolean blurPending = false;

    private boolean launchedByCaptureIntent = false;

    public ViewfinderPresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewfinderPresenter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // create view finder view
        mainViewfinderView = new ViewfinderView(context, attrs, defStyle);
        RelativeLayout.LayoutParams lpMainView = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mainViewfinderView, lpMainView);
        mainViewfinderView.addCallback2(this);
    }

    public ViewfinderView getMainViewfinderView() {
        return mainViewfinderView;
    }

    public void setViewfinderController(ViewfinderController controller) {
        viewfinderController = controller;
    }

    /**
     * Stores the display rect and derives the viewfinder rect between the
     * settings control bar and the main control bar.
     */
    public void setDisplayRect(Rect rect) {
        Logger.noOpLog(TAG, "setDisplayRect using display size: "
                + rect.width() + "x" + rect.height());

        // store rect
        displayRect = rect;

        // compute and store viewfinder rect for a full width display
        Resources resources = getContext().getResources();
        // The top uses the bar height as an absolute coordinate, not an offset from
        // displayRect.top. Example: a 1080x2340 display with a 120 px settings bar and a 300 px
        // main bar gives (0, 120, 1080, 2040).
        int controlHeight = resources.getDimensionPixelSize(R.dimen.settings_control_bar_height);
        final int mainControlBarHeight = resources.getDimensionPixelSize(R.dimen.main_control_bar_height);

        // The new area isn't applied to the viewfinder rect until the next
        // onViewfinderSizeChanged.
        viewfinderRect = new Rect(
                displayRect.left, controlHeight, displayRect.right,
                displayRect.bottom - mainControlBarHeight);
    }

    public void onViewfinderSizeChanged(Size size) {
        Logger.noOpLog(TAG, "onViewfinderSizeChanged " + size.getWidth()
                + " " + size.getHeight());

        // store size
        if (this.viewfinderSize != size) {
            this.viewfinderSize = size;
        }
        // Recomputes and notifies even when the size is unchanged.
        updateViewfinderRect();
    }

    @Override
    public void onLayoutChanged() {
        // our parent size could have changed, notify the current view finder rect
        if (lastViewfinderRect != null) {
            notifyRectChanged(lastViewfinderRect);
        }
    }

    public void setCaptureFlag(boolean mLaunchedByCaptureIntent) {
        Logger.verbose(TAG, "mLaunchedByCaptureIntent: "
                + mLaunchedByCaptureIntent);
        launchedByCaptureIntent = mLaunchedByCaptureIntent;
    }

    /**
     * When launched by a capture intent, the view stays visible with its background untouched.
     * Otherwise it is hidden and given the opaque dark grey background, which resume doesn't
     * change.
     */
    public void pause() {
        // hide the view when we leave
        if (!launchedByCaptureIntent) {
            try {
                mainViewfinderView.setVisibility(View.INVISIBLE);
            } catch (SecurityException ignore) {
                // eat the exception for now
                Logger.error(TAG, "onPause,just catch here,do nothing");
            }

            mainViewfinderView
                    .setBackgroundColor(getResources().getColor(R.color.main_background_dark_grey));
        }

    }

    public void resume() {
        mainViewfinderView.setVisibility(View.VISIBLE);
    }

    /**
     * Resends the stored rect without recomputing it, so a layout change alone never moves the
     * viewfinder.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {

        // view has been laid out, notify the current view finder rect
        if (lastViewfinderRect != null) {
            notifyRectChanged(lastViewfinderRect);
        }
    }

    /**
     * Stores the rect only when it differs by value. An equal rect keeps the earlier instance, and
     * that instance is what gets resent.
     */
    private void setViewfinderRect(Rect lastViewfinderRect) {

        // if rect has changed, store new rect
        if (!lastViewfinderRect.equals(this.lastViewfinderRect)) {
            this.lastViewfinderRect = lastViewfinderRect;
        }

        // always notify
        notifyRectChanged(this.lastViewfinderRect);
    }

    /**
     * Until setDisplayRect has run, this returns without notifying anyone.
     */
    private void updateViewfinderRect() {

        // ensure we have enough information to proceed
        if (viewfinderRect == null || displayRect == null
                || viewfinderSize == null) {
            return;
        }

        // get viewfinder top position
        int top = getViewfinderTopPosition();

        // get viewfinder left position
        int left = getViewfinderLeftPosition();

        // get viewfinder bottom position
        int bottom = top + viewfinderSize.getHeight();

        // get viewfinder right position
        int right = left + viewfinderSize.getWidth();

        // create new rect
        Rect lastViewfinderRect = new Rect(left, top, right, bottom);

        // pass on
        setViewfinderRect(lastViewfinderRect);

    }

    /**
     * A new listener immediately gets the last rect, if there is one, instead of waiting for the
     * next change.
     */
    public void addRectListener(RectListener listener) {

        rectListeners.add(listener);

        // give immediate notification
        if (listener != null && lastViewfinderRect != null) {
            listener.onRectChanged(lastViewfinderRect);
        }
    }

    public void removeRectListener(RectListener listener) {

        rectListeners.remove(listener);

    }

    /**
     * The controller is updated first, then the listeners in insertion order, all synchronously on
     * the caller's thread.
     */
    private void notifyRectChanged(Rect lastViewfinderRect) {

        // pass the rect to the controller
        if (viewfinderController != null) {
            viewfinderController.setViewfinderRect(lastViewfinderRect);
        }

        // distribute rect
        for (RectListener listener : rectListeners) {
            if (listener != null) {
                listener.onRectChanged(lastViewfinderRect);
            }
        }
    }

    /**
     * Example: the viewfinder rect (0,120,1080,2040) is 1920 high. A 1440 px tall preview fits, so
     * top = 120 + (1920 - 1440) / 2 = 360. A 2340 px tall preview doesn't fit, so top = (2340 -
     * 2340) / 2 = 0, centred on the whole display and covering both bars.
     */
    private int getViewfinderTopPosition() {
        int top = 0;
        if (viewfinderRect == null || displayRect == null) {
            return top;
        }

        if (viewfinderSize.getHeight() <= viewfinderRect.height()) {
            // preview fits: center it vertically within the viewfinder rect
            top = viewfinderRect.top + (viewfinderRect.height() - viewfinderSize.getHeight()) / 2;
        } else {
            // preview is taller: center it vertically within the display
            top = (displayRect.height() - viewfinderSize.getHeight()) / 2;
        }

        return top;
    }

    /**
     * Same rule horizontally. With the full-width rect from setDisplayRect, a 1080 px wide preview
     * gets left = 0, and a 1440 px wide one gets (1080 - 1440) / 2 = -180, extending past both
     * edges.
     */
    private int getViewfinderLeftPosition() {
        int left = 0;
        if (viewfinderRect == null || displayRect == null) {
            return left;
        }

        if (viewfinderSize.getWidth() <= viewfinderRect.width()) {
            // preview fits: center it horizontally within the viewfinder rect
            left = viewfinderRect.left + (viewfinderRect.width() - viewfinderSize.getWidth()) / 2;
        } else {
            // preview is wider: center it horizontally within the display
            left = (displayRect.width() - viewfinderSize.getWidth()) / 2;
        }

        return left;
    }

    public void makeTransparent() {
        setViewfinderTransparent(true);
    }

    /**
     * If boost is enabled and a change set blurPending, the overlay switches to parameters packed
     * from 2 and 2. The pending flag is cleared either way, so a later preview start without a new
     * change leaves the overlay alone.
     */
    public void onPreviewStarted() {
        Logger.info(TAG, "4234864 ViewfinderPresenter:previewStarted: " );
        updateBlurState();
        if (ViewfinderController.isBoostEnabled() && blurPending) {
            setOverlayEffect(
                    FilterType.GAUSSIAN_BLUR,
                    GaussianBlurEffect.packNibbles(2,
                            2));
        }
        blurPending = false;
    }

    /**
     * Resets the pre gain, then, with boost enabled, applies the blur packed from 2 and 1 and
     * marks it pending for onPreviewStarted.
     */
    @Override
    public void onCameraUnitChanged(CameraFacing mode) {
        updateBlurState();
        if (ViewfinderController.isBoostEnabled()) {
            setOverlayEffect(
                    FilterType.GAUSSIAN_BLUR,
                    GaussianBlurEffect.packNibbles(2,
                            1));
            blurPending = true;
        }
    }

    /**
     * Same sequence as a camera unit change.
     */
    @Override
    public void onCaptureModeChanged(ShootingMode previousMode,
                                     ShootingMode newMode) {
        updateBlurState();
        if (ViewfinderController.isBoostEnabled()) {
            setOverlayEffect(
                    FilterType.GAUSSIAN_BLUR,
                    GaussianBlurEffect.packNibbles(2,
                            1));
            blurPending = true;
        }
    }


    /**
     * Unlike the other two change handlers, this one doesn't reset the pre gain.
     */
    @Override
    public void onAspectRatioChanged(AspectRatio previousRatio,
                                     AspectRatio newRatio) {
        if (ViewfinderController.isBoostEnabled()) {
            setOverlayEffect(
                    FilterType.GAUSSIAN_BLUR,
                    GaussianBlurEffect.packNibbles(2,
                            1));
            blurPending = true;
        }
    }


    /**
     * Calls the controller without a null check, so setViewfinderController must run before the
     * view's surface is created. It also restores the opaque background that makeTransparent may
     * have cleared.
     */
    @Override
    public void onSurfaceCreated(SurfaceHolder viewfinderSurface, int left, int top,
                  int right, int bottom) {
        // notify controller
        viewfinderController.onSurfaceCreated(viewfinderSurface, left, top, right, bottom);

        // restore opacity
        mainViewfinderView
                .setBackgroundColor(getResources().getColor(R.color.main_background_dark_grey));
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder viewfinderSurface, int viewfinderWidth,
                  int viewfinderHeight) {
        // notify controller
        if (viewfinderController != null) {
            viewfinderController.onSurfaceChanged(viewfinderSurface, viewfinderWidth, viewfinderHeight);
        }
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder viewfinderSurface) {
        // notify controller
        if (viewfinderController != null) {
            viewfinderController.onSurfaceDestroyed(viewfinderSurface);
        }
    }

    /**
     * Silently ignored when no controller is set.
     */
    public void setOverlayEffect(FilterType filter, int params) {
        if (viewfinderController != null) {
            viewfinderController.setOverlayEffect(filter, params);
        }
    }

    /**
     * makeTransparent uses the true case. False restores the same dark grey used by pause and
     * onSurfaceCreated.
     */
    public void setViewfinderTransparent(boolean transparent) {
        // make background transparent so we can see the effect output
        int backgroundColor = transparent ? Color.TRANSPARENT :
                getResources().getColor(R.color.main_background_dark_grey);
        mainViewfinderView.setBackgroundColor(backgroundColor);
    }

    public interface RectListener {
        void onRectChanged(Rect rect);
    }

    /**
     * Before setDisplayRect, returns a new empty rect on each call. Afterwards it returns the
     * stored instance itself, so changing it changes this presenter's display rect.
     */
    public Rect getDisplayRect() {
        return (displayRect == null) ? new Rect(0, 0, 0, 0) : displayRect;
    }

    /**
     * Does nothing without a controller or when GL is unsupported. Otherwise it sets the pre gain
     * to 1.0 for the current photo effect id.
     */
    private void updateBlurState() {
        // reset the pre gain with the current photo effect when GL is supported
        if (viewfinderController != null) {
            if (viewfinderController.isGlSupported()) {
                viewfinderController.setPreGain(1.0d, viewfinderController.getPhotoEffectId());
            }
        }
    }
}
