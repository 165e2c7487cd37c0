/*
 * Supplies a pager of two pages, each a centred text view showing a page title, the inverter's
 * model and its Modbus id. getItem builds a new page for each position and passes its three
 * strings through the fragment's arguments Bundle. onCreateView reads them back under the keys
 * "model", "modbusId" and "page". A null device gives empty strings for model and id.
 */
package com.dordatia.g3.adapter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dordatia.g3.bean.site.SiteGatewayBean;

/**
 * The two pages of the legacy inverter settings pager: page 0 "app", page 1 "setting". The device
 * bean carries only model and Modbus id, so each page shows those.
 */
public class RegisterSettingFragmentAdapter extends FragmentPagerAdapter {

    /**
     * May be null; getItem checks it on every call.
     */
    private final SiteGatewayBean.InverterDevice mInverterDevice;

    public RegisterSettingFragmentAdapter(FragmentManager fm, SiteGatewayBean.InverterDevice inverterDevice) {
        // Only the page on screen is moved to the resumed state; the other page goes no further
        // than started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mInverterDevice = inverterDevice;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Position 0 gets the title "App" and any other position gets "Setting", which with a
        // count of 2 means position 1.
        return DevicePageFragment.newInstance(
                mInverterDevice == null ? "" : mInverterDevice.getModel(),
                mInverterDevice == null ? "" : mInverterDevice.getModbusId(),
                position == 0 ? "App" : "Setting");
    }

    @Override
    public int getCount() {
        return 2;
    }

    /** One page: its title and the device's model and Modbus id. */
    public static class DevicePageFragment extends Fragment {

        /**
         * The strings are kept in the arguments rather than in fields, so a page that the
         * FragmentManager recreates gets the same values back.
         */
        static DevicePageFragment newInstance(String model, String modbusId, String page) {
            DevicePageFragment fragment = new DevicePageFragment();
            Bundle args = new Bundle();
            args.putString("model", model);
            args.putString("modbusId", modbusId);
            args.putString("page", page);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Falls back to an empty Bundle, and getString's "" default covers each missing key,
            // so a page with no arguments shows blank values instead of failing.
            Bundle args = getArguments() == null ? new Bundle() : getArguments();
            TextView textView = new TextView(inflater.getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(32, 32, 32, 32);
            // For model "X" and id "3" on page 0, the text has three lines: "App", "X" and "Modbus
            // ID: 3".
            textView.setText(args.getString("page", "") + "\n" + args.getString("model", "")
                    + "\nModbus ID: " + args.getString("modbusId", ""));
            return textView;
        }
    }
}
