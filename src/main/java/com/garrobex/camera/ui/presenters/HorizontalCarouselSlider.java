package com.garrobex.camera.ui.presenters;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import com.garrobex.camera.R;
import com.garrobex.camera.ui.control.AbstractSlider;
import com.garrobex.camera.util.Logger;
import com.garrobex.camera.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Slider for carousel style scroll options. Implements a "tick marker"
 * scrolling view displaying the values and an automatic/manual pointer icon.
 */
public class HorizontalCarouselSlider extends FrameLayout
        implements AbstractSlider.SliderListener, AbstractSlider.AutoValueListener, AbstractSlider.SnapListener {

    // slider object for value lookups and GUI updates
    private AbstractSlider model = null;

    // Horizontal Scrollview wrapper for initialization --
    // linearLayout child used to add tick marks
    private final HorizontalScrollView scrollView;
    private final LinearLayout markerContainer;

    // Auto value icon
    private final ImageView pointerArrow;

    // current rotation of the tick markers
    private int currentValue = 0;

    // marker for last index;
    private int lastMarkerIndex;

    // width in pixels of tick markers and marker lines
    private final int markerWidth;
    private final int markerLineWidth;

    // current markerViews
    private List<HorizontalCarouselTickMarker> markerViews = new ArrayList<>();

    /* constructors */

    public HorizontalCarouselSlider(Context context) {
        this(context, null);
    }

    public HorizontalCarouselSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalCarouselSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(View.INVISIBLE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horizontal_carousel_slider, this);

        // use our internal HorizontalScrollView instead of this one
        scrollView = (HorizontalScrollView) view.
                findViewById(R.id.horizontal_scroll_layout);
        scrollView.setSmoothScrollingEnabled(true);

        // Linear Layout within the HorizontalScrollView where we will add the tickMarkers
        markerContainer = (LinearLayout) view.findViewById(R.id.carousel_linear_layout);

        // extra image used to denote the auto index in auto mode
        pointerArrow = (ImageView) view.findViewById(R.id.vertical_pointer_arrow);

        // get view dimensions from resource file
        markerWidth = (int) context.getResources().
                getDimension(R.dimen.horizontal_carousel_tick_marker_width);
        markerLineWidth = (int) context.getResources().
                getDimension(R.dimen.horizontal_carousel_tick_marker_line_width);

    }

    /**
     * bind ui to value model
     */
    public void setModel(AbstractSlider model) {
        // A null model is ignored, and the old binding and markers stay.
        if (model != null) {

            // remove old listeners
            if (this.model != null) {
                // Detach from the old model so it no longer drives this view's scroll or arrow.
                this.model.removeListener(this);
                this.model.removeAutoListener(this);
            }

            // clear the marker container
            markerContainer.removeAllViews();
            // markerViews is cleared along with the container, so rotateMarkers only touches
            // markers that are on screen.
            markerViews.clear();

            // add listeners and set instance
            this.model = model;
            this.model.addListener(this);
            this.model.addAutoListener(this);
            this.model.setSnapListener(this);

            // adjust the width of the carousel based on the number of markers --
            // if the label list is shorter than num_markers_for_centering,
            // size the scroll view to fit the markers exactly
            if (this.model.getSliderType() == 2) {

                int markersWideTarget = getContext().getResources().getInteger(R.integer.num_markers_for_centering);

                int labelCount = this.model.getLabels().size();

                // Example: markerWidth 40, 5 labels and markerLineWidth 2 give 202 px.
                int width = (markerWidth * labelCount) + markerLineWidth;

                // When there are at least markersWideTarget labels, the width is left as it was.
                // That may be a width set for an earlier model.
                if (labelCount < markersWideTarget) // hard code this
                {
                    ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                    // center the markers
                    lp.width = width;
                    scrollView.setLayoutParams(lp);
                }
            } else { // change the container width back to the original

                // Every other slider type gets the fixed carousel width from resources.
                int width = (int) getContext().getResources().getDimension(R.dimen.horizontal_carousel_width);

                ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                lp.width = width;
                scrollView.setLayoutParams(lp);
            }

            // force a rebind of the markers
            rebuildMarkers();
        }
    }

    // listen for our model triggers and update the snapped index
    @Override
    public void onSnapped(int index) {

        // start removing old stuff and adding in the new stuff
        markerContainer.removeAllViews();
        markerViews.clear();
        rebuildMarkers();

    }

    /**
     * inflate marker views
     */
    private void rebuildMarkers() {

        List<String> labels = model.getLabels();

        // validate
        if (labels != null) {

            // set the last marker index using the labels count -1 ( zero based)
            lastMarkerIndex = labels.size() - 1;

            // Add phantom markers so we can center each marker
            int offset = 0;

            int markersWideTarget = getContext().getResources().getInteger(R.integer.num_markers_for_centering);

            // set an offset so we can center the markers.  This offset will be subtracted out of the padding to keep the markers centered, but
            //  only if the labels count is wider than our markers to center number
            if (lastMarkerIndex > markersWideTarget) {
                // Integer division. For example, target 7, lastMarkerIndex 11 and markerWidth 40
                // give (4*40)/2 = 80.
                offset = ((lastMarkerIndex - markersWideTarget) * markerWidth) / 2;
            }

            // start off with the view pushed over by 1/2 width of whole carousel
            int startPadding = ((lastMarkerIndex * markerWidth) / 2) + markerLineWidth;

            // add beginning padding
            View spaceLead = new View(getContext());
            // The lead and end spacers have the same width, startPadding - offset. With the
            // numbers above, startPadding = 11*40/2 + 2 = 222, so each spacer is 142 px.
            spaceLead.setLayoutParams(new LinearLayout.LayoutParams(startPadding - offset, 0));
            markerContainer.addView(spaceLead);

            // draw each marker
            for (int i = 0; i < labels.size(); i++) {
                // Each new tick is rotated to currentValue, so rebuilt markers match the last
                // rotateMarkers call.
                HorizontalCarouselTickMarker tick = new HorizontalCarouselTickMarker(getContext(), null, 0);

                // variants for auto and manual: first and last markers get images
                if (model.supportsAuto()) {
                    // getMinIndex and getMaxIndex are used as drawable resource ids here. With a
                    // single label, the first-marker image wins.
                    if (i == 0) {
                        tick.setMarkerImage(getContext().getDrawable(model.getMinIndex()));
                    } else if (i == labels.size() - 1) {
                        tick.setMarkerImage(getContext().getDrawable(model.getMaxIndex()));
                    } else { // normal char marker
                        tick.setMarkerText(labels.get(i));
                    }
                } else {
                    tick.setMarkerText(labels.get(i));
                }

                // rotate tick marks so that the marks are always right side up
                tick.setRotation(currentValue);

                markerContainer.addView(tick);
                markerViews.add(tick);
            }

            // add end padding
            View space = new Space(getContext());
            space.setLayoutParams(new LinearLayout.LayoutParams(startPadding - offset, 0));
            markerContainer.addView(space);

            // The value is captured now. Both sources are used as a 0..1 fraction for setProgress.
            final float v = model.isAtDefault() ? (float) model.getAutoFraction() :
                            AbstractSlider.scaleToFloat((int) model.getPosition());

            // scroll to live value with a delay to allow things to layout
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgress(v);
                }
            },100);
        }
    }

    /**
     * Set touchhandler on the scrollview
     */
    public void setScrollViewTouchHandler(View.OnTouchListener touchHandler) {

        if (scrollView != null) {
            scrollView.setOnTouchListener(touchHandler);
        }
    }

    /**
     * Scroll to center position without triggering model update
     */
    public void centerScroll() {
        // Only scrolls; no model method is called.
        setProgress(.5f);
    }

    public int getProgress() {
        // Returns raw scroll pixels, not the 0..1 fraction that setProgress takes.
        return scrollView.getScrollX();
    }

    /**
     * Set scroll delta
     *
     * @param value value between 0 (start) and 1 (end) inclusive
     */
    private void setProgress(float value) {

        // The range covers the markers only, not the spacers. Example: lastMarkerIndex 11,
        // markerWidth 40, markerLineWidth 2 and value 0.5 give (440+2)*0.5 = 221 px, and the int
        // cast truncates.
        float newScrollValue = (float) (lastMarkerIndex * markerWidth + markerLineWidth) * value;

        // Skips the scroll when already at the target, so no redundant scroll is started.
        if (newScrollValue != scrollView.getScrollX()) {
            scrollView.smoothScrollTo((int) newScrollValue, 0);
        }
    }

    /**
     * callback for post snap slider motions
     */
    @Override
    public void onPositionChanged(int index, double position) {
        // don't need to scroll manual when using arrow
    }

    @Override
    public void onScaleChanged(int index, float scale) {
        setProgress(scale);
    }

    @Override
    public void onAutoModeChanged(int index, boolean isAutoNow, boolean isAuto) {
        // Only isAutoNow picks the arrow image; isAuto is not used.
        if(isAutoNow) { // set to auto mode
            pointerArrow.setImageDrawable(getContext().getDrawable(R.drawable.ic_arrow_down));
        } else { // set to manual mode
            pointerArrow.setImageDrawable(getContext().getDrawable(R.drawable.ic_arrow_down_yellow));
        }
    }

    @Override
    public void onActiveChanged(int index, boolean isActive) {
        // not used.  Always active here
    }

    /**
     * rotate markers to the specified orientation
     */
    public void rotateMarkers(int newValue) {
        if (currentValue != newValue) {
            final int from = MathUtils.unwrapAngle(currentValue,newValue);
            final int to = MathUtils.wrapAngle(currentValue,newValue);
            for(HorizontalCarouselTickMarker tick : markerViews) {
                tick.animateRotation(from,to);
            }
            // Updated after the ticks are animated, so markers built later start at the new angle.
            currentValue = newValue;
        }
    }

    @Override
    public void onAutoValueChanged(int index, double value, boolean isAuto) {
        Logger.noOpLog("HCS", "currentAutoValueChanged " + value);
        setProgress((float) value);
    }


}
