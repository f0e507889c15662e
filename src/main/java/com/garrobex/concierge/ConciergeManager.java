package com.garrobex.concierge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.runtimepermissions.PermissionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * the manager responsible for Concierge requests
 */

public final class ConciergeManager
{
    /**
     * Set to {@code null} when the hash check fails
     */
    private Object pendingHash;

    private Object expectedHash; // bytes whose hash is compared in the hash check

    private Object hashCheck;

    private static final class SingletonHolder
    {
        private static final ConciergeManager instance = new ConciergeManager();
    }

    private HashMap<PermissionCheckListener, PendingCheck> pendingChecks = new HashMap<>();
    private Set<String> clearedPackages = null; // emptied by the ClearReceiver
    private Set<LicenseListener> licenseListeners = new HashSet<>(); // listeners for license changes

    public static String serviceName = "BlackBerry Services";
    private ClearReceiver clearReceiver = null; // clears clearedPackages on receive
    private LicenseReceiver licenseReceiver = null; // listens for LCS broadcasts
    private HashMap<String, LicenseState> licenseStates = new HashMap<>(); // collection of license states
    private HashMap<String, Integer> trialTimes = new HashMap<>(); // collection of trial times
    private HashSet<String> pendingPackages = new HashSet<>();

    /**
     * Returns the singleton instance of this class.
     *
     * @return the singleton instance of this class.
     */
    public static ConciergeManager getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Sets up the receivers and the hash check.
     */
    private ConciergeManager()
    {
        clearedPackages = Collections.synchronizedSet(new HashSet<String>());
        this.clearReceiver = new ClearReceiver();

        // The hash check is created but not run here
        hashCheck = new HashCheckRunnable();

        licenseReceiver = new LicenseReceiver();
    }

    /**
     * Checks the Concierge permissions for the application.
     *
     * @param applicationContext the Context represents the application to be accessed.
     * @param listener           a listener for Concierge permission checking result.
     */
    public void checkPermissions(Context applicationContext, PermissionCheckListener listener)
    {
        if (applicationContext == null)
        {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        startCheck(applicationContext.getApplicationContext(), listener, false/* requestOnFailure */);
    }

    /**
     * Registers the listener if it has no pending check and then checks permissions, directly
     * when they need no check, otherwise through the service. If the listener already has a
     * pending check, the service is asked to move the permission request to the front.
     *
     * @see ConciergeManager#checkPermissions(Context, PermissionCheckListener)
     */
    public void startCheck(Context applicationContext, PermissionCheckListener listener, boolean requestOnFailure)
    {
        if (applicationContext == null)
        {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        if (listener == null)
        {
            throw new IllegalArgumentException("Argument 'listener' cannot be null");
        }

        // Check if we have another pending check. If not then register and make the call to check
        // permissions.
        if (registerPending(listener, applicationContext, requestOnFailure))
        {
            if (isCheckSkipped(applicationContext))
            {
                notifyListeners(new ConciergePermissionCheckResult(true));
            }
            else
            {
                Bundle extras = new Bundle();
                Log.d("Concierge", "Calling checkRuntimePermissions in service at content://com.garrobex.concierge.service");
                new PermissionCheckTask(applicationContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras);
            }
        }
        else
        {
            Uri uri = Uri.parse("content://com.garrobex.concierge.service");
            try
            {
                applicationContext.getContentResolver().call(uri,
                        "com.garrobex.concierge.MOVE_PERMISSION_TO_FRONT",
                        null, null);
            }
            catch (Exception e)
            {
                Log.e("Concierge", "error calling runtime permission check in service", e);
            }
        }
    }

    /**
     * Compares the seeded hash with the hash of the expected bytes and clears
     * pendingHash when they differ
     */
    private class HashCheckRunnable implements Runnable
    {

        private void compareHashes(int serviceHash, int pendingHash)
        {
            if (serviceHash != pendingHash)
            {
                ConciergeManager.this.pendingHash = null;
            }
        }

        @Override
        public void run()
        {
            HashSeed.SeedHash seedHash = new HashSeed.SeedHash();
            int check = seedHash.toString().length() >= 0 ? seedHash
                    .hashCode() * 100000 : 65427;
            compareHashes(check + seed(), ByteHasher.hashBytes(expectedHash));
        }
    }

    /* Queries the service for the license info of a package
     *
     * */
    private Bundle fetchLicenseInfo(Context applicationContext, String packageName)
    {
        Bundle extras = null;
        if (!licenseReceiver.isRegistered())
        {
            Context appContext = applicationContext.getApplicationContext();
            licenseReceiver.register(appContext);
        }
        Uri uri = Uri.parse("content://com.garrobex.concierge.service");
        try
        {
            extras = applicationContext.getContentResolver()
                    .call(uri, "com.garrobex.concierge.GET_LICENSE_INFO",
                            packageName, null);
        }
        catch (Exception e)
        {
            Log.e("Concierge", "error calling license check in service", e);
        }
        return extras;
    }

    public static class ByteHasher
    {
        public static int hashBytes(Object value)
        {
            if (value != null)
            { // value needs to be a byte[]
                byte[] bytesValue = (byte[]) value;
                int result = 12;
                for (byte element : bytesValue)
                {
                    result = 37 * result + element;
                }
                return result;
            }
            return -13;
        }
    }

    private static int seed()
    {
        return SEED;
    }

    private static final int SEED = 14331;

    private boolean isCheckSkipped(Context applicationContext)
    {
        boolean result = false;
        if (hasEssentialPermissions(applicationContext))
        {
            result = true;
        }
        else
        {
            Uri uri = Uri.parse("content://com.garrobex.concierge.service");
            Bundle extras;
            try
            {
                extras = applicationContext
                        .getContentResolver()
                        .call(uri,
                                "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST", null, null);
                result = extras.getBoolean("com.garrobex.extra.EXTRA_RESULT", false);
            }
            catch (Exception e)
            {
                Log.e("Concierge", "error calling runtime permission check in service", e);
            }
        }
        return result;
    }

    private boolean hasEssentialPermissions(Context applicationContext)
    {
        boolean result = false;
        if (applicationContext.getPackageName().equals(
                "com.garrobex.infrastructure"))
        {
            result = true;
            for (String permission : PermissionConstants.PERMISSION_NAMES)
            {
                if (!PermissionManager.isPermissionGranted(
                        applicationContext, permission))
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private ConciergePermissionCheckResult toCheckResult(Bundle extras)
    {
        return extras == null ? new ConciergePermissionCheckResult(false) :
                new ConciergePermissionCheckResult(extras.getBoolean("com.garrobex.extra.EXTRA_RESULT", false));
    }

    private void dispatchBundleResult(Bundle extras)
    {
        notifyListeners(toCheckResult(extras));
    }

    private void notifyListeners(ConciergePermissionCheckResult result)
    {
        synchronized (this)
        {
            boolean useContext = true;
            for (PendingCheck listener : pendingChecks.values())
            {
                try
                {
                    listener.getListener().onPermissionCheckResult(result);
                    if (useContext && listener.getRequestOnFailure() && !result.getGranted())
                    {//only launch one Concierge for multiple requests for the same permissions
                        useContext = false;
                        PermissionManager.launchPermissionInfo(listener.getContext());
                    }
                }
                catch (Exception exception)
                {
                    Log.e("Concierge", "at callback ", exception);
                }
            }
            pendingChecks.clear();
        }
    }

    private boolean registerPending(PermissionCheckListener listener, Context applicationContext, boolean requestOnFailure)
    {
        boolean result;
        synchronized (this)
        {
            result = !pendingChecks.containsKey(listener);

            if (result)
            {
                pendingChecks.put(listener, new PendingCheck(listener, applicationContext, requestOnFailure));
            }
        }
        return result;
    }

    /**
     * Receives license state change intents and re-checks the license of the package
     */
    public class LicenseReceiver extends BroadcastReceiver
    {
        private boolean registered = false;

        /**
         * Registers the receiver in our instance of the ConciergeManager
         *
         * @param applicationContext - the receiving context to register the receiver with
         */
        public synchronized void register(Context applicationContext)
        {
            if (!registered)
            {
                registered = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.garrobex.concierge.action.LCS");
                applicationContext.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
            }
        }

        /**
         * If the receiving context has registered the receiver in our ConciergeManager
         *
         * @return - true if the receiver has been registered
         */
        public synchronized boolean isRegistered()
        {
            return registered;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String packageName = intent.getStringExtra("com.garrobex.extra.PACKAGE_NAME");
            refreshLicense(context, packageName);
        }
    }

    /**
     * Retrieves the updated trial times & licenses for the package and updates our records
     *
     * @param applicationContext - the context for which we will re-run the LCS check
     * @param packageName        - the package to re-run the LCS check for
     */
    private void refreshLicense(final Context applicationContext, final String packageName)
    {
        synchronized (this)
        {
            if (!pendingPackages.add(packageName))
            {
                return;
            }
        }
        new AsyncTask<Void, Void, Bundle>()
        {
            @Override
            protected Bundle doInBackground(Void... params)
            {
                return fetchLicenseInfo(applicationContext, packageName);
            }

            @Override
            protected void onPostExecute(Bundle result)
            {
                handleLicenseResult(packageName, result);
            }
        }.execute();
    }

    /**
     * Stores the re-checked license state and trial time and notifies listeners when they changed
     *
     * @param packageName - the package that was re-checked
     * @param result      - the result of the re-check
     */
    protected void handleLicenseResult(final String packageName, final Bundle result)
    {
        if (result != null)
        {
            LicenseState state = LicenseState.valueOf(result.getString("com.garrobex.extra.LICENSE_STATE_RESULT"));
            int trialTime = result.getInt("com.garrobex.extra.TRIAL_TIME_RESULT", -1);
            if (licenseStates.get(packageName) != state || trialTimes.get(packageName) != trialTime)
            {
                // values have changed so update
                synchronized (this)
                {
                    licenseStates.put(packageName, state);
                    trialTimes.put(packageName, trialTime);
                }
                notifyLicenseChanged(packageName);
            }
            synchronized (this)
            {
                pendingPackages.remove(packageName);
            }
        }
    }

    /**
     * Notifies registered LicenseListeners of a package changing license states
     *
     * @param packageName - the package to notify LicenseListeners for
     */
    private void notifyLicenseChanged(String packageName)
    {
        List<LicenseListener> notify = null;
        synchronized (this)
        {
            notify = new ArrayList<>(licenseListeners);
        }
        for (LicenseListener listener : notify)
        {
            listener.onLicenseChanged(packageName);
        }
    }

    /**
     * Clears the cleared packages set when it receives an intent
     */
    public class ClearReceiver extends BroadcastReceiver
    {

        private boolean cleared = false;

        @Override
        public void onReceive(Context applicationContext, Intent intent)
        {

            clearedPackages.clear();
        }
    }

    private class PermissionCheckTask extends AsyncTask<Bundle, Void, Bundle>
    {
        private Context applicationContext = null;

        protected PermissionCheckTask(Context context)
        {
            applicationContext = context;
        }

        protected Bundle queryPermissions(Bundle... extras)
        {
            Bundle result = null;
            Log.d("Concierge", "starting Async task");
            Uri uri = Uri.parse("content://com.garrobex.concierge.service");

            try
            {
                result = applicationContext.getContentResolver()
                        .call(uri, "com.garrobex.concierge.CHECK_PERMISSIONS",
                                null, extras[0]);
            }
            catch (Exception e)
            {
                Log.e("Concierge", "error calling runtime permission check in service", e);
            }
            return result;
        }

        protected void handleResult(Bundle result)
        {
            if (result != null)
            {
                dispatchBundleResult(result);
            }
            else
            {
                notifyListeners(new ConciergePermissionCheckResult(false));
            }
        }

        @Override
        protected Bundle doInBackground(Bundle... params)
        {
            return queryPermissions(params);
        }

        @Override
        protected void onPostExecute(Bundle result)
        {
            handleResult(result);
        }
    }
}
