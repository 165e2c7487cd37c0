/*
 * Connects NumberEditView to its inflated children. It finds the minus, number and plus views by
 * id and stores them in the widget's fields. Clicks on minus and plus are routed to doReduce and
 * doPlus through debouncing listeners. unbind reverses all of this and may run only once.
 */
package com.dordatia.operator.ui.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dordatia.operator.R;

public class NumberEditView_ViewBinding implements Unbinder {
  private NumberEditView target;

  /**
   * Kept so that unbind can detach the click listener from the minus view; view2131297332 does the
   * same for the plus view.
   */
  private View view2131297406;

  private View view2131297332;

  public NumberEditView_ViewBinding(NumberEditView target) {
    // The widget inflates its layout into itself, so it is both the target and the view tree that
    // is searched.
    this(target, target);
  }

  public NumberEditView_ViewBinding(final NumberEditView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.reduce_tv, "field 'mReduceTv' and method 'doReduce'");
    target.mReduceTv = Utils.castView(view, R.id.reduce_tv, "field 'mReduceTv'", MyTextView.class);
    view2131297406 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doReduce();
      }
    });
    target.mNumberEdit = Utils.findRequiredViewAsType(source, R.id.number_edit, "field 'mNumberEdit'", MyTextView.class);
    view = Utils.findRequiredView(source, R.id.plus_tv, "field 'mPlusTv' and method 'doPlus'");
    target.mPlusTv = Utils.castView(view, R.id.plus_tv, "field 'mPlusTv'", MyTextView.class);
    view2131297332 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doPlus();
      }
    });
  }

  @Override
  public void unbind() {
    NumberEditView target = this.target;
    // A second unbind fails here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mReduceTv = null;
    target.mNumberEdit = null;
    target.mPlusTv = null;

    view2131297406.setOnClickListener(null);
    view2131297406 = null;
    view2131297332.setOnClickListener(null);
    view2131297332 = null;
  }
}
