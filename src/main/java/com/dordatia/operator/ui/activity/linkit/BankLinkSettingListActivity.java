/*
 * Shows the register groups handed to newInstance as a two-column grid and, when a cell is tapped,
 * pushes a detail screen for that group. The list travels through the fragment arguments, is read
 * back in myInitView and given to the adapter, which reports taps back through
 * onItemClickListener. A presenter is created and attached to this view at the end of myInitView
 * and is cancelled and detached in onDestroy, so myInitView has to run before onDestroy for that
 * teardown to find a presenter.
 */
package com.dordatia.operator.ui.activity.linkit;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.adapter.ScanDaisyChainGroupListSettingListAdapter;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.presenter.BankLinkSettingListPresenter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.view.OnRecyclerListener;
import com.dordatia.operator.view.BankLinkSettingListView;
import com.zeninfor.operator.googleMapChint.R;

import java.util.ArrayList;
import java.util.List;

public class BankLinkSettingListActivity extends BaseSupportFragment implements BankLinkSettingListView, OnRecyclerListener {

    private static final String LIST = "list";

    private List<RegisterGroup> list;
    private MyToolBar toolbar;
    private RecyclerView recyclerView;
    private ScanDaisyChainGroupListSettingListAdapter adapter;
    private BankLinkSettingListPresenter presenter;

    public static BankLinkSettingListActivity newInstance(List<RegisterGroup> list) {
        BankLinkSettingListActivity fragment = new BankLinkSettingListActivity();
        // The list is kept in the arguments, so a fragment the system recreates gets it back.
        Bundle args = new Bundle();
        // Copying into an ArrayList makes the stored value Serializable whatever List type the
        // caller passed; a null list throws NullPointerException here.
        args.putSerializable(LIST, new ArrayList<>(list));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void myInitView() {
        // The cast is unchecked and relies on the value being the ArrayList stored by newInstance;
        // a fragment built without newInstance has no arguments, so getArguments() returns null
        // and this line throws.
        list = (List<RegisterGroup>) getArguments().getSerializable(LIST);

        toolbar = view.findViewById(R.id.toolbar);
        recyclerView = view.findViewById(R.id.recyclerView);

        toolbar.setCenterIcon(getString(com.dordatia.operator.R.string.bank_link_setting_detail_title));
        toolbar.setLeftText(getString(com.dordatia.operator.R.string.common_back));
        // The back label hands control to the host activity's back handling; the null check covers
        // a tap that arrives after the fragment has left its activity.
        toolbar.getTvLeftIcon().setOnClickListener(v -> {
            if (getActivity() != null)
                getActivity().onBackPressed();
        });

        // The second argument is the span count, which gives two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(onContext(), 2));
        adapter = new ScanDaisyChainGroupListSettingListAdapter();
        adapter.setList(list);
        adapter.setOnRecyclerListener(this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        presenter = new BankLinkSettingListPresenter(onContext());
        presenter.attachView(this);

    }

    @Override
    public int setLayoutId() {
        return com.dordatia.operator.R.layout.activity_bank_link_setting_list;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        presenter.cancleRequest();
        presenter.detachView();
    }

    // 判空处理
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) return (Connecter) _mActivity;
        return null;
    }

    @Override
    public void onItemClickListener(int position) {
        // The position indexes the same list object the adapter was given, so the tapped cell and
        // the group passed on always match; start pushes the detail fragment on top of this one.
        start(BankLinkSettingDetailListActivity.newInstance(list.get(position)));
    }
}
