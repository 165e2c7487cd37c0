package com.dordatia.operator.ui.fragment.linkit;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.Event.EventLinkitString;
import com.dordatia.operator.R;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.hwangjr.rxbus.annotation.Subscribe;

/**
 * "Connect to the LinKIT" screen: shows the Wi-Fi the phone is on, opens the Wi-Fi settings, and
 * on Next checks the host's link to the LinKIT. When the link is up the screen returns to the one
 * that started it with RESULT_OK and the device title; a failed try blocks Next for a few seconds.
 * Subclasses open other links (BLE) by overriding connect().
 */
public class WIfiFragment extends BaseSupportFragment {

    /** Posted (EventLinkitString) when the LinKIT link is open and logged in. */
    public static final String EVENT_CONNECTED = "LINKIT_CONNECTED";
    /** Posted when opening the link failed. */
    public static final String EVENT_CONNECT_FAILED = "LINKIT_CONNECT_FAILED";
    /** Key of the device title in the fragment result. */
    public static final String RESULT_DEVICE_TITLE = "DEVICE_TITLE";

    /** Seconds Next stays blocked after a failed try. */
    protected static final int FAIL_WAIT_SECONDS = 5;

    @BindView(R.id.view_status)
    StatusViewKitkat mViewStatus;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.btn_wifi)
    MyTextView mBtnWifi;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.btn_next)
    MyTextView mBtnNext;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.current_wifi)
    MyTextView mCurrentWifi;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.passwordTipsTv)
    MyTextView passwordTipsTv;

    private Unbinder unbinder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Seconds left before Next works again (0 = free). */
    private int mWaitLeft = 0;

    private final Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            mWaitLeft--;
            if (mWaitLeft > 0) {
                showNextText();
                mHandler.postDelayed(this, 1000);
            } else {
                mWaitLeft = 0;
                showNextText();
            }
        }
    };

    public static WIfiFragment newInstance() {
        return new WIfiFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi, container, false);
        unbinder = ButterKnife.bind(this, view);
        view.findViewById(R.id.backTV).setOnClickListener(v -> {
            if (exit()) {
                pop();
            }
        });
        mBtnWifi.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        mBtnNext.setOnClickListener(v -> gotoNext());
        mBtnWifi.setText(R.string.connect_wifi_setting);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the Wi-Fi settings: show the network the phone joined.
        if (mCurrentWifi != null) {
            mCurrentWifi.setText(getString(R.string.current_connected_wifi) + ": " + getDeviceTitle());
        }
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    /** The name of the device being connected: here the Wi-Fi (SSID) the phone is on. */
    public String getDeviceTitle() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
            return "";
        }
        return info.getSSID().replace("\"", "");
    }

    /** Next: tries the link unless a failed try is still cooling down. */
    public void gotoNext() {
        if (mWaitLeft > 0) {
            return;
        }
        connect();
    }

    /** Checks the host's LinKIT link (the host opens it when it starts). */
    public void connect() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        showLoading(context, getString(R.string.connect_connecting));
        if (_mActivity instanceof Connecter && ((Connecter) _mActivity).isConnected()) {
            receiveEvent(new EventLinkitString(EVENT_CONNECTED));
        } else {
            receiveEvent(new EventLinkitString(EVENT_CONNECT_FAILED));
        }
    }

    /** After a failed try Next is blocked for {@code time} seconds, counting down on the button. */
    public void failWait(int time) {
        Context context = getActivity();
        if (context != null) {
            cancelTips(context);
        }
        mHandler.removeCallbacks(mCountDown);
        mWaitLeft = Math.max(0, time);
        showNextText();
        if (mWaitLeft > 0) {
            mHandler.postDelayed(mCountDown, 1000);
        }
    }

    private void showNextText() {
        if (mBtnNext == null || !isAdded()) {
            return;
        }
        String next = getString(R.string.common_next);
        mBtnNext.setText(mWaitLeft > 0 ? next + " (" + mWaitLeft + ")" : next);
        mBtnNext.setEnabled(mWaitLeft == 0);
    }

    /** The link's progress, from the host or the view model of a subclass. */
    @Subscribe
    public void receiveEvent(EventLinkitString event) {
        if (event == null || !isAdded()) {
            return;
        }
        Context context = getActivity();
        if (EVENT_CONNECTED.equals(event.getEvent())) {
            mHandler.removeCallbacks(mCountDown);
            mWaitLeft = 0;
            if (context != null) {
                cancelTips(context);
            }
            Bundle result = new Bundle();
            result.putString(RESULT_DEVICE_TITLE, getDeviceTitle());
            setFragmentResult(RESULT_OK, result);
            pop();
        } else if (EVENT_CONNECT_FAILED.equals(event.getEvent())) {
            if (context != null) {
                showToast(getString(R.string.connect_connect_failed));
            }
            failWait(FAIL_WAIT_SECONDS);
        }
    }

    /** Back: drops a pending countdown and the loading tip; true when the screen may close. */
    public boolean exit() {
        mHandler.removeCallbacks(mCountDown);
        mWaitLeft = 0;
        Context context = getActivity();
        if (context != null) {
            cancelTips(context);
        }
        return true;
    }

    @Override
    public boolean onBackPressedSupport() {
        if (exit()) {
            pop();
        }
        return true;
    }
}
