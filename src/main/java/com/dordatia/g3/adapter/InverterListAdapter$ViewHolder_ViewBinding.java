/*
 * Looks up the nine text views of an inverter list row by id and stores them in the holder's
 * fields, then sets those fields back to null in unbind. The constructor fills the holder and
 * keeps a reference to it. unbind clears that reference, so unbind works only once: a second call
 * finds the reference gone and throws IllegalStateException.
 */
package com.dordatia.g3.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

/**
 * Binder of InverterListAdapter.ViewHolder (what butterknife-compiler would write); every view is
 * required.
 */
public class InverterListAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder that receives the views; unbind sets this to null, which is how a repeated unbind is
   * detected.
   */
  private InverterListAdapter.ViewHolder target;

  public InverterListAdapter$ViewHolder_ViewBinding(InverterListAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an exception that names the field (the third argument) if the id is
    // missing from the row or the view is not a MyTextView.
    target.mModel = Utils.findRequiredViewAsType(source, R.id.inverter_model, "field 'mModel'", MyTextView.class);
    target.mSN = Utils.findRequiredViewAsType(source, R.id.inverter_sn, "field 'mSN'", MyTextView.class);
    target.mOnline = Utils.findRequiredViewAsType(source, R.id.inverter_online, "field 'mOnline'", MyTextView.class);
    target.mPv1Voltage = Utils.findRequiredViewAsType(source, R.id.tv_pv1_voltage, "field 'mPv1Voltage'", MyTextView.class);
    target.mPv1Current = Utils.findRequiredViewAsType(source, R.id.tv_pv1_current, "field 'mPv1Current'", MyTextView.class);
    target.mPac = Utils.findRequiredViewAsType(source, R.id.tv_pac, "field 'mPac'", MyTextView.class);
    target.mPF = Utils.findRequiredViewAsType(source, R.id.tv_pf, "field 'mPF'", MyTextView.class);
    target.mToday = Utils.findRequiredViewAsType(source, R.id.tv_today, "field 'mToday'", MyTextView.class);
    target.mRuntime = Utils.findRequiredViewAsType(source, R.id.tv_runtime, "field 'mRuntime'", MyTextView.class);
  }

  @Override
  public void unbind() {
    // Copied to a local so the field can be cleared first while the holder's view fields are still
    // reachable for nulling.
    InverterListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mModel = null;
    target.mSN = null;
    target.mOnline = null;
    target.mPv1Voltage = null;
    target.mPv1Current = null;
    target.mPac = null;
    target.mPF = null;
    target.mToday = null;
    target.mRuntime = null;
  }
}
