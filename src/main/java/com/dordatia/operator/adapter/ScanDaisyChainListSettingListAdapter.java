/*
 * Binds each RegisterBean of the list given to setList to one inflated row, showing its name,
 * value, unit and an arrow. The context captured in onCreateViewHolder supplies the colours and
 * strings used while binding. The same list and listener are read again by each Holder's click
 * handler, so binding and clicks always see the same data. setList only stores the reference and
 * calls no notify method, so rows already on screen change only after one of the adapter's notify
 * methods runs.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.protocol.RegisterBean;
import com.dordatia.operator.util.view.OnRecyclerListener;

import java.util.List;

/**
 * Lists the registers of one group of a scanned device with their read values and units. A read
 * failure shows red "failed"; a value written in this session is orange, a read one green.
 * Read-only registers are grey and do not react to taps; other taps report the position.
 */
public class ScanDaisyChainListSettingListAdapter extends RecyclerView.Adapter<ScanDaisyChainListSettingListAdapter.Holder> {

    /**
     * Set from the parent in onCreateViewHolder and used by onBindViewHolder; RecyclerView creates
     * a holder before it binds one, so the field is set by then.
     */
    private Context context;

    /**
     * Held by reference and not copied, so changes the owner makes to this list show at the next
     * bind or click.
     */
    private List<RegisterBean> list;

    /**
     * May be null; clicks are then ignored.
     */
    private OnRecyclerListener onRecyclerListener;

    /**
     * Replaces the reference without notifying the adapter.
     */
    public void setList(List<RegisterBean> list) {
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
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the root's layout params be resolved.
        View view = LayoutInflater.from(context).inflate(R.layout.item_scan_daisy_chain_list_setting, parent, false);
        return new Holder(view);
    }

    /**
     * Matches "ro" in any case, such as "RO" or "Ro". A null value or any other value, such as
     * "rw", counts as writable.
     */
    private static boolean isReadOnly(RegisterBean bean) {
        return bean.getRw() != null && "ro".equalsIgnoreCase(bean.getRw());
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        RegisterBean bean = list.get(position);
        holder.nameTV.setText(bean.getName());
        boolean readOnly = isReadOnly(bean);
        // Background and arrow are set on both branches because holders are recycled, and a grey
        // row would otherwise keep its grey look when it is reused for a writable register.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, readOnly ? R.color.light_grey : R.color.white));
        holder.arrowTV.setVisibility(readOnly ? View.INVISIBLE : View.VISIBLE);
        // The error flag wins over the value and the change flag, so a failed read never shows a
        // stale value.
        if (bean.getError()) {
            holder.valueTV.setText(context.getString(R.string.string_failed));
            holder.valueTV.setTextColor(ContextCompat.getColor(context, R.color.red));
            // The unit is cleared so that a recycled row does not keep the unit of its previous
            // register.
            holder.unitTV.setText("");
        } else {
            String value = bean.getValue();
            // A null value shows as empty text rather than "null".
            holder.valueTV.setText(value == null ? "" : value);
            holder.valueTV.setTextColor(ContextCompat.getColor(context, bean.getChange() ? R.color.orange : R.color.green));
            String units = bean.getUnits();
            // Enum and text values carry no unit; an empty value shows no unit either.
            holder.unitTV.setText(TextUtils.isEmpty(value) || TextUtils.isEmpty(units) ? "" : units);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so nothing is bound before setList is called.
        return list == null ? 0 : list.size();
    }

    /**
     * An inner, non-static class, so the click handler can read the adapter's current list and
     * listener.
     */
    public class Holder extends RecyclerView.ViewHolder {
        private final TextView nameTV;
        private final TextView valueTV;
        private final TextView unitTV;
        private final TextView arrowTV;

        public Holder(View itemView) {
            super(itemView);
            nameTV = itemView.findViewById(R.id.nameTV);
            valueTV = itemView.findViewById(R.id.valueTV);
            unitTV = itemView.findViewById(R.id.unitTV);
            arrowTV = itemView.findViewById(R.id.arrowTV);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up at click time, so it stays right after items move.
                    // NO_POSITION comes back while the row is being removed or a data change is
                    // still waiting for layout.
                    int position = getAdapterPosition();
                    // Read-only rows still receive clicks, so the grey look alone does not block
                    // them; this check does.
                    if (onRecyclerListener != null && position != RecyclerView.NO_POSITION
                            && !isReadOnly(list.get(position))) {
                        // Only the position is passed, and the listener looks the register up
                        // itself.
                        onRecyclerListener.onItemClickListener(position);
                    }
                }
            });
        }
    }
}
