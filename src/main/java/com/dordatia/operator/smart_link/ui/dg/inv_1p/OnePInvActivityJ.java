package com.dordatia.operator.smart_link.ui.dg.inv_1p;

import android.os.Bundle;

import com.dordatia.operator.R;
import com.dordatia.operator.mvp.dongle_gateway.inverter_setting.DongleGatewayInverterSettingFragment;
import com.dordatia.operator.ui.activity.BaseActivity;

/**
 * Single-phase inverter behind a dongle gateway (gateway protocol type other than 517/530):
 * hosts the dongle-gateway inverter setting pages. Back on their toolbar closes this activity.
 */
public class OnePInvActivityJ extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkit_main);
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, DongleGatewayInverterSettingFragment.Companion.newInstance());
        }
    }
}
