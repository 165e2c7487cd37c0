/*
 * Shows one inverter, passed in the launching Intent under "inverter", as three swipeable pages: a
 * basic settings page, a brand-specific register or expert page, and a firmware upgrade list keyed
 * by the inverter id. The brand type decides the middle page, the argument given to the basic page
 * and the toolbar title. A three-button radio group and the pager follow each other: checking a
 * button moves the pager, and selecting a page checks the matching button. The starting page is
 * picked from boolean flags read through SharedPrefUtil.
 */
package com.dordatia.g3.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordatia.g3.ui.fragment.MyInverterSettingFragment;
import com.dordatia.g3.ui.fragment.MyInverterSettingRWRegisterFragment;
import com.dordatia.g3.ui.fragment.NewMySiteInfoExpertFragment;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean;
import com.dordatia.operator.mvp.firmware_online_upgrade.FirmwareOnlineUpgradeFirmwareInfoListFragment;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.Constants;
import com.dordatia.operator.util.ProjectFragmentPagerAdapter;
import com.dordatia.operator.util.SharedPrefUtil;

import java.util.ArrayList;

/**
 * 逆变器配置
 * <p>
 * 这里包括三个界面：
 * 基本设置
 * 专家模式
 * 升级固件
 */

public class NewInverterSettingActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private MyToolBar toolbar;
    private ViewPager viewPager;
    private RadioGroup radioGroup;

    /**
     * Indexed by page position, so entry i must be the button for fragments[i]: 0 is left, 1 is
     * center, 2 is right. A fourth page would make onPageSelected read past the end of this array.
     */
    private Integer[] radiosId = new Integer[]{
            R.id.leftRB, R.id.centerRB, R.id.rightRB};


    /**
     * List order is page order, and both radio mappings depend on that order.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * initView dereferences this without a null check, so the activity needs the "inverter" extra
     * and a non-null brand type.
     */
    private MySiteInfoGatewayInvertersBean mInverterDevice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_setting);
        // Must run before initViews, because initView reads mInverterDevice.
        initData();
        initViews();
    }

    private void initData() {
        mInverterDevice = (MySiteInfoGatewayInvertersBean) getIntent().getSerializableExtra("inverter");
    }

    private void initViews() {
        toolbar = findViewById(com.zeninfor.operator.googleMapChint.R.id.toolbar);
        viewPager = findViewById(com.zeninfor.operator.googleMapChint.R.id.viewPager);
        radioGroup = findViewById(com.zeninfor.operator.googleMapChint.R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        // The generic title set here is replaced later in initView by the model or the alias text.
        initToolBar();
        initView();
    }

    private void initToolBar() {
        toolbar.setTvCenter(getString(R.string.common_inverterSet));
        toolbar.setLeftBackIcon();
        toolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {

        // Brand type "2" passes 4 and any other brand type passes 8.
        MyInverterSettingFragment mMyBasicInverterSettingFragment = MyInverterSettingFragment.Companion
                .newInstance(mInverterDevice, mInverterDevice.getProductBrandType().equals("2") ? 4 : 8, 0);

        //升级固件
        FirmwareOnlineUpgradeFirmwareInfoListFragment fragment = FirmwareOnlineUpgradeFirmwareInfoListFragment.Companion
                .newInstance(mInverterDevice.getId());

        // Pages are added in a fixed order: basic settings at 0, brand-specific page at 1,
        // firmware upgrade at 2.
        fragments.add(mMyBasicInverterSettingFragment);
        if (mInverterDevice.getProductBrandType().equals("2")) {
            MyInverterSettingRWRegisterFragment mMyInverterSettingRWRegisterFragment = MyInverterSettingRWRegisterFragment.Companion
                    .newInstance(mInverterDevice, 3, 1);
            fragments.add(mMyInverterSettingRWRegisterFragment);
        } else {
            NewMySiteInfoExpertFragment mMyExpertFragment = NewMySiteInfoExpertFragment.Companion.newInstance(mInverterDevice, mInverterDevice.getProductBrandType(), 1);
            fragments.add(mMyExpertFragment);
        }

        //升级界面
        fragments.add(fragment);

        viewPager.setAdapter(new ProjectFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // Keeps the buttons in step with swipes; for example, landing on page 2 checks
                // R.id.rightRB.
                radioGroup.check(radiosId[i]);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Brand "2" shows the model; other brands show alias:modbusId:modbusId, for example
        // "Inv1:3:3".
        if (mInverterDevice.getProductBrandType().equals("2")) {
            toolbar.setTvCenter(mInverterDevice.getModel());
        } else {
            toolbar.setTvCenter(mInverterDevice.getAssetAlias() + ":" + mInverterDevice.getModbusId() + ":" + mInverterDevice.getModbusId());
        }
        // The checks below run in order, and a later setCurrentItem overrides an earlier one; with
        // no flag set the pager stays at its default page 0.
        if (SharedPrefUtil.Companion.with(NewInverterSettingActivity.this)
                .getBooleanEntity(Constants.Companion.getExpertReadRegister())) {
            viewPager.setCurrentItem(0);
        }
        if (SharedPrefUtil.Companion.with(NewInverterSettingActivity.this)
                .getBooleanEntity(Constants.Companion.getExpertReadWriteRegister())) {

        }
        // With limited-read set, page 0 is chosen if limited-read-write is also set; otherwise
        // page 1 if expert-read-write is set, else page 2.
        if (SharedPrefUtil.Companion.with(NewInverterSettingActivity.this)
                .getBooleanEntity(Constants.Companion.getLimitedReadRegisters())) {
            if (SharedPrefUtil.Companion.with(NewInverterSettingActivity.this)
                    .getBooleanEntity(Constants.Companion.getLimitedReadWriteRegisters())){
                viewPager.setCurrentItem(0);
            } else {
                if (SharedPrefUtil.Companion.with(NewInverterSettingActivity.this)
                        .getBooleanEntity(Constants.Companion.getExpertReadWriteRegister())) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(2);
                }
            }
        }
        if (SharedPrefUtil.Companion.with(NewInverterSettingActivity.this)
                .getBooleanEntity(Constants.Companion.getUpgradeFirmware())) {
        }

    }

    /**
     * Maps each button id back to its page index, the inverse of radiosId; other ids are ignored.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.leftRB:
                viewPager.setCurrentItem(0);
                break;
            case R.id.centerRB:
                viewPager.setCurrentItem(1);
                break;
            case R.id.rightRB:
                viewPager.setCurrentItem(2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
