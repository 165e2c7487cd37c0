/*
 * Lets the user write device registers by entering a hex start address, a register count and a
 * value in hex or decimal, then checking them and turning them into a command frame. Two text
 * watchers keep the count within the current mode's limit and show the value converted to the
 * other base, while the radio group switches the mode and resets the value. sendModbus runs its
 * checks in order and stops at the first failure with a dialog. When all pass, it builds the frame
 * with LinKitProtocol, posts its text form on RxBus and hands the bytes to the parent fragment.
 * The Modbus id comes from the arguments set by newInstance, and every Tips call goes to one
 * TipsDelegate.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventModString;
import com.dordatia.operator.R;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.hwangjr.rxbus.RxBus;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class B4eWriteRegisterFragment extends BaseSupportFragment implements Tips {

    @BindView(R.id.close_write_layout_tv)
    MyTextView mCloseWriteLayoutTv;
    @BindView(R.id.et_address)
    EditText mEtAddress;
    @BindView(R.id.et_count)
    EditText mEtCount;
    @BindView(R.id.et_value)
    EditText mEtValue;
    @BindView(R.id.tv_trigger)
    MyTextView mTvTrigger;
    @BindView(R.id.type_radio_group)
    RadioGroup mTypeRadioGroup;
    @BindView(R.id.tag_layout)
    LinearLayout mTagLayout;
    @BindView(R.id.hex_radio)
    AppCompatRadioButton mHexRadio;
    @BindView(R.id.decimal_radio)
    AppCompatRadioButton mDecimalRadio;
    @BindView(R.id.click_tv)
    MyTextView mClickTv;
    @BindView(R.id.value_info_tv)
    MyTextView mValueInfoTv;
    @BindView(R.id.count_tag_tv)
    MyTextView mCountTagTv;
    Unbinder unbinder;

    /**
     * Set from the fragment arguments in onViewCreated and passed unchanged into every frame that
     * sendModbus builds.
     */
    private String mModbusId;
    private static final String MODBUS_ID = "MODBUS_ID";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_white_register, container, false);
         unbinder = ButterKnife.bind(this, view);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is non-null only when the fragment was created through newInstance, which
        // stores the id under MODBUS_ID.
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
                    // Integer.valueOf throws on empty or non-numeric text, and the catch below
                    // ignores it, so such text is left as typed.
                    Integer countInt = Integer.valueOf(trim);
                    // The limit is 2 registers in decimal mode and 63 in hex mode. For example,
                    // typing 5 in decimal mode replaces the text with 2 and moves the cursor to
                    // its end. That setText fires this watcher again, but 2 is not above the
                    // limit, so it stops there.
                    if(mDecimalRadio.isChecked()){
                        int maxCount = 2;
                        if(maxCount < countInt){
                            mEtCount.setText(String.valueOf(maxCount));
                            mEtCount.setSelection(mEtCount.getText().toString().length());
                        }
                    }else{
                        int maxCount = 63;
                        if(maxCount < countInt){
                            mEtCount.setText(String.valueOf(maxCount));
                            mEtCount.setSelection(mEtCount.getText().toString().length());
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEtValue.getPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_default));
        mEtValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString().trim();
                // Hex mode shows the decimal equivalent, for example "1A" gives "(Decimal:26)".
                // isTrueDigit runs first, so parseLong only sees text that has already parsed as a
                // base-16 int.
                if (mHexRadio.isChecked()) {
                    if (TextUtils.isEmpty(value)) {
                        mValueInfoTv.setText("");
                    } else {
                        if (!isTrueDigit(value)) {
                            mValueInfoTv.setText("Error Format");
                        } else {
                            long valueL = Long.parseLong(value, 16);
                            mValueInfoTv.setText("(Decimal:" + String.valueOf(valueL) + ")");
                        }
                    }
                } else {
                    // Decimal mode shows the hex form produced by CommApi. Text that Long.valueOf
                    // cannot parse, such as letters, gives "Error Format".
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            String hexValue = CommApi.getHexFromLong(Long.valueOf(value));
                            mValueInfoTv.setText("(0x" + hexValue + ")");
                        } catch (NumberFormatException e) {
                            mValueInfoTv.setText("Error Format");
                        }
                    } else {
                        mValueInfoTv.setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // All three views share one listener, which picks the action by view id.
        mCloseWriteLayoutTv.setOnClickListener(mOnclickListener);
        mTvTrigger.setOnClickListener(mOnclickListener);
        mClickTv.setOnClickListener(mOnclickListener);
        // Hex is checked before the change listener is attached, so this first selection neither
        // clears the value nor touches the count.
        mTypeRadioGroup.check(R.id.hex_radio);
        mTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching mode always clears the value, because the same text means something
                // different in the other base.
                mEtValue.setText("");
                if (checkedId == R.id.hex_radio) {
                    mEtValue.setHint(getString(R.string._4_hex_text_stand_for_1_count));
                    mEtValue.setInputType(InputType.TYPE_CLASS_TEXT);
                    mCountTagTv.setText(getString(R.string.register_count_63));
                } else {
                    mEtValue.setHint(getString(R.string.hex_only));
                    mEtValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mCountTagTv.setText(getString(R.string.register_count_2));
                    // Moving to decimal lowers an existing count above 2 to 2 and clears a count
                    // that does not parse, so the count field stays within the new limit.
                    String currentMaxReg = mEtCount.getText().toString();
                    if(!TextUtils.isEmpty(currentMaxReg)){
                        try{
                            int count = Integer.valueOf(currentMaxReg);
                            if(2 < count){
                                mEtCount.setText("2");
                            }
                        }catch (Exception e){
                            mEtCount.setText("");
                        }
                    }
                }
            }
        });
    }

    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other id, including click_tv, falls through to default and does nothing.
            switch (v.getId()) {
                case R.id.tv_trigger:
                    sendModbus();
                    break;
                case R.id.close_write_layout_tv:
                    pop();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks run in this order: address present, address is hex, count present, value present,
     * then the current mode's value format and length. The first failure shows a dialog, but only
     * while an activity is attached, and returns without sending anything.
     */
    private void sendModbus() {

        String address = getAddress();
        if (TextUtils.isEmpty(address)) {
            if (getActivity() != null) {
                showTipsByDialog(getActivity(),"Please input start address",null);
            }
            return;
        }

        if(!isTrueDigit(address)){
            if (getActivity() != null) {
                showTipsByDialog(getActivity(),"Please input Hex address",null);
            }
            return;
        }

        if (TextUtils.isEmpty(getCount())) {
            if (getActivity() != null) {
                showTipsByDialog(getActivity(),"Please input the size of registers",null);
            }
            return;
        }

        String value = getValue();
        if (TextUtils.isEmpty(value)) {
            if (getActivity() != null) {
                showTipsByDialog(getActivity(),"Please input the new value of register ",null);
            }
            return;
        }

        if (mHexRadio.isChecked()) {
            if (!isTrueDigit(value)) {
                if (getActivity() != null) {
                    showTipsByDialog(getActivity(),"Please input Hex value.",null);
                }
                return;
            }

            // Each register takes four hex characters, so the value length must equal count times
            // 4. For example, count 2 needs 8 characters such as 00010002.
            if( (Integer.valueOf(getCount()) * 4) != getValue().length() ){
                if (getActivity() != null) {
                    showTipsByDialog(getActivity(), getString(R.string.check_reg_count_value_length),null);
                }
                return;
            }
        } else {
            // getValue returns "-1" when the decimal text cannot be parsed, so that exact string
            // marks an invalid decimal entry.
            if (String.valueOf(-1).equals(value)) {
                if (getActivity() != null) {
                    showTipsByDialog(getActivity(),"Please input Decimal value.",null);
                }
                return;
            }

            // In decimal mode this length is measured on the hex string that getValue produced
            // from the number, not on the typed digits.
            if( (Integer.valueOf(getCount()) * 4) != getValue().length() ){
                if (getActivity() != null) {
                    showTipsByDialog(getActivity(), getString(R.string.check_reg_count_value_length),null);
                }
                return;
            }
        }

        // The address is typed in hex but passed to the protocol as a decimal string, while the
        // count and value go in as strings.
        byte[] setModh = LinKitProtocol.getSetModh(mModbusId, getDecimalAddress(address), getCount(), getValue());

        String dataString = LinKitProtocol.getDataContentString(setModh);
        // Posts the readable form of the frame on RxBus before the bytes go out. The cast on the
        // next line requires the parent fragment to be a B4eModbusDetailFragment.
        RxBus.get().post(new EventModString(dataString, true, false));
        ((B4eModbusDetailFragment) getParentFragment()).writeRegister(setModh);

        hideSoftInput();
    }

    /**
     * Returns the host activity as a Connecter, or null when it does not implement that interface.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return ((Connecter) _mActivity);
        }
        return null;
    }

    /**
     * 获取寄存器值的十六进制字符串
     */
    private String getValue() {
        // In hex mode the text is returned as typed. In decimal mode it is converted, with empty
        // text giving "" and unparseable text giving "-1".
        if (mHexRadio.isChecked()) {
            return mEtValue.getText().toString();
        } else {
            String val = mEtValue.getText().toString();
            if (TextUtils.isEmpty(val)) {
                return "";
            }
            String hexFromLong;
            try {
                hexFromLong = CommApi.getHexFromLong(Long.parseLong(val));
            } catch (Exception e) {
                return "-1";
            }
            return hexFromLong;
        }
    }

    /**
     * 寄存器的数量
     */
    private String getCount() {
        return mEtCount.getText().toString();
    }

    /**
     * 寄存器的起始地址
     */
    private String getAddress() {
        return mEtAddress.getText().toString();
    }

    /**
     * Converts the hex address to a decimal string, for example "1A" becomes "26". Text that will
     * not parse gives "-1", although sendModbus already checks the address with isTrueDigit before
     * calling this.
     */
    private String getDecimalAddress(String address) {
        int addressI;
        try {
            addressI = Integer.parseInt(address, 16);
        } catch (Exception e) {
            e.printStackTrace();
            addressI = -1;
        }
        return String.valueOf(addressI);
    }

    /**
     * 判断字符串是不是可以转化成整型
     * 10进制的不行，只能是16进制的
     */
    public static boolean isTrueDigit(String str) {
        // Accepts only text that parses as a signed int in base 16, so values above 7FFFFFFF are
        // rejected. For example, "1A" passes and "G1" fails.
        try {
            Integer.parseInt(str, 16);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static B4eWriteRegisterFragment newInstance(String modbusId) {
        B4eWriteRegisterFragment fragment = new B4eWriteRegisterFragment();
        Bundle bundle = new Bundle();
        bundle.putString(MODBUS_ID, modbusId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the views still exist, and unbind runs last, so the bound
        // fields are nulled after the base class cleanup.
        hideSoftInput();
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Shared by every Tips method below, each of which forwards its arguments to it unchanged.
     */
    private final TipsDelegate tipsDelegate = new TipsDelegate();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending tips are cancelled only when the fragment still has an activity, because
        // cancelTips needs a context.
        if (getActivity() != null) {
            cancelTips(getActivity());
        }
    }

    @Override
    public void showLoading(@Nullable Context context, @Nullable String msg) {
        tipsDelegate.showLoading(context, msg);
    }

    @Override
    public void showTipsByDialog(@Nullable Context context, @Nullable String description, @Nullable Integer type) {
        tipsDelegate.showTipsByDialog(context, description, type);
    }

    @Override
    public void showTipsByToast(@Nullable Context context, @Nullable String description, int duration, @Nullable Integer type) {
        tipsDelegate.showTipsByToast(context, description, duration, type);
    }

    @Override
    public void cancelTips(@NotNull Context context) {
        tipsDelegate.cancelTips(context);
    }

    @Override
    public void showTipsWillUserClose(@Nullable Context context, @NotNull String description, int duration, @Nullable Integer type, @Nullable Function1<? super CupertinoDialog, Unit> confirmCallback) {
        tipsDelegate.showTipsWillUserClose(context, description, duration, type, confirmCallback);
    }
}
