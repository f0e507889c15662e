/*
 * Base activity that decides when its subclass counts as resumed or paused, combining the Android
 * lifecycle with screen on/off, dream and keyguard state. onStart may postpone the start by a
 * short handler delay when shouldDelayStart asks for it; while it is postponed, resume is blocked,
 * and the delayed task later runs onStartAllowed and tryResume. Lifecycle callbacks and
 * ScreenMonitor events set request bits in lifecycleFlags and then call tryResume or tryPause,
 * which move lifecycleState between STARTING, RESUMED and PAUSED and call the
 * markResumed/markPaused hooks.
 */
package com.garrobex.camera.ui.coordination;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.m;
import android.view.MotionEvent;

import com.garrobex.camera.application.coordination.CameraApplication;
import com.garrobex.camera.system.monitors.ScreenMonitor;
import com.garrobex.camera.ui.presenters.FragmentTracker;
import com.garrobex.camera.util.Logger;

public abstract class LifecycleActivity extends m
	implements ScreenMonitor.Listener
{
	FragmentTracker dialogPresenter;
	/**
	 * Bit set of lifecycle requests: REQUEST_DELAYED_START is held from onStart to onStop, and
	 * REQUEST_RESUME from onResume to onPause.
	 */
	private int lifecycleFlags = 0;
	private static final int ACTIVITY_CREATED = 1;
	private static final int REQUEST_DELAYED_START = 1 << 1;
	private static final int REQUEST_RESUME = 1 << 2;
	/**
	 * Delay in milliseconds before a postponed start runs.
	 */
	private static final int START_DELAY_MILLIS = 20;
	private Handler handler;
	/**
	 * True while delayedStartTask is posted; it blocks resume and makes onStop skip onStopAllowed.
	 */
	private boolean startDelayed;
	private boolean hasWindowFocus;
	private ScreenMonitor screenMonitor;
	private LifecycleState lifecycleState = LifecycleState.STARTING;
	/**
	 * Clears the pending flag first so shouldResume is no longer blocked, then starts only if
	 * onStop has not cleared the start request in the meantime.
	 */
	private final Runnable delayedStartTask = new Runnable()
	{
		@Override public void run()
		{
			Logger.verbose("RA", "onStartDelayed running");
			cancelDelayedStart();
			
			// ensure we still want to start
			if (isStartRequested()) {
				Logger.verbose("RA", "onStartDelayed start");
				onStartAllowed();
				tryResume();
			}
		}
	};
	private boolean resumed = false;
	
	public LifecycleState getLifecycleState() {return lifecycleState;}
	
	/**
	 * Screen monitoring begins before any start so screen events can drive tryResume/tryPause; the
	 * main handler must be set here because onStart posts to it.
	 */
	@Override protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		screenMonitor = new ScreenMonitor(this);
		screenMonitor.addListener(this);
		screenMonitor.start();
		lifecycleFlags |= ACTIVITY_CREATED;
		lifecycleState = LifecycleState.STARTING;
		handler = ((CameraApplication)getApplication()).getMainHandler();
		
		dialogPresenter = new FragmentTracker(getFragmentManager());
		
		Logger.noOpLog("RA", "onCreated " + this);
	}
	
	/**
	 * Any earlier pending task is removed first. A start is postponed only when none is already
	 * pending and the subclass asks for it; otherwise onStartAllowed runs at once.
	 */
	@Override public final void onStart()
	{
		Logger.noOpLog("RA", "onStart " + this);
		lifecycleFlags |= REQUEST_DELAYED_START;
		handler.removeCallbacks(delayedStartTask);
		
		if (!startDelayed && shouldDelayStart()) {
			Logger.noOpLog("RA", "delayed onStart");
			delayStart();
		} else {
			cancelDelayedStart();
			onStartAllowed();
		}
		
		super.onStart();
	}
	
	private void delayStart()
	{
		startDelayed = true;
		handler.postDelayed(delayedStartTask, START_DELAY_MILLIS);
	}
	
	private void cancelDelayedStart()
	{
		startDelayed = false;
		handler.removeCallbacks(delayedStartTask);
	}
	
	protected abstract boolean shouldDelayStart();
	
	@Override protected void onRestart()
	{
		Logger.noOpLog("RA", "onRestart: " + getChangingConfigurations());
		super.onRestart();
	}
	
	/**
	 * Records the resume request; the actual resume may come later from the delayed start, a
	 * screen-on, the end of a dream or regained window focus.
	 */
	@Override protected final void onResume()
	{
		Logger.noOpLog("RA", "onResume " + this);
		lifecycleFlags |= REQUEST_RESUME;
		tryResume();
		super.onResume();
	}
	
	private boolean isResumeRequested() {return (lifecycleFlags & REQUEST_RESUME) != 0;}
	
	private boolean isStartRequested() {return (lifecycleFlags & REQUEST_DELAYED_START) != 0;}
	
	private boolean isDeviceLocked2()
	{
		KeyguardManager mKeyguardManager = (KeyguardManager)getSystemService
			(Context.KEYGUARD_SERVICE);
		
		return mKeyguardManager.isDeviceLocked();
	}
	
	/**
	 * Focus is stored, but shouldPause only logs it, so losing focus pauses only when the resume
	 * request, screen or dream state also calls for a pause.
	 */
	@Override public void onWindowFocusChanged(final boolean hasFocus)
	{
		Logger.noOpLog("RA", "onWindowFocusChanged " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		hasWindowFocus = hasFocus;
		if (hasFocus) {
			tryResume();
		} else {
			tryPause();
		}
	}
	
	/**
	 * If the start is still pending it is cancelled, so onStartAllowed never runs for that start;
	 * otherwise a pause is attempted.
	 */
	@Override protected final void onPause()
	{
		Logger.noOpLog("RA", "onPause " + this);
		lifecycleFlags &= ~REQUEST_RESUME;
		if (!startDelayed) {
			tryPause();
		} else {
			cancelDelayedStart();
		}
		super.onPause();
	}
	
	/**
	 * onStopAllowed is skipped while a start is still pending.
	 */
	@Override public final void onStop()
	{
		Logger.noOpLog("RA", "onStop " + getChangingConfigurations() + " this: " + this);
		lifecycleFlags &= ~REQUEST_DELAYED_START;
		if (!startDelayed) {
			onStopAllowed();
		}
		super.onStop();
	}
	
	/**
	 * The monitor is stopped and dropped before super; the state then becomes DESTROYED, which
	 * shouldResume never accepts.
	 */
	@Override protected void onDestroy()
	{
		if (screenMonitor != null) {
			screenMonitor.stop();
			screenMonitor.removeListener(this);
			screenMonitor = null;
		}
		super.onDestroy();
		lifecycleState = LifecycleState.DESTROYED;
	}
	
	private void tryResume()
	{
		if (shouldResume()) {
			lifecycleState = LifecycleState.RESUMED;
			markResumed();
		}
	}
	
	/**
	 * Resumes only from PAUSED or STARTING, with no start pending, the device unlocked or the
	 * activity secure, and the screen on (or the device interactive when there is no monitor); the
	 * result is then whether onResume is still requested. E.g. PAUSED, screen on and unlocked
	 * after onPause gives false.
	 */
	private boolean shouldResume()
	{
		boolean result;
		if (lifecycleState != LifecycleState.PAUSED && lifecycleState != LifecycleState.STARTING) {
			result = false;
			Logger.verbose("RA", "should NOT resume: " + "state: " + lifecycleState);
		} else if (startDelayed) {
			result = false;
			Logger.verbose("RA", "should NOT resume: " + "start delayed");
		}
		
		// when locked check if it's a secure activity that should resume regardless
		else if (isDeviceLocked2() && !isSecure()) {
			result = false;
			Logger.verbose("RA", "should NOT resume: " + "isDeviceLocked? " + (isDeviceLocked2()) + "; " +
				"isSecure? " + isSecure());
		} else {
			if (screenMonitor != null) {
				if (!screenMonitor.isScreenOn()) {
					Logger.verbose("RA", "should NOT resume: " + "isScreenOn? " + screenMonitor.isScreenOn() +
						"; isDreaming? " + screenMonitor.isDreaming());
					return false;
				}
			} else {
				PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				if (powerManager != null && !powerManager.isInteractive()) {
					Logger.verbose("RA", "should NOT resume: " + "isInteractive? false");
					return false;
				}
			}
			Logger.verbose("RA", "shouldResume: " + "resumed? " + (isResumeRequested()));
			result = isResumeRequested();
		}
		
		return result;
	}
	
	private void tryPause()
	{
		if (shouldPause()) {
			lifecycleState = LifecycleState.PAUSED;
			markPaused();
		}
	}
	
	/**
	 * Pauses only from RESUMED, and only when the resume request is gone or, with a monitor, the
	 * screen is off or dreaming.
	 */
	private boolean shouldPause()
	{
		Logger.verbose("RA", "shouldPause: " + "delayed? " + startDelayed + "; " + "focus? " +
			hasWindowFocus + "; " + "screen? " + (screenMonitor != null ? (screenMonitor
			.isScreenOn()) : "") + "; state? " + lifecycleState + "; " + "resumed? " +
			(isResumeRequested()) + "; dialog? " + dialogPresenter.isActive());
		return lifecycleState == LifecycleState.RESUMED
			? (screenMonitor != null ? (!isResumeRequested() || !screenMonitor.isScreenOn() ||
			screenMonitor.isDreaming()) : !isResumeRequested())
			: false;
	}
	
	@Override public void onScreenOn()
	{
		Logger.noOpLog("RA", "onScreenOn");
		tryResume();
	}
	
	@Override public void onScreenOff()
	{
		Logger.noOpLog("RA", "onScreenOff");
		tryPause();
	}
	
	@Override public void onDreamStarted()
	{
		Logger.noOpLog("RA", "onDreamStarted");
		tryPause();
	}
	
	@Override public void onDreamStopped()
	{
		Logger.noOpLog("RA", "onDreamStopped");
		tryResume();
	}
	
	/**
	 * A NullPointerException from the framework dispatch is logged, and the event is reported as
	 * unhandled (false).
	 */
	@Override public boolean dispatchTouchEvent(final MotionEvent ev)
	{
		boolean closing = false;
		try {
			closing = super.dispatchTouchEvent(ev);
		} catch (NullPointerException exception) {
			Logger.error("RA", "NullPointerException when processing touch event: " + ev
				.toString());
		}
		return closing;
	}
	
	/**
	 * Subclass hooks: the start and stop hooks do nothing here, while markResumed and markPaused
	 * set the flag that isMarkedResumed returns.
	 */
	void onStartAllowed() {}
	
	void markResumed() {resumed = true;}
	
	void markPaused() {resumed = false;}
	
	void onStopAllowed() {}
	
	protected abstract boolean isSecure();
	
	boolean isMarkedResumed() {return resumed;}
	
	protected enum LifecycleState
	{
		STARTING, RESUMED, PAUSED, DESTROYED
	}
}
