/*
 * Shows register group names in a RecyclerView and reports taps, by adapter position, to an
 * OnRecyclerListener. The list is held by reference. The listener may be set or replaced at any
 * time, because each click reads the field when it happens.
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

import java.util.List;

/**
 * Lists the register groups of a scanned device (or of the bank) by name; a tap reports the
 * position to the listener, which opens the group's registers.
 */
public class ScanDaisyChainGroupListSettingListAdapter extends RecyclerView.Adapter<ScanDaisyChainGroupListSettingListAdapter.Holder> {

    /**
     * Taken from the parent in onCreateViewHolder, so it stays null until the first row is
     * created; onBindViewHolder needs it to resolve group names.
     */
    private Context context;

    private List<RegisterGroup> list;

    private OnRecyclerListener onRecyclerListener;

    /** Kept by reference, so the caller's later changes show after notifyDataSetChanged. */
    public void setList(List<RegisterGroup> list) {
        this.list = list;
    }

    public OnRecyclerListener getOnRecyclerListener() {
        return onRecyclerListener;
    }

    public void setOnRecyclerListener(OnRecyclerListener onRecyclerListener) {
        this.onRecyclerListener = onRecyclerListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_scan_daisy_chain_group_list, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A holder is always created before it is bound, so context is set here.
        holder.titleTV.setText(list.get(position).getName(context));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        private final TextView titleTV;

        public Holder(View itemView) {
            super(itemView);
            titleTV = itemView.findViewById(R.id.titleTV);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it stays right after items move.
                    // NO_POSITION, returned while the row is being removed or is waiting for
                    // layout, is ignored.
                    int position = getAdapterPosition();
                    if (onRecyclerListener != null && position != RecyclerView.NO_POSITION) {
                        onRecyclerListener.onItemClickListener(position);
                    }
                }
            });
        }
    }
}
