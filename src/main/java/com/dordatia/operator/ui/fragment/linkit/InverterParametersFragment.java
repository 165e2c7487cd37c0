/*
 * Lists every register of the current protocol that can be both read and written, and keeps each
 * row in step with the inverter. The list is built once in onViewCreated and shared with the
 * adapter. While the screen is visible, a reply listener is registered on the host Connecter and
 * each row is queued as a Modbus read. Replies go to the view model: its read result redraws the
 * matching row, and its write result triggers a read-back of that register. The refresh spinner
 * stops only once the host's command queue has drained.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andview.refreshview.XRefreshView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.dordatia.operator.R;
import com.dordatia.operator.bean.LinkitMessage.LinkitCommand;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.dialog.NewEditRegisterDialog;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.mvp.linkit.no_screen.inverter_parameters.InverterParametersViewModel;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.util.InverterUpgrade;
import com.dordatia.operator.util.modbusanalysis.ModbusAnalysis;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The inverter's setting parameters: every register of its protocol that can be read and written,
 * in address order, read one after the other from the inverter. Pull down to read them again.
 */
public class InverterParametersFragment extends BaseSupportFragment {

    View mShadowView;
    XRefreshView mSwipeRefreshLayout;
    MyToolBar mToolbar;
    RecyclerView mRvList;
    private Unbinder unbinder;

    private InverterParametersViewModel viewModel;
    private final ParameterAdapter adapter = new ParameterAdapter();
    /**
     * Sorted by start address and shown in this order by the adapter, so an index here is a row
     * position. The read observer and the click listener both rely on that.
     */
    private final List<RegisterBean> parameters = new ArrayList<>();

    public static InverterParametersFragment newInstance() {
        return new InverterParametersFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inverter_setting, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar.setLeftText(getString(R.string.common_back));
        mToolbar.setTvCenter(getString(R.string.lcd_inverter_params));
        mToolbar.getTvLeftIcon().setOnClickListener(v -> pop());
        mRvList.setLayoutManager(new LinearLayoutManager(onContext()));
        mRvList.setAdapter(adapter);
        // Pulling down drops whatever is still queued and re-reads every row.
        mSwipeRefreshLayout.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                readAll();
            }
        });

        viewModel = ViewModelProviders.of(this).get(InverterParametersViewModel.class);
        viewModel.getReadRegisterResult().observe(getViewLifecycleOwner(), registerBean -> {
            // The row is found with indexOf, so the posted bean must equal an entry of the list.
            // An unmatched bean redraws nothing but still lets the spinner stop.
            int index = parameters.indexOf(registerBean);
            if (index >= 0) {
                adapter.notifyItemChanged(index);
            }
            stopRefreshWhenDone();
        });
        // a written parameter is read back
        viewModel.getWriteRegisterResult().observe(getViewLifecycleOwner(), this::read);
        adapter.setOnItemClickListener((a, v, position) -> edit(parameters.get(position)));

        loadParameters();
        adapter.setList(parameters);
    }

    /**
     * Rebuilds the list from the protocol's register map. With no protocol number the list stays
     * empty, and readAll then only stops the spinner.
     */
    private void loadParameters() {
        parameters.clear();
        String protocolNumber = ModbusAnalysis.getInstance().getProtocolNumber();
        if (TextUtils.isEmpty(protocolNumber)) {
            return;
        }
        for (RegisterBean bean : ProtocolRepository.INSTANCE.getRegisterMap(protocolNumber).values()) {
            String rw = bean.getRw();
            // A register is kept only when rw holds both r and w and a size is known, because
            // read() divides the size to pick the register count.
            if (rw != null && rw.contains("r") && rw.contains("w") && bean.getSize() != null) {
                parameters.add(bean);
            }
        }
        // Map values come in no set order, so the rows are sorted by start address, lowest first.
        Collections.sort(parameters, (a, b) -> Integer.compare(a.getStartAddr(), b.getStartAddr()));
    }

    /** Queues a read of every parameter (input or holding by its read function). */
    private void readAll() {
        Connecter connecter = getMainActivity();
        if (connecter == null || parameters.isEmpty()) {
            mSwipeRefreshLayout.stopRefresh();
            return;
        }
        // Commands still queued are dropped so an earlier pass cannot run ahead of this one.
        connecter.clearCommndQueue();
        for (RegisterBean bean : parameters) {
            read(bean);
        }
    }

    private void read(RegisterBean bean) {
        Connecter connecter = getMainActivity();
        if (connecter == null) {
            return;
        }
        // The size is halved to get the register count, at least 1. Size 4 gives 2 registers and
        // the multiple-read function; size 2 or 1 gives 1 register and the single-read function.
        int count = Math.max(1, bean.getSize() / 2);
        String readFunction = count == 1 ? bean.getReadOne() : bean.getReadMultiple();
        // Function "4" builds an input-register read. Any other value, null included, builds a
        // holding-register read.
        byte[] body = "4".equals(readFunction)
                ? ModbusProtocol.getInputModbusCommand(InverterUpgrade.int2CharacterList(bean.getStartAddr(), 2), count)
                : ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(bean.getStartAddr(), 2), count);
        LinkitCommand command = new LinkitCommand(body);
        // Each read is given a 3000 ms timeout and one retry.
        command.setTimeOut(3000);
        command.setRetryTimes(1);
        connecter.sendCommand(command);
    }

    /**
     * A value typed for a parameter (an enumeration's raw value, else the shown value, a multiple of
     * the offset) written when it lies in the parameter's range, the code's message otherwise.
     */
    private void edit(RegisterBean bean) {
        new NewEditRegisterDialog(new NewEditRegisterDialog.NewEditRegisterDialogBuilder(onContext(), bean, value -> {
            BigDecimal raw;
            try {
                boolean isEnum = bean.getEnumValues() != null && !bean.getEnumValues().isEmpty();
                // Enumerations and a missing or zero offset divide by 1. The offset goes through
                // Double.toString so that 0.1 divides as exactly 0.1: typing 12.5 with offset 0.1
                // gives a raw value of 125.
                double offset = isEnum || bean.getOffset() == null || bean.getOffset() == 0 ? 1 : bean.getOffset();
                // divide without a MathContext throws ArithmeticException when the quotient does
                // not terminate (offset 0.3, for example). That case gets the same number tip as
                // text that is not a number.
                raw = new BigDecimal(value).divide(new BigDecimal(Double.toString(offset)));
            } catch (NumberFormatException | ArithmeticException e) {
                showTipsByDialog(getString(R.string.only_support_number), null);
                return;
            }
            // An enumeration starts in range, so any whole number passes for it. Otherwise the raw
            // value must lie inside at least one min..max range, bounds inclusive; with no ranges
            // it is rejected.
            boolean inRange = bean.getEnumValues() != null && !bean.getEnumValues().isEmpty();
            if (bean.getValueRange() != null) {
                for (RegisterBean.Range r : bean.getValueRange()) {
                    inRange |= raw.compareTo(new BigDecimal(Float.toString(r.getMinValue()))) >= 0
                            && raw.compareTo(new BigDecimal(Float.toString(r.getMaxValue()))) <= 0;
                }
            }
            // A raw value with a fraction is rejected: 12.55 with offset 0.1 gives 125.5, whose
            // scale after stripping zeros is 1.
            if (!inRange || raw.stripTrailingZeros().scale() > 0) {
                showTipsByDialog(getString(R.string.string_please_input_correct_number), null);
                return;
            }
            Connecter connecter = getMainActivity();
            if (connecter != null) {
                // The last argument is true when the size halves to exactly one register (size 2
                // or 3). The write result then comes back through the view model, whose observer
                // reads the register again.
                connecter.sendCommand(new LinkitCommand(
                        ModbusProtocol.getSetRegister(bean.getStartAddr(), raw.intValue(), bean.getSize() / 2 == 1)));
            }
        }));
    }

    /**
     * Called after each reply and each timeout. The spinner stops when there is no connecter or
     * its queue is empty, so a pass still running keeps it spinning.
     */
    private void stopRefreshWhenDone() {
        Connecter connecter = getMainActivity();
        if (connecter == null || connecter.isCommandEmpty()) {
            mSwipeRefreshLayout.stopRefresh();
        }
    }

    /**
     * The host activity supplies the connection. This returns null when the activity does not
     * implement Connecter, and callers then send nothing.
     */
    private Connecter getMainActivity() {
        return _mActivity instanceof Connecter ? (Connecter) _mActivity : null;
    }

    private final TcpReceiveInterface receiveInterface = new TcpReceiveInterface() {
        @Override
        public void receiveModbus(byte[] sentBytes, byte[] receivedBytes) {
            viewModel.receiveModbus(sentBytes, receivedBytes);
            stopRefreshWhenDone();
        }

        @Override
        public void receiveAgent(byte[] sentBytes, byte[] receivedBytes) {
        }

        @Override
        public void commandTimeOut(byte[] sentBytes, String errorMessage) {
            // A silent register keeps its old value; the others are still read.
            Connecter connecter = getMainActivity();
            if (connecter != null) {
                // popCommand comes before startSendCommand, so the command that timed out leaves
                // the head of the queue before sending resumes with the next read.
                connecter.popCommand();
                connecter.startSendCommand();
            }
            stopRefreshWhenDone();
        }
    };

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        Connecter connecter = getMainActivity();
        if (connecter != null) {
            // The listener is added before readAll queues anything, so replies to this pass reach
            // the screen; onSupportInvisible removes it again.
            connecter.addReceiveListener(receiveInterface);
        }
        readAll();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        Connecter connecter = getMainActivity();
        if (connecter != null) {
            connecter.removeReceiveListener(receiveInterface);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    static class ParameterAdapter extends BaseQuickAdapter<RegisterBean, BaseViewHolder> {
        ParameterAdapter() {
            super(R.layout.item_option_content_item);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, RegisterBean item) {
            String units = item.getUnits();
            // The unit, when present, is shown in parentheses after the name, and a value not yet
            // read shows as --.
            holder.setText(R.id.tv_key, TextUtils.isEmpty(units) ? item.getName() : item.getName() + "(" + units + ")");
            holder.setText(R.id.tv_value, TextUtils.isEmpty(item.getValue()) ? "--" : item.getValue());
            // The arrow stays visible on every row, since every row opens the edit dialog on a
            // tap.
            holder.setGone(R.id.tv_right_arrow, false);
        }
    }
}
