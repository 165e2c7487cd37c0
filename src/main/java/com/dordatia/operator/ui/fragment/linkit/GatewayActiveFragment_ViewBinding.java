/*
 * Assigns GatewayActiveFragment's four @BindView fields from the inflated layout and sets them
 * back to null in unbind.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class GatewayActiveFragment_ViewBinding implements Unbinder {
  private GatewayActiveFragment target;

  public GatewayActiveFragment_ViewBinding(GatewayActiveFragment target, View source) {
    this.target = target;

    // The ids come from two R classes, matching the fragment's annotations; findRequiredView
    // throws IllegalStateException if an id is missing from the layout.
    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mRvList = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GatewayActiveFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls each bound field so the fragment no longer holds the old views.
    target.mViewStatus = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mRvList = null;
  }
}
