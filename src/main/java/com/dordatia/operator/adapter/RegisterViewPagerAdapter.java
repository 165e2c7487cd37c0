/*
 * Serves a list of prebuilt register pages to a ViewPager and lets callers reach a page's root
 * view by position. Each page is keyed by its own view, which isViewFromObject compares by
 * identity.
 */
package com.dordatia.operator.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/** Pages of prepared views (one register list per page). */
public class RegisterViewPagerAdapter extends PagerAdapter {

    private final List<View> views;

    public RegisterViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    /** The root view of the page at position, or null when there is none. */
    public View getPageRootView(int position) {
        // Range-checked, unlike instantiateItem, so a caller may ask for any position and gets
        // null outside 0 to count-1 or when there are no views.
        if (views == null || position < 0 || position >= views.size()) {
            return null;
        }
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views == null ? 0 : views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        // A view that already has a parent is returned without being added, so it is never added
        // twice.
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
