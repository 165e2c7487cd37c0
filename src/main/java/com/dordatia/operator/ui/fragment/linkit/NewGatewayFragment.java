/*
 * Lets the user enter site, gateway name and time zone for a new gateway and drives the install
 * over the device link, acting as the view of NewGatewayPresenter. The row list and its pickers
 * fill mSiteName, mGatewayName and mTimeZone, which the getters expose, and the active button
 * calls mPresenter.active(). While the fragment is visible, mReceiver is registered with the host
 * Connecter and reacts to device replies and timeouts. Once full data arrives, it saves the
 * install and replaces this screen with the confirmation screen.
 */
package com.dordatia.operator.ui.fragment.linkit;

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
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.NewTimeZoneListBean;
import com.dordatia.operator.multitype.MyOnClickListener;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.mvp.NewGatewayContract;
import com.dordatia.operator.mvp.NewGatewayPresenter;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.BottomSheetUtil;
import com.dordatia.operator.ui.widget.EditDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.AppUtils;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.zeninfor.operator.googleMapChint.R;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class NewGatewayFragment extends BaseSupportFragment implements NewGatewayContract.View {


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
     * Row keys matched by the click listener; GATEWAY_NAME_KEY also serves as the gateway dialog's
     * title.
     */
    private final String SITE_NAME_KEY = "Site Name";
    private final String GATEWAY_NAME_KEY = "Gateway Name";
    private final String TIME_ZONE_KEY = "Time Zone";

    private BottomSheetUtil bottomSheetUtil;

    private MultiTypeAdapter multiTypeAdapter;

    private Items mItems;

    Unbinder unbinder;

    /**
     * Until a value is picked, the getters return these placeholders unchanged: "None" for the
     * names and "*" for the time zone.
     */
    String mSiteName = "None";
    String mGatewayName = "None";
    String mTimeZone = "*";
    /**
     * Locks the time zone row after a site event that brings its own time zone, and is cleared by
     * one that does not.
     */
    private boolean mTimeZoneDisable = false;

    public static NewGatewayFragment newInstance() {
        return new NewGatewayFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dordatia.operator.R.layout.fragment_new_gateway, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is built here with this view before the button listener that calls it is
        // set. setPresenter below does not replace it.
        mPresenter = new NewGatewayPresenter(this);
        mToolbar.setLeftText(getString(com.dordatia.operator.R.string.common_back));
        mToolbar.getTvCenterIcon().setTextColor(getResources().getColor(com.dordatia.operator.R.color.black));
        mToolbar.getTvLeftIcon().setTextColor(getResources().getColor(com.dordatia.operator.R.color.black));
        // Back pops this fragment instead of finishing the activity.
        mToolbar.getTvLeftIcon().setOnClickListener(view1 -> pop());
        mToolbar.setTvCenter(getString(com.dordatia.operator.R.string.fgnew_creat_gateway));
        mTvActive.setOnClickListener(view1 -> mPresenter.active());

        // The adapter and its key-based click dispatch survive view recreation; only the rows and
        // the RecyclerView setup are redone below. A row without a key ignores taps.
        if (multiTypeAdapter == null) {
            multiTypeAdapter = new MultiTypeAdapter();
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
        // The rows are added as site, gateway, time zone. receiveEventSiteName and the pickers
        // rely on those positions.
        mItems = new Items();
        mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvList.setAdapter(multiTypeAdapter);
        mRvList.addItemDecoration(new DividerLine(1));
        mRvList.setItemAnimator(new DefaultItemAnimator());
        OptionContentItem site = new OptionContentItem(getString(com.dordatia.operator.R.string.common_site_name) + " :", getString(com.dordatia.operator.R.string.none), true);
        site.setKey(SITE_NAME_KEY);
        mItems.add(site);
        OptionContentItem gate = new OptionContentItem(getString(com.dordatia.operator.R.string.common_gateway) + " :", getString(com.dordatia.operator.R.string.none), true);
        gate.setKey(GATEWAY_NAME_KEY);
        mItems.add(gate);
        OptionContentItem timeZone = new OptionContentItem(getString(com.dordatia.operator.R.string.siteEdit_time_zone) + " :", "*", true);
        timeZone.setKey(TIME_ZONE_KEY);
        mItems.add(timeZone);

        multiTypeAdapter.setItems(mItems);
        multiTypeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // mReceiver is registered only while this fragment is visible, so device replies arriving
        // while another fragment is on top are not handled here. Registration is skipped when the
        // host is not a Connecter.
        if (getMainActivity() != null)
            getMainActivity().addReceiveListener(mReceiver);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        // Unregisters on hide so the receiver doesn't act for a screen the user is no longer on.
        if (getMainActivity() != null)
            getMainActivity().removeReceiveListener(mReceiver);
    }

    /**
     * On OK, the typed text goes into the row at position and into mGatewayName. Cancel or back
     * only closes the dialog.
     */
    private void showGatewayNameDialog(int position) {

        EditDialog editDialog = new EditDialog(getContext());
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
     * The same index is read from the display list and the NewTimeZoneListBean list, so both must
     * be in the same order. The row shows the display text, while mTimeZone stores the bean's
     * getValue().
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls the bound view fields, but the adapter and mItems remain; onViewCreated
        // rebuilds the rows for the next view.
        unbinder.unbind();
    }

    @Override
    public void showMessage(String msg) {
        // Null messages are ignored; others open a tip dialog.
        if (msg != null)
            showTipsByDialog(msg, null);
    }

    @Override
    public Connecter getMainActivity() {
        // Returns null when the host is some other activity. The receiver, sendGetAll and
        // sendResetCommand call through this result, so they need a Connecter host.
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }

    private NewGatewayPresenter mPresenter;

    /**
     * The given presenter is not stored; mPresenter stays the instance built in onViewCreated.
     */
    @Override
    public void setPresenter(NewGatewayContract.Presenter presenter) {
    }

    /**
     * Sends the get-all command as one LinkitCommand. The receiver calls it when the device
     * reports it has started.
     */
    private void sendGetAll() {
        byte[] command = LinKitProtocol.getMgetAllCommand();
        getMainActivity().sendCommand(new LinkitCommand(command));
    }

    /**
     * Reply handling: an OK to the type 7 command queues save and reset, a "started" reply
     * requests full data, and a type 0 reply completes the install.
     */
    private TcpReceiveInterface mReceiver = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] cmd, byte[] info) {
            // The checks run in order, so a reply is tested as OK first, then as started, and only
            // if neither holds does a type 0 command reach the last branch.
            if (LinKitProtocol.isOkResponse(info)) {
                // after the install command (type 7) succeeds, queue save and reset
                if (getMainActivity().isCommandEmpty() && 7 == LinKitProtocol.getAgentCommandType(cmd)) {
                    // Save is queued before reset in one list, and only when the Connecter has no
                    // other commands pending.
                    List<byte[]> list = new ArrayList<>();
                    list.add(LinKitProtocol.getSaveCommand());
                    list.add(LinKitProtocol.getResetCommand());
                    getMainActivity().sendCommandList(list);
                }
            } else if (LinKitProtocol.isStarted(info)) {
                sendGetAll();
            } else if (LinKitProtocol.getAgentCommandType(cmd) == 0) {
                // Parses the full data, closes the waiting tip and has the presenter save the
                // install. startWithPop then replaces this fragment with the confirmation screen,
                // so Back does not return here.
                Analysis.getInstance().analysisAll(info, true);
                cancelTips();
                mPresenter.saveInstalled();
                startWithPop(ConfirmNewInstallationFragment.newInstance());
            }
        }

        @Override
        public void commandTimeOut(byte[] cmd, String msg) {
            // Any timeout closes the waiting tip. Only a timed-out install command (type 7) shows
            // the failure dialog and clears the pending queue, so commands queued after it are
            // dropped.
            cancelTips();
            if (7 == LinKitProtocol.getAgentCommandType(cmd)) {
                String info = "Install failed,try to reboot the device";
                showTipsByDialog(info, null);
                getMainActivity().clearCommndQueue();
            }
        }

        @Override
        public void receiveModbus(byte[] cmd, byte[] info) {

        }
    };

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

    @Override
    public String getSiteName() {
        return mSiteName;
    }

    @Override
    public String getGatewayName() {
        return mGatewayName;
    }

    @Override
    public String getTimeZone() {
        return mTimeZone;
    }

    @Override
    public void gotoLinkit() {
        pop();
    }

    @Override
    public void sendResetCommand() {
        byte[] command = LinKitProtocol.getResetCommand();
        getMainActivity().sendCommand(new LinkitCommand(command));

    }
}
