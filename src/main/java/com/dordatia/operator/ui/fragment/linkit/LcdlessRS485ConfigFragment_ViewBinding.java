/*
 * Assigns the RS485 fragment's view fields from its inflated layout and clears them again. The
 * constructor looks up each id with Utils.findRequiredView or findRequiredViewAsType, which fail
 * at bind time if a view is missing or of the wrong type. unbind sets the fields and the target to
 * null, so a second call throws.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class LcdlessRS485ConfigFragment_ViewBinding implements Unbinder {
    private LcdlessRS485ConfigFragment target;

    public LcdlessRS485ConfigFragment_ViewBinding(LcdlessRS485ConfigFragment target, View source) {
        this.target = target;

        // The toolbar and recycler ids come from the googleMapChint R class and the rest from the
        // app's own R, matching the annotations on the fields.
        target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
        target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
        target.mRecyclerView = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
        target.mToolbarTopLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_top_layout, "field 'mToolbarTopLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        LcdlessRS485ConfigFragment target = this.target;
        // The target is cleared before the fields, so the binding can be unbound only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mStatusView = null;
        target.mToolbar = null;
        target.mShadowView = null;
        target.mRecyclerView = null;
        target.mToolbarTopLayout = null;
    }
}
