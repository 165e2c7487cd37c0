/*
 * Connects HomePageActivity's views to its fields: the constructor looks up the drawer, navigation
 * view and center icon, and attaches a debouncing click listener to the left icon that calls
 * doSlideBarAction. unbind reverses all of this and may run only once.
 */
package com.dordatia.g3.ui.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.google.android.material.navigation.NavigationView;

public class HomePageActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private HomePageActivity target;

    /**
     * Keeps the left icon view so unbind can remove its listener.
     */
    private View view7f0906a7;

    @UiThread
    public HomePageActivity_ViewBinding(HomePageActivity target) {
        // Uses the window's decor view as the root for every view lookup.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public HomePageActivity_ViewBinding(final HomePageActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, so a layout
        // without one of these views fails at bind time.
        target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
        target.mNavView = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.nav_view, "field 'mNavView'", NavigationView.class);
        target.mTvCenterIcon = Utils.findRequiredViewAsType(source, R.id.tv_center_icon, "field 'mTvCenterIcon'", MyTextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.tv_left_icon, "method 'doSlideBarAction'");
        view7f0906a7 = view;
        // The debouncing listener ignores repeated taps in quick succession, so the drawer toggles
        // once per tap burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.doSlideBarAction();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        HomePageActivity target = this.target;
        // A second unbind throws rather than clearing fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mDrawerLayout = null;
        target.mNavView = null;
        target.mTvCenterIcon = null;

        view7f0906a7.setOnClickListener(null);
        view7f0906a7 = null;
    }
}
