/*
 * Binds the key text, arrow text and Switch of a switch option row to the holder's fields and
 * clears them in unbind. Each lookup throws if its id is missing from source or the view is of
 * another class, so the layout must hold all three.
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
 * Binder of OptionContentSwitchItemViewBinder.ViewHolder (what butterknife-compiler would write); every view is required.
 */
public class OptionContentSwitchItemViewBinder$ViewHolder_ViewBinding implements Unbinder {
  private OptionContentSwitchItemViewBinder.ViewHolder target;

  public OptionContentSwitchItemViewBinder$ViewHolder_ViewBinding(OptionContentSwitchItemViewBinder.ViewHolder target, View source) {
    this.target = target;

    target.mTvKey = Utils.findRequiredViewAsType(source, R.id.tv_key, "field 'mTvKey'", MyTextView.class);
    target.mTvRightArrow = Utils.findRequiredViewAsType(source, R.id.tv_right_arrow, "field 'mTvRightArrow'", MyTextView.class);
    // mSw is looked up as android.widget.Switch, so the sw view in the layout has to be a Switch
    // or a subclass of it.
    target.mSw = Utils.findRequiredViewAsType(source, R.id.sw, "field 'mSw'", Switch.class);
  }

  @Override
  public void unbind() {
    OptionContentSwitchItemViewBinder.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvKey = null;
    target.mTvRightArrow = null;
    target.mSw = null;
  }
}
