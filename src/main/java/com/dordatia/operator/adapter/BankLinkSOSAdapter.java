/*
 * Lists alarms, one row each: a message built from a string resource and the alarm's description
 * value, with its first two characters coloured red, and a code line built from the alarm's value.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.mvp.data.model.Alarm;

import java.util.ArrayList;

public class BankLinkSOSAdapter extends RecyclerView.Adapter<BankLinkSOSAdapter.Holder> {

    /**
     * Set in onCreateViewHolder and reused when binding for string and colour lookups.
     */
    private Context context;

    private ArrayList<Alarm> list;

    public void setList(ArrayList<Alarm> list) {
        this.list = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_bank_link_sos, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Alarm alarm = list.get(position);

        // The resource is a format string, and the description value fills its placeholder.
        String nameStr = String.format(context.getString(R.string.bank_link_sos_item_error), alarm.getAlarmDesValue());
        SpannableStringBuilder builder = new SpannableStringBuilder(nameStr);
        // Colour the first two characters red
        ForegroundColorSpan redSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red));
        // The span covers indices 0 to 2, so the formatted text must have at least two characters
        // or setSpan throws. SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text
        // inserted at either edge.
        builder.setSpan(redSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.nameTV.setText(builder);

        holder.codeTV.setText(String.format(context.getString(R.string.bank_link_sos_item_code), alarm.getAlarmValue()));
    }

    @Override
    public int getItemCount() {
        // A list that was never set gives zero rows.
        return list == null ? 0 : list.size();
    }

    /**
     * ViewHolder
     */
    public class Holder extends RecyclerView.ViewHolder {
        private TextView nameTV;
        private TextView codeTV;

        public Holder(View itemView) {
            super(itemView);
            nameTV = (TextView) itemView.findViewById(R.id.nameTV);
            codeTV = (TextView) itemView.findViewById(R.id.codeTV);
        }
    }

}
