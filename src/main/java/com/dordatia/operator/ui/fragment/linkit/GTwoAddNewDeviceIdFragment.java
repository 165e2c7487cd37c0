/*
 * Screen for picking a new range of device ids. The user types a start id and an end id, and each
 * field is capped at 247 as it is typed. When the protocol name starts with "modm", the user also
 * picks one device type from a single-choice list. newInstance packs the start id, protocol name,
 * config port and a list of ids already in use into the arguments, and onViewCreated reads them
 * back. Pressing OK runs checkEndId, which rejects a start below 1, an empty end, or a range that
 * overlaps any used-id entry. If the check passes, saveCommand posts an EventListId on RxBus and
 * pops the screen.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.operator.Event.EventListId;
import com.dordatia.operator.R;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.multitype.SelectedableTextView;
import com.dordatia.operator.multitype.SelectedableTextViewViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.hwangjr.rxbus.RxBus;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

@Deprecated
public class GTwoAddNewDeviceIdFragment extends BaseSupportFragment implements Tips {
    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String START_ID = "START_ID";
    private static final String CONFIG_PORT = "CONFIG_PORT";
    private static final String PROTOCOL_NAME = "PROTOCOL_NAME";
    //首先确定新添设备的起始地址
    private int mStartId;
    /**
     * Highest id either field accepts. Both text watchers and checkEndId cap input at this value.
     */
    private static final int END_ID = 247;
    private String mConfigPort;
    private String mProtocolName;
    @BindView(R.id.view_status)
    StatusViewKitkat mViewStatus;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.tv_start_id)
    EditText mTvStartId;
    @BindView(R.id.tv_end_id)
    EditText mTvEndId;
    @BindView(R.id.id_type_tv)
    MyTextView mIdTypeTv;
    @BindView(R.id.rv_device_type)
    RecyclerView mRvDeviceType;
    @BindView(R.id.root_layout)
    LinearLayout mRootLayout;
    private MyTextView mTvBack, mTvSave;
    /**
     * Becomes true the first time the end field gains focus; until then the global layout listener
     * does nothing.
     */
    private boolean mInit;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private MultiTypeAdapter multiTypeAdapter;
    /**
     * Device type rows. The list stays empty unless the protocol starts with "modm", and
     * saveCommand uses that emptiness to skip the device type requirement.
     */
    private Items mItems;

    public GTwoAddNewDeviceIdFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_add_deviceid, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar.setLeftIcon(getString(R.string.fa_angle_left));
        mToolbar.setRightText(getString(R.string.common_ok));
        mToolbar.setTvCenter("Add Device ID");
        mTvBack = mToolbar.getTvLeftIcon();
        mTvSave = mToolbar.getTvRightIcon();
        mTvBack.setOnClickListener(mOnClickListener);
        mTvSave.setOnClickListener(mOnClickListener);
        // getArguments must be non-null, so the fragment is meant to be built through newInstance.
        // checkEndId later overwrites this start id with the number in the start field.
        mStartId = getArguments().getInt(START_ID);
        mConfigPort = getArguments().getString(CONFIG_PORT);
        mProtocolName = getArguments().getString(PROTOCOL_NAME);
        // Replaces the empty default list with the used-id list passed in by newInstance.
        mIdList = getArguments().getStringArrayList(ID_LIST);
        mTvStartId.getPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_default));
        mTvStartId.setOnFocusChangeListener(new LossFocusListener());
        mTvEndId.getPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_default));
        mTvEndId.setHint(getString(R.string.input_end_id));
        mTvStartId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the caret at the end after every change, including the programmatic cap
                // below.
                mTvStartId.setSelection(mTvStartId.getText().length());
                try {
                    // Example: typing "300" parses to 300, which is over 247, so the text becomes
                    // "247". That setText fires this method again, and 247 is not greater than
                    // 247, so the re-entry stops there.
                    int id = Integer.parseInt(mTvStartId.getText().toString());
                    if (id > END_ID) {
                        mTvStartId.setText(String.valueOf(END_ID));
                    }
                } catch (NumberFormatException e) {
                    // Empty or non-numeric text ends up here, and the field is left unchanged.
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTvEndId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same caret handling and 247 cap as the start field.
                mTvEndId.setSelection(mTvEndId.getText().length());
                try {
                    int id = Integer.parseInt(mTvEndId.getText().toString());
                    if (id > END_ID) {
                        mTvEndId.setText(String.valueOf(END_ID));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mTvEndId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mInit = true;
                }
            }
        });
        // Runs on every layout pass of the root layout, but only acts after the end field has been
        // focused once.
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mInit) {
                    CommApi.isKeyboardShown(mTvEndId.getRootView());
                }
            }
        };
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        mRvDeviceType.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvDeviceType.setItemAnimator(new DefaultItemAnimator());
        if (multiTypeAdapter == null) {
            multiTypeAdapter = new MultiTypeAdapter();
        }
        // Single-choice toggle. Tapping the selected row clears it; tapping any other row clears
        // every row, then selects the tapped one. The whole list is redrawn either way.
        multiTypeAdapter.register(SelectedableTextView.class, new SelectedableTextViewViewBinder(position -> {
            SelectedableTextView selectedableTextView = (SelectedableTextView) mItems.get(position);
            if (selectedableTextView.isSelected()) {
                selectedableTextView.setSelected(false);
            } else {
                for (int i = 0; i < mItems.size(); i++) {
                    SelectedableTextView selectedableTextView2 = (SelectedableTextView) mItems.get(i);
                    selectedableTextView2.setSelected(false);
                }
                selectedableTextView.setSelected(true);
            }
            multiTypeAdapter.notifyDataSetChanged();
        }));
        mItems = new Items();
        // Only protocols starting with "modm" get a device type list. Other protocols leave mItems
        // empty and never attach the adapter.
        if (mProtocolName.startsWith("modm")) {
            mIdTypeTv.setVisibility(View.VISIBLE);
            List<String> list = (List<String>) Analysis.getInstance().getKeyValues("sys", "Dtlist");
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Only odd indices become rows, and index 1 starts selected. Example: the list
                    // [a, b, c, d] yields rows b (selected) and d.
                    if (i % 2 != 0) {
                        if (i == 1) {
                            mItems.add(new SelectedableTextView(list.get(i), true));
                        } else {
                            mItems.add(new SelectedableTextView(list.get(i), false));
                        }
                    }
                }
            }
            multiTypeAdapter.setItems(mItems);
            mRvDeviceType.setAdapter(multiTypeAdapter);
        } else {
            mIdTypeTv.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back hides the keyboard and pops without any validation. OK saves only when
            // checkEndId returns true.
            if (v == mTvBack) {
                hideSoftInput();
                pop();
            } else if (v == mTvSave) {
                hideSoftInput();
                if (checkEndId()) {
                    saveCommand();
                }
            }
        }
    };

    /**
     * When device type rows exist, the first selected title is required and the save stops with a
     * message if none is selected. With no rows, the type stays "".
     */
    private void saveCommand() {
        String type = "";
        if (mItems.size() > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                SelectedableTextView selectedableTextView = (SelectedableTextView) mItems.get(i);
                if (selectedableTextView.isSelected()) {
                    type = selectedableTextView.getTitle();
                    break;
                }
            }
            if (TextUtils.isEmpty(type)) {
                ((BaseActivity) _mActivity).showMsg("Choose device type!");
                return;
            }
        }
        // Post the chosen id range and device type, then close this screen
        int endId = Integer.parseInt(mTvEndId.getText().toString());
        // The end id is read after checkEndId may have rewritten the field. Example: start 10, end
        // 5 makes the field read "10", so the posted range is 10..10.
        RxBus.get().post(new EventListId(mStartId, endId, type, mProtocolName));
        pop();
    }

    /**
     * Returns the host activity as a Connecter, or null when it does not implement that interface.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return ((Connecter) (_mActivity));
        }
        return null;
    }

    // Validates the end id and clamps it into [start id, 247]
    private boolean checkEndId() {
        try {
            // Takes the start id from the field text, replacing the value from the arguments.
            // Non-numeric text throws and is handled by the catch at the end.
            mStartId = Integer.valueOf(mTvStartId.getText().toString().trim());
            if (mStartId < 1) {
                if (getActivity() != null)
                    showTipsByDialog(getActivity(), getString(R.string.interval_input_error), null);
                return false;
            }
            if (!TextUtils.isEmpty(mTvEndId.getText().toString())) {
                int endId = Integer.parseInt(mTvEndId.getText().toString());
                // The overlap check uses the end id raised to at least the start id, as clamped below.
                if (ID_HAS_USED == checkStartIdAndEndId(mStartId, Math.max(endId, mStartId))) {
                    if (getActivity() != null)
                        showTipsByDialog(getActivity(), getString(R.string.modbus_id_conflict), null);
                    return false;
                }
                // Example: start 10, end 5 is checked against the used ids as 10..10, then the
                // field is set to "10".
                if (endId < mStartId) {
                    mTvEndId.setText(String.valueOf(mStartId));
                } else if (endId > END_ID) {
                    mTvEndId.setText(String.valueOf(END_ID));
                }
                return true;
            } else {
                if (getActivity() != null)
                    showTipsByDialog(getActivity(), getString(R.string.end_id_empty), null);
                return false;
            }
        } catch (Exception e) {
            // Catches any parse failure, including a used-id entry that is not a number, and shows
            // the interval input error.
            if (getActivity() != null)
                showTipsByDialog(getActivity(), getString(R.string.interval_input_error), null);
            return false;
        }
    }

    /**
     * Packs the fragment arguments. The list supplies the used-id entries that
     * checkStartIdAndEndId checks new ranges against.
     */
    public static GTwoAddNewDeviceIdFragment newInstance(int startId, String protocalName, String configPort, ArrayList<String> list) {
        GTwoAddNewDeviceIdFragment fragment = new GTwoAddNewDeviceIdFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(START_ID, startId);
        bundle.putString(PROTOCOL_NAME, protocalName);
        bundle.putString(CONFIG_PORT, configPort);
        bundle.putStringArrayList(ID_LIST, list);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * When the start field loses focus, shows the valid end range as the end field's hint.
     * Example: start "20" gives "Range:20~247"; an empty start gives "Range:1~247".
     */
    private class LossFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String startId = mTvStartId.getText().toString();
                if (TextUtils.isEmpty(startId)) {
                    mTvEndId.setHint("Range:1~247");
                } else {
                    int id = Integer.valueOf(startId);
                    mTvEndId.setHint("Range:" + id + "~247");
                }
            }
        }
    }

    /**
     * Each entry is split on spaces by checkStartIdAndEndId into one id or a start and end id.
     */
    private ArrayList<String> mIdList = new ArrayList<>();
    private static final String ID_LIST = "ID_LIST";
    /**
     * Return codes of checkStartIdAndEndId.
     */
    private final int ID_HAS_USED = 2;
    private final int ID_USEFUL = 3;

    /**
     * 判断 配置地址范围是否在已存在的设备 id配置地址范围内
     *
     * @param start 起始id
     * @param end   结束id
     * @return
     * ID_HAS_USED 不合法
     * ID_USEFUL 合法
     */
    private int checkStartIdAndEndId(int start, int end) {
        // Walks every used-id entry, returning at the first overlap.
        for (String temp : mIdList) {
            int sId = 0;
            int eId = 0;
            String[] array = temp.split(" ");
            // An entry that yields no tokens is skipped.
            if (array.length == 0) {
                continue;
            } else if (1 == array.length) {
                sId = Integer.valueOf(array[0]);
                eId = Integer.valueOf(array[0]);
            } else if (2 == array.length) {
                sId = Integer.valueOf(array[0]);
                try {
                    eId = Integer.parseInt(array[1]);
                } catch (Exception e) {
                    eId = Integer.valueOf(array[0]);
                }
            } else if (3 == array.length) {
                sId = Integer.valueOf(array[0]);
                eId = Integer.valueOf(array[1]);
            }
            // Tests each id in start..end against the entry. Example: entry "5 9" with input 8..12
            // hits at 8 and returns ID_HAS_USED.
            for (int i = start; i <= end; i++) {
                if (sId <= i && i <= eId) {
                    return ID_HAS_USED;
                }
            }
        }
        return ID_USEFUL;
    }

    @Override
    public void onDestroyView() {
        // The view is already detached here; the listener sits in the window's observer.
        if (mLayoutListener != null && getActivity() != null) {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
        mLayoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any tip or dialog still shown through the delegate.
        if (getActivity() != null) {
            cancelTips(getActivity());
        }
    }

    /**
     * Every Tips method of this fragment forwards to this delegate.
     */
    private final TipsDelegate tipsDelegate = new TipsDelegate();

    @Override
    public void showLoading(Context context, String msg) {
        tipsDelegate.showLoading(context, msg);
    }

    @Override
    public void showTipsByDialog(Context context, String msg, Integer resId) {
        tipsDelegate.showTipsByDialog(context, msg, resId);
    }

    @Override
    public void showTipsByToast(Context context, String msg, int length, Integer resId) {
        tipsDelegate.showTipsByToast(context, msg, length, resId);
    }

    @Override
    public void cancelTips(Context context) {
        tipsDelegate.cancelTips(context);
    }

    @Override
    public void showTipsWillUserClose(Context context, String msg, int duration, Integer resId, Function1<? super CupertinoDialog, Unit> func) {
        tipsDelegate.showTipsWillUserClose(context, msg, duration, resId, func);
    }
}
