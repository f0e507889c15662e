/*
 * Decides whether a diagnostic feature is permitted. isDdtPermitted asks the system TokenService
 * for the "ddt.tkn" token, derives a role from its payload and checks that role against a bitmask
 * of supported roles. It falls back to permitting an insecure device and finally requires the
 * diag.enabled property through SystemProps. Results are kept in static fields (token label, role
 * and role name), and isInternalBuild separately caches whether the build flavor marks an internal
 * build.
 */
package com.garrobex.ddt;

import android.os.ServiceManager;
import android.util.Log;

import com.garrobex.tokenservice.ITokenService;

public class DdtTokenChecker {
    private static final String TAG = DdtTokenChecker.class.getName();
    //roleID constants:
    private static final int END_CUSTOMER = 4;
    private static final int CARRIER = 1;
    private static final int EXT_BETA = 3;
    private static final int EMPLOYEE = 0;

    /**
     * These are the defaults until isDdtPermitted finds a token; sfilabState is -1 until
     * isInternalBuild first computes it, then 1 or 0.
     */
    private static String ddtToken = "NO_DDT_TOKEN";
    private static int userRole = END_CUSTOMER;
    private static String userRoleName = "Acme";
    private static int sfilabState = -1;

    private DdtTokenChecker() {
    }

    public static boolean isDdtPermitted(int userRoleSupported) {
        String payload = null;
        boolean tokenPresent = false;
        try {
            // Any failure in looking up or calling the service, including a missing service, is
            // caught and treated as an absent token.
            ITokenService mTokenService = ITokenService.Stub.asInterface(
                    ServiceManager.getService("TokenService")
            );
            tokenPresent = mTokenService.isTokenPresent("ddt.tkn") == 1;
            payload = tokenPresent ? mTokenService.getTokenPayload("ddt.tkn") : null;
        } catch (Throwable ex) {
            Log.w(TAG, "isTokenPresent error: " + ex.getMessage());
        }
        if (!tokenPresent) {
            Log.d(TAG, "ddt token is absent");
        }
        boolean result = tokenPresent;
        if (tokenPresent) {
            // A present token without a payload denies at once, skipping the insecure-device
            // fallback and the diag check.
            if (payload == null) {
                Log.e(TAG, "Token payload empty. Unable to determine user role.");
                return false;
            }
            Log.d(TAG, "Token payload received");
            userRole = parseRoleFromPayload(payload);
            // Example: a payload containing "carrier" gives CARRIER and the label
            // DDT_Carrier_Tester.
            ddtToken = "DDT_" + DdtTokenChecker.getRoleName(userRole).replace(" ", "_");
            result = isRoleSupported(userRoleSupported, userRole);
        }
        if (!result) {
            // A token that was absent or rejected is overridden on an insecure device, which also
            // sets the role to EMPLOYEE's value 0.
            if (isInsecureDeviceAllowed()) {
                userRole = 0;
                result = true;
            }
        }
        // diag.enabled can still veto every path above.
        result = result && SystemProps.isDiagEnabled();
        return result;
    }

    private static boolean isInsecureDeviceAllowed() {
        if (!SystemProps.isSecureDevice()) {
            Log.d(TAG, "ddt token check ignored on insecure device");
            ddtToken = "DDT_NO_TOKEN_INSECURE";
            return true;
        }
        return false;
    }

    private static boolean isRoleSupported(int userRoleSupported, int payloadUserRole) {
        // A mask of 0 means any role is accepted.
        if (userRoleSupported == 0) {
            Log.d(TAG, "DDT Feature permitted for user role " + getRoleName(payloadUserRole));
        } else {
            // Bit of the supported-roles mask that belongs to the role
            int roleVal;
            switch (payloadUserRole) {
                case EMPLOYEE:
                    roleVal = 1;
                    break;
                case CARRIER:
                    roleVal = 4;
                    break;
                case EXT_BETA:
                    roleVal = 2;
                    break;
                default:
                    Log.e(TAG, "isUserRoleSupported() failed due to invalid role");
                    return false;
            }
            // Example: a mask of 5 admits EMPLOYEE (bit 1) and CARRIER (bit 4) but not EXT_BETA,
            // since 5 & 2 is 0; END_CUSTOMER or an unknown role hits the default case and is
            // rejected.
            boolean result = (userRoleSupported & roleVal) == roleVal;
            Log.d(TAG, "DDT feature permitted for user role " + getRoleName(payloadUserRole)
                    + (result ? ": true" : ": false"));
            return result;
        }
        return true;
    }

    private static int parseRoleFromPayload(String payload) {
        int role;
        // The substring checks run in this order, so a payload with both words is CARRIER and one
        // with neither is EMPLOYEE; a payload never yields END_CUSTOMER.
        if (payload.contains("carrier")) {
            role = CARRIER;
            userRoleName = getRoleName(role);
        } else if (payload.contains("ext")) {
            role = EXT_BETA;
            userRoleName = getRoleName(role);
        } else {
            userRoleName = "Acme";
            role = EMPLOYEE;
        }
        return role;
    }

    public static String getRoleName(int fixed_role) {
        String roleStr;
        switch (fixed_role) {
            case EMPLOYEE:
                roleStr = "Acme Employee";
                break;
            case CARRIER:
                roleStr = "Carrier Tester";
                break;
            case EXT_BETA:
                roleStr = "External Beta Tester";
                break;
            case END_CUSTOMER:
                roleStr = "End Customer";
                break;
            default:
                roleStr = "Unknown";
        }
        return roleStr;
    }

    public static boolean isInternalBuild() {
        // The flavor is read once and cached, while the production flag property is read on every
        // call.
        if (sfilabState == -1) {
            String flavorName = getBuildFlavor();
            if (flavorName != null && flavorName.contains("sfilab")) {
                Log.i(TAG, "Special sfilab build found");
                sfilabState = 1;
            } else {
                sfilabState = 0;
            }
        }
        return (sfilabState == 1) || isProductionFlagSet();
    }

    private static String getBuildFlavor() {
        String flavorName = SystemProps.getProperty("ro.build.flavor");
        // SystemProps.getProperty returns an empty string for an unset or unreadable property,
        // which is logged here and returned as is.
        if (flavorName == null || flavorName.isEmpty()) {
            Log.e(TAG, "ro.build.flavor is not available");
        }
        return flavorName;
    }

    private static boolean isProductionFlagSet() {
        return SystemProps.getBooleanProperty("ro.boot.inproductionflag", false);
    }

}
