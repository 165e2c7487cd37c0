/*
 * Shows a Wi-Fi gateway's status over the host activity's BLE link and sends it rename and reset
 * commands. When the screen becomes visible it adds receiveInterface to the host's BleConnecter
 * and requests the status info. The reply is parsed into the BleAnalysis singleton, which
 * ConfigRouteFragment also reads, and then showStatus updates the views on the UI thread. Rename
 * and reset go through sendGatewayCommand, which shows a loading tip, and their replies reach
 * onCommandDone, which requests the status again. The listener is removed when the screen becomes
 * invisible, so replies that arrive while it is hidden are not handled here.
 */
package com.dordatia.operator.ui.fragment.ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.ble.BleCommand;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.mvp.data.BleConnecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.EditDialog;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.bleanalysis.BleAnalysis;
import com.dordatia.operator.util.bleanalysis.BleProtocol;
import com.dordatia.operator.util.bleutils.BleReceiveInterface;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kotlin.Unit;

/**
 * Home of a Wi-Fi gateway reached over BLE: reads the gateway's status info when shown (name,
 * cloud link, Modbus frame format), renames or resets the gateway and leads to the quick check,
 * the router configuration and the inverter settings.
 */
public class WifiGatewayFragment extends BaseSupportFragment {

    /**
     * Modbus frame format of the gateway from its status info ("modSf"): 0 Modbus ASCII, 1 RTU.
     * Read by the BLE register reads.
     */
    public static int MOD_SF = 0;

    /** Gateway commands of this screen: rename the BLE name ({"setBleName":{"name":..}}), factory reset. */
    private static final byte TYPE_SET_BLE_NAME = 0x0A;
    private static final byte TYPE_FACTORY_RESET = 0x0E;

    /**
     * Argument keys written by newInstance; only NAME is read back, by getName.
     */
    private static final String NAME = "NAME";
    private static final String MAC = "MAC";

    /**
     * Views bound by ButterKnife in onCreateView and released in onDestroyView. The BLE callbacks
     * check mWifiStatusDes for null because a reply can arrive after the view is gone.
     */
    LinearLayout mChangeBleName;
    LinearLayout mWifiStatus;
    LinearLayout mInverterSettings;
    LinearLayout mAdvancedSettings;
    ImageView mWifiStatusIcon;
    MyToolBar myToolBar;
    MyTextView mWifiStatusDes;
    LinearLayout mReset;
    TextView cellularStatusTv;
    LinearLayout connectionModeLl;
    TextView modeValueTv;
    View wifiLine;

    private Unbinder unbinder;

    /**
     * Keeping the name and MAC in the arguments lets them survive the fragment being recreated.
     */
    public static WifiGatewayFragment newInstance(String name, String mac) {
        WifiGatewayFragment fragment = new WifiGatewayFragment();
        Bundle args = new Bundle();
        args.putString(NAME, name);
        args.putString(MAC, mac);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns an empty string when the fragment has no arguments or no NAME entry, so callers
     * never get null.
     */
    private String getName() {
        return getArguments() == null ? "" : getArguments().getString(NAME, "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_gateway, container, false);
        // Binding must happen before the toolbar and modeValueTv are used below, or those fields
        // are still null.
        unbinder = ButterKnife.bind(this, view);
        myToolBar.setCenterIcon(getName());
        myToolBar.setLeftText(getString(R.string.common_back));
        myToolBar.getTvLeftIcon().setOnClickListener(v -> _mActivity.onBackPressed());
        modeValueTv.setText("BLE");
        return view;
    }

    @Override
    public void onDestroyView() {
        // The null check and reset mean a second onDestroyView does not unbind again.
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    private BleConnecter getMainActivity() {
        return _mActivity instanceof BleConnecter ? (BleConnecter) _mActivity : null;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // If the host is not a BleConnecter, nothing is registered and no status request is sent.
        BleConnecter connecter = getMainActivity();
        if (connecter == null) {
            return;
        }
        // The listener is added before the request goes out, so the reply cannot arrive before
        // anything is listening.
        connecter.addReceiveListener(receiveInterface);
        connecter.sendCommand(new BleCommand(BleProtocol.getGatewayStatusInfo(), getUuid()));
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        BleConnecter connecter = getMainActivity();
        if (connecter != null) {
            connecter.removeReceiveListener(receiveInterface);
        }
    }

    private final BleReceiveInterface receiveInterface = new BleReceiveInterface() {
        @Override
        public void receiveFromBle(byte[] command, byte[] receive) {
            // Replies are routed by the type byte of the command that was sent, not of the reply.
            byte type = BleProtocol.getDataType(command);
            if (type == TYPE_SET_BLE_NAME || type == TYPE_FACTORY_RESET) {
                byte[] content = BleProtocol.getDataContent(receive);
                // Success needs all three checks: the reply has the same type as the command, it
                // has content, and that content is a success response. For example, a 0x0A rename
                // answered by a 0x0A packet with a success body gives true.
                boolean success = BleProtocol.getDataType(receive) == type && content != null
                        && BleProtocol.isSuccessResponse(new String(content, StandardCharsets.UTF_8));
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> onCommandDone(type, success));
                }
                return;
            }
            // The status reply is recognised by comparing the whole sent command with a freshly
            // built status request. Any other command is ignored.
            if (!Arrays.equals(command, BleProtocol.getGatewayStatusInfo())) {
                return;
            }
            byte[] statusContent = BleProtocol.getDataContent(receive);
            if (statusContent == null) {
                return;
            }
            String string = new String(statusContent, StandardCharsets.UTF_8);
            // The parsed result is kept in the BleAnalysis singleton, where showStatus, getSn and
            // ConfigRouteFragment read it.
            BleAnalysis.getInstance().analysisGatewayStatusInfo(string);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showStatus());
            }
        }

        @Override
        public void commandTimeOut(byte[] command, String tips) {
            byte type = BleProtocol.getDataType(command);
            // A rename or reset that times out clears the loading tip and shows a toast. Any other
            // timeout, including the status request, shows the timeout text in the status line.
            if (type == TYPE_SET_BLE_NAME || type == TYPE_FACTORY_RESET) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        cancelTips();
                        showToast(getString(R.string.command_timeout_warn));
                    });
                }
                return;
            }
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (mWifiStatusDes != null) {
                        mWifiStatusDes.setText(R.string.command_timeout_warn);
                    }
                });
            }
        }
    };

    private void showStatus() {
        // Returns when the view has been destroyed. mWifiStatusIcon and myToolBar are assumed to
        // be bound whenever mWifiStatusDes is.
        if (mWifiStatusDes == null) {
            return;
        }
        try {
            // MOD_SF is read from the raw status JSON. If the string does not parse, or modSf is
            // not a number, the value from the last successful read stays.
            JsonObject json = new JsonParser().parse(BleAnalysis.getInstance().getGatewayStatusInfoStr()).getAsJsonObject();
            if (json != null && json.has("modSf")) {
                MOD_SF = json.get("modSf").getAsInt();
            }
        } catch (RuntimeException ignore) {
            // keeps the last frame format
        }
        // Only an mqSta of 1 counts as online; every other value shows as offline with a gray dot.
        boolean online = BleAnalysis.getInstance().getGatewayStatusInfo().getMqSta() == 1;
        mWifiStatusDes.setText(online ? R.string.common_online : R.string.cm_gw_offline);
        mWifiStatusIcon.setImageResource(online ? R.drawable.dot_green : R.drawable.dot_gray);
        // A non-empty adv value replaces the toolbar title that was set from the arguments.
        String adv = BleAnalysis.getInstance().getGatewayStatusInfo().getAdv();
        if (adv != null && !adv.isEmpty()) {
            myToolBar.setCenterIcon(adv);
        }
    }

    private String getSn() {
        // Any RuntimeException while reading the status yields an empty serial, which is passed on
        // to the quick check.
        try {
            return BleAnalysis.getInstance().getGatewayStatusInfo().getSn();
        } catch (RuntimeException e) {
            return "";
        }
    }

    void quick_check() {
        start(BleQuickCheckFragment.getInstance(getName(), getSn()));
    }

    void inverterSetting() {
        start(InverterSettingFragment.newInstance());
    }

    /** Without the host's BLE link, or for actions the gateway has no command for. */
    private void notAvailable() {
        showToast(getString(R.string.ble_function_not_available));
    }

    void changeBleName() {
        BleConnecter connecter = getMainActivity();
        if (connecter == null) {
            notAvailable();
            return;
        }
        // The dialog hint is the current toolbar title, which may already be the name from the
        // gateway status.
        EditDialog dialog = new EditDialog(_mActivity);
        dialog.setTitle(getString(R.string.main_rename_wifi_dongle));
        dialog.setHint(myToolBar == null ? getName() : myToolBar.getTvCenter());
        dialog.setOnOkClickListener(new EditDialog.OkOnClickListener() {
            @Override
            public void onOkClick() {
                // The name is trimmed before the check, so a name of only spaces is rejected.
                String name = dialog.getNameEdit().getText().toString().trim();
                if (name.isEmpty()) {
                    showToast(getString(R.string.illegal_character));
                    return;
                }
                JsonObject setBleName = new JsonObject();
                setBleName.addProperty("name", name);
                JsonObject body = new JsonObject();
                body.add("setBleName", setBleName);
                // Builds {"setBleName":{"name":...}} and sends it as type 0x0A.
                sendGatewayCommand(connecter, TYPE_SET_BLE_NAME, body.toString());
            }

            @Override
            public void onCancelClick() {
            }
        });
        dialog.showMyDialog();
    }

    /** Sends a JSON gateway command through the host's queue; the reply comes to receiveInterface. */
    private void sendGatewayCommand(BleConnecter connecter, byte type, String json) {
        // The JSON is encoded as UTF-8 and wrapped in a protocol packet of the given type. The
        // loading tip stays up until onCommandDone or the timeout handler cancels it.
        byte[] command = BleProtocol.getCommandByContent(json.getBytes(StandardCharsets.UTF_8), type);
        showLoading(getString(R.string.saving));
        connecter.sendCommand(new BleCommand(command, getUuid()));
    }

    /** A rename or reset answered: the status is read again so the screen shows the new state. */
    private void onCommandDone(byte type, boolean success) {
        // The loading tip is cancelled first, whatever the outcome.
        cancelTips();
        if (!success) {
            showToast(getString(R.string.string_failed));
            return;
        }
        showToast(getString(type == TYPE_FACTORY_RESET ? R.string.common_reset_success : R.string.common_save_success));
        BleConnecter connecter = getMainActivity();
        if (connecter != null) {
            // Asking for the status again makes showStatus show the new name or the reset state.
            connecter.sendCommand(new BleCommand(BleProtocol.getGatewayStatusInfo(), getUuid()));
        }
    }

    void configRouter() {
        start(ConfigRouteFragment.newInstance());
    }

    /**
     * Advanced settings and the connection mode row both only show the "not available" toast.
     */
    void advanceSettings() {
        notAvailable();
    }

    /** Factory reset of the gateway, after the user confirms. */
    void reset() {
        BleConnecter connecter = getMainActivity();
        if (connecter == null) {
            notAvailable();
            return;
        }
        new CupertinoDialog(_mActivity)
                .setIconResource(R.drawable.ic_login_error_hint)
                .setMessage(getString(R.string.reset_action_tip))
                .setLeftButton(getString(R.string.common_cancel), null)
                .setRightButton(getString(R.string.common_reset), d -> {
                    // A factory reset is sent as type 0x0E with empty content.
                    sendGatewayCommand(connecter, TYPE_FACTORY_RESET, "");
                    return Unit.INSTANCE;
                })
                .show();
    }

    void connectionModeLlClick() {
        notAvailable();
    }
}
