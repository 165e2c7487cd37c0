/*
 * Shows a gateway's site name, gateway name, country and time zone as four list rows, reads them
 * from the device and writes edits back through the host's Connecter link. On view creation it
 * builds placeholder rows and sends a configuration read; replies arrive at mTcpReceive, which is
 * registered only while the fragment is visible. A read reply (command type 25) refills
 * gatewayStationDetailBean and rebuilds the rows, and row taps open a text dialog or a
 * bottom-sheet picker that change one row and one bean field. Tapping the activate text sends the
 * whole bean as JSON, and a write reply (type 26) replaces this fragment with a GuideFragment.
 * Rows are also reached by fixed index, so the order site, alias, country, time zone must stay as
 * built.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventSiteName;
import com.dordatia.operator.bean.CountryTimeDataBean;
import com.dordatia.operator.bean.GatewayStationDetailBean;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.multitype.MyOnClickListener;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.smart_link.ui.fg.next.FgNextActivityJ;
import com.dordatia.operator.ui.activity.ActivateSiteDialogActivity;
import com.dordatia.operator.ui.activity.NewGatewayActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.fragment.GuideFragment;
import com.dordatia.operator.ui.widget.BottomSheetUtil;
import com.dordatia.operator.ui.widget.MyEditDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.AppUtils;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.google.gson.Gson;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.zeninfor.operator.googleMapChint.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayActiveFragment extends BaseSupportFragment {
    Unbinder unbinder;
    @BindView(com.dordatia.operator.R.id.shadow_view)
    View mShadowView;

    @BindView(R.id.rv_list)
    RecyclerView mRvList;
    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.dordatia.operator.R.id.view_status)
    StatusViewKitkat mViewStatus;
    private MultiTypeAdapter multiTypeAdapter;
    private Items mItems;
    private BottomSheetUtil bottomSheetUtil;
    /**
     * Country and time zone tables loaded in onViewCreated; both pickers index these lists with
     * the same position as the names they display.
     */
    private CountryTimeDataBean bean;
    /**
     * Configuration that updataDetail serializes and sends; after a dialog edit its name fields
     * hold URL-encoded text, while a read reply stores whatever the device returned.
     */
    private GatewayStationDetailBean gatewayStationDetailBean;
    MyTextView mTvActive;

    /**
     * Row keys; the row click switch and the dialog switch dispatch on them, and TIME_ZONE_KEY is
     * handled by the default branch of the click switch.
     */
    private final String SITE_NAME_KEY = "siteName";
    private final String ASSET_ALIAS_KEY = "assetAlias";
    private final String COUNTRY_KEY = "country";
    private final String TIME_ZONE_KEY = "timeZone";

    /**
     * Values that startActivate validates and copies into the ToInstallModel; the site name and
     * time zone are set by receiveEventSiteName.
     */
    String mSiteName = "None";
    String mGatewayName = "None";
    String mTimeZone = "*";
    /**
     * True when the last EventSiteName carried a non-empty time zone.
     */
    private boolean mTimeZoneDisable = false;
    private int status = 0;
    private Boolean isChange = false;

    public GatewayActiveFragment() {
    }

    public static GatewayActiveFragment newInstance() {
        return new GatewayActiveFragment();
    }

    /**
     * Casts the host, so any caller throws ClassCastException if the host activity is not a
     * NewGatewayActivity.
     */
    public NewGatewayActivity getParentActivity() {
        return (NewGatewayActivity) _mActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.dordatia.operator.R.layout.fragment_new_gateway, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up by hand because it has no @BindView field.
        mTvActive = view.findViewById(com.dordatia.operator.R.id.tv_active);
        mToolbar.setLeftText(getString(com.dordatia.operator.R.string.common_back));
        mToolbar.getTvCenterIcon().setTextColor(getResources().getColor(com.dordatia.operator.R.color.black));
        mToolbar.getTvLeftIcon().setTextColor(getResources().getColor(com.dordatia.operator.R.color.black));
        // Back closes the whole host when it is an FgNextActivityJ, otherwise only pops this
        // fragment from the fragment stack.
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FgNextActivityJ) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    pop();
                }
            }
        });
        mToolbar.setTvCenter(getString(com.dordatia.operator.R.string.fgnew_creat_gateway));
        // Activate sends the current bean to the device; the reply or a timeout carries the flow
        // on from there.
        mTvActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status = 1;
                updataDetail();
            }
        });
        // A new bean per view, so rows 3 and 4 below show a mapped name only if the bean already
        // has a country or time zone, otherwise an empty string.
        gatewayStationDetailBean = new GatewayStationDetailBean();
        bean = AppUtils.getOrderedCountryInfo();
        // The adapter is created only once per fragment instance. The item list and RecyclerView
        // setup are redone for each new view.
        if (multiTypeAdapter == null) {
            multiTypeAdapter = new MultiTypeAdapter();
            // A null key is ignored; site and gateway names open the text dialog, the country key
            // opens the picker for row 2, and any other key opens the time zone picker for row 3.
            multiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
                @Override
                public void onClick(int pos, Object o) {
                    OptionContentItem item = (OptionContentItem) o;
                    if (item.getKey() == null) {
                        return;
                    }
                    String key = item.getKey();
                    switch (key) {
                        case SITE_NAME_KEY:
                            showCardName(pos, key);
                            break;
                        case ASSET_ALIAS_KEY:
                            showCardName(pos, key);
                            break;
                        case COUNTRY_KEY:
                            onSelectCountry(2);
                            break;
                        default:
                            onSelectCountryTime(3);
                            break;
                    }
                }
            }));
        }
        // A fresh list per view; setItems further down points the shared adapter at it.
        mItems = new Items();
        mRvList.setLayoutManager(new LinearLayoutManager(_mActivity));
        mRvList.setAdapter(multiTypeAdapter);
        // The RecyclerView is new for each view, so the divider is added once per view and does
        // not pile up.
        mRvList.addItemDecoration(new DividerLine(1));
        mRvList.setItemAnimator(new DefaultItemAnimator());


        OptionContentItem o1 = new OptionContentItem(getString(com.dordatia.operator.R.string.common_site_name) + " :", getString(com.dordatia.operator.R.string.none), true);
        o1.setKey(SITE_NAME_KEY);
        mItems.add(o1);
        OptionContentItem o2 = new OptionContentItem(getString(com.dordatia.operator.R.string.fgnew_gateway_name) + " :", getString(com.dordatia.operator.R.string.none), true);
        o2.setKey(ASSET_ALIAS_KEY);
        mItems.add(o2);
        OptionContentItem o3 = new OptionContentItem(getString(com.dordatia.operator.R.string.siteEdit_country) + " :", !TextUtils.isEmpty(gatewayStationDetailBean.getCountry()) ? AppUtils.onCheckCountry(onContext(), bean.getCountryData(), gatewayStationDetailBean.getCountry()) : "", true);
        o3.setKey(COUNTRY_KEY);
        mItems.add(o3);
        OptionContentItem o4 = new OptionContentItem(getString(com.dordatia.operator.R.string.siteEdit_time_zone) + " :", !TextUtils.isEmpty(gatewayStationDetailBean.getTimeZone()) ? AppUtils.onCheckTimeZone(onContext(), bean.getTimeZoneData(), gatewayStationDetailBean.getTimeZone()) : "", true);
        o4.setKey(TIME_ZONE_KEY);
        mItems.add(o4);

        multiTypeAdapter.setItems(mItems);
        multiTypeAdapter.notifyDataSetChanged();

        // The wait indicator stays up until receiveAgent handles a reply with a non-empty payload.
        showWaitInfo(true);
        onCheckGatewayDetail();
    }

    /**
     * 输入名称的弹框
     */
    private void showCardName(final int position, final String key) {
        // Shows the typed text raw in the row, but stores it URL-encoded in the bean, so "My Site"
        // is displayed as typed and stored as "My+Site".
        final MyEditDialog editDialog = new MyEditDialog(_mActivity);
        editDialog.setTitle(getString(key.equals(SITE_NAME_KEY) ? com.dordatia.operator.R.string.common_site_name : com.dordatia.operator.R.string.fgnew_gateway_name));
        editDialog.setCancelByBack(true);
        editDialog.showMyDialog();
        editDialog.setOnOkClickListener(new MyEditDialog.OkOnClickListener() {
            @Override
            public void onOkClick() {
                String content = editDialog.getContentInfo();
                ((OptionContentItem) mItems.get(position)).setValue(content);
                multiTypeAdapter.notifyDataSetChanged();
                editDialog.closeDialog();
                String stringUTF8 = "";
                try {
                    stringUTF8 = URLEncoder.encode(content, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                switch (key) {
                    case SITE_NAME_KEY:
                        // isChange compares against the bean's current value, which must be
                        // non-null for equals; a read reply guarantees that by storing "" for a
                        // missing key.
                        isChange = !gatewayStationDetailBean.getSiteName().equals(content);
                        gatewayStationDetailBean.setSiteName(stringUTF8);
                        break;
                    case ASSET_ALIAS_KEY:
                        isChange = !gatewayStationDetailBean.getAssetAlias().equals(content);
                        gatewayStationDetailBean.setAssetAlias(stringUTF8);
                        break;
                }
            }

            @Override
            public void onCancelClick() {
                editDialog.closeDialog();
            }
        });
    }

    /**
     * RxBus event handler; writes row 0 and, only for a non-empty time zone, row 3 by fixed index,
     * so an empty time zone leaves row 3 as it was.
     */
    @Subscribe
    public void receiveEventSiteName(EventSiteName name) {
        String siteName = name.getSiteName();
        ((OptionContentItem) mItems.get(0)).setValue(siteName);
        mSiteName = siteName;

        String timeZone = name.getTimeZone();
        if (!TextUtils.isEmpty(timeZone)) {
            ((OptionContentItem) mItems.get(3)).setValue(timeZone);
            mTimeZone = timeZone;
            mTimeZoneDisable = true;
        } else {
            mTimeZoneDisable = false;
        }
        multiTypeAdapter.notifyDataSetChanged();

    }

    /**
     * 创建网关
     */
    private void startActivate() {
        // Site names need 4 to 40 characters and no "/": "Farm" passes, "Abc" and "A/B site" show
        // the format message and stop here.
        if (mSiteName == null || mSiteName.length() < 4 || mSiteName.length() > 40 || mSiteName.contains("/")) {
            getParentActivity().showMsg(getString(com.dordatia.operator.R.string.fg_site_name_formmat));
            return;
        }
        // Gateway names need 4 to 50 characters.
        if (mGatewayName == null || mGatewayName.length() < 4 || mGatewayName.length() > 50) {
            getParentActivity().showMsg(getString(com.dordatia.operator.R.string.common_gw_length_error));
            return;
        }
        // The filled model travels as an intent extra, then the parent activity finishes so only
        // ActivateSiteDialogActivity remains.
        ToInstallModel installModel = getParentActivity().getInstallModel();
        installModel.setSiteName(mSiteName);
        installModel.setTimeZone(mTimeZone);
        installModel.setAgentName(mGatewayName);
        Intent intent = new Intent();
        intent.putExtra("installModel", installModel);
        intent.setClass(getParentActivity(), ActivateSiteDialogActivity.class);
        startActivity(intent);
        getParentActivity().finish();
    }


    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        getMainActivity().removeReceiveListener(mTcpReceive);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        getMainActivity().addReceiveListener(mTcpReceive);
    }

    private TcpReceiveInterface mTcpReceive = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] command, byte[] response) {
            // The command type comes from the command that was sent, the payload from the
            // response, decoded as UTF-8 and trimmed.
            int agentCommandType = LinKitProtocol.getAgentCommandType(command);
            byte[] dataContent = LinKitProtocol.getDataContent(response);
            String payload = null;
            try {
                payload = new String(dataContent, "UTF-8");
                payload = payload.trim();
                // An OK response only triggers another read; any other response with a non-empty
                // payload hides the wait indicator and is handled by command type.
                if (LinKitProtocol.isOkResponse(response)) {//成功后操作

                    onCheckGatewayDetail();
                } else {//失败操作

                    if (TextUtils.isEmpty(payload)) {
                        return;
                    }
                    showWaitInfo(false);
                    switch (agentCommandType) {
                        case 25:// 读取配置信息

                            // A malformed payload throws JSONException, which the catch at the end
                            // prints, leaving the rows as they were.
                            JSONObject jsonObject = new JSONObject(payload);

                            // The serial number comes from the shared Analysis info map, not from
                            // this payload.
                            gatewayStationDetailBean.setSn(Analysis.getInstance().getInfoList().get("SN"));
                            // Missing keys become "", which keeps the later equals calls in the
                            // edit handlers from getting null.
                            gatewayStationDetailBean.setSiteName(jsonObject.has("siteName") ? jsonObject.getString("siteName") : "");
                            gatewayStationDetailBean.setAssetAlias(jsonObject.has("assetAlias") ? jsonObject.getString("assetAlias") : "");
                            gatewayStationDetailBean.setCountry(jsonObject.has("country") ? jsonObject.getString("country") : "");
                            gatewayStationDetailBean.setTimeZone(jsonObject.has("timeZone") ? jsonObject.getString("timeZone") : "");

                            // Rebuilds all four rows in the same order, since other code reaches
                            // them by index.
                            mItems.clear();

                            // decodeOrRaw undoes URL encoding for display, so a stored "My+Site"
                            // shows as "My Site".
                            OptionContentItem o1 = new OptionContentItem(getString(com.dordatia.operator.R.string.common_site_name) + " :", decodeOrRaw(gatewayStationDetailBean.getSiteName()), true);
                            o1.setKey(SITE_NAME_KEY);
                            mItems.add(o1);
                            OptionContentItem o2 = new OptionContentItem(getString(com.dordatia.operator.R.string.fgnew_gateway_name) + " :", decodeOrRaw(gatewayStationDetailBean.getAssetAlias()), true);
                            o2.setKey(ASSET_ALIAS_KEY);
                            mItems.add(o2);
                            OptionContentItem o3 = new OptionContentItem(getString(com.dordatia.operator.R.string.fgnew_select_country) + " :", !TextUtils.isEmpty(gatewayStationDetailBean.getCountry()) ? AppUtils.onCheckCountry(onContext(), bean.getCountryData(), gatewayStationDetailBean.getCountry()) : "", true);
                            o3.setKey(COUNTRY_KEY);
                            mItems.add(o3);
                            OptionContentItem o4 = new OptionContentItem(getString(com.dordatia.operator.R.string.fgnew_set_time_zone) + " :", !TextUtils.isEmpty(gatewayStationDetailBean.getTimeZone()) ? AppUtils.onCheckTimeZone(onContext(), bean.getTimeZoneData(), gatewayStationDetailBean.getTimeZone()) : "", true);
                            o4.setKey(TIME_ZONE_KEY);
                            mItems.add(o4);

                            multiTypeAdapter.setItems(mItems);
                            multiTypeAdapter.notifyDataSetChanged();
                            break;
                        case 26:// 修改配置信息

                            // startWithPop replaces this fragment, so back does not return to the
                            // edit list.
                            startWithPop(GuideFragment.newInstance(2));
                            break;
                    }

                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void receiveModbus(byte[] command, byte[] response) {

        }

        // A timeout drops the pending command and sends it again (a write is resent, anything else
        // sends the read), so it repeats for as long as the device does not answer.
        @Override
        public void commandTimeOut(byte[] command, String errorMsg) {
            // The timed-out command is dropped before it is resent.
            getMainActivity().popCommand();
            if (LinKitProtocol.getAgentCommandType(command) == 26) {
                updataDetail();
            } else {
                onCheckGatewayDetail();
            }
        }
    };


    /*** 获取配置信息*/
    private void onCheckGatewayDetail() {
        // Sends the configuration read; its reply is handled by the type 25 branch of
        // receiveAgent.
        byte[] bytes = LinKitProtocol.getmsInfo();
        LinkitCommand command = new LinkitCommand();
        command.setBody(bytes);
        getMainActivity().sendCommand(command);
    }

    /**
     * Decodes URL-encoded UTF-8 text; a value with a malformed escape such as "50%" throws
     * IllegalArgumentException and is returned unchanged.
     */
    private String decodeOrRaw(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Returns null when the host is not a Connecter; every caller here calls methods on the result
     * directly, so the host must implement Connecter.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }

    /**
     * 更新网关配置信息
     */
    private void updataDetail() {
        // Serializes the whole bean with Gson, so every field, including the serial number and
        // encoded names, is sent in one write.
        showWaitInfo(true);
        String s = new Gson().toJson(gatewayStationDetailBean);
        byte[] bytes = LinKitProtocol.changeStationDetail(s);

        LinkitCommand command = new LinkitCommand();
        command.setBody(bytes);
        getMainActivity().sendCommand(command);
    }


    /**
     * 选国家
     */
    private void onSelectCountry(final int pos) {
        // Names are in Chinese or English depending on CommonUtil.languageIsChinese; list index i
        // matches getCountryData index i, so the chosen position also picks the country value.
        final List<String> strings = new ArrayList<>();
        for (int i = 0; i < bean.getCountryData().size(); i++) {
            strings.add(CommonUtil.languageIsChinese() ? bean.getCountryData().get(i).getCountryCN() : bean.getCountryData().get(i).getCountryEN());
        }
        bottomSheetUtil = new BottomSheetUtil(_mActivity, getString(com.dordatia.operator.R.string.siteEdit_country), strings, new MyOnClickListener() {
            @Override
            public void onClick(int position) {
                String country = strings.get(position);
                ((OptionContentItem) mItems.get(pos)).setValue(country);
                // The row gets the display name while the bean gets the country value; the current
                // country must be non-null for equals.
                isChange = !gatewayStationDetailBean.getCountry().equals(bean.getCountryData().get(position).getCountryValue());
                gatewayStationDetailBean.setCountry(bean.getCountryData().get(position).getCountryValue());
                bottomSheetUtil.dismiss();
                multiTypeAdapter.notifyDataSetChanged();
            }
        });
        bottomSheetUtil.show();
    }

    /**
     * 选择时区
     */
    private void onSelectCountryTime(final int pos) {
        // Built the same way as the country list, so the chosen position also indexes
        // getTimeZoneData.
        final List<String> strings = new ArrayList<>();
        for (int i = 0; i < bean.getTimeZoneData().size(); i++) {
            strings.add(CommonUtil.languageIsChinese() ? bean.getTimeZoneData().get(i).getKey_CN() : bean.getTimeZoneData().get(i).getKey_EN());
        }
        bottomSheetUtil = new BottomSheetUtil(_mActivity, getString(com.dordatia.operator.R.string.siteEdit_time_zone), strings, new MyOnClickListener() {
            @Override
            public void onClick(int position) {
                String country = strings.get(position);
                ((OptionContentItem) mItems.get(pos)).setValue(country);
                isChange = !gatewayStationDetailBean.getTimeZone().equals(bean.getTimeZoneData().get(position).getValue());
                multiTypeAdapter.notifyDataSetChanged();
                // The bean is updated after the refresh because rows show only their own text, not
                // bean fields.
                gatewayStationDetailBean.setTimeZone(bean.getTimeZoneData().get(position).getValue());

                bottomSheetUtil.dismiss();
            }
        });
        bottomSheetUtil.show();
    }
}
