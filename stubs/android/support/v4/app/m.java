package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity under the obfuscated name that the app's
 * code names. The app hosts its fragments through the platform's FragmentManager
 * ({@link Activity#getFragmentManager()}), so this layer adds nothing to {@link Activity}.
 */
public class m extends Activity {
}
