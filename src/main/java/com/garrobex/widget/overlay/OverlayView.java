package com.garrobex.widget.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * A view that dims the display, cuts highlights out over Views and
 * shows a hint callout together with a dismiss button.
 *
 * The overlay is dismissed by touching a highlight, by the dismiss
 * button (click, Enter or Escape) or through {@link #dismiss()}.
 */
class OverlayView
    extends RelativeLayout
    implements View.OnClickListener, View.OnHoverListener, View.OnKeyListener
{
    /**
     * Every highlight created by addViewHighlight gets this shape.
     */
    private static final Overlay.HighlightShape defaultShape = Overlay.HighlightShape.CIRCLE;

    /**
     * Called after the overlay has hidden itself, with the reason for the dismissal.
     */
    interface Listener { void onDismiss(DismissListener.DismissReason reason); }

    /**
     * Log a message at the WARNING level.
     */
    void logWarning( String msg ) { Log.w("uihints.Overlay", msg); }

    /**
     * Associate a listener with the Overlay.
     */
    void setListener( Listener _listener ) { listener = _listener; }

    /**
     * The title text passed to the {@link HintLayout}.
     */
    CharSequence title = null;

    /**
     * The descriptive text passed to the {@link HintLayout}.
     */
    CharSequence description = null;

    /**
     * Created with an empty listener list and setCanDismiss(false), so it closes only when this
     * overlay calls dismiss() on it.
     */
    HintLayout callout = null;

    /**
     * A value of -1 means there is no anchor; readers check that the index is within the
     * highlights list before using it.
     */
    int anchorIndex = -1; // anchor within the highlights list
    /**
     * Non-null only between show() and hide(); updateCalloutPosition does nothing while this is
     * null.
     */
    Point anchorPoint = null;

    /**
     * Highlights drawn into the overlay.
     */
    ArrayList<CalloutView> highlights = null;

    private Button m_dismissButton = null;
    private Listener listener = null;
    private boolean laidOut = false;

    /**
     * Sized in onSizeChanged and recycled in hide(); while it is null, draw skips the dimmed
     * layer.
     */
    Bitmap overlayBitmap = null;
    Paint clearPaint = null;
    Paint backgroundPaint;
    /**
     * In dp; each highlight converts it to pixels with density.
     */
    int highlightPadding = 10;

    /**
     * Location on the screen used during layout and draw passes to make
     * sure that highlights are aligned with their respective View
     * elements.
     */
    private int[] screenLocation;

    public OverlayView( Context context )
    {
        super(context);

	ArrayList<CalloutListener> rl = new ArrayList<>();
	callout = new HintLayout(context, rl);
	callout.setCanDismiss(false);

        highlights = new ArrayList<CalloutView>();

        screenLocation = new int[2];

        m_dismissButton = new Button(context);
        m_dismissButton.setText(getResources().getText(android.R.string.ok));
        m_dismissButton.setAlpha(1.0f);

        // place dismiss button at the bottom right
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT );
        // Pins the button to the bottom end corner of the overlay.
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_END);

        lp.setMargins(0, 0,
                (int)getResources().getDimension(ResIds.Dimen.overlay_button_right_margin),
                (int)getResources().getDimension(ResIds.Dimen.overlay_button_bottom_margin));
        m_dismissButton.setLayoutParams(lp);

        m_dismissButton.setOnClickListener(this);
        m_dismissButton.setOnKeyListener(this);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(0xc0ffffff);
        // CLEAR mode sets every pixel to transparent whatever the paint colour, so drawing this
        // paint empties the bitmap left by the previous frame.
        clearPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.CLEAR) );

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(0xff000000);

        // ViewGroups skip drawing by default; clearing that flag lets the draw() override paint
        // the dimmed layer.
        setWillNotDraw(false);

        setOnHoverListener(this);
    }

    /**
     * Recompute the position of all highlights every time the overlay
     * gets re-laid out with a changed layout.
     */
    @Override protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        super.onLayout(changed, l, t, r, b);

        // Highlights read their View's position again only when the overlay's own layout changed.
        if (changed) {
            for( CalloutView hi : highlights )
                hi.reset();

            // Highlight origins are in screen coordinates, so this offset converts them to
            // overlay-local positions.
            getLocationOnScreen(screenLocation);

            // update some sizing information
            if(callout != null) {
                callout.setScreenOffset(screenLocation[1]);
            }

            updateCalloutPosition();

            // run the reveal animation on the first layout pass
            if( !laidOut ) {
                animateReveal();
                laidOut = true;
            }
        }
    }

    protected void updateCalloutPosition() {
        if( anchorPoint != null && anchorIndex > -1 && anchorIndex < highlights.size() ) {
            // position the callout at the center of the anchor highlight
            CalloutView anchor = highlights.get(anchorIndex);
            Point anchorOrigin = anchor.getOrigin();
            Rect bounds = anchor.getBounds();
            // Example: origin (300, 500), overlay at screen (0, 100) and bounds centre (40, 40)
            // give an anchor of (340, 440).
            anchorPoint.set(
                    anchorOrigin.x - screenLocation[0] + bounds.centerX(),
                    anchorOrigin.y - screenLocation[1] + bounds.centerY());

            callout.setAnchor(anchorPoint.x, anchorPoint.y);

            // 7 scaled pixels, rounded to whole pixels; a scaledDensity of 2.0 gives 14 px.
            int spacing = (int)(7 * getResources().getDisplayMetrics().scaledDensity + 0.5f);
            // Keeps the callout clear of the highlight: a height of 80 with 14 px spacing gives a
            // margin of 54.
            int margin = anchor.getBounds().height() / 2 + spacing;
            callout.setMargin(margin);
        }
    }

    @Override protected void onSizeChanged( int w, int h, int oldW, int oldH )
    {
        // The old bitmap is recycled before a new one is made, so only one full-size bitmap is
        // held at a time.
        if( w != oldW || h != oldH ) {
            if( overlayBitmap != null ) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }

            // ARGB_8888 keeps the alpha channel that the dim layer and the cleared holes depend
            // on.
            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            overlayBitmap.eraseColor(0);
        }
    }

    /**
     * Example: 0.9 clamps to 0.8, which gives alpha 204; 0.1 clamps to 0.4, which gives 102.
     */
    public void setBackgroundAlpha( float alpha )
    {
        // clamp to the range 0.4 -> 0.8
        alpha = Math.max(Math.min(alpha, 0.8f), 0.4f);
        // convert to 8 bits inside RGBA
        int alphaBits = (int)(alpha * 255.0f);

        // and apply
        backgroundPaint.setAlpha( alphaBits );
    }

    public void setButtonText( CharSequence text )
    {
        if( m_dismissButton != null ) {
            // Passing null restores the default OK label.
            if( text == null )
                text = getResources().getText(android.R.string.ok);

            m_dismissButton.setText(text);
        }
    }

    /**
     * Sets the padding in dp that gets applied to each
     * {@link ViewHighlight} shape.
     *
     * @param padding padding in dp that gets applied to the {@link ViewHighlight} shape
     */
    public void setHighlightPadding( int padding )
    {
      // Stored for highlights added later; existing ones get the value through setPadding.
      highlightPadding = padding;

        // apply new padding to existing highlights
        for( CalloutView hi : highlights ) {
            if(hi instanceof ViewHighlight) {
                ((ViewHighlight)hi).setPadding(padding);
            }
        }
    }

    public void addViewHighlight( View associatedView, boolean anchor )
    {
        // Null is rejected, and so is a View that is already highlighted (compared by identity).
        if( associatedView == null )
            throw new IllegalArgumentException("Invalid View (null) passed to Overlay::addViewHighlight()");

        // search existing highlights looking for new View
	for( CalloutView hi : highlights )
            if( hi instanceof ViewHighlight && associatedView == ((ViewHighlight)hi).getView() )
		throw new IllegalArgumentException("Multiple calls to Overlay::addViewHighlight() with the same View");

	ViewHighlight ho = new ViewHighlight(getContext(),
					     associatedView,
					     defaultShape,
					     getResources().getDisplayMetrics(),
					     highlightPadding);
	highlights.add( ho );

	// As a child, the highlight is laid out and its onLayout refreshes its bounds.
	addView(ho);

	// Only one anchor is kept: the latest one replaces the old one and a warning is logged.
	if( anchor ) {
	    if( anchorIndex != -1 )
		logWarning("New anchor highlight created through Overlay::addViewHighlight(), replacing old anchor");
	    anchorIndex = highlights.size() - 1;
	}
    }

    public void setDescription( final CharSequence text )
    {
        description = text;
        callout.setMessage(description);
    }
    public CharSequence getDescription()
    {
	return description;
    }

    public void setTitle( final CharSequence title )
    {
        this.title = title;
        callout.setTitle(this.title);
    }
    public CharSequence getTitle()
    {
	return title;
    }

    public void show()
    {
	setVisibility(View.VISIBLE);
	// Creating the point here enables updateCalloutPosition.
	anchorPoint = new Point();

	ViewParent p = getParent();
	if( p != null && p instanceof CalloutLayout ) {
	    // Children are added only under a CalloutLayout parent, and only once, because each is
	    // checked for an existing parent.
	    if( callout.getParent() == null ) {
		addView(callout);
                callout.setAlpha(1.0f);
            }
	    if( m_dismissButton.getParent() == null ) {
		addView(m_dismissButton);
		m_dismissButton.setAlpha(1.0f);
		m_dismissButton.bringToFront();
	    }

	    // Focus on the button lets Enter and Escape reach onKey; requestFocusFromTouch also
	    // applies in touch mode.
	    if( !m_dismissButton.hasFocus() ) {
		m_dismissButton.requestFocus();
		m_dismissButton.requestFocusFromTouch();
	    }
	}
    }

    private void animateReveal()
    {
        float initalRadius = 0;
	int cx, cy;
	
	// Without a valid anchor, the reveal starts at the view centre and the callout's arrow is
	// hidden.
	if( highlights.size() > 0 && anchorIndex > -1 && anchorIndex < highlights.size() ) {
            CalloutView anchor = highlights.get(anchorIndex);
            cx = anchor.getOrigin().x + anchor.getBounds().centerX() - screenLocation[0];
            cy = anchor.getOrigin().y + anchor.getBounds().centerY() - screenLocation[1];
        }
	else {
	    cx = getMeasuredWidth() / 2;
	    cy = getMeasuredHeight() / 2;
	    callout.setArrowVisible(false);
	}

        final float finalRadius = computeRevealRadius(cx, cy);
        Animator animator = ViewAnimationUtils.createCircularReveal(
                this, cx, cy, initalRadius, finalRadius);
        animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
		// The callout appears only after the reveal ends; it is then positioned again and raised
		// above the highlights.
		callout.show(getResources().getInteger(android.R.integer.config_shortAnimTime));
		updateCalloutPosition();
		callout.bringToFront();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationPause(Animator animation) {
                super.onAnimationPause(animation);
            }

            @Override
            public void onAnimationResume(Animator animation) {
                super.onAnimationResume(animation);
            }
        });

        // also animate in each highlight
        for( CalloutView hi : highlights ) {
	    // Highlights animate over 300 ms while the reveal runs; their progress drives the scale
	    // applied in draw.
	    hi.animateIn( 300 );
        }

        animator.start();
    }

    /**
     * Calculate the required reveal radius based off the center
     * (or origin) of the component requesting the overlay view.
     *
     * The reveal radius needs to ensure that the overlay spans
     * the entire view area, therefore the ideal radius is the
     * max of the distances from the origin to each corner.
     */
    private int computeRevealRadius(final int cx, final int cy) {
        // Uses the display size rather than the view size.
        final int w = getResources().getDisplayMetrics().widthPixels;
        final int h = getResources().getDisplayMetrics().heightPixels;

        final double radiusTL = Math.pow(cx, 2) + Math.pow(cy, 2);
        final double radiusTR = Math.pow(w - cx, 2) + Math.pow(cy, 2);
        final double radiusBL = Math.pow(cx, 2) + Math.pow(h - cy, 2);
        final double radiusBR = Math.pow(w - cx, 2) + Math.pow(h - cy, 2);

        // Example: 1080x1920 with a centre of (540, 960) gives sqrt(540² + 960²), about 1101.
        return (int)Math.round(Math.sqrt(Math.max(Math.max(radiusTL, radiusTR), Math.max(radiusBL, radiusBR))));
    }

    @Override public void draw( Canvas c )
    {
        if( overlayBitmap != null ) {
            Canvas overlayCanvas = new Canvas(overlayBitmap);

            overlayCanvas.drawPaint(clearPaint);
            overlayCanvas.drawPaint(backgroundPaint);

            // draw highlights into the overlay bitmap
            overlayCanvas.translate(-screenLocation[0], -screenLocation[1]);

            if (highlights.size() > 0) {
                for (CalloutView hi : highlights) {
                    // Save and restore stop one highlight's translate and scale from carrying over
                    // to the next.
                    int restoreTo = overlayCanvas.save();
                    overlayCanvas.translate(hi.getX(), hi.getY());
		    // Scaling about the bounds centre makes each highlight grow from its middle as
		    // progress rises toward 1.
		    overlayCanvas.scale(hi.getProgress(), hi.getProgress(), hi.getBounds().centerX(), hi.getBounds().centerY());
		    hi.draw(overlayCanvas);
		    overlayCanvas.restoreToCount(restoreTo);
                }
            }

            // draw the overlay bitmap beneath the callout and the button
            c.drawBitmap(overlayBitmap, 0, 0, null);
        }

        // draw the callout and the dismiss button
        drawChild(c, callout, 0L);
        // super.draw is not called, so highlight children appear only through the bitmap, and only
        // these two children are drawn directly.
        drawChild(c, m_dismissButton, 0L);
    }

    /**
     * Determine which highlight, if any, is in the path of the X/Y
     * screen position provided.
     *
     * @return index of the CalloutView or -1 if none located.
     */
    protected int findHighlightAt(int x, int y) {
        // The first match in list order wins.
        int index = 0;
        for( CalloutView hi : highlights ) {
            if( hi.containsPoint(x, y) )
		return index;
	    index++;
	}
	return -1;
    }

    /**
     * Sends no listener callback; each caller reports its own dismiss reason.
     */
    void hide()
    {
	// hide the overlay and dismiss the callout
	setVisibility(View.GONE);
	callout.dismiss();
	anchorPoint = null;

        // After this, draw shows no dim layer until onSizeChanged sees a new size.
        if( overlayBitmap != null ) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    public void dismiss()
    {
	hide();
	if( listener != null )
	    listener.onDismiss( DismissListener.DismissReason.PROGRAMMATIC );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	boolean passThrough = true;
	// Raw coordinates are screen-based, the same space as the highlight origins.
	int index = findHighlightAt( (int)event.getRawX(), (int)event.getRawY() );
	if( index != -1 ) {
	    hide();
	    passThrough = false;
	    if( listener != null )
		listener.onDismiss( DismissListener.DismissReason.HIGHLIGHT_INTERACTION );
	}
	// Returns true, consuming the event, when no highlight is hit; after a highlight dismisses the
	// overlay it returns false.
	return passThrough;
    }

	/**
     * Handle dismissal of OverlayView on receiving user input.
     */
    @Override public boolean onKey( View v, int keyCode, KeyEvent event )
    {
        boolean passThrough = true;
        // Enter and Escape share one case, dismiss the overlay and return false; any other key
        // returns true.
        switch( keyCode ) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_ESCAPE:
	    hide();
            passThrough = false;
            if( listener != null )
                listener.onDismiss(DismissListener.DismissReason.DISMISS_BUTTON);
        }

        return passThrough;
    }

    public void onClick( View view )
    {
        hide();

        if( listener != null )
            listener.onDismiss(DismissListener.DismissReason.DISMISS_BUTTON);
    }

    @Override public boolean onHover( View view, MotionEvent ev )
    {
        Rect bounds = new Rect(m_dismissButton.getLeft(),
                m_dismissButton.getTop(),
                m_dismissButton.getRight(),
                m_dismissButton.getBottom());

        // Returns false over the dismiss button so hover reaches it; everywhere else the hover is
        // consumed.
        return !bounds.contains((int)ev.getX(), (int)ev.getY());
    }
}
