package com.garrobex.concierge;

public interface LicenseListener
{
    /**
     * Called when a License has changed. Note that this callback is occurred in main thread so
     * be quick, efficient.
     *
     * @param packageName A package name whose license state has changed.
     */
    void onLicenseChanged(String packageName);
}
