/*
 * Lists FirmwareInfo rows in a ListView and tracks one selected position. The adapter copies the
 * rows it is given. notifyDataSetChanged(List, String) swaps both the rows and the type label and
 * resets the selection to -1, while setSelectedPosition only moves the tick and redraws. The type
 * is shown before each version.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordatia.operator.R;
import com.dordatia.operator.db.dao.FirmwareInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Local firmware files of one MCU type (DSP, LCD, EXHMI) to choose from; the selected row is
 * ticked. -1 selects none.
 */
public class NewFirmwareUpgradeListAdapter extends BaseAdapter {

    private final Context context;
    private final List<FirmwareInfo> list = new ArrayList<>();
    private String type;
    /**
     * This is a position in list, not an id, so it only means something for the list it was set
     * with; a value outside 0 to count-1 ticks no row.
     */
    private int selectedPosition = -1;

    public NewFirmwareUpgradeListAdapter(Context context, List<FirmwareInfo> list, String type) {
        this.context = context;
        this.type = type;
        if (list != null) {
            this.list.addAll(list);
        }
    }

    /** Shows another list (of another type); the selection is cleared. */
    public void notifyDataSetChanged(List<FirmwareInfo> list, String type) {
        this.list.clear();
        if (list != null) {
            this.list.addAll(list);
        }
        this.type = type;
        // Reset because the old position would point at an unrelated file in the new list.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Redraws every row so the row ticked before loses its tick and its grey background.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FirmwareInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_new_firmware_upgrade_list, parent, false);
        }
        FirmwareInfo info = list.get(position);
        TextView nameTV = ViewHolder.get(convertView, R.id.nameTV);
        TextView versionTV = ViewHolder.get(convertView, R.id.versionTV);
        TextView checkTV = ViewHolder.get(convertView, R.id.checkTV);
        // The display name wins, the file name is the fallback, and the text is empty if both are
        // null.
        String name = info.getDisplayName() != null ? info.getDisplayName() : info.getFileName();
        nameTV.setText(name == null ? "" : name);
        // Type "DSP" with version "1.2" gives "DSP  1.2"; a null type drops the prefix and its two
        // spaces, and a null version adds nothing.
        versionTV.setText((type == null ? "" : type + "  ") + (info.getFirmwareVersion() == null ? "" : info.getFirmwareVersion()));
        boolean selected = position == selectedPosition;
        checkTV.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        convertView.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.light_grey : R.color.white));
        return convertView;
    }
}
