/*
 * Connects InverterSettingActivity's views: it looks up the toolbar, pager and two buttons, and
 * gives each button a debouncing click listener that calls the activity's page method. unbind
 * clears the fields and detaches both listeners, and throws if called twice.
 */
package com.dordatia.g3.ui.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.zeninfor.operator.googleMapChint.R;

/**
 * R here is the imported googleMapChint R, so toolbar and viewPager resolve there. The two buttons
 * use the fully qualified com.dordatia.operator.R ids.
 */
public class InverterSettingActivity_ViewBinding implements Unbinder {
    private InverterSettingActivity target;

    /**
     * Both view fields keep the clicked buttons so unbind can remove their listeners.
     */
    private View view7f090079;

    private View view7f090519;

    @UiThread
    public InverterSettingActivity_ViewBinding(InverterSettingActivity target) {
        // Searches from the window's decor view, which holds the whole content layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public InverterSettingActivity_ViewBinding(final InverterSettingActivity target, View source) {
        this.target = target;

        // Required lookups throw if a view is missing or of the wrong type, so layout changes show
        // up at bind time.
        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", MyToolBar.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
        View view;
        // One lookup fills both the button field and its click handler, so a single view serves as
        // data holder and click target.
        view = Utils.findRequiredView(source, com.dordatia.operator.R.id.app_button, "field 'mAppButton' and method 'showAppOperatorFragment'");
        // castView checks the found view against MyTextView and throws if it does not match.
        target.mAppButton = Utils.castView(view, com.dordatia.operator.R.id.app_button, "field 'mAppButton'", MyTextView.class);
        view7f090079 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showAppOperatorFragment();
            }
        });
        view = Utils.findRequiredView(source, com.dordatia.operator.R.id.setting_button, "field 'mSettingButton' and method 'showSettingFragment'");
        target.mSettingButton = Utils.castView(view, com.dordatia.operator.R.id.setting_button, "field 'mSettingButton'", MyTextView.class);
        view7f090519 = view;
        // The setting button is wired the same way and moves the pager to page 1 through
        // showSettingFragment.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showSettingFragment();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        InverterSettingActivity target = this.target;
        // Clearing target first means a repeated call fails here instead of calling into views
        // that are already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolBar = null;
        target.mViewPager = null;
        target.mAppButton = null;
        target.mSettingButton = null;

        view7f090079.setOnClickListener(null);
        view7f090079 = null;
        view7f090519.setOnClickListener(null);
        view7f090519 = null;
    }
}
