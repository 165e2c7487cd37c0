/*
 * Binds B4eFragment's four view fields to their IDs in the layout and nulls them on unbind. A
 * missing or wrongly typed view throws at bind time.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class B4eFragment_ViewBinding implements Unbinder {
  private B4eFragment target;

  public B4eFragment_ViewBinding(B4eFragment target, View source) {
    this.target = target;

    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mTvBack = Utils.findRequiredViewAsType(source, R.id.tv_back, "field 'mTvBack'", MyTextView.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", MyTextView.class);
    target.mRvList = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    B4eFragment target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mTvBack = null;
    target.mTvTitle = null;
    target.mRvList = null;
  }
}
