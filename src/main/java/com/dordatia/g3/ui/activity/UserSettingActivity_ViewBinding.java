/*
 * Binds UserSettingActivity's annotated fields by finding each view by id under a root view and
 * casting it to the field's type; unbind sets the fields back to null. The one-argument
 * constructor uses the window's decor view as the root, so setContentView must already have run. A
 * missing view or a view of the wrong type makes ButterKnife's Utils throw during construction.
 */
package com.dordatia.g3.ui.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.g3.ui.widget.MyItemViewWithRightText;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.zeninfor.operator.googleMapChint.R;

public class UserSettingActivity_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind runs; null marks the bindings as cleared.
   */
  private UserSettingActivity target;

  public UserSettingActivity_ViewBinding(UserSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserSettingActivity_ViewBinding(UserSettingActivity target, View source) {
    this.target = target;

    // The description string names the field in ButterKnife's error message when the lookup fails.
    target.mTvLogout = Utils.findRequiredViewAsType(source, R.id.setting_item_quit, "field 'mTvLogout'", MyTextView.class);
    target.mTvUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'mTvUserName'", MyItemViewWithRightText.class);
    target.mTvUserRole = Utils.findRequiredViewAsType(source, R.id.tv_user_role, "field 'mTvUserRole'", MyItemViewWithRightText.class);
    // These two ids come from com.dordatia.operator.R, matching the annotations on mTvMobile and
    // mShadowView.
    target.mTvMobile = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.tv_mobile, "field 'mTvMobile'", MyItemViewWithRightText.class);
    target.mTvMail = Utils.findRequiredViewAsType(source, R.id.tv_mail, "field 'mTvMail'", MyItemViewWithRightText.class);
    target.mTvAboutUs = Utils.findRequiredViewAsType(source, R.id.tv_about_us, "field 'mTvAboutUs'", MyItemViewWithRightText.class);
    target.mTvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'mTvVersion'", MyItemViewWithRightText.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mShadowView = Utils.findRequiredView(source, com.dordatia.operator.R.id.shadow_view, "field 'mShadowView'");
    target.mTvChangePassword = Utils.findRequiredViewAsType(source, R.id.tv_change_password, "field 'mTvChangePassword'", MyItemViewWithRightText.class);
  }

  @Override
  public void unbind() {
    UserSettingActivity target = this.target;
    // A second unbind call fails here instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to its views.
    target.mTvLogout = null;
    target.mTvUserName = null;
    target.mTvUserRole = null;
    target.mTvMobile = null;
    target.mTvMail = null;
    target.mTvAboutUs = null;
    target.mTvVersion = null;
    target.mToolbar = null;
    target.mShadowView = null;
    target.mTvChangePassword = null;
  }
}
