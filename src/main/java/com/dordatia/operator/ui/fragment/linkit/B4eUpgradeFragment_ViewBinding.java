/*
 * Connects B4eUpgradeFragment to its layout by looking up fourteen views by id in the given root
 * and assigning them straight to the fragment's fields. Those views include the status view, the
 * toolbar, several text views and three HorProgressView bars with their containers. unbind sets
 * every one of those fields back to null and drops the reference to the fragment, so the fragment
 * must not touch these views afterwards.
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

public class B4eUpgradeFragment_ViewBinding implements Unbinder {
  private B4eUpgradeFragment target;

  /**
   * Every view must exist in source with the stated type, or the lookup fails. The fields are
   * filled in place, so the fragment can use them once this constructor returns.
   */
  public B4eUpgradeFragment_ViewBinding(B4eUpgradeFragment target, View source) {
    this.target = target;

    target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    // The shadow view is looked up without a type, so its field takes any View.
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mToolbarTopLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_top_layout, "field 'mToolbarTopLayout'", LinearLayout.class);
    target.mModelInfoTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.model_info_tv, "field 'mModelInfoTv'", MyTextView.class);
    target.mVersionFromTv = Utils.findRequiredViewAsType(source, R.id.version_from_tv, "field 'mVersionFromTv'", MyTextView.class);
    target.mVersionToTv = Utils.findRequiredViewAsType(source, R.id.version_to_tv, "field 'mVersionToTv'", MyTextView.class);
    target.mFirmwareNameTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.firmware_name_tv, "field 'mFirmwareNameTv'", MyTextView.class);
    target.mReleaseTimeTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.release_time_tv, "field 'mReleaseTimeTv'", MyTextView.class);
    target.mUpgradeProgress = Utils.findRequiredViewAsType(source, R.id.upgrade_progress, "field 'mUpgradeProgress'", HorProgressView.class);
    target.mProgressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'mProgressLayout'", LinearLayout.class);
    target.mStep2Progress = Utils.findRequiredViewAsType(source, R.id.step2_progress, "field 'mStep2Progress'", HorProgressView.class);
    target.mStep3Progress = Utils.findRequiredViewAsType(source, R.id.step3_progress, "field 'mStep3Progress'", HorProgressView.class);
    target.mProgressContent = Utils.findRequiredViewAsType(source, R.id.status_progress_content, "field 'mProgressContent'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    B4eUpgradeFragment target = this.target;
    // Because target is cleared on the first call, a second unbind throws IllegalStateException
    // instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStatusView = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mToolbarTopLayout = null;
    target.mModelInfoTv = null;
    target.mVersionFromTv = null;
    target.mVersionToTv = null;
    target.mFirmwareNameTv = null;
    target.mReleaseTimeTv = null;
    target.mUpgradeProgress = null;
    target.mProgressLayout = null;
    target.mStep2Progress = null;
    target.mStep3Progress = null;
    target.mProgressContent = null;
  }
}
