/*
 * Shows and edits the list of Modbus device ID entries for port "ser0", reading them from the
 * configuration parsed by Analysis, and sends the edited list to the device as byte commands
 * through the hosting Connecter activity. setRvListAdapter fills DP_NODELIST and the adapter; an
 * add tap opens GTwoAddNewDeviceIdFragment, whose result comes back through receiveEventListId,
 * and an entry tap opens a delete dialog. Both edits rebuild mListConfigs as one "idclear" command
 * followed by one "ids" command per remaining entry, and set isChange. doSave, or a confirmed
 * dialog when leaving, adds the pass-through commands for the "ser1" rp nodes, moves everything
 * into mProtocolConfigs and mToSendConfigs, and sends the batch. mReceiver handles the replies
 * while the screen is visible: it re-reads the configuration after a set, queues save and reset,
 * or closes the screen once the device reports it has started.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventLinkitString;
import com.dordatia.operator.Event.EventListId;
import com.dordatia.operator.Event.NewConfigurationSettingEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.dialog.MyHintHandleDialog;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.multitype.OptionTitleItem;
import com.dordatia.operator.multitype.OptionTitleItemViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * Screen fragment that also implements Tips by passing every call to tipsDelegate, so loading,
 * dialog and toast hints share one delegate whose state cancelTips later clears.
 */
public class GTwoModbusRangeFragment extends BaseSupportFragment implements Tips {
    private static final String TAG = "ModbusRangeFragment";
    private static String KEY = "KEY";

    @BindView(R.id.status_view)
    StatusViewKitkat mStatusView;
    @BindView(R.id.toolbar_top_layout)
    LinearLayout mToolbarTopLayout;
    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.rv_list)
    RecyclerView mRvList;

    private Unbinder unBinder;

    private MultiTypeAdapter mMultiTypeAdapter;
    private Items mItems;

    // Title item first, ID entries in between, "add device" item last
    List<Object> DP_NODELIST = new ArrayList<>();
    /**
     * Port whose "dp" nodes are listed, and the first port re-read by handleSetEnd after a set.
     */
    private String PORT = "ser0";

    /**
     * Batch handed to sendCommandList; it is filled just before sending and emptied right after.
     */
    private List<byte[]> mToSendConfigs = new ArrayList<>();
    /**
     * Pending list edits; each add or delete replaces the whole content with a fresh idclear plus
     * ids sequence.
     */
    private List<byte[]> mListConfigs = new ArrayList<>();
    /**
     * Commands kept after sending until handleSetEnd, which reads the first one to find which node
     * to re-read.
     */
    private List<byte[]> mProtocolConfigs = new ArrayList<>();
    /**
     * Set by an add or delete and cleared after a batch is sent; when true, leaving the screen
     * asks whether to send first.
     */
    private Boolean isChange = false;

    public static GTwoModbusRangeFragment newInstance() {
        return new GTwoModbusRangeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modbus_range_edit, container, false);
        // The Unbinder is kept so onDestroyView can release the bound views.
        unBinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar.setLeftBackIcon();
        mToolbar.setTvCenter(getString(R.string.common_modbus_range));
        mToolbar.setRightText(getString(R.string.string_execute));
        mToolbar.getTvRightIcon().setTextColor(getResources().getColor(R.color.green));
        // The back icon goes through mOnclickListener so pending changes get the same prompt as
        // the back key; the right text is wired to doSave by @OnClick.
        mToolbar.getTvLeftIcon().setOnClickListener(mOnclickListener);
        setRvListAdapter();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (null != getMainActivity()) {
            // Adding the receiver here and removing it in onSupportInvisible means replies are
            // handled only while this screen is shown.
            getMainActivity().addReceiveListener(mReceiver);
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (null != getMainActivity()) {
            getMainActivity().removeReceiveListener(mReceiver);
        }
    }

    /**
     * send is the command that was sent and received is its reply; the command type is read from
     * the sent bytes, not from the reply.
     */
    private TcpReceiveInterface mReceiver = new TcpReceiveInterface() {

        @Override
        public void receiveAgent(byte[] send, byte[] received) {
            int commandType = LinKitProtocol.getAgentCommandType(send);
            if (LinKitProtocol.isOkResponse(received)) {
                // On an OK reply to a type 7 command, handleSetEnd runs only when isCommandEmpty
                // reports true, so it runs after the last command of a batch and not after each
                // one.
                if (7 == commandType) {
                    if (getMainActivity().isCommandEmpty()) {
                        handleSetEnd();
                    }
                }
            } else {
                // A reply that is not OK to a type 8 command is parsed into Analysis, the store
                // setRvListAdapter reads; once the queue is empty, a save command and then a reset
                // command are queued in that order.
                if (8 == commandType) {
                    Analysis.getInstance().analysis(received, false);
                    if (getMainActivity().isCommandEmpty()) {
                        byte[] saveCommand = LinKitProtocol.getSaveCommand();
                        getMainActivity().sendCommand(new LinkitCommand(saveCommand));

                        byte[] resetCommand = LinKitProtocol.getResetCommand();
                        getMainActivity().sendCommand(new LinkitCommand(resetCommand));
                    }
                } else {
                    // Any other reply that is not OK closes the screen when
                    // LinKitProtocol.isStarted recognises it, after the loading hint is dismissed.
                    if (LinKitProtocol.isStarted(received)) {
                        if (getActivity() != null) {
                            cancelTips(getActivity());
                        }

                        pop();
                    }

                }

            }
        }

        @Override
        public void commandTimeOut(byte[] command, String response) {
            // On a time-out, popCommand is called on the activity first, then the user sees a
            // dialog.
            getMainActivity().popCommand();

            if (getActivity() != null) {
                showTipsByDialog(getActivity(), "Command time out!", null);
            }
        }

        // Modbus replies are not used by this screen.
        @Override
        public void receiveModbus(byte[] send_buffer, byte[] receive_buffer) {


        }

    };

    /**
     * Returns null when the hosting activity is not a Connecter; the visibility callbacks check
     * for that before registering the receiver.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return ((Connecter) _mActivity);
        }
        return null;
    }

    /**
     * Creates the adapter and its two binders only once, then rebuilds mItems from the
     * configuration held by Analysis on every call.
     */
    private void setRvListAdapter() {
        if (mMultiTypeAdapter == null) {
            mMultiTypeAdapter = new MultiTypeAdapter();
            mMultiTypeAdapter.register(OptionTitleItem.class, new OptionTitleItemViewBinder(new OptionTitleItemViewBinder.MyOptionTitleItemViewOnClickListener() {
                @Override
                public void onClick(int position, Object o) {
                }
            }));
            mMultiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
                @Override
                public void onClick(int position, Object o) {
                    OptionContentItem item = (OptionContentItem) o;
                    String key = item.getKey();
                    if (!TextUtils.isEmpty(key)) {
                        // Keys have the form "<node>.<command>"; for an entry the command part is
                        // "ids" plus the ID spec, for example "X.ids 3 7", and for the last item
                        // it is "dpAdd".
                        String[] keylist = key.split("\\.");
                        if (1 < keylist.length) {
                            String portname = keylist[0];
                            String command = keylist[1];
                            String alias = item.getAlias();
                            String value = item.getValue();
                            if (command.equals("dpAdd") || command.equals("rpAdd")) {
                                // Adding is refused when the IDs covered by the list total exactly
                                // 128 (see getModbusRange). Otherwise the add screen receives the
                                // next start ID, the node name, PORT and the raw specs of the
                                // current entries.
                                int range = getModbusRange();
                                if (128 == range) {
                                    if (getActivity() != null) {
                                        showTipsByDialog(getActivity(), "Has already reach the maximum number of devices", null);
                                    }
                                } else {
                                    int startId = getMaxStartId();
                                    start(GTwoAddNewDeviceIdFragment.newInstance(startId, portname, PORT, getIdListInfo()));
                                }
                            } else if (command.startsWith("ids")) {

                                // The adapter position is passed so the dialog can remove the same
                                // row from mItems.
                                showListDeleteDialog(portname, alias, position);

                            }
                        }

                    }

                }
            }));
            mItems = new Items();
            mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
            mRvList.setAdapter(mMultiTypeAdapter);
            mRvList.addItemDecoration(new DividerLine(1));
            mRvList.setItemAnimator(new DefaultItemAnimator());
        }

        mItems.clear();
        //dp
        List<String> dp_node = (List<String>) Analysis.getInstance().getKeyValues(PORT, "dp");
        if (0 != dp_node.size() && !"none".equals(dp_node.get(0))) {
            for (int idpnode = 0; idpnode < dp_node.size(); idpnode++) {
                String dp_tag = dp_node.get(idpnode);
                if (Analysis.getInstance().supportListAttr(dp_tag)) {
                    // Only the first dp node that supports a list adds its title, entries and add
                    // item, because the helpers assume a single such group.
                    DP_NODELIST.add(new OptionTitleItem(getString(R.string.protocol_device_list), false));
                    List<String> idlist = (List<String>) Analysis.getInstance().getKeyValues(dp_tag, "List");

                    for (int irpnode = 0; irpnode < idlist.size(); irpnode++) {
                        String id_info = idlist.get(irpnode);
                        // The entry text is split on spaces. One token is a single ID. With two
                        // tokens, a numeric second token is shown as "~end" and any other second
                        // token in parentheses. Three tokens are start, end and type. For example
                        // "3 7" shows "ID: 3~7", "3 abc" shows "ID: 3 (abc)" and "3 7 abc" shows
                        // "ID: 3~7 (abc)".
                        String[] idlist_str = id_info.split(" ");
                        String pre_show = "ID: ";
                        String after_show = "";
                        String accid = "";
                        if (0 != idlist_str.length) {
                            if (1 == idlist_str.length) {
                                pre_show += idlist_str[0];
                                accid += idlist_str[0];
                            } else if (2 == idlist_str.length) {
                                pre_show += idlist_str[0];
                                after_show = idlist_str[1];

                                try {
                                    Integer.parseInt(after_show);
                                    after_show = "~" + after_show;
                                } catch (Exception e) {
                                    after_show = " (" + after_show + ")";
                                }
                                accid += idlist_str[0] + " " + idlist_str[1];
                            } else if (3 == idlist_str.length) {
                                pre_show = "ID: " + idlist_str[0] + "~" + idlist_str[1] + " (" + idlist_str[2] + ")";

                                accid = "";
                                accid += idlist_str[0] + " " + idlist_str[1] + " " + idlist_str[2];
                            }

                            // The key keeps the raw spec after "ids ", which getMaxStartId,
                            // getIdListInfo, getModbusRange and the send builders read back with
                            // substring(4).
                            OptionContentItem contentItem = new OptionContentItem(dp_tag + ".ids" + " " + accid, pre_show + after_show, "", false);
                            contentItem.setShowDeleteIcon(true);
                            DP_NODELIST.add(contentItem);
                        }
                    }

                    // The add item always closes the group, which is why the helpers treat indexes
                    // 1 to size minus 2 as the ID entries.
                    DP_NODELIST.add(new OptionContentItem(dp_tag + ".dpAdd", getString(R.string.protocol_add_device), "", false));

                    break;
                }
            }
        }
        if (DP_NODELIST.size() > 0) {
            mItems.addAll(DP_NODELIST);
        }
        mMultiTypeAdapter.setItems(mItems);
        mMultiTypeAdapter.notifyDataSetChanged();
    }

    /**
     * Handles the toolbar back icon with the same send-or-leave logic as onBackPressedSupport.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_left_icon) {
                if (isChange) {
                    // Confirming sends the pending changes as doSave does and keeps the screen
                    // open; the screen is later closed by mReceiver when the device reports it has
                    // started. Cancelling pops the screen and drops the changes.
                    new MyHintHandleDialog(new MyHintHandleDialog.MyHintHandleDialogBuilder(onContext(), getString(R.string.my_hint_handle_msg), new MyHintHandleDialog.OnClick() {
                        @Override
                        public void onSure() {

                            if (mListConfigs.size() > 0) {
                                List<byte[]> rp = getPassThroughModbusCommand();
                                if (rp != null && rp.size() > 0) {
                                    mListConfigs.addAll(rp);
                                }
                            }

                            mProtocolConfigs.addAll(0, mListConfigs);
                            mListConfigs.clear();
                            mToSendConfigs.addAll(0, mProtocolConfigs);
                            if (mToSendConfigs.size() > 0) {
                                if (getActivity() != null) {
                                    showLoading(getActivity(), "");
                                }

                                getMainActivity().clearCommndQueue();
                                getMainActivity().sendCommandList(mToSendConfigs);
                                mToSendConfigs.clear();

                                RxBus.get().post(new EventLinkitString("ENABLED_SAVE"));
                                isChange = false;
                            } else {
                                if (getActivity() != null) {
                                    showTipsByDialog(getActivity(), getString(R.string.configuration_not_changed), null);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            pop();
                        }
                    }));

                } else {
                    pop();
                }
            }
        }
    };

    @Override
    public boolean onBackPressedSupport() {
        if (isChange) {
            new MyHintHandleDialog(new MyHintHandleDialog.MyHintHandleDialogBuilder(onContext(), getString(R.string.my_hint_handle_msg), new MyHintHandleDialog.OnClick() {
                @Override
                public void onSure() {

                    // Same steps as doSave: add the pass-through commands, put the list edits
                    // first, send, then clear isChange.
                    if (mListConfigs.size() > 0) {
                        List<byte[]> rp = getPassThroughModbusCommand();
                        if (rp != null && rp.size() > 0) {
                            mListConfigs.addAll(rp);
                        }
                    }

                    mProtocolConfigs.addAll(0, mListConfigs);
                    mListConfigs.clear();
                    mToSendConfigs.addAll(0, mProtocolConfigs);
                    if (mToSendConfigs.size() > 0) {
                        if (getActivity() != null) {
                            showLoading(getActivity(), "");
                        }

                        getMainActivity().clearCommndQueue();
                        getMainActivity().sendCommandList(mToSendConfigs);
                        mToSendConfigs.clear();

                        RxBus.get().post(new EventLinkitString("ENABLED_SAVE"));
                        isChange = false;
                    } else {
                        if (getActivity() != null) {
                            showTipsByDialog(getActivity(), getString(R.string.configuration_not_changed), null);
                        }
                    }

                }

                @Override
                public void onCancel() {
                    pop();
                }
            }));

        } else {
            pop();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unBinder.unbind();
        // Once the views are unbound, a NewConfigurationSettingEventBus(true) is posted on the
        // greenrobot EventBus.
        EventBus.getDefault().post(new NewConfigurationSettingEventBus(true));
    }

    // Next ID after the end of the last listed entry
    private int getMaxStartId() {
        // The result comes from the last entry in list order, not from the largest ID. For
        // example, with entries "1 5" then "9" it returns 10; with "3 abc" the non-numeric end
        // falls back to the start, giving 4; with "10 12 T" it uses 12, giving 13.
        List<Object> dpnodeList = DP_NODELIST;
        // With only the title and add item (size 2) or fewer, there are no entries and the start
        // ID is 1.
        if (2 < dpnodeList.size()) {
            int nextId = 1;
            for (int irpnode = 1; irpnode < dpnodeList.size() - 1; irpnode++) {
                OptionContentItem item = (OptionContentItem) dpnodeList.get(irpnode);
                String key = item.getKey();
                String[] keystr = key.split("\\.");
                String idstr = keystr[1];
                // substring(4) strips the "ids " prefix, leaving the raw spec such as "1 5".
                idstr = idstr.substring(4);
                String[] items = idstr.split(" ");
                int iEndId;
                if (1 == items.length) {
                    iEndId = Integer.valueOf(items[0]);
                } else if (2 == items.length) {
                    try {
                        iEndId = Integer.parseInt(items[1]);
                    } catch (Exception e) {
                        iEndId = Integer.parseInt(items[0]);
                    }
                } else if (3 == items.length) {
                    iEndId = Integer.parseInt(items[1]);
                } else {
                    continue;
                }
                nextId = iEndId + 1;
            }
            return nextId;
        }

        return 1;
    }

    /**
     * Returns the raw spec of each entry in list order, for example ["1 5", "9"], for the add
     * screen.
     */
    private ArrayList<String> getIdListInfo() {
        List<Object> dpnodeList = DP_NODELIST;
        ArrayList<String> list = new ArrayList<>();
        if (2 < dpnodeList.size()) {
            for (int irpnode = 1; irpnode < dpnodeList.size() - 1; irpnode++) {
                OptionContentItem item = (OptionContentItem) dpnodeList.get(irpnode);
                String key = item.getKey();
                String[] keystr = key.split("\\.");
                String idstr = keystr[1];
                idstr = idstr.substring(4);
                list.add(idstr);
            }
        }

        return list;
    }

    /**
     * pre_key is the node part of the tapped key, used for the idclear command; alias is only
     * placed in the message text.
     */
    private void showListDeleteDialog(final String pre_key, String alias, final int position) {
        new AlertDialog.Builder(getContext())
                .setMessage("Delete" + alias + "?")
                .setPositiveButton(getString(R.string.common_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The row is removed from mItems by position and from DP_NODELIST
                                // by the same object, which keeps the two lists matching.
                                OptionContentItem item = (OptionContentItem) mItems.get(position);
                                mItems.remove(position);
                                mMultiTypeAdapter.notifyDataSetChanged();

                                mListConfigs.clear();
                                // Nothing is sent here. mListConfigs is rebuilt as one idclear
                                // followed by an ids command for each remaining entry. For
                                // example, deleting "9" from "1 5", "9", "12" leaves
                                // [node.idclear, node.ids "1 5", node.ids "12"], and deleting the
                                // last entry leaves only idclear.
                                CommApi.addToSendNoFilter(mListConfigs, pre_key + "." + "idclear", "");

                                List<Object> dpnodeList = DP_NODELIST;
                                dpnodeList.remove(item);
                                if (2 < dpnodeList.size()) {

                                    for (int irpnode = 1; irpnode < dpnodeList.size() - 1; irpnode++) {
                                        item = (OptionContentItem) dpnodeList.get(irpnode);
                                        String key = item.getKey();
                                        String[] keystr = key.split("\\.");

                                        String preProName = keystr[0];
                                        String idstr = keystr[1];
                                        idstr = idstr.substring(4);

                                        // Each ids command takes its node from that entry's own
                                        // key, while idclear uses pre_key.
                                        CommApi.addToSendNoFilter(mListConfigs, preProName + "." + "ids", idstr);
                                    }

                                }

                                isChange = true;
                            }
                        })
                .setNegativeButton(getString(R.string.common_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    @Subscribe
    public void receiveEventListId(EventListId event) {
        int iStartId = event.getStartId();
        int iEndId = event.getEndId();
        String type = event.getType();
        String preKeyName = event.getKeyName();
        List<String> items = new ArrayList<String>();
        if (TextUtils.isEmpty(type)) {
            items.add(String.valueOf(iStartId));
            items.add(String.valueOf(iEndId));
        } else {
            items.add(String.valueOf(iStartId));
            items.add(String.valueOf(iEndId));
            items.add(type);
        }

        String pre_show = "ID: ";
        String after_show = "";
        String accid = "";

        if (1 == items.size()) {
            pre_show += items.get(0);
            accid += items.get(0);
        } else if (2 == items.size()) {
            pre_show += items.get(0);
            after_show = items.get(1);

            try {
                Integer.parseInt(after_show);
                after_show = "~" + after_show;
            } catch (Exception e) {
                after_show = " (" + after_show + ")";
            }
            accid += items.get(0) + " " + items.get(1);
        } else if (3 == items.size()) {
            pre_show = "ID: " + items.get(0) + "~" + items.get(1) + " (" + items.get(2) + ")";

            accid = "";
            accid += items.get(0) + " " + items.get(1) + " " + items.get(2);
        }

        OptionContentItem contentItem = new OptionContentItem(preKeyName + ".ids" + " " + accid, pre_show + after_show, "", false);
        contentItem.setShowDeleteIcon(true);
        List<Object> dpnodeList = DP_NODELIST;
        // The group is taken out of mItems, the new entry is inserted just before the add item,
        // and the group is added back, so the add item stays last.
        mItems.removeAll(dpnodeList);
        dpnodeList.add((dpnodeList.size() - 1), contentItem);

        mItems.addAll(dpnodeList);
        mMultiTypeAdapter.setItems(mItems);
        mMultiTypeAdapter.notifyDataSetChanged();

        mListConfigs.clear();
        // As in the delete dialog, the pending list is rebuilt in full, here using the event's
        // node name for idclear and for every ids command.
        CommApi.addToSendNoFilter(mListConfigs, preKeyName + "." + "idclear", "");

        if (2 < dpnodeList.size()) {

            for (int irpnode = 1; irpnode < dpnodeList.size() - 1; irpnode++) {
                OptionContentItem item = (OptionContentItem) dpnodeList.get(irpnode);
                String key = item.getKey();
                String[] keystr = key.split("\\.");


                String idstr = keystr[1];
                idstr = idstr.substring(4);
                CommApi.addToSendNoFilter(mListConfigs, preKeyName + "." + "ids", idstr);
            }

        }

        // Only marks the change; the commands leave only through doSave or the leave dialogs.
        isChange = true;
    }

    /**
     * Sends everything pending in one batch through the activity.
     */
    @OnClick(R.id.tv_right_icon)
    public void doSave() {
        // Pass-through commands for the "ser1" rp nodes are added only when there are list edits,
        // and they go after those edits.
        if (mListConfigs.size() > 0) {
            List<byte[]> rp = getPassThroughModbusCommand();
            if (rp != null && rp.size() > 0) {
                mListConfigs.addAll(rp);
            }
        }

        // Inserting at index 0 puts the new list commands ahead of anything still held in
        // mProtocolConfigs. mProtocolConfigs keeps its content after sending so that handleSetEnd
        // can read its first command.
        mProtocolConfigs.addAll(0, mListConfigs);
        mListConfigs.clear();
        mToSendConfigs.addAll(0, mProtocolConfigs);
        if (mToSendConfigs.size() > 0) {
            if (getActivity() != null) {
                showLoading(getActivity(), "");
            }

            // Any commands still queued on the activity are dropped before the new batch is
            // queued.
            getMainActivity().clearCommndQueue();
            getMainActivity().sendCommandList(mToSendConfigs);
            mToSendConfigs.clear();

            // An "ENABLED_SAVE" string event is posted on RxBus once the batch is queued.
            RxBus.get().post(new EventLinkitString("ENABLED_SAVE"));
            isChange = false;
        } else {
            // With nothing pending, the user is told the configuration did not change.
            if (getActivity() != null) {
                showTipsByDialog(getActivity(), getString(R.string.configuration_not_changed), null);
            }
        }
    }

    /**
     * Runs once the set batch has been acknowledged: it shows success and queues get commands so
     * Analysis is refreshed with the stored values.
     */
    private void handleSetEnd() {
        if (getActivity() != null) {
            showTipsByDialog(getActivity(), getString(R.string.string_success), null);
        }
        byte[] mDpGetCommand = LinKitProtocol.getGetCommand(PORT);
        List<byte[]> gettCommands = new ArrayList<>();
        gettCommands.add(mDpGetCommand);

        if (mProtocolConfigs.size() > 0) {
            // The first saved command is normally the idclear from the list edits. Its data is
            // decoded as UTF-8 and split on spaces, and the part of the second token before the
            // dot is the node to re-read, for example "X" from a token "X.idclear".
            byte[] mCommandData = LinKitProtocol.getDataContent(mProtocolConfigs.get(0));
            try {
                String mCommandStr = new String(mCommandData, "utf-8");
                String[] mCmdSplites = mCommandStr.split(" ");
                String mPortName = mCmdSplites[1].split("\\.")[0];
                byte[] mRpGetCommand = LinKitProtocol.getGetCommand(mPortName);
                gettCommands.add(mRpGetCommand);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The "ser1" and rp-node get commands are added only when there were saved commands.
            List<byte[]> mPassThroughGetCommand = getPassThroughGetCommand();
            gettCommands.addAll(mPassThroughGetCommand);

        }
        getMainActivity().sendCommandList(gettCommands);

        mToSendConfigs.clear();
        // Both lists are emptied after the gets are queued, so a later reply does not reuse an old
        // batch.
        mProtocolConfigs.clear();
    }

    /**
     * Mirrors the current list onto each rp node of "ser1": one idclear per node, then one ids
     * command per entry.
     */
    private List<byte[]> getPassThroughModbusCommand() {
        List<byte[]> listCommands = new ArrayList<>();
        List<Object> dpnodeList = DP_NODELIST;

        List<String> rp_node = (List<String>) Analysis.getInstance().getKeyValues("ser1", "rp");
        if (rp_node != null && 0 != rp_node.size() && !"none".equals(rp_node.get(0))) {
            for (int irpnode = 0; irpnode < rp_node.size(); irpnode++) {
                String curRpNode = rp_node.get(irpnode);

                CommApi.addToSendNoFilter(listCommands, curRpNode + "." + "idclear", "");

                if (2 < dpnodeList.size()) {

                    for (int idpnode = 1; idpnode < dpnodeList.size() - 1; idpnode++) {
                        OptionContentItem item = (OptionContentItem) dpnodeList.get(idpnode);
                        String key = item.getKey();
                        String[] keystr = key.split("\\.");

                        String idstr = keystr[1];
                        idstr = idstr.substring(4);
                        // Only the first two tokens of a spec are copied, so the type is dropped:
                        // "3 7 abc" becomes "3 7", while "3 abc" and "9" are sent unchanged.
                        String[] idlist = idstr.split(" ");
                        idstr = "";
                        if (0 != idlist.length) {
                            if (1 == idlist.length) {
                                idstr += idlist[0];
                            } else {
                                idstr += idlist[0] + " " + idlist[1];
                            }
                        }
                        CommApi.addToSendNoFilter(listCommands, curRpNode + "." + "ids", idstr);
                    }

                }

            }
        }

        return listCommands;
    }

    /**
     * Builds a get for "ser1" itself first, then one get for each of its rp nodes, skipping the rp
     * nodes when the first value is "none".
     */
    private List<byte[]> getPassThroughGetCommand() {
        List<byte[]> listCommands = new ArrayList<>();
        listCommands.add(LinKitProtocol.getGetCommand("ser1"));
        List<String> rp_node = (List<String>) Analysis.getInstance().getKeyValues("ser1", "rp");
        if (rp_node != null && 0 != rp_node.size() && !"none".equals(rp_node.get(0))) {
            for (int irpnode = 0; irpnode < rp_node.size(); irpnode++) {
                String curRpNode = rp_node.get(irpnode);

                byte[] mRpGetCommand = LinKitProtocol.getGetCommand(curRpNode);
                listCommands.add(mRpGetCommand);
            }
        }

        return listCommands;
    }

    /**
     * Counts the IDs covered by all entries as end minus start plus one for each, with a single ID
     * or a non-numeric end counting as 1. For example "1 5", "9", "3 abc" and "10 12 T" give 5 + 1
     * + 1 + 3 = 10, which the add tap compares against 128.
     */
    private int getModbusRange() {
        List<Object> dpnodeList = DP_NODELIST;

        int idCount = 0;

        if (2 < dpnodeList.size()) {

            for (int idpnode = 1; idpnode < dpnodeList.size() - 1; idpnode++) {
                OptionContentItem item = (OptionContentItem) dpnodeList.get(idpnode);
                String key = item.getKey();
                String[] keystr = key.split("\\.");

                String idstr = keystr[1];
                idstr = idstr.substring(4);
                String[] idlist = idstr.split(" ");
                if (0 != idlist.length) {
                    int iBID = 0;
                    int iEID = 0;
                    if (1 == idlist.length) {
                        iBID = Integer.valueOf(idlist[0]);
                        iEID = Integer.valueOf(idlist[0]);
                    } else if (2 == idlist.length) {
                        iBID = Integer.valueOf(idlist[0]);
                        String tmp = idlist[1];
                        try {
                            Integer.parseInt(tmp);
                            iEID = Integer.valueOf(idlist[1]);
                        } catch (Exception e) {
                            iEID = Integer.valueOf(idlist[0]);
                        }

                    } else if (3 == idlist.length) {
                        iBID = Integer.valueOf(idlist[0]);
                        iEID = Integer.valueOf(idlist[1]);

                    }
                    idCount += (iEID - iBID + 1);
                }
            }

        }

        return idCount;
    }

    @Override
    public void onDestroy() {
        // Any hint still shown by tipsDelegate is cancelled when the fragment is destroyed.
        super.onDestroy();
        if (getActivity() != null) {
            cancelTips(getActivity());
        }
    }

    /**
     * Shared by every Tips method below, so cancelTips dismisses whatever showLoading or
     * showTipsByDialog opened.
     */
    private final TipsDelegate tipsDelegate = new TipsDelegate();

    @Override
    public void showLoading(Context context, String message) {
        tipsDelegate.showLoading(context, message);
    }

    @Override
    public void showTipsByDialog(Context context, String message, Integer duration) {
        tipsDelegate.showTipsByDialog(context, message, duration);
    }

    @Override
    public void showTipsByToast(Context context, String message, int length, Integer gravity) {
        tipsDelegate.showTipsByToast(context, message, length, gravity);
    }

    @Override
    public void cancelTips(Context context) {
        tipsDelegate.cancelTips(context);
    }

    @Override
    public void showTipsWillUserClose(Context context, String message, int length, Integer gravity, Function1<? super CupertinoDialog, Unit> onUserClose) {
        tipsDelegate.showTipsWillUserClose(context, message, length, gravity, onUserClose);
    }

}
