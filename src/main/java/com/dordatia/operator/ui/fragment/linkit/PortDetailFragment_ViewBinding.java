/*
 * Puts the toolbar, list and status view of PortDetailFragment into its fields in one pass in the
 * constructor, and clears them in unbind. The fragment can use these fields only between the two
 * calls. unbind drops the stored target before nulling the fields, so calling it twice throws
 * IllegalStateException.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.zeninfor.operator.googleMapChint.R;

/**
 * Here R is the googleMapChint class, so view_status is qualified with com.dordatia.operator.R.
 * Each lookup throws if its view is missing.
 */
public class PortDetailFragment_ViewBinding implements Unbinder {
  private PortDetailFragment target;

  public PortDetailFragment_ViewBinding(PortDetailFragment target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mRvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    target.mViewStatus = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
  }

  @Override
  public void unbind() {
    PortDetailFragment target = this.target;
    // A null target means unbind has already run. The second call stops here and touches no
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mRvList = null;
    target.mViewStatus = null;
  }
}
