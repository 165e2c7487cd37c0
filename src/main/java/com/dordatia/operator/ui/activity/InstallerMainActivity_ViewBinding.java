/*
 * Binds the activity's tab layout and view pager to views found under a root view. unbind clears
 * those fields and may be called only once.
 */
package com.dordatia.operator.ui.activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.google.android.material.tabs.TabLayout;

public class InstallerMainActivity_ViewBinding implements Unbinder {
  private InstallerMainActivity target;

  public InstallerMainActivity_ViewBinding(InstallerMainActivity target) {
    // Uses the window's decor view as the root, so every bound view is looked up in the whole
    // window.
    this(target, target.getWindow().getDecorView());
  }

  public InstallerMainActivity_ViewBinding(InstallerMainActivity target, View source) {
    this.target = target;

    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.type_tab_layout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPaper = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPaper'", ViewPager.class);
  }

  @Override
  public void unbind() {
    InstallerMainActivity target = this.target;
    // A second unbind throws, because the target reference has already been set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabLayout = null;
    target.mViewPaper = null;
  }
}
