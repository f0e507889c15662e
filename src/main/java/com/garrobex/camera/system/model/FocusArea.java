/*
 * Holds a copied rectangle together with its size, its exact centre and a square focus rectangle
 * around that centre, plus a settable index tag. The getters return copies of both rectangles, so
 * callers cannot change the stored bounds.
 */
package com.garrobex.camera.system.model;

import android.graphics.Rect;

public class FocusArea {

    private float centerX;
    private float centerY;
    private int index;
    private int width;
    private int height;
    private Rect bounds;
    private Rect focusRect;

    public FocusArea(Rect bounds) {
        updateBounds(bounds);
    }

    private void updateBounds(Rect newBounds) {
        bounds = new Rect(newBounds);
        width = bounds.width();
        height = bounds.height();
        centerX = bounds.exactCenterX();
        centerY = bounds.exactCenterY();

        // The half-side is a quarter of width plus height, using integer division. For bounds
        // (0,0,100,60) it is 160/4=40, which gives centre (50,30) and focus rect (10,-10,90,70).
        // The square can reach outside the bounds, and the int casts truncate a centre such as
        // 50.5 to 50.
        int avg = (width + height) / 4;
        focusRect = new Rect(
                (int) centerX - avg,
                (int) centerY - avg,
                (int) centerX + avg,
                (int) centerY + avg);
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Rect getBounds() {
        return new Rect(bounds);
    }

    public Rect getFocusRect() {
        return new Rect(focusRect);
    }

    /**
     * width*height is computed as an int and only then widened to float.
     */
    public float getArea() {
        return width * height;
    }

    /**
     * A null argument gives false, and only the index fields are compared, never the bounds.
     */
    public boolean matchesIndex(FocusArea area) {
        return area != null && this.index == area.getIndex();
    }

    @Override
    public String toString() {
        return "[" + index + ":" + bounds.toString() + "]";
    }
}
