/*
 * Links activity lifecycle events to the camera controller's focus events so the right
 * MainActivity instance hears about camera connect and disconnect. Lifecycle callbacks record the
 * most recently created, resumed and paused MainActivity in weak references, which do not keep a
 * finished activity alive. onFocusShown calls onCameraConnected on the resumed one, or failing
 * that the created one, and onFocusHidden calls onCameraDisconnected on the paused one. Each
 * reference is dropped once used, so one focus event notifies at most one activity.
 */
package com.garrobex.camera.application.coordination;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garrobex.camera.system.control.CameraController;
import com.garrobex.camera.ui.coordination.MainActivity;
import com.garrobex.camera.util.Logger;

import java.lang.ref.WeakReference;

class MainActivityTracker implements Application.ActivityLifecycleCallbacks, CameraController.FocusListener {

    private int activityCount;
    WeakReference<MainActivity> pausedActivity;
    WeakReference<MainActivity> resumedActivity;
    WeakReference<MainActivity> createdActivity;

    public MainActivityTracker() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Counts every activity type, not only MainActivity.
        activityCount++;
        if (activityCount == 1) {
            //the first activity created
        }
        if (activity instanceof MainActivity) {
            createdActivity = new WeakReference<>((MainActivity)activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.verbose("AC", "onActivityResumed: " + activity);
        if (activity instanceof MainActivity) {
            // Clears the pending pause only when the same instance returns, so a pause of a
            // different instance still reaches onFocusHidden.
            if (pausedActivity!= null && pausedActivity.get() == activity) {
                pausedActivity = null;
            }
            resumedActivity = new WeakReference<>((MainActivity)activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.verbose("AC", "onActivityPaused: " + activity);
        if (activity instanceof MainActivity) {
            if (resumedActivity!= null && resumedActivity.get() == activity) {
                resumedActivity = null;
            }
            pausedActivity = new WeakReference<>((MainActivity)activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityCount--;
        if (activityCount == 0) {
            //was the last activity
        }
        // Identity comparison is enough because only MainActivity instances are ever stored.
        if (createdActivity != null && createdActivity.get() == activity) {
            createdActivity = null;
        }
    }

    @Override
    public void onFocusShown() {
        Logger.verbose("AC", "onCameraConnected");
        if (resumedActivity != null) {
            final MainActivity mainActivity = resumedActivity.get();
            if (mainActivity != null) {
                mainActivity.onCameraConnected();
            }
            resumedActivity = null;
        } else if (createdActivity != null) {
            final MainActivity mainActivity = createdActivity.get();
            if (mainActivity != null) {
                mainActivity.onCameraConnected();
            }
        }
        createdActivity = null;
    }

    @Override
    public void onFocusHidden() {
        Logger.verbose("AC", "onCameraDisconnected");
        // The paused reference is cleared after use, so repeated hide events notify once.
        if (pausedActivity != null) {
            final MainActivity mainActivity = pausedActivity.get();
            if (mainActivity != null) {
                mainActivity.onCameraDisconnected();
            }
            pausedActivity = null;
        }
    }
}
