/*
 * Shows a permission dialog as this activity's only content, names another installed app in its
 * message, and offers two exits. onCreate replaces any earlier dialog under the same tag and shows
 * a new one. The fragment reports button presses back through onDialogButton. Both known buttons
 * end the whole task, one of them after opening that app's settings page. Leaving the activity
 * also removes the task.
 */
package com.garrobex.runtimepermissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.concierge.R;

public class BbciSkullAndCrossbonesActivity extends Activity implements PermissionDialogFragment.PermissionDialogListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removing a dialog already tagged permission_dialog, such as one the fragment manager
        // restored after recreation, keeps at most one dialog on screen; addToBackStack lets Back
        // undo this transaction.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment dialog = getFragmentManager().findFragmentByTag("permission_dialog");
        if (dialog != null) {
            transaction.remove(dialog);
        }
        transaction.addToBackStack(null);

        PermissionDialogFragment newDialogFragment = PermissionDialogFragment.newInstance(
                PermissionDialogFragment.DialogType.SkullAndCrossbones);

        int dismissButtonId = R.string.apiconcierge_permission_dialog_exit;
        int settingsButtonId = R.string.apiconcierge_permission_dialog_settings;
        String message = null;
        // Fallback label, used in the message when the package lookup below fails.
        String appName = "Device Helper";

        PackageManager pm = getPackageManager();
        try {
            // On success the app's own label fills the message; if the package is not found, the
            // catch formats the same string with the fallback name, so message is never left null.
            ApplicationInfo appInfo = pm.getApplicationInfo("com.garrobex.infrastructure", PackageManager.GET_META_DATA);
            appName = String.valueOf(pm.getApplicationLabel(appInfo));
            message = String.format(getString(R.string.apiconcierge_skull_and_crossbones_message), appName);
        } catch (PackageManager.NameNotFoundException e) {
            message = String.format(getString(R.string.apiconcierge_skull_and_crossbones_message), appName);
        }

        newDialogFragment.setMessage(message);
        // The positive slot carries the exit label and the negative slot the settings label,
        // matching how onDialogButton maps them to finishing and to opening settings.
        newDialogFragment.setPositiveButtonId(dismissButtonId);
        newDialogFragment.setNegativeButtonId(settingsButtonId);
        newDialogFragment.show(transaction, "permission_dialog");
    }

    @Override
    public void onDialogButton(DialogInterface dialog, int which, PermissionDialogFragment newDialogFragment) {
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                Log.d("BbciSkAndCrAct", "positive button pressed");
                finishTask();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                Log.d("BbciSkAndCrAct", "negative button pressed");
                openSettingsAndFinish();
                break;
            default:
                Log.d("BbciSkAndCrAct", "unknown button pressed");
                break;
        }
        Log.d("BbciSkAndCrAct", "dialog.cancel()");
        // Runs after every button, unknown ones included; for the two known buttons the task has
        // already been asked to finish and be removed.
        dialog.cancel();
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
    }

    @Override
    public void onLearnMoreClick() {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onUserLeaveHint() {
        // Navigating away removes the whole task, so it does not stay in recents with the dialog
        // still up.
        finishAndRemoveTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void finishTask() {
        finishAndRemoveTask();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openSettingsAndFinish() {
        // Targets the settings page of the same package whose label onCreate looked up; the task
        // is removed right after the settings screen is launched.
        Uri packageUri = Uri.parse("package:com.garrobex.infrastructure");
        PermissionUtils.openAppSettings(packageUri, this);
        finishAndRemoveTask();
    }
}
