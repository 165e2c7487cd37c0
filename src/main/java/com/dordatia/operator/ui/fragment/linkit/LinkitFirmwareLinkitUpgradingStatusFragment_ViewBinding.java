/*
 * Binds nine views of the upgrading layout into the fragment's fields when constructed, and clears
 * them again in unbind. Each lookup is required, so a missing id or a wrong view type fails inside
 * the constructor. toBarTV is not bound here, and unbind leaves it untouched.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.ui.widget.HorProgressView;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.zeninfor.operator.googleMapChint.R;

public class LinkitFirmwareLinkitUpgradingStatusFragment_ViewBinding implements Unbinder {
    /**
     * Held only until unbind; null afterwards marks the bindings as cleared.
     */
    private LinkitFirmwareLinkitUpgradingStatusFragment target;

    @UiThread
    public LinkitFirmwareLinkitUpgradingStatusFragment_ViewBinding(LinkitFirmwareLinkitUpgradingStatusFragment target, View source) {
        this.target = target;

        // The toolbar, from, to, firmware-name and release-time ids come from the imported R
        // class; the rest come from com.dordatia.operator.R. Both must resolve to views in
        // fragment_linkit_firmware_upgrading.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
        target.mShadowView = Utils.findRequiredView(source, com.dordatia.operator.R.id.shadow_view, "field 'mShadowView'");
        target.mSnTv = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.sn_tv, "field 'mSnTv'", MyTextView.class);
        target.mFromTv = Utils.findRequiredViewAsType(source, R.id.from_tv, "field 'mFromTv'", MyTextView.class);
        target.mToTv = Utils.findRequiredViewAsType(source, R.id.to_tv, "field 'mToTv'", MyTextView.class);
        target.mFirmwareNameTv = Utils.findRequiredViewAsType(source, R.id.firmware_name_tv, "field 'mFirmwareNameTv'", MyTextView.class);
        target.mReleaseTimeTv = Utils.findRequiredViewAsType(source, R.id.release_time_tv, "field 'mReleaseTimeTv'", MyTextView.class);
        target.mProgressView = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.progress_view, "field 'mProgressView'", HorProgressView.class);
        target.mStatusView = Utils.findRequiredViewAsType(source, com.dordatia.operator.R.id.status_view, "field 'mStatusView'", HorProgressView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LinkitFirmwareLinkitUpgradingStatusFragment target = this.target;
        // A second call throws rather than clearing twice. The fragment calls unbind from
        // onDestroyView, so each set of bound views is cleared once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the fragment holds no bound view references, so code that touches these
        // fields after onDestroyView finds null.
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
