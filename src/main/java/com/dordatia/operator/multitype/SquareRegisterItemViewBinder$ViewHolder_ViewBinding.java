/*
 * Fills the three view fields of a SquareRegisterItemViewBinder.ViewHolder and clears them again.
 * Each field is found by id in the source view and cast to its expected type. The holder is kept
 * as the target only until unbind, so a second unbind throws.
 */
package com.dordatia.operator.multitype;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

public class SquareRegisterItemViewBinder$ViewHolder_ViewBinding implements Unbinder {
  private SquareRegisterItemViewBinder.ViewHolder target;

  public SquareRegisterItemViewBinder$ViewHolder_ViewBinding(SquareRegisterItemViewBinder.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field if the id is missing from the
    // layout or the view there has a different type.
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", MyTextView.class);
    target.mTvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'mTvContent'", MyTextView.class);
    target.mLlRoot = Utils.findRequiredViewAsType(source, R.id.ll_root, "field 'mLlRoot'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SquareRegisterItemViewBinder.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTitle = null;
    target.mTvContent = null;
    target.mLlRoot = null;
  }
}
