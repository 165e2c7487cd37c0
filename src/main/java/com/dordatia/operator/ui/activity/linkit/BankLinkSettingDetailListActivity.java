/*
 * Shows the registers of one RegisterGroup in a list, reads their current values from the device
 * one at a time, and lets the user write new values. The group arrives through newInstance's
 * arguments, and myInitView copies its template entries into showList before starting the read
 * sequence. Each read goes out through the presenter, and the reply arrives in
 * tcpReceiveInterface, which is registered only while the fragment is visible and then asks for
 * the next readable entry. Writes go straight to the host's Connecter, and the shared isChange
 * flag tells the receive and timeout handlers whether the pending reply belongs to a write or to
 * the read sequence.
 */
package com.dordatia.operator.ui.activity.linkit;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.dordatia.operator.R;
import com.dordatia.operator.adapter.BankLinkSettingDetailListAdapter;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.ModelBean;
import com.dordatia.operator.bean.SendRegisterValueBean;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.dialog.LoadRegisterListDialog;
import com.dordatia.operator.dialog.NewEditRegisterDialog;
import com.dordatia.operator.dialog.SelectEnumValuesDialog;
import com.dordatia.operator.dialog.SettingEditIPDialog;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.presenter.BankLinkSettingDetailListPresenter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;
import com.dordatia.operator.ui.widget.EditDialog;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.InverterUpgrade;
import com.dordatia.operator.util.NumberHandle;
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;
import com.dordatia.operator.util.view.OnRecyclerListener;
import com.dordatia.operator.view.BankLinkSettingDetailListView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.math.MathContext;

/**
 * A fragment, not an Android activity: the layout comes from setLayoutId, setup happens in
 * myInitView, and the host must implement Connecter for any command to be sent.
 */
public class BankLinkSettingDetailListActivity extends BaseSupportFragment implements OnRecyclerListener, BankLinkSettingDetailListView {
    private static final String REGISTER_GROUP = "registerGroup";
    private RegisterGroup registerGroup;
    private MyToolBar toolbar;
    private RecyclerView recyclerView;
    private BankLinkSettingDetailListAdapter adapter;
    private ArrayList<RegisterBean> showList;
    private BankLinkSettingDetailListPresenter presenter;
    /**
     * Set just before a write is sent. While true, the next reply or timeout is treated as the end
     * of that write, not as a read result.
     */
    private Boolean isChange = false;
    /**
     * Counts every template entry, non-readable ones included, and is handed to the progress
     * dialog as its total.
     */
    private int loadCount = 0;
    /**
     * Cursor into showList for the read sequence. onSendCommand advances it past the entry just
     * sent, so it usually points one beyond the register whose reply is awaited.
     */
    private int loadIndex = 0;
    private LinKitDataHandleDelegate linKitDataHandleDelegate = new LinKitDataHandleDelegate();
    /**
     * Replies are matched to beans through this address-keyed map from ProtocolRepository, loaded
     * once per fragment instance with a fixed key, not through showList.
     */
    private HashMap<Integer, RegisterBean> registerMap = ProtocolRepository.INSTANCE.getRegisterMap("19043360");

    /**
     * Packs the group into the fragment's arguments bundle under REGISTER_GROUP. myInitView reads
     * it back, so the fragment must be created here and not with a bare constructor.
     */
    public static BankLinkSettingDetailListActivity newInstance(RegisterGroup registerGroup) {
        BankLinkSettingDetailListActivity bankLinkSettingZeongActivity = new BankLinkSettingDetailListActivity();
        Bundle args = new Bundle();
        args.putSerializable(REGISTER_GROUP, registerGroup);
        bankLinkSettingZeongActivity.setArguments(args);
        return bankLinkSettingZeongActivity;
    }


    @Override
    public int setLayoutId() {
        return R.layout.activity_bank_link_setting_detail_list;
    }

    @Override
    public void myInitView() {
        // Reading the arguments here assumes the fragment came from newInstance. Otherwise
        // getArguments() has no group and the toolbar call below would fail.
        registerGroup = (RegisterGroup) getArguments().getSerializable(REGISTER_GROUP);
        showList = new ArrayList<>();
        recyclerView = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.recyclerView);
        toolbar = view.findViewById(com.zeninfor.operator.googleMapChint.R.id.toolbar);
        toolbar.setCenterIcon(registerGroup.getName(onContext()));
        toolbar.setLeftText(getString(R.string.common_back));
        toolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        presenter = new BankLinkSettingDetailListPresenter(onContext());
        presenter.attachView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(onContext()));
        adapter = new BankLinkSettingDetailListAdapter();
        adapter.setList(showList);
        adapter.setOnRecyclerListener(this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Drops any commands still queued on the host before this screen's reads start, so the
        // replies that follow can be taken as answers to the reads issued below.
        getMainActivity().clearCommndQueue();
        onLoadRegister();
    }

    /**
     * Rebuilds showList from the template list and starts the read sequence. Entries whose rw
     * string lacks "r" stay in the list but are flagged as errors, so they show as such and
     * getNextReadableCmd skips them.
     */
    private void onLoadRegister() {
        loadCount = 0;
        loadIndex = 0;
        showList.clear();
        for (RegisterBean registerBean : registerGroup.getTemplateList()) {
            if (!registerBean.getRw().contains("r")) {
                registerBean.setError(true);
            }
            showList.add(registerBean);
            loadCount = loadCount + 1;
        }
        // The progress dialog's confirm action pops the host's current command, which lets the
        // user abandon a read that is waiting.
        loadRegisterListDialog = new LoadRegisterListDialog(new LoadRegisterListDialog.LoadRegisterListDialogBuilder(onContext(), loadCount, new LoadRegisterListDialog.OnClick() {
            @Override
            public void onSure() {
                getMainActivity().popCommand();
            }
        }));
        // Only the first read is sent here. Each later read is triggered by the previous reply or
        // timeout.
        getNextReadableCmd(0);
    }

    /**
     * Scans forward from index for the first entry whose rw contains "r" and asks the presenter to
     * read its size from its start address. Returns that position, or -1 when none remain. For
     * example, with entries r, w, r and index 1, the entry at 1 is skipped and 2 is sent.
     */
    private int getNextReadableCmd(int index) {
        for (int i = index; i < showList.size(); i++) {
            if (showList.get(i) != null && showList.get(i).getRw() != null && showList.get(i).getRw().contains("r")) {
                loadIndex = i;
                presenter.onSendCommand(getMainActivity(), showList.get(i).getStartAddr(), showList.get(i).getSize());
                return i;
            }
        }
        return -1;
    }

    private LoadRegisterListDialog loadRegisterListDialog;

    /**
     * Queues one holding-register read per template entry in a single pass, with no waiting for
     * replies. The start address is hex text with an optional "0x"/"0X" prefix, so "0x2710" parses
     * to 10000. It becomes a decimal string and an int again before InverterUpgrade splits it into
     * two address characters.
     */
    private void getList() {
        byte[] sendCmd;
        for (int i = 0; i < registerGroup.getTemplateList().size(); i++) {
            String hexStr = Integer.parseInt(registerGroup.getTemplateList().get(i).getStartAddrHex().replace("0x", "").replace("0X", ""), 16) + "";
            // Size is halved to get the register count, so a size of 4 reads 2 registers.
            sendCmd = ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(Integer.parseInt(hexStr), 2), registerGroup.getTemplateList().get(i).getSize() / 2);
            LinkitCommand linkitCommand = new LinkitCommand();
            linkitCommand.setBody(sendCmd);
            getMainActivity().sendCommand(linkitCommand);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (getMainActivity() != null) {
            getMainActivity().removeReceiveListener(tcpReceiveInterface);
        }
    }


    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (getMainActivity() != null) {
            getMainActivity().addReceiveListener(tcpReceiveInterface);
        }
    }

    TcpReceiveInterface tcpReceiveInterface = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(byte[] sendCmd, byte[] receiveData) {
            try {
                if (isChange) {
                    isChange = false;
                    adapter.notifyDataSetChanged();
                    showToast(getString(R.string.common_execut_success));
                    hideLoading();
                } else {
                    //查询
                    Integer startAddress = linKitDataHandleDelegate.getSendCmdAddress(sendCmd);
                    // A sent command whose address cannot be recovered, or that has no bean in
                    // registerMap, still advances the sequence. The list is just not updated for
                    // it.
                    if (startAddress != null) {
                        RegisterBean registerBean = registerMap.get(startAddress);
                        if (registerBean != null) {
                            registerBean.setChange(false);
                            try {
                                linKitDataHandleDelegate.setValue2RegisterBean(receiveData, registerBean);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A reply that cannot be decoded marks the register as errored
                                // instead of stopping the read sequence.
                                registerBean.setError(true);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();

                    // Once loadIndex has run past the end of showList there is nothing left to
                    // request, so the dialog is closed directly.
                    if (loadIndex < showList.size()) {
                        int nextCMdIndex = getNextReadableCmd(loadIndex);
                        if (nextCMdIndex == -1) {
                            loadRegisterListDialog.onDismiss();
                        }
                    } else {
                        loadRegisterListDialog.onDismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after both modes and after any caught exception, so the wait indicator is
            // cleared for every reply.
            showWaitInfo(false);
        }

        @Override
        public void commandTimeOut(byte[] sendCmd, String errorString) {
            getMainActivity().popCommand();
            showWaitInfo(false);
            if (isChange) {
                isChange = false;
                hideLoading();
            } else {
                showList.get(loadIndex - 1).setError(true);
                adapter.notifyDataSetChanged();
                if (loadIndex < showList.size()) {
                    if (getNextReadableCmd(loadIndex) == -1) {
                        loadRegisterListDialog.onDismiss();
                    }
                } else {
                    loadRegisterListDialog.onDismiss();
                }
            }
        }

        @Override
        public void receiveAgent(byte[] sendCmd, byte[] agentData) {

        }
    };

    /**
     * Returns the host activity as a Connecter, or null when it does not implement it. Most
     * callers use the result without a null check, so the host is expected to implement it.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }

    /**
     * Renders each byte as two lowercase hex digits, so "AB" becomes "4142". Negative bytes are
     * formatted as unsigned by the %02x byte conversion, so -1 gives "ff".
     */
    private String bytesToString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        // 遍历
        for (byte byteChar : bytes) {
            // 转为16进制
            stringBuilder.append(String.format("%02x", byteChar));
        }
        return stringBuilder.toString();
    }


    @Override
    public void onItemClickListener(final int position) {
        final RegisterBean registerConfig = showList.get(position);

        if ("4".equals(registerConfig.getType())) {
            showTimePickerView(registerConfig);
        } else if ("6".equals(registerConfig.getType())) {
            showIpInputDialog(registerConfig);
        } else if ("3".equals(registerConfig.getType())) {
            EditDialog editDialog = new EditDialog(getContext());
            editDialog.setTitle(registerConfig.getName());
            editDialog.getNameEdit().setHint(registerConfig.getValue());
            editDialog.getNameEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Rejects an inserted chunk entirely unless every character is a hex digit, and
            // uppercases the accepted ones. A pasted "1g" is dropped as a whole, while "ab" is
            // entered as "AB".
            InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                Pattern pattern = Pattern.compile("^[0-9A-Fa-f]+$");
                java.util.regex.Matcher matcher = pattern.matcher(source);
                if (!matcher.matches()) {
                    return "";
                }
                return source.toString().toUpperCase();
            };
            // With the hex filter, the field holds at most 12 uppercase hex characters.
            editDialog.getNameEdit().setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(12)});
            editDialog.setOnOkClickListener(new EditDialog.OkOnClickListener() {
                @Override
                public void onOkClick() {
                    String s = editDialog.getNameEdit().getText().toString();
                    registerConfig.setChange(true);
                    registerConfig.setValue(s);
                    adapter.notifyDataSetChanged();
                    isChange = true;
                    // The typed hex text is passed as the string value directly, with size / 2 as
                    // the register count.
                    byte[] sendCmd = ModbusProtocol.getWriteStrValueCmdByteArray(registerConfig.getStartAddr(), registerConfig.getSize() / 2, s);
                    getMainActivity().sendCommand(new LinkitCommand(sendCmd));
                }

                @Override
                public void onCancelClick() {
                }
            });
            editDialog.showMyDialog();
        } else if ("7".equals(registerConfig.getType())) {
            EditDialog editDialog = new EditDialog(getContext());
            editDialog.setTitle(registerConfig.getName());
            // Limits input to twice the register's size in characters. The typed text is later
            // converted to a hex string of its bytes in the platform's default charset before
            // writing.
            editDialog.getNameEdit().setFilters(new InputFilter[]{new InputFilter.LengthFilter(registerConfig.getSize() * 2)});
            editDialog.getNameEdit().setHint(registerConfig.getValue());
            editDialog.setOnOkClickListener(new EditDialog.OkOnClickListener() {
                @Override
                public void onOkClick() {
                    String s = editDialog.getNameEdit().getText().toString();
                    registerConfig.setChange(true);
                    registerConfig.setValue(s);
                    adapter.notifyDataSetChanged();
                    isChange = true;
                    String stringHex = bytesToString(s.getBytes());
                    byte[] sendCmd = ModbusProtocol.getWriteStrValueCmdByteArray(registerConfig.getStartAddr(), registerConfig.getSize() / 2, stringHex);
                    getMainActivity().sendCommand(new LinkitCommand(sendCmd));
                }

                @Override
                public void onCancelClick() {
                }
            });
            editDialog.showMyDialog();
        } else {

            // A register with exactly one enum value is written by simple confirmation, with no
            // value choice. Address 9987 is refused with a tip unless the operator info map's
            // GRID_STANDARD entry parses to 7.
            if (1 == registerConfig.getEnumValues().size()) {
                if (registerConfig.getStartAddr() == 9987 && Integer.valueOf(ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps().get("GRID_STANDARD")) != 7) {
                    showTipsByDialog(getString(R.string.lcd_msg_only_cei021), null);
                } else {
                    LinkitDialog dialog = new LinkitDialog(getContext()); // 实例化Dialog
                    dialog.setTitle(registerConfig.getName());
                    dialog.setContent(getString(R.string.send_command));
                    dialog.setOnCancelListener();
                    dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {
                            isChange = true;
                            showLoading();
                            // A size of 2 means a single 16-bit register, which selects the short
                            // form of the set-register command.
                            boolean isShort = registerConfig.getSize() / 2 == 1;
                            byte[] sendCmd = ModbusProtocol.getSetRegister(registerConfig.getStartAddr(), Integer.parseInt(registerConfig.getEnumValues().get(0).getValue()), isShort);
                            new SendRegisterValueBean(sendCmd, position, String.valueOf(registerConfig.getEnumValues().get(0).getValue())).setNeedShowSettingValue(false);
                            getMainActivity().sendCommand(new LinkitCommand(sendCmd));
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.showMyDialog();
                }
            } else {
                // The value type becomes "ENUM" when the register has any enum values and stays
                // "SDEC" otherwise.
                String valueType = "SDEC";
                if (registerConfig.getEnumValues() != null) {
                    if (registerConfig.getEnumValues().size() > 0) {
                        valueType = "ENUM";
                    }
                }

                //根据范围
                List<ModelBean.RegisterMapEntity.ValueRangeEntity> valueRangeEntityList = new ArrayList<>();
                // Copies the register's min/max pairs into ValueRangeEntity objects for the
                // RegisterMapEntity built below. A null range list gives an empty entity list.
                List<RegisterBean.Range> rangeList = registerConfig.getValueRange();
                if (rangeList != null) {
                    for (RegisterBean.Range range : rangeList) {
                        ModelBean.RegisterMapEntity.ValueRangeEntity valueRangeEntity = new ModelBean.RegisterMapEntity.ValueRangeEntity();
                        valueRangeEntity.setMinValue(range.getMinValue());
                        valueRangeEntity.setMaxValue(range.getMaxValue());
                        valueRangeEntityList.add(valueRangeEntity);
                    }
                }
                ModelBean.RegisterMapEntity registerMapEntity = new ModelBean.RegisterMapEntity(valueType, registerConfig.getName(), registerConfig.getUnits(), registerConfig.getEnumValues(), valueRangeEntityList);
                registerMapEntity.setScaleFactor(registerConfig.getOffset().floatValue());
                if (registerConfig.getEnumValues().size() > 0) {
                    new SelectEnumValuesDialog(new SelectEnumValuesDialog.SelectEnumValuesDialogBuilder(onContext(), showList.get(position).getName(), registerConfig.getEnumValues(), new SelectEnumValuesDialog.OnClick() {
                        @Override
                        public void onSure(RegisterBean.EnumValue enumValue) {
                            isChange = true;
                            int value = Integer.parseInt(enumValue.getValue());
                            byte[] sendCmd = ModbusProtocol.getSetRegister(registerConfig.getStartAddr(), value, registerConfig.getSize() / 2 == 1);
                            getMainActivity().sendCommand(new LinkitCommand(sendCmd));
                            showList.get(position).setValue(enumValue.getName());
                            showList.get(position).setChange(true);
                            adapter.notifyDataSetChanged();
                        }
                    }));
                } else {
                    new NewEditRegisterDialog(new NewEditRegisterDialog.NewEditRegisterDialogBuilder(onContext(), registerConfig, new NewEditRegisterDialog.OnClick() {
                        @Override
                        public void onSure(String value) {
                            if (!TextUtils.isEmpty(value)) {
                                if (!TextUtils.isEmpty(value)) {
                                    List<RegisterBean.EnumValue> enumValues = registerConfig.getEnumValues();
                                    double offset = registerConfig.getOffset();
                                    byte[] sendCmd;
                                    if (enumValues != null && enumValues.size() > 0) {
                                        int modbusValue;
                                        modbusValue = Integer.parseInt(value);
                                        sendCmd = ModbusProtocol.getSetRegister(registerConfig.getStartAddr(), modbusValue, registerConfig.getSize() / 2 == 1);
                                        getMainActivity().sendCommand(new LinkitCommand(sendCmd));
                                    } else {
                                        double inputValue;
                                        try {
                                            inputValue = Double.parseDouble(value);
                                        } catch (NumberFormatException e) {
                                            showTipsByDialog(getString(R.string.only_support_number), null);
                                            return;
                                        }
                                        if (registerConfig.getOffset() != 0) {
                                            // The input goes through String.valueOf so that
                                            // BigDecimal keeps its decimal form, 12.5 staying 12.5
                                            // instead of picking up binary fraction digits.
                                            BigDecimal scaleFactor = new BigDecimal(String.valueOf(inputValue));
                                            // A quotient with no exact decimal form, e.g. 1 / 0.3,
                                            // is rounded to 34 digits.
                                            BigDecimal sendBigDecimal = scaleFactor.divide(new BigDecimal(String.valueOf(registerConfig.getOffset())), MathContext.DECIMAL128);
                                            // The range is checked on the raw value, not on what
                                            // the user typed. With offset 0.1 and a range of 0 to
                                            // 1000, an input of 12.5 gives raw 125 and passes,
                                            // while 150 gives 1500 and is refused.
                                            if (rangeList != null) {
                                                // One matching range is enough, so the ranges act as
                                                // a union of allowed intervals.
                                                boolean isLegal = false;
                                                for (int i = 0; i < rangeList.size(); i++) {
                                                    RegisterBean.Range range = rangeList.get(i);
                                                    if (sendBigDecimal.compareTo(BigDecimal.valueOf(range.getMinValue())) >= 0 && sendBigDecimal.compareTo(BigDecimal.valueOf(range.getMaxValue())) <= 0) {
                                                        isLegal = true;
                                                        break;
                                                    }
                                                }
                                                if (!isLegal) {
                                                    showTipsByDialog(getString(R.string.string_please_input_correct_number), null);
                                                    return;
                                                }
                                                // The input must be a whole multiple of the offset:
                                                // 12.55 with offset 0.1 leaves 0.05 and is refused.
                                                // Both this check and the range check run only when
                                                // the register has a range list.
                                                if (scaleFactor.remainder(new BigDecimal(String.valueOf(registerConfig.getOffset()))).doubleValue() != 0) {
                                                    showTipsByDialog(getString(R.string.input_data_with_a_precision_of_value_times, String.valueOf(offset)), null);
                                                    return;
                                                }

                                            }
                                            // intValue drops any fractional part of the raw value,
                                            // so inputs that passed the multiple check write
                                            // exactly the quotient.
                                            sendCmd = ModbusProtocol.getSetRegister(registerConfig.getStartAddr(), sendBigDecimal.intValue(), registerConfig.getSize() / 2 == 1);
                                            offset = registerConfig.getOffset();
                                            getMainActivity().sendCommand(new LinkitCommand(sendCmd));
                                            // Reformats the displayed value with as many decimals
                                            // as NumberHandle derives from the offset, so the row
                                            // shows the typed number at the offset's precision.
                                            value = String.format("%." + new NumberHandle().getPrecisionByOtherNumber(offset) + "f", Double.parseDouble(value));
                                        } else {
                                            // A zero offset gives no raw value to write, so nothing
                                            // is sent and the row is not marked as changed.
                                            return;
                                        }
                                    }
                                    isChange = true;
                                    String unit = showList.get(position).getUnits();
                                    // The unit is appended for display unless it is empty or the
                                    // placeholder "N/A".
                                    if (!TextUtils.isEmpty(unit) && !"N/A".equals(unit.trim())) {
                                        value = value + unit;
                                    }

                                    showList.get(position).setValue(value);
                                    showList.get(position).setChange(true);
                                    // Only the wait indicator is switched on here, not the loading
                                    // dialog. The receive handler switches it off again when the
                                    // reply comes.
                                    showWaitInfo(true);
                                }
                            }
                        }
                    }));
                }
            }
        }

    }


    private void showIpInputDialog(RegisterBean registerConfig) {
        {
            new SettingEditIPDialog(new SettingEditIPDialog.SettingEditIPDialogBuilder(getContext(), registerConfig.getName(), registerConfig.getValue(), ip -> {
                String[] ips = ip.split("\\.");
                if (ips.length == 4) {
                    try {
                        registerConfig.setValue(ip);
                        String hexIp = String.format("%02x", Integer.parseInt(ips[0])) +
                                String.format("%02x", Integer.parseInt(ips[1])) +
                                String.format("%02x", Integer.parseInt(ips[2])) +
                                String.format("%02x", Integer.parseInt(ips[3]));
                        hexIp = hexIp.toUpperCase();
                        registerConfig.setChange(true);
                        adapter.notifyDataSetChanged();
                        isChange = true;
                        byte[] sendCmd = ModbusProtocol.getWriteStrValueCmdByteArray(registerConfig.getStartAddr(), registerConfig.getSize() / 2, hexIp);
                        getMainActivity().sendCommand(new LinkitCommand(sendCmd));
                    } catch (NumberFormatException e) {
                    }
                }
            }));
        }
    }

    /**
     * Shows a date-time picker and writes the chosen time to the register.
     */
    private void showTimePickerView(RegisterBean registerBean) {
        // The chosen date-time is formatted with dashes, which are then removed to give 14 digits.
        // Two zeros are appended to make 16 characters, which are written as the register's hex
        // value. The dashed form is kept as the displayed value.
        TimePickerView pvCus = new TimePickerBuilder(getActivity(), (date, v) -> {//选中事件回调
            isChange = true;
            showLoading();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String strValue = format.format(date);
            String hexVal = strValue.replace("-", "") + "00";
            registerBean.setValue(strValue);
            registerBean.setChange(true);
            adapter.notifyDataSetChanged();
            byte[] sendCmd = ModbusProtocol.getWriteStrValueCmdByteArray(registerBean.getStartAddr(), registerBean.getSize() / 2, hexVal);
            getMainActivity().sendCommand(new LinkitCommand(sendCmd));
        }).setType(new boolean[]{true, true, true, true, true, true})
                .setSubmitText(getString(R.string.common_ok))
                .setCancelText(getString(R.string.common_cancel))
                .setLabel(getString(R.string.common_year), getString(R.string.common_month), getString(R.string.unit_day), getString(R.string.unit_hour), getString(R.string.unit_minute), getString(R.string.unit_seconds))
                .setTitleText(registerBean.getName())
                .setOutSideCancelable(true)
                .build();
        pvCus.show();
    }

    @Override
    public void onCheckTypeValue(List<RegisterBean> registerBeanList) {
        adapter.setList(registerBeanList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSendCommand() {
        loadRegisterListDialog.setLoadIndex(loadIndex);
        loadRegisterListDialog.setLoadRegisterName(showList.get(loadIndex).getName());
        loadIndex = loadIndex + 1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cancleRequest();
        presenter.detachView();
    }

}
