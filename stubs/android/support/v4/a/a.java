package android.support.v4.a;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat under the obfuscated name that the app's code
 * names; {@code a(Context, String)} is checkSelfPermission.
 */
public class a {

    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
