/*
 * Shows and edits the settings of one protocol configuration entry as a single RecyclerView list.
 * The list is an Enable switch when the key contains "suns", then the attribute rows held in
 * PROTOCOLLIST, then a device-ID block in NODELIST. Values are read from the Analysis singleton
 * when the view is created. Edits made through ConfigEditDialog or BottomDialog update the row and
 * queue NewCommandBean entries in commandList, while adding or deleting IDs rebuilds mListConfigs.
 * The toolbar OK button requires every attribute row to be filled, then handleSave sends each
 * queued bean through the hosting Connecter. The receive listener, attached only while the page is
 * visible, answers device replies.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventListId;
import com.dordatia.operator.Event.NewConfigurationSettingEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.NewCommandBean;
import com.dordatia.operator.common.ToastUtil;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.multitype.OptionContentSwitchItem;
import com.dordatia.operator.multitype.OptionContentSwitchItemViewBinder;
import com.dordatia.operator.multitype.OptionTitleItem;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.ConfigEditDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.kcode.bottomlib.BottomDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * 通用协议配置选型
 */
public class NewTreatyConfigFragment extends BaseSupportFragment {

    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.rv_list)
    RecyclerView mRvList;
    @BindView(R.id.view_status)
    StatusViewKitkat mViewStatus;
    /**
     * Toolbar children are looked up in initToolbar rather than bound by ButterKnife, so they are
     * null until initToolbar runs.
     */
    MyTextView mTvBack;
    MyTextView mTvTitle;
    MyTextView mTvSave;

    /**
     * Filled from the arguments built by newInstance: mKey selects the configuration node in
     * Analysis, mType "dp" picks acquisition attributes over report ones, and mPort is only passed
     * on to the ID-adding page.
     */
    private String mPort;
    private String mKey;
    private String mType;
    /**
     * Bundle keys shared by newInstance and onViewCreated.
     */
    private static String PORT = "PORT";
    private static String KEY = "KEY";
    private static String TYPE = "TYPE";

    private Unbinder unBinder;

    /**
     * Created on the first free-text edit and reused afterwards; its OK listener reads the
     * position and keys back from the dialog, so one listener serves every row.
     */
    private ConfigEditDialog mConfigDialog = null;

    /**
     * ID-list commands: an idclear bean followed by one ids bean per remaining ID row. It is
     * rebuilt from NODELIST after each add or delete instead of appended to, so it mirrors the
     * list as currently shown.
     */
    private ArrayList<NewCommandBean> mListConfigs;

    private MultiTypeAdapter mMultiTypeAdapter = null;
    /**
     * Attribute rows; in items they start at index 0, or at index 1 when the suns Enable switch
     * occupies the first row.
     */
    private List<Object> PROTOCOLLIST = new ArrayList<>();
    /**
     * Index 0 is the "Device List" title, the last element is the "New Device ID" row, and any ID
     * rows sit in between, so a size above 2 means at least one ID exists.
     */
    private List<Object> NODELIST = new ArrayList<>();
    /**
     * The concatenation the adapter displays: optional switch row, PROTOCOLLIST, then NODELIST;
     * click positions index into this list.
     */
    private Items items = new Items();

    /**
     * Index 0 holds the host and index 1 the port; the subserver command sends both joined by a
     * space, so editing one half keeps the other.
     */
    private String[] mServerAddress = {"",""};

    /**
     * Pending edits in click order; editing a field twice queues two beans, and both are sent in
     * order. Cleared when the device reports success.
     */
    private ArrayList<NewCommandBean> commandList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_treaty_config, container, false);
        // Kept so onDestroyView can release the bound views.
        unBinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commandList = new ArrayList<>();

        mListConfigs = new ArrayList<>();

        // Requires the arguments set by newInstance.
        mKey = getArguments().getString(KEY);
        mType = getArguments().getString(TYPE);
        mPort = getArguments().getString(PORT);

        initToolbar();
        // The adapter and its binders are set up only once per fragment instance, so a recreated
        // view reuses the existing adapter.
        if (mMultiTypeAdapter == null) {
            mMultiTypeAdapter = new MultiTypeAdapter();
            // Switch rows: position indexes into items, so the clicked row must be an
            // OptionContentSwitchItem.
            mMultiTypeAdapter.register(OptionContentSwitchItem.class, new OptionContentSwitchItemViewBinder(new OptionContentSwitchItemViewBinder.MyOptionContentSwitchItemOnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(int position, boolean isChecked) {
                    //更新选中状态

                    OptionContentSwitchItem item= (OptionContentSwitchItem) items.get(position);
                    item.setSelected(isChecked);

                    // For the suns row this is "suns0.enabled", which becomes the command key.
                    String first = item.getKey();
                    //更新列表
                    refreshData(isChecked);

                    notifyDataChange();
                    // Queued as "Y" or "N", so handleSave sends text such as "suns0.enabled Y".
                    commandList.add(new NewCommandBean(first, item.getAlias(), isChecked ? "Y" : "N"));
                    // The enable flag is written to Analysis at once, so isSunsEnable reflects the
                    // switch before anything is sent.
                    Analysis.getInstance().setKeyValues("suns0", "enabled", isChecked);
                    // After enabling, every rebuilt row except the upload interval is blanked, so
                    // the OK check forces the user to re-enter them before saving.
                    if (isChecked && PROTOCOLLIST.size() > 1) {
                        for (int i=0; i<PROTOCOLLIST.size(); i++) {
                            OptionContentItem mItem = (OptionContentItem) PROTOCOLLIST.get(i);
                            if (!mItem.getKey().equals("uinterval")) {
                                mItem.setValue("");
                                mMultiTypeAdapter.notifyDataSetChanged();
                            }

                        }
                    }

                }
            }));
            // Text rows: the position decides whether the row is an attribute, an ID, or the
            // add-ID row.
            mMultiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
                @Override
                public void onClick(int position, Object object) {

                    // itemAfter is the index of the "Device List" title. With a suns key and 3
                    // attribute rows, items are the switch at 0, attributes at 1 to 3, and the
                    // title at 4, so itemAfter is 4. Without the switch the title sits at
                    // PROTOCOLLIST.size().
                    int sunsItemAfter = PROTOCOLLIST.size() + 1;
                    int items = PROTOCOLLIST.size();
                    int itemAfter = mKey.contains("suns") ? sunsItemAfter : items;

                    // Rows before the title are attributes; a click on the title itself falls
                    // through both branches and does nothing.
                    if (position < itemAfter) {
                        OptionContentItem item = (OptionContentItem) object;
                        String second = item.getAlias();
                        String k = item.getKey();
                        // The dialog title falls back to the raw key when the row has no alias.
                        second = TextUtils.isEmpty(second) ? k : second;
                        String value = item.getValue();

                        // The password edit always opens empty instead of showing a stored value.
                        if (k.equals("passwd")) {
                            value = "";
                        }
                        showEditDialog(mKey, k, second, value, position);
                    } else if (position > itemAfter) {

                        //仅仅是点击列表ID item弹出删除对话框， NODELIST index 2 以后的item 为列表配置ID，1为仅仅title
                        if (NODELIST.size() > 2 && position < itemAfter + NODELIST.size() - 1)  {
                            String alias = ((OptionContentItem) object).getAlias();
                            showListDeleteDialog(alias, position);
                        } else if (position == itemAfter + NODELIST.size() - 1) {
                            //进入列表ID配置页面
                            int startId = getMaxStartId();
                                start(GTwoAddNewDeviceIdFragment.newInstance(startId, mKey, mPort, getIdListInfo()));
                        }

                    }

                }
            }));
        }

        // The same attribute selection is repeated in refreshData; both must list the same keys
        // for toggling to rebuild the same rows.
        List<String> attrs;
        if (mType.equals("dp")) {
            attrs = Analysis.getInstance().getAcquisitionShowAttrs(mKey);
        } else {
            attrs = Analysis.getInstance().getReportShowAttrs(mKey);
        }
        for (int i = 0; i < attrs.size(); i++) {
            String key = attrs.get(i);
            // These keys never become attribute rows: "enabled" gets its own switch row and "List"
            // fills the device block.
            if ("alias".equals(key) || "enabled".equals(key) || "List".equals(key)
                    || "auth".equals(key) || "pp".equals(key) || "hb".equals(key)) {
                continue;
            }
            // The value's runtime type chooses the row kind: String gives a text row, List gives
            // server rows, and Boolean gives a switch row.
            Object o = Analysis.getInstance().getKeyValues(mKey, key);
            //取出非列表配置属性
            if (o instanceof String) {
                String s = (String) o;
                String alias = key;
                // The stored interval is in seconds and is shown as a minutes label, for example
                // "300" becomes "5 minutes". The value 0 and any value not listed also display as
                // "1 minutes".
                if ("uinterval".equals(key)) {
                    Integer temp = Integer.valueOf(Integer.parseInt(s));
                    switch (temp) {
                        case 0:
                            s = "1 minutes";
                            break;
                        case 60:
                            s = "1 minutes";
                            break;
                        case 120:
                            s = "2 minutes";
                            break;
                        case 300:
                            s = "5 minutes";
                            break;
                        case 600:
                            s = "10 minutes";
                            break;
                        case 1800:
                            s = "30 minutes";
                            break;
                        default:
                            s = "1 minutes";
                            break;
                    }
                    alias = "Upload Interval";
                }
                // A "user" row appears only for suns keys, and is then followed by a Password row
                // whose value starts empty.
                if (!"user".equals(key)) {
                    // A stored "none" is shown as an empty value, which the OK check treats as
                    // missing.
                    PROTOCOLLIST.add(new OptionContentItem(key, alias, s.equals("none") ? "" : s, true));

                } else if (mKey.contains("suns")) {
                    String s1 = s.equals("none") ? "" : s;

                    PROTOCOLLIST.add(new OptionContentItem(key, alias, s1, true));
                    //password
                    if (TextUtils.isEmpty(s)) {
                        PROTOCOLLIST.add(new OptionContentItem("passwd", "Password", "", true));
                    } else {
                        PROTOCOLLIST.add(new OptionContentItem("passwd", "Password", "", true));

                    }
                }

            } else if (o instanceof List) {
                List list = (List) o;
                // For non-suns keys the subserver list is split into "subserver0" (host) and
                // "subserver1" (port) rows, with missing elements shown as "". Both are seeded
                // into mServerAddress so a later edit of one half sends the pair.
                if (key.equals("subserver")) {

                    if (!mKey.contains("suns")) {
                        String serverHost = list.isEmpty() ? "" : (String)list.get(0);
                        mServerAddress[0] = serverHost;
                        PROTOCOLLIST.add(new OptionContentItem(key+"0", "Server Host", serverHost, false));  //服务器地址必配项
                        String serverPort = list.size() > 1 ? (String)list.get(1) : "";
                        mServerAddress[1] = serverPort;
                        PROTOCOLLIST.add(new OptionContentItem(key+"1", "Server Port", serverPort, false));  //服务器port必配项

                    }
                } else {
                    // Other lists become a "Server Address" row for element 0 and a "TCP Port" row
                    // for later elements, mirrored into mServerAddress by index.
                    for (int j = 0; j < list.size(); j++) {
                        PROTOCOLLIST.add(new OptionContentItem((0 == j ) ? "Server Address" : "TCP Port" , (0 == j ? "Server Address" : "TCP Port"), (String) list.get(j), true));
                        mServerAddress[j] = (String) list.get(j);
                    }
                }

            } else if (o instanceof Boolean) {
                Boolean bo = (Boolean) o;
                // Boolean attributes are shown as switch rows.
                PROTOCOLLIST.add(new OptionContentSwitchItem(key, key, bo, false));
            }

        }

        // suns时item放在最上面

        //----------------设备列表------------------------


        if (Analysis.getInstance().supportListAttr(mKey)) {
            NODELIST.add(new OptionTitleItem("Device List", false));
            for (int i = 0; i < attrs.size(); i++) {
                String key = attrs.get(i);
                if ("List".equals(key)) {
                    List list = (List) Analysis.getInstance().getKeyValues(mKey, key);
                    //设备ID列表
                    for (int k = 0; k < list.size(); k++) {
                        // Each entry holds space-separated tokens. The key keeps the raw tokens so
                        // they can be sent back unchanged as the ids value, while the alias is the
                        // display label. An entry with more than three tokens gets an empty key
                        // and the label "ID: ".
                        String[] strs = ((String) list.get(k)).split(" ");
                        if (strs.length == 0) {
                            continue;
                        }
                        String mkey = "";
                        String second = "ID: ";
                        //等于1 抽象结果为 15    配置值：  #/suns/0/list 15
                        if (1 == strs.length) {
                            second = "ID: " + strs[0];
                            mkey += strs[0];
                        }
                        //等于2 抽象结果为 15 20  配置值：  #/suns/0/list 15 20
                        else if (2 == strs.length) {
                            second = "ID: " + strs[0];
                            String sec1 = strs[1];

                            try {
                                int temp = Integer.parseInt(sec1);
                                second += "~" + sec1;   //如果"~"后面为int，显示结果为 15~20
                            } catch (Exception e) {
                                second += " (" + sec1 + ")";  //如果"~"后面为string，显示结果为 15 (float)
                            }

                            mkey = strs[0] + " " + sec1;

                        }
                        //等于3 抽象结果为 15 20 float  配置值：  #/suns/0/list 15 20 float
                        else if (3 == strs.length) {
                            second = "ID: " + strs[0] + "~" + strs[1];
                            second = second + " (" + strs[2] + ")";
                            mkey = strs[0] + " " + strs[1] + " " + strs[2];

                        }

                        OptionContentItem item = new OptionContentItem(mkey, second, "", false); //设置图标为删除
                        // The delete icon marks ID rows; a click on them opens
                        // showListDeleteDialog.
                        item.setShowDeleteIcon(true);
                        NODELIST.add(item);
                    }
                }
            }
            // Must stay the last NODELIST element, because click handling, getMaxStartId,
            // getIdListInfo and receiveEventListId all locate it by NODELIST.size() - 1.
            NODELIST.add(new OptionContentItem("New Device ID", "", false));

        }

        mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvList.setAdapter(mMultiTypeAdapter);
        mRvList.addItemDecoration(new DividerLine(1));
        mRvList.setItemAnimator(new DefaultItemAnimator());

        // For suns keys the Enable switch goes first, and refreshData rebuilds PROTOCOLLIST from
        // the stored flag. When the flag is off, the attribute rows are dropped and only the
        // switch and the device block remain.
        if (mKey.contains("suns")) {
            boolean enable = isSunsEnable();
            items.add(new OptionContentSwitchItem("suns0.enabled", "Enable", enable, false));
            refreshData(enable);
        }
        items.addAll(PROTOCOLLIST);
        if ( NODELIST.size() > 0) {
            items.addAll(NODELIST);
        }
        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the enable flag stored under "suns0"; the cast expects a Boolean there.
     */
    private boolean isSunsEnable() {
        return (boolean) Analysis.getInstance().getKeyValues("suns0", "enabled");
    }

    /**
     * Inserts the rebuilt attribute rows at index 1, directly after the switch row. This is valid
     * only in the suns layout, after refreshData has removed the previous rows.
     */
    private void notifyDataChange() {

        items.addAll(1, PROTOCOLLIST);
        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds PROTOCOLLIST from Analysis after removing its old rows from items; the caller
     * reinserts them. When enable is false the list stays empty.
     */
    private void refreshData(boolean enable) {
        items.removeAll(PROTOCOLLIST);
        PROTOCOLLIST.clear();

        if (enable) {

            List<String> attrs;
            if (mType.equals("dp")) {
                attrs = Analysis.getInstance().getAcquisitionShowAttrs(mKey);
            } else {
                attrs = Analysis.getInstance().getReportShowAttrs(mKey);
            }
            for (int i = 0; i < attrs.size(); i++) {
                String key = attrs.get(i);
                if ("alias".equals(key) || "enabled".equals(key) || "List".equals(key)
                        || "auth".equals(key) || "pp".equals(key) || "hb".equals(key)) {
                    continue;
                }
                Object o = Analysis.getInstance().getKeyValues(mKey, key);
                //取出非列表配置属性
                if (o instanceof String) {
                    String s = (String) o;
                    String alias = key;
                    if ("uinterval".equals(key)) {
                        Integer temp = Integer.valueOf(Integer.parseInt(s));
                        switch (temp) {
                            case 0:
                                s = "1 minutes";
                                break;
                            case 60:
                                s = "1 minutes";
                                break;
                            case 120:
                                s = "2 minutes";
                                break;
                            case 300:
                                s = "5 minutes";
                                break;
                            case 600:
                                s = "10 minutes";
                                break;
                            case 1800:
                                s = "30 minutes";
                                break;
                            default:
                                s = "1 minutes";
                                break;
                        }
                        alias = "Upload Interval";
                    }
                    if (!"user".equals(key)) {
                        // Unlike onViewCreated, text rows here use the five-argument constructor.
                        OptionContentItem item = new OptionContentItem(key, alias, s.equals("none") ? "" : s, true, true);

                        if (enable) {
                            PROTOCOLLIST.add(item);
                        }

                    } else if (mKey.contains("suns")) {
                        OptionContentItem mItem = new OptionContentItem(key, alias, s.equals("none") ? "" : s, true, true);
                        if (enable) {

                            PROTOCOLLIST.add(mItem);
                            //password
                            if (TextUtils.isEmpty(s)) {
                                PROTOCOLLIST.add(new OptionContentItem("passwd", "Password", "", true, true));
                            } else {
                                PROTOCOLLIST.add(new OptionContentItem("passwd", "Password", "", true, true));

                            }

                        }
                    }

                } else if (o instanceof List) {
                    // Lists other than "server" become one row with the elements joined by spaces;
                    // for example "a" and "b" give "a b". Subserver is not split into host and
                    // port here.
                    String str = "";
                    List list = (List) o;
                    if (!key.equals("server")) {
                        for (int j = 0; j < list.size(); j++) {
                            str += list.get(j) + " ";
                        }
                        str = str.trim();
                        PROTOCOLLIST.add(new OptionContentItem(key, key, str, true));
                    }
                } else if (o instanceof Boolean) {
                    Boolean bo = (Boolean) o;
                    PROTOCOLLIST.add(new OptionContentSwitchItem(key, key, bo, false));
                }

            }
        }


    }

    /**
     * Sets a title only for mqtt and suns keys; other keys keep the layout's title. Back pops the
     * page without saving.
     */
    private void initToolbar() {
        mTvBack = mToolbar.getTvLeftIcon();
        mTvSave = mToolbar.getTvRightIcon();
        mTvTitle = (MyTextView) mToolbar.getViewByPosition(1);
        mToolbar.setLeftIcon(getString(R.string.fa_angle_left));
        if (mKey.contains("mqtt")) {
            mTvTitle.setText(getString(R.string.fgmore_default_mqtt));
        } else if (mKey.contains("suns")) {
            mTvTitle.setText(getString(R.string.gfmore_http_server));
        }
        mToolbar.setRightText(getString(R.string.common_ok));
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });
        // Saving is refused if any attribute row is empty, for example the Password row that
        // always starts blank.
        mTvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean isValue = true;
                for (int i = 0; i < PROTOCOLLIST.size(); i++) {
                    OptionContentItem item = (OptionContentItem) PROTOCOLLIST.get(i);

                    if (TextUtils.isEmpty(item.getValue())) {
                        isValue = false;
                    }
                }
                if (isValue) {
                    handleSave();
                } else {
                    showToast(getString(R.string.input_complete_tip));
                }

            }
        });
    }

    /**
     * Suggests the next start ID from the ID rows, scanned in list order, so the result comes from
     * the last row. For "15" it gives 16, for "20 30" it gives 31, for "15 float" parsing "float"
     * fails and it gives 16, and for "15 20 float" it gives 21. With no ID rows it returns 1.
     */
    private int getMaxStartId() {

        int maxId = 1;
        if (2 < NODELIST.size()) {
            for (int p = 1; p < NODELIST.size()-1; p++) {
                String key = ((OptionContentItem) NODELIST.get(p)).getKey();
                String[] strs = key.split(" ");
                if (1 == strs.length) {
                    int integ = Integer.valueOf(strs[0]);
                    maxId = integ + 1;
                } else if (2 == strs.length) {
                    try {
                        int temp = Integer.parseInt(strs[1]);  //第二个数为int型
                        maxId  = temp + 1;
                    } catch (Exception e) {
                        int firstOne = Integer.parseInt(strs[0]);
                        maxId  = firstOne + 1;
                    }
                } else if (3 == strs.length) {
                    int second = Integer.parseInt(strs[1]);
                    maxId  = second + 1;
                }
            }
            return maxId ;

        } else {
            return maxId ;
        }
    }

    /**
     * Returns the raw keys of the ID rows in display order, excluding the title and the New row;
     * the list is empty when no IDs exist.
     */
    private ArrayList<String> getIdListInfo() {
        ArrayList<String> strlist = new ArrayList<>();
        if (2 < NODELIST.size()) {
            for (int p = 1; p < NODELIST.size()-1; p++) {
                String key = ((OptionContentItem) NODELIST.get(p)).getKey();
                strlist.add(key);
            }
        }

        return strlist;

    }

    /**
     * position is the items index of the clicked ID row. Confirming only updates the list and
     * mListConfigs; nothing is sent until OK is pressed.
     */
    private  void showListDeleteDialog(String title, final int position) {
        new AlertDialog.Builder(getContext())
                .setMessage("Delete" + title + "?")
                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OptionContentItem item = (OptionContentItem) items.get(position);
                        NODELIST.remove(item);
                        items.remove(position);
                        mMultiTypeAdapter.notifyDataSetChanged();

                        mListConfigs.clear();
                        // The clear command comes first with an empty value, so handleSave sends
                        // "<mKey>.idclear " followed by one "<mKey>.ids <key>" per remaining ID.
                        mListConfigs.add(new NewCommandBean(mKey + ".idclear", item.getAlias(), ""));

                        if (2 < NODELIST.size()) {
                            for (int p = 1; p < NODELIST.size()-1; p++) {
                                OptionContentItem  devItem = (OptionContentItem) NODELIST.get(p);
                                mListConfigs.add(new NewCommandBean(mKey + ".ids", devItem.getAlias(), devItem.getKey()));
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();

    }

    /**
     * Keys containing "server", plus the two labels "Server Address" and "TCP Port", are mapped to
     * "server", so "subserver0" and "subserver1" share one attribute description in Analysis.
     */
    private void showEditDialog(final String firstKey, String srcSecond, String alias, final String value, final int position) {

        final String second = (srcSecond.contains("server")||srcSecond.equals("Server Address") ||srcSecond.equals("TCP Port") ) ? "server" : srcSecond;  //若包含server,则进行类same处理，比如： server0 -> server
        ArrayList<String> uploadIntral = Analysis.getInstance().getAttrsNameForShow(firstKey, second);
        // If Analysis has no description for this attribute, no dialog opens.
        if (uploadIntral == null || uploadIntral.size() == 0) {
            return;
        }
        final ArrayList<String> values = Analysis.getInstance().getAttrValues(firstKey, second, uploadIntral.get(0));
        // Because && binds tighter than ||, the free-text dialog opens for any "server" key
        // regardless of values. Otherwise it opens only for a single-slot attribute whose first
        // allowed value is "ze_self" or "ze_int"; every other attribute uses the picker.
        if (1 == uploadIntral.size() && values != null &&(values.get(0).equals("ze_self") || values.get(0).equals("ze_int")) || "server".equals(second)) {
            //edit

            if (mConfigDialog == null) {
                mConfigDialog = new ConfigEditDialog(getActivity());
                // Created once, so the listener reads position and keys from the dialog instead of
                // capturing this call's parameters, which would belong to the first edit only.
                // Empty content is ignored and queues nothing.
                mConfigDialog.setOnOkClickListener(new ConfigEditDialog.OkOnClickListener() {
                    @Override
                    public void onClick() {
                        String first = mConfigDialog.getFirstKey();
                        String second = mConfigDialog.getSecondKey();
                        String content = mConfigDialog.getContent();
                        int position = mConfigDialog.getPosition();
                        if (TextUtils.isEmpty(content)) {
                            return;
                        }
                        // rowKey tells which half was edited: "subserver0" or "Server Address"
                        // updates the host, and "subserver1" or "TCP Port" updates the port.
                        // Either way the command is "<first>.subserver" carrying host and port
                        // separated by a space.
                        if ("server".equals(second)) {
                            String rowKey = ((OptionContentItem) items.get(position)).getKey();
                            if ("subserver0".equals(rowKey)) {
                                mServerAddress[0] = content;
                            } else if ("subserver1".equals(rowKey)) {
                                mServerAddress[1] = content;
                            }

                            if ("Server Address".equals(rowKey)) {
                                mServerAddress[0] = content;
                            } else if ("TCP Port".equals(rowKey)) {
                                mServerAddress[1] = content;
                            }
                            OptionContentItem item = (OptionContentItem) items.get(position);
                            item.setValue(content);
                            mMultiTypeAdapter.notifyDataSetChanged();
                            commandList.add(new NewCommandBean(first + ".subserver", "subserver", mServerAddress[0] + " " + mServerAddress[1]));

                        } else {
                            OptionContentItem item = (OptionContentItem) items.get(position);

                            if (position == 1) {
                                if (!content.startsWith("https://")) {
                                    showTipsByDialog(getString(R.string.edit_https_error_hint), null);

                                    return;  //开头必须是https://
                                }
                            }
                            item.setValue(content);
                            mMultiTypeAdapter.notifyDataSetChanged();
                            commandList.add(new NewCommandBean(first + "." + second, second, content));
                        }

                    }
                });
            }
            // Per-call state is pushed into the shared dialog before it is shown, so the reused
            // listener sees this row.
            mConfigDialog.setPosition(position);
            mConfigDialog.setFirstKey(firstKey);
            mConfigDialog.setSecondKey(second);
            mConfigDialog.setTag(srcSecond);
            mConfigDialog.setTitle(second);
            mConfigDialog.setContent(value);

            // The first allowed value, or an empty string, is handed to the dialog.
            if (values != null && values.size() > 0) {
                mConfigDialog.showMyDialog(values.get(0));
            } else {
                mConfigDialog.showMyDialog("");

            }
        } else {
            // For the picker, splitAttrValues turns the current value into the preselected parts.
            // For the upload interval, the whole shown label, such as "5 minutes", is the single
            // preselection under one "Upload Interval" tab.
            String[] results = Analysis.getInstance().splitAttrValues(second, value);
            final ArrayList<String> test = new ArrayList<>();

            if ("uinterval".equals(second)) {
                String[] finalResults = {value};
                test.add("Upload Interval");
                results = finalResults;

            } else {
                test.addAll(uploadIntral);
            }
            final BottomDialog dialog = BottomDialog.newInstance("Edit", values, test);
            dialog.setFirstKey(firstKey);
            dialog.setSecondKey(second);

            dialog.show(getChildFragmentManager(), results);
            // Choosing a tab replaces the option list with that tab's allowed values from
            // Analysis.
            dialog.setListener(new BottomDialog.OnClickListener() {
                @Override
                public void tagClick(int checkId) {
                    String s = uploadIntral.get(checkId);
                    String first = dialog.getFirstKey();
                    String second = dialog.getSecondKey();
                    ArrayList<String> values = Analysis.getInstance().getAttrValues(first, second, s);
                    dialog.changeItems(values, checkId);

                }

                @Override
                public void okClick(String[] selection) {
                    if (selection == null || selection.length == 0) {
                        return;
                    }
                    OptionContentItem item = (OptionContentItem) items.get(position);
                    String first = dialog.getFirstKey();
                    String second = dialog.getSecondKey();
                    // The row keeps the display text, but for the upload interval the command
                    // carries seconds: "5 minutes" is sent as "300". A label missing from the
                    // switch is sent unchanged.
                    String str = Analysis.getInstance().packageValues(second, selection);
                    item.setValue(str);
                    if ("uinterval".equals(second)) {
                        switch (str) {
                            case "1 minutes":
                                str = "60";
                                break;
                            case "2 minutes":
                                str = "120";
                                break;
                            case "5 minutes":
                                str = "300";
                                break;
                            case "10 minutes":
                                str = "600";
                                break;
                            case "30 minutes":
                                str = "1800";
                                break;
                        }
                    }
                    mMultiTypeAdapter.notifyDataSetChanged();
                    commandList.add(new NewCommandBean(first + "." + second, second, str));
                }

                @Override
                public void itemClick(int position) {

                }
            });
        }


    }

    /**
     * Sends each queued bean as "key value", commandList first and then mListConfigs. Analysis is
     * updated as each command is sent, before any reply arrives. Neither list is cleared here;
     * commandList is cleared only on a success reply.
     */
    private void handleSave() {

        // ID changes alone also count as a change here; their commands are sent after the
        // commandList beans.
        if (!commandList.isEmpty() || !mListConfigs.isEmpty()) {
            if (mKey.contains("mqtt")) {
            } else if (mKey.contains("suns")) {
            }

            for (NewCommandBean bean : commandList) {
                byte[] setCommand = LinKitProtocol.getSetCommand(bean.getKey() + " " + bean.getValue());
                LinkitCommand command = new LinkitCommand(setCommand);
                getMainActivity().sendCommand(command);
                // Subserver is stored back as a two-element list built from mServerAddress, not as
                // the space-joined text that was sent.
                if (bean.getSecond().equals("subserver")) {
                    ArrayList addr = new ArrayList<>();
                    addr.add(mServerAddress[0]);
                    addr.add(mServerAddress[1]);
                    Analysis.getInstance().setKeyValues(mKey, bean.getSecond(), addr);
                } else {
                    Analysis.getInstance().setKeyValues(mKey, bean.getSecond(), bean.getValue());
                }
            }

            for (NewCommandBean bean : mListConfigs) {
                byte[] setCommand = LinKitProtocol.getSetCommand(bean.getKey() + " " + bean.getValue());
                getMainActivity().sendCommand(new LinkitCommand(setCommand));
            }

        } else {
            // Shown when neither a field edit nor an ID change is pending.
            ToastUtil.showShort(getContext(),"Nothing changed");
        }

    }


    /**
     * Stores the arguments that onViewCreated reads; use this to create the page.
     */
    public static NewTreatyConfigFragment newInstance(String port, String curKey, String curType) {
        NewTreatyConfigFragment fragment = new NewTreatyConfigFragment();
        Bundle args = new Bundle();
        args.putString(KEY, curKey);
        args.putString(TYPE, curType);
        args.putString(PORT, port);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Builds the list from start and end IDs plus an optional type. An empty type gives the label
     * "ID: 15~20" and key "15 20"; the type "float" gives "ID: 15~20 (float)" and key "15 20
     * float".
     */
    @Subscribe
    public void receiveEventListId(EventListId eventBean) {
        int startId = eventBean.getStartId();
        int endId = eventBean.getEndId();
        String isString = eventBean.getType();
        List<String> list = new ArrayList<>();

        String second = "ID: ";
        String mkey = "";
        if (TextUtils.isEmpty(isString)) {
            list.add(String.valueOf(startId));
            list.add(String.valueOf(endId));

        } else {
            list.add(String.valueOf(startId));
            list.add(String.valueOf(endId));
            list.add(isString);
        }

        //等于1 抽象结果为 15    配置值：  #/suns/0/list 15
        if (1 == list.size()) {
            second = "ID: " + list.get(0);
            mkey += list.get(0);
        }
        //等于2 抽象结果为 15 20  配置值：  #/suns/0/list 15 20
        else if (2 == list.size()) {
            second = "ID: " + list.get(0);
            String sec1 = list.get(1);

            try {
                int temp = Integer.parseInt(sec1);
                second += "~" + sec1;   //如果"~"后面为int，显示结果为 15~20
            } catch (Exception e) {
                second += " (" + sec1 + ")";  //如果"~"后面为string，显示结果为 15 (float)
            }

            mkey = list.get(0) + " " + sec1;
        }
        //等于3 抽象结果为 15 20 float  配置值：  #/suns/0/list 15 20 float
        else if (3 == list.size()) {
            second = "ID: " + list.get(0) + "~" + list.get(1);
            second = second + " (" + list.get(2) + ")";
            mkey = list.get(0) + " " + list.get(1) + " " + list.get(2);
        }

        OptionContentItem item = new OptionContentItem(mkey, second, "", false); //设置图标为删除
        item.setShowDeleteIcon(true);

        // Inserting at size - 1 keeps the New row last; this needs the title and New rows, which
        // exist only when the device block was built.
        int pos = NODELIST.size();
        NODELIST.add(pos-1, item);

        // items is rebuilt completely, including a fresh suns switch row that reads the stored
        // enable flag.
        items.clear();
        if (mKey.contains("suns")) {
            items.add(new OptionContentSwitchItem("suns0.enabled", "Enable", isSunsEnable(), false));
        }
        items.addAll(PROTOCOLLIST);
        items.addAll(NODELIST);

        mMultiTypeAdapter.setItems(items);
        mMultiTypeAdapter.notifyDataSetChanged();

        // Rebuilt as a full list: the clear command, labelled with the new row's alias, followed
        // by every current ID, including the one just added.
        mListConfigs.clear();
        mListConfigs.add(new NewCommandBean(mKey + ".idclear", item.getAlias(), ""));

        if (2 < NODELIST.size()) {
            for (int p = 1; p < NODELIST.size()-1; p++) {
                OptionContentItem  devItem = (OptionContentItem) NODELIST.get(p);
                mListConfigs.add(new NewCommandBean(mKey + ".ids", devItem.getAlias(), devItem.getKey()));
            }
        }
    }


    /**
     * The listener is attached only while the page is visible, so replies meant for other screens
     * don't trigger save or reset commands here.
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        getMainActivity().removeReceiveListener(mReceiveDataListener);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        getMainActivity().addReceiveListener(mReceiveDataListener);
    }

    /**
     * Returns null when the hosting activity is not a Connecter.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        } else {
            return null;
        }
    }

    /**
     * The reply is classified by the command type read from the sent bytes: 7 sends a save
     * command, 3 sends a reset command, and 2 shows the success toast and clears the pending
     * edits.
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] sendData, byte[] receive) {
            final int macAddress = LinKitProtocol.getAgentCommandType(sendData);
            if (7 == macAddress) {
                byte[] saveCommand = LinKitProtocol.getSaveCommand();
                getMainActivity().sendCommand(new LinkitCommand(saveCommand));
            } else if (3 == macAddress) {
                byte[] resetCommand = LinKitProtocol.getResetCommand();
                getMainActivity().sendCommand(new LinkitCommand(resetCommand));
            } else if (2 == macAddress) {
                showToast(getString(R.string.setmod_success));
                commandList.clear();
            }

        }

        @Override
        public void receiveModbus(byte[] bytes, byte[] receive) {

        }

        // Drops the timed-out command from the Connecter, then shows either the given error or the
        // default timeout warning.
        @Override
        public void commandTimeOut(byte[] sendData, String error) {
            getMainActivity().popCommand();
            if (TextUtils.isEmpty(error)) {
                showTipsByDialog(getString(R.string.command_timeout_warn), null);
            } else {
                showTipsByDialog(error, null);
            }
        }
    };


    /**
     * Releases the ButterKnife bindings, then posts NewConfigurationSettingEventBus(true) on the
     * greenrobot EventBus each time the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unBinder.unbind();
        EventBus.getDefault().post(new NewConfigurationSettingEventBus(true));
    }
}
