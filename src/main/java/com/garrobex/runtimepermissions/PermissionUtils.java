package com.garrobex.runtimepermissions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

/**
 * Helpful utility methods.
 */
abstract class PermissionUtils {

  /**
   * Return true if every permission has been granted.
   *
   * @param grantResults The result of a request and will be PackageManager.PERMISSION_GRANTED or
   *                     PackageManager.PERMISSION_DENIED
   * @return true if all permissions were allowed.
   */
  static boolean allGranted(final int[] grantResults) {
    // An empty result array counts as not granted.
    if (grantResults.length < 1) {
      return false;
    }
    for (int result : grantResults) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }


  /**
   * Get the list of system-level permission names corresponding to the provided runtime
   * permissions.
   *
   * @param permissions The list of permissions whose names will be retrieved.
   * @return            The list of corresponding system permission names.
   */
  static String[] getPermissionNames(List<RuntimePermission> permissions) {
    // Names keep list order, so index i of the result matches permission i.
    String[] statusValues = new String[permissions.size()];
    for (int i = 0; i < permissions.size(); i++) {
      statusValues[i] = permissions.get(i).getName();
    }
    return statusValues;
  }

  /**
   * Given a list of RuntimePermissions return the RuntimePermission matching the supplied name
   * or null if a match is not found.
   *
   * @param permissions     runtime permissions.
   * @param permissionName  permission to search for.
   * @return                matching runtime permission or null.
   */
  static RuntimePermission findPermission(final List<RuntimePermission> permissions,
    final String permissionName) {
    for (int i = 0; i < permissions.size(); i++) {
      RuntimePermission p = permissions.get(i);
      // The first match wins, and the comparison is exact and case-sensitive. A permission with a
      // null name throws NullPointerException.
      if (p.getName().equals(permissionName)) {
        return p;
      }
    }
    return null;
  }

  /**
   * Opens the application details settings, falling back to the application list.
   *
   * @param packageUri Uri of the package.
   * @param context The current context.
   */
  static void openAppSettings(final Uri packageUri, final Context context) {
    try {
      final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // NEW_TASK lets a non-Activity context start this. CLEAR_TASK and EXCLUDE_FROM_RECENTS start
      // it in a fresh task that is kept out of recents.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      context.startActivity(intent);
    } catch (final ActivityNotFoundException exception) {
      // Fallback when nothing handles the details screen. This intent has no NEW_TASK flag, so it
      // needs an Activity context.
      final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      context.startActivity(intent);
    }
  }
}
