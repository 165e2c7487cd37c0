/*
 * Callbacks for commissioning a G3 Flex gateway: row lists, scan control and per-Modbus-ID
 * results, link status and test results, handle-log entries, step outcomes and TcpReceiveInterface
 * listener handling. Scan results come either as raw text keyed by Modbus ID or as a finished row
 * bean.
 */
package com.dordatia.operator.view;

import com.dordatia.operator.ui.fragment.linkit.TcpReceiveInterface;
import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.bean.LinkStatusBean;
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean;
import com.dordatia.operator.bean.ScanDaisyChainBean;
import com.dordatia.operator.bean.SendHandleLogBean;
import com.dordatia.operator.bean.protocol.RegisterBean;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Commissioning of a G3 Flex gateway (NewConfigFlexGatewayFragment).
 */
public interface NewConfigFlexGatewayView extends MvpView {
    void onContentList(ArrayList<NewConfigFlexGatewayIndexBean> list);
    void onScan(boolean isScan);
    /** isHaveModbusId false: none configured; modbusId -2: all scanned. */
    void getCurrentModbusId(boolean isHaveModbusId, int modbusId);
    /**
     * The read commands come as RegisterBean values keyed by an Integer.
     */
    void sendScanCommand(HashMap<Integer, RegisterBean> registerMap);
    /**
     * The result text is tied to the Integer Modbus ID it belongs to.
     */
    void onAddScanData(Integer modbusId, String result);
    void onAddScanBean(NewConfigFlexGatewayIndexBean bean);
    void onCheckStatus(LinkStatusBean bean);
    void onTestSuccess(ArrayList<NewConfigFlexGatewayIndexBean> list);
    void onCheckScanList(ArrayList<ScanDaisyChainBean> scanList);
    void onScanDone();
    void onEditHandleLog(SendHandleLogBean bean);
    void onNextSuccess();
    /**
     * Paired with onNextSuccess; the G2 interface has only the success callback.
     */
    void onNextFail();
    void onLinkitQuit();
    /**
     * The boolean chooses what to do with the given listener.
     */
    void onClearTCP(boolean isRemove, TcpReceiveInterface listener);
    void onAddCommand(String command, String commandKey);
    void onContentConnectStatus(String connectStatus);
    void onNotModbusId();
}
