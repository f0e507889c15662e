package com.garrobex.camera.ui.cameraroll.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import com.garrobex.camera.util.ImageUtils;
import com.garrobex.camera.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws a zoomed-in photo from its file, sharper than the filmstrip's scaled-down preview, over
 * the part of the screen that the preview covers.
 */
public class ZoomOverlay extends View {
    private static final String TAG = "ZO";
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF imageRect = new RectF();
    private Bitmap bitmap;
    private Uri shownUri;

    public ZoomOverlay(Context context) {
        super(context);
    }

    /**
     * Moves a rectangle into a width x height area: a side longer than the area keeps it covered,
     * a shorter side is centred in it.
     */
    public static RectF fitRect(RectF rect, int width, int height) {
        RectF fitted = new RectF(rect);
        fitted.offset(fitOffset(rect.left, rect.right, width), fitOffset(rect.top, rect.bottom, height));
        return fitted;
    }

    private static float fitOffset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    /**
     * Shows the photo at uri, turned by orientation degrees, in rect (screen pixels of this view).
     */
    public void show(Uri uri, int orientation, RectF rect) {
        if (!uri.equals(shownUri)) {
            reset();
            bitmap = decode(uri, orientation, Math.round(rect.width()), Math.round(rect.height()));
            shownUri = bitmap == null ? null : uri;
        }
        imageRect.set(rect);
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        imageRect.setEmpty();
        setVisibility(GONE);
    }

    /**
     * Drops the decoded photo, so that the next show reads the file again.
     */
    public void reset() {
        bitmap = null;
        shownUri = null;
        invalidate();
    }

    private Bitmap decode(Uri uri, int orientation, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            readBitmap(uri, options);
            boolean turned = orientation == 90 || orientation == 270;
            options.inSampleSize = ImageUtils.calculateInSampleSize(options.outWidth, options.outHeight,
                    turned ? height : width, turned ? width : height);
            options.inJustDecodeBounds = false;
            Bitmap decoded = readBitmap(uri, options);
            if (decoded == null || orientation == 0) {
                return decoded;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "cannot read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    private Bitmap readBitmap(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !imageRect.isEmpty()) {
            canvas.drawBitmap(bitmap, null, imageRect, paint);
        }
    }
}
