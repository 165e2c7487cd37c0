/*
 * Finds the three views of FindPasswordFragment inside the given root and stores them in its
 * fields, and unbind sets those fields back to null. Each lookup throws if the id is missing or
 * the view has another type. The binding keeps a reference to the fragment until unbind is called.
 */
package com.dordatia.operator.ui.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.google.android.material.textfield.TextInputEditText;

public class FindPasswordFragment_ViewBinding implements Unbinder {
  private FindPasswordFragment target;

  @UiThread
  public FindPasswordFragment_ViewBinding(FindPasswordFragment target, View source) {
    this.target = target;

    target.mEtPhoneNumber = Utils.findRequiredViewAsType(source, R.id.et_phone_number, "field 'mEtPhoneNumber'", TextInputEditText.class);
    // This id comes from a different R class than the other two lookups.
    target.mBtnNext = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.btn_next, "field 'mBtnNext'", MyTextView.class);
    target.mBtnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'mBtnBack'", MyTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FindPasswordFragment target = this.target;
    // A second call to unbind fails here, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later call is caught by the check above.
    this.target = null;

    target.mEtPhoneNumber = null;
    target.mBtnNext = null;
    target.mBtnBack = null;
  }
}
