package com.dordatia.operator.ui.fragment.ble;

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
 * Binds InverterSettingFragment's toolbar, pager and three buttons (its @BindView fields had no
 * binding; the same as LinkitInverterSettingFragment_ViewBinding). Each button calls a fragment
 * method through a DebouncingOnClickListener, which suppresses rapid repeat clicks.
 */
public class InverterSettingFragment_ViewBinding implements Unbinder {
    private InverterSettingFragment target;

    /**
     * Button views are held so unbind can remove their click listeners.
     */
    private View view7f090079;

    private View view7f0902b4;

    private View view7f090519;

    @UiThread
    public InverterSettingFragment_ViewBinding(final InverterSettingFragment target, View source) {
        this.target = target;

        View view;
        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", MyToolBar.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
        // A missing id throws here, and castView throws if the view is not a MyTextView.
        view = Utils.findRequiredView(source, com.dordatia.operator.R.id.app_button, "field 'mAppButton' and method 'showAppOperatorFragment'");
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
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showSettingFragment();
            }
        });
        view = Utils.findRequiredView(source, com.dordatia.operator.R.id.info_button, "field 'mInfoButton' and method 'showinfoFragment'");
        target.mInfoButton = Utils.castView(view, com.dordatia.operator.R.id.info_button, "field 'mInfoButton'", MyTextView.class);
        view7f0902b4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showinfoFragment();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        InverterSettingFragment target = this.target;
        // A second unbind throws instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolBar = null;
        target.mViewPager = null;
        target.mAppButton = null;
        target.mSettingButton = null;
        target.mInfoButton = null;

        // Detaching the listeners stops the buttons from calling into the fragment after unbind.
        view7f090079.setOnClickListener(null);
        view7f090079 = null;
        view7f090519.setOnClickListener(null);
        view7f090519 = null;
        view7f0902b4.setOnClickListener(null);
        view7f0902b4 = null;
    }
}
