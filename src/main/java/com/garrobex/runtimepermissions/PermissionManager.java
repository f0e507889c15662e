/*
 * Decides how a PermissionRequest gets answered. If every permission is already granted, the
 * result is reported at once. Otherwise a notification backed by the request's pending intent is
 * posted, or, for a listener request, the request is stored in a static id-keyed table and
 * PermissionRequestActivity is launched with that id. The activity side reads the request with
 * getRequest and finishes it with completeRequest, which removes it and calls dispatchResult.
 * dispatchResult reports through the pending intent if one is set, otherwise through the listener.
 * A shared-preference flag, set by the first listener request, gates later notifications.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.a.a;
import android.support.v4.app.ab;
import android.util.Log;
import android.util.SparseArray;

import com.garrobex.concierge.R;

import java.util.ArrayList;

/**
 * Runs a set of requests to {@link RuntimePermission} objects to see if they
 * are granted. If any are not granted then the user is shown the
 * {@link PermissionRequestActivity} to get those permissions.
 */
public class PermissionManager {

    /**
     * Requests waiting on the permission activity, keyed by the id from storeRequest; an entry
     * leaves only through completeRequest.
     */
    private static final SparseArray<PermissionRequest> requestPermissions =
            new SparseArray<PermissionRequest>();

    /**
     * Last id handed out; it starts at 0, so the first stored request gets id 1.
     */
    private static int mRequestIdCounter = 0;

    /**
     * Launch a request to present.
     *
     * @param request  The request argument.
     */
    public static void requestPermissions(PermissionRequest request) {
        // Any state other than Unknown means the request was run before, so a second run is
        // refused.
        if (anyPermissionResolved(request)) {
            throw new IllegalArgumentException("RuntimePermission instances should not be " +
                    "reused.");
        }
        // allPermissionsGranted also marks each granted permission as Granted, so this check
        // changes the request's permissions.
        if (allPermissionsGranted(request)) {
            notifyAllGranted(request);
        } else {
            // Show notification (if required).
            if (request.getPendingIntent() != null) {
                // The pending intent wins over the listener; a request with neither does nothing
                // here.
                PermissionManager.showNotification(request);
            } else {
                if (request.getListener() != null) {
                    Context context = request.getContext();

                    // Update shared-preference has_been_run flag if it isn't already set.
                    SharedPreferences prefs = context.getSharedPreferences(
                        "com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE);
                    // showNotification reads this flag, so no notification is posted until a
                    // listener request has reached this point once.
                    if (!prefs.getBoolean(
                            "com.garrobex.runtimepermissions.shared_preferences.has_been_run", false)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(
                                "com.garrobex.runtimepermissions.shared_preferences.has_been_run", true);
                        editor.apply();
                    }

                    // Present the user with permission requests.
                    PermissionManager.showPermissionRequest(storeRequest(request));
                }
            }
        }
    }

    /**
     * Launches the BB Skull and Crossbones permission info page.
     *
     * @param context Current context
     */
    public static void launchPermissionInfo(Context context) {
        Intent intent = new Intent(context, BbciSkullAndCrossbonesActivity.class);
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; an
        // activity context keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Checks if any of the permissions in the request are not Unknown.
     *
     * @return true if any of the permissions have been requested/granted/denied
     */
    static boolean anyPermissionResolved(PermissionRequest request) {
        // An empty permission list yields false.
        for (RuntimePermission p : request.getPermissions()) {
            if (p.getState() != RuntimePermission.PermissionState.Unknown) {
                return true;
            }
        }

        return false;
    }

    private static void showPermissionRequest(int permissionId) {
        // The id must be one returned by storeRequest and not yet completed.
        PermissionRequest request = requestPermissions.get(permissionId);

        Intent intent = new Intent(request.getContext(), PermissionRequestActivity.class);
        // Only the id travels in the intent; the activity looks the request up through getRequest,
        // so the object stays in the static table.
        intent.putExtra("permissionRequestId", permissionId);

        if (!(request.getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        request.getContext().startActivity(intent);
    }

    private static boolean allPermissionsGranted(PermissionRequest request) {
        boolean result = true;
        // Every permission is checked, even after one fails, so all granted ones get marked. With
        // two permissions, the first denied and the second granted, this returns false and the
        // second is marked Granted.
        for (RuntimePermission p : new ArrayList<>(request.getPermissions())) {
            if (isPermissionGranted(request.getContext(), p.getName())) {
                p.setState(RuntimePermission.PermissionState.Granted);
            } else {
                result = false;
            }
        }
        return result;
    }

    private static void showNotification(PermissionRequest request) {
        final Context context = request.getContext();
        // If the intent carries a parcelled request, that result is dispatched right away. A
        // non-null intent with a null listener throws.
        PermissionRequest existRequest = getRequestFromIntent(request.getIntent(),
                request.getListener());

        // Only notify once the request flow has been run before and the intent
        // does not carry an existing permission request.
        boolean hasBeenRun = context.getSharedPreferences(
                "com.garrobex.runtimepermissions.shared_preferences", Context.MODE_PRIVATE)
                .getBoolean("com.garrobex.runtimepermissions.shared_preferences.has_been_run", false);
        // Returns before any notification until a listener request has run once.
        if (!hasBeenRun) {
            return;
        }

        // No new notification is posted when the intent already carries a request.
        if (existRequest == null) {
            Intent intent = new Intent(request.getContext(), PermissionRequestActivity.class);
            // Unlike the listener path, the whole request is parcelled into the intent instead of
            // being stored in the table.
            intent.putExtra("permissionRequest", request);

            // With a fixed request code and FLAG_UPDATE_CURRENT, a later notification updates the
            // extras of the existing pending intent rather than creating a second one.
            PendingIntent pendingIntent = PendingIntent.getActivity(request.getContext(),
                    919191, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // A title or message resource id of 0 selects the default strings; the default text is
            // formatted with the application label. The same text fills the expanded style.
            final Notification notification =
                    new ab.d(request.getContext())
                    .a(pendingIntent)
                    .a(request.getIconResId())
                    .a(request.getTitleResId() == 0 ?
                            context.getString(R.string.apiconcierge_notification_default_title) :
                            context.getString(request.getTitleResId()))
                    .b(request.getMessageResId() == 0 ?
                            String.format(context.getString(
                                          R.string.apiconcierge_notification_default_text),
                                    context.getString(context.getApplicationInfo().labelRes)) :
                            context.getString(request.getMessageResId()))
                    .a(new ab.c()
                                    .a(request.getMessageResId() == 0 ?
                                            String.format(context.getString(
                                                    R.string.apiconcierge_notification_default_text),
                                                    context.getString(context.getApplicationInfo().labelRes)) :
                                            context.getString(request.getMessageResId()))
                    ).a();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // cancelNotification uses the same id, so only one such notification exists at a time
            // and cancelling removes it.
            notificationManager.notify(919191,
                    notification);
        }
    }

    static int storeRequest(PermissionRequest request) {
        // Only the increment is inside the lock; the put and the return read the shared counter
        // afterwards.
        synchronized (PermissionManager.class) {
            mRequestIdCounter++;
        }
        requestPermissions.put(mRequestIdCounter, request);
        return mRequestIdCounter;
    }

    static PermissionRequest getRequest(final int permissionId) {
        return requestPermissions.get(permissionId);
    }

    static void completeRequest(final int permissionId) {
        PermissionRequest request = requestPermissions.get(permissionId);
        // An unknown or already completed id is ignored, so each stored request is dispatched at
        // most once.
        if (request != null) {
            requestPermissions.remove(permissionId);
            dispatchResult(request);
        }
    }

    public static boolean isPermissionGranted(Context context, String permissionName) {
        return a.a(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If this intent is from a permission page then return that request.
     */
    static PermissionRequest getRequestFromIntent(Intent intent, PermissionListener listener) {
        // The intent is checked before the listener, so a null listener is accepted only with a
        // null intent.
        if (intent == null) {
            return null;
        }
        if (listener == null) {
            throw new IllegalArgumentException("Expect non-null listener");
        }
        if (!intent.hasExtra("permissionRequest")) {
            return null;
        } else {
            PermissionRequest request =  (PermissionRequest) intent.getParcelableExtra(
                    "permissionRequest");
            if (request == null) {
                return null;
            }

            // The copy gets the caller's listener and no pending intent, so dispatchResult takes
            // the listener branch instead of sending the pending intent again.
            PermissionRequest restored = new PermissionRequest.Builder(request)
                    .setListener(listener)
                    .setPendingIntent(null)
                    .build();

            dispatchResult(restored);
            return request;
        }
    }

    private static void notifyAllGranted(PermissionRequest request) {
        cancelNotification(request);

        // Without a listener, the result goes through the pending intent.
        if (request.getListener() != null) {
            // When both are set, the listener is called directly, and the granted broadcast in
            // dispatchResult is skipped.
            request.getListener().onPermissionsGranted(request);
        } else if (request.getPendingIntent() != null) {
            // With every permission granted, dispatchResult sends the pending intent with the
            // request attached.
            dispatchResult(request);
        }
    }

    /**
     * Cancel the notification associated with a permission request.
     *
     * @param request The permission request.
     */
    private static void cancelNotification(PermissionRequest request) {
        NotificationManager manager =
                (NotificationManager) request.getContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
        manager.cancel(
                919191);
    }

    /**
     * Splits the request's permissions into granted and rejected, then reports once: through the
     * pending intent if set, otherwise to the listener.
     */
    private static void dispatchResult(PermissionRequest request) {
        // Find out if any permissions were denied.
        //
        // A permission is rejected if it was not granted by this request.
        boolean essentialRejected = false;
        boolean optionalRejected = false;
        ArrayList<RuntimePermission> rejectedPermissions = new ArrayList();
        for (RuntimePermission p : request.getPermissions()) {
            // Any permission not granted counts as rejected. Example: essential A granted and
            // optional B denied sets only optionalRejected, and the rejected list is [B].
            if (!p.isGranted()) {
                if (p.isEssential()) {
                    essentialRejected = true;
                } else {
                    optionalRejected = true;
                }

                rejectedPermissions.add(p);
            }
        }

        // If a pending intent was provided then call that.
        if (request.getPendingIntent() != null) {
            Intent intent = new Intent();
            // The request rides in the fill-in intent, so the receiver can read it back through
            // getRequestFromIntent.
            intent.putExtra("permissionRequest", request);

            try {
                request.getPendingIntent().send(request.getContext(),
                        919191, intent);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled pending intent is only logged; the cleanup below still runs.
                Log.e("PermissionManager", e.getMessage(), e);
            }

            // Clear up notification.
            if (!essentialRejected && !optionalRejected) {
                // The notification stays while any permission is rejected.
                cancelNotification(request);
            }
            return;
        }

        // Otherwise invoke the listener.
        RuntimePermission[] rejected = rejectedPermissions
                        .toArray(new RuntimePermission[rejectedPermissions.size()]);
        // An essential rejection outranks an optional one; the array passed holds every rejected
        // permission of both kinds.
        if (essentialRejected) {
            request.getListener().onEssentialPermissionsRejected(request, rejected);
        } else if (optionalRejected) {
            request.getListener().onOptionalPermissionsRejected(request, rejected);
        } else {
            cancelNotification(request);

            // Inform runtime permission listeners that permissions have been granted.
            Intent i = new Intent("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED");
            // The data URI carries the package name, so receivers can tell which app sent the
            // broadcast.
            i.setData(Uri.parse("package://" + request.getContext().getPackageName()));
            request.getContext().sendBroadcast(i);

            // The listener hears of success only after the broadcast has been sent.
            request.getListener().onPermissionsGranted(request);
        }
    }
}
