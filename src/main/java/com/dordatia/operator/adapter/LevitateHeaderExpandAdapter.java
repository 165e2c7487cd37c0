/*
 * Feeds a two-group expandable list and the pinned header of LevitateHeaderExpandListView. The
 * constructor creates exactly two group lists, and set() refills them. The group position picks
 * the title: 0 is the gateway and any other position is the inverter. notifyDataSetChanged(List,
 * List) copies the caller's rows, redraws them and, if a list view was attached through
 * setListView, asks it to lay out again. Child rows show a name, a coloured value and an arrow
 * that turns 90 degrees while its entry is expanded.
 */
package com.dordatia.operator.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.KeyEntry;
import com.dordatia.operator.ui.widget.LevitateHeaderExpandListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick check of a BLE gateway: group 0 holds the gateway rows, group 1 the inverter rows.
 * Each child view carries its KeyEntry as tag; rows with an arrow expand to detail rows. The
 * title of the group at the top stays pinned in the list view's header.
 */
public class LevitateHeaderExpandAdapter extends BaseExpandableListAdapter
        implements LevitateHeaderExpandListView.HeaderAdapter {

    private final Context context;
    /**
     * There are always two lists, index 0 for the gateway and 1 for the inverter. set() clears and
     * refills them but never replaces them, so getGroupCount stays 2.
     */
    private final List<List<KeyEntry>> groups = new ArrayList<>();
    /**
     * Stays null until setListView is called; while it is null, notifyDataSetChanged skips the
     * relayout request.
     */
    private LevitateHeaderExpandListView listView;

    public LevitateHeaderExpandAdapter(Context context, List<KeyEntry> gateway, List<KeyEntry> inverter) {
        this.context = context;
        groups.add(new ArrayList<KeyEntry>());
        groups.add(new ArrayList<KeyEntry>());
        set(gateway, inverter);
    }

    /**
     * Both groups are cleared even when only one list changes, and a null argument leaves its
     * group empty. Entries are copied, so the caller's later edits show only after another call.
     */
    private void set(List<KeyEntry> gateway, List<KeyEntry> inverter) {
        groups.get(0).clear();
        groups.get(1).clear();
        if (gateway != null) {
            groups.get(0).addAll(gateway);
        }
        if (inverter != null) {
            groups.get(1).addAll(inverter);
        }
    }

    public void setListView(LevitateHeaderExpandListView listView) {
        this.listView = listView;
    }

    /** Shows the rows again from the two lists, which the caller may have changed. */
    public void notifyDataSetChanged(List<KeyEntry> gateway, List<KeyEntry> inverter) {
        set(gateway, inverter);
        notifyDataSetChanged();
        if (listView != null) {
            listView.requestLayout();
        }
    }

    private String groupTitle(int groupPosition) {
        // Any position other than 0 gets the inverter title, not only position 1.
        return context.getString(groupPosition == 0 ? R.string.common_gateway : R.string.common_inverter);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are only positions, not tied to entries, so they cannot be stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_register_expand_group, parent, false);
        }
        TextView titleTV = ViewHolder.get(convertView, R.id.titleTV);
        titleTV.setText(groupTitle(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_register_expand_child, parent, false);
        }
        KeyEntry entry = groups.get(groupPosition).get(childPosition);
        // looked up directly: the row's tag holds its entry (the click listener reads it), not a ViewHolder cache
        TextView nameTV = convertView.findViewById(R.id.nameTV);
        TextView valueTV = convertView.findViewById(R.id.valueTV);
        TextView arrowTV = convertView.findViewById(R.id.arrowTV);
        nameTV.setText(entry.getName());
        valueTV.setText(entry.getValue());
        // getValueColor must return a colour resource id, not a colour value, because it goes
        // through ContextCompat.getColor.
        valueTV.setTextColor(ContextCompat.getColor(context, entry.getValueColor()));
        // INVISIBLE, not GONE, keeps the arrow's space in the row whether or not it shows.
        arrowTV.setVisibility(entry.isShowArrow() ? View.VISIBLE : View.INVISIBLE);
        arrowTV.setRotation(entry.isExpand() ? 90 : 0);
        // The tag is set on every bind, because a recycled view would otherwise keep the entry of
        // the row it showed before.
        convertView.setTag(entry);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void configureHeader(View header, int groupPosition) {
        // A header without titleTV is left unchanged instead of failing.
        TextView titleTV = header.findViewById(R.id.titleTV);
        if (titleTV != null) {
            titleTV.setText(groupTitle(groupPosition));
        }
    }
}
