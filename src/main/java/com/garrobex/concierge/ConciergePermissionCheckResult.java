/*
 * Wraps one flag, whether the Concierge permission check passed, and lets it cross process
 * boundaries as a Parcelable by storing it in a Bundle. The Parcel constructor and writeToParcel
 * use the same bundle key, so changing one without the other breaks the round trip.
 */
package com.garrobex.concierge;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ConciergePermissionCheckResult implements Parcelable
{
    protected boolean granted;

    public ConciergePermissionCheckResult(boolean granted)
    {
        this.granted = granted;
    }

    public boolean getGranted()
    {
        return granted;
    }

    public ConciergePermissionCheckResult(Parcel parcel)
    {
        Bundle bundle = parcel.readBundle();
        // If the bundle read from the parcel lacks the key, the result reads as not granted.
        granted = bundle.getBoolean("com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS", false);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS", granted);
        dest.writeBundle(bundle);
    }


    /**
     * Rebuilds each result through the Parcel constructor and allocates plain arrays, as the
     * Parcelable contract needs.
     */
    public static final Parcelable.Creator<ConciergePermissionCheckResult> CREATOR = new Parcelable.Creator<ConciergePermissionCheckResult>()
    {
        @Override
        public ConciergePermissionCheckResult createFromParcel(Parcel parcel)
        {
            return readFromParcel(parcel);
        }

        @Override
        public ConciergePermissionCheckResult[] newArray(int numElements)
        {
            return allocateArray(numElements);
        }

        public ConciergePermissionCheckResult readFromParcel(Parcel parcel)
        {
            return new ConciergePermissionCheckResult(parcel);
        }

        public ConciergePermissionCheckResult[] allocateArray(int size)
        {
            return new ConciergePermissionCheckResult[size];
        }
    };
}
