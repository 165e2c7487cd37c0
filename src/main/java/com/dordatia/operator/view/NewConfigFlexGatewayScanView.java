/*
 * Callbacks for the scan screen: the full row list, a single row to append, a reset row list, and
 * the ScanDaisyChainBean scan results.
 */
package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean;
import com.dordatia.operator.bean.ScanDaisyChainBean;
import java.util.ArrayList;

/**
 * In-page Modbus ID scan of a flex gateway.
 */
public interface NewConfigFlexGatewayScanView extends MvpView {
    void onContentList(ArrayList<NewConfigFlexGatewayIndexBean> list);
    void onAddScanData(NewConfigFlexGatewayIndexBean bean);
    void onClearScanList(ArrayList<NewConfigFlexGatewayIndexBean> list);
    void onCheckScanList(ArrayList<ScanDaisyChainBean> list);
}
