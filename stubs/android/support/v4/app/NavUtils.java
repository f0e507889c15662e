package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's NavUtils: up navigation through the platform, which reads
 * the activity's parentActivityName from the manifest.
 */
public class NavUtils {

    public static void navigateUpFromSameTask(Activity activity) {
        activity.navigateUpTo(activity.getParentActivityIntent());
    }
}
