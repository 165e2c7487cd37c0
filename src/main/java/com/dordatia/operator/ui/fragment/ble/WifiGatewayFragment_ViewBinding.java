/*
 * Binds WifiGatewayFragment's views to its fields and sends clicks on seven views to the
 * fragment's handler methods, then undoes all of it in unbind. The constructor looks up each view
 * in the source layout and casts it into the matching fragment field. For each clickable view it
 * also keeps a private reference and installs a debouncing listener that calls the fragment
 * method. unbind must run after the constructor: it clears the fragment fields, detaches every
 * listener and drops the kept references, and a second call throws.
 */
package com.dordatia.operator.ui.fragment.ble;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;

/**
 * Implements Unbinder so the fragment can release all of these bindings with one unbind call.
 */
public class WifiGatewayFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled; unbind sets it to null, and that null also marks the
   * bindings as already cleared.
   */
  private WifiGatewayFragment target;

  /**
   * Each of these seven view fields keeps one clicked view so unbind can remove its listener; the
   * fragment's own fields for the same views are cleared separately.
   */
  private View view7f0a02e7;

  private View view7f0a05d0;

  private View view7f0a04b1;

  private View view7f0a0078;

  private View view7f0a05ae;

  private View view7f0a0443;

  private View view7f0a0a26;

  /**
   * findRequiredView fails with the given description when the id is absent from source, so every
   * listed view must exist in the layout; castView then checks the found view against the field's
   * type.
   */
  public WifiGatewayFragment_ViewBinding(final WifiGatewayFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.change_ble_name, "field 'mChangeBleName' and method 'changeBleName'");
    target.mChangeBleName = Utils.castView(view, R.id.change_ble_name, "field 'mChangeBleName'", LinearLayout.class);
    view7f0a02e7 = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before it re-enables itself, so a
    // rapid series of taps reaches changeBleName once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeBleName();
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_status, "field 'mWifiStatus' and method 'configRouter'");
    target.mWifiStatus = Utils.castView(view, R.id.wifi_status, "field 'mWifiStatus'", LinearLayout.class);
    view7f0a05d0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.configRouter();
      }
    });
    view = Utils.findRequiredView(source, R.id.inverter_settings, "field 'mInverterSettings' and method 'inverterSetting'");
    target.mInverterSettings = Utils.castView(view, R.id.inverter_settings, "field 'mInverterSettings'", LinearLayout.class);
    view7f0a04b1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inverterSetting();
      }
    });
    view = Utils.findRequiredView(source, R.id.advance_settings, "field 'mAdvancedSettings' and method 'advanceSettings'");
    target.mAdvancedSettings = Utils.castView(view, R.id.advance_settings, "field 'mAdvancedSettings'", LinearLayout.class);
    view7f0a0078 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.advanceSettings();
      }
    });
    // Views with no click handler are found and cast in one call and get no kept reference here.
    target.mWifiStatusIcon = Utils.findRequiredViewAsType(source, R.id.wifi_statuc_icon, "field 'mWifiStatusIcon'", ImageView.class);
    target.myToolBar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'myToolBar'", MyToolBar.class);
    target.mWifiStatusDes = Utils.findRequiredViewAsType(source, R.id.wifi_status_des, "field 'mWifiStatusDes'", MyTextView.class);
    view = Utils.findRequiredView(source, com.zeninfor.operator.googleMapChint.R.id.reset, "field 'mReset' and method 'reset'");
    target.mReset = Utils.castView(view, com.zeninfor.operator.googleMapChint.R.id.reset, "field 'mReset'", LinearLayout.class);
    view7f0a05ae = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reset();
      }
    });
    target.cellularStatusTv = Utils.findRequiredViewAsType(source, R.id.cellularStatusTv, "field 'cellularStatusTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.connectionModeLl, "field 'connectionModeLl' and method 'connectionModeLlClick'");
    target.connectionModeLl = Utils.castView(view, R.id.connectionModeLl, "field 'connectionModeLl'", LinearLayout.class);
    view7f0a0443 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.connectionModeLlClick();
      }
    });
    target.modeValueTv = Utils.findRequiredViewAsType(source, R.id.modeValueTv, "field 'modeValueTv'", TextView.class);
    // wifiLine is stored as a plain View, so no cast is made.
    target.wifiLine = Utils.findRequiredView(source, com.zeninfor.operator.googleMapChint.R.id.wifiLine, "field 'wifiLine'");
    // This view is bound only to a method, so the fragment has no field for it and only
    // view7f0a0a26 holds it.
    view = Utils.findRequiredView(source, R.id.tv_quickcheck, "method 'quick_check'");
    view7f0a0a26 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.quick_check();
      }
    });
  }

  @Override
  public void unbind() {
    WifiGatewayFragment target = this.target;
    // A null target means unbind already ran, so a second call throws instead of touching cleared
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's fields leaves it with no references into the released layout.
    target.mChangeBleName = null;
    target.mWifiStatus = null;
    target.mInverterSettings = null;
    target.mAdvancedSettings = null;
    target.mWifiStatusIcon = null;
    target.myToolBar = null;
    target.mWifiStatusDes = null;
    target.mReset = null;
    target.cellularStatusTv = null;
    target.connectionModeLl = null;
    target.modeValueTv = null;
    target.wifiLine = null;

    // Each listener is removed before its reference is dropped, because after nulling there is no
    // handle left to reach the view.
    view7f0a02e7.setOnClickListener(null);
    view7f0a02e7 = null;
    view7f0a05d0.setOnClickListener(null);
    view7f0a05d0 = null;
    view7f0a04b1.setOnClickListener(null);
    view7f0a04b1 = null;
    view7f0a0078.setOnClickListener(null);
    view7f0a0078 = null;
    view7f0a05ae.setOnClickListener(null);
    view7f0a05ae = null;
    view7f0a0443.setOnClickListener(null);
    view7f0a0443 = null;
    view7f0a0a26.setOnClickListener(null);
    view7f0a0a26 = null;
  }
}
