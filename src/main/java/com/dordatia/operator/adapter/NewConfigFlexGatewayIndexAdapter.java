/*
 * Binds a list of NewConfigFlexGatewayIndexBean rows to a RecyclerView, one
 * item_new_config_flex_gateway_index row each. setList keeps the caller's list by reference
 * without copying it, so beans changed in place show after the adapter is notified. A null list
 * shows no rows.
 */
package com.dordatia.operator.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.NewConfigFlexGatewayIndexBean;

import java.util.List;

/**
 * Name/value rows of the FlexGateway status screens. The value is coloured by the row's type
 * (1 orange, 2 green, otherwise dark), a second value shows under it when set, and a spinner shows
 * while the row's show flag is on (the value is still being tested).
 */
public class NewConfigFlexGatewayIndexAdapter extends RecyclerView.Adapter<NewConfigFlexGatewayIndexAdapter.Holder> {
    /**
     * Null until setList is called; getItemCount treats null as zero rows.
     */
    private List<NewConfigFlexGatewayIndexBean> list;

    public void setList(List<NewConfigFlexGatewayIndexBean> list) {
        this.list = list;
    }

    public List<NewConfigFlexGatewayIndexBean> getList() {
        return list;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_new_config_flex_gateway_index, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        NewConfigFlexGatewayIndexBean bean = list.get(position);
        // A null entry is skipped without binding.
        if (bean == null) return;
        holder.nameTV.setText(bean.getName());
        // A null or empty value shows the "- -" placeholder.
        holder.valueTV.setText(TextUtils.isEmpty(bean.getValue()) ? "- -" : bean.getValue());
        // Every branch sets a colour, so a recycled row never keeps the colour of its previous
        // bean.
        switch (bean.getType()) {
            case 1:
                holder.valueTV.setTextColor(Color.parseColor("#FF9800"));
                break;
            case 2:
                holder.valueTV.setTextColor(Color.parseColor("#4CAF50"));
                break;
            default:
                holder.valueTV.setTextColor(Color.parseColor("#333333"));
                break;
        }
        if (TextUtils.isEmpty(bean.getValueTwo())) {
            // GONE, so a row without a second value takes no space for it.
            holder.valueTwoTV.setVisibility(View.GONE);
        } else {
            holder.valueTwoTV.setVisibility(View.VISIBLE);
            holder.valueTwoTV.setText(bean.getValueTwo());
        }
        // Visibility is set on every bind, for the same recycling reason as the colour.
        holder.progressBar.setVisibility(bean.getShow() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Looks up the four views once per created row, so binding does no findViewById.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView nameTV;
        final TextView valueTV;
        final TextView valueTwoTV;
        final ProgressBar progressBar;

        Holder(View view) {
            super(view);
            nameTV = view.findViewById(R.id.indexNameTV);
            valueTV = view.findViewById(R.id.indexValueTV);
            valueTwoTV = view.findViewById(R.id.indexValueTwoTV);
            progressBar = view.findViewById(R.id.indexProgressBar);
        }
    }
}
