/*
 * Assigns the toolbar, shadow view and grid list of the register-group fragment from its inflated
 * layout, and sets them back to null on unbind; a missing view fails at bind time, and a second
 * unbind throws.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.ui.widget.MyToolBar;
import com.zeninfor.operator.googleMapChint.R;

public class LcdlessReadWriteRegister_ViewBinding implements Unbinder {
    private LcdlessReadWriteRegister target;

    public LcdlessReadWriteRegister_ViewBinding(LcdlessReadWriteRegister target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
        // The shadow view id comes from the app's own R class, while the other two come from the
        // imported googleMapChint R, as on the fields.
        target.mShadowView = Utils.findRequiredView(source, com.dordatia.operator.R.id.shadow_view, "field 'mShadowView'");
        target.mRvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        LcdlessReadWriteRegister target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mShadowView = null;
        target.mRvList = null;
    }
}
