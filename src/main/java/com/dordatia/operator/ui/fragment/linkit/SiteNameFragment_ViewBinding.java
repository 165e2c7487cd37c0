/*
 * Connects SiteNameFragment's five annotated view fields to views in its inflated layout and
 * clears them again. The constructor is reached through ButterKnife.bind in onCreateView. It looks
 * up each id in source and fails, naming the quoted field, when a view is missing or of the wrong
 * class. unbind, called from onDestroyView, nulls those fields and the target.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class SiteNameFragment_ViewBinding implements Unbinder {
  private SiteNameFragment target;

  public SiteNameFragment_ViewBinding(SiteNameFragment target, View source) {
    this.target = target;

    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mEtContent = Utils.findRequiredViewAsType(source, R.id.et_content, "field 'mEtContent'", EditText.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SiteNameFragment target = this.target;
    // Because target is cleared below, a second unbind finds it null and throws, so each binding
    // can be released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mEtContent = null;
    target.mRecyclerView = null;
  }
}
