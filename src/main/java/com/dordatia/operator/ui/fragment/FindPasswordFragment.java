/*
 * Shows an editable phone number, pre-filled from the value given to newInstance, with Next and
 * Back buttons whose taps go to a listener that the host sets. Views are bound in onCreateView,
 * filled and wired in onViewCreated, and unbound in onDestroyView. The host reads the edited
 * number through getPhoneNumber while the view exists.
 */
package com.dordatia.operator.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dordatia.operator.R;
import com.dordatia.operator.listener.OnMyClickListener;
import com.dordatia.operator.ui.widget.MyTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.j1adong.library.utils.TextUtil;

public class FindPasswordFragment extends BaseFragment {


    @BindView(R.id.et_phone_number)
    TextInputEditText mEtPhoneNumber;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.btn_next)
    MyTextView mBtnNext;
    @BindView(R.id.btn_back)
    MyTextView mBtnBack;

    /**
     * Key under which newInstance stores the phone number and onViewCreated reads it back.
     */
    private static String PHONE_NUMBER = "PHONE_NUMBER";
    private String phoneNumber;
    private Unbinder mUnbinder;

    public void setOnMyClickListener(OnMyClickListener onMyClickListener) {
        this.onMyClickListener = onMyClickListener;
    }

    /**
     * Stays null until the host calls setOnMyClickListener, and while it is null both button taps
     * are ignored. It is read at tap time, so it can be set before or after the view is created.
     */
    OnMyClickListener onMyClickListener = null;


    public static FindPasswordFragment newInstance(String phoneNumber) {
        FindPasswordFragment fragment = new FindPasswordFragment();
        Bundle args = new Bundle();
        args.putString(PHONE_NUMBER, phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public FindPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_find_password, container, false);
        // The Unbinder is kept so that onDestroyView can clear the bound fields.
        mUnbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments exist only when the fragment was made through newInstance; otherwise bundle is
        // null and this line throws.
        phoneNumber = bundle.getString(PHONE_NUMBER);

        mEtPhoneNumber.setText(phoneNumber);

        // hasFocus is not checked, so the cursor handling runs both when the field gains focus and
        // when it loses it.
        mEtPhoneNumber.setOnFocusChangeListener((v, hasFocus) -> {
            TextUtil.selectionToEnd(mEtPhoneNumber);
        });

        mBtnNext.setOnClickListener(v -> {
            // Next reports code 0 and Back reports code 1, so one listener can tell the two
            // buttons apart by this argument.
            if (onMyClickListener != null) onMyClickListener.onMyClick(v, 0);
        });

        mBtnBack.setOnClickListener(v -> {
            if (onMyClickListener != null) onMyClickListener.onMyClick(v, 1);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check plus the reset make a second call harmless, since the Unbinder itself
        // throws if it is unbound twice.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }

    public String getPhoneNumber() {
        // Returns the current text of the field, not the argument value, so the user's edits are
        // included. After onDestroyView the field is null and this call throws.
        return mEtPhoneNumber.getText().toString();
    }
}
