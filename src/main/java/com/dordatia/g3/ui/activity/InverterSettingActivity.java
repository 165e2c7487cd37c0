/*
 * Shows the settings screen for one inverter, which comes in as the serializable extra "inverter".
 * The toolbar shows the model and Modbus id, and its back icon closes the screen. A ViewPager,
 * filled by RegisterSettingFragmentAdapter with that inverter, holds two pages, and two buttons
 * act as tabs for pages 0 and 1. Button clicks move the pager, page swipes update the buttons, so
 * the selected state always follows the current page.
 */
package com.dordatia.g3.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dordatia.g3.adapter.RegisterSettingFragmentAdapter;
import com.dordatia.g3.bean.site.SiteGatewayBean;
import com.dordatia.operator.R;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;

public class InverterSettingActivity extends BaseActivity {

    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolBar;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.viewPager)
    ViewPager mViewPager;
    @BindView(R.id.app_button)
    MyTextView mAppButton;
    @BindView(R.id.setting_button)
    MyTextView mSettingButton;

    private SiteGatewayBean.InverterDevice mInverterDevice;
    private RegisterSettingFragmentAdapter mFragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_setting);
        // The extra is read before binding and before initToolBar, which uses it straight away, so
        // a missing extra makes initToolBar throw.
        mInverterDevice = (SiteGatewayBean.InverterDevice) getIntent().getSerializableExtra("inverter");
        ButterKnife.bind(this);
        initToolBar();
        initView();
    }

    private void initToolBar() {
        // Title is model and Modbus id joined by a colon, for example model "A" with id 5 gives
        // "A:5".
        mToolBar.setTvCenter(mInverterDevice.getModel() + ":" + mInverterDevice.getModbusId());
        mToolBar.setLeftBackIcon();
        mToolBar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mToolBar.setRightIcon(getString(R.string.fa_repeat));
        mToolBar.getTvRightIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    private void initView() {
        // Starts with the app button selected, matching the pager's first page.
        mAppButton.setSelected(true);
        // The adapter is created only once, and the page listener is added before setAdapter so
        // selection changes after that point update the buttons.
        if (mFragmentAdapter == null) {
            mFragmentAdapter = new RegisterSettingFragmentAdapter(getSupportFragmentManager(), mInverterDevice);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Page 0 selects the app button, and any other page selects the setting
                    // button.
                    if (position == 0) {
                        mAppButton.setSelected(true);
                        mSettingButton.setSelected(false);
                    } else {
                        mAppButton.setSelected(false);
                        mSettingButton.setSelected(true);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
           mViewPager.setAdapter(mFragmentAdapter);
        }
    }

    @OnClick(R.id.app_button)
    public void showAppOperatorFragment(){
        mAppButton.setSelected(true);
        mSettingButton.setSelected(false);
        // Selecting page 0 also fires onPageSelected, which sets the same button states again.
        mViewPager.setCurrentItem(0);
    }

    @OnClick(R.id.setting_button)
    public void showSettingFragment(){
        mAppButton.setSelected(false);
        mSettingButton.setSelected(true);
        mViewPager.setCurrentItem(1);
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
