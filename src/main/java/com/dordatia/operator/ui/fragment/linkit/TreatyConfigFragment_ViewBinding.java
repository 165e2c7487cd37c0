/*
 * Assigns TreatyConfigFragment's status view, RecyclerView and toolbar from the given source view
 * by id, and unbind sets those three fields back to null.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class TreatyConfigFragment_ViewBinding implements Unbinder {
  private TreatyConfigFragment target;

  public TreatyConfigFragment_ViewBinding(TreatyConfigFragment target, View source) {
    this.target = target;

    // Each required lookup throws when the id is absent or the view is not of the given class, and
    // the message names the field.
    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mRvList = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
  }

  @Override
  public void unbind() {
    TreatyConfigFragment target = this.target;
    // Clearing target first makes any repeated unbind throw instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mRvList = null;
    target.mToolbar = null;
  }
}
