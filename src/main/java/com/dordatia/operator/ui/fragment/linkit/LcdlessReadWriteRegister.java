/*
 * Shows a two-column grid of register groups for a screenless device, where each tile carries a
 * group id, name, count and type, and opens the register read/write screen for the tapped group.
 * Tiles are built once in onViewCreated from the shared ModbusAnalysis register config. A group is
 * skipped when its model list is non-empty and does not contain the device model. Which groups
 * appear, how they are counted, and which view model the next screen uses depend on the device
 * type (8 or 9 versus others), on the group type (3 or 12), and on whether the super password was
 * entered.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.bean.LcdLessRegisterConfig;
import com.dordatia.operator.bean.protocol.GroupRegisterBean;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.multitype.MyOnClickListener;
import com.dordatia.operator.multitype.SquareRegisterItem;
import com.dordatia.operator.multitype.SquareRegisterItemViewBinder;
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.CommonReadWriteRegisterViewModel;
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.EnableReadWriteRegisterViewModel;
import com.dordatia.operator.mvp.linkit.no_screen.register_rw.ReadWriteRegisterFragment;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.zeninfor.operator.googleMapChint.R;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class LcdlessReadWriteRegister extends BaseSupportFragment {
    @BindView(R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(com.dordatia.operator.R.id.shadow_view)
    View mShadowView;
    @BindView(R.id.rv_list)
    RecyclerView mRvList;
    Unbinder unbinder;

    private MultiTypeAdapter multiType;
    private Items mItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(com.dordatia.operator.R.layout.fragment_read_write_register, container, false);
        unbinder = ButterKnife.bind(this, inflate);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar();
        mItems = new Items();

        multiType = new MultiTypeAdapter();
        // The tap position indexes mItems directly, which works because the adapter shows that
        // same list.
        multiType.register(SquareRegisterItem.class, new SquareRegisterItemViewBinder(new MyOnClickListener() {
            @Override
            public void onClick(int position) {
                //判断是不是普通设备
                if (ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType() == 8 || ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType() == 9) {
                    //进入参数的读写界面(区分是否使能的参数读写界面)
                    SquareRegisterItem squareRegisterItem = (SquareRegisterItem) mItems.get(position);
                    // For device types 8 and 9, group type 12 gets the common view model and every
                    // other group gets the enable view model; other device types always use the
                    // common one.
                    if (squareRegisterItem.getGroupType() == 12) {
                        //全部参数的读写界面
                        start(ReadWriteRegisterFragment.newInstance(squareRegisterItem.getId(), CommonReadWriteRegisterViewModel.class.getSimpleName()));
                    } else {
                        //启动使能的选项界面
                        start(ReadWriteRegisterFragment.newInstance(squareRegisterItem.getId(), EnableReadWriteRegisterViewModel.class.getSimpleName()));
                    }
                } else {
                    //进入参数的读写界面
                    SquareRegisterItem squareRegisterItem = (SquareRegisterItem) mItems.get(position);
                    start(ReadWriteRegisterFragment.newInstance(squareRegisterItem.getId(), CommonReadWriteRegisterViewModel.class.getSimpleName()));
                }
            }
        }));
        // The items are handed to the adapter before the loops below fill the list; all of this
        // runs before the first layout pass, so the grid shows the filled list.
        multiType.setItems(mItems);
        mRvList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mRvList.setAdapter(multiType);

        // The config is read from the shared singleton, so it must already be loaded when this
        // view is created.
        LcdLessRegisterConfig registerConfig = ModbusAnalysis.getInstance().getRegisterConfig();

        //判断是否是普通设备
        if (ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType() == 8 || ModbusAnalysis.getInstance().getModbusBasicInfoBean().getDeviceType() == 9) {
            // For types 8 and 9, a group of type 3 is counted by the keys across its templates, so
            // templates with 4 and 6 keys give a tile count of 10. A group of type 12 appears only
            // after the super password and is counted by its template list; other types are
            // hidden.
            for (RegisterGroup registerGroup : registerConfig.getList()) {
                // A null or empty model list means the group applies to every model; otherwise the
                // trimmed device model must exactly equal one entry.
                if (null != registerGroup.getModels() && !registerGroup.getModels().isEmpty()) {
                    //相同的model
                    boolean isSame = false;
                    for (String model : registerGroup.getModels()) {
                        if (TextUtils.equals(model, ModbusAnalysis.getInstance().getModbusBasicInfoBean().getModel().trim())) {
                            isSame = true;
                            break;
                        }
                    }
                    if (!isSame) {
                        continue;
                    }
                }
                if (registerGroup.getGroupType() == 3) {
                    int size = 0;
                    for (GroupRegisterBean element : registerGroup.getGroupTemplateList()) {
                        // Null templates and null key lists add nothing to the count.
                        if (null != element) {
                            if (null != element.getKeys()) {
                                size = size + element.getKeys().size();
                            }
                        }
                    }
                    mItems.add(new SquareRegisterItem(registerGroup.getId(), registerGroup.getName(onContext()), String.valueOf(size), registerGroup.getGroupType()));
                } else {
                    //如果输入了超级密码,而且是全部的参数读写界面
                    if (ModbusAnalysis.getInstance().isSuperPasswordInput()) {
                        if (registerGroup.getGroupType() == 12) {
                            mItems.add(new SquareRegisterItem(registerGroup.getId(), registerGroup.getName(onContext()), String.valueOf(registerGroup.getTemplateList().size()), registerGroup.getGroupType()));
                        }
                    }
                }
            }
        } else {
            // Other device types show group type 3 and, with the super password, group type 12,
            // both counted by template list size rather than by keys.
            for (RegisterGroup registerGroup : registerConfig.getList()) {
                if (null != registerGroup.getModels() && !registerGroup.getModels().isEmpty()) {
                    //相同的model
                    boolean isSame = false;
                    for (String model : registerGroup.getModels()) {
                        if (TextUtils.equals(model, ModbusAnalysis.getInstance().getModbusBasicInfoBean().getModel().trim())) {
                            isSame = true;
                            break;
                        }
                    }
                    if (!isSame) {
                        continue;
                    }
                }
                if (registerGroup.getGroupType() == 3 || (ModbusAnalysis.getInstance().isSuperPasswordInput() &&
                        registerGroup.getGroupType() == 12 /*如果是高级密码,显示全部的*/)) {
                    mItems.add(new SquareRegisterItem(registerGroup.getId(), registerGroup.getName(onContext()), String.valueOf(registerGroup.getTemplateList().size()), registerGroup.getGroupType()));
                }
            }
        }
    }

    /**
     * 初始化Toolbar
     */
    private void initToolbar() {
        // The right icon is hidden, and the back icon only pops, without returning a result to the
        // caller.
        mToolbar.setLeftText(getString(com.dordatia.operator.R.string.common_back));
        mToolbar.getTvRightIcon().setVisibility(View.GONE);

        //返回事件
        mToolbar.getTvLeftIcon().setOnClickListener(view -> LcdlessReadWriteRegister.this.pop());

        mToolbar.setTvCenter(getString(com.dordatia.operator.R.string.lcd_read_write_reg));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Takes no arguments; everything is read from ModbusAnalysis when the view is created.
     */
    public static LcdlessReadWriteRegister newInstance() {
        return new LcdlessReadWriteRegister();
    }

    /**
     * 是否是美洲的并网认证
     */
    private boolean isAmericaGridCode() {
        String gridStandard = ModbusAnalysis.getInstance().getModbusOperatorInfoBean().getMaps().get("GRID_STANDARD");

        if (!TextUtils.isEmpty(gridStandard)) {
            //判断是否是美洲的
            int gridType = Integer.parseInt(gridStandard);
            switch (gridType) {
                case 10:
                case 19:
                case 20:
                case 21:
                    return true;
            }
        }
        return false;
    }
}
