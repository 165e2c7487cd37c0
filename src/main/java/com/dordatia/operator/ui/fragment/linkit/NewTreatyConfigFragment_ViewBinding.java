/*
 * Puts the status view, the list and the toolbar of NewTreatyConfigFragment into its fields from
 * an inflated root view, and nulls them in unbind. The ids come from both R classes, so each id is
 * referenced through the class that declares it. Each lookup throws if its view is missing or has
 * another type.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class NewTreatyConfigFragment_ViewBinding implements Unbinder {
  private NewTreatyConfigFragment target;

  public NewTreatyConfigFragment_ViewBinding(NewTreatyConfigFragment target, View source) {
    this.target = target;

    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mRvList = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
  }

  @Override
  public void unbind() {
    NewTreatyConfigFragment target = this.target;
    // A second unbind finds the target already cleared and throws, instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mRvList = null;
    target.mToolbar = null;
  }
}
