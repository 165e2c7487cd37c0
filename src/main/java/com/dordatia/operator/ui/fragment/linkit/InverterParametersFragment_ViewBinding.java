/*
 * Assigns the shadow view, XRefreshView, toolbar and RecyclerView fields of
 * InverterParametersFragment from the inflated layout, and clears them in unbind.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.andview.refreshview.XRefreshView;
import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;

public class InverterParametersFragment_ViewBinding implements Unbinder {
  private InverterParametersFragment target;

  public InverterParametersFragment_ViewBinding(InverterParametersFragment target, View source) {
    this.target = target;

    // The ids come from two R classes; findRequiredView throws IllegalStateException when an id is
    // missing from the layout.
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'", XRefreshView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mRvList = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    InverterParametersFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each bound field is set to null so the fragment stops holding views from the released
    // layout.
    target.mShadowView = null;
    target.mSwipeRefreshLayout = null;
    target.mToolbar = null;
    target.mRvList = null;
  }
}
