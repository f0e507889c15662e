package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * An activity that displays a user-facing "Learn More" experience, which displays information
 * about why an application needs a particular runtime permission that it does not have.
 */
public class LearnMoreActivity extends Activity {

    private static String logTag = LearnMoreActivity.class.getSimpleName();

    /**
     * Icon names travel in the intent as these constant names and are resolved with valueOf.
     * APPLICATION has resource id 0, which stands for the app's own icon.
     */
    public enum RationaleIcon {
        APPLICATION   (       0),
        ACCOUNT       (R.drawable.apiconcierge_account_icon),
        ATTACHMENTS   (R.drawable.apiconcierge_attachments_icon),
        CALENDAR      (R.drawable.apiconcierge_calendar_icon),
        CONTACTS      (R.drawable.apiconcierge_contacts_icon),
        HUB           (R.drawable.apiconcierge_hub_icon),
        LOCATION      (R.drawable.apiconcierge_location_icon),
        NOTES         (R.drawable.apiconcierge_notes_icon),
        PHONE         (R.drawable.apiconcierge_phone_icon),
        STORAGE       (R.drawable.apiconcierge_sd_icon),
        TASK          (R.drawable.apiconcierge_task_icon),
        SMS           (R.drawable.apiconcierge_text_icon);

        final Integer iconResId;
        RationaleIcon(Integer iconResId) {
            this.iconResId = iconResId;
        }

        Integer getIconResId() {
            return iconResId;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate() is called");

        // Get the application's information
        final ApplicationInfo applicationInfo = getApplicationInfo();

        // Get the rationales and icons from the Intent
        final Intent intent = getIntent();
        ArrayList<String> rationalesList = intent.getStringArrayListExtra(
                "com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS");
        // With no rationales there is nothing to show, so the activity closes.
        if (rationalesList == null || rationalesList.size() == 0) {
            Log.e(logTag, "Missing list of rationales");
            finish();
            return;
        }
        ArrayList<String> iconList = intent.getStringArrayListExtra(
                "com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS");
        // Check if the length of the icon list is the same of the rationales list
        // if no icon provided or empty list set the application icon as default for all the rationales
        if (iconList == null || iconList.size() == 0) {
            Log.i(logTag, String.format("%s icon list supplied, defaulting to the application icon",
                    iconList == null ? "No" : "Empty"));
            // A supplied empty list is reused and a null one replaced. Either way it ends with one
            // APPLICATION entry per rationale, e.g. three rationales give three entries.
            if (iconList == null) {
                iconList = new ArrayList<>(rationalesList.size());
            }
            for (int i = 0; i < rationalesList.size(); ++i) {
                iconList.add(RationaleIcon.APPLICATION.toString());
            }
        } else if(rationalesList.size() != iconList.size()) {
            // Lists pair by index, so any length mismatch closes the activity instead of guessing
            // pairings.
            Log.e(logTag, String.format(
                    "Mismatch between length of supplied rationales (%d) and icons (%d)",
                    rationalesList.size(), iconList.size()));
            finish();
            return;
        }

        // initialize and attach views
        setContentView(R.layout.apiconcierge_learn_more_activity);
        final TextView messageTextView = (TextView) findViewById(
                R.id.apiconcierge_learn_more_activity_message);
        // Plural form picked by rationale count, e.g. one rationale selects the singular message.
        final String rationaleFormatString = getResources().getQuantityString(
                R.plurals.apiconcierge_learn_more_message, rationalesList.size());
        final String messageString = String.format(rationaleFormatString,
                getString(applicationInfo.labelRes));
        // Parsed as HTML, so markup in the string resource is rendered.
        messageTextView.setText(Html.fromHtml(messageString));

        final LinearLayout rationaleLinearLayout = (LinearLayout) findViewById(
                R.id.apiconcierge_learn_more_activity_rationale_layout);
        final LayoutInflater inflater =  LayoutInflater.from(this);

        // loop through rationales and icons list and add them to the root layout
        final String [] logMsg = new String []{null, null};
        // Fallback for APPLICATION, null names and names matching no constant.
        final Integer appIconResId = Integer.valueOf(applicationInfo.icon);
        final String appIconContentDescription = String.format(
            getString(R.string.apiconcierge_learn_more_rationale_icon_content_description),
            getString(getApplicationInfo().labelRes));
        for (int i = 0; i < rationalesList.size(); i++) {
            logMsg[0] = rationalesList.get(i);
            logMsg[1] = iconList.get(i);
            Log.v(logTag, String.format("onCreate: rationale (%s), icon (%s)", logMsg[0], logMsg[1]));

            Integer rationaleIconResId;
            final String rationaleIconName = iconList.get(i);
            if(rationaleIconName != null) {
                // valueOf throws IllegalArgumentException for unknown names, and the catch maps
                // that to the app icon.
                try {
                    rationaleIconResId = RationaleIcon.valueOf(rationaleIconName).getIconResId();
                    // APPLICATION's 0 means the app icon.
                    if(rationaleIconResId == null || rationaleIconResId.intValue() == 0) {
                        rationaleIconResId = appIconResId;
                    }
                } catch (RuntimeException e) {
                    Log.w(logTag, String.format("Supplied with invalid icon name (%s) for rationale (%s)",
                            logMsg[1], logMsg[0]));
                    rationaleIconResId = appIconResId;
                }
            } else {
                rationaleIconResId = appIconResId;
            }

            final View rationaleRow = inflater.inflate(R.layout.apiconcierge_rationale_row, null);
            final ImageView rationaleRowImageView =
                    (ImageView) rationaleRow.findViewById(R.id.apiconcierge_learn_more_rationale_icon);
            rationaleRowImageView.setImageResource(rationaleIconResId);
            // Every row gets the same description built from the app label, whichever icon it
            // shows.
            rationaleRowImageView.setContentDescription(appIconContentDescription);
            final TextView rationaleRowTextView =
                    (TextView) rationaleRow.findViewById(R.id.apiconcierge_learn_more_rationale_message);
            rationaleRowTextView.setText(logMsg[0]);
            rationaleLinearLayout.addView(rationaleRow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // navigate up to the parent activity
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds the launching intent for this activity.
     *
     * @param context Context to launch the activity with
     * @param rationales List of rationales for why the application requires this particular permission
     *                   bundle. Indices match those in the rationaleIcons list
     * @param rationaleIcons list of icons for the rationales above
     *
     * @return The defined intent.
     */
    public static Intent buildIntent(final Context context, ArrayList<String> rationales,
            ArrayList<LearnMoreActivity.RationaleIcon> rationaleIcons) {

        // match rationales with their respective icons
        // note that we preserve the order of the rationales
        HashMap<String, LearnMoreActivity.RationaleIcon> iconMap =
                new LinkedHashMap<String, LearnMoreActivity.RationaleIcon>();
        // Both lists are indexed together, so rationaleIcons must be at least as long as
        // rationales. The first icon seen for a repeated rationale wins, e.g. [A, B, A] with [X,
        // Y, Z] gives A to X and B to Y.
        for (int i = 0; i < rationales.size(); i++) {
            String rationaleString = rationales.get(i);
            LearnMoreActivity.RationaleIcon rationaleIcon = rationaleIcons.get(i);
            if (!iconMap.containsKey(rationaleString)) {
                iconMap.put(rationaleString, rationaleIcon);
            }
        }
        // Condense the rationales into a list of unique items and build the matching icon list.
        LinkedHashSet<String> uniqueRationalesSet = new LinkedHashSet<>(rationales);
        // LinkedHashSet keeps first-occurrence order, so the unique list follows the same order as
        // the map.
        ArrayList<String> uniqueRationales = new ArrayList<>(uniqueRationalesSet);
        ArrayList<String> uniqueRationaleIcons = new ArrayList<>(uniqueRationales.size());
        for (String rationale : uniqueRationales) {
            LearnMoreActivity.RationaleIcon rationaleIcon = iconMap.get(rationale);
            // A null icon becomes a null name, which onCreate maps to the app icon.
            final String rationaleIconName = rationaleIcon != null ? rationaleIcon.toString() : null;
            uniqueRationaleIcons.add(rationaleIconName);
            Log.v(logTag, String.format("buildIntent: rationale (%s), icon (%s)", rationale, rationaleIconName));
        }

        Intent intent = new Intent(context, LearnMoreActivity.class);
        // These keys must match the ones read in onCreate.
        intent.putStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS", uniqueRationales);
        intent.putStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS", uniqueRationaleIcons);
        return intent;
    }
}
