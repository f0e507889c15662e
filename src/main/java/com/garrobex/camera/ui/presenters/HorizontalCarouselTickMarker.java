/*
 * A carousel tick mark that shows either a text label or an image, never both, inside an inner
 * frame. Rotation, both immediate and animated, is applied to that frame rather than to the whole
 * view.
 */
package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.camera.R;
import com.garrobex.camera.util.MathUtils;

public class HorizontalCarouselTickMarker extends FrameLayout {

  private final TextView markerText;
  private final ImageView markerImage;
  private final FrameLayout markerFrame;

  public HorizontalCarouselTickMarker(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View view = inflater.inflate(R.layout.horizontal_carousel_tick_marker, this);

    markerText = (TextView) view.findViewById(R.id.marker_text);
    markerImage = (ImageView) view.findViewById(R.id.marker_image);

    markerFrame = (FrameLayout) view.findViewById(R.id.marker_frame);
  }

  public void setMarkerText(String text) {
    // Text must be non-null; empty text hides the label and shows the image instead.
    markerText.setVisibility(text.isEmpty() ? GONE : VISIBLE);
    markerImage.setVisibility(text.isEmpty() ? VISIBLE : GONE);

    markerText.setText(text);
  }

  public void animateRotation(int unwrappedAngle, int wrappedAngle) {
    MathUtils.animateRotation(markerFrame, unwrappedAngle, wrappedAngle);
  }

  @Override
  public void setRotation(float rotation) {
    // Overriding setRotation sends any rotation of this view to the inner frame, so the marker's
    // own bounds stay unrotated.
    markerFrame.setRotation(rotation);
  }

  public void setMarkerImage(Drawable drawable) {
    // A null drawable hides the image and shows the text instead.
    markerImage.setVisibility(drawable == null ? GONE : VISIBLE);
    markerText.setVisibility(drawable != null ? GONE : VISIBLE);

    markerImage.setImageDrawable(drawable);
  }
}
