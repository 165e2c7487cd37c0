/*
 * Binds the title, right text and right arrow views of a selectable row to the holder and releases
 * them in unbind; a missing id or a wrong view class makes the constructor throw.
 */
package com.dordatia.g3.multitype;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

/**
 * Binder of SelectedableTextViewViewBinder.ViewHolder (what butterknife-compiler would write); every view is required.
 */
public class SelectedableTextViewViewBinder$ViewHolder_ViewBinding implements Unbinder {
  private SelectedableTextViewViewBinder.ViewHolder target;

  public SelectedableTextViewViewBinder$ViewHolder_ViewBinding(SelectedableTextViewViewBinder.ViewHolder target, View source) {
    this.target = target;

    // mTvTitle is looked up as a plain TextView, while the two right-side views must be
    // MyTextView.
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    target.mTvRight = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'mTvRight'", MyTextView.class);
    target.mTvRightArrow = Utils.findRequiredViewAsType(source, R.id.tv_right_arrow, "field 'mTvRightArrow'", MyTextView.class);
  }

  @Override
  public void unbind() {
    SelectedableTextViewViewBinder.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw IllegalStateException.
    this.target = null;

    target.mTvTitle = null;
    target.mTvRight = null;
    target.mTvRightArrow = null;
  }
}
