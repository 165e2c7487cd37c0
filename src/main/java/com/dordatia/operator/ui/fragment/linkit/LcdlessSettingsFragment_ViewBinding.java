/*
 * Assigns LcdlessSettingsFragment's toolbar and list fields from views found by id in the inflated
 * layout; unbind later sets both fields back to null.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.ui.widget.MyToolBar;
import com.zeninfor.operator.googleMapChint.R;

public class LcdlessSettingsFragment_ViewBinding implements Unbinder {
    private LcdlessSettingsFragment target;

    public LcdlessSettingsFragment_ViewBinding(LcdlessSettingsFragment target, View source) {
        this.target = target;

        // Throws an exception naming the field when the id is absent or the view has a different
        // type.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
        target.mRvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        LcdlessSettingsFragment target = this.target;
        // A second unbind throws, because the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;
        target.mRvList = null;
    }
}
