/*
 * Shows one step of a guide with an icon, a description and a next button, chosen by the int tag
 * passed to newInstance. For INSTALL_SUCCESS, onViewCreated replaces the text, icon and button
 * label and makes the button finish the host activity. Any other tag leaves the layout as
 * inflated, with no click handler on the button. The views are bound by ButterKnife in
 * onCreateView.
 */
package com.dordatia.operator.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

public class GuideFragment extends BaseSupportFragment {

    /**
     * Tag values for newInstance; a value that matches neither case goes through the switch
     * untouched, just like INSTALL_NEW_GATEWAY.
     */
    public static final int INSTALL_NEW_GATEWAY = 1;
    public static final int INSTALL_SUCCESS = 2;

    /**
     * The tag lives in a field rather than in the arguments, so a fragment that the system
     * rebuilds through the empty constructor falls back to INSTALL_NEW_GATEWAY.
     */
    private int mCurrentTag = INSTALL_NEW_GATEWAY;
    @BindView(R.id.gateway_icon)
    ImageView gatewayIcon;
    @BindView(R.id.tv_toinstall_des)
    MyTextView myTextView;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.btn_next)
    MyTextView mNextBtn;

    public static GuideFragment newInstance(int tag) {
        GuideFragment fragment = new GuideFragment();
        fragment.mCurrentTag = tag;
        return fragment;
    }

    public GuideFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_install_new_gateway, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        switch (mCurrentTag) {
            case INSTALL_NEW_GATEWAY:

                break;
            case INSTALL_SUCCESS:
                myTextView.setText(getString(R.string.common_intall_success));
                gatewayIcon.setImageResource(R.drawable.ic_install_success);
                mNextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Done closes the whole host activity, not only this fragment.
                        getActivity().finish();
                    }
                });
                mNextBtn.setText(getString(R.string.action_done));
                break;
        }
    }


    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }
}
