/*
 * ButterKnife Unbinder for the upgrade status fragment: the constructor fills its nine view fields
 * from the inflated root, and unbind sets them back to null. ButterKnife.bind creates it in
 * onCreateView and unbinder.unbind releases it in onDestroyView, so the fields can only be used
 * between those two calls.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.ui.widget.HorProgressView;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.zeninfor.operator.googleMapChint.R;

public class AutoLinkitUpgradingStatusFragment_ViewBinding implements Unbinder {
  private AutoLinkitUpgradingStatusFragment target;

  public AutoLinkitUpgradingStatusFragment_ViewBinding(AutoLinkitUpgradingStatusFragment target,
      View source) {
    this.target = target;

    // R here is the com.zeninfor class; the other ids mix it with com.dordatia.operator.R.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    // The shadow view is bound as a plain View, so only its presence is checked; the other lookups
    // also check the given class.
    target.mShadowView = Utils.findRequiredView(source, com.dordatia.operator.R.id.shadow_view, "field 'mShadowView'");
    target.mSnTv = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.sn_tv, "field 'mSnTv'", MyTextView.class);
    target.mFromTv = Utils.findRequiredViewAsType(source, R.id.from_tv, "field 'mFromTv'", MyTextView.class);
    target.mToTv = Utils.findRequiredViewAsType(source, R.id.to_tv, "field 'mToTv'", MyTextView.class);
    target.mFirmwareNameTv = Utils.findRequiredViewAsType(source, R.id.firmware_name_tv, "field 'mFirmwareNameTv'", MyTextView.class);
    target.mReleaseTimeTv = Utils.findRequiredViewAsType(source, R.id.release_time_tv, "field 'mReleaseTimeTv'", MyTextView.class);
    // The progress and status views share the HorProgressView type: one shows the upload
    // percentage and the other the result text.
    target.mProgressView = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.progress_view, "field 'mProgressView'", HorProgressView.class);
    target.mStatusView = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.status_view, "field 'mStatusView'", HorProgressView.class);
  }

  @Override
  public void unbind() {
    AutoLinkitUpgradingStatusFragment target = this.target;
    // Unbinding twice throws, because target is cleared below before the fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mShadowView = null;
    target.mSnTv = null;
    target.mFromTv = null;
    target.mToTv = null;
    target.mFirmwareNameTv = null;
    target.mReleaseTimeTv = null;
    target.mProgressView = null;
    target.mStatusView = null;
  }
}
