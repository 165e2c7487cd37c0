/*
 * Shows three yield figures and a bar chart for an inverter without display, all read through the
 * host Connecter's command queue. readAll queues the three figure reads and then calls readChart,
 * which queues one read per record address and lists each address in mPendingChart. The shared
 * receiver routes each reply by the address of the command that was sent, either to the figure
 * labels or to onChartRecord. Once every chart address has answered or timed out, the records
 * become chart options. These are handed to a local HTML page through the web-view bridge, or held
 * until that page has loaded.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.smart_link.ui.inv.chart.fragment.no_screen.InvChartViewModel;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.util.InverterUpgrade;
import com.dordatia.operator.util.lin_kit.LinKitDataHandleDelegate;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;
import com.dordatia.operator.webview.WVJBWebView;
import com.dordatia.operator.webview.WVJBWebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Yield of an inverter without display, read over the LinKIT: current power, today's and total
 * yield (registers 29, 24 and 22 of the inverter's protocol) and the day / month / year chart,
 * whose records are read one register at a time with function 0x42 (day 0x2B48.., 24 hours; month
 * 11114.., 31 days; year 11154.., 12 months). Pull to refresh reads all again.
 */
public class LcdlessChartFragment extends BaseSupportFragment {

    /**
     * Tab ids held in mChartType; readChart treats any other value as DAY.
     */
    private static final int DAY = 1;
    private static final int MONTH = 2;
    private static final int YEAR = 3;

    /**
     * First address and record count per chart, read one address at a time. DAY covers 0x2B48
     * (11080) to 11103, MONTH 11114 to 11144, and YEAR 11154 to 11165.
     */
    private static final int DAY_START = 0x2B48;
    private static final int DAY_COUNT = 24;
    private static final int MONTH_START = 11114;
    private static final int MONTH_COUNT = 31;
    private static final int YEAR_START = 11154;
    private static final int YEAR_COUNT = 12;

    private static final int CURRENT_ADDR = 29;
    private static final int TODAY_ADDR = 24;
    private static final int TOTAL_ADDR = 22;

    StatusViewKitkat mStatusView;
    MyToolBar mToolbar;
    View mShadowView;
    LinearLayout mToolbarTopLayout;
    MyTextView mTvCurrent;
    MyTextView mTvToday;
    MyTextView mTvTotal;
    WVJBWebView mSelfWebView;
    HorizontalScrollView mScrollView;
    MyTextView mTvDay;
    MyTextView mTvMonth;
    MyTextView mTvYear;
    MyTextView mTodayUnitTv;
    MyTextView mTotalUnitTv;
    MyTextView mCurrentUnitTv;
    SwipeRefreshLayout swipeRefresh;

    private Unbinder unbinder;
    private final LinKitDataHandleDelegate dataHandle = new LinKitDataHandleDelegate();

    /**
     * The tab on show: readChart picks its addresses from it, and buildChart picks which time
     * field of each record becomes the x value.
     */
    private int mChartType = DAY;
    /** Chart addresses still waiting for their reply. */
    private final List<Integer> mPendingChart = new ArrayList<>();
    /** Records read for the chart being built, in read order. */
    private final List<InvChartViewModel.ChartRecord> mRecords = new ArrayList<>();
    /**
     * Set once chart.html has finished loading and initCharts has been sent; drawChart sends
     * nothing to the page before that.
     */
    private boolean mPageReady = false;
    /**
     * The latest options built before the page was ready. Each newer chart replaces them, and they
     * are sent once onPageFinished runs.
     */
    private JSONObject mPendingOptions;

    public static LcdlessChartFragment newInstance() {
        return new LcdlessChartFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lcdless_chart, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar.setCenterIcon(getString(R.string.chart));
        mToolbar.setLeftText(getString(R.string.common_back));
        mToolbar.getTvLeftIcon().setOnClickListener(v -> pop());
        mCurrentUnitTv.setText(getString(R.string.lcd_current) + "(kW)");
        mTodayUnitTv.setText(getString(R.string.lcd_today) + "(kWh)");
        mTotalUnitTv.setText(getString(R.string.common_total_power_generation) + "(kWh)");
        mTvDay.setOnClickListener(v -> selectChart(DAY));
        mTvMonth.setOnClickListener(v -> selectChart(MONTH));
        mTvYear.setOnClickListener(v -> selectChart(YEAR));
        // Pull to refresh re-reads the three figures and the chart of the current tab.
        swipeRefresh.setOnRefreshListener(this::readAll);
        // Colours the tabs for the starting DAY tab.
        showTabs();

        mSelfWebView.setWebViewClient(new WVJBWebViewClient(mSelfWebView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The page can finish after the fragment has left its activity or lost its views,
                // and nothing is sent then.
                if (getActivity() == null || mSelfWebView == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    float density = getResources().getDisplayMetrics().density;
                    // The height is passed in dp: a web view measured at 600 px on a density-2
                    // screen sends 300.
                    json.put("height", (int) (mSelfWebView.getMeasuredHeight() / density));
                    json.put("locale", CommonUtil.languageIsChinese() ? "ZH" : "EN");
                } catch (JSONException ignore) {
                }
                // initCharts is sent first and mPageReady is set after it, so updateOptions never
                // reaches the page before its charts exist. Options buffered in the meantime are
                // flushed right after.
                mSelfWebView.callHandler("initCharts", json);
                mPageReady = true;
                if (mPendingOptions != null) {
                    drawChart(mPendingOptions);
                }
            }
        });
        mSelfWebView.loadUrl("file:///android_asset/chart.html");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view loads the page again, so drawing waits for that new onPageFinished.
        mPageReady = false;
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    private Connecter getMainActivity() {
        return _mActivity instanceof Connecter ? (Connecter) _mActivity : null;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Connecter connecter = getMainActivity();
        if (connecter != null) {
            // Replies are routed to this screen only while it is visible. When it is hidden, the
            // listener is removed and the queue cleared, so its queued reads are dropped.
            connecter.addReceiveListener(mReceiver);
        }
        readAll();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Connecter connecter = getMainActivity();
        if (connecter != null) {
            connecter.removeReceiveListener(mReceiver);
            connecter.clearCommndQueue();
        }
    }

    private void selectChart(int type) {
        // Tapping the tab already being read is ignored. The same tab tapped after its read
        // finished reads it again. Any switch drops the queued commands, figure reads included,
        // before the chart is read.
        if (type == mChartType && !mPendingChart.isEmpty()) {
            return;
        }
        mChartType = type;
        showTabs();
        Connecter connecter = getMainActivity();
        if (connecter != null) {
            connecter.clearCommndQueue();
        }
        readChart();
    }

    private void showTabs() {
        int on = ContextCompat.getColor(onContext(), R.color.green);
        int off = ContextCompat.getColor(onContext(), R.color.grey);
        mTvDay.setTextColor(mChartType == DAY ? on : off);
        mTvMonth.setTextColor(mChartType == MONTH ? on : off);
        mTvYear.setTextColor(mChartType == YEAR ? on : off);
    }

    private HashMap<Integer, RegisterBean> getRegisterMap() {
        String protocolNumber = ModbusAnalysis.getInstance().getProtocolNumber();
        // With no protocol number there is no map; readAll then skips the figures and the receiver
        // ignores non-chart replies.
        if (protocolNumber == null) {
            return null;
        }
        return ProtocolRepository.INSTANCE.getRegisterMap(protocolNumber);
    }

    /** The three figures, then the chart of the chosen tab. */
    private void readAll() {
        Connecter connecter = getMainActivity();
        // Without a live link, the spinner is stopped and nothing is queued.
        if (connecter == null || !connecter.isConnected()) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        // Earlier reads are dropped before the new pass is queued.
        connecter.clearCommndQueue();
        swipeRefresh.setRefreshing(true);
        HashMap<Integer, RegisterBean> registerMap = getRegisterMap();
        if (registerMap != null) {
            for (int address : new int[]{CURRENT_ADDR, TODAY_ADDR, TOTAL_ADDR}) {
                RegisterBean bean = registerMap.get(address);
                // A register missing from this protocol's map is skipped; the other figures and
                // the chart are still read.
                if (bean == null) {
                    continue;
                }
                LinkitCommand command = new LinkitCommand();
                // The figures use the register's own multiple-read function, with its size as the
                // count.
                command.setBody(ModbusProtocol.getInputModbusCommand(bean.getReadMultiple(),
                        InverterUpgrade.int2CharacterList(bean.getStartAddr(), 2), bean.getSize()));
                command.setTimeOut(4000);
                command.setRetryTimes(1);
                connecter.sendCommand(command);
            }
        }
        readChart();
    }

    private void readChart() {
        Connecter connecter = getMainActivity();
        // Pending addresses and records are reset before the link check. Replies to an earlier
        // pass that arrive later therefore no longer count as chart records.
        mPendingChart.clear();
        mRecords.clear();
        if (connecter == null || !connecter.isConnected()) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        int start;
        int count;
        switch (mChartType) {
            case MONTH:
                start = MONTH_START;
                count = MONTH_COUNT;
                break;
            case YEAR:
                start = YEAR_START;
                count = YEAR_COUNT;
                break;
            case DAY:
            default:
                start = DAY_START;
                count = DAY_COUNT;
                break;
        }
        swipeRefresh.setRefreshing(true);
        for (int address = start; address < start + count; address++) {
            // Each address is listed before its command is queued, so its reply or timeout is
            // recognised as a chart record.
            mPendingChart.add(address);
            LinkitCommand command = new LinkitCommand();
            // One register per command: the 24 records of the DAY tab mean 24 queued commands.
            command.setBody(ModbusProtocol.getChartCommand(address, 1));
            command.setTimeOut(4000);
            command.setRetryTimes(1);
            connecter.sendCommand(command);
        }
    }

    private final TcpReceiveInterface mReceiver = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(byte[] lastSendCommand, byte[] retData) {
            // A reply is matched by the address of the command it answers, not by its own content.
            Integer address = dataHandle.getSendCmdAddress(lastSendCommand);
            // Replies that arrive after the fragment has left its activity are dropped.
            if (address == null || !isAdded()) {
                return;
            }
            // Chart addresses are checked first. They lie far above the figure addresses 22, 24
            // and 29, so the two kinds never clash.
            if (mPendingChart.contains(address)) {
                onChartRecord(address, dataHandle.getStrDataContent(retData));
                return;
            }
            HashMap<Integer, RegisterBean> registerMap = getRegisterMap();
            RegisterBean bean = registerMap == null ? null : registerMap.get(address);
            if (bean == null) {
                return;
            }
            // the reply holds bean.getSize() registers from the address: keep each in its register
            dataHandle.cacheRegisterData(ModbusAnalysis.getInstance().getProtocolNumber(), address, retData);
            // Any other known address is cached but changes no label.
            switch (address) {
                case CURRENT_ADDR:
                    showValue(mTvCurrent, mCurrentUnitTv, getString(R.string.lcd_current), bean);
                    break;
                case TODAY_ADDR:
                    showValue(mTvToday, mTodayUnitTv, getString(R.string.lcd_today), bean);
                    break;
                case TOTAL_ADDR:
                    showValue(mTvTotal, mTotalUnitTv, getString(R.string.common_total_power_generation), bean);
                    break;
            }
        }

        @Override
        public void receiveAgent(byte[] lastSendCommand, byte[] retData) {
        }

        @Override
        public void commandTimeOut(byte[] lastSendCommand, String errStr) {
            Connecter connecter = getMainActivity();
            if (connecter != null) {
                // The order is: pop the dead command, close its chart record as missing, then
                // restart sending. A chart whose last record times out is therefore still drawn
                // from the others.
                connecter.popCommand();
            }
            Integer address = dataHandle.getSendCmdAddress(lastSendCommand);
            if (address != null && mPendingChart.contains(address)) {
                // A record that does not answer is left out of the chart.
                onChartRecord(address, null);
            }
            if (connecter != null) {
                connecter.startSendCommand();
            }
        }
    };

    private void showValue(MyTextView valueTv, MyTextView unitTv, String name, RegisterBean bean) {
        // A null label means the views are no longer bound, and the reply then changes nothing.
        if (valueTv == null) {
            return;
        }
        valueTv.setText(bean.getValue());
        String units = bean.getUnits();
        // A blank unit, or one containing N/A, keeps the default label set in onViewCreated, such
        // as kWh for today's yield.
        if (units != null && !units.trim().isEmpty() && !units.contains("N/A")) {
            unitTv.setText(name + "(" + units + ")");
        }
    }

    /** Keeps a record of the chart (the reply ":" id fc len + 24 characters + LRC). */
    private void onChartRecord(int address, String content) {
        // The address is removed whatever the reply holds, so bad or missing records still let the
        // chart finish.
        mPendingChart.remove(Integer.valueOf(address));
        if (content != null && content.length() >= 9) {
            int length = 0;
            try {
                // Characters 5 and 6 hold the data length in bytes as hex. Text that is not hex
                // leaves the length at 0, and the record is dropped.
                length = Integer.parseInt(content.substring(5, 7), 16);
            } catch (NumberFormatException ignore) {
            }
            // The data runs two hex characters per byte from character 7. A length of 0x0C means
            // 24 characters, 7 to 31, so the content needs at least 31 characters.
            if (length > 0 && content.length() >= 7 + length * 2) {
                InvChartViewModel.ChartRecord record =
                        InvChartViewModel.ChartRecord.Companion.Create(content.substring(7, 7 + length * 2));
                // A record that Create rejects is left out of the chart.
                if (record != null) {
                    mRecords.add(record);
                }
            }
        }
        // The spinner stops and the chart is drawn only once the last pending address is settled;
        // figure replies do not count toward this.
        if (mPendingChart.isEmpty()) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            drawChart(buildChart());
        }
    }

    /** The chart options: one bar series of [time ms, value] points. */
    private JSONObject buildChart() {
        // JSONException is ignored, so a failure partway returns whatever options were added up to
        // that point.
        JSONObject json = new JSONObject();
        try {
            json.put("yAxis", new JSONArray().put(new JSONObject().put("type", "value")));
            json.put("tooltip", new JSONObject().put("trigger", "axis")
                    .put("axisPointer", new JSONObject().put("type", "cross")));
            json.put("legend", new JSONObject().put("data", new JSONArray().put("")).put("top", "3%"));
            json.put("dataZoom", new JSONArray()
                    .put(new JSONObject().put("show", true).put("type", "slider"))
                    .put(new JSONObject().put("type", "inside")));
            JSONArray data = new JSONArray();
            for (InvChartViewModel.ChartRecord record : mRecords) {
                Long time;
                try {
                    // The x value is the month, day or hour of the record, depending on the tab. A
                    // record whose getter throws or returns null is left out; the others keep
                    // their read order.
                    time = mChartType == YEAR ? record.getMonth()
                            : mChartType == MONTH ? record.getDay() : record.getHour();
                } catch (RuntimeException e) {
                    time = null;
                }
                if (time != null) {
                    data.put(new JSONArray().put(time.longValue()).put(record.getValue()));
                }
            }
            json.put("xAxis", new JSONObject().put("type", "time").put("data", new JSONArray()).put("name", ""));
            json.put("series", new JSONArray().put(new JSONObject()
                    .put("name", "")
                    .put("type", "bar")
                    .put("barGap", 0)
                    .put("data", data)));
        } catch (JSONException ignore) {
        }
        return json;
    }

    private void drawChart(JSONObject options) {
        // Before the page is ready, the options are kept in mPendingOptions, replacing older ones,
        // and onPageFinished sends them later.
        if (!mPageReady || mSelfWebView == null) {
            mPendingOptions = options;
            return;
        }
        // Cleared before sending, so a later onPageFinished does not send the same options again.
        mPendingOptions = null;
        mSelfWebView.callHandler("updateOptions", options);
    }
}
