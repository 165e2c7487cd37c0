/*
 * Fills the view fields of NewGatewayFragment from the inflated layout and clears them again. The
 * constructor looks up each view as required, so a missing view, or one of another type, fails at
 * bind time. unbind nulls every field and drops the target.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

/**
 * Binds the views of NewGatewayFragment (fragment_new_gateway); its clicks are set in code.
 */
public class NewGatewayFragment_ViewBinding implements Unbinder {
  private NewGatewayFragment target;

  public NewGatewayFragment_ViewBinding(NewGatewayFragment target, View source) {
    this.target = target;

    target.mViewStatus = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mShadowView = Utils.findRequiredView(source, com.dordatia.operator.R.id.shadow_view, "field 'mShadowView'");
    target.mRvList = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    target.mTvActive = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.tv_active, "field 'mTvActive'", MyTextView.class);
  }

  @Override
  public void unbind() {
    NewGatewayFragment target = this.target;
    // A second unbind throws IllegalStateException, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mRvList = null;
    target.mTvActive = null;
  }
}
