package com.garrobex.concierge.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.concierge.LicenseState;
import com.garrobex.concierge.PermissionConstants;

/**
 * Stand-in for the concierge service of the device (content://com.garrobex.concierge.service),
 * another app that cannot be had here. It is not in the manifest: the start and the tests register
 * it under that authority. It answers the permission checks from this app's real permission
 * state, does nothing for MOVE_PERMISSION_TO_FRONT, and answers every licence query as not paid.
 */
public class ConciergeServiceProvider extends ContentProvider {

    public static final String AUTHORITY = "com.garrobex.concierge.service";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        switch (method) {
            case "com.garrobex.concierge.CHECK_PERMISSIONS":
            case "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST":
                boolean granted = true;
                for (String permission : PermissionConstants.PERMISSION_NAMES) {
                    granted &= getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
                result.putBoolean("com.garrobex.extra.EXTRA_RESULT", granted);
                return result;
            case "com.garrobex.concierge.GET_LICENSE_INFO":
                result.putString("com.garrobex.extra.LICENSE_STATE_RESULT", LicenseState.NOT_PAID.name());
                return result;
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
