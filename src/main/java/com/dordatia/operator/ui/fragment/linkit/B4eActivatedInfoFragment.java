/*
 * Shows a gateway's live status page. When the page becomes visible it registers
 * mReceiveDataListener with the host activity and queues a status request. The reply (agent
 * command type 21) is decoded as UTF-8, cut at its last CRLF and handed to parseB4eInfo, which
 * fills the upload times, connection statuses, server URL and inverter list. The Modbus range
 * comes from Analysis configuration rather than the reply, and is computed once per view in
 * initViews. The listener is removed when the page is hidden, so replies only reach this page's
 * views while it is shown.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.adapter.ActivatedInverterInfoAdapter;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.linkitanalysis.Analysis;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gateway activated information.
 */

public class B4eActivatedInfoFragment extends BaseSupportFragment {
    private static final String TAG = "B4eActivatedInfoFragment";
    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String SITE_NAME = "siteName";
    private static final String GATEWAY_NAME = "gatewayName";
    /**
     * Read from the arguments that newInstance sets; shown in the toolbar title and the site name line.
     */
    private String mSiteName;
    /**
     * Read from the same arguments; used as the toolbar's center text.
     */
    private String mGatewayName;
    private Unbinder unBinder;
    /**
     * Built from the first reply that carries inverter ranges after a view is created, and cleared
     * in onDestroyView.
     */
    private ActivatedInverterInfoAdapter mAdapter;

    @BindView(R.id.suns_status_tv)
    MyTextView mSunsStatusTv;
    @BindView(R.id.view_status)
    StatusViewKitkat mViewStatus;
    @BindView(R.id.suns_last_upload_time_tv)
    MyTextView mSunsLastUploadTimeTv;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(R.id.mqtt_last_upload_time_tv)
    MyTextView mMqttLastUploadTimeTv;
    @BindView(R.id.mqtt_status_tv)
    MyTextView mMqttStatusTv;
    @BindView(R.id.site_name_tv)
    MyTextView mSiteNameTv;
    @BindView(R.id.suns_url_tv)
    MyTextView mSunsUrlTv;
    @BindView(R.id.modbus_range_tv)
    MyTextView mModbusRangeTv;
    @BindView(R.id.inverter_list_view)
    ListView mInverterListView;

    /**
     * Puts the names in the arguments Bundle, so a recreated instance has them too.
     */
    public static B4eActivatedInfoFragment newInstance(String siteName, String gatewayName) {
        B4eActivatedInfoFragment fragment = new B4eActivatedInfoFragment();
        Bundle args = new Bundle();
        args.putString(SITE_NAME, siteName);
        args.putString(GATEWAY_NAME, gatewayName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_b4e_activated_info, container, false);
        unBinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Nulls every bound view. Any later view access in this fragment must happen before this
        // point. The adapter goes with its list view, so a new view gets a new one.
        unBinder.unbind();
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both names are read before initToolbar, which needs mGatewayName.
        mSiteName = getArguments().getString(SITE_NAME);
        mGatewayName = getArguments().getString(GATEWAY_NAME);
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        mToolbar.setLeftText(getString(R.string.common_back));
        mToolbar.setTvCenter(mGatewayName);
        mToolbar.getTvLeftIcon().setOnClickListener(v -> pop());
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (getMainActivity() != null) {
            getMainActivity().removeReceiveListener(mReceiveDataListener);
        }
    }

    @Override
    public void onSupportVisible() {
        // Each time the page becomes visible, a fresh status request is sent; its reply reaches
        // parseB4eInfo through the listener added just above.
        super.onSupportVisible();
        if (getMainActivity() != null) {
            getMainActivity().addReceiveListener(mReceiveDataListener);
        }
        sendGetB4EStatus();
    }

    private void initViews() {
        String range = getModbusRange();
        // An empty range, meaning no dp names or a first name of "none", is shown as the none
        // string.
        range = TextUtils.isEmpty(range) ? getString(R.string.none) : range;
        mModbusRangeTv.setText("Modbus Range: " + range);
    }


    /**
     * Expects CRLF-separated lines: 0 is the MQTT upload time, 1 the MQTT status, 2 the suns
     * upload time, 3 the suns status, 4 the inverter ID ranges, and 5 onward one line per
     * inverter. A reply with fewer than four lines changes nothing.
     */
    private void parseB4eInfo(String status) {
        if (TextUtils.isEmpty(status)) {
            return;
        }
        String[] data = status.split("\r\n");
        if (4 > data.length) {
            return;
        }

        // Every field after the first '_' is joined, each followed by a space, so a time that
        // contains '_' keeps all its parts; a line with no '_' shows the none string.
        String[] data0 = data[0].split("_");  //mqtt
        String mqttLastUploadTime = "";
        if (2 <= data0.length) {
            for (int i = 1; i < data0.length; i++) {
                mqttLastUploadTime += data0[i] + " ";
            }
            mqttLastUploadTime.trim();
        } else {
            mqttLastUploadTime = getString(R.string.none);
        }
        // Case-insensitive check: any text containing "notime" is replaced.
        if (mqttLastUploadTime.toLowerCase().contains("NoTime".toLowerCase())) {
            mqttLastUploadTime = "Not uploaded";
        }
        mMqttLastUploadTimeTv.setText("Last Upload: " + mqttLastUploadTime);

        try {
            // The status is the second '_' field; a line without '_' throws, and the catch leaves
            // the previous text on screen.
            String mqttStatus = data[1].split("_")[1];
            mMqttStatusTv.setText("Server Connection: " + mqttStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mSiteNameTv.setText("Site Name: " + mSiteName);

        String[] data3 = data[2].split("_");  //suns
        String sunsLastUploadTime = "";
        if (2 <= data3.length) {
            for (int i = 1; i < data3.length; i++) {
                sunsLastUploadTime += data3[i] + " ";
            }
            sunsLastUploadTime.trim();
        } else {
            sunsLastUploadTime = getString(R.string.none);
        }

        if (sunsLastUploadTime.toLowerCase().contains("NoTime".toLowerCase())) {
            sunsLastUploadTime = "Not uploaded";
        }
        mSunsLastUploadTimeTv.setText("Last Upload: " + sunsLastUploadTime);


        try {
            String sunsStatus = data[3].split("_")[1];
            mSunsStatusTv.setText("HTTPS Server: " + sunsStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String siteURL = (String) Analysis.getInstance().getKeyValues("suns0", "url");
        mSunsUrlTv.setText("Server URL: " + siteURL);

        if (4 < data.length) {
            List<ActivatedInverterInfoAdapter.InverterInfo> inverterInfos = new ArrayList<>();
            String[] inverters = data[4].split("_");
            int maxInverters = data.length - 5;
            if (1 < inverters.length) {
                for (int i = 1; i < inverters.length; i++) {
                    try {
                        // Each field after the first is "start,end"; a malformed field is skipped
                        // by the catch, and the other ranges still count.
                        String[] ids = inverters[i].split(",");
                        int startID = Integer.valueOf(ids[0]);
                        int endID = Integer.valueOf(ids[1]);
                        for (int j = startID; j <= endID && inverterInfos.size() < maxInverters; j++) {
                            ActivatedInverterInfoAdapter.InverterInfo info = new ActivatedInverterInfoAdapter.InverterInfo();
                            info.setId(String.valueOf(j));
                            inverterInfos.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                int l = inverterInfos.size();
                // Inverter j takes line j+5: its third and fourth '_' fields become voltage and
                // current. Lines with fewer than four fields leave that item's values unset.
                for (int j = 0; j < l && j + 5 < data.length; j++) {
                    String str = data[j + 5];
                    String[] inverter = str.split("_");
                    if (4 <= inverter.length) {
                        inverterInfos.get(j).setVoltage(inverter[2]);
                        inverterInfos.get(j).setCurrent(inverter[3]);
                    }
                }

                refreshInverterInfos(inverterInfos);
            }
        }
    }

    private void refreshInverterInfos(List<ActivatedInverterInfoAdapter.InverterInfo> infos) {
        if (null == infos) {
            return;
        }

        // The adapter is created once per view. Later replies pass their new list to the existing
        // adapter.
        if (null == mAdapter) {
            mAdapter = new ActivatedInverterInfoAdapter(_mActivity, infos);
            mInverterListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged(infos);
        }
    }

    /**
     * Looks at every dp name under "ser0" that supports List, and returns the smallest start and
     * the largest end among their List entries as "start~end". One token is a single register, two
     * numbers are a range, a number followed by a non-number is a single register, and three
     * tokens use the first two. Example: the entries "10 20" and "5" give "5~20".
     */
    private String getModbusRange() {
        List<String> dpNames = (List<String>) Analysis.getInstance().getKeyValues("ser0", "dp");
        if (0 == dpNames.size() || "none".equals(dpNames.get(0))) {
            return "";
        }

        int startRange = 0;
        int endRange = 0;
        for (int k = 0; k < dpNames.size(); k++) {
            String name = dpNames.get(k);
            if (Analysis.getInstance().supportListAttr(name)) {
                List<String> lists = (List<String>) Analysis.getInstance().getKeyValues(name, "List");
                for (int i = 0; i < lists.size(); i++) {
                    String list = lists.get(i);
                    String[] range = list.split(" ");
                    // A string made only of spaces splits into no tokens and is skipped.
                    if (0 == range.length) {
                        continue;
                    }

                    int start = 0;
                    int end = 0;
                    if (1 == range.length) {
                        start = Integer.valueOf(range[0]);
                        end = Integer.valueOf(range[0]);
                    } else if (2 == range.length) {
                        start = Integer.valueOf(range[0]);
                        boolean allNumber;
                        try {
                            Integer.parseInt(range[1]);
                            allNumber = true;
                        } catch (Exception e) {
                            allNumber = false;
                        }
                        if (allNumber) {
                            end = Integer.valueOf(range[1]);
                        } else {
                            end = Integer.valueOf(range[0]);
                        }
                    } else if (3 == range.length) {
                        start = Integer.valueOf(range[0]);
                        end = Integer.valueOf(range[1]);
                    }

                    // 0 serves as "not yet set" for both bounds, so the first entry always sets
                    // them.
                    if (0 == startRange || start < startRange) {
                        startRange = start;
                    }

                    if (0 == endRange || end > endRange) {
                        endRange = end;
                    }
                }
            }
        }


        return startRange + "~" + endRange;
    }

    /**
     * Returns null when the host activity is not a Connecter; the visibility callbacks check for
     * this before using it.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        }

        return null;
    }

    /**
     * Registered only while the page is visible.
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void receiveAgent(byte[] header, byte[] body) {
            int commandType = LinKitProtocol.getAgentCommandType(header);

            // 21: B4E status command
            if (21 == commandType) {
                byte[] content = LinKitProtocol.getDataContent(body);
                try {
                    // Trimming first removes a trailing CRLF, so the cut below drops the final
                    // line. Example: "a\r\nb\r\nc\r\n" trims to "a\r\nb\r\nc" and is cut to
                    // "a\r\nb".
                    String result = new String(content, "utf-8").trim();
                    // Drops everything from the last CRLF onward. A trimmed reply without a CRLF
                    // is kept whole.
                    if (result.lastIndexOf("\r\n") != -1) {
                        result = result.substring(0, result.lastIndexOf("\r\n"));
                    }
                    parseB4eInfo(result);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void receiveModbus(byte[] header, byte[] body) {

        }

        @Override
        public void commandTimeOut(byte[] header, String message) {
            int commandType = LinKitProtocol.getAgentCommandType(header);
            // When the status request times out, it is popped and sending restarts.
            if (21 == commandType) {
                getMainActivity().popCommand();
                getMainActivity().startSendCommand();
            }
        }
    };

    private void sendGetB4EStatus() {
        // Clears the activity's command queue before queuing the status request, which has a retry
        // count of 1.
        getMainActivity().clearCommndQueue();
        LinkitCommand command = new LinkitCommand();
        command.setRetryTimes(1);
        command.setBody(LinKitProtocol.getB4eStatusCommand());
        getMainActivity().sendCommand(command);
    }
}
