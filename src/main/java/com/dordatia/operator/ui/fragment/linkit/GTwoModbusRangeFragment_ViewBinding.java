/*
 * Binds GTwoModbusRangeFragment's views the ButterKnife way and wires its save action. The
 * constructor stores the required views in the fragment's fields and attaches a debounced click
 * listener to the toolbar's right icon that calls target.doSave(). unbind nulls the fields,
 * removes that listener and drops the icon reference, so neither the fragment nor the listener
 * stays linked to the view. A second unbind throws.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class GTwoModbusRangeFragment_ViewBinding implements Unbinder {
  private GTwoModbusRangeFragment target;

  /**
   * Kept so unbind can detach the click listener it set.
   */
  private View rightIconView;

  public GTwoModbusRangeFragment_ViewBinding(final GTwoModbusRangeFragment target, View source) {
    this.target = target;

    target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mToolbarTopLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_top_layout, "field 'mToolbarTopLayout'", LinearLayout.class);
    target.mRvList = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    rightIconView = Utils.findRequiredView(source, R.id.tv_right_icon, "method 'doSave'");
    // DebouncingOnClickListener ignores rapid repeat taps, so a double tap should not run doSave
    // twice.
    rightIconView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doSave();
      }
    });
  }

  @Override
  public void unbind() {
    GTwoModbusRangeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStatusView = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mToolbarTopLayout = null;
    target.mRvList = null;

    // Removing the listener breaks its link to the fragment captured in the constructor, so the
    // view no longer holds the fragment.
    rightIconView.setOnClickListener(null);
    rightIconView = null;
  }
}
