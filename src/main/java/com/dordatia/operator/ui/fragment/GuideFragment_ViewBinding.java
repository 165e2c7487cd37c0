/*
 * Finds the icon, the description text and the next button of GuideFragment inside the given root
 * and stores them in its fields, and unbind sets them back to null. Each lookup throws if the id
 * is missing or the view has another type.
 */
package com.dordatia.operator.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

public class GuideFragment_ViewBinding implements Unbinder {
  private GuideFragment target;

  @UiThread
  public GuideFragment_ViewBinding(GuideFragment target, View source) {
    this.target = target;

    target.gatewayIcon = Utils.findRequiredViewAsType(source, R.id.gateway_icon, "field 'gatewayIcon'", ImageView.class);
    target.myTextView = Utils.findRequiredViewAsType(source, R.id.tv_toinstall_des, "field 'myTextView'", MyTextView.class);
    // The button id comes from a different R class than the other two lookups.
    target.mNextBtn = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.btn_next, "field 'mNextBtn'", MyTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GuideFragment target = this.target;
    // A second unbind fails here because target was already cleared; clearing it first is what
    // makes this check work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gatewayIcon = null;
    target.myTextView = null;
    target.mNextBtn = null;
  }
}
