/*
 * Connects each annotated view field of B4eWriteRegisterFragment to its view in the inflated
 * layout and later releases those references. The constructor looks up every id in the source view
 * and casts the view to the field's type. unbind sets the same fields to null and forgets the
 * target, so a second unbind throws. The fragment calls the constructor through ButterKnife.bind
 * in onCreateView, and calls unbind in onDestroyView.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

public class B4eWriteRegisterFragment_ViewBinding implements Unbinder {
    private B4eWriteRegisterFragment target;

    @UiThread
    public B4eWriteRegisterFragment_ViewBinding(B4eWriteRegisterFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails with the quoted field name when an id is missing from the
        // layout or its view has another type, so the layout must contain all twelve ids.
        target.mCloseWriteLayoutTv = Utils.findRequiredViewAsType(source, R.id.close_write_layout_tv, "field 'mCloseWriteLayoutTv'", MyTextView.class);
        target.mEtAddress = Utils.findRequiredViewAsType(source, R.id.et_address, "field 'mEtAddress'", EditText.class);
        target.mEtCount = Utils.findRequiredViewAsType(source, R.id.et_count, "field 'mEtCount'", EditText.class);
        target.mEtValue = Utils.findRequiredViewAsType(source, R.id.et_value, "field 'mEtValue'", EditText.class);
        target.mTvTrigger = Utils.findRequiredViewAsType(source, R.id.tv_trigger, "field 'mTvTrigger'", MyTextView.class);
        target.mTypeRadioGroup = Utils.findRequiredViewAsType(source, R.id.type_radio_group, "field 'mTypeRadioGroup'", RadioGroup.class);
        target.mTagLayout = Utils.findRequiredViewAsType(source, R.id.tag_layout, "field 'mTagLayout'", LinearLayout.class);
        target.mHexRadio = Utils.findRequiredViewAsType(source, R.id.hex_radio, "field 'mHexRadio'", AppCompatRadioButton.class);
        target.mDecimalRadio = Utils.findRequiredViewAsType(source, R.id.decimal_radio, "field 'mDecimalRadio'", AppCompatRadioButton.class);
        target.mClickTv = Utils.findRequiredViewAsType(source, R.id.click_tv, "field 'mClickTv'", MyTextView.class);
        target.mValueInfoTv = Utils.findRequiredViewAsType(source, R.id.value_info_tv, "field 'mValueInfoTv'", MyTextView.class);
        target.mCountTagTv = Utils.findRequiredViewAsType(source, R.id.count_tag_tv, "field 'mCountTagTv'", MyTextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        B4eWriteRegisterFragment target = this.target;
        // Because target is cleared right after this check, a repeated unbind fails here instead
        // of nulling the fields a second time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCloseWriteLayoutTv = null;
        target.mEtAddress = null;
        target.mEtCount = null;
        target.mEtValue = null;
        target.mTvTrigger = null;
        target.mTypeRadioGroup = null;
        target.mTagLayout = null;
        target.mHexRadio = null;
        target.mDecimalRadio = null;
        target.mClickTv = null;
        target.mValueInfoTv = null;
        target.mCountTagTv = null;
    }
}
