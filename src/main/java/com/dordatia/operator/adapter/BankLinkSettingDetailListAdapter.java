/*
 * Lists registers, each with a name and a value whose look depends on the access mode from getRw.
 * Write-only rows show an empty value, read-only rows get a grey background and hide the dianwei
 * view, and any other mode shows the value on white. A value shows the failure text in red on
 * error, orange when changed and green otherwise. Clicks reach an OnRecyclerListener as the
 * clicked position.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.ui.widget.MyTextView;
import com.dordatia.operator.util.view.OnRecyclerListener;

import java.util.List;

public class BankLinkSettingDetailListAdapter extends RecyclerView.Adapter<BankLinkSettingDetailListAdapter.Holder> {

    private Context context;

    private List<RegisterBean> list;

    public void setList(List<RegisterBean> list) {
        this.list = list;
    }

    /**
     * Optional; with none set, row clicks do nothing.
     */
    private OnRecyclerListener onRecyclerListener;

    public void setOnRecyclerListener(OnRecyclerListener onRecyclerListener) {
        this.onRecyclerListener = onRecyclerListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_bank_link_setting_detail_list, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        RegisterBean registerBean = list.get(position);
        holder.nameTV.setText(registerBean.getName());

        // getRw must not be null. It is lower-cased first, so "WO", "Wo" and "wo" all match. Each
        // branch sets the background and the dianwei visibility, because a recycled row keeps
        // whatever the previous item set.
        if ("wo".equals(registerBean.getRw().toLowerCase())) {
            // Write-only: no value to show
            holder.itemRL.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.dianwei.setVisibility(View.VISIBLE);
            holder.valueTV.setText("");

        } else if ("ro".equals(registerBean.getRw().toLowerCase())) {
            // Read-only: greyed out
            holder.itemRL.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_a0));
            holder.dianwei.setVisibility(View.GONE);

            if (registerBean.getError()) {
                // The error flag wins over the value: the failure string replaces it, in red.
                holder.valueTV.setText(context.getString(R.string.string_failed));
                holder.valueTV.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                holder.valueTV.setText(registerBean.getValue());
                // Example: with no error, getChange() true shows the value in orange and false
                // shows it in green.
                holder.valueTV.setTextColor(ContextCompat.getColor(context, registerBean.getChange() ? R.color.orange : R.color.green));
            }
        }else {
            holder.itemRL.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.dianwei.setVisibility(View.VISIBLE);

            if (registerBean.getError()) {
                holder.valueTV.setText(context.getString(R.string.string_failed));
                holder.valueTV.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else {
                holder.valueTV.setText(registerBean.getValue());
                holder.valueTV.setTextColor(ContextCompat.getColor(context, registerBean.getChange() ? R.color.orange : R.color.green));
            }
        }


    }

    @Override
    public int getItemCount() {
        // A list that was never set yields no rows.
        return list == null ? 0 : list.size();
    }

    /**
     * ViewHolder
     */
    public class Holder extends RecyclerView.ViewHolder {
        private TextView nameTV;
        private TextView valueTV;
        private RelativeLayout itemRL;
        /**
         * Visible for writable rows and hidden for read-only ones.
         */
        private MyTextView dianwei;

        public Holder(View itemView) {
            super(itemView);
            nameTV = (TextView) itemView.findViewById(R.id.nameTV);
            valueTV = (TextView) itemView.findViewById(R.id.valueTV);
            itemRL = (RelativeLayout) itemView.findViewById(R.id.itemRL);
            dianwei = (MyTextView) itemView.findViewById(R.id.dianwei);
            // Read-only registers are not clickable
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRecyclerListener != null) {
                        // Compared case-insensitively, as in binding, so any case of "ro" blocks
                        // the click. The position is read at click time.
                        if (!list.get(getPosition()).getRw().equalsIgnoreCase("ro")) {
                            onRecyclerListener.onItemClickListener(getPosition());
                        }
                    }
                }
            });
        }
    }

}
