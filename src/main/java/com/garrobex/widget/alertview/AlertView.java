package com.garrobex.widget.alertview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * AlertView is the parent class for containers that display alerts. These alerts are installed as children of the AlertView and are removed
 * when they are dismissed or replaced.
 * 
 */
public abstract class AlertView extends FrameLayout implements AlertButtonBinder.DismissCallback {

	
	private View currentView;
	private AlertButtonBinder router;
	private int[] styles;
	private AlertListener globalListener;
	private Alert currentAlert;
	private FadeListener currentHost;
    private boolean animate = true;
    private HeightAnimator enterAnimator;
    private HeightAnimator exitAnimator;
    
	AlertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	View getCurrentView() {
		return currentView;
	}

	AlertButtonBinder getRouter() {
		return router;
	}

    AlertListener getGlobalListener() {
        return globalListener;
    }
    
    void setStyles(int[] styles) {
    	this.styles = styles;
    }

	void loadStyles(TypedArray attributes) {
		AlertAppearance[] aStyles = AlertAppearance.values();
		// The array has one slot fewer than there are AlertAppearance constants, so the last
		// constant gets no entry. For example, 5 constants give entries 0..3.
		this.styles = new int[aStyles.length - 1];
		for (int x = 0; x < styles.length; x++) {
			// If the attribute is unset, the constant's default style resource is used.
			int attr = attributes.getResourceId(aStyles[x].getAttrRes(), aStyles[x].getStyleRes());
			this.styles[x] = attr;
		}
	}

	/*
	 * AlertButtonBinder.DismissCallback
	 */
	@Override
	public void onAlertDismissed(Alert alert) {
		// Uses equals, not identity, so an equal alert object also dismisses the current one.
		if (alert.equals(this.currentAlert)) {
			this.currentAlert = null;
			showView(null, null, null, AlertListener.CloseReason.DISMISSED);
		}
	}
	
	void removeAlertView(View view) {
		// Hide the view while removing it, then restore its visibility and alpha
		view.setVisibility(GONE);
		this.removeView(view);
		view.setVisibility(VISIBLE);
		view.setAlpha(1.0f);

		// Dropping these references stops getMaxHeight from capping the measured height by a
		// removed view.
		if (exitAnimator != null && exitAnimator.view == view)
			exitAnimator = null;

		if (enterAnimator != null && enterAnimator.view == view)
			enterAnimator = null;
	}

    /**
     * Show a new view, hiding whatever the current view is
     *
     * @param newView
     * @param controller
     * @param router
     * @param cause The cause of the event
     */
	void showView(View newView, FadeListener controller, AlertButtonBinder router, AlertListener.CloseReason cause) {
		// Fade out the current view (if any or if animations enabled)
		if (this.currentView != null) {
			if (animate) {
				// Animate the current view out and remove it when done
				float tY = getTranslationY();
                // Exit runs toward 0, starting from 1, or from translationY when the view is
                // translated. The duration is twice config_longAnimTime.
                ValueAnimator a = ValueAnimator.ofFloat(tY == 0 ? 1 : tY, 0).setDuration(getResources().getInteger(
						android.R.integer.config_longAnimTime) * 2);
                exitAnimator = new HeightAnimator(currentView, currentHost);

				// The outgoing view's enter animator is dropped, so only its exit animator bounds
				// the height.
				if (enterAnimator != null && enterAnimator.view == this.currentView)
					enterAnimator = null;

                a.addUpdateListener(exitAnimator);
                a.addListener(exitAnimator);
                a.setInterpolator(new DecelerateInterpolator(4));
                a.addListener(new RemoveOnEnd(this.currentView));
                a.start();
            } else {
                removeAlertView(currentView);
            }

			// The old router is told about the close before it is replaced below.
			if (this.router != null)
				this.router.notifyClosed(cause);
		}
        
		// Show the new view (if any), animated in when possible
        setTranslationY(0);
        currentView = newView;
        currentHost = controller;
		this.router = router;
		if (currentView != null) {
			this.addView(currentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // Trigger animation
			if (animate && isLaidOut()) {
				// Create the animator to handle the fade and height
				ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(getResources().getInteger(
						android.R.integer.config_longAnimTime) * 2);
                enterAnimator = new HeightAnimator(currentView, controller);
                a.addUpdateListener(enterAnimator);
                a.addListener(enterAnimator);
                a.setInterpolator(new DecelerateInterpolator(4));
				a.start();
			}

			if (this.router != null)
				this.router.notifyShown();
		}
	}

    //
    // Public methods
    //
    
	/**
	 * Set a listener that will be notified of events for all alerts shown in the view from now on
	 *
     * @param listener
     */
	public void setGlobalAlertListener(AlertListener listener) {
		this.globalListener = listener;
		// Only the current router is updated here; setCurrentAlert passes the listener to each new
		// router.
		if (router != null)
			router.setAlertListener(listener);
	}

	/**
     * Get the current alert shown on the screen or null if there is no alert.
	 * 
     * @return Current alert being shown
     */
	public Alert getCurrentAlert() {
		return currentAlert;
	}

    /**
     * Set the current alert shown on the screen. There can be only one set
     * alert at one time being shown by one AlertView so setting an alert here
     * will replace any alert being currently shown.
     *
     * @param alert The alert to show.
     */
	public void setCurrentAlert(Alert alert) {
		if (alert == null) {
			clearAlert();
		} else { 
            // Setting an equal alert again swaps the view without animation. animate is set back
            // to true after the swap.
            if (alert.equals(this.currentAlert)) {
				this.animate = false;
				enterAnimator = null;
				exitAnimator = null;
			} else {
               this.animate = true;
            }
            
			this.currentAlert = alert;
			AlertButtonBinder router = new AlertButtonBinder(this.currentAlert, this);
			router.setAlertListener(this.globalListener);
			// This marks the alert realized, so the caller can no longer modify it.
			View view = this.currentAlert.realizeView(getContext(), this, router, this.styles);
			if (view == null)
				throw new IllegalArgumentException("Alert did not create a view");
			else
				showView(view, alert.getHost(), router, AlertListener.CloseReason.REPLACED);
            this.animate = true;
        }
	}
    
    /**
     * Causes this instance to remove any currently shown alert.
     */
	public void clearAlert() {
		currentAlert = null;
		showView(null, null, null, AlertListener.CloseReason.REPLACED);
	}
     
    //
    // Layout management
    //
	/**
	 * Get the largest height of the running animations, or -1 if there are
	 * none. This allows AlertView to limit its measured height to the height
	 * it intends to show during the animation.
	 */
	private int getMaxHeight() {
		// -1 means no animation is running and no height cap applies.
		int m = -1;

		if (enterAnimator != null)
			m = enterAnimator.height;

		if (exitAnimator != null)
			m = Math.max(m, exitAnimator.height);

		return m;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int maxHeight = getMaxHeight();
		// The height is only capped when the parent gives AT_MOST with a size larger than the
		// animated height; EXACTLY specs are left alone.
		if (maxHeight >= 0 && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
			if (MeasureSpec.getSize(heightMeasureSpec) > maxHeight)
				setMeasuredDimension(getMeasuredWidth(), maxHeight);

	}
    
	private class HeightAnimator extends ViewOutlineProvider implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
		private final View view;
		private FadeListener host;
		private FadeListener.FadeState hostState;
		private int height;
		private int startHeight;

		HeightAnimator(View view, FadeListener host) {
			this.view = view;

			if (host != null) {
				this.host = host;
				this.hostState = new FadeListener.FadeState();
			}

			this.startHeight = 0;
			this.height = 0;
			this.view.setOutlineProvider(this);
			this.view.setClipToOutline(true);
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// While a layout is pending, startHeight is reset to 0 and the height step is skipped
			// until it can be measured again.
			if (view.isLayoutRequested())
				startHeight = 0;
			else if (startHeight == 0)
				startHeight = view.getMeasuredHeight();

			float step = (Float) animation.getAnimatedValue();

			// Apply the actual transformation for the animation to the view
			if (host != null) {
				hostState.setProgress(step);
				host.applyFade(hostState);
			} else {
				view.setAlpha(step);
			}

			if (startHeight != 0) {
				// For example, startHeight 200 and step 0.25 give a clip height of 50.
				int newHeight = (int) (startHeight * step);
				// The view is only invalidated when the integer height actually changes.
				if (newHeight != height) {
					height = newHeight;

					// Update the clipping and request a new layout of the view
					view.invalidateOutline();
					view.invalidate();
					view.requestLayout();
				}
			}
		}

		// Clip the view to the animated height
		@Override
		public void getOutline(View view, Outline outline) {
			outline.setRect(0, 0, view.getWidth(), height);
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
            // A field is cleared only if it still points to this animator, since a newer animator
            // may have replaced it.
            if (enterAnimator == this) {
                enterAnimator = null;
            }
            
            if (exitAnimator == this) {
                exitAnimator = null;
            }

			// The background outline is restored, while clipToOutline stays enabled.
			view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}

	private class RemoveOnEnd extends AnimatorListenerAdapter {

		public RemoveOnEnd(View view) {
			this.view = view;
		}

		final View view;

		@Override
		public void onAnimationEnd(Animator animation) {
			super.onAnimationEnd(animation);
			// The old view is removed only after its exit animation ends.
			removeAlertView(view);
		}
	}
}
