/*
 * Draws an oval ring around each tracked face and a shadowed, fully opaque ring around the face
 * whose index matches the id from onObjectSelected. onTrackedObjects stores the newest face
 * collection and schedules a repaint limited to the union of the old and new raw face rects.
 * onDraw then paints the rings, hands the selected face's rect to the controller as the focus
 * area, and turns face tracking on or off depending on whether any faces are stored. handleTouch
 * hit-tests a touch against the same rings. attachController must run before any draw or tracking
 * callback, because it creates both paints and sets the controller that those paths call without
 * null checks.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.camera.R;
import com.garrobex.camera.system.model.FocusArea;
import com.garrobex.camera.system.tracking.SelectionListener;
import com.garrobex.camera.system.tracking.TrackedObjectsListener;
import com.garrobex.camera.ui.controllers.FaceSelectionController;
import com.garrobex.camera.ui.viewfinder.ViewfinderPresenter;

import java.util.Collection;

public class FacePresenter extends View implements View.OnTouchListener, TrackedObjectsListener, SelectionListener, ViewfinderPresenter.RectListener {

    private Paint ringPaint, focusedRingPaint;

    private final int ringSize;

    private FaceSelectionController faceController;

    private Collection<FocusArea> faces;

    private Collection<FocusArea> previousFaces;

    private Rect lastBounds;

    private boolean invalidatePending = false;

    private int focusedFaceId;

    public FacePresenter(Context context) {
        this(context, null);
    }

    public FacePresenter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FacePresenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The cast applies before the multiplication, so the dimension is truncated first and then
        // scaled by integer math: 100.7 becomes 100, then 400 / 5 = 80.
        ringSize = (int) getResources().getDimension(R.dimen.focus_ring_diameter) * 4 / 5;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each draw fades the unselected rings by 2 alpha steps, down to a floor of 120; from 200
        // that takes 40 draws. onTouch and the first non-empty face set after a cleared list reset
        // the alpha to 200.
        ringPaint.setAlpha(Math.max(ringPaint.getAlpha() - 2, 120));

        boolean objectFound = false;

        if (faces != null) {
            for (FocusArea area : faces) {
                // Only the selected face reaches the controller, so the focus area follows that
                // face on every repaint.
                if (area.getIndex() == focusedFaceId) {
                    // inflateToMinSize grows the rect it is given in place and returns that same
                    // object, which is then both drawn and passed to the controller.
                    Rect faceRect = inflateToMinSize(area.getFocusRect(), false);
                    faceController.setFocusArea(faceRect);
                    canvas.drawOval(new RectF(faceRect), focusedRingPaint);
                    objectFound = true;
                } else {
                    Rect faceRect = inflateToMinSize(area.getFocusRect(), false);
                    canvas.drawOval(new RectF(faceRect), ringPaint);
                }
            }
            // A non-null collection keeps tracking on; the collection becomes null only when
            // onTrackedObjects receives an empty list after having faces.
            faceController.setFaceTrackingEnabled(true);
        } else {
            faceController.setFaceTrackingEnabled(false);
        }

        // If the selected id is not among the drawn faces, or there are no faces, any object focus
        // is cleared.
        if (!objectFound) {
            faceController.clearObjectFocus();
        }

        // Lets onTrackedObjects post its next partial invalidate; until now, incoming updates only
        // replace the stored faces.
        invalidatePending = false;
    }

    /**
     * Both paints share the stroke width and colour; only the selected-face paint has a shadow and
     * stays fully opaque, while the other starts at 200 alpha and fades during draws.
     */
    public void attachController(FaceSelectionController controller) {
        this.faceController = controller;

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth((int) getResources().getDimension(R.dimen.face_ring_stroke));
        ringPaint.setColor(getResources().getColor(R.color.face_circle));
        ringPaint.setAlpha(200);

        focusedRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        focusedRingPaint.setStyle(Paint.Style.STROKE);
        focusedRingPaint.setStrokeWidth((int) getResources().getDimension(R.dimen.face_ring_stroke));
        focusedRingPaint.setColor(getResources().getColor(R.color.face_circle));
        focusedRingPaint.setShadowLayer(getResources().getInteger(R.integer.focus_stroke_shadow), 0, 0, getResources().getColor(R.color.opacity_black_overlay));
        focusedRingPaint.setAlpha(255);

        // Shadow layers are drawn on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, focusedRingPaint);
    }

    /**
     * A null collection is ignored entirely. An empty collection matters only when faces were
     * stored before; it clears the state and repaints the area they covered.
     */
    @Override
    public void onTrackedObjects(Collection<FocusArea> faces) {

        if (faces != null) {

            // Faces reappearing after the list was cleared start again at full unselected-ring
            // alpha.
            if (this.faces == null && !faces.isEmpty()) {
                ringPaint.setAlpha(200);
            }

            boolean hasFaces = faces.size() > 0;
            boolean previousHasFaces = this.faces != null && this.faces.size() > 0;

            if (hasFaces || previousHasFaces) {
                // The dirty rect covers the current and the incoming faces, and it uses raw,
                // uninflated face rects.
                Rect rect = unionBounds(this.faces);
                // Rect.union ignores an empty argument and adopts it when the receiver is empty,
                // so with no previous faces the result is just the new bounds, for example
                // (10,10,50,50).
                rect.union(unionBounds(faces));

                if (hasFaces) {
                    // New faces, so capture and set the current list and repaint
                    previousFaces = this.faces;

                    this.faces = faces;

                    // Calculate the change in face areas to confirm a repaint is required
                    if (!rect.equals(lastBounds)) {
                        lastBounds = rect;
                        // Paint only the changed area
                        if (!invalidatePending && !rect.isEmpty()) {
                            postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
                            invalidatePending = true;
                        }
                    }
                } else {
                    // No faces, so clear the list and repaint
                    faceController.clearObjectFocus();
                    this.faces = null;
                    this.previousFaces = null;
                    lastBounds = null;
                    // The clearing repaint is posted even while another invalidate is pending, so
                    // the removed rings are erased.
                    postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
                }

            }

        }
    }

    /**
     * Works on the raw rects before any inflation. With a null or empty collection it returns an
     * empty (0,0,0,0) Rect, which the union step then ignores.
     */
    private Rect unionBounds(Collection<FocusArea> faces) {
        Rect rect = new Rect();

        if (faces != null) {
            boolean first = true;
            for (FocusArea area : faces) {
                Rect faceRect = area.getFocusRect();

                if (first) {
                    rect.set(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom);
                    first = false;
                } else {
                    rect.set(Math.min(faceRect.left, rect.left),
                            Math.min(faceRect.top, rect.top),
                            Math.max(faceRect.right, rect.right),
                            Math.max(faceRect.bottom, rect.bottom));
                }
            }

        }

        return rect;
    }

    /**
     * Returns true after reporting the first face whose ring contains the touch, and false if none
     * does or no faces are stored. Example: an inflated rect 100 wide centred on (200,300) with a
     * raw touch at (240,300) gives a distance of 40, under the radius of 50, so it hits.
     */
    public boolean handleTouch(MotionEvent e) {
        boolean faceFound = false;

        if (faces != null) {
            for (FocusArea area : faces) {
                Rect faceRect = inflateToMinSize(area.getFocusRect(), false);

                // Check if the raw touch point lies within the face circle
                final float touchDeltaX = e.getRawX() - faceRect.centerX();
                final float touchDeltaY = e.getRawY() - faceRect.centerY();
                // width() / 2 is integer division, so an odd width of 101 gives a radius of 50.
                if (Math.sqrt((touchDeltaX * touchDeltaX) + (touchDeltaY * touchDeltaY)) < faceRect.width() / 2) {
                    faceController.onFaceSelected(area.getIndex());
                    faceFound = true;
                    break;
                }
            }
        }

        return faceFound;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch brings the unselected rings back to 200 alpha; returning false leaves the
        // event unconsumed.
        ringPaint.setAlpha(200);
        return false;
    }

    @Override
    public void onObjectSelected(int objectId) {
        focusedFaceId = objectId;
    }

    @Override
    public void onLockChanged(final boolean isLocked) {
        // Not applicable
    }

    /**
     * Grows each side by half of scale times the size, rounded, changing the passed Rect itself.
     * For 100x60 at 0.35: x = round(17.5) = 18 and y = round(10.5) = 11, giving 136x82.
     */
    private Rect scaleRect(Rect rect, double scale) {
        int x = (int) Math.round((rect.width() * scale) / 2.0);
        int y = (int) Math.round((rect.height() * scale) / 2.0);
        rect.set(rect.left - x, rect.top - y, rect.right + x, rect.bottom + y);
        return rect;
    }

    /**
     * Always enlarges the rect by about 35%. With enforceMinSize set and either side under
     * ringSize, it is replaced by a ringSize square on the same centre.
     */
    private Rect inflateToMinSize(Rect faceRect, boolean enforceMinSize) {
        scaleRect(faceRect, 0.35);

        if (enforceMinSize && (faceRect.width() < ringSize || faceRect.height() < ringSize)) {
            int left = faceRect.centerX() - (ringSize / 2);
            int top = faceRect.centerY() - (ringSize / 2);
            faceRect.set(left, top, left + ringSize, top + ringSize);
        }

        return faceRect;
    }

    @Override
    public void onRectChanged(Rect canvasRect) {
        // Limits drawing to the rect reported by the viewfinder.
        setClipBounds(canvasRect);
    }

}
