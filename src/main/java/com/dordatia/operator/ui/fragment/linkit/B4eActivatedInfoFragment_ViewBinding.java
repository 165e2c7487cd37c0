/*
 * Binds each view field of the status fragment to the view with the matching ID in the inflated
 * layout, and nulls those fields again on unbind.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class B4eActivatedInfoFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks this binding as cleared.
   */
  private B4eActivatedInfoFragment target;

  public B4eActivatedInfoFragment_ViewBinding(B4eActivatedInfoFragment target, View source) {
    this.target = target;

    // Every lookup is required: Utils.findRequiredViewAsType throws if the ID is missing or the
    // view has another type, so the layout must contain all eleven views.
    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mMqttLastUploadTimeTv = Utils.findRequiredViewAsType(source, R.id.mqtt_last_upload_time_tv, "field 'mMqttLastUploadTimeTv'", MyTextView.class);
    target.mMqttStatusTv = Utils.findRequiredViewAsType(source, R.id.mqtt_status_tv, "field 'mMqttStatusTv'", MyTextView.class);
    target.mSiteNameTv = Utils.findRequiredViewAsType(source, R.id.site_name_tv, "field 'mSiteNameTv'", MyTextView.class);
    target.mSunsLastUploadTimeTv = Utils.findRequiredViewAsType(source, R.id.suns_last_upload_time_tv, "field 'mSunsLastUploadTimeTv'", MyTextView.class);
    target.mSunsStatusTv = Utils.findRequiredViewAsType(source, R.id.suns_status_tv, "field 'mSunsStatusTv'", MyTextView.class);
    target.mSunsUrlTv = Utils.findRequiredViewAsType(source, R.id.suns_url_tv, "field 'mSunsUrlTv'", MyTextView.class);
    target.mModbusRangeTv = Utils.findRequiredViewAsType(source, R.id.modbus_range_tv, "field 'mModbusRangeTv'", MyTextView.class);
    target.mInverterListView = Utils.findRequiredViewAsType(source, R.id.inverter_list_view, "field 'mInverterListView'", ListView.class);
  }

  @Override
  public void unbind() {
    B4eActivatedInfoFragment target = this.target;
    // A second unbind throws because target was nulled by the first; the fragment's onDestroyView
    // calls it once per view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mMqttLastUploadTimeTv = null;
    target.mMqttStatusTv = null;
    target.mSiteNameTv = null;
    target.mSunsLastUploadTimeTv = null;
    target.mSunsStatusTv = null;
    target.mSunsUrlTv = null;
    target.mModbusRangeTv = null;
    target.mInverterListView = null;
  }
}
