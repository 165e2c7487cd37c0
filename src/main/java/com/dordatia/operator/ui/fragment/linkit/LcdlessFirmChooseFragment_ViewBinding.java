/*
 * Binds LcdlessFirmChooseFragment's views and routes clicks on four of them to the fragment's
 * handlers: doLcdTagClick, doDspTagClick, startUpgrade and doExHmiTagClick. For each of those
 * four, the raw view is also kept in a private field so unbind can detach its listener. The
 * remaining fields are only looked up and cast. Every lookup is required, so construction stops at
 * the first missing or mistyped view. unbind runs once: it nulls the fragment's fields, then
 * removes the four listeners.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class LcdlessFirmChooseFragment_ViewBinding implements Unbinder {
  private LcdlessFirmChooseFragment target;

  /**
   * Kept only to remove the click listener on unbind. The fragment holds its own typed reference
   * to the same view.
   */
  private View lcdTagView;

  private View dspTagView;

  private View startUpgradeView;

  private View exhmiTagView;

  public LcdlessFirmChooseFragment_ViewBinding(LcdlessFirmChooseFragment target, View source) {
    this.target = target;

    // Required typed lookup: a missing ID or a wrong class throws IllegalStateException naming the
    // quoted field.
    target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
    target.mToolbarTopLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_top_layout, "field 'mToolbarTopLayout'", LinearLayout.class);
    target.mModelInfoTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.model_info_tv, "field 'mModelInfoTv'", MyTextView.class);
    // Reused holder for each clickable view. It receives the untyped view first, so the same
    // object can be cast into the fragment's field and also given a listener.
    View view;
    // The description names both the field and the handler method, so a missing lcd_tag_tv reports
    // both in the exception.
    view = Utils.findRequiredView(source, R.id.lcd_tag_tv, "field 'mLcdTagTv' and method 'doLcdTagClick'");
    target.mLcdTagTv = Utils.castView(view, R.id.lcd_tag_tv, "field 'mLcdTagTv'", MyTextView.class);
    lcdTagView = view;
    // The listener captures the constructor's target parameter rather than this.target, so nulling
    // the field does not disconnect it, and unbind has to remove it from the view. The debouncing
    // base class ignores a tap that arrives before the re-enable posted by the previous debounced
    // tap has run. A quick double tap therefore calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doLcdTagClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.dsp_tag_tv, "field 'mDspTagTv' and method 'doDspTagClick'");
    target.mDspTagTv = Utils.castView(view, R.id.dsp_tag_tv, "field 'mDspTagTv'", MyTextView.class);
    dspTagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doDspTagClick();
      }
    });
    // Same pattern as above. A fast double tap here calls startUpgrade only once, because of the
    // debouncing listener.
    view = Utils.findRequiredView(source, com.zeninfor.operator.googleMapChint.R.id.start_upgrade_tv, "field 'mStartUpgradeTv' and method 'startUpgrade'");
    target.mStartUpgradeTv = Utils.castView(view, com.zeninfor.operator.googleMapChint.R.id.start_upgrade_tv, "field 'mStartUpgradeTv'", MyTextView.class);
    startUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startUpgrade();
      }
    });
    // These fields are plain TextView rather than MyTextView, so any TextView subclass in the
    // layout passes the cast.
    target.mBootVerTagTv = Utils.findRequiredViewAsType(source, R.id.boot_ver_tag_tv, "field 'mBootVerTagTv'", TextView.class);
    // The field mBootVerTv is looked up under the ID dspVerTv, so the field name and the layout ID
    // differ. Change the layout with that in mind.
    target.mBootVerTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.dspVerTv, "field 'mBootVerTv'", TextView.class);
    target.mAppVerTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.app_ver_tv, "field 'mAppVerTv'", TextView.class);
    target.mAppLcdBootTv = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.app_lcd_boot_tv, "field 'mAppLcdBootTv'", TextView.class);
    target.mAppVerTagTv = Utils.findRequiredViewAsType(source, R.id.app_ver_tag_tv, "field 'mAppVerTagTv'", TextView.class);
    target.mFirmwareListView = Utils.findRequiredViewAsType(source, R.id.firmware_list_view, "field 'mFirmwareListView'", ListView.class);
    target.mNoFirmwareTv = Utils.findRequiredViewAsType(source, R.id.no_firmware_tv, "field 'mNoFirmwareTv'", MyTextView.class);
    // The fourth clickable view. Like the others, it is kept in exhmiTagView so its listener can
    // be detached later.
    view = Utils.findRequiredView(source, R.id.exhmi_tag_tv, "field 'exhmiTagTv' and method 'doExHmiTagClick'");
    target.exhmiTagTv = Utils.castView(view, R.id.exhmi_tag_tv, "field 'exhmiTagTv'", MyTextView.class);
    exhmiTagView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doExHmiTagClick();
      }
    });
    // A ConstraintLayout Group. Changing its visibility changes the visibility of every view it
    // references at once.
    target.exhmiViewGroup = Utils.findRequiredViewAsType(source, R.id.exhmiViewGroup, "field 'exhmiViewGroup'", Group.class);
    target.exhmiTv = Utils.findRequiredViewAsType(source, R.id.exhmi_tv, "field 'exhmiTv'", TextView.class);
  }

  @Override
  public void unbind() {
    LcdlessFirmChooseFragment target = this.target;
    // A second call throws here, before any listener removal is attempted on the already-nulled
    // view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's fields are cleared first. The listeners are still attached to the views until
    // the block below runs.
    target.mStatusView = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mToolbarTopLayout = null;
    target.mModelInfoTv = null;
    target.mLcdTagTv = null;
    target.mDspTagTv = null;
    target.mStartUpgradeTv = null;
    target.mBootVerTagTv = null;
    target.mBootVerTv = null;
    target.mAppVerTv = null;
    target.mAppLcdBootTv = null;
    target.mAppVerTagTv = null;
    target.mFirmwareListView = null;
    target.mNoFirmwareTv = null;
    target.exhmiTagTv = null;
    target.exhmiViewGroup = null;
    target.exhmiTv = null;

    // Each of these views was stored by the constructor, so none is null on the first unbind.
    // Removing the listeners stops a queued or later click from reaching the fragment through the
    // captured reference.
    lcdTagView.setOnClickListener(null);
    lcdTagView = null;
    dspTagView.setOnClickListener(null);
    dspTagView = null;
    startUpgradeView.setOnClickListener(null);
    startUpgradeView = null;
    exhmiTagView.setOnClickListener(null);
    exhmiTagView = null;
  }
}
