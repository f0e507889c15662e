package android.support.v7.a;

import android.support.v4.app.m;

/**
 * Stand-in for the support library's AppCompatActivity under the obfuscated name that the app's
 * code names. The platform theme gives the action bar, so it is a plain FragmentActivity.
 */
public class d extends m {
}
