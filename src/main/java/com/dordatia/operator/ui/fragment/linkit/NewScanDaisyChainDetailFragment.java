/*
 * Shows one inverter on a daisy chain, chosen by its Modbus id, as three swipeable pages plus live
 * power, DC voltage and current readings. It must be created through newInstance, because
 * myInitView reads the id, bean and title from the arguments without null checks. initView builds
 * the pages and sends three read commands through the host activity, which must implement
 * Connecter. Replies arrive at mReceiveDataListener, which is registered only while the fragment
 * is visible. A ViewPager and a RadioGroup mirror each other, the refresh button rebuilds the
 * pages and sends the reads again, and a bus event opens the settings screen.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordatia.operator.Event.ScanDaisyChainSettingListEventBus;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.ConfigTableBean;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.MySiteInfoGatewayInvertersBean;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.linkit.upgrade.ModbusScanFirmwareListFragment;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.util.AppUtils;
import com.dordatia.operator.util.LinKitProtocol;
import com.dordatia.operator.util.ProjectFragmentPagerAdapter;
import com.hwangjr.rxbus.annotation.Subscribe;

import java.util.ArrayList;

public class NewScanDaisyChainDetailFragment extends BaseSupportFragment implements RadioGroup.OnCheckedChangeListener
        , View.OnClickListener {

    /**
     * Radio ids in page order, so page position N maps to radiosId[N] in onPageSelected; a fourth
     * page without a fourth id here would index past the end.
     */
    private Integer[] radiosId = {R.id.leftRB, R.id.centerRB, R.id.rightRB};
    private int mCurrentModbusId;
    private ConfigTableBean mConfigTableBean;

    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private TextView modbusIDTV, powerTV, dcTV, currentTV;
    private ImageView backIV,refreshIV;
    private String title;
    /**
     * These bundle keys are shared by newInstance and myInitView, so both must use the same
     * constants.
     */
    private static final String MODBUS_ID = "modbusId";
    private static final String CONFIG_TABLE_BEAN = "configTableBean";
    private static final String TITLE = "title";

    /**
     * @return A new instance of fragment NewScanDaisyChainDetailFragment.
     */
    public static NewScanDaisyChainDetailFragment newInstance(String title, int modbusId,
                                                              ConfigTableBean invertersBean) {
        NewScanDaisyChainDetailFragment fragment = new NewScanDaisyChainDetailFragment();
        Bundle args = new Bundle();
        args.putInt(MODBUS_ID, modbusId);
        args.putSerializable(CONFIG_TABLE_BEAN, invertersBean);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    private MySiteInfoGatewayInvertersBean mInverterDevice;

    @Override
    public int setLayoutId() {
        return R.layout.fragment_new_scan_daisy_chain_detail;
    }

    @Override
    public void myInitView() {
        // The arguments are read first because the id label and initView depend on them.
        mCurrentModbusId = getArguments().getInt(MODBUS_ID);
        mConfigTableBean = (ConfigTableBean) getArguments().getSerializable(CONFIG_TABLE_BEAN);
        title = getArguments().getString(TITLE);
        viewPager = (ViewPager) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.viewPager);
        radioGroup = (RadioGroup) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.radioGroup);
        modbusIDTV = (TextView) view.findViewById(R.id.modbusIDTV);
        powerTV = (TextView) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.powerTV);
        dcTV = (TextView) view.findViewById(R.id.dcTV);
        currentTV = (TextView) view.findViewById(R.id.currentTV);
        backIV=(ImageView)view.findViewById(com.zeninfor.operator.googleMapChint.R.id.backIV);
        refreshIV=(ImageView)view.findViewById(com.zeninfor.operator.googleMapChint.R.id.refreshIV);
        backIV.setOnClickListener(this);
        refreshIV.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        modbusIDTV.setText(String.format(onContext().getString(R.string.scan_daisy_chain_detail_modbus_id), mCurrentModbusId));
        // Called last because initView uses the pager and text views looked up above.
        initView();
    }

    /**
     * 实例化各种fragment
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Receives replies only while the fragment is visible: onSupportVisible adds it and
     * onSupportInvisible removes it, so replies that arrive while the fragment is hidden are not
     * shown.
     */
    private TcpReceiveInterface mReceiveDataListener = new TcpReceiveInterface() {
        @Override
        public void commandTimeOut(byte[] sendcommand, String error) {
            // On a timeout, popCommand is called on the activity and the wait indicator is hidden;
            // the reading keeps the 0 placeholder set in initView.
            getMainActivity().popCommand();
            showWaitInfo(false);
        }

        @Override
        public void receiveAgent(byte[] sendcommand, byte[] resultCommand) {
            String str = AppUtils.onChangeString(LinKitProtocol.getDataContent(resultCommand));
            // The reply to getModiModel: "<word> <id> <state> <address> <data>" (as the scan reads
            // it); the address picks the reading. These match the numbers passed to getModiModel in
            // initView, so change both together. The value is four hex digits, e.g. "00FA" gives 250.
            String[] fields = str.trim().split(" ");
            // Replies with fewer than five fields, or a value shorter than four characters, leave
            // the labels as they are. The wait indicator is still hidden below.
            if (fields.length >= 5 && fields[4].length() >= 4) {
                String content = fields[4].substring(0, 4);
                // Replies are matched by the address string, not by the order the reads were sent.
                // An address outside these three is ignored.
                switch (fields[3]) {
                    case "38":
                        dcTV.setText(getString(R.string.fg_invsetting_dc_voltage) + " " + Integer.parseInt(content, 16) + " V");
                        break;
                    case "29":
                        currentTV.setText(getString(R.string.fg_invsetting_current) + " " + Integer.parseInt(content, 16) + " A");
                        break;
                    case "37":
                        powerTV.setText(getString(R.string.lcd_current) + " " + Integer.parseInt(content, 16) + " kW");
                        break;
                }
            }
            // The wait indicator is hidden after any reply, so the first of the three replies
            // already hides it.
            showWaitInfo(false);
        }

        @Override
        public void receiveModbus(byte[] sendCommand, byte[] resultCommand) {

        }
    };

    /**
     * Builds the pages and requests the readings. It runs from myInitView and again on each
     * refresh.
     */
    private void initView() {
        showWaitInfo(true);
        ScanDaisyChainLCDMenuFragment normalOperationFragment = ScanDaisyChainLCDMenuFragment.Companion.newInstance(title, 6,
                mCurrentModbusId, mConfigTableBean);
        ScanDaisyChainLCDMenuFragment invertGroupFragment = ScanDaisyChainLCDMenuFragment.Companion.newInstance(title, 3,
                mCurrentModbusId, mConfigTableBean);
        ModbusScanFirmwareListFragment firmadjustmentFragment = ModbusScanFirmwareListFragment.Companion.newInstance(title);

        // The add order must match radiosId (left, center, right) so that tabs and pages line up.
        fragments.add(normalOperationFragment);
        fragments.add(invertGroupFragment);
        fragments.add(firmadjustmentFragment);

        // A new adapter replaces the previous one, so after a refresh the pager shows only the
        // rebuilt pages.
        ProjectFragmentPagerAdapter adapter = new ProjectFragmentPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the radio buttons in step with swiping. The onCheckedChanged call that
                // follows selects the page already shown, so the two listeners do not loop.
                radioGroup.check(radiosId[position]);
            }
        });
        // Placeholders are reset before the reads go out, so after a timeout or a skipped reply a
        // label shows 0.
        powerTV.setText(getString(R.string.lcd_current) + " 0 kW");
        dcTV.setText(getString(R.string.fg_invsetting_dc_voltage) + " 0 V");
        currentTV.setText(getString(R.string.fg_invsetting_current) + " 0 A");
        // Three reads are sent back to back, each with a 1000 ms timeout. Only the address in the
        // reply tells them apart.
        byte[] cmd_power=LinKitProtocol.getModiModel(mCurrentModbusId, 37, 1,4);
        LinkitCommand mPowerCommand = new LinkitCommand(cmd_power);
        mPowerCommand.setTimeOut(1000);
        getMainActivity().sendCommand(mPowerCommand);

        byte[] cmd_dc=LinKitProtocol.getModiModel(mCurrentModbusId, 38, 1,4);
        LinkitCommand mDCVCommand = new LinkitCommand(cmd_dc);
        mDCVCommand.setTimeOut(1000);
        getMainActivity().sendCommand(mDCVCommand);

        byte[] cmd_current=LinKitProtocol.getModiModel(mCurrentModbusId, 29, 1,4);
        LinkitCommand mCurrentCommand = new LinkitCommand(cmd_current);
        mCurrentCommand.setTimeOut(1000);
        getMainActivity().sendCommand(mCurrentCommand);
    }


    @Subscribe
    public void onEventMainThread(ScanDaisyChainSettingListEventBus eventBus){
        start(ScanDaisyChainSettingLCDMenuFragment.Companion.newInstance(title,
                eventBus.getType(), mCurrentModbusId, mConfigTableBean, eventBus.getGroupId(), eventBus.getList()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.zeninfor.operator.googleMapChint.R.id.backIV:
                pop();
                break;
            case com.zeninfor.operator.googleMapChint.R.id.refreshIV:
                // The old pages are dropped before initView adds new ones and sends the readings
                // again.
                fragments.clear();
                initView();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The reverse of radiosId: each radio id selects its page index. Other ids are ignored.
        switch (checkedId) {
            case R.id.leftRB:
                viewPager.setCurrentItem(0);
                break;
            case R.id.centerRB:
                viewPager.setCurrentItem(1);
                break;
            case R.id.rightRB:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        getMainActivity().removeReceiveListener(mReceiveDataListener);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        getMainActivity().addReceiveListener(mReceiveDataListener);
    }

    /**
     * Returns null when the host activity does not implement Connecter. Callers use the result
     * directly, so the host must implement Connecter.
     */
    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter) {
            return (Connecter) _mActivity;
        } else {
            return null;
        }
    }
}
