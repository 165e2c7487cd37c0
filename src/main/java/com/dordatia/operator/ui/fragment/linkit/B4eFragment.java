/*
 * Lists gateways in three sections. "To install" and "installed" come from MyUserLiteOrm and are
 * split by install type 0 or 1; "total installed" is the list passed in through the arguments.
 * newInstance wraps that list in a serializable bean, and onViewCreated reads it back.
 * onViewCreated then builds title and content rows for a MultiTypeAdapter and attaches them to the
 * RecyclerView. An empty section gets one placeholder row, and the back text pops the fragment.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.TaskListBean;
import com.dordatia.operator.bean.TotalInstallListBean;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.multitype.OptionContentItem;
import com.dordatia.operator.multitype.OptionContentItemViewBinder;
import com.dordatia.operator.multitype.OptionTitleItem;
import com.dordatia.operator.multitype.OptionTitleItemViewBinder;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.MyUserLiteOrm;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * 功能描述：任务列表 待安装和已安装页面
 */
public class B4eFragment extends BaseSupportFragment {

    /**
     * Argument key for the serializable bean that holds the total-installed list.
     */
    private static final String TOTALINSTALLEDLIST = "TOTALINSTALLEDLIST";

    @BindView(R.id.tv_back)
    MyTextView mTvBack;
    @BindView(R.id.tv_title)
    MyTextView mTvTitle;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.rv_list)
    RecyclerView mRvList;
    @BindView(R.id.view_status)
    StatusViewKitkat mViewStatus;

    /**
     * Restored from the arguments in onViewCreated; each entry is shown by agent ID and plant
     * name.
     */
    private List<TaskListBean.InstalledListEntity> mTotalInstallList;

    /*待安装列表*/
    List<ToInstallModel> mToInstallList = new ArrayList<>();
    /*已安装列表*/
    List<ToInstallModel> mInstalledList = new ArrayList<>();
    Unbinder unbinder;

    public static B4eFragment newInstance(List<TaskListBean.InstalledListEntity> installList) {
        B4eFragment fragment = new B4eFragment();

        Bundle args = new Bundle();
        // The list is wrapped in a TotalInstallListBean so that putSerializable can store it.
        args.putSerializable(TOTALINSTALLEDLIST, new TotalInstallListBean(installList));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_task, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvBack.setOnClickListener(mOnClickListener);
        TotalInstallListBean bean = (TotalInstallListBean) getArguments().getSerializable(TOTALINSTALLEDLIST);
        mTotalInstallList = bean.getTotalInstalledList();
        MultiTypeAdapter adapter = new MultiTypeAdapter();

        // Both click listeners are empty, so the rows are for display only.
        adapter.register(OptionTitleItem.class, new OptionTitleItemViewBinder(new OptionTitleItemViewBinder.MyOptionTitleItemViewOnClickListener() {
            @Override
            public void onClick(int pos, Object item) {

            }
        }));
        adapter.register(OptionContentItem.class, new OptionContentItemViewBinder(new OptionContentItemViewBinder.MyOptionContentItemOnClickListener() {
            @Override
            public void onClick(int pos, Object item) {

            }
        }));

        Items items = new Items();

        List<ToInstallModel> installList = MyUserLiteOrm.getInstance(getContext()).getToInstallList();

        // These fields outlive the view, so they are cleared before each rebuild; otherwise a
        // recreated view would show duplicate rows.
        mInstalledList.clear();
        mToInstallList.clear();
        for (int i = 0; i < installList.size(); i++) {
            ToInstallModel model = installList.get(i);
            // Models with any other install type appear in neither section.
            if (model.getInstallType() == 1) {
                mInstalledList.add(model);
            } else if (model.getInstallType() == 0) {
                mToInstallList.add(model);
            }
        }

        // Rows go in display order: a title, then either one placeholder row or one row per
        // gateway, for each of the three sections.
        items.add(new OptionTitleItem("To install :", false));
        if (mToInstallList.isEmpty()) {
            items.add(new OptionContentItem("No gateway to install", "", false));
        }
        for (int i = 0; i < mToInstallList.size(); i++) {
            ToInstallModel model = mToInstallList.get(i);
            // Two-line row text: the agent ID, then the site name.
            items.add(new OptionContentItem("ID : " + model.getAgentId() + "\n" + "Site : " + model.getSiteName(), "", false));
        }

        items.add(new OptionTitleItem("Installed :", false));
        if (mInstalledList.isEmpty()) {
            items.add(new OptionContentItem("No gateway installed", "", false));
        }
        for (int i = 0; i < mInstalledList.size(); i++) {
            ToInstallModel model = mInstalledList.get(i);
            items.add(new OptionContentItem("ID : " + model.getAgentId() + "\n" + "Site : " + model.getSiteName(), "", false));
        }

        items.add(new OptionTitleItem("Total Installed", false));
        if (mTotalInstallList.isEmpty()) {
            items.add(new OptionContentItem("No gateway synced", "", false));
        }
        for (int i = 0; i < mTotalInstallList.size(); i++) {
            TaskListBean.InstalledListEntity installedListEntity = mTotalInstallList.get(i);
            // Synced entries use the plant name where local models use the site name.
            items.add(new OptionContentItem("ID : " + installedListEntity.getAgentId() + "\n" + "Site : " + installedListEntity.getPlantName(), "", false));
        }

        adapter.setItems(items);
        mRvList.setAdapter(adapter);

        mRvList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvList.setItemAnimator(new DefaultItemAnimator());
        mRvList.addItemDecoration(new DividerLine(1));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /*点击事件*/
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only tv_back has a case; other views using this listener do nothing.
            switch (view.getId()) {
                case R.id.tv_back:
                    pop();
                    break;
            }
        }
    };
}
