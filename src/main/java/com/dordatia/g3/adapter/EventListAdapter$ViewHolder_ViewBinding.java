/*
 * Binds the six TextViews of an event row into an EventListAdapter.ViewHolder by id and clears
 * them on unbind; ButterKnife.bind in the holder's constructor runs it.
 */
package com.dordatia.g3.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;

public class EventListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private EventListAdapter.ViewHolder target;

  public EventListAdapter$ViewHolder_ViewBinding(EventListAdapter.ViewHolder target, View source) {
    this.target = target;

    // Throws IllegalStateException when the row lacks an id or the view is not a TextView, so a
    // layout mismatch fails at bind time.
    target.errorTypeTv = Utils.findRequiredViewAsType(source, R.id.errorTypeTv, "field 'errorTypeTv'", TextView.class);
    target.descriptionTv = Utils.findRequiredViewAsType(source, R.id.descriptionTv, "field 'descriptionTv'", TextView.class);
    target.gatewayIdTv = Utils.findRequiredViewAsType(source, R.id.gatewayIdTv, "field 'gatewayIdTv'", TextView.class);
    target.modbusIdTv = Utils.findRequiredViewAsType(source, R.id.modbusIdTv, "field 'modbusIdTv'", TextView.class);
    target.timeTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.timeTv, "field 'timeTv'", TextView.class);
    target.contentValueTv = Utils.findRequiredViewAsType(source, R.id.contentValueTv, "field 'contentValueTv'", TextView.class);
  }

  @Override
  public void unbind() {
    EventListAdapter.ViewHolder target = this.target;
    // A second unbind throws; nulling the fields releases the row's views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorTypeTv = null;
    target.descriptionTv = null;
    target.gatewayIdTv = null;
    target.modbusIdTv = null;
    target.timeTv = null;
    target.contentValueTv = null;
  }
}
