package com.garrobex.runtimepermissions;

/**
 * Receives the result of a {@link PermissionRequest} from {@link PermissionManager}: either every
 * permission was granted, or some were rejected. Essential rejections win over optional ones.
 */
public interface PermissionListener {

    void onPermissionsGranted(PermissionRequest request);

    void onEssentialPermissionsRejected(PermissionRequest request, RuntimePermission[] rejected);

    void onOptionalPermissionsRejected(PermissionRequest request, RuntimePermission[] rejected);
}
