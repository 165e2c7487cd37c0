/*
 * Lists register groups, one title per row, and reports the position of a tapped row to an
 * optional OnRecyclerListener.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.protocol.RegisterGroup;
import com.dordatia.operator.util.view.OnRecyclerListener;

import java.util.ArrayList;

public class BankLinkSettingListAdapter extends RecyclerView.Adapter<BankLinkSettingListAdapter.Holder> {

    private Context context;

    private ArrayList<RegisterGroup> list;

    /**
     * Only stores the reference; the view is not refreshed until the caller notifies the adapter.
     */
    public void setList(ArrayList<RegisterGroup> list) {
        this.list = list;
    }

    private OnRecyclerListener onRecyclerListener;

    public void setOnRecyclerListener(OnRecyclerListener onRecyclerListener) {
        this.onRecyclerListener = onRecyclerListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_bank_link_setting_list, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        RegisterGroup registerGroup = list.get(position);
        // The group's display name is resolved with the context captured in onCreateViewHolder.
        holder.titleTV.setText(registerGroup.getName(context));
    }

    @Override
    public int getItemCount() {
        // A list that was never set gives zero rows, so the adapter can be attached before any
        // data arrives.
        return list == null ? 0 : list.size();
    }

    /**
     * ViewHolder
     */
    public class Holder extends RecyclerView.ViewHolder {
        private TextView titleTV;

        public Holder(View itemView) {
            super(itemView);
            titleTV = (TextView) itemView.findViewById(R.id.titleTV);
            // The listener is attached once per holder and reads the position at click time, so a
            // recycled holder reports its current row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, taps are ignored.
                    if(onRecyclerListener!=null){
                        onRecyclerListener.onItemClickListener(getPosition());
                    }
                }
            });
        }
    }

}
