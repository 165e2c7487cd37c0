/*
 * Mirrors NewConfigFlexGatewayView for G2 gateways, with three differences: sendScanCommand also
 * carries a send state, onSendCommmand reports a scan flag with a Modbus ID, and onCheckStatus
 * flags the last status. There is no onNextFail here.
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
 * Commissioning of a G2 Flex gateway (NewGTwoConfigFlexGatewayFragment).
 */
public interface NewGTwoConfigFlexGatewayView extends MvpView {
    void onContentList(ArrayList<NewConfigFlexGatewayIndexBean> list);
    void onScan(boolean isScan);
    void getCurrentModbusId(boolean isScan, int modbusId);
    /**
     * The extra boolean sendState travels with the same Integer-keyed RegisterBean map the G3
     * version uses.
     */
    void sendScanCommand(boolean sendState, HashMap<Integer, RegisterBean> registerMap);
    void onSendCommmand(boolean isScan, int modbusId);
    /**
     * The result text is tied to the Integer Modbus ID it belongs to.
     */
    void onAddScanData(Integer modbusId, String result);
    void onAddScanBean(NewConfigFlexGatewayIndexBean bean);
    /** isEnd: the last status of a test. */
    void onCheckStatus(LinkStatusBean bean, boolean isEnd);
    void onTestSuccess(ArrayList<NewConfigFlexGatewayIndexBean> list);
    void onCheckScanList(ArrayList<ScanDaisyChainBean> scanList);
    void onScanDone();
    void onEditHandleLog(SendHandleLogBean bean);
    void onLinkitQuit();
    /**
     * The boolean chooses what to do with the given listener.
     */
    void onClearTCP(boolean isRemove, TcpReceiveInterface listener);
    void onAddCommand(String command, String commandKey);
    void onNextSuccess();
    void onContentConnectStatus(String connectStatus);
    void onNotModbusId();
}
