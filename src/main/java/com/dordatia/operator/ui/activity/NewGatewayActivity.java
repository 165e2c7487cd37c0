/*
 * Hosts NewGatewayBySiteOwnerFragment as the root fragment and keeps the ToInstallModel passed in
 * the "installModel" extra. Fragments can read that model through getInstallModel.
 */
package com.dordatia.operator.ui.activity;

import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.model.ToInstallModel;
import com.dordatia.operator.ui.fragment.linkit.NewGatewayBySiteOwnerFragment;

public class NewGatewayActivity extends BaseActivity {

    Unbinder unbinder;

    private ToInstallModel mInstallModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkit_main);
        unbinder = ButterKnife.bind(this);
        loadRootFragment(R.id.fl_container, NewGatewayBySiteOwnerFragment.newInstance());
        // The model is read after the root fragment is queued, and it stays null when the extra is
        // absent.
        mInstallModel = (ToInstallModel) getIntent().getSerializableExtra("installModel");
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }

    public ToInstallModel getInstallModel() {
        return mInstallModel;
    }
}
