/*
 * Runs one permission request from start to finish. It loads the PermissionRequest from the intent
 * or from PermissionManager, asks the system for each permission not yet granted, and reacts to
 * the result by asking again, showing a rationale or skull-and-crossbones dialog through
 * PermissionDialogFragment, or ending. pendingPermissions holds the permissions still awaiting an
 * answer and shrinks as they are granted, blocked or given up. dialogPermissions remembers which
 * permissions the visible dialog is about. Each path that finishes after the request is stored
 * first calls releaseRequest so PermissionManager drops it, and onDestroy releases any request
 * still registered.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to manage the UI and flow of a single permission request.
 *
 * Handles rationale and skull and crossbones dialogs.
 */
public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback,
        PermissionDialogFragment.PermissionDialogListener {

    private static final String TAG = "PermReqActivity";
    /**
     * The code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult; other codes go to super.
     */
    private static final int REQUEST_CODE = 0;

    /**
     * -1 means no request ID; it matches the default used when reading the intent extra.
     */
    private int requestId = -1;
    private PermissionRequest request;
    /**
     * Permissions behind the dialog currently shown, read by handlePositiveButton and cleared when
     * a dialog is cancelled with permissions still pending.
     */
    private List<RuntimePermission> dialogPermissions;
    /**
     * Permissions not yet granted that may still be asked for; built in handleIntent, shrunk in
     * onRequestPermissionsResult and handlePositiveButton.
     */
    private List<RuntimePermission> pendingPermissions;
    /**
     * Set during a result that was not fully granted, for each permission that was granted or
     * denied without being blocked; it selects the two-button rationale wording.
     */
    private boolean hasDenials;

    /*
     * Standard Activity lifecycle methods
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate() is called.");
        handleIntent();
    }

    /**
     * Processes the intent and builds the request if one was passed as a parcelable object.
     * 
     * If no request is passed, the request is looked up by its ID; the activity is finished if none is found.
     */
    void handleIntent() {
        Log.i(TAG, "handleOnCreate() is called.");
        Intent intent = getIntent();
        // There are two ways in: a parcelled request, which this activity registers itself, or the
        // ID of a request already held by PermissionManager.
        if (intent.getParcelableExtra("permissionRequest") != null) {
            request = intent.getParcelableExtra("permissionRequest");
            // A request without a pending intent is rejected before anything is stored, so
            // finishing here needs no releaseRequest.
            if (request == null || request.getPendingIntent() == null) {
                Log.e(TAG, "Expect valid permission request and pending intent");
                finish();
                return;
            }
            // The request is rebuilt with this activity as its context and then stored, and the
            // returned ID is what releaseRequest later completes.
            request = new PermissionRequest.Builder(request).setContext(this).build();
            // Store the request in the PermissionManager before processing, so it can be
            // retrieved by its ID.
            requestId = PermissionManager.storeRequest(request);
        } else {
            // A missing extra yields the -1 default, which is treated as no request.
            requestId = intent.getIntExtra("permissionRequestId", -1);
            if (requestId == -1) {
                Log.e(TAG, "started PermissionRequestActivity with no request ID");
                finish();
                return;
            }
            request = PermissionManager.getRequest(requestId);
            if (request == null) {
                Log.e(TAG, "no request found for request ID");
                finish();
                return;
            }
        }

        // Only permissions not yet granted go pending; if all are granted the list is empty and
        // requestPermissions releases and finishes at once.
        pendingPermissions = new ArrayList<>();
        for (RuntimePermission p : request.getPermissions()) {
            if (!p.isGranted()) {
                pendingPermissions.add(p);
            }
        }

        // Process the permissions request
        requestPermissions(pendingPermissions);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When request is null the activity finished before storing anything, so there is nothing
        // to look up; otherwise a request still registered means no completion path ran.
        if ((request == null ? null : PermissionManager.getRequest(requestId)) != null) {
            Log.e(TAG, "PermissionManager should have been notified request was complete before onDestroy()");
            releaseRequest();
        }
    }

    void releaseRequest() {
        PermissionManager.completeRequest(requestId);
    }

    /**
     * Handles preparing the correct request(s)
     *
     * A permission for which a rationale should be shown, that has not shown its rationale yet and has a rationale,
     * is put in a rationale dialog. The other permissions that are not blocked are requested from the user.
     *
     * If any permissions are requested, the permissions meant for the rationale dialog are requested along with them.
     *
     * @param permissionList list of permissions that we need to request from the user
     */
    protected void requestPermissions(List<RuntimePermission> permissionList) {
        // Example: A has rationale text, the system says to show a rationale, and it has not been
        // shown; B is Unknown with no rationale. A goes to dialogList and B to requestList, so
        // both are sent in one system prompt and no dialog appears; with A alone, the rationale
        // dialog is shown instead.
        List<RuntimePermission> requestList = new ArrayList<>();
        List<RuntimePermission> dialogList = new ArrayList<>();
        for (RuntimePermission p : permissionList) {
            // All three conditions are needed; once a rationale has been shown, the permission
            // falls through to the plain request branch on later rounds.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, p.getName()) && !p.isRationaleShown()
                    && (p.getRationaleResId() != 0 || !TextUtils.isEmpty(p.getRationaleText()))) {
                Log.i(TAG, "showRationale return true for: " + p);
                dialogList.add(p);
            } else if (p.getState() != RuntimePermission.PermissionState.Blocked) {
                requestList.add(p);
            }
        }
        if (requestList.size() > 0) {
            if (dialogList.size() > 0) {
                // When there is a system prompt anyway, rationale-eligible permissions ride along
                // in it rather than waiting for a dialog.
                requestList.addAll(dialogList);
            }
            String[] permissions = PermissionUtils.getPermissionNames(requestList);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        } else if (dialogList.size() > 0) {
            // If we get here, we know that the list is not empty, and that the rationale
            // should be displayed (because the user has explicitly denied their
            // permission(s), and we should display rationale)
            showPermissionDialog(PermissionDialogFragment.DialogType.Rationale, dialogList);
        } else {
            // Nothing is left to request or explain, so the request ends here.
            releaseRequest();
            finish();
        }
    }

    /*
     * Permission and dialog utilities
     */

    private void showPermissionDialog(PermissionDialogFragment.DialogType type,
            final List<RuntimePermission> permissionList) {

        Log.i(TAG, "showPermissionDialog: " + type + " " + permissionList);

        // Kept so the positive-button handler knows which permissions this dialog is about.
        dialogPermissions = permissionList;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Any earlier dialog under the same tag is removed in the same transaction, so the new one
        // replaces it.
        Fragment fragment = fm.findFragmentByTag("permission_dialog");
        if (fragment != null) {
            transaction.remove(fragment);
        }
        transaction.addToBackStack(null);
        PermissionDialogFragment newFragment = PermissionDialogFragment.newInstance(type);
        boolean showLearnMore = false;
        // Learn more is offered when at least one listed permission has a rationale resource or
        // text.
        for (RuntimePermission permission : permissionList) {
            if (permission.getRationaleResId() != 0
                    || !TextUtils.isEmpty(permission.getRationaleText())) {
                showLearnMore = true;
                break;
            }
        }
        newFragment.setShowLearnMore(showLearnMore);

        String message = "";
        int positiveButtonStringId = 0;
        int negativeButtonStringId = 0;
        switch (type) {
            // The message is formatted with the app's label; positive is Exit and negative is
            // Settings, which onDialogButton maps to cancelAndFinish and openAppSettings.
            case SkullAndCrossbones:
                message = String.format(
                        getString(R.string.apiconcierge_skull_and_crossbones_message),
                        getString(getApplicationInfo().labelRes));
                positiveButtonStringId = R.string.apiconcierge_permission_dialog_exit;
                negativeButtonStringId = R.string.apiconcierge_permission_dialog_settings;
                break;
            case Rationale:
                // Decide which rationale message to deliver based upon whether the request is
                // cancelable and whether there was an essential permission in the request
                boolean containsEssential = false;
                for (RuntimePermission permission : permissionList) {
                    // Marking every listed permission as shown means a later denial of it is
                    // recorded as Blocked rather than triggering another rationale.
                    permission.setRationaleShown(true);           // mark each shown
                    if (permission.isEssential()) {
                        containsEssential = true;
                    }
                }

                int appNameResId = this.getApplicationInfo().labelRes;
                // Wording depends on cancelability, hasDenials and whether any listed permission
                // is essential. With hasDenials there are two buttons and a plural message sized
                // by the list; without it, a single OK is set as the negative button and the
                // positive ID stays 0.
                if (request.getCancelable()) {
                    if (hasDenials) {
                        negativeButtonStringId = R.string.apiconcierge_permission_dialog_back;
                        if (containsEssential) {
                            positiveButtonStringId = R.string.apiconcierge_permission_dialog_exit;
                            message = getResources().getQuantityString(
                                    R.plurals.apiconcierge_rationale_implicit_essential_permission_message,
                                            permissionList.size());
                        } else {
                            positiveButtonStringId = android.R.string.ok;
                            message = getResources().getQuantityString(
                                    R.plurals.apiconcierge_rationale_implicit_optional_permission_message,
                                            permissionList.size());
                        }
                    } else {
                        // This OK is the negative button, so pressing it only cancels the dialog,
                        // and onDialogCancel then asks again for whatever is still pending.
                        negativeButtonStringId = android.R.string.ok;
                        if (containsEssential) {
                            message = getString(
                                    R.string.apiconcierge_rationale_implicit_essential_permission_new_request_message);
                        } else {
                            message = getString(
                                    R.string.apiconcierge_rationale_implicit_optional_permission_new_request_message);
                        }
                    }
                    // Only the cancelable messages are formatted with the app's label; the
                    // non-cancelable ones are used as they are.
                    message = String.format(message, getString(appNameResId));
                } else {
                    if (hasDenials) {
                        negativeButtonStringId = R.string.apiconcierge_permission_dialog_back;
                        if (containsEssential) {
                            positiveButtonStringId = android.R.string.ok;
                            message = getResources().getQuantityString(
                                    R.plurals.apiconcierge_rationale_explicit_essential_permission_denied_message,
                                            permissionList.size());
                        } else {
                            positiveButtonStringId = android.R.string.ok;
                            message = getResources().getQuantityString(
                                    R.plurals.apiconcierge_rationale_explicit_optional_permission_denied_message,
                                            permissionList.size());
                        }
                    } else {
                        negativeButtonStringId = android.R.string.ok;
                        if (containsEssential) {
                            message = getString(
                                    R.string.apiconcierge_rationale_explicit_essential_permission_denied_new_request_message);
                        } else {
                            message = getString(
                                    R.string.apiconcierge_rationale_explicit_optional_permission_denied_new_request_message);
                        }
                    }
                }
                break;
            default:
                return;
        }
        // These setters fill the bundle created by newInstance, and show commits the transaction
        // under the tag looked up above.
        newFragment.setMessage(message);
        newFragment.setPositiveButtonId(positiveButtonStringId);
        newFragment.setNegativeButtonId(negativeButtonStringId);
        newFragment.show(transaction, "permission_dialog");
    }

    private void handlePositiveButton(final List<RuntimePermission> permissionList) {
        Log.d(TAG, "Positive button pressed");
        // In a cancelable request, a rationale containing an essential permission gets an Exit
        // button, so the whole request ends; otherwise the listed permissions are given up by
        // removing them from pending.
        if (request.getCancelable()) {
            boolean containsEssential = false;
            for (RuntimePermission permission: permissionList) {
                if (permission.isEssential()) {
                    containsEssential = true;
                    break;
                }
            }
            if (containsEssential) {
                releaseRequest();
                finish();
            } else {
                for (RuntimePermission permission: permissionList) {
                    pendingPermissions.remove(permission);
                }
            }
        } else {
            // Removing these keeps onDialogCancel, which runs after every button, from asking for
            // them again.
            for (RuntimePermission permission: permissionList) {
                pendingPermissions.remove(permission);
            }
        }
    }

    private void cancelAndFinish() {
        releaseRequest();
        finish();
    }

    private void openAppSettings() {
        releaseRequest();
        // This builds a package: URI for the app's own package; the request is released before the
        // activity leaves for settings.
        Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
        PermissionUtils.openAppSettings(uri, this);
        finish();
    }

    /*
     * Learn more helper method
     */

    private void showLearnMore() {
        Log.i(TAG, "startLearnMoreActivity");
        // Collects a rationale for every permission in the request that is not yet granted,
        // preferring the string resource over the text. Permissions with neither are skipped, so
        // the two lists stay aligned index by index.
        ArrayList<String> rationaleList = new ArrayList<>();
        ArrayList<LearnMoreActivity.RationaleIcon> imageArray = new ArrayList<>(rationaleList.size());
        for (final RuntimePermission permission : request.getPermissions()) {
            if (permission.isGranted()) {
                continue;
            }
            String rationaleString;
            if (permission.getRationaleResId() != 0) {
                rationaleString = getString(permission.getRationaleResId());
            } else if (!TextUtils.isEmpty(permission.getRationaleText())) {
                rationaleString = permission.getRationaleText();
            } else {
                continue;
            }
            rationaleList.add(rationaleString);
            imageArray.add(permission.getLearnMore());
        }

        Intent intent = LearnMoreActivity.buildIntent(this, rationaleList, imageArray);
        // Passing null options
        startActivity(intent, null);
    }

    /*
     * Callbacks for framework
     */

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE:
                Log.i(TAG, "Received response for permission request: " + requestCode);

                // If permissions was empty, it was cancelled
                if (permissions.length == 0) {
                    releaseRequest();
                    finish();
                    break;
                }
                List<RuntimePermission> essentialDeniedPermissions = new ArrayList<>();
                boolean essentialDenied = false;
                boolean showSAC = false;
                // On full success, each returned permission is marked Granted in the request's own
                // list before finishing.
                if (PermissionUtils.allGranted(grantResults)) {
                    // All permissions were granted
                    for (String permission : permissions) {
                        PermissionUtils.findPermission(request.getPermissions(), permission)
                                .setState(RuntimePermission.PermissionState.Granted);
                    }
                    releaseRequest();
                    finish();
                } else {
                    // Begin handling requests
                    int i = 0;
                    for (String permission : permissions) {
                        RuntimePermission p =
                                PermissionUtils.findPermission(pendingPermissions, permission);
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // We've allowed this permission
                            p.setState(RuntimePermission.PermissionState.Granted);
                            pendingPermissions.remove(p);
                            // hasDenials is set on a grant here too, because this round as a whole
                            // was only partly granted.
                            hasDenials = true;
                        } else {
                            if (p.isEssential()) {
                                essentialDeniedPermissions.add(p);
                                essentialDenied = true;
                            }
                            // Permission was denied, handle appropriately
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, p.getName())
                                    && !p.isRationaleShown()) {
                                // Denied but not blocked; drop it when it has no rationale to show
                                p.setState(RuntimePermission.PermissionState.Denied);
                                if (p.getRationaleResId() == 0 && TextUtils.isEmpty(p.getRationaleText())) {
                                    pendingPermissions.remove(p);
                                }
                                hasDenials = true;
                            } else {
                                p.setState(RuntimePermission.PermissionState.Blocked);
                                pendingPermissions.remove(p);
                                // Only a blocked essential permission in a cancelable request asks
                                // for the skull-and-crossbones dialog, and below it also requires
                                // getShowSettings.
                                if (p.isEssential() && request.getCancelable()) {
                                    showSAC = true;
                                }
                            }
                        }
                        i++;
                    }
                    // Show skull and crossbones if we need to
                    if (showSAC && request.getShowSettings()) {
                        // The dialog lists every essential permission denied in this round,
                        // including ones only Denied and not Blocked.
                        showPermissionDialog(PermissionDialogFragment.DialogType.SkullAndCrossbones,
                                essentialDeniedPermissions);
                    } else {
                        if (pendingPermissions.size() > 0) {
                            // The loop continues with what remains, which now routes
                            // rationale-eligible permissions to a dialog if nothing else needs a
                            // system prompt.
                            requestPermissions(pendingPermissions);
                        } else {
                            // This is reached when the denied essentials were all dropped from
                            // pending, for example because they had no rationale, so there is
                            // nothing left to ask.
                            if (essentialDenied && request.getCancelable() && request.getShowSettings()) {
                                showPermissionDialog(PermissionDialogFragment.DialogType.SkullAndCrossbones,
                                        essentialDeniedPermissions);
                            } else {
                                releaseRequest();
                                finish();
                            }
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /*
     * Interface method implementations
     */

    @Override
    public void onDialogButton(final DialogInterface dialog,
            final int buttonId,
            final PermissionDialogFragment fm) {
        PermissionDialogFragment.DialogType type = fm.getType();

        // A rationale's positive button goes to handlePositiveButton, while skull-and-crossbones
        // Exit ends the request and Settings opens app settings; a rationale's negative button
        // needs no action here.
        switch (buttonId) {
            case DialogInterface.BUTTON_POSITIVE:
                Log.d(TAG, "positive button pressed");
                if (type == PermissionDialogFragment.DialogType.Rationale) {
                    handlePositiveButton(dialogPermissions);
                } else if (type == PermissionDialogFragment.DialogType.SkullAndCrossbones) {
                    cancelAndFinish();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Log.d(TAG, "negative button pressed");
                if (type == PermissionDialogFragment.DialogType.SkullAndCrossbones) {
                    openAppSettings();
                }
                break;
            default:
                Log.d(TAG, "unknown button pressed");
                break;
        }
        Log.d(TAG, "dialog.cancel()");
        // Cancelling triggers the fragment's onCancel and then onDialogCancel below, so every
        // button press ends up deciding the next step there.
        dialog.cancel();
    }

    @Override
    public void onDialogCancel(final DialogInterface dialog) {
        Log.d(TAG, "onCancel() happened from the Dialog");
        // Rationale permissions are now marked shown, so asking again puts them in the system
        // prompt rather than in another dialog.
        if (pendingPermissions.size() > 0) {
            // We handle user wanting to cancel out of the dialog the same as them choosing
            // ok, despite the fact that cancel() has been called.
            dialogPermissions = null;
            dialog.dismiss();
            requestPermissions(pendingPermissions);
        } else {
            Log.d(TAG, "finish() the activity");
            dialog.dismiss();
            releaseRequest();
            finish();
        }
    }

    @Override
    public void onLearnMoreClick() {
        showLearnMore();
    }
}
