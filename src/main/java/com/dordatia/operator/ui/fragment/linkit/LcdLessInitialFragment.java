/*
 * Walks the user through configuring an inverter over a Modbus link. The user picks grid code, PV
 * connection type, neutral line, RS485 settings and clock from a list of rows. Requests go out
 * through the host activity's Connecter command queue, and replies come back to
 * mReceiveDataListener, which is attached only while the fragment is visible. Read replies fill
 * the shared ModbusAnalysis cache (device type, V0X2B1B), which setGridCode later uses to build
 * its list. Write acknowledgements copy the chosen values into that cache and call
 * checkNextEnable. Next sends grid code and neutral line together, and only that write's
 * acknowledgement leads on to LcdLessMainFragment.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.SettingRS485RateEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.data.model.Grid;
import com.dordatia.operator.mvp.data.repository.local_repository.PowerGridRegulationsRepository;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.ListChooseDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.InverterUpgrade;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.operator.util.modbusanalysis.ModbusBasicInfoBean;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.j1adong.library.utils.DensityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class LcdLessInitialFragment extends BaseSupportFragment {
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.status_view)
    StatusViewKitkat mStatusView;
    @BindView(R.id.ll_bottom)
    LinearLayout mLlBottom;
    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(R.id.toolbar_top_layout)
    LinearLayout mToolbarTopLayout;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.tv_cancel)
    MyTextView mTvCancel;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.tv_next)
    MyTextView mTvNext;
    /**
     * Bound in onCreateView and released in onDestroyView; the bound views must not be touched
     * after that.
     */
    Unbinder unbinder;
    /**
     * Row indexes into mItems, matching the order initRv adds the rows. The RS485 row is added
     * only when device type is not 10. In that case the clock row moves up to index 3, which is
     * why the tap handler maps RS485_POSITION to setSyncTime(3).
     */
    private static final int GRID_CODE_POSITION = 0;
    private static final int PV_CONNECTION_POSITION = 1;
    private static final int NEUTRAL_LINE_POSITION = 2;
    private static final int RS485_POSITION = 3;
    /**
     * Points at the clock row only when the RS485 row exists; otherwise index 4 is past the end of
     * a four-row list.
     */
    private static final int SYNC_TIME_POSITION = 4;
    /**
     * Passed to startForResult in setRs485 and matched again in onFragmentResult.
     */
    private int RS485_REQUEST_CODE = 1001;
    private Items mItems;
    private MultiTypeAdapter multiTypeAdapter;
    /**
     * -1 means not chosen yet, and both checkNextEnable and sendSetGridCodeCommand treat -1 as
     * missing. setGridCode can fill this from the cached GRID_STANDARD value before the user picks
     * anything.
     */
    private int mGridCodeNum = -1;
    /**
     * Both selected list indexes map the same way: index 0 becomes register value 23130, and any
     * other index becomes 42405.
     */
    private int mNeutralLinePosition = -1;
    private int mPvConnectionPosition = -1;
    /**
     * Index into mRateList chosen on the RS485 screen. The 11015 acknowledgement caches BAUD_RATE
     * as this index plus one.
     */
    private int mSelectRs485Position = -1;
    /**
     * Address returned by the RS485 screen; the row shows it only when it is above 0.
     */
    private int mRS485Address = -1;
    /**
     * Becomes true once the user confirms the clock sync, and checkNextEnable requires it for
     * every device type.
     */
    private boolean mSyncTimeTag = false;
    /**
     * Raw time from CommApi.getCurrentTime; this raw value, not the formatted display text, is
     * what sendSyncTimeCommand writes.
     */
    private String mSyncTime;
    /**
     * Baud rates by index, so index 2 reads 9600 in the RS485 row text.
     */
    private List<String> mRateList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lcd_less_initial, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Indexes 0 to 3 must line up with the rate positions reported by the RS485 screen and the
        // event bus.
        mRateList.add("2400");
        mRateList.add("4800");
        mRateList.add("9600");
        mRateList.add("19200");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Drops any commands still queued from an earlier screen before this screen queues its
        // reads.
        getMainActivity().clearCommndQueue();
        initialToolbar();
        // initRv runs before sendGetDeviceType, so its row layout depends on whatever device type
        // ModbusAnalysis already holds.
        initRv();
        // Its replies are parsed in receiveModbus into DEVICE_TYPE and DEVICE_TYPE_NUMBER, which
        // feed the grid list lookup.
        sendGetDeviceType();

        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disconnects at once, unlike the toolbar and back key, which confirm first
                // through handleBack and mark the disconnect as user-requested.
                getMainActivity().disconnect();
            }
        });

        // Next writes grid code and neutral line, and the 10508 acknowledgement then calls
        // handleNext from receiveModbus.
        mTvNext.setOnClickListener(v -> sendSetGridCodeCommand());
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Guarded because getMainActivity returns null when the host is not a Connecter. The
        // listener is added again in onSupportVisible.
        if(getMainActivity() != null) {
            getMainActivity().removeReceiveListener(mReceiveDataListener);
        }
    }

    /**
     * Queues a basic-info read with a 4000 ms timeout and two retries, then a holding-register
     * read at 10507. receiveModbus recognises the type 3 reply to the second read by comparing it
     * with a freshly built copy of the same request.
     */
    private void sendGetDeviceType() {
        byte[] basicInfo = ModbusProtocol.getBasicInfo();
        LinkitCommand linkitCommand = new LinkitCommand();
        linkitCommand.setBody(basicInfo);
        linkitCommand.setTimeOut(4000L);
        linkitCommand.setRetryTimes(2);
        getMainActivity().sendCommand(linkitCommand);

        byte[] commandWithCRCCode = ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(10507, 2), 1);
        getMainActivity().sendCommand(new LinkitCommand(commandWithCRCCode));
    }

    /**
     * Returns without sending until both a grid code and a neutral line are known. PV connection
     * and clock are written as soon as each is chosen, so they are not part of this command.
     */
    private void sendSetGridCodeCommand() {
        if (-1 == mNeutralLinePosition || -1 == mGridCodeNum) {
            return;
        }

        // 23130 (0x5A5A) for the first option, 42405 (0xA5A5) otherwise
        int intNeutralLine = 23130;
        if (mNeutralLinePosition != 0) { intNeutralLine = 42405; }

        // Grid code and neutral line go out in one write, and receiveModbus matches its
        // acknowledgement on address 10508.
        byte[] commandWithCRCCode = ModbusProtocol.getSetGridCodeNeutralLine(mGridCodeNum, intNeutralLine);
        getMainActivity().sendCommand(new LinkitCommand(commandWithCRCCode));
    }

    /**
     * Called right after mPvConnectionPosition is stored. The 10510 acknowledgement recomputes the
     * same value for the cache.
     */
    private void sendSetPvConnectiongCommand() {
        int intPvConnection = 23130;
        if (mPvConnectionPosition != 0) { intPvConnection = 42405; }

        byte[] commandWithCRCCode = ModbusProtocol.getSetPvConnection(intPvConnection);
        getMainActivity().sendCommand(new LinkitCommand(commandWithCRCCode));
    }

    /**
     * Uses the time captured when the user confirmed the dialog; the write is acknowledged on
     * address 11010.
     */
    private void sendSyncTimeCommand() {
        byte[] commandWithAddressType = ModbusProtocol.getSetSyncTime(mSyncTime);
        getMainActivity().sendCommand(new LinkitCommand(commandWithAddressType));
    }

    /**
     * If a LcdLessMainFragment is already on the stack, this fragment is popped to return to it;
     * otherwise this fragment is replaced by a new one.
     */
    private void handleNext() {
        LcdLessMainFragment lcdLessMainFragment = findFragment(LcdLessMainFragment.class);
        if (lcdLessMainFragment == null) {
            startWithPop(LcdLessMainFragment.newInstance());
        } else {
            pop();
        }
    }

    private void initRv() {
        multiTypeAdapter = new MultiTypeAdapter();
        // Taps are routed by row index, so they rely on the row order built below.
        multiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
            @Override
            public void onClick(int position, Object item) {
                if (position == GRID_CODE_POSITION) {
                    setGridCode();
                } else if (PV_CONNECTION_POSITION == position) {
                    setPvConnection();
                } else if (NEUTRAL_LINE_POSITION == position) {
                    setNeutralLine();
                } else if (RS485_POSITION == position) {
                    // With device type 10 there is no RS485 row, so index 3 is the clock row and
                    // opens the clock dialog instead.
                    int deviceType = ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType();
                    if (deviceType == 10) {
                        setSyncTime(3);
                    } else {
                        setRs485();
                    }
                } else if (SYNC_TIME_POSITION == position) {
                    // On device type 10 the list has only four rows, so this branch is limited to
                    // the five-row layout.
                    int deviceType = ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType();
                    if (deviceType != 10) {
                        setSyncTime(SYNC_TIME_POSITION);
                    }
                }
            }
        }));
        mItems = new Items();
        mItems.add(new OptionContentItem(getString(R.string.common_gridcode), "", true));
        mItems.add(new OptionContentItem(getString(R.string.lcd_pv_link_type), "", true));
        mItems.add(new OptionContentItem(getString(R.string.lcd_nline), "", true));
        // The device type decides whether the RS485 row exists, which shifts the clock row's
        // index.
        int deviceType = ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType();
        if (deviceType != 10) {
            mItems.add(new OptionContentItem(getString(R.string.lcd_rs485), "", true));
        }
        mItems.add(new OptionContentItem(getString(R.string.lcd_inverter_clock), "", true));

        multiTypeAdapter.setItems(mItems);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerLine(1));
        mRecyclerView.setAdapter(multiTypeAdapter);
    }

    /**
     * position is the row whose text is updated: 3 without the RS485 row, 4 with it.
     */
    private void setSyncTime(int position) {
        LinkitDialog linkitDialog = new LinkitDialog(getContext());
        linkitDialog.setTitle(getString(R.string.lcd_inverter_clock));
        linkitDialog.setContent(getString(R.string.sync_mobile_time));
        linkitDialog.setCancelAble(false);
        linkitDialog.setOnCancelListener();
        linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                // The flag and the row text are set before the write is acknowledged.
                mSyncTimeTag = true;
                mSyncTime = CommApi.getCurrentTime();
                // The formatted string is only for display in the row.
                String syncTime = CommApi.decoSyncTime(mSyncTime);
                ((OptionContentItem) mItems.get(position)).setValue(syncTime);
                multiTypeAdapter.notifyDataSetChanged();
                sendSyncTimeCommand();
            }

            @Override
            public void onCancel() {

            }
        });
        linkitDialog.showMyDialog();
    }

    private void setPvConnection() {
        List<String> strings = new ArrayList<>();
        // Option names come from the enum of register 10510 in the current protocol's register
        // map.
        RegisterBean pvConnection = ProtocolRepository.INSTANCE.getRegisterMap(ModbusAnalysis.getInstance().getProtocolNumber()).get(10510);
        if (pvConnection != null && pvConnection.getEnumValues() != null) {
            for (RegisterBean.EnumValue enumValue : pvConnection.getEnumValues()) {
                // Places the 23130 name at index 0 and the 42405 name at index 1 in either enum
                // order. If 42405 comes first it goes in at 0 and is pushed to 1 when 23130 is
                // inserted; if 23130 comes first, min(1, 1) puts 42405 at 1. Enum entries with
                // other values are skipped.
                if ("23130".equals(enumValue.getValue())) {
                    strings.add(0, enumValue.getName());
                } else if ("42405".equals(enumValue.getValue())) {
                    strings.add(Math.min(1, strings.size()), enumValue.getName());
                }
            }
        } else {
            // Fallback labels used when the protocol has no enum for 10510; index 0 still stands
            // for 23130.
            strings.add("independent connection");
            strings.add("parallel connection");
        }

        ListChooseDialog listChooseDialog = new ListChooseDialog(getContext());
        listChooseDialog.setTitle(getString(R.string.lcd_pv_link_type));
        listChooseDialog.setItems(strings, mPvConnectionPosition);

        listChooseDialog.setMyOnSelectedListener(new ListChooseDialog.MyOnSelectedListener() {
            @Override
            public void onSelected(int position) {
                // Stored before sending, because sendSetPvConnectiongCommand and the
                // acknowledgement handler both read this index.
                mPvConnectionPosition = position;
                ((OptionContentItem) mItems.get(PV_CONNECTION_POSITION)).setValue(strings.get(position));
                multiTypeAdapter.notifyDataSetChanged();
                sendSetPvConnectiongCommand();
            }
        });
        listChooseDialog.show();
    }

    private void setRs485() {
        // Passes the current rate index and address to the RS485 screen; its result comes back
        // through onFragmentResult.
        LcdlessRS485ConfigFragment fragment = LcdlessRS485ConfigFragment.newInstance(mSelectRs485Position, mRS485Address);
        startForResult(fragment, RS485_REQUEST_CODE);
    }

    private void setNeutralLine() {
        List<String> strings = new ArrayList<>();
        // Same build as setPvConnection, using the enum of register 10509, with the 23130 name at
        // index 0 and the 42405 name at index 1.
        RegisterBean neutralLine = ProtocolRepository.INSTANCE.getRegisterMap(ModbusAnalysis.getInstance().getProtocolNumber()).get(10509);
        if (neutralLine != null && neutralLine.getEnumValues() != null) {
            for (RegisterBean.EnumValue enumValue : neutralLine.getEnumValues()) {
                if ("23130".equals(enumValue.getValue())) {
                    strings.add(0, enumValue.getName());
                } else if ("42405".equals(enumValue.getValue())) {
                    strings.add(Math.min(1, strings.size()), enumValue.getName());
                }
            }
        } else {
            strings.add("connected to N line");
            strings.add("not connected to N line");
        }

        ListChooseDialog listChooseDialog = new ListChooseDialog(getContext());
        listChooseDialog.setTitle(getString(R.string.lcd_nline));
        listChooseDialog.setItems(strings, mNeutralLinePosition);

        listChooseDialog.setMyOnSelectedListener(new ListChooseDialog.MyOnSelectedListener() {
            @Override
            public void onSelected(int position) {
                // Only stored here; the neutral line is written later, together with the grid
                // code, when Next is tapped.
                mNeutralLinePosition = position;
                ((OptionContentItem) mItems.get(NEUTRAL_LINE_POSITION)).setValue(strings.get(position));
                multiTypeAdapter.notifyDataSetChanged();
                checkNextEnable();
            }
        });
        listChooseDialog.show();
    }

    /**
     * Reveals Next once every required choice is made, and returns early while any is still
     * missing.
     */
    private void checkNextEnable() {
        int deviceType = ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType();
        if (deviceType == 10) {
            // Device type 10 has no RS485 row, so an RS485 choice is not required there.
            if (mGridCodeNum == -1 || !mSyncTimeTag || mNeutralLinePosition == -1 || mPvConnectionPosition == -1) {
                return;
            }
        } else {
            if (mGridCodeNum == -1 || !mSyncTimeTag || mNeutralLinePosition == -1 || mPvConnectionPosition == -1 || mSelectRs485Position == -1) {
                return;
            }
        }

        // The button slides up from 100 dp below its place while fading in over 1000 ms. It
        // replays on each later call once everything is set, for example after each write
        // acknowledgement.
        mTvNext.setVisibility(View.VISIBLE);
        mTvNext.setAlpha(0f);
        mTvNext.setTranslationY(DensityUtils.dp2px(getContext(), 100f));
        mTvNext.animate().translationY(0).alpha(1).setDuration(1000).setInterpolator(new DecelerateInterpolator(2)).start();
    }

    private void setGridCode() {
        List<Grid> regulationsList = new ArrayList<>();
        List<String> gridNames = new ArrayList<>();

        // Preselects the device's current standard in the dialog. A value that does not parse as
        // an integer leaves mGridCodeNum as it was.
        String gridCode = ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps().get("GRID_STANDARD");
        if (gridCode != null && !gridCode.isEmpty()) {
            try {
                mGridCodeNum = Integer.parseInt(gridCode);
            } catch (NumberFormatException e) {
            }
        }

        String deviceNumber = ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceNumber();
        String deviceTypeNumber = ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps().get("DEVICE_TYPE_NUMBER");
        String v0x2b1b = ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps().get("V0X2B1B");
        // The grid list is filtered by the device number and by DEVICE_TYPE_NUMBER and V0X2B1B,
        // which are cached from earlier register reads.
        List<Grid> list = PowerGridRegulationsRepository.INSTANCE.getCurrentInverterGridList(deviceNumber, deviceTypeNumber, v0x2b1b, false);

        // Stays -1 when no grid value matches the current code.
        int position = -1;
        if(list != null) {
            for (int i = 0; i < list.size(); i++) {
                Grid regulations = list.get(i);
                regulationsList.add(regulations);
                gridNames.add(regulations.getGridName());
                // getGridValue is boxed, so it is checked for null before the compare. When
                // several entries match, the last one sets position.
                if (regulations.getGridValue() != null && regulations.getGridValue() == mGridCodeNum) {
                    position = i;
                }
            }
        } else {
            // Single placeholder entry used when no grid list is returned.
            Grid grid = new Grid("NONE", 0);
            regulationsList.add(grid);
            gridNames.add(grid.getGridName());
        }

        ListChooseDialog listChooseDialog = new ListChooseDialog(getContext());
        listChooseDialog.setTitle(getString(R.string.common_gridcode));
        listChooseDialog.setItems(gridNames, position);

        listChooseDialog.setMyOnSelectedListener(new ListChooseDialog.MyOnSelectedListener() {
            @Override
            public void onSelected(int position) {
                Grid regulation = regulationsList.get(position);
                // An entry without a grid value is ignored, which leaves the previous choice in
                // place.
                if (regulation == null || regulation.getGridValue() == null) {
                    return;
                }

                // Only stored here; it is written together with the neutral line when Next is
                // tapped.
                mGridCodeNum = regulation.getGridValue();
                String gridName = regulation.getGridName();

                ((OptionContentItem) mItems.get(GRID_CODE_POSITION)).setValue(gridName);
                multiTypeAdapter.notifyDataSetChanged();
                checkNextEnable();
            }
        });
        listChooseDialog.show();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Re-reads basic info, grid code and register 11035 each time this screen becomes visible,
        // including on return from the RS485 screen.
        sendModbusSnInfo();
        if(getMainActivity() != null) {
            getMainActivity().addReceiveListener(mReceiveDataListener);
        }
    }

    private void initialToolbar() {
        mToolbar.setLeftText(getString(R.string.string_quit));
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    public void sendModbusSnInfo() {
        byte[] commandWithAddressType = ModbusProtocol.getBasicInfo();
        getMainActivity().sendCommand(new LinkitCommand(commandWithAddressType));

        byte[] commandWithGridCode = ModbusProtocol.getGridCode();
        LinkitCommand linkitCommand = new LinkitCommand(commandWithGridCode);
        linkitCommand.setTimeOut(4000L);
        linkitCommand.setRetryTimes(2);
        getMainActivity().sendCommand(linkitCommand);

        LinkitCommand linkitCommand1 = new LinkitCommand();
        // Its type 3 reply is stored as V0X2B1B, one of the inputs to the grid list filter in
        // setGridCode.
        byte[] commandFirmIssueVersion = ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(11035, 2), 1);
        linkitCommand1.setBody(commandFirmIssueVersion);
        linkitCommand1.setTimeOut(4000L);
        linkitCommand1.setRetryTimes(1);
        getMainActivity().sendCommand(linkitCommand1);
    }

    private void handleBack() {
        // Asks for confirmation before disconnecting; the dialog cannot be dismissed by
        // cancelling.
        LinkitDialog linkitDialog = new LinkitDialog(_mActivity);
        linkitDialog.setCancelAble(false);
        linkitDialog.setContent(getString(R.string.connect_disconnect_wifidongle));
        linkitDialog.setTitleIcon(getString(R.string.fa_dislink));
        linkitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                // Marks the disconnect as user-requested before it starts.
                getMainActivity().setDisconnectByUser(true);
                getMainActivity().disconnect();
            }

            @Override
            public void onCancel() {

            }
        });
        linkitDialog.setOnCancelListener();
        linkitDialog.showMyDialog();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Always consumes the back key, so back never pops this fragment directly.
        handleBack();
        return true;
    }

    /**
     * Returns null when the host activity is not a Connecter, so callers that do not check depend
     * on that host type.
     */
    private Connecter getMainActivity() {
        Connecter connecter = null;
        if(_mActivity instanceof Connecter){
            connecter = (Connecter)_mActivity;
        }

        return connecter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Puts the model from the cached basic info in the toolbar title; a null bean or an empty
     * model leaves the title unchanged.
     */
    private void handleInfo() {
        ModbusBasicInfoBean modbusBasicInfoBean = ModbusAnalysis.getInstance().getModbusBasicInfoBean();
        if (modbusBasicInfoBean == null) {
            return;
        }

        String model = modbusBasicInfoBean.getModel();
        setModel(model);
    }

    private void setModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return;
        }
        mToolbar.setTvCenter(model);
    }

    /**
     * Dispatches on the reply type from ModbusProtocol.getType. Type 4 carries basic info, type 16
     * is a write acknowledgement matched by register address, and type 3 is a register read
     * matched by the exact request bytes.
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(@Nullable byte[] command, byte[] data) {
            // The payload is decoded as UTF-8 text, so the reply is handled as characters rather
            // than raw bytes.
            byte[] dataContent = LinKitProtocol.getDataContent(data);
            try {
                String protocol = new String(dataContent, "utf-8");
                char[] content = protocol.toCharArray();
                int type = ModbusProtocol.getType(content);
                if (type == 4) {
                    // strip the 7-char header and the 2-char checksum
                    int length = content.length - 7 - 2;
                    char[] finalContent = new char[length];
                    System.arraycopy(content, 7, finalContent, 0, length);
                    // Arrays.equals compares contents, so a newly built basic-info request matches
                    // the command that was sent.
                    if(Arrays.equals(command, ModbusProtocol.getBasicInfo())) {
                        ModbusAnalysis.getInstance().analyseBaseInfo(finalContent);
                        handleInfo();
                    }
                } else if (type == 16) {
                    // Acknowledgements are processed only when the originating command is known.
                    if (command == null) {
                        return;
                    }
                    if (ModbusProtocol.isSameAddress(11010, protocol)) {
                        // The clock write at 11010 caches nothing; it only rechecks whether Next
                        // can be shown.
                        checkNextEnable();
                    } else if (ModbusProtocol.isSameAddress(10510, protocol)) {
                        int intPvConnection = 23130;
                        if (mPvConnectionPosition != 0) {
                            intPvConnection = 42405;
                        }
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("PV_CONNECTION", Integer.toString(intPvConnection));
                        checkNextEnable();
                    } else if (ModbusProtocol.isSameAddress(11015, protocol)) {
                        // For example, selected index 2 (9600) is cached as "3".
                        int intBaudRate = mSelectRs485Position + 1;
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("BAUD_RATE", Integer.toString(intBaudRate));
                        checkNextEnable();
                    } else if (ModbusProtocol.isSameAddress(11014, protocol)) {
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("RS485_MODBUS",  Integer.toString(mRS485Address));
                        checkNextEnable();
                    } else if (ModbusProtocol.isSameAddress(10508, protocol)) {
                        // Cached from the values chosen in this fragment, not read from the reply.
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("GRID_STANDARD",  Integer.toString(mGridCodeNum));

                        int intNeutralLine = 23130;
                        if (mNeutralLinePosition != 0) { intNeutralLine = 42405; }
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("NEUTRAL_LINE",  Integer.toString(intNeutralLine));

                        // Only the grid code and neutral line acknowledgement moves the flow on.
                        handleNext();
                    }
                } else if (type == 3) {
                    if (Arrays.equals(command, ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(10507, 2), 1))) {
                        // Line endings are removed before the 7-character header and the
                        // 2-character checksum are cut off, leaving the register's hex digits.
                        protocol = protocol.replace("\r\n","");
                        String subStringResponse = protocol.substring(7, protocol.length() - 2);

                        // Parsed as hex, so "0010" gives 16. DEVICE_TYPE keeps the decimal form,
                        // while DEVICE_TYPE_NUMBER keeps the raw hex text used by the grid lookup.
                        int deviceTypeNumber = Integer.parseInt(subStringResponse, 16);
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("DEVICE_TYPE", String.valueOf(deviceTypeNumber));
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("DEVICE_TYPE_NUMBER", subStringResponse);
                    } else if (Arrays.equals(command, ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(11035, 2), 1))) {
                        protocol = protocol.replace("\r\n","");
                        String subStringFirmIssueVer = protocol.substring(7, protocol.length() - 2);
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("V0X2B1B", subStringFirmIssueVer);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void commandTimeOut(byte[] commandTimeOut, String ip) {
            // Timeouts are decoded the same way so that a failed write can be named by its
            // register address.
            byte[] dataContent = LinKitProtocol.getDataContent(commandTimeOut);
            String protocol ;
            try {
                protocol = new String(dataContent, "utf-8");
                char[] content = protocol.toCharArray();

                int type = ModbusProtocol.getType(content);
                if (type == 16) {
                    if (commandTimeOut != null) {
                        if (ModbusProtocol.isSameAddress(11010, protocol)) {
                            // Each known write address shows its own failure message. Any other
                            // type 16 address shows nothing but still clears the queue.
                            showTipsByDialog("Sync time failed", null);
                        } else if (ModbusProtocol.isSameAddress(10510, protocol)) {
                            showTipsByDialog("Set PV Connection failed", null);
                        } else if (ModbusProtocol.isSameAddress(11015, protocol)) {
                            showTipsByDialog("Set RS485 baud rate failed", null);
                        } else if (ModbusProtocol.isSameAddress(11014, protocol)) {
                            showTipsByDialog("Set RS485 address failed", null);
                        } else if (ModbusProtocol.isSameAddress(10508, protocol)) {
                            showTipsByDialog("Set GridStandard failed", null);
                        }
                    }
                    // Any timed-out write clears the whole queue, so writes queued after it are
                    // dropped.
                    getMainActivity().clearCommndQueue();
                } else {
                    // A timed-out read is only popped, so the remaining queued commands still run.
                    getMainActivity().popCommand();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void receiveAgent(@Nullable byte[] command, byte[] data) {
        }
    };

    public static LcdLessInitialFragment newInstance() {
        return new LcdLessInitialFragment();
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // Only a result code of -1 is handled; any other result leaves the RS485 state unchanged.
        if (requestCode == RS485_REQUEST_CODE && -1 == resultCode) {
            // data is read without a null check, so a -1 result must come with a Position and an
            // Address.
            int selectPosition = data.getInt("Position");
            int address = data.getInt("Address");

            mSelectRs485Position = selectPosition;
            mRS485Address = address;
            // Row text: address 5 with index 2 gives "5/9600". An address of 0 or less shows only
            // the rate, and with no rate either the address alone or an empty string.
            if (address > 0) {
                if (selectPosition >= 0) {
                    ((OptionContentItem) mItems.get(RS485_POSITION)).setValue("" + address + "/" + mRateList.get(selectPosition));
                } else {
                    ((OptionContentItem) mItems.get(RS485_POSITION)).setValue("" + address);
                }
                multiTypeAdapter.notifyDataSetChanged();
            } else {
                if (selectPosition >= 0) {
                    ((OptionContentItem) mItems.get(RS485_POSITION)).setValue(mRateList.get(selectPosition));
                } else {
                    ((OptionContentItem) mItems.get(RS485_POSITION)).setValue("");
                }
                multiTypeAdapter.notifyDataSetChanged();
            }
            // The RS485 choice counts as made once the index is no longer -1, which Next requires
            // unless the device type is 10.
            checkNextEnable();
        }
    }

    @Subscribe
    public void onEventMainThread(SettingRS485RateEventBus event) {
        // The rate is stored as an index into mRateList, not as a baud value.
        int selectPosition = event.getRate();
        int address = event.getAddress();

        mSelectRs485Position = selectPosition;
        mRS485Address = address;
        if (address > 0) {
            if (selectPosition >= 0) {
                ((OptionContentItem) mItems.get(RS485_POSITION)).setValue("" + address + "/" + mRateList.get(selectPosition));
            } else {
                ((OptionContentItem) mItems.get(RS485_POSITION)).setValue("" + address);
            }
            multiTypeAdapter.notifyDataSetChanged();
        } else {
            if (selectPosition >= 0) {
                ((OptionContentItem) mItems.get(RS485_POSITION)).setValue(mRateList.get(selectPosition));
            } else {
                ((OptionContentItem) mItems.get(RS485_POSITION)).setValue("");
            }
            multiTypeAdapter.notifyDataSetChanged();
        }
        checkNextEnable();
    }
}
