/*
 * Deprecated ListView adapter that lists inverters from a private copy of a list, inflating one
 * inverter_list_item row per inverter. getView reuses each row's ViewHolder from its tag, writes
 * the model text and passes the status code to setStatusTv, which sets the status label and its
 * colour. The holder binds nine row views by id through ButterKnife.
 */
package com.dordatia.g3.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dordatia.g3.bean.GatewayAndInverterBean;
import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyTextView;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class InverterListAdapter extends BaseAdapter {
    private Context mContext;
    private List<GatewayAndInverterBean.InverterInfo> mInverters = new ArrayList<>();

    /**
     * The copy means the rows change only through notifyDataSetChanged with a list.
     */
    public InverterListAdapter(Context context, List<GatewayAndInverterBean.InverterInfo> inverterList) {
        mContext = context;
        mInverters.clear();
        mInverters.addAll(inverterList);
    }

    @Override
    public int getCount() {
        return mInverters.size();
    }

    @Override
    public Object getItem(int i) {
        return mInverters.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;

        // An inflated row gets its holder bound once and kept as the tag; recycled rows read it
        // back.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.inverter_list_item, viewGroup, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        GatewayAndInverterBean.InverterInfo inverterInfo = mInverters.get(i);

        viewHolder.mModel.setText(inverterInfo.getModel());
        setStatusTv(inverterInfo.getStatus(), viewHolder.mOnline);


        return view;
    }

    /**
     * Maps status codes to a label and colour: 0 initial and 3 running are green, 1 standby black,
     * 2 fault red, 4 upgrading orange and 9 shutdown grey. Any other code, such as 5, matches no
     * case, so the label keeps its earlier text and colour, which on a recycled row belong to the
     * previous inverter.
     */
    private void setStatusTv(int status, MyTextView myTextView) {
        switch (status) {
            case 0://initial
                myTextView.setText("[INIT]");
                myTextView.setTextColor(mContext.getResources().getColor(com.kcode.bottomlib.R.color.green));
                break;
            case 1://standby
                myTextView.setText("[STANDBY]");
                myTextView.setTextColor(mContext.getResources().getColor(com.kcode.bottomlib.R.color.black));
                break;
            case 2://fault
                myTextView.setText("[FAULT]");
                myTextView.setTextColor(mContext.getResources().getColor(com.j1adong.library.R.color.red));
                break;
            case 3://running
                myTextView.setText("[RUNNING]");
                myTextView.setTextColor(mContext.getResources().getColor(com.kcode.bottomlib.R.color.green));
                break;
            case 4://update
                myTextView.setText("[UPGRADING]");
                myTextView.setTextColor(mContext.getResources().getColor(R.color.orange));
                break;
            case 9://poweroff
                myTextView.setText("[SHUTDOWN]");
                myTextView.setTextColor(mContext.getResources().getColor(com.kcode.bottomlib.R.color.grey));
                break;

        }
    }

    public class ViewHolder {
        @BindView(R.id.inverter_model)
        MyTextView mModel;
        @BindView(R.id.inverter_sn)
        MyTextView mSN;
        @BindView(R.id.inverter_online)
        MyTextView mOnline;
        @BindView(R.id.tv_pv1_voltage)
        MyTextView mPv1Voltage;
        @BindView(R.id.tv_pv1_current)
        MyTextView mPv1Current;
        @BindView(R.id.tv_pac)
        MyTextView mPac;
        @BindView(R.id.tv_pf)
        MyTextView mPF;
        @BindView(R.id.tv_today)
        MyTextView mToday;
        @BindView(R.id.tv_runtime)
        MyTextView mRuntime;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public void notifyDataSetChanged(List<GatewayAndInverterBean.InverterInfo> inverters) {
        // A null or empty list is ignored and the current rows stay: passing an empty list after
        // three inverters still shows those three.
        if (inverters == null || inverters.size() == 0) return;
        mInverters.clear();
        mInverters.addAll(inverters);
        notifyDataSetChanged();

    }
}
