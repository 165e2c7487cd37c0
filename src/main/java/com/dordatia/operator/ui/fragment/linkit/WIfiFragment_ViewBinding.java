/*
 * Fills WIfiFragment's status view and four MyTextView fields from the source view by id, and
 * unbind sets all five back to null.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class WIfiFragment_ViewBinding implements Unbinder {
  private WIfiFragment target;

  public WIfiFragment_ViewBinding(WIfiFragment target, View source) {
    this.target = target;

    // Each required lookup throws when the id is absent or the view has a different class, and the
    // quoted text names the field in the message.
    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mBtnWifi = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.btn_wifi, "field 'mBtnWifi'", MyTextView.class);
    target.mBtnNext = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.btn_next, "field 'mBtnNext'", MyTextView.class);
    target.mCurrentWifi = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.current_wifi, "field 'mCurrentWifi'", MyTextView.class);
    target.passwordTipsTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.passwordTipsTv, "field 'passwordTipsTv'", MyTextView.class);
  }

  @Override
  public void unbind() {
    WIfiFragment target = this.target;
    // The null check plus clearing target below means unbind works exactly once, and any later
    // call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to views of a layout that is being
    // destroyed.
    target.mViewStatus = null;
    target.mBtnWifi = null;
    target.mBtnNext = null;
    target.mCurrentWifi = null;
    target.passwordTipsTv = null;
  }
}
