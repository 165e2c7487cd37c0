/*
 * Finds the upgrade screen's views in an inflated root view and stores them in the fragment's
 * fields, then clears those fields again in unbind. The constructor must run after the layout
 * exists, because each lookup is required and throws if its id is absent from the source view.
 * unbind works once: it drops the stored target before clearing the fields, so a second call sees
 * null and throws IllegalStateException.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.HorProgressView;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class NewLcdlessUpgradeFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment from construction until unbind; it is null afterwards, which is how a
   * repeated unbind is detected.
   */
  private NewLcdlessUpgradeFragment target;

  public NewLcdlessUpgradeFragment_ViewBinding(NewLcdlessUpgradeFragment target, View source) {
    this.target = target;

    target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
    // Ids come from two R classes, com.dordatia.operator.R and
    // com.zeninfor.operator.googleMapChint.R. Each id must be referenced through the class that
    // declares it.
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    // The shadow view is kept as a plain View, so no type is checked for it; the other lookups
    // also check that the found view has the requested class.
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mToolbarTopLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_top_layout, "field 'mToolbarTopLayout'", LinearLayout.class);
    target.mModelInfoTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.model_info_tv, "field 'mModelInfoTv'", MyTextView.class);
    target.mCurrentVerTv = Utils.findRequiredViewAsType(source, R.id.current_ver_tv, "field 'mCurrentVerTv'", MyTextView.class);
    target.mNewVerTv = Utils.findRequiredViewAsType(source, R.id.new_ver_tv, "field 'mNewVerTv'", MyTextView.class);
    target.mFirmwareNameTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.firmware_name_tv, "field 'mFirmwareNameTv'", MyTextView.class);
    target.mReleaseTimeTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.release_time_tv, "field 'mReleaseTimeTv'", MyTextView.class);
    target.mUpgradeProgress = Utils.findRequiredViewAsType(source, R.id.upgrade_progress, "field 'mUpgradeProgress'", HorProgressView.class);
    target.mStep2Progress = Utils.findRequiredViewAsType(source, R.id.step2_progress, "field 'mStep2Progress'", HorProgressView.class);
    target.mWaitProgress = Utils.findRequiredViewAsType(source, R.id.wait_progress, "field 'mWaitProgress'", HorProgressView.class);
    // The three progress bars and their layout are only stored here; the fragment decides which of
    // them is shown.
    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'mProgressLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    NewLcdlessUpgradeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The stored reference is cleared before the fields, so the binding never points at the
    // fragment again, even if clearing the fields were interrupted.
    this.target = null;

    // Each field is nulled so the views can be released while the fragment object lives on; code
    // that reads these fields after unbind gets null.
    target.mStatusView = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mToolbarTopLayout = null;
    target.mModelInfoTv = null;
    target.mCurrentVerTv = null;
    target.mNewVerTv = null;
    target.mFirmwareNameTv = null;
    target.mReleaseTimeTv = null;
    target.mUpgradeProgress = null;
    target.mStep2Progress = null;
    target.mWaitProgress = null;
    target.mProgressLayout = null;
  }
}
