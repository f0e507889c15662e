package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's ViewPager: the platform's own pager widget, which the
 * framework carries as com.android.internal.widget.ViewPager. {@code f} is the obfuscated name of
 * its page-change listener.
 */
public class ViewPager extends com.android.internal.widget.ViewPager {

    public interface f extends com.android.internal.widget.ViewPager.OnPageChangeListener {
    }

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
