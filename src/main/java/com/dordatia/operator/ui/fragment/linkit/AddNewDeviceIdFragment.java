/*
 * Lets the user add a device ID range for one protocol to a list of config tables that the caller
 * supplies. onViewCreated lists the protocols known for the current model as single-select rows,
 * and it shows one read-only row per existing table that sums up its ranges. Saving first runs
 * checkEndId, which parses both IDs, rejects overlaps through checkStartIdAndEndId and clamps the
 * end ID. saveCommand then appends the new range to the matching table in the shared list, or to a
 * table taken from the protocol repository, and pops back. The list given to newInstance is the
 * one that gets changed, so the caller sees the new range without any result being returned.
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

import com.dordatia.operator.R;
import com.dordatia.operator.bean.ConfigTableBean;
import com.dordatia.operator.bean.LcdLessRegisterConfig;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.cupertino.CupertinoDialog;
import com.dordatia.operator.db.dao.Protocols;
import com.dordatia.operator.multitype.MyOnClickListener;
import com.dordatia.operator.multitype.OptionTitleItem;
import com.dordatia.operator.multitype.OptionTitleItemViewBinder;
import com.dordatia.operator.multitype.SelectedableTextView;
import com.dordatia.operator.multitype.SelectedableTextViewViewBinder;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.dordatia.operator.ui.widget.recyclerview.DividerLine;
import com.dordatia.operator.util.CommApi;
import com.dordatia.operator.util.dialog.Tips;
import com.dordatia.operator.util.dialog.TipsDelegate;
import com.dordatia.operator.util.linkitanalysis.Analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

/**
 * 添加新的id地址
 *
 * @see #newInstance(List)
 */
@Deprecated
public class AddNewDeviceIdFragment extends BaseSupportFragment implements Tips{
  @BindView(R.id.rv_mod_range)
  RecyclerView mModRangeList;
  @BindView(R.id.id_type_tv)
  MyTextView mIdTypeTv;
  private MultiTypeAdapter multiTypeAdapter;
  /**
   * Start ID parsed by checkEndId and read by saveCommand; it is only meaningful after checkEndId
   * has returned true.
   */
  private int mStartId;
  /**
   * The caller's list of config tables, held by reference: it is read to show and check the
   * existing ranges and appended to on save. It must be set through newInstance(List) before
   * onViewCreated iterates it.
   */
  private List<ConfigTableBean> mSendConfigTableBean;
  /**
   * Return codes of checkStartIdAndEndId, for an overlapping range and a free range.
   */
  private final int ID_HAS_USED = 2;
  private final int ID_USEFUL = 3;
  @BindView(R.id.root_layout)
  LinearLayout mRootLayout;
  /**
   * Becomes true the first time the end-ID field gains focus; until then the layout listener does
   * nothing.
   */
  private boolean mInit;
  @BindView(R.id.tv_start_id)
  EditText mTvStartId;
  @BindView(R.id.tv_end_id)
  EditText mTvEndId;
  private MultiTypeAdapter mModRangeMultiTypeAdapter = new MultiTypeAdapter();
  private Items mItems;
  private Items mModRangeItem = new Items();
  /**
   * Upper bound for both IDs; the text watchers and checkEndId rewrite any larger entry to this
   * value.
   */
  private static final int END_ID = 128;
  /**
   * Maps a protocol name to its protocol so that a tapped row's title resolves to a Protocols
   * object. If a name repeats, the map keeps the last protocol, but a row is still added for each
   * one.
   */
  private Map<String, Protocols> mProtocolMap = new HashMap<String, Protocols>();
  @BindView(R.id.rv_device_type)
  RecyclerView mRvDeviceType;
  /**
   * The selected protocol, or null when no row is selected; saving is refused while it is null.
   */
  private Protocols mSelectProtocolBean;
  @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
  MyToolBar mToolbar;
  private MyTextView mTvBack;
  private MyTextView mTvSave;
  @BindView(R.id.view_status)
  StatusViewKitkat mViewStatus;


  /**
   * Shared by the toolbar's back view and OK view, which it tells apart by identity; both paths
   * hide the keyboard first.
   */
  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v == mTvBack) {
        hideSoftInput();
        pop();
      } else if (v == mTvSave) {
        hideSoftInput();
        // On OK, the range must pass checkEndId before the protocol check runs, and saveCommand
        // runs only when both hold.
        if (checkEndId()) {
          if (mSelectProtocolBean == null) {//没有选择设备类型
            if (getActivity() != null) {
              showTipsByDialog(getActivity(), "Please select device type", null);
            }
            return;
          }
          saveCommand();
        }
      }
    }
  };

  public AddNewDeviceIdFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_new_add_deviceid,container,false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // mTvBack and mTvSave are taken from the toolbar after its icons and text are set, and the
    // click listener compares against these exact views.
    mToolbar.setLeftIcon(getString(R.string.fa_angle_left));
    mToolbar.setRightText(getString(R.string.common_ok));
    mToolbar.setTvCenter("New ID Range");
    mTvBack = mToolbar.getTvLeftIcon();//返回
    mTvSave = mToolbar.getTvRightIcon();//保存
    mTvBack.setOnClickListener(mOnClickListener);
    mTvSave.setOnClickListener(mOnClickListener);
    mTvStartId.getPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_default));
    mTvStartId.setOnFocusChangeListener(new LossFocusListener());
    mTvEndId.getPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_default));
    mTvEndId.setHint(getString(R.string.input_end_id));

    //起始id
    mTvStartId.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The cursor is kept at the end on every change. A value above END_ID is replaced, so 200
        // becomes 128; that setText calls this method again, but 128 passes the test, so the
        // recursion stops there. Empty or non-numeric text throws NumberFormatException, which is
        // only logged, and the text stays as typed.
        mTvStartId.setSelection(mTvStartId.getText().length());
        try {
          int startId = Integer.parseInt(mTvStartId.getText().toString());
          if (startId > END_ID) {
            mTvStartId.setText(String.valueOf(END_ID));
          }
        }catch (NumberFormatException exception){
          exception.printStackTrace();
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    //结束id
    mTvEndId.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Same clamp as the start field: typing 999 leaves 128.
        mTvEndId.setSelection(mTvEndId.getText().length());
        try {
        int endId = Integer.parseInt(mTvEndId.getText().toString());
        if (endId>END_ID) {
          mTvEndId.setText(String.valueOf(END_ID));
        }
        }catch (NumberFormatException exception){
          exception.printStackTrace();
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    mTvEndId.setOnFocusChangeListener (new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          mInit = true;
        }
      }
    });
    // Runs on every layout pass of the root view; it returns early until mInit is set, then asks
    // CommApi about the keyboard for the end field's root view.
    mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (!mInit) {
          return;
        }
        CommApi.isKeyboardShown(mTvEndId.getRootView());
      }
    });
    mRvDeviceType.setLayoutManager(new LinearLayoutManager(getContext()));
    mRvDeviceType.setItemAnimator(new DefaultItemAnimator());
    if (multiTypeAdapter == null) {
      multiTypeAdapter = new MultiTypeAdapter();
    }
    // Single-select toggle. Tapping the selected row clears both the row and the selection.
    // Tapping any other row first clears every row, then selects that row and looks up its
    // protocol by title. With A selected, tapping B leaves only B selected and mSelectProtocolBean
    // set to B's protocol.
    multiTypeAdapter.register(SelectedableTextView.class, new SelectedableTextViewViewBinder(new MyOnClickListener() {
      @Override
      public void onClick(int position) {
        SelectedableTextView defaultChild = (SelectedableTextView) mItems.get(position);
        if (defaultChild.isSelected()){
          defaultChild.setSelected(false);
          mSelectProtocolBean = null;
        }else {
          //设置全部的都是false
          for (int i = 0; i < mItems.size(); i++) {
            SelectedableTextView item = (SelectedableTextView) mItems.get(i);
            item.setSelected(false);
          }
          defaultChild.setSelected(true);
          mSelectProtocolBean = mProtocolMap.get(defaultChild.getTitle());
        }
        multiTypeAdapter.notifyDataSetChanged();
      }
    }));
    mItems = new Items();
    // The model name from the Analysis info map decides which protocols are listed below.
    String model = Analysis.getInstance().getInfoList().get("Model");
    multiTypeAdapter.setItems(mItems);
    mRvDeviceType.setAdapter(multiTypeAdapter);
    mRvDeviceType.setNestedScrollingEnabled(false);
    mRvDeviceType.addItemDecoration(new DividerLine(1));
    //=====已经存在的id=========================================
    if (mModRangeMultiTypeAdapter == null) {
      mModRangeMultiTypeAdapter = new MultiTypeAdapter();
    }
    mModRangeMultiTypeAdapter.register(OptionTitleItem.class, new OptionTitleItemViewBinder(new OptionTitleItemViewBinder.MyOptionTitleItemViewOnClickListener() {
      @Override
      public void onClick(int position, Object obj) {

      }
    }));
     mModRangeItem = new Items();
    mModRangeMultiTypeAdapter.setItems(mModRangeItem);
    mModRangeList.setAdapter(mModRangeMultiTypeAdapter);
    mModRangeList.setLayoutManager(new LinearLayoutManager(getContext()));
    mModRangeList.setItemAnimator(new DefaultItemAnimator());
    mModRangeList.addItemDecoration(new DividerLine(1));
    mModRangeList.setNestedScrollingEnabled(false);
    //===已经存在的id==============================================
    ProtocolRepository protocolRepository = ProtocolRepository.INSTANCE;
    // Null protocols and protocols without a name are skipped, so every row has a title the map
    // can resolve.
    List<Protocols> protocolsList = protocolRepository.getProtocolListByModelAndDefaultVersion(model);
    if (protocolsList !=null ) {
      for (Protocols protocol: protocolsList ) {
        if (protocol == null) {
          continue;
        }
        String protocolName = protocol.getProtocolName();
        if (protocolName == null) {
          continue;
        }
        mProtocolMap.put(protocolName,protocol);
        SelectedableTextView selectedableTextView = new SelectedableTextView(protocolName, false);
        mItems.add(selectedableTextView);
      }
    }
        //显示现有的范围
    for (ConfigTableBean singleMCT : mSendConfigTableBean) {
      // The table's pId, as a string, chooses the label prefix; a device type not handled below
      // gives an empty prefix.
      String protocolNumber = String.valueOf(singleMCT.getpId());
      int deviceType = CommonUtil.getDeviceTypeByPid(null, protocolNumber);
      String deviceID ="";
      if (deviceType == 2 || deviceType == 3 || deviceType == 4) {
        deviceID += "Inverter:";
      } else if (deviceType == 6) {
        deviceID += "Meter:";
      } else if (deviceType == 5) {
        deviceID += "Sensor:";
      }
      //每一个protocol下面的id
      List<ConfigTableBean.IDL> mIdL = singleMCT.getIdL();
      // deviceID grows across this loop into a comma-joined list, and only the last pass adds a
      // row, so each table gives one row and a table with no ranges gives none. For ranges 1~1 and
      // 3~5 under type 6, the first pass gives Meter:1, with a trailing comma, and the second
      // gives Meter:1,3~5, which is shown followed by the repository type name in brackets.
      for (int j = 0 ; j < mIdL.size(); j++) {
        ConfigTableBean.IDL idL = mIdL.get(j);
        String rangeStartAndEnd;
        if (idL.getS() == idL.getE()) {//只有一个id
          rangeStartAndEnd = deviceID+idL.getS();
          deviceID = rangeStartAndEnd;
        }else {
          rangeStartAndEnd = deviceID + idL.getS() + "~" + idL.getE();
          deviceID = rangeStartAndEnd;
        }
        if (mIdL.size() != j+1) {//不等于最后一个，就有逗号
          deviceID += ",";
        }
        OptionTitleItem optionTitleItem = new OptionTitleItem(deviceID +"("+getDeviceTypeByProtocol(String.valueOf(singleMCT.getpId()))+")",false);
        optionTitleItem.setTitlecolor(getResources().getColor(R.color.gray_a0));
        optionTitleItem.setBackgroundColor(getResources().getColor(R.color.white));
        if (mIdL.size() == j + 1) {
          mModRangeItem.add(optionTitleItem);
        }
      }
    }
    // One refresh after all rows have been added.
    mModRangeMultiTypeAdapter.notifyDataSetChanged();
  }

  /**
   * Returns the repository's device type name for a protocol number, or UnKnow when the repository
   * has none.
   */
  private String getDeviceTypeByProtocol(String protocol) {
    ProtocolRepository protocolRepository = ProtocolRepository.INSTANCE;
    String deviceType = protocolRepository.getDeviceTypeByProtocolNumber(protocol);
    if (deviceType != null) {
      return deviceType;
    }
    return "UnKnow";
  }


  /**
   * Parses the end ID again from the field, which checkEndId has already clamped. Every table
   * whose pId equals the selected protocol number gets the range appended, so if a protocol has
   * several tables, each gets a copy.
   */
  private void saveCommand() {
    int endId = Integer.parseInt(mTvEndId.getText().toString());
    boolean findProtocalConfigTable = false;
    for (ConfigTableBean sendConfigTableBean : mSendConfigTableBean) {
      if (mSelectProtocolBean.getProtocolNumber().equals(String.valueOf(sendConfigTableBean.getpId()))) {
        findProtocalConfigTable = true;
        ConfigTableBean.IDL idl = new ConfigTableBean.IDL();
        idl.setS(mStartId);
        idl.setE(endId);
        sendConfigTableBean.getIdL().add(idl);
      }
    }
    // When no table matches, one is taken from the repository's stored content for the protocol.
    // If that content or its config is missing, nothing is added, but the screen still closes.
    if (!findProtocalConfigTable) {//本地没有数据，则添加
      ProtocolRepository protocolRepository = ProtocolRepository.INSTANCE;
      LcdLessRegisterConfig lcdLessRegisterConfig = protocolRepository.takeProtocolContent(mSelectProtocolBean.getProtocolNumber());
      if (lcdLessRegisterConfig !=null ) {
        ConfigTableBean configTable = lcdLessRegisterConfig.getConfig();
        if (configTable != null) {
          ConfigTableBean.IDL idl = new ConfigTableBean.IDL();
          idl.setE(endId);
          idl.setS(mStartId);
          List<ConfigTableBean.IDL> idL = configTable.getIdL();
          // A null ID list is replaced with a new one, so after setIdL the table holds at least
          // the new range.
          if (idL == null){//为空则new一个
            idL = new ArrayList<>();
          }
          idL.add(idl);
          configTable.setIdL(idL);
          mSendConfigTableBean.add(configTable);//这里先没有写入数据库
        }
      }
    }
    pop();
  }

  private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
          return (Connecter) _mActivity;
        }
        return null;
      }

  /**
   * Returns true only when both fields hold numbers and the range overlaps no existing range. It
   * also sets mStartId and may rewrite the end field. Any exception, such as a start ID of abc
   * failing Integer.valueOf, shows the interval error tip and returns false.
   */
  private boolean checkEndId() {
    try {
      String startIdEditable = mTvStartId.getText().toString().trim();
      if (TextUtils.isEmpty(startIdEditable)) {
        if (getActivity() != null) {
          showTipsByDialog(getActivity(), "Start id is empty", null);
        }
        return false;
      }else{
        // mStartId is set here even if a later check fails.
        mStartId = Integer.valueOf(startIdEditable);
      }
      if (TextUtils.isEmpty(mTvEndId.getText().toString())) {
        if (getActivity() != null) {
          showTipsByDialog(getActivity(), getString(R.string.end_id_empty), null);
        }
        return false;
      }
      // The overlap check runs on the end ID as typed, before the clamps below rewrite the field.
      int endId = Integer.parseInt(mTvEndId.getText().toString());
      //判断是否跟之前的id有重复
      int check = checkStartIdAndEndId(mStartId, endId);
      if (ID_HAS_USED == check) {
        if (getActivity() != null) {
          showTipsByDialog(getActivity(), getString(R.string.modbus_id_conflict),null);
        }
        return false;
      } else {
        //如果结束id比开始id小就改为跟开始id一样
        if (endId < mStartId) {
          // This rewrite matters because saveCommand parses the field again: a start of 20 with an
          // end of 7 is saved as 20~20.
          mTvEndId.setText(String.valueOf(mStartId));
        //如果结束id比128大，就改为128
        } else if (endId > END_ID) {
          mTvEndId.setText(String.valueOf(END_ID));
        }
      }
      return true;
    } catch (Exception e) {
      if (getActivity() != null) {
        showTipsByDialog(getActivity(), getString(R.string.interval_input_error), null);
      }
      return false;
    }
  }

  /**
   * Stores the given list itself, so saveCommand's additions reach the caller.
   */
  public static AddNewDeviceIdFragment newInstance(List<ConfigTableBean> sendConfigTableBean) {
    AddNewDeviceIdFragment fragment = new AddNewDeviceIdFragment();
        fragment.mSendConfigTableBean = sendConfigTableBean;
        return fragment;
      }

  public static AddNewDeviceIdFragment newInstance(int type, String title, String value, List<String> list) {
    return new AddNewDeviceIdFragment();
  }

  /**
   * When the start field loses focus, the end field's hint shows the allowed range: a start of 40
   * gives Range:40~128, and an empty start gives Range:1~128.
   */
  private class LossFocusListener implements View.OnFocusChangeListener {


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (!hasFocus) {
        String s = mTvStartId.getText().toString();
        if (TextUtils.isEmpty(s)) {
          mTvEndId.setHint("Range:1~128");
        } else {
          int startId = Integer.valueOf(s);
          mTvEndId.setHint("Range:"+startId +"~128");
        }
      }
    }

  }

  /**
   * Checks the ranges of every table, whatever their protocol. For an existing range S~E, three
   * tests cover an overlap: the start lies inside it, the end lies inside it, or the new range
   * encloses it. With 10~20 stored, 15~30 fails the first test, 5~12 the second and 5~25 the
   * third, while 21~30 is free.
   */
  private int checkStartIdAndEndId(int startId, int endId) {
    for (ConfigTableBean singleMCT : mSendConfigTableBean) {
      List<ConfigTableBean.IDL> idL = singleMCT.getIdL();
      for (ConfigTableBean.IDL idPortion :idL) {
        if (startId >= idPortion.getS() && startId <= idPortion.getE()) {
          return ID_HAS_USED;
        }
        if (endId >= idPortion.getS() && endId <= idPortion.getE()) {
          return ID_HAS_USED;
        }
        if (startId <= idPortion.getS() && endId >= idPortion.getE()) {
          return ID_HAS_USED;
        }
      }
    }
    //该id没有被使用
    return ID_USEFUL;
  }

  /**
   * Dismisses any tip still showing for the host activity when the fragment is destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (getActivity() != null) {
      cancelTips(getActivity());
    }
  }



  /**
   * Every Tips method of this class forwards to this delegate.
   */
  private final TipsDelegate tipsDelegate = new TipsDelegate();

  @Override
  public void showLoading(Context activity, String description) {
    tipsDelegate.showLoading(activity,description);
  }

  @Override
  public void showTipsByDialog(Context activity, String msg, Integer icon) {
    tipsDelegate.showTipsByDialog(activity,msg,icon);
  }

  @Override
  public void showTipsByToast(Context activity, String msg, int duration, Integer icon) {
    tipsDelegate.showTipsByToast(activity,msg,duration,icon);
  }

  @Override
  public void cancelTips(Context activity) {
    tipsDelegate.cancelTips(activity);
  }

  @Override
  public void showTipsWillUserClose(Context activity, String msg, int duration, Integer icon, Function1<? super CupertinoDialog, Unit> clickCallBackListener) {
    // The cast only narrows the generic type, which erasure leaves unchecked at runtime, so the
    // same callback object is passed on.
    tipsDelegate.showTipsWillUserClose(activity,msg,duration,icon, (Function1<CupertinoDialog, Unit>) clickCallBackListener);
  }
}
