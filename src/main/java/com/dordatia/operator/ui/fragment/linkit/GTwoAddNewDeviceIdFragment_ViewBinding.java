/*
 * Binds GTwoAddNewDeviceIdFragment's views the ButterKnife way. The constructor looks up each
 * required view by id in the inflated layout, checks its type and stores it in the matching
 * fragment field. unbind nulls those fields so the fragment no longer holds views after teardown.
 * unbind may run only once: a second call throws because target has already been cleared.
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

public class GTwoAddNewDeviceIdFragment_ViewBinding implements Unbinder{
    private GTwoAddNewDeviceIdFragment target;

    public GTwoAddNewDeviceIdFragment_ViewBinding(GTwoAddNewDeviceIdFragment target,
                                                  View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from the layout or the view is not of
        // the given class, so the layout must contain all seven views.
        target.mViewStatus = Utils.findRequiredViewAsType(source, R.id.view_status, "field 'mViewStatus'", StatusViewKitkat.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
        target.mTvStartId = Utils.findRequiredViewAsType(source, R.id.tv_start_id, "field 'mTvStartId'", EditText.class);
        target.mTvEndId = Utils.findRequiredViewAsType(source, R.id.tv_end_id, "field 'mTvEndId'", EditText.class);
        target.mIdTypeTv = Utils.findRequiredViewAsType(source, R.id.id_type_tv, "field 'mIdTypeTv'", MyTextView.class);
        target.mRvDeviceType = Utils.findRequiredViewAsType(source, R.id.rv_device_type, "field 'mRvDeviceType'", RecyclerView.class);
        target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRootLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        GTwoAddNewDeviceIdFragment target = this.target;
        // Guards against a second unbind. Clearing target first makes any later call throw.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mViewStatus = null;
        target.mToolbar = null;
        target.mTvStartId = null;
        target.mTvEndId = null;
        target.mIdTypeTv = null;
        target.mRvDeviceType = null;
        target.mRootLayout = null;


    }
}
