/*
 * Shows and edits the settings of one device port (ser0, ser1 or eth0, passed under KEY) as a
 * RecyclerView list, and sends the changes as byte commands. refreshDatas builds the rows from the
 * parsed configuration held by the Analysis singleton, in groups that are joined into items in a
 * fixed order. Row clicks open edit dialogs, menus or child fragments, and each edit records a
 * command through CommApi in mToSendConfigs, mProtocolConfigs, mListConfigs or a per-protocol list
 * in mToSendListConfigs; RxBus subscribers add commands built by other screens. handleSave and
 * handleBack merge these lists and pass them to the hosting Connecter, whose replies reach
 * mReceiver only while the fragment is visible. After a successful set, handleSetEnd requests
 * fresh values for the port and the protocols it touched.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventLinkitString;
import com.dordatia.operator.Event.EventListId;
import com.dordatia.operator.Event.EventListStringTreatyConfigs;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.multitype.OptionContentSwitchItem;
import com.dordatia.operator.multitype.OptionContentSwitchItemViewBinder;
import com.dordatia.operator.multitype.OptionTitleItem;
import com.dordatia.operator.multitype.OptionTitleItemViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.ConfigEditDialog;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MenuChooseDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.dordatia.operator.util.linkitanalysis.system.SystemKey;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.kcode.bottomlib.BottomDialog;
import com.zeninfor.operator.googleMapChint.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * Create this fragment through newInstance: onViewCreated, refreshDatas and several click handlers
 * read the port key from getArguments() with no null check.
 */
public class PortDetailFragment extends BaseSupportFragment {
    /**
     * Prefix of rows that open a protocol's edit page; the part after the dot is the protocol key,
     * and showBottomSelect rebuilds the ".dp" or ".rp" value from those parts.
     */
    private final String PROTOCOL_EDIT = "protocolEdit";
    /**
     * Row key that, when clicked, opens the report-protocol menu through showProtocolMenu.
     */
    private final String LOAD_PROTOCOL = "loadProtocol";
    /**
     * Row groups joined into items by refreshDatas. PORTLIST holds baud rate and port type, IPLIST
     * the address rows, DPLIST the acquisition intervals, DP_NODELIST and RP_NODELIST the device
     * id lists, RPLIST the report protocol rows. DP_NODELIST is built as a title row, one row per
     * id and a closing add row, so the loops over node lists skip the first and the last index.
     */
    List<Object> PORTLIST = new ArrayList<>();
    List<Object> IPLIST = new ArrayList<>();
    List<Object> DPLIST = new ArrayList<>();
    List<Object> DP_NODELIST = new ArrayList<>();
    List<Object> RP_NODELIST = new ArrayList<>();
    List<Object> RPLIST = new ArrayList<>();
    /**
     * Argument key under which newInstance stores the port key.
     */
    private static String KEY = "KEY";
    /**
     * Port key such as "ser0", read in onViewCreated. An edited key whose first part equals it is
     * a port setting and goes only to mToSendConfigs; any other first part marks a protocol
     * setting and is also recorded in mProtocolConfigs.
     */
    private String mPortFirstKey;
    @BindView(R.id.rv_list)
    RecyclerView mRvList;
    MyTextView mTvBack;
    MyTextView mTvSave;
    MyTextView mTvTitle;
    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.dordatia.operator.R.id.view_status)
    StatusViewKitkat mViewStatus;

    /**
     * One command list per acquisition or report protocol key found by refreshDatas, created empty
     * there. receiveEventListStringTreatyConfigs replaces a list's content, handleSave and
     * handleBack prepend every list to mToSendConfigs, and handleSetEnd requests fresh values for
     * each non-empty list's protocol.
     */
    private HashMap<String, List<byte[]>> mToSendListConfigs = new HashMap<>();
    /**
     * Commands for keys that belong to another protocol, not to this port. handleSetEnd reads them
     * back as text to find which protocols to request again, so it must still hold them when the
     * set reply arrives.
     */
    private List<byte[]> mProtocolConfigs = new ArrayList<>();
    /**
     * Commands for this port's own keys; after a merge in handleSave or handleBack it is also the
     * full list handed to the Connecter.
     */
    private List<byte[]> mToSendConfigs = new ArrayList<>();
    /**
     * An idclear command followed by one ids command per remaining id row. It is cleared and
     * rebuilt whole after each add or delete, so it always describes the complete id list rather
     * than one change.
     */
    private List<byte[]> mListConfigs = new ArrayList<>();

    private MenuChooseDialog mMenuDialog;
    private Unbinder unBinder;
    /**
     * IP address, subnet mask and gateway, joined with spaces into one ".ip" value. They start
     * empty and change only through the config edit dialog, so sending before any edit yields two
     * spaces.
     */
    private String[] mIpValue = {"", "", ""};
    /**
     * First and second DNS server; the second one is appended to the ".dns" value only when it is
     * not empty.
     */
    private String[] mDnsValue = {"", ""};

    /**
     * Created on first use and then reused. Its OK listener reads the row position and keys back
     * from the dialog, so showEditDialog sets them before every show.
     */
    private ConfigEditDialog mConfigDialog = null;

    public PortDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dordatia.operator.R.layout.fragment_port_detail, container, false);
        // The Unbinder is kept so onDestroyView can release the bound views.
        unBinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing argument makes mPortFirstKey null, and the string switch below would then
        // throw a NullPointerException.
        mPortFirstKey = getArguments().getString(KEY);
        // initToolbar fills mTvTitle, which is used a few steps below, so it has to run first.
        initToolbar();
        // Maps the port key to a title: "ser1" gives type 1 and "Pass-through Port". Any other key
        // leaves type at -1 and the title empty.
        int type = -1;
        switch (mPortFirstKey) {
            case "ser0":
                type = 0;
                break;
            case "ser1":
                type = 1;
                break;
            case "eth0":
                type = 2;
                break;
        }
        String title = "";
        switch (type) {
            case 0:
                title = "Inverter Port";
                break;
            case 1:
                title = "Pass-through Port";
                break;
            case 2:
                title = "Cloud Server";
                break;
        }
        mTvTitle.setText(title);
        // The adapter and the RecyclerView setup are made only while the field is still null.
        if (mMultiTypeAdapter == null) {
            mMultiTypeAdapter = new MultiTypeAdapter();
            mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
            mRvList.addItemDecoration(new DividerLine(1));
            mRvList.setAdapter(mMultiTypeAdapter);
            mRvList.setItemAnimator(new DefaultItemAnimator());
        }
        // Title rows are registered with a listener that does nothing, so clicks on them have no
        // effect.
        mMultiTypeAdapter.register(OptionTitleItem.class, new OptionTitleItemViewBinder(new OptionTitleItemViewBinder.MyOptionTitleItemViewOnClickListener() {
            @Override
            public void onClick(int position, Object o) {

            }
        }));

        mMultiTypeAdapter.register(OptionContentSwitchItem.class, new OptionContentSwitchItemViewBinder(new OptionContentSwitchItemViewBinder.MyOptionContentSwitchItemOnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(int position, boolean isChecked) {
                // The row is looked up by adapter position in items, which only works because
                // items is the same object passed to setItems.
                OptionContentSwitchItem item = (OptionContentSwitchItem) items.get(position);
                item.setSelected(isChecked);
                String key = item.getKey();
                String value = isChecked ? "Y" : "N";
                if ("ip3".equals(key)) {//处理IP地址类型的问题
                    if (!isChecked) {//Static
                        showIpAddress(false);
                        String ip_add = mIpValue[0] + " " + mIpValue[1] + " " + mIpValue[2];
                        CommApi.addToSendConfigs(mToSendConfigs, mPortFirstKey + ".ip", ip_add);
                    } else {//Auto
                        showIpAddress(true);
                        CommApi.addToSendConfigs(mToSendConfigs, mPortFirstKey + ".ip", "0.0.0.0 0.0.0.0 0.0.0.0");
                    }
                } else {//处理普通类型的switch
                    // Other switch keys have the form "first.attribute"; the value is Y or N, and
                    // the first part decides between the port list and the protocol list.
                    String[] split = key.split("\\.");
                    if (mPortFirstKey.equals(split[0])) {
                        CommApi.addToSendConfigs(mToSendConfigs, key, value);
                    } else {
                        CommApi.addToSendConfigs(mProtocolConfigs, key, value);
                    }
                }
            }
        }));

        mMultiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
            @Override
            public void onClick(int position, Object o) {
                OptionContentItem item = (OptionContentItem) o;
                String key = item.getKey();
                // Rows without a key have nothing to edit.
                if (TextUtils.isEmpty(key)) return;
                String[] split = key.split("\\.");
                // A dotted key gives the protocol or port in front of the dot and the attribute
                // after it. Baud rate and interval open the edit dialog; an "ids ..." row asks to
                // delete that id; an add row opens the add-id page with the next start id and the
                // current ids; a protocolEdit row opens that protocol's edit page as a report
                // protocol.
                if (1 < split.length) {
                    String firstKey = split[0];
                    String titleKey = split[1];
                    String title = item.getAlias();
                    String content = item.getValue();
                    if ("line".equals(titleKey)) {//波特率设置
                        showEditDialog(firstKey, titleKey, title, content, position);
                    } else if ("qint".equals(titleKey)) {//时间间隔
                        showEditDialog(firstKey, titleKey, title, content, position);
                    } else if (titleKey.startsWith("ids")) {//删除ID
                        // Report id rows are drawn without a delete icon, and this check keeps a
                        // click on them from deleting anything.
                        if (RP_NODELIST.contains(item)) return;//如果是在report列表中的时候就不用处理删除事件
                        showListDeleteDialog(firstKey, item.getAlias(), position);
                    } else if ("dpAdd".equals(titleKey) || "rpAdd".equals(titleKey)) {//添加ID
                        // getMaxStartId returns the id after the last id row, so the add page
                        // starts past the ids already listed.
                        int startId = getMaxStartId();
                        start(GTwoAddNewDeviceIdFragment.newInstance(startId, firstKey, mPortFirstKey, getIdListInfo()));
                    } else if (PROTOCOL_EDIT.equals(firstKey)) {//进入编辑页面
                        start(TreatyConfigFragment.newInstance(mPortFirstKey, titleKey, "rp"));
                    }
                } else {
                    // Keys without a dot are the address and DNS rows built by showIpAddress. They
                    // are edited under the port's own key, and showEditDialog maps ip0 to ip2 onto
                    // "ip" and dns0 and dns1 onto "dns".
                    String title = item.getAlias();
                    String content = item.getValue();
                    if ("ip0".equals(key) || "ip1".equals(key) || "ip2".equals(key)) {
                        //IP Address、Subnet Mask、Gateway
                        showEditDialog(mPortFirstKey, key, title, content, position);
                    } else if ("dns0".equals(key) || "dns1".equals(key)) {//First DNS、Second DNS
                        showEditDialog(mPortFirstKey, key, title, content, position);
                    } else if (LOAD_PROTOCOL.equals(key)) {
                        showProtocolMenu("rp");
                    }
                }

            }
        }));
        refreshDatas();
    }

    /**
     * The title view is taken from toolbar position 1. The left icon leads to handleBack and the
     * right "execute" text leads to handleSave.
     */
    private void initToolbar() {
        mTvBack = mToolbar.getTvLeftIcon();
        mTvSave = mToolbar.getTvRightIcon();
        mTvTitle = (MyTextView) mToolbar.getViewByPosition(1);
        mToolbar.setLeftIcon(getString(com.dordatia.operator.R.string.fa_angle_left));
        mTvSave.setTextColor(getResources().getColor(com.dordatia.operator.R.color.green));
        mToolbar.setRightText(getString(com.dordatia.operator.R.string.string_execute));
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        mTvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSave();
            }
        });
    }

    @Override
    public void onSupportVisible() {
        // mReceiver gets replies only while this fragment is visible, so replies that arrive after
        // leaving it are not handled here.
        super.onSupportVisible();
        if (getMainActivity() != null) getMainActivity().addReceiveListener(mReceiver);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Stopping to listen here balances the registration in onSupportVisible.
        if (getMainActivity() != null) getMainActivity().removeReceiveListener(mReceiver);
    }

    /**
     * Takes DP_NODELIST when it has rows and RP_NODELIST otherwise, then reads the id words from
     * each "protocol.ids <words>" row between the first and the last row. Each match overwrites
     * id, so the result comes from the last id row in list order. With two rows or fewer it
     * returns 1.
     */
    private int getMaxStartId() {
        List<Object> items;
        if (0 < DP_NODELIST.size()) {
            items = DP_NODELIST;
        } else {
            items = RP_NODELIST;
        }
        int id = 1;
        if (2 < items.size()) {
            for (int i = 1; i < items.size() - 1; i++) {
                if (!(items.get(i) instanceof OptionContentItem)) continue;
                OptionContentItem optionContentItem = (OptionContentItem) items.get(i);
                String[] split = optionContentItem.getKey().split("\\.");
                // Only keys whose attribute starts with "ids " are id rows; add rows such as
                // "mb0.dpAdd" are skipped.
                if (!split[1].startsWith("ids ")) continue;
                // Dropping the four characters "ids " leaves the id words: "ids 1 10" becomes "1
                // 10".
                String[] values = split[1].substring(4).split(" ");
                // One word gives that id plus one: "5" gives 6. Two numeric words give the end
                // plus one: "1 10" gives 11. A non-numeric second word makes the parse throw and
                // the start is used: "5 abc" gives 6. Three words use the second: "1 10 abc" gives
                // 11.
                if (1 == values.length) {
                    id = Integer.valueOf(values[0]) + 1;
                } else if (2 == values.length) {
                    try {
                        int end = Integer.parseInt(values[1]);
                        id = end + 1;
                    } catch (Exception e) {
                        int start = Integer.parseInt(values[0]);
                        id = start + 1;
                    }
                } else if (3 == values.length) {
                    int end = Integer.parseInt(values[1]);
                    id = end + 1;
                }
            }
        }
        return id;
    }

    /**
     * Rebuilds IPLIST and puts it at the top of items. Removing the old rows first keeps them from
     * showing twice. Auto mode shows only the switch; static mode adds the three address rows from
     * mIpValue and up to two DNS rows.
     */
    private void showIpAddress(boolean isAuto) {
        items.removeAll(IPLIST);
        IPLIST.clear();
        if (isAuto) {
            IPLIST.add(new OptionContentSwitchItem("ip3", getString(com.dordatia.operator.R.string.ip_auto), true, false));//Auto、Static
        } else {
            IPLIST.add(new OptionContentSwitchItem("ip3", getString(com.dordatia.operator.R.string.ip_static), false, false));//Auto、Static
            IPLIST.add(new OptionContentItem("ip0", getString(com.dordatia.operator.R.string.common_eth_ipaddr), mIpValue[0], true, true));//IP Address
            IPLIST.add(new OptionContentItem("ip1", getString(com.dordatia.operator.R.string.fgmain_mask), mIpValue[1], true, true));//Subnet Mask
            IPLIST.add(new OptionContentItem("ip2", getString(com.dordatia.operator.R.string.common_gateway), mIpValue[2], true, true));//Gateway
            // The DNS values come from the port's "dns" entry in Analysis and are also copied into
            // mDnsValue, so a later edit of one server keeps the other. Values after the second
            // are ignored.
            List<String> dns = (List<String>) Analysis.getInstance().getKeyValues(mPortFirstKey, "dns");
            for (int i = 0; i < dns.size(); i++) {//DNS
                if (i == 0) {
                    mDnsValue[0] = dns.get(i);
                    IPLIST.add(new OptionContentItem("dns" + i, getString(com.dordatia.operator.R.string.dns_first), dns.get(i), true, true));//First DNS
                } else if (1 == i) {
                    mDnsValue[1] = dns.get(i);
                    IPLIST.add(new OptionContentItem("dns" + i, getString(com.dordatia.operator.R.string.dns_second), dns.get(i), true, true));//Second DNS
                }
            }
        }
        // Inserting at index 0 puts the address rows above every other group, whatever order
        // refreshDatas used.
        items.addAll(0, IPLIST);
        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();
    }

    /**
     * The single list behind the adapter. Click listeners index into it by adapter position, so
     * every change to it is followed by a notify call.
     */
    Items items = new Items();

    /**
     * Clears every row group and rebuilds them from Analysis for the port's shown attributes. For
     * eth0 only report protocol rows are built; a serial port gets baud rate, port type,
     * acquisition intervals, acquisition id lists and report id lists. Each protocol key also gets
     * a fresh empty command list in mToSendListConfigs, which replaces any list already stored for
     * it.
     */
    private void refreshDatas() {
        items.clear();
        PORTLIST.clear();
        IPLIST.clear();
        DPLIST.clear();
        RPLIST.clear();
        DP_NODELIST.clear();
        RP_NODELIST.clear();
        String key = getArguments().getString(KEY);
        List<String> keyShowAttrs = Analysis.getInstance().getPortShowAttrs(key);

        if ("eth0".equals(key)) {
            if (keyShowAttrs.contains("rp")) {
                List<String> listRp = (List<String>) Analysis.getInstance().getKeyValues(key, "rp");
                // An empty list or a first value of "none" means the port has no report protocol,
                // and no rows are added.
                if (0 != listRp.size() && !"none".equals(listRp.get(0))) {
                    for (int i = 0; i < listRp.size(); i++) {
                        String keyRp = listRp.get(i);
                        String itemKeyRp = Analysis.getInstance().getAliasByKey(keyRp);
                        List<byte[]> nodeItem = new ArrayList<>();
                        mToSendListConfigs.put(keyRp, nodeItem);
                        // An MQTT protocol adds two rows, its own and a fixed row for suns0. Other
                        // keys containing "suns" get no row of their own, so suns0 is shown only
                        // next to an MQTT protocol.
                        if (keyRp.contains("mqtt")) {
                            RPLIST.add(new OptionContentItem(PROTOCOL_EDIT + "." + keyRp, "Default Server MQTT", "", true));
                            RPLIST.add(new OptionContentItem(PROTOCOL_EDIT + "." + "suns0", "2nd Server HTTPS", "", true));
                        } else if (!keyRp.contains("suns")) {
                            RPLIST.add(new OptionContentItem(PROTOCOL_EDIT + "." + keyRp, itemKeyRp, "", true));
                        }
                    }
                }
            }
        } else {
            if (keyShowAttrs.contains("line")) {
                // The baud rate values are joined with spaces, so ["9600", "8", "N", "1"] is shown
                // as "9600 8 N 1". An empty list leaves the value null.
                List<String> listLine = (List<String>) Analysis.getInstance().getKeyValues(key, "line");
                String line = null;
                for (int i = 0; i < listLine.size(); i++) {
                    if (i == 0) {
                        line = listLine.get(i);
                    } else {
                        line = line + " " + listLine.get(i);
                    }
                }
                PORTLIST.add(new OptionContentItem(key + "." + "line", getString(com.dordatia.operator.R.string.fgmain_baud_rate), line, true));//Baud Rate
            }
            if (keyShowAttrs.contains("type")) {
                // The port type is read as a single String, not as a list like the other
                // attributes.
                String type = (String) Analysis.getInstance().getKeyValues(key, "type");
                PORTLIST.add(new OptionContentItem(key + "." + "type", getString(com.dordatia.operator.R.string.port_type), type, false));//Port type
            }
            if (keyShowAttrs.contains("dp")) {
                List<String> dpKey = (List<String>) Analysis.getInstance().getKeyValues(key, "dp");
                if (0 != dpKey.size() && !"none".equals(dpKey.get(0))) {
                    for (int i = 0; i < dpKey.size(); i++) {
                        String keyDp = dpKey.get(i);
                        List<byte[]> nodeItem = new ArrayList<>();
                        mToSendListConfigs.put(keyDp, nodeItem);
                        // An interval row is added only when the acquisition protocol shows the
                        // qint attribute.
                        List<String> keyShowQint = Analysis.getInstance().getAcquisitionShowAttrs(keyDp);
                        if (keyShowQint.contains("qint")) {
                            List<String> listQint = (List<String>) Analysis.getInstance().getKeyValues(keyDp, "qint");
                            String qint = "";
                            // Only the first interval value counts. "0" to "5" become text such as
                            // "3 seconds", and any other value leaves an empty string. okClick
                            // turns the text back into the "3 5" form before sending.
                            if (0 < listQint.size()) {
                                String qints = listQint.get(0);
                                int index = -1;
                                switch (qints) {
                                    case "0":
                                        index = 0;
                                        break;
                                    case "1":
                                        index = 1;
                                        break;
                                    case "2":
                                        index = 2;
                                        break;
                                    case "3":
                                        index = 3;
                                        break;
                                    case "4":
                                        index = 4;
                                        break;
                                    case "5":
                                        index = 5;
                                        break;
                                }
                                if (index == 0) {
                                    qint = "0 seconds";
                                } else if (index == 1) {
                                    qint = "1 seconds";
                                } else if (index == 2) {
                                    qint = "2 seconds";
                                } else if (index == 3) {
                                    qint = "3 seconds";
                                } else if (index == 4) {
                                    qint = "4 seconds";
                                } else if (index == 5) {
                                    qint = "5 seconds";
                                }
                            }
                            DPLIST.add(new OptionContentItem(keyDp + "." + "qint", "Interval", qint.trim(), true));
                        }

                        // A protocol with an id list gets a title row, one row per "List" value
                        // and a closing add row; the add row is what the insert in
                        // receiveEventListId places new ids in front of.
                        if (Analysis.getInstance().supportListAttr(keyDp)) {
                            DP_NODELIST.add(new OptionTitleItem(getString(com.dordatia.operator.R.string.protocol_device_list), false));//设者列表的标题

                            List<String> nodeListRp = (List<String>) Analysis.getInstance().getKeyValues(keyDp, "List");
                            for (int j = 0; j < nodeListRp.size(); j++) {
                                // Each "List" value is split on spaces. "5" is shown as "ID: 5",
                                // "1 10" as "ID: 1~10", "1 abc" as "ID: 1 (abc)" and "1 10 abc" as
                                // "ID: 1~10 (abc)". More than three words show "ID: " with an
                                // empty id, and a value made only of spaces gives no row.
                                String[] split = nodeListRp.get(j).split(" ");

                                if (0 != split.length) {
                                    String content = "";
                                    String nodeid = "";
                                    if (1 == split.length) {
                                        content = content + "ID: " + split[0];
                                        nodeid = nodeid + split[0];
                                    } else if (2 == split.length) {
                                        content = content + "ID: " + split[0];
                                        String type = split[1];
                                        try {
                                            Integer.parseInt(type);
                                            content = content + "~" + type;
                                        } catch (Exception e) {
                                            content = content + " (" + type + ")";
                                        }
                                        nodeid = nodeid + split[0] + " " + type;
                                    } else if (3 == split.length) {
                                        content = content + "ID: " + split[0] + "~" + split[1] + " (" + split[2] + ")";
                                        nodeid = nodeid + split[0] + " " + split[1] + " " + split[2];
                                    } else {
                                        content = "ID: ";
                                    }
                                    // The row key "<protocol>.ids <id words>" is what the delete,
                                    // add and save code parse back with split on the dot and
                                    // substring(4).
                                    OptionContentItem optionContentItem = new OptionContentItem(keyDp + ".ids " + nodeid, content, "", false);
                                    optionContentItem.setShowDeleteIcon(true);
                                    DP_NODELIST.add(optionContentItem);
                                }
                            }
                            DP_NODELIST.add(new OptionContentItem(keyDp + ".dpAdd", getString(com.dordatia.operator.R.string.protocol_add_device), "", false));//Add Device ID
                        }
                    }
                }
            }
            if (keyShowAttrs.contains("rp")) {
                List<String> rpKey = (List<String>) Analysis.getInstance().getKeyValues(key, "rp");
                if (0 != rpKey.size() && !"none".equals(rpKey.get(0))) {
                    for (int i = 0; i < rpKey.size(); i++) {
                        String keyRp = rpKey.get(i);
                        List<byte[]> nodeItem = new ArrayList<>();
                        mToSendListConfigs.put(keyRp, nodeItem);
                        Analysis.getInstance().getReportShowAttrs(keyRp);
                        // Report id rows use the same parsing as the acquisition rows but get no
                        // delete icon and no add row.
                        if (Analysis.getInstance().supportListAttr(keyRp)) {
                            RP_NODELIST.add(new OptionTitleItem(getString(com.dordatia.operator.R.string.protocol_device_list), false));//设者列表的标题

                            List<String> nodeListRp = (List<String>) Analysis.getInstance().getKeyValues(keyRp, "List");
                            for (int z = 0; z < nodeListRp.size(); z++) {
                                String rpNodeName = nodeListRp.get(z);
                                String[] split = rpNodeName.split(" ");
                                if (0 != split.length) {
                                    String content = "";
                                    String nodeid = "";
                                    if (1 == split.length) {
                                        content = content + "ID: " + split[0];
                                        nodeid = nodeid + split[0];
                                    } else if (2 == split.length) {
                                        content = content + "ID: " + split[0];
                                        String type = split[1];
                                        try {
                                            Integer.parseInt(type);
                                            content = content + "~" + type;
                                        } catch (Exception e) {
                                            content = content + " (" + type + ")";
                                        }
                                        nodeid = nodeid + split[0] + " " + type;
                                    } else if (3 == split.length) {
                                        content = content + "ID: " + split[0] + "~" + split[1] + " (" + split[2] + ")";
                                        nodeid = nodeid + split[0] + " " + split[1] + " " + split[2];
                                    } else {
                                        content = "ID: ";
                                    }
                                    OptionContentItem optionContentItem = new OptionContentItem(keyRp + ".ids " + nodeid, content, "", false);
                                    RP_NODELIST.add(optionContentItem);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Groups are appended in this fixed order, so a row's adapter position depends on the
        // sizes of the groups before it.
        if (0 < PORTLIST.size()) {
            items.addAll(PORTLIST);
        }
        if (0 < IPLIST.size()) {
            items.addAll(IPLIST);
        }
        if (0 < DPLIST.size()) {
            items.addAll(DPLIST);
        }
        if (0 < DP_NODELIST.size()) {
            items.addAll(DP_NODELIST);
        }
        if (0 < RPLIST.size()) {
            items.addAll(RPLIST);
        }
        if (0 < RP_NODELIST.size()) {
            items.addAll(RP_NODELIST);
        }

        // items is passed again so the adapter and the click listeners keep sharing one list.
        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();
    }

    private MultiTypeAdapter mMultiTypeAdapter = null;

    /**
     * Collects the id words of the acquisition id rows, for example ["1 10", "5"], for the add-id
     * page. It reads only DP_NODELIST and returns an empty list when it has two rows or fewer.
     */
    private ArrayList<String> getIdListInfo() {
        List<Object> list = DP_NODELIST;
        ArrayList<String> arrayList = new ArrayList<>();
        if (2 < list.size()) {
            for (int i = 1; i < list.size() - 1; i++) {
                if (!(list.get(i) instanceof OptionContentItem)) continue;
                OptionContentItem optionContentItem = (OptionContentItem) list.get(i);
                String[] split = optionContentItem.getKey().split("\\.");
                if (split[1].startsWith("ids ")) arrayList.add(split[1].substring(4));
            }
        }
        return arrayList;
    }

    /**
     * On OK the row is removed from items and from its node list, and mListConfigs is rebuilt as
     * an idclear for the clicked row's protocol followed by one ids command per remaining id row.
     * Nothing is sent until save or back.
     */
    private void showListDeleteDialog(String protocolName, String contentTitle, int position) {
        new AlertDialog.Builder(getContext())
                .setMessage("Delete" + contentTitle + "?")
                .setPositiveButton(getString(com.dordatia.operator.R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item is read before it is removed from items, so it can then be
                        // removed from the node list as well.
                        OptionContentItem item = (OptionContentItem) items.get(position);
                        items.remove(position);
                        mMultiTypeAdapter.notifyDataSetChanged();
                        mListConfigs.clear();
                        CommApi.addToSendNoFilter(mListConfigs, protocolName + ".idclear", "");
                        List<Object> nodeListInfo = null;
                        if (0 < DP_NODELIST.size()) {
                            nodeListInfo = DP_NODELIST;
                        } else {
                            nodeListInfo = RP_NODELIST;
                        }
                        nodeListInfo.remove(item);
                        // Each remaining row is sent under its own protocol prefix, taken from the
                        // part of its key in front of the dot.
                        if (2 < nodeListInfo.size()) {
                            for (int i = 1; i < nodeListInfo.size() - 1; i++) {
                                if (!(nodeListInfo.get(i) instanceof OptionContentItem)) continue;
                                OptionContentItem optionContentItem = (OptionContentItem) nodeListInfo.get(i);
                                String[] split = optionContentItem.getKey().split("\\.");
                                if (!split[1].startsWith("ids ")) continue;
                                String nodename = split[0];
                                String nodeid = split[1].substring(4);
                                CommApi.addToSendNoFilter(mListConfigs, nodename + ".ids", nodeid);
                            }
                        }
                    }
                }).setNegativeButton(getString(com.dordatia.operator.R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        })
                .show();
    }

    /**
     * The menu dialog is built once and its listener reads the type back from the dialog, so
     * setting the type before each show is enough to switch between acquisition and report. "New"
     * lists the protocols the system supports; "Load Previous" lists the existing protocols from
     * getExistProtocol.
     */
    private void showProtocolMenu(String protocolType) {
        if (mMenuDialog == null) {
            mMenuDialog = new MenuChooseDialog(getContext());
            mMenuDialog.setListener(new MenuChooseDialog.OnMenuClickListener() {
                @Override
                public void chooseNew() {//New
                    String type = mMenuDialog.getType();
                    List<String> protocolTypes = getUsefulProtocolTypes(type);
                    if (null == protocolTypes || 0 == protocolTypes.size()) {
                        showNoProtocol();
                        return;
                    }
                    showBottomSelect(type, protocolTypes);
                }

                @Override
                public void loadOld() {//Load Previous
                    String type = mMenuDialog.getType();
                    List<String> existProtocols = getExistProtocol(type);
                    if (null == existProtocols || 0 == existProtocols.size()) {
                        showNoProtocol();
                        return;
                    }
                    showBottomSelect(type, existProtocols);
                }
            });
        }
        mMenuDialog.setType(protocolType);
        mMenuDialog.show();
    }

    private void showNoProtocol() {
        new AlertDialog.Builder(getContext())
                .setMessage("No Protocol!")
                .setPositiveButton(getString(com.dordatia.operator.R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Reads the protocol lists from the SystemKey object stored under "sys". It returns null for
     * an empty type or when that object is missing, and any type other than "dp" is treated as a
     * report type.
     */
    private List<String> getUsefulProtocolTypes(String type) {
        if (TextUtils.isEmpty(type)) return null;
        Object object = Analysis.getInstance().getObjectBySystemKey("sys");
        if (null == object) return null;
        SystemKey systemKey = (SystemKey) object;
        if ("dp".equals(type)) {//dp
            return systemKey.getDplist();
        } else {//rp
            return systemKey.getRplist();
        }
    }

    /**
     * Starts from Analysis' list of acquisition or report keys and removes each one equal to a row
     * key between the first and the last row of DPLIST or RPLIST.
     */
    private List<String> getExistProtocol(String type) {
        getArguments().getString(KEY);
        if ("dp".equals(type)) {
            List<String> acquisitionFirstKey = Analysis.getInstance().getAcquisitionFirstKey();
            int size = DPLIST.size();
            for (int i = 1; i < size - 1; i++) {
                OptionContentItem optionContentItem = (OptionContentItem) DPLIST.get(i);
                String key1 = optionContentItem.getKey();
                if (acquisitionFirstKey.contains(key1)) {
                    acquisitionFirstKey.remove(key1);
                }
            }
            return acquisitionFirstKey;
        } else {
            List<String> reportFirstKey = Analysis.getInstance().getReportFirstKey();
            int size = RPLIST.size();
            for (int i = 1; i < size - 1; i++) {
                OptionContentItem optionContentItem = (OptionContentItem) RPLIST.get(i);
                String key1 = optionContentItem.getKey();
                if (reportFirstKey.contains(key1)) {
                    reportFirstKey.remove(key1);
                }
            }
            return reportFirstKey;
        }
    }

    /**
     * Builds a bottom sheet with one centered text row per protocol key, labelled "key.alias" or
     * just the key when there is no alias. The key and the type are stored as view tags, so one
     * listener shape serves every row. Empty data or an empty type returns without showing
     * anything.
     */
    private void showBottomSelect(String protocolType, List<String> datas) {
        if (null == datas || 0 == datas.size() || TextUtils.isEmpty(protocolType))
            return;
        final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        View bottomView = LayoutInflater.from(getContext()).inflate(com.dordatia.operator.R.layout.dialog_bottom_list, null, false);
        LinearLayout linearLayout = bottomView.findViewById(com.dordatia.operator.R.id.ll_content);
        MyTextView tv_title = bottomView.findViewById(com.dordatia.operator.R.id.tv_title);
        MyTextView tv_cancel = bottomView.findViewById(R.id.tv_cancel);
        tv_title.setText("Select Protocol");
        for (int i = 0; i < datas.size(); i++) {
            String key = datas.get(i);
            String name = Analysis.getInstance().getAliasByKey(key);
            View view = LayoutInflater.from(getContext()).inflate(com.dordatia.operator.R.layout.item_text_center, linearLayout, false);
            MyTextView tv_title1 = view.findViewById(com.dordatia.operator.R.id.tv_title);
            tv_title1.setText(!TextUtils.isEmpty(name) ? key + "." + name : key);
            tv_title1.setTag(key);
            tv_title1.setTag(com.dordatia.operator.R.id.tag_protocol_type, protocolType);
            tv_title1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String key = (String) v.getTag();
                    String type = (String) v.getTag(com.dordatia.operator.R.id.tag_protocol_type);
                    String portKey = getArguments().getString(KEY);
                    if ("dp".equals(type)) {//dp
                        String protocolKey = Analysis.getInstance().getAliasByKey(key);

                        for (int i = 0; i < DPLIST.size(); i++) {
                            OptionContentItem optionContentItem = (OptionContentItem) RPLIST.get(i);
                            String itemKey = optionContentItem.getKey();
                            String[] split = itemKey.split("\\.");
                            if (split[1].equals(key)) {//不要重复添加
                                dialog.cancel();
                                return;
                            }
                        }

                        // For an acquisition choice, the old DPLIST rows are taken out of items,
                        // the new row is inserted before the last DPLIST row, and the port's ".dp"
                        // value is rebuilt from the protocol parts of the rows between the first
                        // and the last row.
                        items.removeAll(DPLIST);
                        if (!TextUtils.isEmpty(protocolKey)) {
                            OptionContentItem optionContentItem = new OptionContentItem(PROTOCOL_EDIT + "." + key, protocolKey, "", true);
                            DPLIST.add(DPLIST.size() - 1, optionContentItem);
                        } else {
                            DPLIST.add(DPLIST.size() - 1, new OptionContentItem(PROTOCOL_EDIT + "." + key, key, "", true));
                        }

                        String dpStr = "";
                        for (int i = 1; i < DPLIST.size() - 1; i++) {
                            OptionContentItem optionContentItem = (OptionContentItem) DPLIST.get(i);
                            String itemKey = optionContentItem.getKey();
                            String[] split = itemKey.split("\\.");
                            dpStr = dpStr + split[1] + " ";
                        }
                        dpStr = dpStr.trim();
                        CommApi.addToSendConfigs(mToSendConfigs, portKey + "." + "dp", dpStr);
                    } else {//rp
                        String protocolKey = Analysis.getInstance().getAliasByKey(key);

                        // If the chosen key already names a row, the sheet closes with no change.
                        for (int i = 1; i < RPLIST.size() - 1; i++) {
                            OptionContentItem optionContentItem = (OptionContentItem) RPLIST.get(i);
                            String itemKey = optionContentItem.getKey();
                            String[] split = itemKey.split("\\.");
                            if (split[1].equals(key)) {//不要重复添加
                                dialog.cancel();
                                return;
                            }
                        }

                        // The new row goes in front of the last RPLIST row, and ".rp" is rebuilt
                        // from the rows between the first and the last row: rows protocolEdit.mb0
                        // and protocolEdit.mb1 give "mb0 mb1".
                        items.removeAll(RPLIST);

                        if (!TextUtils.isEmpty(protocolKey)) {
                            RPLIST.add(RPLIST.size() - 1, new OptionContentItem(PROTOCOL_EDIT + "." + key, protocolKey, "", true));
                        } else {
                            RPLIST.add(RPLIST.size() - 1, new OptionContentItem(PROTOCOL_EDIT + "." + key, key, "", true));
                        }

                        String rpStr = "";
                        for (int i = 1; i < RPLIST.size() - 1; i++) {
                            OptionContentItem optionContentItem = (OptionContentItem) RPLIST.get(i);
                            String itemKey = optionContentItem.getKey();
                            String[] split = itemKey.split("\\.");
                            rpStr = rpStr + split[1] + " ";
                        }
                        rpStr = rpStr.trim();
                        CommApi.addToSendConfigs(mToSendConfigs, portKey + "." + "rp", rpStr);
                    }
                    items.addAll(DPLIST);
                    items.addAll(RPLIST);
                    mMultiTypeAdapter.notifyDataSetChanged();
                    dialog.cancel();
                }
            });
            linearLayout.addView(view);

        }
        dialog.setContentView(bottomView);
        dialog.setCancelable(true);
        dialog.show();
        //按钮点击事件
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Picks the attribute from the row key: anything containing "ip" becomes "ip", anything
     * containing "dns" becomes "dns", and other names such as "line" or "qint" stay as they are.
     * Nothing is shown when Analysis has no attribute names for it. The first allowed value list
     * then chooses between a choice dialog and a free-text dialog.
     */
    private void showEditDialog(String protocolName, String modelName, String title, String content, int position) {
        String second = "";
        if (modelName.contains("ip")) {
            second = "ip";
        } else if (modelName.contains("dns")) {
            second = "dns";
        } else {
            second = modelName;
        }
        ArrayList<String> nameList = Analysis.getInstance().getAttrsNameForShow(protocolName, second);
        if (nameList == null || 0 == nameList.size()) return;
        ArrayList<String> attrValues = Analysis.getInstance().getAttrValues(protocolName, second, nameList.get(0));

        // The free-text ConfigEditDialog is used when there is a single attribute whose first
        // allowed value is "ze_self", or when the first allowed value is "ze_ip"; every other case
        // gets the BottomDialog with fixed choices.
        if ((!(1 == nameList.size()) || null == attrValues || !attrValues.get(0).equals("ze_self")) && (attrValues == null || !attrValues.get(0).equals("ze_ip"))) {
            // The current value is split into one entry per attribute to preselect the choices. An
            // interval has a single field named "Interval" that holds the whole text.
            String[] datas = Analysis.getInstance().splitAttrValues(second, content);
            ArrayList<String> itemNameList = new ArrayList<>();
            if ("qint".equals(second)) {
                itemNameList.add("Interval");
                datas = new String[]{content};
            } else {
                itemNameList.addAll(nameList);
            }
            BottomDialog dialog = BottomDialog.newInstance("Edit", attrValues, itemNameList);
            dialog.setFirstKey(protocolName);
            dialog.setSecondKey(second);
            dialog.show(getChildFragmentManager(), datas);
            dialog.setListener(new BottomDialog.OnClickListener() {
                @Override
                public void itemClick(int selectPosition) {
                }

                // Switching to another field reloads its choices from Analysis, using the keys
                // kept on the dialog.
                @Override
                public void tagClick(int tagPosition) {
                    String tagName = nameList.get(tagPosition);
                    String firstkey = dialog.getFirstKey();
                    String secondkey = dialog.getSecondKey();
                    ArrayList<String> attrValues = Analysis.getInstance().getAttrValues(firstkey, secondkey, tagName);
                    dialog.changeItems(attrValues, tagPosition);
                }

                @Override
                public void okClick(String[] values) {
                    // An empty selection changes nothing. Otherwise the values are joined by
                    // packageValues, shown in the row at the saved position, and recorded as a
                    // command.
                    if (null == values || 0 == values.length) return;
                    String firstkey = dialog.getFirstKey();
                    String secondkey = dialog.getSecondKey();
                    OptionContentItem optionContentItem = (OptionContentItem) items.get(position);
                    String packageStr = Analysis.getInstance().packageValues(secondkey, values);
                    optionContentItem.setValue(packageStr);
                    mMultiTypeAdapter.notifyDataSetChanged();

                    // The shown interval text is turned into the value sent to the device: "2
                    // seconds" becomes "2 5". Text outside "0 seconds" to "5 seconds" is sent as
                    // it is.
                    if ("qint".equals(secondkey)) {
                        String qint = packageStr;
                        int index = -1;
                        switch (packageStr) {
                            case "0 seconds":
                                index = 0;
                                break;
                            case "1 seconds":
                                index = 1;
                                break;
                            case "2 seconds":
                                index = 2;
                                break;
                            case "3 seconds":
                                index = 3;
                                break;
                            case "4 seconds":
                                index = 4;
                                break;
                            case "5 seconds":
                                index = 5;
                                break;
                        }
                        if (index == 0) {
                            qint = "0 5";
                        } else if (index == 1) {
                            qint = "1 5";
                        } else if (index == 2) {
                            qint = "2 5";
                        } else if (index == 3) {
                            qint = "3 5";
                        } else if (index == 4) {
                            qint = "4 5";
                        } else if (index == 5) {
                            qint = "5 5";
                        }
                        packageStr = qint;
                    }

                    // Port keys go only to mToSendConfigs. Keys of another protocol also go to
                    // mProtocolConfigs, which handleSetEnd reads to know which protocol to request
                    // again.
                    if (mPortFirstKey.equals(firstkey)) {
                        CommApi.addToSendConfigs(mToSendConfigs, firstkey + "." + secondkey, packageStr);
                    } else {
                        CommApi.addToSendConfigs(mProtocolConfigs, firstkey + "." + secondkey, packageStr);
                        CommApi.addToSendConfigs(mToSendConfigs, firstkey + "." + secondkey, packageStr);
                    }
                }
            });
        } else {
            // The listener is set only once, so it reads the position, tag and keys back from the
            // dialog instead of using this call's arguments.
            if (mConfigDialog == null) {
                mConfigDialog = new ConfigEditDialog(getActivity());
                mConfigDialog.setOnOkClickListener(new ConfigEditDialog.OkOnClickListener() {
                    @Override
                    public void onClick() {
                        String content = mConfigDialog.getContent();
                        // An empty entry is ignored and nothing is recorded.
                        if (!TextUtils.isEmpty(content)) {
                            int position = mConfigDialog.getPosition();
                            OptionContentItem optionContentItem = (OptionContentItem) items.get(position);
                            optionContentItem.setValue(content);
                            mMultiTypeAdapter.notifyDataSetChanged();
                            String secondKey = mConfigDialog.getSecondKey();
                            if (secondKey.equals("ip")) {
                                String tag = mConfigDialog.getTag();
                                if ("ip0".equals(tag)) {
                                    mIpValue[0] = content;
                                } else if ("ip1".equals(tag)) {
                                    mIpValue[1] = content;
                                } else if ("ip2".equals(tag)) {
                                    mIpValue[2] = content;
                                }
                                String ip_add = mIpValue[0] + " " + mIpValue[1] + " " + mIpValue[2];
                                CommApi.addToSendConfigs(mToSendConfigs, mConfigDialog.getFirstKey() + "." + secondKey, ip_add);
                            } else if (secondKey.equals("dns")) {
                                String tag = mConfigDialog.getTag();
                                if ("dns0".equals(tag)) {
                                    mDnsValue[0] = content;
                                } else if ("dns1".equals(tag)) {
                                    mDnsValue[1] = content;
                                }
                                String dns = mDnsValue[0];
                                if (!TextUtils.isEmpty(mDnsValue[1]))
                                    dns = dns + " " + mDnsValue[1];
                                CommApi.addToSendConfigs(mToSendConfigs, mConfigDialog.getFirstKey() + "." + secondKey, dns);
                            } else {
                                // Other free-text attributes follow the same rule as okClick:
                                // another protocol's key is also recorded in mProtocolConfigs.
                                String firstKey = mConfigDialog.getFirstKey();
                                if (!mPortFirstKey.equals(firstKey)) {
                                    CommApi.addToSendConfigs(mProtocolConfigs, firstKey + "." + secondKey, content);
                                }
                                CommApi.addToSendConfigs(mToSendConfigs, mConfigDialog.getFirstKey() + "." + secondKey, content);
                            }
                        }
                    }
                });
            }
            // These setters must come before the show, because the shared listener reads them back
            // when OK is pressed.
            mConfigDialog.setTag(modelName);
            mConfigDialog.setPosition(position);
            mConfigDialog.setFirstKey(protocolName);
            mConfigDialog.setSecondKey(second);
            mConfigDialog.setTitle(title);
            mConfigDialog.setContent(content);
            // The first allowed value, if any, is passed to showMyDialog; otherwise an empty
            // string is passed.
            if (attrValues != null && 0 < attrValues.size()) {
                mConfigDialog.showMyDialog(attrValues.get(0));
            } else {
                mConfigDialog.showMyDialog("");
            }
        }
    }

    /**
     * The list sizes are recorded before merging so that cancel can undo it. The per-protocol
     * lists are put at the front of mToSendConfigs; after an id change the pass-through commands
     * are added to mListConfigs; mListConfigs is put at the front of mProtocolConfigs, and
     * mProtocolConfigs at the front of mToSendConfigs.
     */
    private void handleSave() {
        int portCount = mToSendConfigs.size();
        int protocolCount = mProtocolConfigs.size();
        int listCount = mListConfigs.size();
        for (Map.Entry<String, List<byte[]>> nodesEntry : mToSendListConfigs.entrySet()) {
            List<byte[]> list = nodesEntry.getValue();
            mToSendConfigs.addAll(0, list);
        }

        if (0 < mListConfigs.size()) {
            List<byte[]> modbusCommands = getPassThroughModbusCommand();
            if (null != modbusCommands && 0 < modbusCommands.size()) {
                mListConfigs.addAll(modbusCommands);
            }
        }

        mProtocolConfigs.addAll(0, mListConfigs);

        mToSendConfigs.addAll(0, mProtocolConfigs);

        // Nothing recorded means nothing to send, and only a tip is shown.
        if (mToSendConfigs.size() == 0) {
            showTipsByDialog(getString(com.dordatia.operator.R.string.configuration_not_changed), null);
        } else {
            LinkitDialog dialog = new LinkitDialog(_mActivity);
            dialog.setOnCancelListener();
            dialog.setContent(getString(com.dordatia.operator.R.string.send_configs));
            dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_cog));
            dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    // If eth0 is not enabled, a set command enabling it is added last. The merged
                    // list is sent and cleared, but mProtocolConfigs is kept for handleSetEnd.
                    boolean enabled = (boolean) Analysis.getInstance().getKeyValues("eth0", "enabled");
                    if (!enabled) {
                        byte[] eth0 = LinKitProtocol.getSetCommand("eth0.enabled Y");
                        mToSendConfigs.add(eth0);
                    }
                    getMainActivity().sendCommandList(mToSendConfigs);
                    mToSendConfigs.clear();
                    showLoading();
                    RxBus.get().post(new EventLinkitString("ENABLED_SAVE"));
                }

                @Override
                public void onCancel() {
                    // Cancel trims each list back to its recorded size. With 2 port commands, 1
                    // protocol command, 3 list commands, one per-protocol list of 4 and 2
                    // pass-through commands, mToSendConfigs grows to 12 and drops its first 10,
                    // mProtocolConfigs grows to 6 and drops its first 5, and mListConfigs drops
                    // its last 2.
                    mToSendConfigs.subList(0, mToSendConfigs.size() - portCount).clear();
                    mProtocolConfigs.subList(0, mProtocolConfigs.size() - protocolCount).clear();
                    mListConfigs.subList(listCount, mListConfigs.size()).clear();
                }
            });
            dialog.showMyDialog();
        }
    }

    /**
     * Merges the pending lists like handleSave, without the pass-through step. With nothing
     * pending the fragment leaves at once. OK sends everything and stays, so the fragment leaves
     * later when mReceiver gets a type 8 reply and the queue is empty. Cancel leaves without
     * sending.
     */
    private void handleBack() {
        for (Map.Entry<String, List<byte[]>> nodesEntry : mToSendListConfigs.entrySet()) {
            List<byte[]> list = nodesEntry.getValue();
            mToSendConfigs.addAll(0, list);
        }

        mProtocolConfigs.addAll(0, mListConfigs);
        mToSendConfigs.addAll(0, mProtocolConfigs);

        if (!mToSendConfigs.isEmpty()) {
            LinkitDialog dialog = new LinkitDialog(_mActivity);
            dialog.setOnCancelListener();
            dialog.setContent(getString(com.dordatia.operator.R.string.excute_quit));
            dialog.setTitleIcon(getString(com.dordatia.operator.R.string.fa_cog));
            dialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
                @Override
                public void onClick() {
                    getMainActivity().sendCommandList(mToSendConfigs);
                    mToSendConfigs.clear();
                    RxBus.get().post(new EventLinkitString("ENABLED_SAVE"));
                }

                @Override
                public void onCancel() {
                    pop();
                }
            });
            dialog.showMyDialog();
        } else {
            pop();
        }
    }

    /**
     * Returns the hosting activity as the command channel, or null when it does not implement
     * Connecter.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }

    /**
     * For a device-list event, the protocol's list in mToSendListConfigs is replaced by the new
     * commands. Keys that refreshDatas did not register are ignored, and an empty list keeps the
     * old commands. Other events put their commands at the front of mProtocolConfigs.
     */
    @Subscribe
    public void receiveEventListStringTreatyConfigs(EventListStringTreatyConfigs eventCommListString) {
        String key = eventCommListString.getProtocolKey();
        List<byte[]> datas = eventCommListString.getList();
        if (eventCommListString.isNodeList()) {//Device List配置 修改、添加、删除有内容就是修改
            if (!datas.isEmpty()) {
                List<byte[]> listCommands = mToSendListConfigs.get(key);
                if (null != listCommands) {
                    listCommands.clear();
                    listCommands.addAll(0, datas);
                }
            }
        } else {
            if (!datas.isEmpty()) {
                mProtocolConfigs.addAll(0, datas);
            }
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        return super.onBackPressedSupport();
    }

    /**
     * Handles replies from the device. An OK reply to a command of type 7 leads to handleSetEnd. A
     * type 8 reply is parsed into Analysis, and when the Connecter has no command left the tip
     * closes and the fragment leaves. A timeout drops the pending command and shows a tip.
     */
    private TcpReceiveInterface mReceiver = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] command, byte[] data) {
            if (LinKitProtocol.isOkResponse(data)) {//设置回复
                int command_index = LinKitProtocol.getAgentCommandType(command);
                if (7 == command_index) {
                    handleSetEnd();
                }
            } else {//申请回复
                int command_index = LinKitProtocol.getAgentCommandType(command);
                if (8 == command_index) {
                    Analysis.getInstance().analysis(data, false);
                    if (getMainActivity().isCommandEmpty()) {
                        cancelTips();
                        pop();
                    }
                }
            }
        }

        @Override
        public void receiveModbus(byte[] command, byte[] data) {

        }

        @Override
        public void commandTimeOut(byte[] command, String tag) {
            getMainActivity().popCommand();
            showTipsByDialog("Command time out!", null);
        }
    };

    /**
     * Stores the port key under KEY so that onViewCreated and the other handlers can read it back.
     */
    public static PortDetailFragment newInstance(String key) {
        PortDetailFragment fragment = new PortDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only once the Connecter has no command left, so it acts after the last set is
     * acknowledged. It shows success and queues a get command for the port. Then it adds one get
     * per distinct protocol named in mProtocolConfigs, or, when there is none, one per non-empty
     * list in mToSendListConfigs. Finally it clears the pending command lists.
     */
    private void handleSetEnd() {
        if (getMainActivity().isCommandEmpty()) {
            showTipsByDialog(getString(com.dordatia.operator.R.string.string_success), com.dordatia.operator.R.drawable.ic_success_1);
            String key = getArguments().getString(KEY);
            byte[] getCommand = LinKitProtocol.getGetCommand(key);
            List<byte[]> sendList = new ArrayList<>();
            sendList.add(getCommand);
            boolean all_rp = false;//已按协议配置申请过时，不再按列表配置申请
            if (0 < mProtocolConfigs.size()) {
                List<String> rpList = new ArrayList<>();
                for (int i = 0; i < mProtocolConfigs.size(); i++) {
                    byte[] dataContent = LinKitProtocol.getDataContent(mProtocolConfigs.get(i));
                    try {
                        // Each protocol command is read back as UTF-8 text. The protocol name is
                        // the second space-separated word up to its first dot, so a second word of
                        // "mb0.qint" names "mb0".
                        String s = new String(dataContent, "utf-8");
                        String[] split = s.split(" ");

                        String[] split1 = split[1].split("\\.");//有可能是多个，截取第一个
                        if (!rpList.contains(split1[0]))
                            rpList.add(split1[0]);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                for (int j = 0; j < rpList.size(); j++) {
                    String rpName = rpList.get(j);
                    byte[] getCommand1 = LinKitProtocol.getGetCommand(rpName);

                    List<String> keyShowRp = Analysis.getInstance().getAcquisitionFirstKey();
                    for (String dpName : keyShowRp) {
                    }
                    // A protocol whose name contains "mods" is replaced by the ser1 get and one
                    // get per ser1 report protocol, taken from getPassThroughGetCommand.
                    if (rpName.contains("mods")) {//如果rp名字中有mods的话，需要多申请一次ser1下的list
                        List<byte[]> passThroughGetCommand = getPassThroughGetCommand();
                        sendList.addAll(passThroughGetCommand);
                    } else {
                        sendList.add(getCommand1);
                    }
                    all_rp = true;
                }
            }
            // Once any protocol name has been found, the per-protocol lists add no further get
            // commands.
            if (!all_rp) {
                for (Map.Entry<String, List<byte[]>> nodesEntry : mToSendListConfigs.entrySet()) {
                    String protocolKey = nodesEntry.getKey();
                    List<byte[]> list = nodesEntry.getValue();
                    if (null != list && !list.isEmpty()) {
                        byte[] rpGerCommand = LinKitProtocol.getGetCommand(protocolKey);
                        sendList.add(rpGerCommand);
                    }
                }
            }
            getMainActivity().sendCommandList(sendList);
            // The per-protocol lists are cleared here, so refreshDatas must register them again
            // before new device-list events can be stored.
            mToSendListConfigs.clear();
            mToSendConfigs.clear();
            mProtocolConfigs.clear();
        }
    }

    /**
     * Builds an id row from the start, the end and an optional type taken from the event. Start 1
     * and end 10 show "ID: 1~10" with key "keyName.ids 1 10"; adding type "x" shows "ID: 1~10 (x)"
     * with key "keyName.ids 1 10 x".
     */
    @Subscribe
    public void receiveEventListId(EventListId eventListId) {
        int startIndex = eventListId.getStartId();
        int endIndex = eventListId.getEndId();
        String type = eventListId.getType();
        String keyName = eventListId.getKeyName();

        List<String> idList = new ArrayList<>();
        String nodeid = "";
        if (TextUtils.isEmpty(type)) {
            idList.add(String.valueOf(startIndex));
            idList.add(String.valueOf(endIndex));
        } else {
            idList.add(String.valueOf(startIndex));
            idList.add(String.valueOf(endIndex));
            idList.add(type);
        }

        String content = "";
        if (1 == idList.size()) {
            content = content + "ID: " + idList.get(0);
            nodeid = nodeid + idList.get(0);
        } else if (2 == idList.size()) {
            content = content + "ID: " + idList.get(0);
            String a = idList.get(1);
            try {
                Integer.parseInt(a);
                content = content + "~" + a;
            } catch (Exception e) {
                content = content + " (" + a + ")";
            }
            nodeid = nodeid + idList.get(0) + " " + a;
        } else if (3 == idList.size()) {
            content = content + "ID: " + idList.get(0) + "~" + idList.get(1) + " (" + idList.get(2) + ")";
            nodeid = nodeid + idList.get(0) + " " + idList.get(1) + " " + idList.get(2);
        } else {
            content = "ID: ";
        }
        // New rows get the delete icon so they can be removed again through showListDeleteDialog.
        OptionContentItem optionContentItem = new OptionContentItem(keyName + ".ids " + nodeid, content, "", false);
        optionContentItem.setShowDeleteIcon(true);
        List<Object> nodeList;
        if (0 < DP_NODELIST.size()) {
            nodeList = DP_NODELIST;
        } else {
            nodeList = RP_NODELIST;
        }

        // The group is taken out of items, the row is inserted before its last row (the add row),
        // and the whole group is appended again, so it moves to the end of the list.
        items.removeAll(nodeList);
        nodeList.add(nodeList.size() - 1, optionContentItem);
        items.addAll(nodeList);
        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();

        // mListConfigs is rebuilt as an idclear for keyName plus one ids command per row under
        // that protocol, so the device gets the full list rather than the single new id.
        mListConfigs.clear();
        CommApi.addToSendNoFilter(mListConfigs, keyName + ".idclear", "");
        if (2 < nodeList.size()) {
            for (int i = 1; i < nodeList.size() - 1; i++) {
                if (!(nodeList.get(i) instanceof OptionContentItem) || !((OptionContentItem) nodeList.get(i)).getKey().startsWith(keyName + ".ids ")) continue;
                OptionContentItem item = (OptionContentItem) nodeList.get(i);
                String[] split = item.getKey().split("\\.");
                String nodeid2 = split[1].substring(4);
                CommApi.addToSendNoFilter(mListConfigs, keyName + ".ids", nodeid2);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unBinder.unbind();
    }

    /**
     * For each report protocol under ser1, builds an idclear followed by one ids command per DP
     * node, using only the start and end words. A DP node id keeps at most its first two words: "1 10 x"
     * becomes "1 10", and a one-word id is sent as it is. With no ser1 report
     * protocols, or "none", the list is empty.
     */
    private List<byte[]> getPassThroughModbusCommand() {
        List<byte[]> list = new ArrayList<>();
        // Each ser1 report protocol gets its own idclear before its ids, so with two such
        // protocols and three id rows the list holds eight commands.
        List<Object> nodeList = DP_NODELIST;

        List<String> ser1Rp = (List<String>) Analysis.getInstance().getKeyValues("ser1", "rp");
        if (null == ser1Rp || 0 == ser1Rp.size() || "none".equals(ser1Rp.get(0))) return list;

        for (int z = 0; z < ser1Rp.size(); z++) {
            String modbusRp = ser1Rp.get(z);
            CommApi.addToSendNoFilter(list, modbusRp + ".idclear", "");
            if (2 < nodeList.size()) {
                for (int i = 1; i < nodeList.size() - 1; i++) {
                    if (!(nodeList.get(i) instanceof OptionContentItem)) continue;
                    OptionContentItem item = (OptionContentItem) nodeList.get(i);
                    String[] split = item.getKey().split("\\.");
                    if (!split[1].startsWith("ids ")) continue;
                    String nodeid2 = split[1].substring(4);
                    String[] split1 = nodeid2.split(" ");
                    String idInfo = 1 < split1.length ? split1[0] + " " + split1[1] : split1[0];
                    CommApi.addToSendNoFilter(list, modbusRp + ".ids", idInfo);
                }
            }
        }
        return list;
    }

    /**
     * Always starts with a get for ser1, then adds one get per ser1 report protocol. With no
     * report protocol, or "none", the list holds only the ser1 get.
     */
    private List<byte[]> getPassThroughGetCommand() {
        List<byte[]> list = new ArrayList<>();
        byte[] getCommand = LinKitProtocol.getGetCommand("ser1");
        list.add(getCommand);

        List<String> ser1Rp = (List<String>) Analysis.getInstance().getKeyValues("ser1", "rp");
        if (null == ser1Rp || 0 == ser1Rp.size() || "none".equals(ser1Rp.get(0))) return list;
        for (int z = 0; z < ser1Rp.size(); z++) {
            String modbusRp = ser1Rp.get(z);
            byte[] modbusGetCommand = LinKitProtocol.getGetCommand(modbusRp);
            list.add(modbusGetCommand);
        }
        return list;
    }

}
