/*
 * Shows a settings menu as a RecyclerView of option rows and routes each tap to another screen,
 * based on the row's key and on the FROM argument. onCreateView inflates the layout and binds the
 * views. onViewCreated then clears the host's command queue, sets up the toolbar and builds the
 * list. When FROM equals NewBankMainFragment's simple name, the parameters row is left out and the
 * register and upgrade taps open bank-specific screens. Inside Dg25InverterSettingActivityJ, an
 * upgrade tap starts a separate activity instead of a fragment.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.bean.LcdLessRegisterConfig;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.Dg25InverterSettingActivityJ;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.Dg25InverterSettingViewModel;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.dg_25.upgrade.DgFirmwareUpgradeActivity;
import com.dordatia.operator.mvp.linkit.bank.upgrade.BankFirmChooseFragment;
import com.dordatia.operator.ui.activity.linkit.BankLinkSettingListActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.zeninfor.operator.googleMapChint.R;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * Inverter settings menu: parameters, register read/write and firmware upgrade.
 */
public class LcdlessSettingsFragment extends BaseSupportFragment {

    /**
     * Row keys are stored in each OptionContentItem and compared in the click handler; FIRST_START
     * and FROM are the argument keys written by newInstance.
     */
    private static final String FIRST_START = "FIRST_START";
    private static final String INVERTER_SETTINGS_POSITION = "INVERTER_SETTINGS_POSITION";
    private static final String READ_WRITE_REGISTER_POSITION = "READ_WRITE_REGISTER_POSITION";
    private static final String INVERTER_UPGRADE = "INVERTER_UPGRADE";
    private static final String FROM = "FROM";
    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.rv_list)
    RecyclerView mRvList;
    /**
     * Holds the binding returned by ButterKnife.bind in onCreateView; onDestroyView calls unbind
     * on it.
     */
    Unbinder unbinder;

    /**
     * Rows handed to the adapter; a new list is created on each initRvList call.
     */
    private Items items;
    private boolean mFirstStart = true;
    private MultiTypeAdapter multiTypeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dordatia.operator.R.layout.fragment_inverter_setting, container, false);
        // Binding fills mToolbar and mRvList, which initToolbar and initRvList use in
        // onViewCreated, so it has to happen here first.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMainActivity().clearCommndQueue();
        initToolbar();
        initRvList();
    }

    private void initRvList() {
        items = new Items();
        multiTypeAdapter = new MultiTypeAdapter();
        // One binder serves every row; the listener dispatches on the item's key rather than its
        // position, so the row order can differ between entry points without changing where a tap
        // leads.
        multiTypeAdapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
            @Override
            public void onClick(int position, Object data) {
                if (!(data instanceof OptionContentItem)) {
                    return;
                }
                OptionContentItem item = (OptionContentItem) data;
                if (INVERTER_SETTINGS_POSITION.equals(item.getKey())) {
                    start(InverterParametersFragment.newInstance());
                } else if (INVERTER_UPGRADE.equals(item.getKey())) {
                    // In this host the upgrade runs in its own activity; the device MAC comes from
                    // the view model scoped to the host activity rather than to this fragment, and
                    // the return skips the fragment-based choice below.
                    if (getActivity() instanceof Dg25InverterSettingActivityJ) {
                        if (getMainActivity() != null) {
                            getMainActivity().clearCommndQueue();
                        }
                        Dg25InverterSettingViewModel model = ViewModelProviders.of(getActivity()).get(Dg25InverterSettingViewModel.class);
                        Intent intent = new Intent(getActivity(),
                                DgFirmwareUpgradeActivity.class);
                        intent.putExtra("BLE_MAC", model.getCurrentDevMac());
                        intent.putExtra("WHICH", "INVERTER");
                        getActivity().startActivityForResult(intent, 0X19);
                        return;
                    }
                    // Otherwise the firmware chooser depends on FROM: the bank entry point gets
                    // BankFirmChooseFragment, and any other value, including null, gets
                    // LcdlessFirmChooseFragment.
                    if (getArguments() != null && NewBankMainFragment.class.getSimpleName().equals(getArguments().getString(FROM))) {
                        start(BankFirmChooseFragment.newInstance());
                    }else{
                        start(LcdlessFirmChooseFragment.newInstance());
                    }
                } else if (READ_WRITE_REGISTER_POSITION.equals(item.getKey())) {
                    // With no arguments, a tap on the register row does nothing.
                    if (getArguments() != null) {
                        String from = getArguments().getString(FROM);
                        if (NewBankMainFragment.class.getSimpleName().equals(from)) {
                            // Bank entry: loads the stored protocol config, keeps only register
                            // groups whose type is 3 in their original order, and opens the bank
                            // list with them; for example, groups typed [1, 3, 3, 2] pass the
                            // second and third groups on.
                            showLoading();
                            LcdLessRegisterConfig config = ProtocolRepository.INSTANCE.takeProtocolContent("19043360");
                            if (config != null) {
                                List<RegisterGroup> registerGroups = config.getList();
                                if (registerGroups != null) {
                                    List<RegisterGroup> ret = new ArrayList<>();
                                    for (RegisterGroup registerGroup : registerGroups) {
                                        if (registerGroup.getGroupType() == 3) {
                                            ret.add(registerGroup);
                                        }
                                    }
                                    start(BankLinkSettingListActivity.newInstance(ret));
                                    cancelTips();
                                }
                            }
                        } else {
                            start(LcdlessReadWriteRegister.newInstance());
                        }
                    }
                }
            }
        }));
        // Without arguments, the method returns before rows are added or the adapter is attached,
        // so the list stays empty; newInstance always sets arguments.
        if (getArguments() == null) {
            return;
        }
        String from = getArguments().getString(FROM);
        // The bank entry point gets two rows (read/write, upgrade); any other FROM value gets
        // three, with the parameters row first.
        if (!NewBankMainFragment.class.getSimpleName().equals(from)) {
            OptionContentItem settingItem = new OptionContentItem(INVERTER_SETTINGS_POSITION, getString(com.dordatia.operator.R.string.lcd_inverter_params), "", true);
            items.add(settingItem);
        }
        OptionContentItem readWrite = new OptionContentItem(READ_WRITE_REGISTER_POSITION, getString(com.dordatia.operator.R.string.lcd_read_write_reg), "", true);
        items.add(readWrite);
        OptionContentItem upgrade = new OptionContentItem(INVERTER_UPGRADE, getString(com.dordatia.operator.R.string.common_upgrade_firware), "", true);
        items.add(upgrade);

        multiTypeAdapter.setItems(items);
        mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvList.addItemDecoration(new DividerLine(1));
        mRvList.setAdapter(multiTypeAdapter);
    }

    private Disposable disposable;

    private void initToolbar() {
        mToolbar.setLeftText(getString(com.dordatia.operator.R.string.common_back));
        mToolbar.getTvRightIcon().setVisibility(View.GONE);
        // The left toolbar text pops this fragment.
        mToolbar.getTvLeftIcon().setOnClickListener((view) -> {
            pop();
        });
        mToolbar.setTvCenter(getString(com.dordatia.operator.R.string.common_setting));
    }

    /**
     * Returns the host activity as a Connecter, or null when it doesn't implement that interface.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }
        return null;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Disposes the subscription only if one is held and still active.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Passes a null FROM, which selects the non-bank rows and routes.
     */
    public static LcdlessSettingsFragment newInstance(boolean firstStart) {
        return newInstance(firstStart, null);
    }

    /**
     * FROM is compared with NewBankMainFragment's simple class name to choose the bank variant;
     * firstStart is stored under FIRST_START.
     */
    public static LcdlessSettingsFragment newInstance(boolean firstStart, String from) {
        LcdlessSettingsFragment fragment = new LcdlessSettingsFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean(FIRST_START, firstStart);
        bundle.putString(FROM, from);
        fragment.setArguments(bundle);
        return fragment;
    }
}
