/*
 * Connects B4eReadRegisterFragment to its inflated layout. The constructor looks up eight views by
 * id in the given root and stores them in the fragment's fields, and unbind clears those fields
 * again. A binding can be released only once.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

public class B4eReadRegisterFragment_ViewBinding implements Unbinder {
  private B4eReadRegisterFragment target;

  /**
   * Each lookup requires the view to exist with the stated type. The quoted field name labels the
   * error raised when it does not.
   */
  public B4eReadRegisterFragment_ViewBinding(B4eReadRegisterFragment target, View source) {
    this.target = target;

    target.mCloseReadLayoutTv = Utils.findRequiredViewAsType(source, R.id.close_read_layout_tv, "field 'mCloseReadLayoutTv'", MyTextView.class);
    target.mTvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'mTvType'", MyTextView.class);
    target.mLlType = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.ll_type, "field 'mLlType'", LinearLayout.class);
    target.mMyTextView2 = Utils.findRequiredViewAsType(source, R.id.myTextView2, "field 'mMyTextView2'", MyTextView.class);
    target.mEtAddress = Utils.findRequiredViewAsType(source, R.id.et_address, "field 'mEtAddress'", EditText.class);
    target.mEtCount = Utils.findRequiredViewAsType(source, R.id.et_count, "field 'mEtCount'", EditText.class);
    target.mTvSend = Utils.findRequiredViewAsType(source, R.id.tv_send, "field 'mTvSend'", MyTextView.class);
    target.mClickTv = Utils.findRequiredViewAsType(source, R.id.click_tv, "field 'mClickTv'", MyTextView.class);
  }

  @Override
  public void unbind() {
    B4eReadRegisterFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCloseReadLayoutTv = null;
    target.mTvType = null;
    target.mLlType = null;
    target.mMyTextView2 = null;
    target.mEtAddress = null;
    target.mEtCount = null;
    target.mTvSend = null;
    target.mClickTv = null;
  }
}
