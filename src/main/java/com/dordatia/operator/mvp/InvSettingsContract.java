/*
 * Connects the inverter settings screen with its presenter. The presenter loads a device's Modbus
 * groups for the spinner, reads one group's register values into a map for setValues, and writes
 * one register value back. pullRefresh is passed through so that showWaitInfo can treat a
 * pull-to-refresh differently from a normal load.
 */
package com.dordatia.operator.mvp;

import com.dordatia.operator.bean.ModelBean;
import com.dordatia.operator.httpservice.postParam.SiteModelsPost;

import java.util.HashMap;
import java.util.List;

/**
 * Inverter settings through the cloud's Modbus groups.
 */
public interface InvSettingsContract {
    interface View {
        void showWaitInfo(boolean show, boolean pullRefresh);

        void setSpinner(List<ModelBean> modelBeans);

        void setRefreshData(ModelBean modelBean);

        void refreshvalues(String groupId);

        void setValues(HashMap<String, String> values);

        void showMsg(String msg);
    }

    interface Presenter {
        void start();

        void getDeviceModbusGroupBySite(String deviceId, SiteModelsPost modelIds);

        /**
         * The register range is given as a start address and a count, both as strings;
         * functionType is an Integer and so may be null.
         */
        void getGroupValues(String siteId, String groupId, String registerType, Integer functionType,
                            String startAddress, String count, boolean pullRefresh);

        void sendGroupRegValues(String siteId, String groupId, String deviceSn, String registType,
                                String registAddress, String registValue);
    }
}
