/*
 * Looks up the eight views LcdLessInitialFragment uses from its inflated layout and stores them in
 * the fragment's fields. unbind clears those fields again. Each lookup is required, so a missing
 * ID or a view of the wrong class throws at once, and the message names the field. An instance can
 * be unbound only once.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class LcdLessInitialFragment_ViewBinding implements Unbinder {
  /**
   * Holds the bound fragment until unbind. Null afterwards marks this binding as spent.
   */
  private LcdLessInitialFragment target;

  public LcdLessInitialFragment_ViewBinding(LcdLessInitialFragment target, View source) {
    this.target = target;

    // If the ID is absent from source, or the found view is not of the given class, an
    // IllegalStateException is thrown. Fields assigned on earlier lines stay set.
    target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    // Stored as a plain View, so no class check is made for this ID.
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mToolbarTopLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_top_layout, "field 'mToolbarTopLayout'", LinearLayout.class);
    target.mTvNext = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.tv_next, "field 'mTvNext'", MyTextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mTvCancel = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.tv_cancel, "field 'mTvCancel'", MyTextView.class);
    target.mLlBottom = Utils.findRequiredViewAsType(source, R.id.ll_bottom, "field 'mLlBottom'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    LcdLessInitialFragment target = this.target;
    // A second unbind finds the field already null and throws instead of quietly repeating the
    // work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every reference lets the view tree be collected while the fragment object lives on.
    // The fragment must not use these fields until it is bound again.
    target.mStatusView = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mToolbarTopLayout = null;
    target.mTvNext = null;
    target.mRecyclerView = null;
    target.mTvCancel = null;
    target.mLlBottom = null;
  }
}
