/*
 * ButterKnife Unbinder that looks up eight views by id in the fragment's root view and stores them
 * in the fragment's fields, then sets those same fields back to null in unbind. The binding must
 * be built after the view exists and unbound only once.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class AddNewDeviceIdFragment_ViewBinding implements Unbinder {
  private AddNewDeviceIdFragment target;

  /**
   * Each lookup fails with an error naming the field if its id is missing from source or the view
   * has another type, so the layout must contain all eight views.
   */
  public AddNewDeviceIdFragment_ViewBinding(AddNewDeviceIdFragment target, View source) {
    this.target = target;

    target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
    // The toolbar id comes from the com.zeninfor R class, while the other ids come from
    // com.dordatia.operator.R.
    target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
    target.mTvStartId = Utils.findRequiredViewAsType(source, R.id.tv_start_id, "field 'mTvStartId'", EditText.class);
    target.mTvEndId = Utils.findRequiredViewAsType(source, R.id.tv_end_id, "field 'mTvEndId'", EditText.class);
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRootLayout'", LinearLayout.class);
    target.mRvDeviceType = Utils.findRequiredViewAsType(source, R.id.rv_device_type, "field 'mRvDeviceType'", RecyclerView.class);
    target.mIdTypeTv = Utils.findRequiredViewAsType(source, R.id.id_type_tv, "field 'mIdTypeTv'", MyTextView.class);
    target.mModRangeList = Utils.findRequiredViewAsType(source, R.id.rv_mod_range, "field 'mModRangeList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AddNewDeviceIdFragment target = this.target;
    // target is nulled before the fields, so a second unbind throws instead of quietly running
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewStatus = null;
    target.mToolbar = null;
    target.mTvStartId = null;
    target.mTvEndId = null;
    target.mRootLayout = null;
    target.mRvDeviceType = null;
    target.mIdTypeTv = null;
    target.mModRangeList = null;
  }
}
