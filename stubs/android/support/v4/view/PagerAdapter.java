package android.support.v4.view;

/**
 * Stand-in for the support library's PagerAdapter: the adapter type of the framework's own pager
 * widget (com.android.internal.widget.PagerAdapter), which {@link ViewPager} extends.
 */
public abstract class PagerAdapter extends com.android.internal.widget.PagerAdapter {
}
