/*
 * Lists inverter rows in a ListView, one row per InverterInfo, showing its id, voltage and current
 * as text. The adapter keeps its own copy of the rows. The constructor and
 * notifyDataSetChanged(List) copy the caller's list, so later edits to that list show only after
 * it is passed in again. A null list gives an empty adapter.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordatia.operator.R;

import java.util.ArrayList;
import java.util.List;

/** Rows of the inverters an activated gateway reports: Modbus id, voltage and current. */
public class ActivatedInverterInfoAdapter extends BaseAdapter {

    private final Context context;
    /**
     * A private copy that is never null, so getCount needs no null check.
     */
    private final List<InverterInfo> infos = new ArrayList<>();

    public ActivatedInverterInfoAdapter(Context context, List<InverterInfo> infos) {
        this.context = context;
        if (infos != null) {
            this.infos.addAll(infos);
        }
    }

    /** Shows the given rows instead of the current ones. */
    public void notifyDataSetChanged(List<InverterInfo> infos) {
        // Cleared first so the new rows replace the old ones instead of being appended; a null
        // argument leaves the list empty.
        this.infos.clear();
        if (infos != null) {
            this.infos.addAll(infos);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public InverterInfo getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a view is inflated only when there is none to reuse, and every
        // text below is set again on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_activated_inverter_info, parent, false);
        }
        InverterInfo info = infos.get(position);
        TextView idTV = ViewHolder.get(convertView, R.id.idTV);
        TextView voltageTV = ViewHolder.get(convertView, R.id.voltageTV);
        TextView currentTV = ViewHolder.get(convertView, R.id.currentTV);
        // A null id shows just "ID "; an id of "3" shows "ID 3".
        idTV.setText("ID " + (info.getId() == null ? "" : info.getId()));
        // Lines the gateway did not report stay "--".
        voltageTV.setText(info.getVoltage() == null ? "--" : info.getVoltage() + " V");
        // The unit is added to the reported string as it is, with no number formatting: "1.2"
        // becomes "1.2 A".
        currentTV.setText(info.getCurrent() == null ? "--" : info.getCurrent() + " A");
        return convertView;
    }

    /** One inverter behind the gateway. */
    public static class InverterInfo {
        /**
         * All three values stay the strings that were reported and are never parsed.
         */
        private String id;
        private String voltage;
        private String current;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getVoltage() {
            return voltage;
        }

        public void setVoltage(String voltage) {
            this.voltage = voltage;
        }

        public String getCurrent() {
            return current;
        }

        public void setCurrent(String current) {
            this.current = current;
        }
    }
}
