/*
 * Runs a two-stage permission flow on screen. On each resume it asks ConciergeManager for the
 * essential-permission check, and a retained fragment receives the result. If the check passes,
 * the activity either finishes at once or goes on to request the app permissions listed in the
 * launching intent through PermissionManager. finishWithResult ends the flow and, only on success,
 * starts the callback activity carried in the intent, if it resolves inside this package.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.runtimepermissions.PermissionListener;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

public final class ConciergePermissionRequestActivity extends Activity
{
    private PermissionListenerFragment listenerFragment;

    /**
     * On success the intent from EXTRA_CALLBACK_ACTIVITY is started only when it resolves to an
     * activity whose package equals this app's; otherwise it is just logged. The activity finishes
     * in every case.
     */
    private void finishWithResult(boolean granted)
    {
        if (granted)
        {
            Log.i("PermReqBaseActivity", "Permissions are granted, launching the caller activity.");

            final Intent callbackActivity = getIntent().getParcelableExtra("EXTRA_CALLBACK_ACTIVITY");
            if (callbackActivity != null)
            {
                final ComponentName target = callbackActivity.resolveActivity(getPackageManager());
                if (target != null && getPackageName().equals(target.getPackageName()))
                {
                    // Removes all URI grant flags, so starting the callback intent passes on no
                    // URI access it arrived with.
                    callbackActivity.setFlags(callbackActivity.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    // Pins the intent to the resolved component, so the activity started is the
                    // same one that passed the package check.
                    callbackActivity.setComponent(target);
                    startActivity(callbackActivity);
                }
                else
                {
                    Log.w("PermReqBaseActivity", "Caller activity is not part of this application, not launching it.");
                }
            }
        }
        else
        {
            Log.w("PermReqBaseActivity", "Permissions are not granted, finish.");
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A stray tap outside the window does not end the flow before a result arrives.
        setFinishOnTouchOutside(false);

        // There can be existing PermissionListenerFragment instance, we should reuse it if possible
        // to avoid that the listener is dead when the activity/fragment is re-created.
        final FragmentManager fm = getFragmentManager();
        listenerFragment = (PermissionListenerFragment) fm.findFragmentByTag("permission_listener");
        if (listenerFragment == null)
        {
            listenerFragment = new PermissionListenerFragment();
            fm.beginTransaction().add(listenerFragment, "permission_listener").commit();
        }
    }

    /**
     * Runs on every resume. The manager keys pending checks by listener, so resuming with the same
     * retained fragment while a check is outstanding starts no second check.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Check the BBCI essential permissions first.
        ConciergeManager.getInstance().checkPermissions(getApplicationContext(), listenerFragment);
    }

    /**
     * A retained (alive during activity re-creation) fragment holding a permission listener that
     * receives events from {@link PermissionManager}.
     */
    public static class PermissionListenerFragment extends Fragment implements PermissionCheckListener, PermissionListener
    {
        /**
         * Retains this fragment across activity re-creation.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Retain this fragment because activity can be re-created and the permission listener will
            // be dead.
            setRetainInstance(true);
        }

        /**
         * The manager calls back after a background query, so the result can arrive when the
         * activity is gone or finishing; such results are dropped.
         */
        @Override
        public void onPermissionCheckResult(ConciergePermissionCheckResult result)
        {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
            {
                Log.w("PermReqBaseActivity", "Activity is not valid");
                return;
            }

            if (result.getGranted())
            {
                // When EXTRA_BBCI_ONLY is true, a pass finishes with success right away; otherwise
                // the app's own permissions are requested next.
                if (activity.getIntent().getBooleanExtra("EXTRA_BBCI_ONLY", false))
                {
                    Log.i("PermReqBaseActivity", "BBCI essential permissions are granted.");

                    onPermissionsGranted(null);
                }
                else
                {
                    Log.i("PermReqBaseActivity", "BBCI essential permissions are granted. Continue to request app permissions");

                    // Continue to request app permissions
                    requestAppPermissions();
                }
            }
            else
            {
                Log.w("PermReqBaseActivity", "BBCI essential permissions are not granted.");

                onEssentialPermissionsRejected(null, null);
            }
        }

        @Override
        public void onPermissionsGranted(PermissionRequest permRequest)
        {
            final ConciergePermissionRequestActivity permRequestActivity = (ConciergePermissionRequestActivity) getActivity();
            if (permRequestActivity != null)
            {
                permRequestActivity.finishWithResult(true);
            }
        }

        @Override
        public void onEssentialPermissionsRejected(PermissionRequest permRequest, RuntimePermission[] deniedPermissions)
        {
            final ConciergePermissionRequestActivity permRequestActivity = (ConciergePermissionRequestActivity) getActivity();
            if (permRequestActivity != null)
            {
                permRequestActivity.finishWithResult(false);
            }
        }

        /**
         * Rejected optional permissions still count as success, so the callback activity is
         * launched.
         */
        @Override
        public void onOptionalPermissionsRejected(PermissionRequest permRequest, RuntimePermission[] deniedPermissions)
        {
            final ConciergePermissionRequestActivity permRequestActivity = (ConciergePermissionRequestActivity) getActivity();
            if (permRequestActivity != null)
            {
                permRequestActivity.finishWithResult(true);
            }
        }

        /**
         * Builds a cancelable request for EXTRA_PERMISSION_LIST with this fragment as its
         * listener, so the outcome returns through the PermissionListener methods above. Only
         * onPermissionCheckResult calls this, after checking that the activity is valid.
         */
        private void requestAppPermissions()
        {
            final ConciergePermissionRequestActivity activity = (ConciergePermissionRequestActivity) getActivity();
            final ArrayList<RuntimePermission> permList = activity.getIntent().getParcelableArrayListExtra("EXTRA_PERMISSION_LIST");

            final PermissionRequest permRequest = new PermissionRequest.Builder(activity, permList, this).setCancelable(true).build();
            PermissionManager.requestPermissions(permRequest);
        }
    }
}
