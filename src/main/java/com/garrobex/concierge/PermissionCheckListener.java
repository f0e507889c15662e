/*
 * Callback that receives the outcome of a Concierge permission check.
 */
package com.garrobex.concierge;

public interface PermissionCheckListener
{
    void onPermissionCheckResult(ConciergePermissionCheckResult result);
}
