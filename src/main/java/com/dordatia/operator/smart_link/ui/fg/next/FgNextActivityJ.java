package com.dordatia.operator.smart_link.ui.fg.next;

import android.os.Bundle;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.fragment.linkit.GatewayActiveFragment;

/**
 * FlexGateway "next" step on the older page: hosts the gateway activation (create gateway) page.
 * Back on its toolbar closes this activity.
 */
public class FgNextActivityJ extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkit_main);
        if (savedInstanceState == null) {
            loadRootFragment(R.id.fl_container, GatewayActiveFragment.newInstance());
        }
    }
}
