/*
 * Fills LcdLessMainFragment's view fields from its inflated layout in one pass and nulls all of
 * them on unbind. Besides the status view, toolbar and shadow, it binds value and tag text views,
 * an icon, a tab layout with its view pager, and four linear layouts. No listeners are attached
 * here, so unbind only has to drop references. The constructor fails fast on any missing or
 * mistyped view, and each binding can be unbound once.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.google.android.material.tabs.TabLayout;

public class LcdLessMainFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind sets it to null, which is how a repeated unbind is detected.
   */
  private LcdLessMainFragment target;

  public LcdLessMainFragment_ViewBinding(LcdLessMainFragment target, View source) {
    this.target = target;

    // Every lookup is required and typed. The first ID missing from source, or the first view
    // whose class does not match, throws IllegalStateException with the quoted field text. Fields
    // bound before it keep their values.
    target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    // Kept as an untyped View, so any view class under this ID is accepted.
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mToolbarTopLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_top_layout, "field 'mToolbarTopLayout'", LinearLayout.class);
    target.mTvCurrent = Utils.findRequiredViewAsType(source, R.id.tv_current, "field 'mTvCurrent'", MyTextView.class);
    target.mInverterTotalKwh = Utils.findRequiredViewAsType(source, R.id.inverter_total_kwh, "field 'mInverterTotalKwh'", MyTextView.class);
    target.mTvRuntime = Utils.findRequiredViewAsType(source, R.id.tv_runtime, "field 'mTvRuntime'", MyTextView.class);
    target.mTvToday = Utils.findRequiredViewAsType(source, R.id.tv_today, "field 'mTvToday'", MyTextView.class);
    target.mDeviceInfoTv = Utils.findRequiredViewAsType(source, R.id.device_info_tv, "field 'mDeviceInfoTv'", MyTextView.class);
    // The only ImageView in this binding. The layout must declare an ImageView, or a subclass,
    // under img_icon.
    target.mImgIcon = Utils.findRequiredViewAsType(source, R.id.img_icon, "field 'mImgIcon'", ImageView.class);
    target.mTvMode = Utils.findRequiredViewAsType(source, R.id.tv_mode, "field 'mTvMode'", MyTextView.class);
    target.mTvSn = Utils.findRequiredViewAsType(source, R.id.tv_sn, "field 'mTvSn'", MyTextView.class);
    // The tab layout and view pager are only fetched here. Linking them to each other and
    // supplying pages is left to the fragment.
    target.mTabLayout = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.tabLayout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mLlChart = Utils.findRequiredViewAsType(source, R.id.ll_chart, "field 'mLlChart'", LinearLayout.class);
    target.mLlSettings = Utils.findRequiredViewAsType(source, R.id.ll_settings, "field 'mLlSettings'", LinearLayout.class);
    target.mLlHistory = Utils.findRequiredViewAsType(source, R.id.ll_history, "field 'mLlHistory'", LinearLayout.class);
    target.mLlSwitch = Utils.findRequiredViewAsType(source, R.id.ll_switch, "field 'mLlSwitch'", LinearLayout.class);
    target.mCurrentTagTv = Utils.findRequiredViewAsType(source, R.id.current_tag_tv, "field 'mCurrentTagTv'", MyTextView.class);
    target.mTotalTagTv = Utils.findRequiredViewAsType(source, R.id.total_tag_tv, "field 'mTotalTagTv'", MyTextView.class);
    target.mTodayTagTv = Utils.findRequiredViewAsType(source, R.id.today_tag_tv, "field 'mTodayTagTv'", MyTextView.class);
  }

  @Override
  public void unbind() {
    LcdLessMainFragment target = this.target;
    // Copying the field to a local lets it be cleared before the fragment's references are
    // released. A later call sees null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these assignments every bound field on the fragment is null. Code that runs after
    // unbind, such as a late callback, has to check for null before touching a view.
    target.mStatusView = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mToolbarTopLayout = null;
    target.mTvCurrent = null;
    target.mInverterTotalKwh = null;
    target.mTvRuntime = null;
    target.mTvToday = null;
    target.mDeviceInfoTv = null;
    target.mImgIcon = null;
    target.mTvMode = null;
    target.mTvSn = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mLlChart = null;
    target.mLlSettings = null;
    target.mLlHistory = null;
    target.mLlSwitch = null;
    target.mCurrentTagTv = null;
    target.mTotalTagTv = null;
    target.mTodayTagTv = null;
  }
}
