/*
 * Three parallel arrays describe the essential permissions. Entry i of each array refers to the
 * same permission and gives its Manifest name, the string resource for its title, and its
 * rationale icon category. ConciergeManager walks PERMISSION_NAMES when deciding whether a check
 * can skip the service.
 */
package com.garrobex.concierge;

import android.Manifest;

import com.garrobex.runtimepermissions.LearnMoreActivity;

public class PermissionConstants
{

    /**
     * Has thirteen entries. The other two arrays are matched by index, so adding, removing or
     * reordering a permission means changing all three in step.
     */
    public static final String[] PERMISSION_NAMES =
            {
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.WRITE_CALL_LOG,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

    /**
     * Several permissions share one title. For example, indexes 1 to 3 (READ_CONTACTS,
     * WRITE_CONTACTS, GET_ACCOUNTS) all map to the contacts string.
     */
    public static final int[] PERMISSION_TITLES =
            {
                    R.string.apiconcierge_needs_calendar,
                    R.string.apiconcierge_needs_contacts,
                    R.string.apiconcierge_needs_contacts,
                    R.string.apiconcierge_needs_contacts,
                    R.string.apiconcierge_needs_location,
                    R.string.apiconcierge_needs_location,
                    R.string.apiconcierge_needs_phone,
                    R.string.apiconcierge_needs_phone,
                    R.string.apiconcierge_needs_phone,
                    R.string.apiconcierge_needs_phone,
                    R.string.apiconcierge_needs_sms,
                    R.string.apiconcierge_needs_storage,
                    R.string.apiconcierge_needs_storage
            };

    /**
     * Grouped the same way as the titles. Indexes 6 to 9, the phone and call log permissions, all
     * use the PHONE icon.
     */
    public static final LearnMoreActivity.RationaleIcon[] PERMISSION_CATEGORIES =
            {
                    LearnMoreActivity.RationaleIcon.CALENDAR,
                    LearnMoreActivity.RationaleIcon.CONTACTS,
                    LearnMoreActivity.RationaleIcon.CONTACTS,
                    LearnMoreActivity.RationaleIcon.CONTACTS,
                    LearnMoreActivity.RationaleIcon.LOCATION,
                    LearnMoreActivity.RationaleIcon.LOCATION,
                    LearnMoreActivity.RationaleIcon.PHONE,
                    LearnMoreActivity.RationaleIcon.PHONE,
                    LearnMoreActivity.RationaleIcon.PHONE,
                    LearnMoreActivity.RationaleIcon.PHONE,
                    LearnMoreActivity.RationaleIcon.SMS,
                    LearnMoreActivity.RationaleIcon.STORAGE,
                    LearnMoreActivity.RationaleIcon.STORAGE
            };
}
