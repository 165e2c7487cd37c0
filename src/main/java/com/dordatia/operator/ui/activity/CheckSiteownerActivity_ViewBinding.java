/*
 * Connects CheckSiteownerActivity's four view fields to views in the layout. The constructor looks
 * each view up by id and type and assigns it; unbind clears the fields and the stored target.
 */
package com.dordatia.operator.ui.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class CheckSiteownerActivity_ViewBinding implements Unbinder {
  private CheckSiteownerActivity target;

  public CheckSiteownerActivity_ViewBinding(CheckSiteownerActivity target) {
    // Without an explicit root, views are searched in the activity's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public CheckSiteownerActivity_ViewBinding(CheckSiteownerActivity target, View source) {
    this.target = target;

    // Throws if the id is missing or the view has another type; the quoted field name appears in
    // that error.
    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mSiteOwnerEt = Utils.findRequiredViewAsType(source, R.id.site_owner_et, "field 'mSiteOwnerEt'", EditText.class);
    target.mNextTv = Utils.findRequiredViewAsType(source, R.id.next_tv, "field 'mNextTv'", MyTextView.class);
  }

  @Override
  public void unbind() {
    CheckSiteownerActivity target = this.target;
    // A second unbind throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mToolbar = null;
    target.mSiteOwnerEt = null;
    target.mNextTv = null;
  }
}
