/*
 * Binds the detail fragment's annotated view fields. The constructor looks up each view by id in
 * the inflated layout and assigns it to the matching field, and unbind sets all those fields back
 * to null. ButterKnife's findRequired helpers throw when a view is missing or has the wrong type,
 * so the layout must contain every id listed here.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class B4eModbusDetailFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only from construction until the first unbind call.
   */
  private B4eModbusDetailFragment target;

  public B4eModbusDetailFragment_ViewBinding(B4eModbusDetailFragment target, View source) {
    this.target = target;

    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mTvInvMode = Utils.findRequiredViewAsType(source, R.id.tv_inv_mode, "field 'mTvInvMode'", MyTextView.class);
    target.mTvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'mTvContent'", MyTextView.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'mScrollView'", ScrollView.class);
    target.mTvCopy = Utils.findRequiredViewAsType(source, R.id.tv_copy, "field 'mTvCopy'", MyTextView.class);
    target.mTvClear = Utils.findRequiredViewAsType(source, R.id.tv_clear, "field 'mTvClear'", MyTextView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    // The shadow view is bound as a plain View, so no type cast is checked.
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mReadTagTv = Utils.findRequiredViewAsType(source, R.id.read_tag_tv, "field 'mReadTagTv'", MyTextView.class);
    target.mControlLayout = Utils.findRequiredViewAsType(source, R.id.control_layout, "field 'mControlLayout'", RelativeLayout.class);
    target.mWriteTagTv = Utils.findRequiredViewAsType(source, R.id.write_tag_tv, "field 'mWriteTagTv'", MyTextView.class);
  }

  @Override
  public void unbind() {
    B4eModbusDetailFragment target = this.target;
    // A second unbind throws, because target is cleared here before the fields are reset.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mTvInvMode = null;
    target.mTvContent = null;
    target.mScrollView = null;
    target.mTvCopy = null;
    target.mTvClear = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mReadTagTv = null;
    target.mControlLayout = null;
    target.mWriteTagTv = null;
  }
}
