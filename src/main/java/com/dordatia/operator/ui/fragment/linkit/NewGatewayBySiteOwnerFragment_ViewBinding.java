/*
 * Binds the five view fields of NewGatewayBySiteOwnerFragment from an inflated view and clears
 * them again. The constructor looks up each id and fails if a view is missing or of the wrong
 * type; unbind nulls every field.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class NewGatewayBySiteOwnerFragment_ViewBinding implements Unbinder {
  private NewGatewayBySiteOwnerFragment target;

  public NewGatewayBySiteOwnerFragment_ViewBinding(NewGatewayBySiteOwnerFragment target,
      View source) {
    this.target = target;

    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    // toolbar and rv_list resolve from the googleMapChint R class, the rest from
    // com.dordatia.operator R. This matches the @BindView annotations.
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    // shadow_view is fetched as a plain View, so no type check applies to it.
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mRvList = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    target.mTvActive = Utils.findRequiredViewAsType(source, R.id.tv_active, "field 'mTvActive'", MyTextView.class);
  }

  @Override
  public void unbind() {
    NewGatewayBySiteOwnerFragment target = this.target;
    // A second unbind throws. The target is dropped before the fields are cleared, so each binder
    // unbinds only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mRvList = null;
    target.mTvActive = null;
  }
}
