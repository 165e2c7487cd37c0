/*
 * Drives the main screen for a displayless inverter by queuing Modbus reads through the host
 * Connecter activity and matching each reply in mReceiveDataListener against the request bytes
 * that produced it. Becoming visible registers the listener and sends a start batch. The
 * basic-info reply then queues a follow-up chain, and those replies fill the header and mode text
 * and swap tab pages by device type. Shared state lives in the ModbusAnalysis singleton, the
 * ProtocolRepository register map and NoScreenViewModel, which also receives every reply. Settings
 * and on/off actions sit behind a password that is checked once per fragment instance.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.AlarmHistoryBean;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.mvp.LcdLessMainContract;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.Dg25InverterSettingActivityJ;
import com.dordatia.operator.mvp.linkit.no_screen.Ac25CnFragment;
import com.dordatia.operator.mvp.linkit.no_screen.Ac25CnNLineFragment;
import com.dordatia.operator.mvp.linkit.no_screen.AcFragment;
import com.dordatia.operator.mvp.linkit.no_screen.AcNLineFragment;
import com.dordatia.operator.mvp.linkit.no_screen.Dc100Fragment;
import com.dordatia.operator.mvp.linkit.no_screen.Dc100PvLinkFragment;
import com.dordatia.operator.mvp.linkit.no_screen.Dc125Fragment;
import com.dordatia.operator.mvp.linkit.no_screen.Dc136Fragment;
import com.dordatia.operator.mvp.linkit.no_screen.Dc136PvLinkFragment;
import com.dordatia.operator.mvp.linkit.no_screen.Dc25Fragment;
import com.dordatia.operator.mvp.linkit.no_screen.DcFragment;
import com.dordatia.operator.mvp.linkit.no_screen.NoScreenFragmentAdapter;
import com.dordatia.operator.mvp.linkit.no_screen.NoScreenViewModel;
import com.dordatia.operator.mvp.linkit.no_screen.Other125Fragment;
import com.dordatia.operator.mvp.linkit.no_screen.Other136Fragment;
import com.dordatia.operator.mvp.linkit.no_screen.Other25cnFragment;
import com.dordatia.operator.mvp.linkit.no_screen.OtherFragment;
import com.dordatia.operator.mvp.linkit.no_screen.Version136And250Fragment;
import com.dordatia.operator.mvp.linkit.no_screen.Version25Fragment;
import com.dordatia.operator.mvp.linkit.no_screen.VersionFragment;
import com.dordatia.operator.mvp.linkit.no_screen.current_alarm.NoScreenCurrentAlarmFragment;
import com.dordatia.operator.mvp.linkit.no_screen.history.NoScreenHistoryFragment;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.ListChooseDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.OnPasswordInputFinish;
import com.dordatia.operator.ui.widget.PasswordDialog;
import com.dordatia.operator.ui.widget.PasswordView;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.InverterUpgrade;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.operator.util.modbusanalysis.ModbusBasicInfoBean;
import com.dordatia.operator.util.modbusanalysis.ModbusOperatorInfoMaps;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;
import com.google.android.material.tabs.TabLayout;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LcdLessMainFragment extends BaseSupportFragment implements LcdLessMainContract.View {
    private static final String TAG = LcdLessMainFragment.class.getSimpleName();

    @BindView(R.id.status_view)
    StatusViewKitkat mStatusView;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.toolbar_top_layout)
    LinearLayout mToolbarTopLayout;
    @BindView(R.id.img_icon)
    ImageView mImgIcon;
    @BindView(R.id.device_info_tv)
    MyTextView mDeviceInfoTv;
    @BindView(R.id.inverter_total_kwh)
    MyTextView mInverterTotalKwh;
    @BindView(R.id.total_tag_tv)
    MyTextView mTotalTagTv;
    @BindView(R.id.tv_sn)
    MyTextView mTvSn;
    @BindView(R.id.ll_history)
    LinearLayout mLlHistory;
    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.tabLayout)
    TabLayout mTabLayout;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.view_pager)
    ViewPager mViewPager;
    @BindView(R.id.tv_current)
    MyTextView mTvCurrent;
    @BindView(R.id.current_tag_tv)
    MyTextView mCurrentTagTv;
    @BindView(R.id.tv_runtime)
    MyTextView mTvRuntime;
    @BindView(R.id.tv_today)
    MyTextView mTvToday;
    @BindView(R.id.today_tag_tv)
    MyTextView mTodayTagTv;
    @BindView(R.id.tv_mode)
    MyTextView mTvMode;
    @BindView(R.id.ll_settings)
    LinearLayout mLlSettings;
    @BindView(R.id.ll_chart)
    LinearLayout mLlChart;
    @BindView(R.id.ll_switch)
    LinearLayout mLlSwitch;

    Unbinder unbinder;
    /**
     * Message code for the mode poll and the only value mHandler handles. The basic-info branch
     * removes pending copies before sending a new one, and onSupportInvisible removes them
     * outright.
     */
    private final int GET_CURRENT_DATA = 0x1001;
    private NoScreenFragmentAdapter fragmentPagerAdapter;
    private NoScreenViewModel noScreenViewModel;
    /**
     * Set after the first correct password entry and never reset, so later settings or on/off taps
     * in the same fragment instance skip the password dialog.
     */
    private boolean mIsHassetPasswd = false;

    /**
     * Last neutral-line value parsed from the device. It starts as the N-line value, which matches
     * the AcNLineFragment page that initViewPager installs at index 1.
     */
    private int mNeutralLine = NEUTRALLINE_N_LINE;
    public static final int NEUTRALLINE_N_LINE = 0x5a5a;
    public static final int NEUTRALLINE_NOT_CONNECT = 0xA5A5;

    /**
     * Text of the last single current alarm seen. It stays null until the first one arrives, and
     * that null is how receiveModbus tells a first alarm from a repeated or changed one.
     */
    private String mCurrentWarning = null;

    /**
     * Hex-parsed PV code reply; zero selects the plain DC page variants and any other value the
     * PvLink variants.
     */
    private int pvLinkType = 0;

    /**
     * Shared helper that reads the 10518 status reply and maps each sent command back to its
     * register key at the end of receiveModbus.
     */
    private LinKitDataHandleDelegate linKitDataHandleDelegate = new LinKitDataHandleDelegate();

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_CURRENT_DATA:
                    if (getMainActivity().isConnected()) {
                        sendGetCurrentData();
                    } else {
                        if (mHandler != null) {
                            mHandler.removeCallbacksAndMessages(null);
                        }
                    }
                    break;
            }
        }
    };

    public static LcdLessMainFragment newInstance() {
        return new LcdLessMainFragment();
    }

    /**
     * Reads one holding register starting at 10507. The reply is recognised in receiveModbus by
     * rebuilding these same bytes, so the address and count here must match that branch.
     */
    private void sendGetDeviceType() {
        char[] startAddr = InverterUpgrade.int2CharacterList(10507, 2);
        byte[] bytes = ModbusProtocol.getHoldingModbusCommand(startAddr, 1);
        getMainActivity().sendCommand(new LinkitCommand(bytes));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lcd_less_main, container, false);
        // ButterKnife fills the @BindView fields from this view. The Unbinder is released in
        // onDestroyView, and the fields must not be used after that.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Queues the start batch: basic info first, then register 11021 and the registers keyed 22,
     * 24, 28 and 29 if the current protocol's register map has them. The basic-info reply triggers
     * the rest of the setup chain, and the 22 to 29 replies are displayed by the address switch at
     * the end of receiveModbus. While disconnected the queue is still cleared, but nothing is
     * queued.
     */
    private void sendStartCommands() {
        // Clearing first means the new batch does not sit behind commands left over from an
        // earlier batch or screen.
        getMainActivity().clearCommndQueue();
        if (getMainActivity().isConnected()) {
            byte[] body = ModbusProtocol.getBasicInfo();
            LinkitCommand cmd = new LinkitCommand(body);
            // Basic info gets a 4000 timeout and 2 retries, while the register reads get only 1
            // retry. If basic info still times out, commandTimeOut shows the failure dialog.
            cmd.setTimeOut(4000);
            cmd.setRetryTimes(2);
            getMainActivity().sendCommand(cmd);

            // The map is looked up by the protocol number from the last analyseBaseInfo. If it is
            // null, only basic info is sent.
            HashMap<Integer, RegisterBean> registerMap = ProtocolRepository.INSTANCE.getRegisterMap(ModbusAnalysis.getInstance().getProtocolNumber());
            if (registerMap != null) {
                // Key 11021 is sent with the same timeout and one retry. No branch below handles
                // its reply, which only reaches the view model and refreshInfos.
                RegisterBean runningStatusBean = registerMap.get(11021);
                if (runningStatusBean != null) {
                    LinkitCommand command = new LinkitCommand();
                    // Each register bean supplies its own read type, start address and register
                    // count, so these request bytes come from protocol data rather than fixed
                    // addresses.
                    command.setBody(ModbusProtocol.getInputModbusCommand(runningStatusBean.getReadMultiple(), InverterUpgrade.int2CharacterList(runningStatusBean.getStartAddr(), 2), runningStatusBean.getSize()));
                    command.setTimeOut(4000);
                    command.setRetryTimes(1);
                    getMainActivity().sendCommand(command);
                }

                // Only these four keys are handled by the address switch in receiveModbus; a key
                // missing from the map is skipped without error.
                int[] addrs = new int[]{22, 24, 28, 29};
                for (int i = 0; i < addrs.length; i++) {
                    RegisterBean registerBean = registerMap.get(addrs[i]);
                    if (registerBean != null) {
                        LinkitCommand cmd0 = new LinkitCommand();
                        cmd0.setBody(ModbusProtocol.getInputModbusCommand(registerBean.getReadMultiple(), InverterUpgrade.int2CharacterList(registerBean.getStartAddr(), 2), registerBean.getSize()));
                        cmd0.setTimeOut(4000);
                        cmd0.setRetryTimes(1);
                        getMainActivity().sendCommand(cmd0);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Scoped to the activity rather than this fragment, so the same view model instance
            // outlives this view.
            noScreenViewModel = ViewModelProviders.of(getActivity()).get(NoScreenViewModel.class);
            // Commands published by the view model are forwarded to the connection one by one.
            // Observing with the view lifecycle owner ends the observation when the view is
            // destroyed.
            noScreenViewModel.getRegisterListLiveData().observe(getViewLifecycleOwner(), linkitCommands -> {
                for (LinkitCommand linkitCommand : linkitCommands) {
                    if (getMainActivity() != null) {
                        getMainActivity().sendCommand(linkitCommand);
                    }
                }
            });

            // Each auto-refresh signal resends the start batch only when the queue is empty, so a
            // slow device does not accumulate repeated batches.
            noScreenViewModel.getAutoRefreshLiveData().observe(getViewLifecycleOwner(), aBoolean -> {
                if (getMainActivity() != null && getMainActivity().isCommandEmpty()) {
                    sendStartCommands();
                }
            });
        }
        // Loading stays up until a reply or a timeout finds the command queue empty.
        showLoading(true);
        initToolbar();
        initViews();
        initViewPager();
    }

    /**
     * Returns null when the host activity is not a Connecter. Several callers, including the
     * receive listener, call it without a check and so require the host to implement Connecter.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return ((Connecter) _mActivity);
        } else {
            return null;
        }
    }

    private void initViews() {
        // Initial unit tags. The receive listener rewrites them to KW/MW, KWH/MWH or the
        // register's own unit as values arrive.
        mCurrentTagTv.setText(getString(R.string.lcd_current) + " KW");
        mTotalTagTv.setText(getString(R.string.common_total_power_generation) + " KWH");
        mTodayTagTv.setText(getString(R.string.lcd_today) + " KWH");

        // Chart, settings and history taps clear the shared command queue before starting the next
        // screen, so that screen starts with no leftover commands from this one.
        mLlChart.setOnClickListener(v -> {
            if (getMainActivity() != null) {
                getMainActivity().clearCommndQueue();
            }
            start(LcdlessChartFragment.newInstance());
        });
        mLlSettings.setOnClickListener(v -> {
            if (getMainActivity() != null) {
                getMainActivity().clearCommndQueue();
            }
            showPasswordDialog(true);
        });
        // The on/off tap does not clear the queue, because it stays on this screen and only adds
        // an on/off status read after the password check.
        mLlSwitch.setOnClickListener(v -> {
            showPasswordDialog(false);
        });

        mLlHistory.setOnClickListener(v -> {
            if (getMainActivity() != null) {
                getMainActivity().clearCommndQueue();
            }
            start(NoScreenHistoryFragment.newInstance());
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching tabs drops pending commands. The auto-refresh observer sends only when
                // the queue is empty, so the next signal can then resend the start batch.
                if (getMainActivity() != null) {
                    getMainActivity().clearCommndQueue();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Installs the default pages at indices 0 DC, 1 AC, 2 Other and 3 Version. Receive branches
     * later replace pages by these indices with device-specific variants. Without a context or
     * fragment manager no adapter is set, and fragmentPagerAdapter stays null.
     */
    private void initViewPager() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(DcFragment.newInstance());
        fragments.add(AcNLineFragment.newInstance());
        fragments.add(OtherFragment.newInstance());
        fragments.add(VersionFragment.newInstance());
        if (getContext() != null && getFragmentManager() != null) {
            fragmentPagerAdapter = new NoScreenFragmentAdapter(getContext(), getFragmentManager(), fragments);
            mViewPager.setAdapter(fragmentPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }
    }

    @Override
    public void onSupportVisible() {
        // The listener is registered before the start batch is sent so that its replies are
        // received. The view model's auto refresh starts afterwards.
        super.onSupportVisible();
        if (getMainActivity() != null) {
            getMainActivity().addReceiveListener(mReceiveDataListener);
        }
        sendStartCommands();
        noScreenViewModel.autoRefresh();
    }

    @Override
    public void onSupportInvisible() {
        // Reverses onSupportVisible: stops auto refresh, detaches the listener and drops any
        // pending mode poll so none fires while hidden.
        super.onSupportInvisible();
        noScreenViewModel.stopAutoRefresh();
        if (getMainActivity() != null) {
            getMainActivity().removeReceiveListener(mReceiveDataListener);
        }
        mHandler.removeMessages(GET_CURRENT_DATA);
    }

    /**
     * Handles every reply and timeout while this fragment is visible. Requests are identified by
     * comparing sd with freshly built request arrays, so each branch relies on the ModbusProtocol
     * builders returning equal bytes for equal arguments.
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(byte[] sd, byte[] rd) {
            // The payload is decoded as UTF-8 and handled as characters. Reply values below are
            // cut at fixed offsets: the first 7 characters and the last 2 are dropped.
            byte[] data = LinKitProtocol.getDataContent(rd);
            try {
                String str = new String(data, "utf-8");
                char[] result = str.toCharArray();
                // This listener acts on the types 4, 3, 6 and 66 returned by getType. Replies of
                // any other type go only to the view-model forwarding and the address switch
                // below.
                int ret = ModbusProtocol.getType(result);
                if (ret == 4) {
                    int length = result.length;
                    // For a 29-character reply, realData gets the 20 characters at indices 7 to
                    // 26. A reply shorter than 9 characters gives a negative size and throws.
                    char[] realData = new char[length - 7 - 2];
                    System.arraycopy(result, 7, realData, 0, realData.length);
                    //读取基本信息
                    if (Arrays.equals(sd, ModbusProtocol.getBasicInfo())) {
                        ModbusAnalysis.getInstance().analyseBaseInfo(realData);
                        // Without a register configuration nothing further can be parsed, so the
                        // queue is cleared and the no-protocol dialog is shown. The return still
                        // runs the finally block, which hides loading once the queue is empty.
                        if (ModbusAnalysis.getInstance().getRegisterConfig() == null && getMainActivity() != null) {
                            getMainActivity().clearCommndQueue();
                            showNoProtocol();
                            return;
                        }

                        // Follow-up chain queued after basic info, in this order: grid code,
                        // register 11035, device type at 10507, register 10518, password, then
                        // neutral line. Each reply is handled by its own branch below.
                        byte[] lineType = ModbusProtocol.getGridCode();
                        LinkitCommand lineTypeCommand = new LinkitCommand(lineType);
                        lineTypeCommand.setTimeOut(4000);
                        lineTypeCommand.setRetryTimes(2);
                        getMainActivity().sendCommand(lineTypeCommand);

                        char[] addr2 = InverterUpgrade.int2CharacterList(11035, 2);
                        LinkitCommand command2 = new LinkitCommand();
                        byte[] body2;
                        body2 = ModbusProtocol.getHoldingModbusCommand(addr2, 1);
                        command2.setBody(body2);
                        command2.setTimeOut(4000);
                        command2.setRetryTimes(1);
                        getMainActivity().sendCommand(command2);

                        sendGetDeviceType();

                        char[] addr = InverterUpgrade.int2CharacterList(10518, 2);
                        int reactiveCommandLength = 1;
                        byte[] reactiveBytes = ModbusProtocol.getHoldingModbusCommand(addr, reactiveCommandLength);
                        getMainActivity().sendCommand(new LinkitCommand(reactiveBytes));

                        byte[] passwordBytes = ModbusProtocol.getPassword();
                        LinkitCommand command = new LinkitCommand(passwordBytes);
                        command.setRetryTimes(1);
                        command.setTimeOut(4000);
                        getMainActivity().sendCommand(command);

                        byte[] neutralBytes = ModbusProtocol.getNeutralLine();
                        LinkitCommand command1 = new LinkitCommand(neutralBytes);
                        command1.setTimeOut(4000);
                        command1.setRetryTimes(1);
                        getMainActivity().sendCommand(command1);
                        // Fills the header from the just-parsed basic info before the mode poll
                        // starts.
                        handleInfo();
                        if (mHandler != null) {
                            // Removing before sending keeps a single GET_CURRENT_DATA pending,
                            // even when basic info arrives again through auto refresh.
                            mHandler.removeMessages(GET_CURRENT_DATA);
                            mHandler.sendEmptyMessage(GET_CURRENT_DATA);
                        }
                    } else if (Arrays.equals(sd, ModbusProtocol.getMode())) {
                        // Register key 47 of the current protocol holds the mode. The delegate
                        // writes the reply into that bean, then setMode styles the mode text from
                        // it.
                        HashMap<Integer, RegisterBean> modeRegisterMap = ProtocolRepository.INSTANCE.getRegisterMap(ModbusAnalysis.getInstance().getProtocolNumber());
                        RegisterBean registerBean = modeRegisterMap == null ? null : modeRegisterMap.get(47);
                        if (registerBean != null) {
                            LinKitDataHandleDelegate linKitDataHandleDelegate = new LinKitDataHandleDelegate();
                            linKitDataHandleDelegate.setValue2RegisterBean(rd, registerBean);
                            setMode(registerBean);
                        }
                    }
                } else if (ret == 6) {
                    // Among write replies, only a write to ModbusProtocol.RW_ON_OFF gets the
                    // success tip; other write replies are only forwarded to the view model.
                    int addr = ModbusProtocol.charArr2Int(getAddrStartChars(result));
                    if (ModbusProtocol.RW_ON_OFF == addr) {
                        handleSuccess();
                    }
                } else if (ret == 3) {
                    if (Arrays.equals(sd, ModbusProtocol.getPassword())) {
                        // The password is the 4 characters at indices 7 to 10, kept as text.
                        // showPasswordDialog later compares the entered input with it.
                        char[] data1 = new char[4];
                        System.arraycopy(result, 7, data1, 0, data1.length);
                        StringBuilder passwd = new StringBuilder();
                        for (int i = 0; i < data1.length; i++) {
                            passwd.append(data1[i]);
                        }
                        ModbusAnalysis.getInstance().getModbusRunningConfig().setMODBUS_PASSWORD(passwd.toString());
                    } else if (Arrays.equals(sd, ModbusProtocol.getNeutralLine())) {
                        char[] data1 = new char[4];
                        System.arraycopy(result, 7, data1, 0, data1.length);
                        String content = ModbusProtocol.charsArr2String(data1);
                        // The 4 characters are parsed as hex. For example, 5A5A gives 0x5a5a and
                        // selects an N-line AC page at index 1, while any other value, such as
                        // A5A5, selects the plain AC page. Device type 10 gets the 25Cn variant of
                        // either page.
                        int i = Integer.parseInt(content, 16);
                        mNeutralLine = i;
                        if (fragmentPagerAdapter != null) {
                            if (i == NEUTRALLINE_N_LINE) {
                                if (10 == ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType()) {
                                    fragmentPagerAdapter.switchFragment(1, Ac25CnNLineFragment.newInstance());
                                } else {
                                    fragmentPagerAdapter.switchFragment(1, AcNLineFragment.newInstance());
                                }
                            } else {
                                if (10 == ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType()) {
                                    fragmentPagerAdapter.switchFragment(1, Ac25CnFragment.newInstance());
                                } else {
                                    fragmentPagerAdapter.switchFragment(1, AcFragment.newInstance());
                                }
                            }
                        }
                    } else if (Arrays.equals(sd, ModbusProtocol.getOnOffStatus())) {
                        // This read comes from sendGetSwitchStatus, which showed loading, so
                        // loading is hidden here before the chooser opens.
                        showLoading(false);
                        // After CR LF is removed, the value lies between character 7 and the last
                        // 2 characters. A value starting with 5555 preselects turn on; anything
                        // else preselects turn off.
                        str = str.replace("\r\n", "");
                        String content = str.substring(7, str.length() - 2);
                        //5555: on
                        if (content.startsWith("5555")) {
                            showOnOff(true);
                        } else {
                            //otherwise: off
                            showOnOff(false);
                        }
                    } else if (Arrays.equals(sd, ModbusProtocol.getGridCode())) {
                        str = str.replace("\r\n", "");
                        String content = str.substring(7, str.length() - 2);
                        // The grid code hex text is stored as a decimal string; for example,
                        // content 0010 is saved as 16. The current page is then refreshed.
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("GRID_STANDARD", String.valueOf(Integer.parseInt(content, 16)));
                        refreshInfos();
                    } else if (Arrays.equals(sd, ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(9767, 2), 2))) {
                        str = str.replace("\r\n", "");
                        String content = str.substring(7, str.length() - 2);
                        // This read asks for two registers and is queued only when isNeedShowMax
                        // holds. The first 4 hex characters give the active-power enable and the
                        // rest give the reactive one, so 00010000 stores 1 and 0.
                        String activePowerStr = content.substring(0, 4);
                        String reactivePowerStr = content.substring(4, content.length());
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("ACTIVE_POWER_ENABLE", String.valueOf(Integer.parseInt(activePowerStr, 16)));
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("REAXTIVE_POWER_ENABLE", String.valueOf(Integer.parseInt(reactivePowerStr, 16)));
                        refreshInfos();
                    } else if (Arrays.equals(sd, ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(11035, 2), 1))) {
                        str = str.replace("\r\n", "");
                        String content = str.substring(7, str.length() - 2);
                        // The raw hex text is stored unparsed under V0X2B1B, and its leading
                        // characters choose the header logo for the device type.
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("V0X2B1B", content);
                        final ModbusBasicInfoBean modbusBasicInfoBean = ModbusAnalysis.getInstance().getModbusBasicInfoBean();
                        // Posted through mHandler so the image change runs on the handler's
                        // looper. Type 10 with prefix 0001 and type 8 with 0111 get their pgci
                        // logos. Types 8 and 9 with 0001, 0101, 0010 or 0110 get a separate logo.
                        // Type 6 has its own logo, and every other case gets the default.
                        mHandler.post(() -> {
                            switch (modbusBasicInfoBean.getDeviceType()) {
                                case 10:
                                    if (content.startsWith("0001")) {
                                        mImgIcon.setImageResource(R.mipmap.cps_logo_25cn_pgci);
                                    } else {
                                        mImgIcon.setImageResource(R.mipmap.cps_logo_25cn);
                                    }
                                    break;
                                case 8:
                                    if (content.startsWith("0111")) {
                                        mImgIcon.setImageResource(R.mipmap.cps_logo_100_pgci);
                                    } else if (content.startsWith("0001") || content.startsWith("0101") || content.startsWith("0010") || content.startsWith("0110")) {
                                        mImgIcon.setImageResource(R.mipmap.cps_logo_hyundai);
                                    } else {
                                        mImgIcon.setImageResource(R.mipmap.cps_logo);
                                    }
                                    break;
                                case 6:
                                    mImgIcon.setImageResource(R.mipmap.cps_logo_25);
                                    break;
                                case 9:
                                    if (content.startsWith("0001") || content.startsWith("0101") || content.startsWith("0010") || content.startsWith("0110")) {
                                        mImgIcon.setImageResource(R.mipmap.cps_logo_hyundai);
                                    } else {
                                        mImgIcon.setImageResource(R.mipmap.cps_logo);
                                    }
                                    break;
                                default:
                                    mImgIcon.setImageResource(R.mipmap.cps_logo);
                                    break;
                            }
                        });
                    } else if (Arrays.equals(sd, ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(10518, 2), 1))) {
                        int status = 0;
                        // The delegate returns the 10518 reply as text, which is parsed as
                        // decimal; unparsable text leaves status at 0. Only status 1 switches the
                        // repository to the new register set for the current protocol number.
                        String statusStr = linKitDataHandleDelegate.getResultHexValue(rd);
                        try {
                            status = Integer.parseInt(statusStr);
                        } catch (NumberFormatException e) {

                        }
                        if (status == 1) {
                            ProtocolRepository.INSTANCE.useNewRegister(ModbusAnalysis.getInstance().getProtocolNumber());
                        }
                    } else if (Arrays.equals(sd, ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(10507, 2), 1))) {
                        str = str.replace("\r\n", "");
                        String content = str.substring(7, str.length() - 2);
                        // Content is stored twice: decimal under DEVICE_TYPE and raw hex under
                        // DEVICE_TYPE_NUMBER. For content 1409 the decimal is 5129, which makes
                        // isNeedShowMax true and queues the two-register read at 9767.
                        String modbusNumber = String.valueOf(Integer.parseInt(content, 16));
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("DEVICE_TYPE", modbusNumber);
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("DEVICE_TYPE_NUMBER", content);
                        if (isNeedShowMax(String.valueOf(Integer.parseInt(content, 16)))) {
                            //获取无功使能
                            char[] addr = InverterUpgrade.int2CharacterList(9767, 2);
                            int reactiveCommandLength = 2;
                            byte[] reactiveBytes = ModbusProtocol.getHoldingModbusCommand(addr, reactiveCommandLength);
                            getMainActivity().sendCommand(new LinkitCommand(reactiveBytes));
                        }
                        // The mode read is requested again here, now that the device type is
                        // known.
                        sendGetCurrentData();
                        // Pages are swapped by index according to the basic info's device type.
                        // Types 2 and 4 keep the defaults. Types 5, 7 and any unlisted type use
                        // the 125 DC and Other pages, type 6 uses the 25 DC and Version pages, and
                        // type 10 uses the 25 DC and 25cn Other pages.
                        switch (ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType()) {
                            case 2:
                            case 4:
                                break;
                            case 5:
                                fragmentPagerAdapter.switchFragment(0, Dc125Fragment.newInstance());
                                fragmentPagerAdapter.switchFragment(2, Other125Fragment.newInstance());
                                break;
                            case 6:
                                fragmentPagerAdapter.switchFragment(0, Dc25Fragment.newInstance());
                                fragmentPagerAdapter.switchFragment(3, Version25Fragment.newInstance());
                                break;
                            case 7:
                                fragmentPagerAdapter.switchFragment(0, Dc125Fragment.newInstance());
                                fragmentPagerAdapter.switchFragment(2, Other125Fragment.newInstance());
                                break;
                            case 8:
                                // Type 8 has no break. Unless DEVICE_TYPE_NUMBER is 1694 or 1766,
                                // the current protocol number is changed first. It then runs the
                                // type 9 steps: requesting the PV code and swapping pages 2 and 3.
                                final HashMap<String, String> stringStringHashMap = ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps();
                                final String deviceTypeNumber = stringStringHashMap.get("DEVICE_TYPE_NUMBER");
                                if (!("1694".equals(deviceTypeNumber) || "1766".equals(deviceTypeNumber))) {
                                    ModbusAnalysis.getInstance().setCurrentProtocolNumber("20038911");
                                }
                            case 9:
                                byte[] bytes38 = ModbusProtocol.getPVCode();
                                LinkitCommand command38 = new LinkitCommand();
                                command38.setBody(bytes38);
                                command38.setTimeOut(4000);
                                command38.setRetryTimes(2);
                                getMainActivity().sendCommand(command38);
                                fragmentPagerAdapter.switchFragment(2, Other136Fragment.newInstance());
                                fragmentPagerAdapter.switchFragment(3, Version136And250Fragment.newInstance());
                                break;
                            case 10:
                                fragmentPagerAdapter.switchFragment(0, Dc25Fragment.newInstance());
                                fragmentPagerAdapter.switchFragment(2, Other25cnFragment.newInstance());
                                break;
                            default:
                                fragmentPagerAdapter.switchFragment(0, Dc125Fragment.newInstance());
                                fragmentPagerAdapter.switchFragment(2, Other125Fragment.newInstance());
                                break;
                        }
                    } else if (Arrays.equals(sd, ModbusProtocol.getRS485())) {
                        // The hex text from ModbusProtocol.getValue is stored as a decimal string;
                        // for example, 000A becomes 10.
                        int i = Integer.parseInt(ModbusProtocol.getValue(str, 1), 16);
                        ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("RS485_MODBUS", Integer.toString(i));
                        refreshInfos();
                    } else if (Arrays.equals(sd, ModbusProtocol.getRS485Rate())) {
                        final String value = ModbusProtocol.getValue(str, 1);
                        // Only 0001 to 0004 map to BAUD_RATE values 1 to 4. Any other value leaves
                        // the stored rate unchanged, but the page is still refreshed.
                        if (value.equals("0001")) {
                            ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("BAUD_RATE", Integer.toString(1));
                        } else if (value.equals("0002")) {
                            ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("BAUD_RATE", Integer.toString(2));
                        } else if (value.equals("0003")) {
                            ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("BAUD_RATE", Integer.toString(3));
                        } else if (value.equals("0004")) {
                            ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("BAUD_RATE", Integer.toString(4));
                        }
                        refreshInfos();
                    } else if (Arrays.equals(sd, ModbusProtocol.getPVInputMode())) {
                        String content = ModbusProtocol.getValue(str, 1);
                        ModbusAnalysis.getInstance().analysePVInputMode(getActivity(), content);
                        refreshInfos();
                    } else if (Arrays.equals(sd, ModbusProtocol.getPVCode())) {
                        String content = ModbusProtocol.getValue(str, 1);
                        // For type 8, DEVICE_TYPE_NUMBER 1694 or 1766 picks the 136 DC pages and
                        // any other number the 100 pages; every other type uses the 136 pages. A
                        // nonzero pvLinkType selects the PvLink form in each case.
                        pvLinkType = Integer.parseInt(content, 16);
                        ModbusAnalysis.getInstance().analyseMenu(getActivity(), content);

                        if (ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType() == 8) {
                            if (pvLinkType != 0) {
                                final HashMap<String, String> stringStringHashMap = ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps();
                                final String deviceTypeNumber = stringStringHashMap.get("DEVICE_TYPE_NUMBER");
                                if ("1694".equals(deviceTypeNumber) || "1766".equals(deviceTypeNumber)) {
                                    fragmentPagerAdapter.switchFragment(0, Dc136PvLinkFragment.newInstance());
                                } else {
                                    fragmentPagerAdapter.switchFragment(0, Dc100PvLinkFragment.newInstance());
                                }
                            } else {
                                final HashMap<String, String> stringStringHashMap = ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps();
                                final String deviceTypeNumber = stringStringHashMap.get("DEVICE_TYPE_NUMBER");
                                if ("1694".equals(deviceTypeNumber) || "1766".equals(deviceTypeNumber)) {
                                    fragmentPagerAdapter.switchFragment(0, Dc136Fragment.newInstance());
                                } else {
                                    fragmentPagerAdapter.switchFragment(0, Dc100Fragment.newInstance());
                                }
                            }
                        } else {
                            if (pvLinkType != 0) {
                                fragmentPagerAdapter.switchFragment(0, Dc136PvLinkFragment.newInstance());
                            } else {
                                fragmentPagerAdapter.switchFragment(0, Dc136Fragment.newInstance());
                            }
                        }
                    }
                } else if (ret == 66) {
                    // Only replies to the one-entry current-alarm read are parsed here. A list of
                    // exactly one alarm is compared by its toString text with mCurrentWarning.
                    if (Arrays.equals(sd, ModbusProtocol.getRunningStatus(ModbusProtocol.R_CURRENT_ALARM, 1, false))) {
                        List<AlarmHistoryBean> list = ModbusAnalysis.getInstance().analyseAlarmHistory(getContext(), result, true);
                        if (list != null && list.size() == 1) {
                            //当前报警信息弹出框
                            if (TextUtils.isEmpty(mCurrentWarning)) {
                                mCurrentWarning = list.get(0).toString();
                                if (CommApi.isNewMessage(CommApi.getCurrentTime2(), list.get(0).getTime())) {
                                    showWarningDialog();
                                }
                            } else {
                                if (mCurrentWarning.equals(list.get(0).toString())) {
                                    mCurrentWarning = list.get(0).toString();
                                } else {
                                    mCurrentWarning = list.get(0).toString();
                                    showWarningDialog();
                                }
                            }
                        }
                        handlerGetDataDelay();
                    }
                }

                // Every parsed reply, whatever its type, reaches the view model and the address
                // switch. refreshInfos runs last so the current page sees updated values.
                noScreenViewModel.dataResult(sd, rd);
                // A null address skips the switch.
                Integer address = linKitDataHandleDelegate.getSendCmdAddress(sd);
                if (address != null) {
                    switch (address) {
                        case 22:
                            // Total energy scaling: a Wh value of 2500000 shows 2.5 with MWH, 2500
                            // shows 2.5 with KWH, and 500 shows 500.0 with the register's unit.
                            // For KWh, 1500 shows 1.5 with MWH. A value that fails to parse, or
                            // one with another unit, leaves the text as it was.
                            RegisterBean regTotalBean = ProtocolRepository.INSTANCE.getRegisterMap(ModbusAnalysis.getInstance().getProtocolNumber()).get(22);
                            if (regTotalBean != null) {
                                Double value = null;
                                try {
                                    value = Double.parseDouble(regTotalBean.getValue());
                                } catch (Exception ignore) {

                                }
                                if (value != null) {
                                    if ("Wh".equalsIgnoreCase(regTotalBean.getUnits())) {
                                        if (value >= (1000 * 1000)) {
                                            mInverterTotalKwh.setText(String.valueOf(value / (1000 * 1000)));
                                            mTotalTagTv.setText(getString(R.string.common_total_power_generation) + " MWH");
                                        } else if (value >= 1000) {
                                            mInverterTotalKwh.setText(String.valueOf(value / 1000));
                                            mTotalTagTv.setText(getString(R.string.common_total_power_generation) + " KWH");
                                        } else {
                                            mInverterTotalKwh.setText(String.valueOf(value));
                                            mTotalTagTv.setText(getString(R.string.common_total_power_generation) + " " + regTotalBean.getUnits());
                                        }
                                    } else if ("KWh".equalsIgnoreCase(regTotalBean.getUnits())) {
                                        if (value >= 1000) {
                                            mInverterTotalKwh.setText(String.valueOf(value / 1000));
                                            mTotalTagTv.setText(getString(R.string.common_total_power_generation) + " MWH");
                                        } else {
                                            mInverterTotalKwh.setText(String.valueOf(value));
                                            mTotalTagTv.setText(getString(R.string.common_total_power_generation) + " " + regTotalBean.getUnits());
                                        }
                                    }
                                }

                            }
                            break;
                        case 24:
                            // Today's energy uses the same scaling as the total, writing mTvToday
                            // and its tag.
                            RegisterBean regTodayBean = ProtocolRepository.INSTANCE.getRegisterMap(ModbusAnalysis.getInstance().getProtocolNumber()).get(24);
                            if (regTodayBean != null) {
                                Double value = null;
                                try {
                                    value = Double.parseDouble(regTodayBean.getValue());
                                } catch (Exception ignore) {

                                }
                                if (value != null) {
                                    if ("Wh".equalsIgnoreCase(regTodayBean.getUnits())) {
                                        if (value >= (1000 * 1000)) {
                                            mTvToday.setText(String.valueOf(value / (1000 * 1000)));
                                            mTodayTagTv.setText(getString(R.string.lcd_today) + " MWH");
                                        } else if (value >= 1000) {
                                            mTvToday.setText(String.valueOf(value / 1000));
                                            mTodayTagTv.setText(getString(R.string.lcd_today) + " KWH");
                                        } else {
                                            mTvToday.setText(String.valueOf(value));
                                            mTodayTagTv.setText(getString(R.string.lcd_today) + " " + regTodayBean.getUnits());
                                        }
                                    } else if ("KWh".equalsIgnoreCase(regTodayBean.getUnits())) {
                                        if (value >= 1000) {
                                            mTvToday.setText(String.valueOf(value / 1000));
                                            mTodayTagTv.setText(getString(R.string.lcd_today) + " MWH");
                                        } else {
                                            mTvToday.setText(String.valueOf(value));
                                            mTodayTagTv.setText(getString(R.string.lcd_today) + " " + regTodayBean.getUnits());
                                        }
                                    }
                                }

                            }
                            break;
                        case 28:
                            // Run time shows the register's value text as is, with no unit
                            // handling.
                            RegisterBean regRunTimeBean = ProtocolRepository.INSTANCE.getRegisterMap(ModbusAnalysis.getInstance().getProtocolNumber()).get(28);
                            if (regRunTimeBean != null) {
                                mTvRuntime.setText(regRunTimeBean.getValue());
                            }
                            break;
                        case 29:
                            // Current power scales W and KW the same way; for example, 1500 W
                            // shows 1.5 KW. Unlike the other cases, a missing bean resets the
                            // display to - - with a KW tag.
                            RegisterBean regCurrentBean = ProtocolRepository.INSTANCE.getRegisterMap(ModbusAnalysis.getInstance().getProtocolNumber()).get(29);
                            if (regCurrentBean != null) {
                                Double value = null;
                                try {
                                    value = Double.parseDouble(regCurrentBean.getValue());
                                } catch (Exception ignore) {

                                }
                                if (value != null) {
                                    if ("W".equalsIgnoreCase(regCurrentBean.getUnits())) {
                                        if (value >= (1000 * 1000)) {
                                            mTvCurrent.setText(String.valueOf(value / (1000 * 1000)));
                                            mCurrentTagTv.setText(getString(R.string.lcd_current) + " MW");
                                        } else if (value >= 1000) {
                                            mTvCurrent.setText(String.valueOf(value / 1000));
                                            mCurrentTagTv.setText(getString(R.string.lcd_current) + " KW");
                                        } else {
                                            mTvCurrent.setText(String.valueOf(value));
                                            mCurrentTagTv.setText(getString(R.string.lcd_current) + " " + regCurrentBean.getUnits());
                                        }
                                    } else if ("KW".equalsIgnoreCase(regCurrentBean.getUnits())) {
                                        if (value >= 1000) {
                                            mTvCurrent.setText(String.valueOf(value / 1000));
                                            mCurrentTagTv.setText(getString(R.string.lcd_current) + " MW");
                                        } else {
                                            mTvCurrent.setText(String.valueOf(value));
                                            mCurrentTagTv.setText(getString(R.string.lcd_current) + " " + regCurrentBean.getUnits());
                                        }
                                    }
                                }

                            } else {
                                mTvCurrent.setText("- -");
                                mCurrentTagTv.setText(getString(R.string.lcd_current) + " KW");
                            }
                            break;
                        default:
                            break;
                    }
                }
                refreshInfos();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } finally {
                // Hides loading only once the queue has drained, so the indicator stays up across
                // a multi-command batch.
                if (getMainActivity().isCommandEmpty()) {
                    showLoading(false);
                }
            }
        }

        @Override
        public void receiveAgent(byte[] sentBytes, byte[] receivedBytes) {

        }

        @Override
        public void commandTimeOut(byte[] sd, String msg) {
            if (sd != null) {
                try {
                    String str = new String(sd, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            getMainActivity().popCommand();
            getMainActivity().startSendCommand();
            if (Arrays.equals(sd, ModbusProtocol.getRunningStatus(ModbusProtocol.R_CURRENT_ALARM, 1, false))) {
                handlerGetDataDelay();
            } else {
                if (Arrays.equals(sd, ModbusProtocol.getNeutralLine())) {
                    // a neutral line timeout keeps the current AC page
                } else if (Arrays.equals(sd, ModbusProtocol.getBasicInfo())) {
                    // On OK, inside Dg25InverterSettingActivityJ the activity just finishes;
                    // elsewhere the link is marked as disconnected by the user and then
                    // disconnected.
                    LinkitDialog dialog = new LinkitDialog(getActivity());
                    dialog.setContent(getString(R.string.get_inverter_basic_failed));
                    dialog.setTitleIcon(getString(R.string.fa_warning));
                    dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                        @Override
                        public void onClick() {
                            if (getActivity() instanceof Dg25InverterSettingActivityJ) {
                                getActivity().finish();
                            } else {
                                getMainActivity().setDisconnectByUser(true);
                                getMainActivity().disconnect();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.showMyDialog();
                }
            }
            if (getMainActivity().isCommandEmpty()) {
                showLoading(false);
            }
        }
    };

    private void handleOperatorMsg() {
        ModbusOperatorInfoMaps modbusOperatorInfoBean = ModbusAnalysis.getInstance().getModbusOperatorInfoBean();
        if (modbusOperatorInfoBean == null) {
            return;
        }

        HashMap<String, String> stringStringHashMap = modbusOperatorInfoBean.getMaps();
        String time = stringStringHashMap.get("RunT");
        if (!(getActivity() instanceof Dg25InverterSettingActivityJ)) {
            String currentPower = stringStringHashMap.get("Pac");
            setCurrent(currentPower);
        }
        String today = stringStringHashMap.get("DYield");
        String total = stringStringHashMap.get("TYield");
        setTotalKwh(total);
        setTime(time);
        setToday(today);
    }

    private void setTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return;
        }

        mTvRuntime.setText(time.replace(" Min", ""));
    }

    /**
     * Refreshes only the page shown now. fragmentPagerAdapter must already have been created by
     * initViewPager.
     */
    public void refreshInfos() {
        noScreenViewModel.refresh(fragmentPagerAdapter.getItem(mViewPager.getCurrentItem()));
    }

    private char[] getAddrStartChars(char[] result) {
        return ModbusProtocol.getAddrStartChars(result);
    }

    /**
     * True only for device numbers 5129 and 5136. Empty input gives false, and non-numeric text
     * throws NumberFormatException from Integer.valueOf.
     */
    private boolean isNeedShowMax(String deviceNumber) {
        if (TextUtils.isEmpty(deviceNumber)) {
            return false;
        }

        int number = Integer.valueOf(deviceNumber);
        return number == 5129 || number == 5136;
    }

    private void sendGetCurrentData() {
        // The reply to this mode read is handled by the getMode branch in receiveModbus, which
        // updates the mode text.
        byte[] body = ModbusProtocol.getMode();
        getMainActivity().sendCommand(new LinkitCommand(body));
    }

    private void handlerGetDataDelay() {
    }

    private void handleInfo() {
        // Fills the device name, the toolbar title (model) and the serial from the basic info.
        // setModel and setSN ignore empty values, so a missing model or serial keeps the previous
        // text.
        final ModbusBasicInfoBean modbusBasicInfoBean = ModbusAnalysis.getInstance().getModbusBasicInfoBean();
        if (modbusBasicInfoBean == null) {
            return;
        }
        final String device = modbusBasicInfoBean.getDevice();
        String revision = modbusBasicInfoBean.getSN();
        final String model = modbusBasicInfoBean.getModel();
        mDeviceInfoTv.setText(device);
        setModel(model);
        setSN(revision);
    }

    private void handleSuccess() {
        showTipsByDialog(getString(R.string.string_success), R.drawable.ic_success_1);
    }

    /**
     * Maps raw text to a status: 0800 to 4, 1000 to 3, 2000 to 2, 4000 to 1 and 8000 to 0. These
     * colour the mode text grey, green, black, orange or red, and status 0 also turns the toolbar
     * icon red. Unmatched text shows the unknown label, but a non-empty converted value always
     * replaces the label text.
     */
    private void setMode(RegisterBean registerBean) {
        int status = -1;
        String modeStr = getString(R.string.grid_feed_none);
        String originalValue = registerBean.getOriginalValue();
        switch (originalValue) {
            case "0800":
                status = 4;
                break;
            case "1000":
                status = 3;
                break;
            case "2000":
                status = 2;
                break;
            case "4000":
                status = 1;
                break;
            case "8000":
                status = 0;
                break;
            default:
                break;
        }
        switch (status) {
            case 4:
                mToolbar.getTvRightIcon().setTextColor(getResources().getColor(R.color.grey));
                mTvMode.setTextColor(getResources().getColor(R.color.grey));
                break;
            case 3:
                mTvMode.setTextColor(getResources().getColor(R.color.green));
                mToolbar.getTvRightIcon().setTextColor(getResources().getColor(R.color.grey));
                break;
            case 2:
                mToolbar.getTvRightIcon().setTextColor(getResources().getColor(R.color.grey));
                mTvMode.setTextColor(getResources().getColor(R.color.black));
                break;
            case 1:
                mToolbar.getTvRightIcon().setTextColor(getResources().getColor(R.color.grey));
                mTvMode.setTextColor(getResources().getColor(R.color.orange));
                break;
            case 0:
                mTvMode.setTextColor(getResources().getColor(R.color.red));
                mToolbar.getTvRightIcon().setTextColor(getResources().getColor(R.color.red));
                break;
            default:
                modeStr = getString(R.string.unknown);
                mToolbar.getTvRightIcon().setTextColor(getResources().getColor(R.color.grey));
                break;
        }
        if (!TextUtils.isEmpty(registerBean.getValue())) {
            modeStr = registerBean.getValue();
        }
        mTvMode.setText(modeStr);
        // Set again on every mode reply, replacing the previous listener. Tapping the icon opens
        // the current-alarm page.
        mToolbar.getTvRightIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(NoScreenCurrentAlarmFragment.newInstance());
            }
        });
    }

    /**
     * Once a password has been accepted, settings open with false and the on/off path reads the
     * switch status directly. Otherwise the entry is checked against the device password read at
     * start-up and against ModbusAnalysis's super password, and on the first success settings open
     * with true.
     */
    private void showPasswordDialog(boolean isSettingOnOff) {
        if (mIsHassetPasswd) {
            if (isSettingOnOff) {
                gotoSettingFragment(false);
            } else {
                sendGetSwitchStatus();
            }
        } else {
            PasswordDialog passwordDialog = new PasswordDialog(getContext());
            passwordDialog.setCancelByBack(true);
            passwordDialog.setTitle(getString(R.string.common_password));
            PasswordView passwordView = passwordDialog.getPasswordView();
            passwordView.setOnFinishInput(new OnPasswordInputFinish() {
                @Override
                public void inputFinish() {
                    String passwordStr = passwordView.getStrPassword();
                    String superPwd = ModbusAnalysis.getInstance().getModbusRunningConfig().getMODBUS_PASSWORD();

                    if (passwordStr.equals(superPwd) || passwordStr.equals(ModbusAnalysis.getInstance().getSuperPasswd())) {
                        // An entry equal to both passwords counts as the device password, so
                        // setPasswordType gets false.
                        if (passwordStr.equals(superPwd)) {
                            ModbusAnalysis.getInstance().setPasswordType(false);
                        } else {
                            ModbusAnalysis.getInstance().setPasswordType(true);
                        }
                        mIsHassetPasswd = true;
                        if (isSettingOnOff) {
                            gotoSettingFragment(true);
                        } else {
                            sendGetSwitchStatus();
                        }
                        passwordDialog.closeDialog();
                    } else {
                        //弹框提示密码不正确
                        showTipsByDialog(getString(R.string.error_user_password_error), null);
                        // A wrong entry shows an error tip and clears the input, but the dialog
                        // stays open for another try.
                        passwordDialog.clearPassword();
                    }
                }
            });
            passwordDialog.showMyDialog();
        }
    }

    private void gotoSettingFragment(boolean isSettingOnOff) {
        start(LcdlessSettingsFragment.newInstance(isSettingOnOff));
    }

    private void showOnOff(boolean status) {
        List<String> strings = new ArrayList<>();
        strings.add(getString(R.string.lcd_turn_on));
        strings.add(getString(R.string.lcd_turn_off));
        ListChooseDialog dialog = new ListChooseDialog(getContext());
        // Row 0 (turn on) is preselected when the device reports on, row 1 otherwise.
        dialog.setItems(strings, status ? 0 : 1);
        dialog.setTitle(getString(R.string.lcd_turn_on_off));
        dialog.setMyOnSelectedListener(new ListChooseDialog.MyOnSelectedListener() {
            @Override
            public void onSelected(int index) {
                String str = strings.get(index);
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                // Turn on writes 5555 and the other choice writes 7777 through the on/off write.
                // The write reply then shows the success tip.
                char[] onoffChars = {'5', '5', '5', '5'};
                if (!str.equals(strings.get(0))) {
                    onoffChars = new char[]{'7', '7', '7', '7'};
                }
                byte[] onOffBytes = ModbusProtocol.getSetOnOff(onoffChars);
                getMainActivity().sendCommand(new LinkitCommand(onOffBytes));
            }
        });
        dialog.show();
    }

    private void sendGetSwitchStatus() {
        byte[] onOffStatus = ModbusProtocol.getOnOffStatus();
        LinkitCommand command = new LinkitCommand(onOffStatus);
        // Up to 3 retries. The reply hides loading and opens the chooser through showOnOff.
        command.setRetryTimes(3);
        getMainActivity().sendCommand(command);
        showLoading(true);
    }

    @Override
    public void setToday(String todayKwh) {
        if (TextUtils.isEmpty(todayKwh)) {
            return;
        }

        // A value such as 12.5 kWh keeps only the text before the first space.
        if (todayKwh.contains(" ")) {
            todayKwh = todayKwh.split(" ")[0];
        }
        mTvToday.setText(todayKwh);
    }

    @Override
    public void setTotalKwh(String totalKwh) {
        if (TextUtils.isEmpty(totalKwh)) {
            mInverterTotalKwh.setText("- -");
            return;
        }
        if (totalKwh.contains(" ")) {
            totalKwh = totalKwh.split(" ")[0];
        }

        // For 1234.56 kWh, the number part 1234.56 is divided by 1000 and shown as 1.235 with MWH,
        // while 812.4 shows as 812 with KWH. Non-numeric text throws NumberFormatException.
        double wh = Double.valueOf(totalKwh);
        DecimalFormat decimalFormat = new DecimalFormat("0.000");


        if (1000 <= wh) {
            wh = wh / 1000;
            mTotalTagTv.setText(getString(R.string.common_total_power_generation) + " MWH");
        } else {
            decimalFormat = new DecimalFormat("0");
            mTotalTagTv.setText(getString(R.string.common_total_power_generation) + " KWH");
        }
        String totalKWH = decimalFormat.format(wh);

        mInverterTotalKwh.setText(totalKWH);
    }

    @Override
    public void setCurrent(String current) {
        if (TextUtils.isEmpty(current)) {
            return;
        }

        if (current.contains(" ")) {
            current = current.split(" ")[0];
        }
        mTvCurrent.setText(current);
    }

    @Override
    public void setSN(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return;
        }

        // A 16-character serial loses its first 3 characters, leaving 13. Other lengths are shown
        // unchanged, and the result is prefixed with SN : .
        if (16 == sn.length()) {
            sn = sn.substring(3);
        }
        sn = String.format("SN : %s", sn);
        mTvSn.setText(sn);
    }

    @Override
    public void setModel(String model) {
        if (TextUtils.isEmpty(model)) {
            return;
        }
        mToolbar.setTvCenter(model);
    }

    @Override
    public void setPresenter(LcdLessMainContract.Presenter presenter) {

    }

    private void initToolbar() {
        mToolbar.setLeftText(getString(R.string.string_quit));
        mToolbar.setRightIcon(getString(R.string.fa_warn));
        // The left toolbar text takes the same path as the back key.
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    @Override
    public boolean onBackPressedSupport() {
        // Always consumes back, so handleBack runs instead of the default back action.
        handleBack();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Inside Dg25InverterSettingActivityJ back just finishes the activity. Elsewhere a
     * non-cancellable dialog asks first. OK clears all handler messages and queued commands so no
     * mode poll or read is sent during teardown, then disconnects and finishes.
     */
    private void handleBack() {
        if (getActivity() instanceof Dg25InverterSettingActivityJ) {
            getActivity().finish();
        } else {
            LinkitDialog dialog = new LinkitDialog(_mActivity);
            dialog.setCancelAble(false);
            dialog.setContent(getString(R.string.connect_disconnect_wifidongle));
            dialog.setTitleIcon(getString(R.string.fa_dislink));
            dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    if (mHandler != null) {
                        mHandler.removeCallbacksAndMessages(null);
                    }
                    getMainActivity().clearCommndQueue();
                    if (getActivity() instanceof Dg25InverterSettingActivityJ) {
                        getActivity().finish();
                    } else {
                        getMainActivity().setDisconnectByUser(true);
                        getMainActivity().disconnect();
                        getActivity().finish();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.setOnCancelListener();
            dialog.showMyDialog();
        }
    }

    @Override
    public void showLoading(boolean isShow) {
        // True shows the base loading tip; false cancels the current tip through cancelTips.
        if (isShow) {
            showLoading();
        } else {
            cancelTips();
        }
    }

    private void showWarningDialog() {
    }

    private void showNoProtocol() {
        // Cannot be cancelled. Its only action is OK, which marks the disconnect as user-initiated
        // and disconnects.
        LinkitDialog dialog = new LinkitDialog(getActivity());
        dialog.setContent(getString(R.string.no_protocol));
        dialog.setTitleIcon(getString(R.string.fa_warning));
        dialog.setCancelAble(false);
        dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                getMainActivity().setDisconnectByUser(true);
                getMainActivity().disconnect();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.showMyDialog();
    }
}
