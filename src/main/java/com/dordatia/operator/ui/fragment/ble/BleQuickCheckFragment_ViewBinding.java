/*
 * Finds the toolbar and the expandable list view of BleQuickCheckFragment inside the given root
 * and stores them in its fields, and unbind sets both back to null. Each lookup throws if the id
 * is missing from the layout or the view has another type.
 */
package com.dordatia.operator.ui.fragment.ble;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.ui.widget.LevitateHeaderExpandListView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.zeninfor.operator.googleMapChint.R;

public class BleQuickCheckFragment_ViewBinding implements Unbinder {
  private BleQuickCheckFragment target;

  @UiThread
  public BleQuickCheckFragment_ViewBinding(BleQuickCheckFragment target, View source) {
    this.target = target;

    target.myToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'myToolBar'", MyToolBar.class);
    target.mRvList = Utils.findRequiredViewAsType(source, R.id.expand_list_view, "field 'mRvList'", LevitateHeaderExpandListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BleQuickCheckFragment target = this.target;
    // Calling unbind a second time throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields are reset, so repeated calls are caught by the check
    // above.
    this.target = null;

    target.myToolBar = null;
    target.mRvList = null;
  }
}
