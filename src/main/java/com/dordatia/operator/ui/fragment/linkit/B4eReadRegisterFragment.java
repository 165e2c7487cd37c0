/*
 * Fragment form that builds a Modbus register-read request from a chosen register type, a hex
 * start address and a register count. The user picks the type from a bottom sheet, which sets
 * mType. The send click checks the inputs in order, builds the request bytes through
 * LinKitProtocol, posts their string form on RxBus and hands the bytes to the parent
 * B4eModbusDetailFragment. The Modbus id arrives through the arguments Bundle, so instances should
 * be made with newInstance. Dialog tips go through a TipsDelegate, and pending tips are cancelled
 * in onDestroy.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventModString;
import com.dordatia.operator.R;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.multitype.MyOnClickListener;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.BottomSheetUtil;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.hwangjr.rxbus.RxBus;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class B4eReadRegisterFragment extends BaseSupportFragment implements Tips {
    @BindView(R.id.close_read_layout_tv)
    MyTextView mCloseReadLayoutTv;
    @BindView(R.id.tv_type)
    MyTextView mTvType;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.ll_type)
    LinearLayout mLlType;
    @BindView(R.id.myTextView2)
    MyTextView mMyTextView2;
    @BindView(R.id.et_address)
    EditText mEtAddress;
    @BindView(R.id.et_count)
    EditText mEtCount;
    @BindView(R.id.tv_send)
    MyTextView mTvSend;
    @BindView(R.id.click_tv)
    MyTextView mClickTv;
    Unbinder unbinder;

    /**
     * Bundle key shared by newInstance, which writes the id, and onViewCreated, which reads it
     * back.
     */
    private static final String MODBUS_ID = "MODBUS_ID";
    private String mModbusId;
    /**
     * -1 means no type has been chosen yet, and sendModbus refuses to send in that state. showType
     * sets 0 for input registers and 1 for holding registers, matching the list positions.
     */
    private int mType = -1;
    private BottomSheetUtil bottomSheetUtil;

    /**
     * One listener serves the close, type and send views and dispatches on the clicked view id.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close_read_layout_tv:
                    pop();
                    break;
                case com.zeninfor.operator.googleMapChint.R.id.ll_type:
                    showType();
                    break;
                case R.id.tv_send:
                    sendModbus();
                    break;
            }
        }
    };
    private final TipsDelegate tipsDelegate = new TipsDelegate();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_read_register, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This needs arguments set by newInstance, because a fragment built any other way has no
        // Bundle here.
        mModbusId = getArguments().getString(MODBUS_ID);
        mEtAddress.getPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_default));
        mEtCount.getPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_default));
        mEtCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String trim = s.toString().trim();
                try {
                    // Register count is capped at 63
                    int i = Integer.valueOf(trim);
                    // When the count goes above 63, for example "70", the text is replaced with
                    // "63" and the cursor is moved to its end. That setText fires this watcher
                    // again, but 63 is not above the limit, so it stops there. Empty or
                    // non-numeric text makes valueOf throw and is ignored. Values up to 63,
                    // including zero, are left as typed.
                    if (i > 0x3F) {
                        mEtCount.setText("63");
                        mEtCount.setSelection(mEtCount.getText().toString().length());
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mCloseReadLayoutTv.setOnClickListener(mOnclickListener);
        mLlType.setOnClickListener(mOnclickListener);
        mTvSend.setOnClickListener(mOnclickListener);
        mClickTv.setOnClickListener(mOnclickListener);
    }

    /**
     * The checks run in a fixed order: type, empty address, hex address, then empty count. The
     * first check that fails shows a dialog, only while the fragment is attached to an activity,
     * and returns without sending.
     */
    private void sendModbus() {
        if (mType == -1) {
            if (getActivity() != null)
                showTipsByDialog(getActivity(), "Please select a type", null);
            return;
        }

        String address = getAddress();
        if (TextUtils.isEmpty(address)) {
            if (getActivity() != null)
                showTipsByDialog(getActivity(), "Please input start address", null);
            return;
        }

        if (!isTrueDigit(address)) {
            if (getActivity() != null)
                showTipsByDialog(getActivity(), "Please input Hex number.", null);
            return;
        }

        if (TextUtils.isEmpty(getCount())) {
            if (getActivity() != null)
                showTipsByDialog(getActivity(), "Please input the size of registers", null);
            return;
        }

        // Type 0 builds an input-register read and type 1 builds a holding-register read. The
        // address is passed as decimal text, so "1A" goes in as "26", while the count is passed
        // exactly as typed.
        byte[] getModh = null;
        if (mType == 0) {
            getModh = LinKitProtocol.getGetModi(mModbusId, getDecimalAddress(address), getCount());
        } else if (mType == 1) {
            getModh = LinKitProtocol.getGetModh(mModbusId, getDecimalAddress(address), getCount());
        }
        // The same request goes two ways: its string form is posted on RxBus as an EventModString,
        // and the raw byte array goes to the parent fragment.
        String modbus = LinKitProtocol.getDataContentString(getModh);
        EventModString eventModString = new EventModString(modbus, true, false);
        RxBus.get().post(eventModString);
        ((B4eModbusDetailFragment) getParentFragment()).readAddress(getModh);
        hideSoftInput();
    }

    /**
     * Returns the host activity as a Connecter, or null when the activity does not implement that
     * interface.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }

    private String getCount() {
        return mEtCount.getText().toString();
    }

    private String getAddress() {
        return mEtAddress.getText().toString();
    }

    // Converts a hex address to decimal text; "-1" if it cannot be parsed
    private String getDecimalAddress(String address) {
        // Integer.parseInt with radix 16 accepts upper- and lower-case hex digits and a leading
        // sign. sendModbus calls this only after isTrueDigit has accepted the same text.
        int decimalAddress = -1;
        try {
            decimalAddress = Integer.parseInt(address, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(decimalAddress);
    }

    /**
     * The sheet is created once and then reused, so its click handler keeps the list from the
     * first call. Choosing position 1 shows "Holding Register" and sets mType to 1.
     */
    private void showType() {
        final List<String> strings = new ArrayList<>();
        strings.add("Input Register");
        strings.add("Holding Register");
        if (bottomSheetUtil == null) {
            bottomSheetUtil = new BottomSheetUtil(_mActivity, "Select a type", strings, new MyOnClickListener() {
                @Override
                public void onClick(int pos) {
                    mTvType.setText(strings.get(pos));
                    mType = pos;
                    bottomSheetUtil.dismiss();
                }
            });
        }
        bottomSheetUtil.show();
    }

    /**
     * Stores the Modbus id in the arguments Bundle, where onViewCreated reads it.
     */
    public static B4eReadRegisterFragment newInstance(String modbusId) {
        B4eReadRegisterFragment fragment = new B4eReadRegisterFragment();
        Bundle bundle = new Bundle();
        bundle.putString(MODBUS_ID, modbusId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The keyboard is hidden before teardown. unbind then nulls the bound view fields, so no view
     * field may be used after this point.
     */
    @Override
    public void onDestroyView() {
        hideSoftInput();
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Returns true only when the whole string parses as a base-16 int. "1A" passes, while "1G", an
     * empty string and text too large for an int, such as "100000000", all fail.
     */
    public static boolean isTrueDigit(String msg) {
        try {
            Integer.parseInt(msg, 16);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending tips are cancelled only if the fragment is still attached to an activity.
        if (getActivity() != null) {
            cancelTips(getActivity());
        }
    }

    /**
     * All five Tips methods pass their arguments unchanged to tipsDelegate.
     */
    @Override
    public void showLoading(Context context, String text) {
        tipsDelegate.showLoading(context, text);
    }

    @Override
    public void showTipsByDialog(Context context, String message, Integer resId) {
        tipsDelegate.showTipsByDialog(context, message, resId);
    }

    @Override
    public void showTipsByToast(Context context, String message, int length, Integer resId) {
        tipsDelegate.showTipsByToast(context, message, length, resId);
    }

    @Override
    public void cancelTips(Context context) {
        tipsDelegate.cancelTips(context);
    }

    @Override
    public void showTipsWillUserClose(Context context, String message, int length, Integer resId, Function1<? super CupertinoDialog, Unit> onUserClick) {
        tipsDelegate.showTipsWillUserClose(context, message, length, resId, onUserClick);
    }
}
