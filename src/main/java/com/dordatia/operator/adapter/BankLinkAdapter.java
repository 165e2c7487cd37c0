/*
 * Shows each BankLinkBean as one row: a centred title followed by one line per BankLinkListBean
 * entry. The text views are created in code and added to the row's LinearLayout rather than
 * inflated, and binding reads the list set through setList by position.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.BankLinkBean;
import com.dordatia.operator.bean.BankLinkListBean;

import java.util.ArrayList;

public class BankLinkAdapter extends RecyclerView.Adapter<BankLinkAdapter.Holder> {

    /**
     * Taken from the parent in onCreateViewHolder and used during binding to build text views and
     * resolve colours, so binding relies on a holder having been created first.
     */
    private Context context;

    private ArrayList<BankLinkBean> list;

    /**
     * Only stores the reference; the caller must notify the adapter after changing it.
     */
    public void setList(ArrayList<BankLinkBean> list) {
        this.list = list;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_bank_link, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BankLinkBean bankLinkBean = list.get(position);

        TextView titleTV = new TextView(context);
        titleTV.setText(bankLinkBean.getTitle());
        titleTV.setTextColor(ContextCompat.getColor(context, R.color.black));
        titleTV.setTextSize(15);
        titleTV.setGravity(Gravity.CENTER);
        // Holders are recycled, so the old children are removed first; without this a reused row
        // would keep the previous item's lines.
        holder.ll.removeAllViews();
        holder.ll.addView(titleTV);

        for (BankLinkListBean bankLinkListBean : bankLinkBean.getList()) {
            TextView nameTV = new TextView(context);
            // Name and value are joined with no separator, so name "A" and value "1" show as "A1".
            nameTV.setText(bankLinkListBean.getName() + bankLinkListBean.getValue());
            nameTV.setTextColor(ContextCompat.getColor(context, R.color.black));
            nameTV.setTextSize(13);
            nameTV.setGravity(Gravity.CENTER);
            holder.ll.addView(nameTV);
        }
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty.
        return list == null ? 0 : list.size();
    }

    /**
     * ViewHolder
     */
    public class Holder extends RecyclerView.ViewHolder {
        private LinearLayout ll;

        public Holder(View itemView) {
            super(itemView);
            ll= (LinearLayout) itemView.findViewById(R.id.ll);
        }
    }

}
