/*
 * Collects a site name, a gateway name and a time zone for a new gateway in a three-row list, then
 * hands them to an activation screen. onViewCreated builds the rows in a fixed order: site at 0,
 * gateway at 1 and time zone at 2. The row click listener dispatches on each row's key to a site
 * picker fragment, a text dialog or a time zone bottom sheet. Each path writes the shown text into
 * its row and the chosen value into mSiteName, mGatewayName or mTimeZone; receiveEventSiteName can
 * also fill the site row and lock the time zone. startActivate reads those three fields, copies
 * them into the parent activity's install model and launches the activation activity.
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
import com.dordatia.operator.bean.NewTimeZoneListBean;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.multitype.MyOnClickListener;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.ui.activity.ActivateSiteDialogActivity;
import com.dordatia.operator.ui.activity.NewGatewayActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.BottomSheetUtil;
import com.dordatia.operator.ui.widget.EditDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.AppUtils;
import com.dordatia.operator.util.CommApi;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.zeninfor.operator.googleMapChint.R;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class NewGatewayBySiteOwnerFragment extends BaseSupportFragment {


    @BindView(com.dordatia.operator.R.id.view_status)
    StatusViewKitkat mViewStatus;
    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.dordatia.operator.R.id.shadow_view)
    View mShadowView;
    @BindView(R.id.rv_list)
    RecyclerView mRvList;
    @BindView(com.dordatia.operator.R.id.tv_active)
    MyTextView mTvActive;

    /**
     * Keys stored on each row with setKey. The click listener compares against them, so a row's
     * key, not its label or position, decides the action. GATEWAY_NAME_KEY also serves as the
     * gateway dialog's title.
     */
    private final String SITE_NAME_KEY = "Site Name";
    private final String GATEWAY_NAME_KEY = "Gateway Name";
    private final String TIME_ZONE_KEY = "Time Zone";

    /**
     * Kept in a field so the sheet's own item listener can dismiss it; each showBottomView call
     * replaces it with a new sheet.
     */
    private BottomSheetUtil bottomSheetUtil;

    private MultiTypeAdapter multiTypeAdapter;

    /**
     * Rows backing the adapter. The dialog, the sheet and receiveEventSiteName index into it by
     * position, so the order built in onViewCreated must stay site, gateway, time zone.
     */
    private Items mItems;

    Unbinder unbinder;

    /**
     * These defaults stay until the user or a site event sets them. "None" means no site or
     * gateway name and "*" no time zone has been chosen, and startActivate rejects them.
     */
    String mSiteName = "None";
    String mGatewayName = "None";
    String mTimeZone = "*";
    /**
     * Set by receiveEventSiteName when the chosen site carries its own time zone. While it is
     * true, taps on the time zone row are ignored so that value can't be replaced by hand; an
     * event without a time zone clears it.
     */
    private boolean mTimeZoneDisable = false;

    public static NewGatewayBySiteOwnerFragment newInstance() {
        return new NewGatewayBySiteOwnerFragment();
    }

    /**
     * Casts the host activity, so this fragment must be hosted by a NewGatewayActivity, whose
     * install model and showMsg startActivate uses.
     */
    public NewGatewayActivity getParentActivity(){
        return (NewGatewayActivity) _mActivity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dordatia.operator.R.layout.fragment_new_gateway, container, false);
        // ButterKnife fills the @BindView fields from the inflated layout and the returned
        // Unbinder is kept in unbinder.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar.setLeftText(getString(com.dordatia.operator.R.string.common_back));
        mToolbar.getTvCenterIcon().setTextColor(getResources().getColor(com.dordatia.operator.R.color.black));
        mToolbar.getTvLeftIcon().setTextColor(getResources().getColor(com.dordatia.operator.R.color.black));
        // Back closes the whole host activity rather than popping this fragment.
        mToolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mActivity.finish();
            }
        });
        mToolbar.setTvCenter(getString(com.dordatia.operator.R.string.fgnew_creat_gateway));
        mTvActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivate();
            }
        });

        // The adapter is built only on the first view creation of this fragment instance. The item
        // list and RecyclerView setup are redone for each new view.
        if (multiTypeAdapter == null) {
            multiTypeAdapter = new MultiTypeAdapter();
            // A row whose key is null does nothing. The site row only pushes SiteNameFragment; the
            // site value itself is set through receiveEventSiteName.
            OptionContentItemViewBinder itemViewBinder = new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
                @Override
                public void onClick(int position, Object item) {
                    OptionContentItem o = (OptionContentItem) item;
                    if (o.getKey() == null) return;
                    String key = o.getKey();
                    if (key.equals(TIME_ZONE_KEY)) {
                        if (mTimeZoneDisable) return;
                        showBottomView(position);
                    } else if (key.equals(GATEWAY_NAME_KEY)) {
                        showGatewayNameDialog(position);
                    } else if (key.equals(SITE_NAME_KEY)) {
                        start(SiteNameFragment.newInstance());
                    }
                }
            });
            multiTypeAdapter.register(OptionContentItem.class, itemViewBinder);
        }
        // A fresh list replaces rows from any earlier view, and setItems below hands it to the
        // reused adapter.
        mItems = new Items();
        mRvList.setLayoutManager(new LinearLayoutManager(_mActivity));
        mRvList.setAdapter(multiTypeAdapter);
        mRvList.addItemDecoration(new DividerLine(1));
        mRvList.setItemAnimator(new DefaultItemAnimator());
        OptionContentItem site = new OptionContentItem(getString(com.dordatia.operator.R.string.common_site_name) + " :", getString(com.dordatia.operator.R.string.none), true);
        site.setKey(SITE_NAME_KEY);
        mItems.add(site);
        OptionContentItem gate = new OptionContentItem(getString(com.dordatia.operator.R.string.common_gateway) + " :", getString(com.dordatia.operator.R.string.none), true);
        gate.setKey(GATEWAY_NAME_KEY);
        mItems.add(gate);
        // The time zone row starts at "*", the same placeholder mTimeZone starts with.
        OptionContentItem timeZone = new OptionContentItem(getString(com.dordatia.operator.R.string.siteEdit_time_zone) + " :", "*", true);
        timeZone.setKey(TIME_ZONE_KEY);
        mItems.add(timeZone);

        multiTypeAdapter.setItems(mItems);
        multiTypeAdapter.notifyDataSetChanged();
    }

    /**
     * On OK, the entered text becomes both the value of the row at position and mGatewayName, with
     * no check here; startActivate does the checking. Cancel or back closes the dialog and leaves
     * both unchanged.
     */
    private void showGatewayNameDialog(int position) {
        EditDialog editDialog = new EditDialog(_mActivity);
        editDialog.setTitle(GATEWAY_NAME_KEY);
        editDialog.setCancelByBack(true);
        editDialog.showMyDialog();
        editDialog.setOnOkClickListener(new EditDialog.OkOnClickListener() {
            @Override
            public void onOkClick() {
                String content = editDialog.getContentInfo();
                OptionContentItem option = (OptionContentItem) mItems.get(position);
                option.setValue(content);
                multiTypeAdapter.notifyDataSetChanged();
                mGatewayName = content;
                editDialog.closeDialog();
            }

            @Override
            public void onCancelClick() {
                editDialog.closeDialog();
            }
        });
    }

    /**
     * The selected index is used in both the display list and the NewTimeZoneListBean list, so the
     * two must be in the same order. For a pick at index 3, the row shows list.get(3) while
     * mTimeZone takes timeZoneList.get(3).getValue(), so the stored value can differ from the
     * shown text.
     */
    private void showBottomView(final int pos) {
        final List<String> list = AppUtils.onCheckTimeZoneList(onContext());
        final ArrayList<NewTimeZoneListBean> timeZoneList = AppUtils.getCountryTimeDataInfo(onContext()).getTimeZoneData();
        bottomSheetUtil = new BottomSheetUtil(_mActivity, "Select Time Zone", list, new MyOnClickListener() {
            @Override
            public void onClick(int position) {
                String timeZone = list.get(position);
                OptionContentItem option = (OptionContentItem) mItems.get(pos);
                option.setValue(timeZone);
                mTimeZone = timeZoneList.get(position).getValue();
                multiTypeAdapter.notifyDataSetChanged();
                bottomSheetUtil.dismiss();
            }
        });
        bottomSheetUtil.show();
    }

    /**
     * Row 0 and mSiteName always take the event's site name. A non-empty time zone also overwrites
     * row 2 and mTimeZone and locks the picker. An empty one only unlocks the picker and keeps the
     * current time zone. For example, a site with a time zone fills both rows and blocks further
     * time zone taps; a later site without one reopens the picker but keeps that time zone.
     */
    @Subscribe
    public void receiveEventSiteName(EventSiteName e) {
        String siteName = e.getSiteName();
        OptionContentItem option = (OptionContentItem) mItems.get(0);
        option.setValue(siteName);
        mSiteName = siteName;
        String timezone = e.getTimeZone();
        if (!TextUtils.isEmpty(timezone)) {
            option = (OptionContentItem) mItems.get(2);
            option.setValue(timezone);
            mTimeZone = timezone;
            mTimeZoneDisable = true;
        } else {
            mTimeZoneDisable = false;
        }
        multiTypeAdapter.notifyDataSetChanged();
    }

    private void startActivate() {
        // All three values must be set: the "None" placeholders count as no site or gateway name,
        // and "*" as no time zone.
        if (CommApi.isEmpty(mSiteName) || mSiteName.equals("None") || CommApi.isEmpty(mTimeZone) || mTimeZone.equals("*") || CommApi.isEmpty(mGatewayName) || mGatewayName.equals("None")) {
            // Example: with a site picked but the gateway still "None", only this tip is shown and
            // nothing is launched.
            getParentActivity().showMsg(getString(com.dordatia.operator.R.string.input_complete_tip));
            return;
        }
        // The values go into the parent activity's install model, which is passed as the
        // "installModel" extra to ActivateSiteDialogActivity. The host activity then finishes, so
        // Back from the new screen does not return here.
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
}
