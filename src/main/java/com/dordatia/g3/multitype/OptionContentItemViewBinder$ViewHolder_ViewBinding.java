/*
 * Binds the three text views of an option row to the holder's fields when constructed and clears
 * them again in unbind. The constructor throws if source lacks any of the ids or a view has
 * another type, and unbind may run only once.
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
 * Binder of OptionContentItemViewBinder.ViewHolder (what butterknife-compiler would write); every view is required.
 */
public class OptionContentItemViewBinder$ViewHolder_ViewBinding implements Unbinder {
  private OptionContentItemViewBinder.ViewHolder target;

  public OptionContentItemViewBinder$ViewHolder_ViewBinding(OptionContentItemViewBinder.ViewHolder target, View source) {
    this.target = target;

    target.mTvKey = Utils.findRequiredViewAsType(source, R.id.tv_key, "field 'mTvKey'", MyTextView.class);
    target.mTvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'mTvValue'", MyTextView.class);
    target.mTvRightArrow = Utils.findRequiredViewAsType(source, R.id.tv_right_arrow, "field 'mTvRightArrow'", MyTextView.class);
  }

  @Override
  public void unbind() {
    OptionContentItemViewBinder.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a second unbind hits the check above and throws
    // instead of running again.
    this.target = null;

    target.mTvKey = null;
    target.mTvValue = null;
    target.mTvRightArrow = null;
  }
}
