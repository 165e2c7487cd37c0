/*
 * Lets the user set the Modbus address and RS485 baud rate of a screenless device from a two-row
 * list. Each change is sent as a command through the hosting activity, and a success or failure
 * dialog is shown when the reply or the timeout for that command comes back. Position and address
 * travel in the arguments and the saved state, are shown by initRv, are changed by the two
 * dialogs, and are handed back to the caller both as a fragment result and as an EventBus post
 * when the user leaves. The receive listener is attached only while the fragment is visible, so
 * replies that arrive while it is hidden are not handled here.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.SettingRS485RateEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.EditDialog;
import com.dordatia.operator.ui.widget.ListChooseDialog;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * 对无屏产品进行RS485的配置的
 */
public class LcdlessRS485ConfigFragment extends BaseSupportFragment {
    /**
     * The view fields below are assigned by LcdlessRS485ConfigFragment_ViewBinding when
     * ButterKnife.bind runs in onCreateView, and set back to null in onDestroyView.
     */
    @BindView(R.id.status_view)
    StatusViewKitkat mStatusView;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.toolbar_top_layout)
    LinearLayout mToolbarTopLayout;
    private Unbinder unbinder;
    private MultiTypeAdapter multiTypeAdapter;
    //编辑项Item的值
    private Items mItems;
    //rage的位置
    private int mSelectPosition = -1;
    //地址值
    private int mAddress = -1;
    //波特率的内容
    List<String> mRageList = new ArrayList<>();

    /**
     * Adding the listener when the screen becomes visible and removing it when it becomes
     * invisible keeps replies routed here only while this screen is shown; the null check skips
     * both steps when the host is not a Connecter.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (null != getMainActivity()) {
            getMainActivity().addReceiveListener(mReceiveDataListener);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (null != getMainActivity()) {
            getMainActivity().removeReceiveListener(mReceiveDataListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a restored fragment keeps edits made after it
        // was created; the current field values are the defaults, so a missing key leaves the
        // value set by newInstance, or -1.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            mSelectPosition = state.getInt("Position", mSelectPosition);
            mAddress = state.getInt("Address", mAddress);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that newInstance writes and onCreate reads back.
        outState.putInt("Position", mSelectPosition);
        outState.putInt("Address", mAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_lcdless_rs485_config, container, false);
        unbinder = ButterKnife.bind(this, inflate);

        // Order matters, because list index i is shown as this rate string and sent as i + 1, so
        // 2400 is sent as 1 and 19200 as 4.
        mRageList.add("2400");
        mRageList.add("4800");
        mRageList.add("9600");
        mRageList.add("19200");
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar.setTvCenter("Rs485");

        mToolbar.setLeftText(getString(R.string.common_back));
        // Mirrors onBackPressedSupport. The returned values are the current fields, which change
        // as soon as a dialog is confirmed, so they are returned even when no reply ever confirmed
        // them.
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("Address", mAddress);
                bundle.putInt("Position", mSelectPosition);
                //关闭,并设置返回的数据
                setFragmentResult(-1, bundle);
                LcdlessRS485ConfigFragment.this.pop();

                //通过EventBus更新扫描的界面的内容
                SettingRS485RateEventBus eventBus = new SettingRS485RateEventBus(true, mAddress, mSelectPosition);
                EventBus.getDefault().post(eventBus);
            }
        });

        initRv();
    }

    @Override
    public boolean onBackPressedSupport() {
        Bundle bundle = new Bundle();
        bundle.putInt("Address", mAddress);
        bundle.putInt("Position", mSelectPosition);
        //关闭,并设置返回的数据
        setFragmentResult(-1, bundle);
        LcdlessRS485ConfigFragment.this.pop();

        //通过EventBus更新扫描的界面的内容
        SettingRS485RateEventBus eventBus = new SettingRS485RateEventBus(true, mAddress, mSelectPosition);
        EventBus.getDefault().post(eventBus);

        // Returning true consumes the back press, so it is not handled a second time after the pop
        // above.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the bound view fields to null; a second unbind of the same binding throws
        // IllegalStateException.
        unbinder.unbind();
    }

    /**
     * 获取到MainActivity
     */
    private Connecter getMainActivity() {
        // Returns null when the host activity does not implement Connecter; the visibility
        // callbacks check for that case.
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }

    /**
     * The values are stored in the arguments. Position is an index into the baud list and address is a
     * Modbus address; either may be -1 for unset.
     */
    public static LcdlessRS485ConfigFragment newInstance(int position, int address) {
        // The fields are set directly and also through the arguments; onCreate reads the arguments
        // back, so both paths give the same values.
        LcdlessRS485ConfigFragment fragment = new LcdlessRS485ConfigFragment();
        fragment.mSelectPosition = position;
        fragment.mAddress = address;
        Bundle args = new Bundle();
        args.putInt("Position", position);
        args.putInt("Address", address);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 初始化Rv
     */
    private void initRv() {
        multiTypeAdapter = new MultiTypeAdapter();
        // Clicks are routed by row position: row 0 is the address and row 1 is the baud rate,
        // which matches the order in which the items are added below.
        multiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
            @Override
            public void onClick(int position, Object o) {
                if (position == 0) {
                    showAddressEditDialog();
                } else if (1 == position) {
                    //重新选择Rage的值
                    showRageSelectDialog();
                }
            }
        }));

        // There are always two rows in a fixed order. The dialogs reach them by index 0 and 1, so
        // inserting a row before them would update the wrong item. An address outside 1 to 128 is
        // shown blank, but mAddress itself is kept.
        mItems = new Items();
        //初始化地址
        if (mAddress > 0 && mAddress <= 128) {
            mItems.add(new OptionContentItem(getString(R.string.common_modaddr), String.valueOf(mAddress), true));
        } else {
            mItems.add(new OptionContentItem(getString(R.string.common_modaddr), "", true));
        }

        //初始化rage
        if (mSelectPosition >= 0 && mSelectPosition < mRageList.size()) {
            mItems.add(new OptionContentItem(getString(R.string.fgmain_baud_rate), mRageList.get(mSelectPosition), true));
        } else {
            // An out-of-range position such as 4 or -5 is reset to -1, so the dialog receives -1
            // and a later return reports the rate as unset.
            mSelectPosition = -1;
            mItems.add(new OptionContentItem(getString(R.string.fgmain_baud_rate), "", true));
        }

        multiTypeAdapter.setItems(mItems);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerLine dividerLine = new DividerLine(1);
        mRecyclerView.addItemDecoration(dividerLine);
        mRecyclerView.setAdapter(multiTypeAdapter);
    }

    /**
     * 打开RageList的选择框
     */
    private void showRageSelectDialog() {
        ListChooseDialog listChooseDialog = new ListChooseDialog(getContext());
        listChooseDialog.setTitle(getString(R.string.fgmain_baud_rate));
        // Passes the current index so the dialog can mark the present choice, or -1 when the rate
        // is unset.
        listChooseDialog.setItems(mRageList, mSelectPosition);
        //选中事件监听
        listChooseDialog.setMyOnSelectedListener(new ListChooseDialog.MyOnSelectedListener() {
            @Override
            public void onSelected(int position) {
                // The field and the visible row change before any reply arrives, so the screen
                // shows the new rate even if the command later times out.
                mSelectPosition = position;
                ((OptionContentItem) mItems.get(1)).setValue(mRageList.get(position));
                multiTypeAdapter.notifyDataSetChanged();

                //发送设置波特率命令
                sendSetBaudRateCommand();
            }
        });
        listChooseDialog.show();
    }

    /**
     * 进行地址的编辑
     */
    private void showAddressEditDialog() {
        EditDialog editDialog = new EditDialog(_mActivity);
        // The hint matches the range enforced below.
        editDialog.setHint("1~128");
        editDialog.setTitle("Modbus Address");
        editDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        editDialog.setOnOkClickListener(new EditDialog.OkOnClickListener() {
            @Override
            public void onOkClick() {
                String contentInfo = editDialog.getContentInfo();

                if (contentInfo != null && !"".equals(contentInfo)) {
                    // The input is clamped to 0..128 while still a BigInteger, so a very long
                    // digit string cannot overflow int. For example, "500" becomes 128, and "0"
                    // becomes 0, which the next check raises to 1.
                    int i = new BigInteger(contentInfo).max(BigInteger.ZERO).min(BigInteger.valueOf(128)).intValue();

                    if (1 > i) {
                        i = 1;
                    }
                    if (128 < i) {
                        i = 128;
                    }
                    // Stored before sending, because sendSetAddressCommand reads mAddress rather
                    // than taking a parameter.
                    mAddress = i;

                    //更新到界面上去
                    ((OptionContentItem) mItems.get(0)).setValue(String.valueOf(i));
                    multiTypeAdapter.notifyDataSetChanged();

                    //发送设置地址命令
                    sendSetAddressCommand();
                }
            }

            @Override
            public void onCancelClick() {
            }
        });
        editDialog.showMyDialog();
    }

    /**
     * 发送设置地址的命令
     */
    private void sendSetAddressCommand() {
        // Built from the current mAddress, so the caller must store the new value first.
        byte[] modbusBytes = ModbusProtocol.getSetModbusAddress(mAddress);
        LinkitCommand linkitCommand = new LinkitCommand(modbusBytes);
        getMainActivity().sendCommand(linkitCommand);
    }

    /**
     * 发送设置波特率的命令
     */
    private void sendSetBaudRateCommand() {
        // Index 0..3 becomes 1..4 here; the receive handler stores the same mSelectPosition + 1
        // under BAUD_RATE.
        byte[] rs485 = ModbusProtocol.getSetRs485(mSelectPosition + 1);
        LinkitCommand linkitCommand = new LinkitCommand(rs485);
        getMainActivity().sendCommand(linkitCommand);
    }

    /**
     * Tcp 接收数据的监听接口
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(byte[] command, byte[] source) {
            // Only the data content of the frame is decoded as UTF-8 text. Only replies whose type
            // is 16 are handled here, and only when a command is paired with the reply.
            byte[] _data = LinKitProtocol.getDataContent(source);
            try {
                String stringData = new String(_data, "utf-8");
                if (ModbusProtocol.getType(stringData.toCharArray()) == 16) {
                    //接收到设置地址或者波特率的命令,说明设置成功了,可以进行界面的更新显示了
                    if (null != command) {
                        // A reply matching 11015 is treated as the baud result and one matching
                        // 11014 as the address result. Each writes the current field value, not a
                        // value parsed from the reply, into the shared operator info map.
                        if (ModbusProtocol.isSameAddress(11015, stringData)) {
                            //波特率内容发生了修改,保存
                            int rateValue = mSelectPosition + 1;
                            // Stores 1..4; for example, position 2 (9600) is stored as "3".
                            ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("BAUD_RATE", Integer.toString(rateValue));

                            showTipsByDialog(getString(R.string.string_success), R.drawable.ic_success_1);

                        } else if (ModbusProtocol.isSameAddress(11014, stringData)) {
                            //设置地址的内容,保存
                            ModbusAnalysis.getInstance().getModbusOperatorInfoBean().setMap("RS485_MODBUS", Integer.toString(mAddress));
                            showTipsByDialog(getString(R.string.string_success), R.drawable.ic_success_1);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is only logged; UTF-8 support is required of every Java
                // platform.
                e.printStackTrace();
            }
        }

        @Override
        public void commandTimeOut(byte[] command, String errorInfo) {
            // Here the timed-out command itself is parsed rather than a reply, so the same type
            // and address checks identify which setting failed.
            byte[] _data = LinKitProtocol.getDataContent(command);
            try {
                String stringData = new String(_data, "utf-8");
                if (ModbusProtocol.getType(stringData.toCharArray()) == 16) {
                    if (null != command) {
                        if (ModbusProtocol.isSameAddress(11015, stringData)) {
                            // Failures pass a null icon, unlike the success icon passed on reply.
                            showTipsByDialog("Set RS485 baud rate failed", null);
                        } else if (ModbusProtocol.isSameAddress(11014, stringData)) {
                            showTipsByDialog("Set RS485 address failed", null);
                        }
                    }
                    //超时,命令失败,清除命令队列
                    getMainActivity().clearCommndQueue();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Agent data is not used on this screen.
        @Override
        public void receiveAgent(byte[] command, byte[] source) {

        }
    };
}
