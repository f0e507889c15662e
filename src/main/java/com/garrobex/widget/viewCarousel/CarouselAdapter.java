package com.garrobex.widget.viewCarousel;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * Shows the items of the app's adapter as the pager's pages, each inset by the offset. An item
 * that is itself a View is shown as it is. In RTL the pages run in reverse, as ViewCarousel
 * expects when it maps pages to pager positions.
 */
class CarouselAdapter extends PagerAdapter {

    private Adapter wrappedAdapter;
    private int offset;

    CarouselAdapter(ViewCarousel carousel) {
    }

    void setWrappedAdapter(Adapter adapter) {
        wrappedAdapter = adapter;
        notifyDataSetChanged();
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public int getCount() {
        return wrappedAdapter == null ? 0 : wrappedAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int index = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
                ? getCount() - position - 1 : position;
        Object item = wrappedAdapter.getItem(index);
        View view = item instanceof View ? (View) item : wrappedAdapter.getView(index, null, container);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FrameLayout page = new FrameLayout(container.getContext());
        page.setPadding(offset, 0, offset, 0);
        page.addView(view);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
