/*
 * Holds one queued permission check: the listener to call back, the Context it came from, and
 * whether a failed result should open the permission info screen. Nothing changes after
 * construction.
 */
package com.garrobex.concierge;

import android.content.Context;

/**
 * Class for holding a pending permission check.
 */
class PendingCheck
{
    private PermissionCheckListener listener;
    private Context context;
    private boolean requestOnFailure;

    public PendingCheck(PermissionCheckListener listener, Context context, boolean requestOnFailure)
    {
        this.listener = listener;
        this.context = context;
        this.requestOnFailure = requestOnFailure;
    }

    public PermissionCheckListener getListener()
    {
        return listener;
    }

    public Context getContext()
    {
        return context;
    }

    public boolean getRequestOnFailure()
    {
        return requestOnFailure;
    }
}
