/*
 * Connects LcdlessChartFragment to sixteen views of its layout and releases them on unbind. The
 * views are a WVJBWebView, a horizontal scroll view, a swipe-to-refresh container and a set of
 * value, unit and period text views. Every lookup is required and typed, so the layout must
 * contain each ID with a compatible class before construction. No click handlers are attached
 * here, so unbind only nulls fields.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.webview.WVJBWebView;

public class LcdlessChartFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the single allowed unbind.
   */
  private LcdlessChartFragment target;

  public LcdlessChartFragment_ViewBinding(LcdlessChartFragment target, View source) {
    this.target = target;

    // Any missing ID or mismatched class throws IllegalStateException. Lookups already done keep
    // their fields assigned.
    target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mToolbarTopLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_top_layout, "field 'mToolbarTopLayout'", LinearLayout.class);
    target.mTvCurrent = Utils.findRequiredViewAsType(source, R.id.tv_current, "field 'mTvCurrent'", MyTextView.class);
    target.mTvToday = Utils.findRequiredViewAsType(source, R.id.tv_today, "field 'mTvToday'", MyTextView.class);
    target.mTvTotal = Utils.findRequiredViewAsType(source, R.id.tv_total, "field 'mTvTotal'", MyTextView.class);
    // Cast to WVJBWebView, so the layout must declare this class or a subclass under
    // self_web_view. A plain WebView there would fail the cast.
    target.mSelfWebView = Utils.findRequiredViewAsType(source, R.id.self_web_view, "field 'mSelfWebView'", WVJBWebView.class);
    // Typed as HorizontalScrollView. A vertical ScrollView under the scrollView ID would fail the
    // cast.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'mScrollView'", HorizontalScrollView.class);
    // The day, month and year text views are only bound here. Attaching click handling to them is
    // left to the fragment.
    target.mTvDay = Utils.findRequiredViewAsType(source, R.id.tv_day, "field 'mTvDay'", MyTextView.class);
    target.mTvMonth = Utils.findRequiredViewAsType(source, R.id.tv_month, "field 'mTvMonth'", MyTextView.class);
    target.mTvYear = Utils.findRequiredViewAsType(source, R.id.tv_year, "field 'mTvYear'", MyTextView.class);
    target.mTodayUnitTv = Utils.findRequiredViewAsType(source, R.id.today_unit_tv, "field 'mTodayUnitTv'", MyTextView.class);
    target.mTotalUnitTv = Utils.findRequiredViewAsType(source, R.id.total_unit_tv, "field 'mTotalUnitTv'", MyTextView.class);
    target.mCurrentUnitTv = Utils.findRequiredViewAsType(source, R.id.current_unit_tv, "field 'mCurrentUnitTv'", MyTextView.class);
    // The refresh container is looked up from the same source as the views inside it. Each lookup
    // is independent, so the order of these lines does not affect the result.
    target.swipeRefresh = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.swipeRefresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    LcdlessChartFragment target = this.target;
    // Guards against a double unbind, which would otherwise null the fields of a fragment that may
    // have been bound again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // No listeners were set in the constructor, so clearing the sixteen fields is all the teardown
    // needed.
    target.mStatusView = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mToolbarTopLayout = null;
    target.mTvCurrent = null;
    target.mTvToday = null;
    target.mTvTotal = null;
    target.mSelfWebView = null;
    target.mScrollView = null;
    target.mTvDay = null;
    target.mTvMonth = null;
    target.mTvYear = null;
    target.mTodayUnitTv = null;
    target.mTotalUnitTv = null;
    target.mCurrentUnitTv = null;
    target.swipeRefresh = null;
  }
}
