/*
 * Shows one MQTT or SunSpec protocol entry, named by the KEY argument, as a list of rows and turns
 * each edit into a byte[] config command built by CommApi. onViewCreated reads the entry's
 * attributes through Analysis into PROTOCOLLIST. When the entry supports an ID list, it also
 * builds NODELIST: a title row, one row per device ID and a closing "New Device ID" row. For
 * SunSpec keys an Enable switch sits at row 0 ahead of both lists. Attribute edits queue in
 * mToSendConfigs and ID-list changes in mListConfigs, and handleSave posts both over RxBus before
 * closing the screen.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventListId;
import com.dordatia.operator.Event.EventListStringTreatyConfigs;
import com.dordatia.operator.common.ToastUtil;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.multitype.OptionContentSwitchItem;
import com.dordatia.operator.multitype.OptionContentSwitchItemViewBinder;
import com.dordatia.operator.multitype.OptionTitleItem;
import com.dordatia.operator.multitype.OptionTitleItemViewBinder;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.ConfigEditDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.kcode.bottomlib.BottomDialog;
import com.zeninfor.operator.googleMapChint.R;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * MQTT、SunSpec界面配置
 */
public class TreatyConfigFragment extends BaseSupportFragment {

    /**
     * Bundle keys that newInstance writes and onViewCreated reads back.
     */
    private static  String KEY = "KEY";
    private static  String TYPE = "TYPE";
    private static String PORT = "PORT";

    /**
     * Protocol entry being edited; attribute commands are sent as mKey + "." + attribute, and the
     * "mqtt"/"suns" substrings choose the title and the SunSpec-only rows.
     */
    private  String mKey;
    /**
     * "dp" selects the acquisition attribute list, and any other value selects the report list.
     */
    private  String mType;
    /**
     * Only passed on to the add-device-ID screen.
     */
    private  String mPort;

    /**
     * Created on the first free-text edit and then reused; its OK listener reads position and keys
     * back from the dialog, so they must be set before each show.
     */
    private ConfigEditDialog mConfigDialog = null;
    private MultiTypeAdapter mMultiTypeAdapter = null;
    /**
     * Attribute rows, held as a contiguous block inside items; its size is used to turn adapter
     * positions into row kinds.
     */
    private List<Object> PROTOCOLLIST = new ArrayList<>();
    /**
     * Layout: index 0 is the title row, the last index is the "New Device ID" row, and ID rows lie
     * between them, so loops run over 1..size-2 and "size > 2" means at least one ID row exists.
     */
    private List<Object> NODELIST = new ArrayList<>();
    /**
     * Adapter list in fixed order: the Enable row (SunSpec only), then PROTOCOLLIST, then
     * NODELIST; the position arithmetic in the click handlers depends on this order.
     */
    private Items items = new Items();
    /**
     * Queued attribute commands, posted on save with the list flag false.
     */
    private List<byte[]> mToSendConfigs = new ArrayList<>();
    /**
     * ID-list commands, rebuilt after every add or delete as an idclear command followed by each
     * remaining ID, so it always describes the whole list.
     */
    private List<byte[]> mListConfigs = new ArrayList<>();

    private Unbinder unBinder;
    @BindView(R.id.rv_list)
    RecyclerView mRvList;
    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.dordatia.operator.R.id.view_status)
    StatusViewKitkat mViewStatus;

    /**
     * Current host and port of the server attribute, kept so that editing either one sends both
     * together.
     */
    private String[] mServerAddress = new String[]{"", ""};
    MyTextView mTvBack, mTvSave, mTvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dordatia.operator.R.layout.fragment_treaty_config, container, false);
        unBinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are expected from newInstance; getArguments() returns null for a fragment
        // created without them.
        mKey = getArguments().getString(KEY);
        mType = getArguments().getString(TYPE);
        mPort = getArguments().getString(PORT);

        initToolbar();

        // The adapter and its binders are created once per fragment instance, so a recreated view
        // reuses the same listeners and rows.
        if (mMultiTypeAdapter == null) {
            mMultiTypeAdapter = new MultiTypeAdapter();
            // the "Device List" title row of the device IDs
            mMultiTypeAdapter.register(OptionTitleItem.class, new OptionTitleItemViewBinder(new OptionTitleItemViewBinder.MyOptionTitleItemViewOnClickListener() {
                @Override
                public void onClick(int position, Object o) {
                }
            }));
            mMultiTypeAdapter.register(OptionContentSwitchItem.class, new OptionContentSwitchItemViewBinder(
                    new OptionContentSwitchItemViewBinder.MyOptionContentSwitchItemOnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(int position, boolean isChecked) {
                            // position indexes items, the whole adapter list, not PROTOCOLLIST.
                            OptionContentSwitchItem item = (OptionContentSwitchItem) items.get(position);
                            item.setSelected(isChecked);

                            String key = item.getKey();
                            // "eth0.rp" is the key of the SunSpec Enable row.
                            if (!"eth0.rp".equals(key)) {
                                // Any other switch is a Boolean attribute of this protocol.
                                CommApi.addToSendConfigs(mToSendConfigs, mKey + "." + key, isChecked ? "Y" : "N");
                                return;
                            }
                            // Enabling writes both interfaces to eth0.rp and disabling leaves only
                            // mqtt0; isSunsEnable later looks for suns0 in the same list. This
                            // command uses the bare key, without the mKey prefix.
                            String value = isChecked ? "mqtt0 suns0" : "mqtt0";
                            // refreshData removes the attribute rows and rebuilds them only when
                            // enabled, and notifyDataChange reinserts them after the Enable row,
                            // so disabling leaves the Enable row followed by the ID rows.
                            refreshData(isChecked);
                            notifyDataChange();
                            CommApi.addToSendConfigs(mToSendConfigs, key, value);
                        }
                    }));

            mMultiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(
                    new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
                        @Override
                        public void onClick(int position, Object o) {
                            // Example without SunSpec: 4 attribute rows and NODELIST = title, 2
                            // IDs, New Device ID give tBase 4. Positions 0–3 are attributes, 4 is
                            // the title, 5–6 are IDs and 7 is the add row. SunSpec shifts every
                            // position by one for the Enable row.
                            int tSize = PROTOCOLLIST.size();
                            int tBase = mKey.contains("suns") ? tSize + 1 : tSize;
                            if (position < (mKey.contains("suns") ? tSize + 1 : tSize)) {
                                OptionContentItem item = (OptionContentItem) o;
                                String alias = item.getAlias();
                                String key = item.getKey();
                                String showName = TextUtils.isEmpty(alias) ? key : alias;
                                String value = item.getValue();
                                // The password row displays "******", so the dialog opens empty
                                // instead of with the mask.
                                value = key.equals("passwd") ? "" : value;

                                showEditDialog(mKey, key, showName, value, position);
                            } else if (position > tBase) {
                                // Only rows strictly between the title and the add row are ID rows
                                // that can be deleted.
                                if (NODELIST.size() > 2 && position < (tBase + NODELIST.size() - 1)) {
                                    OptionContentItem item = (OptionContentItem) o;
                                    String nodeName = item.getAlias();
                                    showListDeleteDialog(nodeName, position);
                                } else if (position == tBase + NODELIST.size() - 1) {
                                    // The start ID is derived from the ID rows, and the existing
                                    // ID keys go along with mKey and mPort.
                                    int startId = getMaxStartId();
                                    start(GTwoAddNewDeviceIdFragment
                                            .newInstance(startId, mKey, mPort, getIdListInfo()));
                                }
                            }
                        }
                    }));
        }

        // The rows are kept with the fragment instance; a recreated view only reattaches them.
        if (!items.isEmpty()) {
            mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
            mRvList.setAdapter(mMultiTypeAdapter);
            mRvList.addItemDecoration(new DividerLine(1));
            mRvList.setItemAnimator(new DefaultItemAnimator());
            return;
        }

        // Attributes never shown as rows here; "List" is handled in the ID section below.
        List<String> noUseAttr = new ArrayList<>();
        noUseAttr.add("alias");
        noUseAttr.add("enabled");
        noUseAttr.add("List");
        noUseAttr.add("auth");
        noUseAttr.add("pp");
        noUseAttr.add("hb");

        List<String> showAttrs;
        // Which attributes exist, and in what order, comes from Analysis for this entry and type.
        if (mType.equals("dp")) {
            showAttrs = Analysis.getInstance().getAcquisitionShowAttrs(mKey);
        } else {
            showAttrs = Analysis.getInstance().getReportShowAttrs(mKey);
        }
        // The runtime type of each value picks the row: a String gives a text row, a List gives
        // joined or split text rows, and a Boolean gives a switch.
        for (int i = 0; i < showAttrs.size(); i++) {
            String attr = showAttrs.get(i);
            if (!noUseAttr.contains(attr)) {
                Object values = Analysis.getInstance().getKeyValues(mKey, attr);
                if (values instanceof String) {
                    String value = (String) values;
                    String key = attr;
                    // uinterval is stored in seconds and shown as text: "300" becomes "5 minutes",
                    // and any unlisted number shows "1 minutes". Integer.parseInt throws
                    // NumberFormatException on non-numeric text. The row keeps key "uinterval" but
                    // is labelled "Upload Interval".
                    if ("uinterval".equals(attr)) {
                        Integer intValue = Integer.valueOf(Integer.parseInt(value));
                        switch (intValue) {
                            case 60:
                                value = "1 minutes";
                                break;
                            case 120:
                                value = "2 minutes";
                                break;
                            case 300:
                                value = "5 minutes";
                                break;
                            case 600:
                                value = "10 minutes";
                                break;
                            case 1800:
                                value = "30 minutes";
                                break;
                            default:
                                value = "1 minutes";
                                break;
                        }
                        key = "Upload Interval";
                    }

                    // user appears only for SunSpec and is followed by a Password row. The
                    // password is masked when user is non-empty: user "admin" shows "******",
                    // while an empty user shows an empty password.
                    if (!"user".equals(attr)) {
                        PROTOCOLLIST.add(new OptionContentItem(attr, key, value, true));
                    } else {
                        if (mKey.contains("suns")) {
                            PROTOCOLLIST.add(new OptionContentItem(attr, key, value, true));
                            if (TextUtils.isEmpty(value)) {
                                PROTOCOLLIST.add(new OptionContentItem("passwd", "Password", "", true));
                            } else {
                                PROTOCOLLIST.add(new OptionContentItem("passwd", "Password", "******", true));
                            }
                        }
                    }

                } else if (values instanceof List) {
                    List value = (List) values;
                    // Outside SunSpec, server becomes two rows, server0 (host) and server1 (port).
                    // A list with only a host shows port "none". The list must hold at least one
                    // element.
                    if (attr.equals("server")) {
                        if (!mKey.contains("suns")) {
                            String hostName = (String) value.get(0);
                            mServerAddress[0] = hostName;
                            PROTOCOLLIST.add(new OptionContentItem(attr + "0", "Server Host", hostName, false));
                            String hostPort;
                            if (value.size() > 1) {
                                hostPort = (String) value.get(1);
                            } else {
                                hostPort = "none";
                            }
                            mServerAddress[1] = hostPort;
                            PROTOCOLLIST.add(new OptionContentItem(attr + "1", "Server Port", hostPort, false));
                        }
                    } else {
                        // Any other list is shown space-joined: ["a","b"] becomes "a b".
                        String result = "";
                        for (int index = 0; index < value.size(); index++) {
                            result += (String) value.get(index);
                            result += " ";
                        }
                        result = result.trim();
                        PROTOCOLLIST.add(new OptionContentItem(attr, attr, result, true));
                    }
                } else if (values instanceof Boolean) {
                    // Boolean attributes become switches; toggling one queues mKey.attr with "Y"
                    // or "N".
                    Boolean isChecked = (Boolean) values;
                    PROTOCOLLIST.add(new OptionContentSwitchItem(attr, attr, isChecked, false));
                }
            }
        }

        // The ID section is built only when Analysis reports the entry supports a List attribute.
        if (Analysis.getInstance().supportListAttr(mKey)) {
            NODELIST.add(new OptionTitleItem("Device List", false));
            String tKey = "";
            String tValue = "ID: ";
            for (int i = 0; i < showAttrs.size(); i++) {
                String attr = showAttrs.get(i);
                if ("List".equals(attr)) {
                    List<String> values = (List<String>) Analysis.getInstance().getKeyValues(mKey, attr);
                    for (int j = 0; j < values.size(); j++) {
                        String value = values.get(j);
                        // Each entry holds one to three space-separated tokens: "5" gives label
                        // "ID: 5", "1 10" gives "ID: 1~10", "1 abc" gives "ID: 1 (abc)", and "1 10
                        // abc" gives "ID: 1~10 (abc)".
                        String[] vs = value.split(" ");

                        // split(" ") returns an empty array only for an entry made of spaces,
                        // which is skipped.
                        if (vs.length == 0) {
                            continue;
                        } else if (1 == vs.length) {
                            tValue = "ID: " + vs[0];
                            tKey = tKey + vs[0];
                        } else if (2 == vs.length) {
                            tValue = "ID: " + vs[0];
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(vs[1]);
                            try {
                                // A numeric second token marks a range end; otherwise it is shown
                                // in parentheses as a type.
                                Integer.parseInt(buffer.toString());
                                tValue = tValue + "~" + buffer.toString();
                            } catch (Exception e) {
                                tValue = tValue + " (" + buffer.toString() + ")";
                            }
                            tKey = vs[0] + " " + vs[1];
                        } else if (3 == vs.length) {
                            tValue = "ID: " + vs[0];
                            tValue = tValue + "~" + vs[1];
                            tValue = tValue + " (" + vs[2] + ")";
                            tKey = vs[0] + " " + vs[1] + " " + vs[2];
                        }


                        // The key keeps the raw entry text for getMaxStartId, getIdListInfo and
                        // the ids commands; the label is what the row shows, in the same format
                        // receiveEventListId builds.
                        OptionContentItem item = new OptionContentItem(tKey, tValue, "", false);
                        item.setShowDeleteIcon(true);
                        // Resets the key and label so no values leak into the next entry.
                        tValue = "ID: ";
                        tKey = "";
                        NODELIST.add(item);
                    }
                }
            }
            NODELIST.add(new OptionContentItem("New Device ID", "", false));
        }

        mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvList.setAdapter(mMultiTypeAdapter);
        mRvList.addItemDecoration(new DividerLine(1));
        mRvList.setItemAnimator(new DefaultItemAnimator());

        //判断sunspec是否启用，并初始化数据
        if (mKey.contains("suns")) {
            // For SunSpec, refreshData replaces the PROTOCOLLIST built above before it is added to
            // items: rebuilt when enabled, left empty when not.
            boolean enable = isSunsEnable();
            items.add(new OptionContentSwitchItem("eth0.rp", "Enable",
                    enable, false));
            refreshData(enable);
        }

        // Appending in this order sets the row layout the click handlers' position arithmetic
        // expects.
        items.addAll(PROTOCOLLIST);
        if (NODELIST.size() > 0) {
            items.addAll(NODELIST);
        }

        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();
    }

    /**
     * Reports SunSpec as enabled when the eth0 rp list contains "suns0", matching the values the
     * Enable switch writes.
     */
    private boolean isSunsEnable() {
        List<String> interfaces = (List<String>) Analysis.getInstance().getKeyValues(
                "eth0", "rp");
        for (String values : interfaces) {
            if ("suns0".equals(values)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts at index 1, just after the Enable row; it is reached only from the SunSpec Enable
     * toggle.
     */
    private void notifyDataChange() {
        items.addAll(1, PROTOCOLLIST);
        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();
    }

    /**
     * items is cleaned with removeAll before PROTOCOLLIST is cleared, because they share the same
     * row objects; in the other order the old rows would stay on screen. Unlike the first build,
     * server rows are skipped and string rows use the five-argument constructor. With isResume
     * false, PROTOCOLLIST stays empty.
     */
    private void refreshData(boolean isResume) {
        items.removeAll(PROTOCOLLIST);

        PROTOCOLLIST.clear();
        if (isResume) {
            List<String> noUseAttr = new ArrayList<>();
            noUseAttr.add("alias");
            noUseAttr.add("enabled");
            noUseAttr.add("List");
            noUseAttr.add("auth");
            noUseAttr.add("pp");
            noUseAttr.add("hb");

            List<String> showAttrs;
            if (mType.equals("dp")) {
                showAttrs = Analysis.getInstance().getAcquisitionShowAttrs(mKey);
            } else {
                showAttrs = Analysis.getInstance().getReportShowAttrs(mKey);
            }
            for (int i = 0; i < showAttrs.size(); i++) {
                String attr = showAttrs.get(i);
                if (!noUseAttr.contains(attr)) {
                    Object values = Analysis.getInstance().getKeyValues(mKey, attr);
                    if (values instanceof String) {
                        String value = (String) values;
                        String key = attr;
                        if ("uinterval".equals(attr)) {
                            Integer intValue = Integer.valueOf(Integer.parseInt(value));
                            switch (intValue) {
                                case 60:
                                    value = "1 minutes";
                                    break;
                                case 120:
                                    value = "2 minutes";
                                    break;
                                case 300:
                                    value = "5 minutes";
                                    break;
                                case 600:
                                    value = "10 minutes";
                                    break;
                                case 1800:
                                    value = "30 minutes";
                                    break;
                                default:
                                    value = "1 minutes";
                                    break;
                            }
                            key = "Upload Interval";
                        }

                        if (!"user".equals(attr)) {
                            PROTOCOLLIST.add(new OptionContentItem(attr, key, value, true, true));
                        } else {
                            if (mKey.contains("suns")) {
                                PROTOCOLLIST.add(new OptionContentItem(attr, key, value, true, true));
                                if (TextUtils.isEmpty(value)) {
                                    PROTOCOLLIST.add(new OptionContentItem("passwd", "Password", "", true, true));
                                } else {
                                    PROTOCOLLIST.add(new OptionContentItem("passwd", "Password", "******", true, true));
                                }
                            }
                        }

                    } else if (values instanceof List) {
                        List value = (List) values;
                        if (!attr.equals("server")) {
                            String result = "";
                            for (int index = 0; index < value.size(); index++) {
                                result += (String) value.get(index);
                                result += " ";
                            }
                            result = result.trim();
                            PROTOCOLLIST.add(new OptionContentItem(attr, attr, result, true));
                        }
                    } else if (values instanceof Boolean) {
                        Boolean isChecked = (Boolean) values;
                        PROTOCOLLIST.add(new OptionContentSwitchItem(attr, attr, isChecked, false));
                    }
                }

            }
        }
    }

    /**
     * The title follows mKey. Save calls handleSave; back just pops, so queued but unsaved
     * commands are dropped.
     */
    private void initToolbar() {
        mTvBack = mToolbar.getTvLeftIcon();
        mTvSave = mToolbar.getTvRightIcon();
        mTvTitle = (MyTextView) mToolbar.getViewByPosition(1);
        mToolbar.setLeftIcon(getString(com.dordatia.operator.R.string.fa_angle_left));
        if(mKey.contains("mqtt")){
            mTvTitle.setText("MQTT");
        } else if (mKey.contains("suns")) {
            mTvTitle.setText("Sunspec");
        }
        mToolbar.setRightText(getString(com.dordatia.operator.R.string.common_ok));

        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        mTvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSave();
            }
        });
    }

    /**
     * Start ID for a new range, derived from the last ID row because each pass overwrites id: key
     * "5" gives 6, "1 10" gives 11, "1 abc" gives 2, "1 10 abc" gives 11, and no ID rows give 1.
     */
    private int getMaxStartId() {
        int id = 1;
        if (2 < NODELIST.size()) {
            for (int i = 1; i < (NODELIST.size() - 1); i++) {
                OptionContentItem item = (OptionContentItem) NODELIST.get(i);
                String nodeName = item.getKey();
                String[] vs = nodeName.split(" ");
                if (1 == vs.length) {
                    id = Integer.valueOf(vs[0]) + 1;
                } else if (2 == vs.length) {
                    try {
                        id = Integer.parseInt(vs[1]) + 1;
                    } catch (Exception e) {
                        id = Integer.parseInt(vs[0]) + 1;
                    }
                } else if (3 == vs.length) {
                    id = Integer.parseInt(vs[1]) + 1;
                }
            }
        }
        return id;
    }

    /**
     * Raw keys of the ID rows, skipping the title and the add row.
     */
    private ArrayList<String> getIdListInfo() {
        ArrayList<String> list = new ArrayList<>();
        if (2 < NODELIST.size()) {
            for (int i = 1; i < (NODELIST.size() - 1); i++) {
                OptionContentItem item = (OptionContentItem) NODELIST.get(i);
                String nodeName = item.getKey();
                list.add(nodeName);
            }
        }

        return list;
    }

    /**
     * position is captured when the dialog opens. The same row object is removed from NODELIST and
     * items so the two stay aligned. mListConfigs is then rebuilt as idclear plus every remaining
     * ID.
     */
    private void showListDeleteDialog(String nodeName, int position) {
        new AlertDialog.Builder(getContext())
                .setMessage("Delete" + nodeName + "?")
                .setPositiveButton(getString(com.dordatia.operator.R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OptionContentItem tItem = (OptionContentItem) items.get(position);
                        NODELIST.remove(tItem);
                        items.remove(position);
                        mMultiTypeAdapter.notifyDataSetChanged();
                        mListConfigs.clear();
                        CommApi.addToSendNoFilter(mListConfigs, mKey + ".idclear", "");
                        if (2 < NODELIST.size()) {
                            for (int i = 1; i < (NODELIST.size() - 1); i++) {
                                OptionContentItem item = (OptionContentItem) NODELIST.get(i);
                                CommApi.addToSendConfigs(mListConfigs, mKey + ".ids", item.getKey());
                            }
                        }
                    }
                })
                .setNegativeButton(getString(com.dordatia.operator.R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * A single free-text value, or the server host/port, opens ConfigEditDialog; anything else
     * opens a BottomDialog picker. Either way, the edited value updates the row at position and is
     * queued as key.attribute.
     */
    private void showEditDialog(String key, String innerKey, String title, String oldValue, int position) {
        String attrName;
        // server0 and server1 both edit the same server attribute.
        if (innerKey.contains("server")) {
            attrName = "server";
        } else {
            attrName = innerKey;
        }

        ArrayList<String> nameList = Analysis.getInstance().getAttrsNameForShow(key, attrName);
        //如果没有子项的不处理
        if (nameList == null || nameList.size() == 0) {
            return;
        }

        // Value choices for the first sub-name; they decide between free text and picker below.
        ArrayList<String> valueList = Analysis.getInstance().getAttrValues(key, attrName, nameList.get(0));
        // Free text is used when there is exactly one sub-name whose first value is one of the two
        // markers checked here, and always for server.
        if (((1 == nameList.size()) && (valueList != null) &&
                (valueList.get(0).equals("ze_self") || valueList.get(0).equals("ze_int"))) ||
                "server".equals(attrName)) {   //里面只有一个子项的,如果是server也编辑title
            if (mConfigDialog == null) {
                mConfigDialog = new ConfigEditDialog(getActivity());
                mConfigDialog.setOnOkClickListener(new ConfigEditDialog.OkOnClickListener() {
                    @Override
                    public void onClick() {
                        String firstKey = mConfigDialog.getFirstKey();
                        String secondKey = mConfigDialog.getSecondKey();
                        String value = mConfigDialog.getContent();
                        int position = mConfigDialog.getPosition();
                        // Empty input is ignored, so nothing is queued and the row keeps its
                        // value.
                        if (!TextUtils.isEmpty(value)) {
                            // 找到对应的项的key，修改value
                            if ("server".equals(secondKey)) {
                                String tag = mConfigDialog.getTag();
                                // The tag says which half changed, and both halves are sent
                                // together: host "h" with the port edited to "1883" sends "h 1883"
                                // under key.server.
                                if ("server0".equals(tag)) {
                                    mServerAddress[0] = value;
                                } else if ("server1".equals(tag)) {
                                    mServerAddress[1] = value;
                                }
                                OptionContentItem itemC = (OptionContentItem) items.get(position);
                                itemC.setValue(value);
                                mMultiTypeAdapter.notifyDataSetChanged();
                                CommApi.addToSendConfigs(mToSendConfigs,
                                        firstKey + "." + secondKey,
                                        mServerAddress[0] + " " + mServerAddress[1]);
                            } else {
                                OptionContentItem item = (OptionContentItem) items.get(position);
                                item.setValue(value);
                                mMultiTypeAdapter.notifyDataSetChanged();
                                CommApi.addToSendConfigs(mToSendConfigs, firstKey + "." + secondKey, value);
                            }
                        }
                    }
                });
            }
            // These setters must run before each show because the shared listener reads them back.
            mConfigDialog.setPosition(position);
            mConfigDialog.setFirstKey(key);
            mConfigDialog.setSecondKey(attrName);
            mConfigDialog.setTag(innerKey);
            mConfigDialog.setTitle(attrName);
            mConfigDialog.setContent(oldValue);
            if (valueList != null && valueList.size() > 0) {
                mConfigDialog.showMyDialog(valueList.get(0));
            } else {
                mConfigDialog.showMyDialog("");
            }
        } else {
            // Picker path: checkedItem preselects the current value's parts.
            String[] checkedItem = Analysis.getInstance().splitAttrValues(attrName, oldValue);
            ArrayList<String> list = new ArrayList<>();
            // uinterval shows a single tab, with the displayed text such as "5 minutes" as its
            // checked item.
            if ("uinterval".equals(attrName)) {
                checkedItem = new String[]{oldValue};
                list.add("Upload Interval");
            } else {
                list.addAll(nameList);
            }
            BottomDialog dialog = BottomDialog.newInstance(
                    "Edit",
                    valueList,
                    list);
            dialog.setFirstKey(key);
            dialog.setSecondKey(attrName);
            dialog.show(getChildFragmentManager(), checkedItem);
            // tagClick reloads the choices for the tapped sub-name; the local mKey there shadows
            // the field but holds the same key from getFirstKey.
            dialog.setListener(new BottomDialog.OnClickListener() {
                @Override
                public void tagClick(int tagPosition) {
                    //点击TAG切换
                    String name = nameList.get(tagPosition);
                    String mKey = dialog.getFirstKey();
                    String mInnerKey = dialog.getSecondKey();
                    ArrayList<String> valueList = Analysis.getInstance().getAttrValues(mKey, mInnerKey, name);
                    dialog.changeItems(valueList, tagPosition);
                }

                @Override
                public void okClick(String[] values) {
                    // Confirming with no selection leaves the row and the queue unchanged.
                    if (values == null || values.length == 0) {
                        return;
                    }
                    OptionContentItem item = (OptionContentItem) items.get(position);
                    String firstKey = dialog.getFirstKey();
                    String secondKey = dialog.getSecondKey();
                    //将里面选中项合成为正确的值
                    String value = Analysis.getInstance().packageValues(
                            secondKey, values);
                    item.setValue(value);
                    // The row keeps the text, but the command carries seconds: "5 minutes" is sent
                    // as "300". Unlisted text is sent unchanged.
                    if ("uinterval".equals(secondKey)) {
                        switch (value) {
                            case "1 minutes":
                                value = "60";
                                break;
                            case "2 minutes":
                                value = "120";
                                break;
                            case "5 minutes":
                                value = "300";
                                break;
                            case "10 minutes":
                                value = "600";
                                break;
                            case "30 minutes":
                                value = "1800";
                                break;
                            default:
                                break;
                        }
                    }
                    mMultiTypeAdapter.notifyDataSetChanged();
                    CommApi.addToSendConfigs(mToSendConfigs,
                            firstKey + "." + secondKey, value);
                }

                @Override
                public void itemClick(int secondPosition) {
                }
            });
        }
    }

    /**
     * With nothing queued it only toasts and stays open. Otherwise both lists are posted, even if
     * one is empty, with flag true marking the ID list, and the screen closes.
     */
    private void handleSave() {
        if (mToSendConfigs.isEmpty() && mListConfigs.isEmpty()) {
            ToastUtil.showShort(getContext(), "Nothing changed");
            return;
        }

        if (mKey.contains("mqtt")) {

        } else if (mKey.contains("suns")) {

        }
        RxBus.get().post(new EventListStringTreatyConfigs(mToSendConfigs, false, mKey));
        RxBus.get().post(new EventListStringTreatyConfigs(mListConfigs, true, mKey));
        pop();
    }

    /**
     * Note the parameter order: port, key, type.
     */
    public static TreatyConfigFragment newInstance(String port, String key, String type) {
        TreatyConfigFragment fragment = new TreatyConfigFragment();
        Bundle args = new Bundle();
        args.putString(KEY, key);
        args.putString(TYPE, type);
        args.putString(PORT, port);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a new ID row from the event and rebuilds both items and mListConfigs.
     */
    @Subscribe
    public void receiveEventListId(EventListId event) {
        int startId = event.getStartId();
        int endId = event.getEndId();
        String type = event.getType();
        List<String> idList = new ArrayList<>();
        String tKey = "";
        String value = "ID: ";
        // An empty type gives two tokens, otherwise three, so the one-token branch below is not
        // reached from here.
        if (TextUtils.isEmpty(type)) {
            idList.add(String.valueOf(startId));
            idList.add(String.valueOf(endId));
        } else {
            idList.add(String.valueOf(startId));
            idList.add(String.valueOf(endId));
            idList.add(type);
        }

        if (1 == idList.size()) {
            value = "ID: " + idList.get(0);
            tKey = tKey + idList.get(0);
        } else if (2 == idList.size()) {
            value = "ID: " + idList.get(0);
            StringBuffer buffer = new StringBuffer();
            buffer.append(idList.get(1));
            try {
                Integer.parseInt(buffer.toString());
                value = value + "~" + buffer.toString();
            } catch (Exception e) {
                value = value + " (" + buffer.toString() + ")";
            }
            tKey = idList.get(0) + " " + idList.get(1);
        } else if (3 == idList.size()) {
            value = "ID: " + idList.get(0);
            value = value + "~" + idList.get(1);
            value = value + " (" + idList.get(2) + ")";
            tKey = idList.get(0) + " " + idList.get(1) + " " + idList.get(2);
        }


        OptionContentItem item = new OptionContentItem(tKey, value, "", false);
        item.setShowDeleteIcon(true);

        // Inserts just before the "New Device ID" row, which requires NODELIST to already hold
        // that row.
        int size = NODELIST.size();
        NODELIST.add(size - 1, item);

        // items is rebuilt from the Enable row (SunSpec only), PROTOCOLLIST and NODELIST.
        Object enableRow = mKey.contains("suns") ? items.get(0) : null;
        items.clear();
        if (enableRow != null) {
            items.add(enableRow);
        }
        items.addAll(PROTOCOLLIST);
        items.addAll(NODELIST);

        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();

        // The list command is rebuilt from scratch, as idclear followed by every ID in NODELIST
        // order.
        mListConfigs.clear();
        CommApi.addToSendNoFilter(mListConfigs, mKey + ".idclear", "");
        if (2 < NODELIST.size()) {
            for (int i = 1; i < (NODELIST.size() - 1); i++) {
                OptionContentItem item1 = (OptionContentItem) NODELIST.get(i);
                CommApi.addToSendNoFilter(mListConfigs, mKey + ".ids", item1.getKey());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Only the view bindings are released; items and the adapter stay with the fragment for a
        // recreated view.
        super.onDestroyView();
        unBinder.unbind();
    }
}
